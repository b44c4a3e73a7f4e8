/**
 * The match: its state machine and settings as statics. The instances are the two teams,
 * teams[0] = homeTeam = the player's side, teams[1] = awayTeam = the CPU side.
 */
public class GameState {

    // ---------- teams ----------
    public static GameState[] teams = new GameState[2];
    public static GameState homeTeam;
    public static GameState awayTeam;
    // Fixture-home side (drawn on the left, kicks off the first half): mirrored ? 0 : 1.
    public static int activePlayer;
    public static int otherPlayer;
    // Team taking the current kick-off, restart or penalty; flips every period.
    public static int activeTeam;
    // Team drawn unmirrored in the line-up perspective (0 = the player's side).
    public static int activeUnit;
    public static int scoringCar;
    public static int lastTouchTeam;

    // ---------- state machine ----------
    // -1 none, 0 play, 1 goal, 2 kick-off, 3..8 restarts (8 penalty), 9 end of period,
    // 11..14 pre-match intro and cut-scenes.
    public static int state;
    public static int previousPlayState;
    public static int subState;
    // Ticks since the state began; the HUD expects 1 on the first frame of a state.
    public static int stateTimer;
    public static boolean fading;
    public static int fadeCounter;

    // ---------- modal messages ----------
    public static boolean paused;
    public static int messageId;
    public static long deadline;
    public static long startTicks;

    // ---------- tutorial and training ----------
    public static int tutorialStep;
    public static boolean extraPlayersActive;
    public static int matchVariant;
    public static int playerMode;
    public static int levelNumber;
    public static int matchMinute;
    public static int half;

    // ---------- penalties and shoot-out ----------
    public static int penaltyCount;
    public static boolean[] attemptResults = new boolean[10];
    public static boolean shootoutFinished;
    public static int shootoutRound;
    // Dive the player's keeper chose: -1 up, 1 down, 0 none.
    public static int direction;
    public static Unit penaltyKeeper;
    // Taker credited with a shoot-out goal.
    public static Unit scorerOverride;
    public static boolean kickMode;

    // ---------- highlighted units ----------
    public static Unit markedUnit;
    public static Unit targetUnit;
    public static Unit selectedPlayer;
    public static int selectedIndex;

    // ---------- misc ----------
    public static boolean eventPending;
    public static int eventTimer;
    public static boolean replayActive;
    public static boolean progressDone;
    public static int keypadMode;
    public static int timeCounter;
    public static Unit overlayData;
    public static boolean hasSave;
    public static boolean showMenu;
    public static boolean soundReady;
    public static boolean inMenu;
    public static boolean showTitle;

    // ---------- team ----------
    public int index;
    public Unit[] players = new Unit[11];
    public Unit keeper;
    // Goals this match, shoot-out goals included; kept after the match for the result screens.
    public int score;
    public boolean facingRight;
    // 0 player, 1 CPU, 3 set by the debug menu.
    public int controlMode;
    // Formation, an entry of GameCanvas.formData.
    public int position;
    public int tacticIndex;
    public int attackBias;
    public int defenseBias;
    public int momentum;
    public int shotsTaken;
    public int foulsCommitted;
    public int aiMode;

    // The menus read both squads before any match, so teams and units live for the whole run.
    static {
        for (int t = 0; t < 2; t++) {
            teams[t] = new GameState();
            teams[t].index = t;
        }
        homeTeam = teams[0];
        awayTeam = teams[1];
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                Unit unit = new Unit();
                unit.team = teams[t];
                teams[t].players[i] = unit;
            }
            teams[t].keeper = teams[t].players[0];
        }
    }

    public static void update() {
        stateTimer++;
    }

    public static void advance() {
    }

    public static void beginRestart(int type, int team, int x, int y) {
        previousPlayState = state;
        state = type;
        subState = 0;
        stateTimer = 0;
        activeTeam = team;
        kickMode = false;
        direction = 0;
    }

    public static void resetPlay() {
        subState = 0;
        stateTimer = 0;
        fading = false;
        fadeCounter = 0;
        paused = false;
        messageId = 0;
        deadline = 0L;
        startTicks = 0L;
        penaltyCount = 0;
        for (int i = 0; i < 10; i++) {
            attemptResults[i] = false;
        }
        shootoutFinished = false;
        shootoutRound = 0;
        direction = 0;
        penaltyKeeper = null;
        scorerOverride = null;
        selectedPlayer = null;
        kickMode = false;
        extraPlayersActive = false;
        progressDone = true;
        homeTeam.momentum = 0;
        awayTeam.momentum = 0;
    }

    public static boolean isFrozen() {
        return fading || replayActive;
    }

    // drawFade calls this once per frame while fading; the black squares peak at 8 and are gone at 16.
    public static void updateFade() {
        if (++fadeCounter >= 16) {
            fading = false;
            fadeCounter = 0;
        }
    }

    public void updateTeam() {
    }

    public void setPosition(int formation) {
        position = formation;
    }
}
