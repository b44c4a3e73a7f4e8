import javax.microedition.lcdui.Graphics;

/**
 * A footballer: one of the 11 in a team's players[], drawn from sheet 0 in the team's kit. The
 * statics hold who has the ball, who kicked it, and the power and aim bars.
 */
public class Unit extends Character {
    /** The human-controlled footballer. */
    public static Unit current;
    /** The unit the hero cursor is drawn over. */
    public static Unit spriteData;
    public static Unit ballCarrier;
    public static Unit passReceiver;
    public static Unit lastTouch;
    public static Unit shooter;
    public static Unit assistUnit;
    /** The unit whose kick is in flight (trail skills). */
    public static Unit activeUnit;
    public static Unit secondaryUnit;
    /** Set-piece taker. */
    public static Unit kicker;
    public static Unit markedPlayer;
    public static Unit[] selectedPlayers = new Unit[2];
    public static boolean[] switchRequested = new boolean[2];
    /** Frames since ballCarrier got the ball. */
    public static int carryTime;
    /** Kick phase: 2 charging, 3 aim frozen; 2, 3 and 5 show the power bar. */
    public static int phase;
    /** Power bar fill, 0..12. */
    public static int power;
    public static int powerMark;
    public static long showUntil;
    /** World-y range the set-piece aim bar sweeps. */
    public static int rangeStart;
    public static int rangeEnd;
    /** Direction kept after a switch until the arrow keys are released; -1 = none. */
    public static int lockedDirection = -1;
    public static long lastActionTime;
    public static int actionCount;
    /** Sorts the ball one pixel up, behind the carrier's feet. */
    public static boolean offsetBallUp;

    public GameState team;
    /** Facing 0..7 on screen: NW, N, NE, E, SE, S, SW, W. */
    public int direction;
    public boolean controlled;
    public boolean active;
    /** Behaviour mode; 4 = set-piece kick taken. */
    public int mode;
    /** Logical action: 0 neutral, 3 and 4 kicks (power bar), 13 blocks the period-end restart. */
    public int action;
    public int counter;
    public int runTimer;
    public int wait;
    public long timer;
    /** 0 = on the pitch. */
    public int status;
    public int stars;
    public int nameIndex;
    /** Slot 0..10; carNames[rosterIndex] is the name shown. */
    public int rosterIndex;
    /** Position 0..3 (keeper, defender, midfielder, forward): string 122 + role. */
    public int role;
    public int formationX;
    public int formationY;
    public int skillLevel;
    /** Kick skills: bit 2 kick types 1 and 2, bit 4 type 9, bit 16 as the secondary unit. */
    public int skillFlags;
    /** Slot in GameCanvas.spriteSlots, -1 = none. */
    public int linkIndex = -1;
    public Profile profile = new Profile();
    /** 1 yellow, more is red. */
    public int cards;
    /** 1 = sent off. */
    public int dismissed;
    public int morale;
    public int form;
    public int fatigue;
    public int injury;
    /** Last match minute onMinute processed. */
    public int lastUpdateTurn;
    public int passes;
    public int tackles;
    public int shots;
    public int saves;
    public int goals;
    public int assists;
    public int rating;

    public static final class Profile {
        public int role;
        /** 0 lets the kick trail show. */
        public int mode;
    }

    /**
     * Possession, switching and goals, once per frame. Placeholder: only hands control to the
     * home unit nearest the ball, since the radar needs a current unit.
     */
    public static void updateAll() {
        Unit[] players = GameState.homeTeam.players;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < players.length; i++) {
            int d = Math.abs(players[i].posX - ball.posX) + Math.abs(players[i].posY - ball.posY);
            if (players[i].status == 0 && d < best) {
                best = d;
                current = players[i];
            }
        }
    }

    /** Per-frame decision (input or AI). Placeholder: does nothing yet. */
    public void tick() {
    }

    /** Locomotion. Placeholder: the unit stays where it is. */
    public void move() {
    }

    /** Called on every frame of the first 15 s of a minute, so it handles each minute once. */
    public void onMinute(int minute) {
        if (minute > lastUpdateTurn) {
            lastUpdateTurn = minute;
        }
    }

    public void setMode(int m) {
        mode = m;
    }

    /** Match start: stands still with no action and clean match statistics. */
    public void reset() {
        super.reset();
        action = 0;
        mode = 0;
        controlled = false;
        velX = 0;
        velY = 0;
        velZ = 0;
        linkIndex = -1;
        passes = 0;
        tackles = 0;
        shots = 0;
        saves = 0;
        goals = 0;
        assists = 0;
        rating = 0;
    }

    /** Takes the position and direction just written by the caller, standing still. */
    public void resetState(boolean full) {
        velX = 0;
        velY = 0;
        velZ = 0;
        posZ = 0;
        action = 0;
    }

    /** A bench player coming on: fresh, with nothing carried over. */
    public void clearState(int minute) {
        dismissed = 0;
        fatigue = 0;
        injury = 0;
        lastUpdateTurn = minute;
    }

    /** After a lineup swap. Placeholder: nothing is derived from the slot yet. */
    public void resetSlot() {
    }

    /** True while this set-piece taker has not confirmed the aim. */
    public boolean isAiming() {
        return this == kicker && mode != 4 && phase != 3;
    }

    public void draw(Graphics g, int camX, int camY) {
        if (team != null) {
            palette = team.index;
        }
        super.draw(g, camX, camY);
    }
}
