import javax.microedition.lcdui.Graphics;

/**
 * A footballer: one of the 11 in a team's players[], drawn from sheet 0 in the team's kit. The
 * statics hold who has the ball, who kicked it, and the power and aim bars.
 */
public class Unit extends Character {
    /** The human-controlled footballer. */
    public static Unit current;
    /** The unit the player cursor is drawn over. */
    public static Unit cursorUnit;
    public static Unit ballCarrier;
    public static Unit passReceiver;
    public static Unit lastTouch;
    public static Unit shooter;
    public static Unit assistUnit;
    /** The unit whose kick is in flight (trail skills). */
    public static Unit kickingUnit;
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

    // The pitch in world units (about 2560 a metre): goal lines, touchlines, posts, crossbar
    // height, the penalty area and spot, and the line from which a shot is aimed (0xC000).
    static final int GOAL_X = 135168;
    static final int TOUCH_Y = 86016;
    static final int POST_Y = 9216;
    static final int BAR_Z = 6144;
    static final int BOX_X = 92160;
    static final int BOX_Y = 45312;
    static final int SPOT_X = 103936;
    static final int SHOT_X = 0xc000;

    // World step (x256) of each screen direction 0..7 (NW, N, NE, E, SE, S, SW, W): the inverse of
    // GameCanvas.projectPoint, so a key moves the player that way on the screen.
    static final int[] DIR_X = {110, 177, 227, 177, -110, -177, -227, -177};
    static final int[] DIR_Y = {-231, -185, -119, 185, 231, 185, 119, -185};
    // Keys of each direction: the digit and, for the four main ones, the joystick.
    private static final int[] DIR_KEYS = {128, 1 | 0x4000, 2, 4 | 0x8000, 8, 16 | 0x10000, 32, 64 | 0x20000};

    // Last unit of the attacking side to pass: the assist if the receiver scores.
    private static Unit passer;
    // The keeper already had his chance at this shot.
    private static boolean keeperBeaten;
    private static int switchDelay;
    // Frames the frozen aim marker stays up after the shot.
    private static int aimHold;

    public GameState team;
    /** Facing 0..7 on screen: NW, N, NE, E, SE, S, SW, W. */
    public int direction;
    public boolean controlled;
    public boolean active;
    /** Behaviour mode; 1 = aiming a kick, 4 = set-piece kick taken. */
    public int mode;
    /** Logical action: 0 neutral, 3 charging a pass, 4 kicking, 5 tackle or dive, 13 aiming a shot. */
    public int action;
    /** Frames left of the current action. */
    public int counter;
    /** CPU decision delay. */
    public int decisionTimer;
    /** Frames before this unit may touch the ball again. */
    public int wait;
    public long timer;
    /** 0 = on the pitch. */
    public int status;
    public int stars;
    public int nameIndex;
    /** Slot 0..10; lineupNames[rosterIndex] is the name shown. */
    public int rosterIndex;
    /** Position 0..3 (keeper, defender, midfielder, forward): string 122 + role. */
    public int role;
    public int formationX;
    public int formationY;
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
    public int lastMinute;
    public int passes;
    public int tackles;
    public int shots;
    public int saves;
    public int goals;
    public int assists;
    public int rating;

    // Where the team wants this unit (world), its spot when the team has the ball (formation
    // units, as formationX/formationY), how far it leaves the spot to press (x4096), and the
    // way it faces (x256).
    int targetX;
    int targetY;
    int attackX;
    int attackY;
    int roam;
    private int faceX = 256;
    private int faceY;
    // Skill 0..99 from the player's card: speed, kicking and tackling.
    private int skill;

    public static final class Profile {
        /** Team index: away units (1) with an action are hidden in practice. */
        public int teamIndex;
        /** 0 (the player's team) lets the kick trail and the aim bar show. */
        public int controlMode;
    }

    /**
     * Possession, switching and the keeper's saves, once per frame, also while frozen. The ball is
     * live only in play and while a shoot-out kick is on its way.
     */
    public static void updateAll() {
        // controlled is cleared for everyone before chooseCurrent sets it again for a single unit.
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                Unit u = GameState.teams[t].players[i];
                if (u.wait > 0) {
                    u.wait--;
                }
                u.controlled = false;
            }
        }
        // The bars clear a moment after the kick, or at once when the ball is lost while charging.
        if (aimHold > 0 && --aimHold == 0) {
            phase = 0;
            kicker = null;
        }
        // If the ball leaves the charging player during play, the bars and an aim or pass charge
        // are dropped at once.
        if (phase == 2 && GameState.state == 0 && kickingUnit != ballCarrier) {
            phase = 0;
            kicker = null;
            if (kickingUnit != null && (kickingUnit.action == 3 || kickingUnit.action == 13)) {
                kickingUnit.action = 0;
            }
        }
        // A pass or a shot is over once the ball lies still: a keeper who parried it or was beaten
        // may then pick it up.
        if (ball.velX == 0 && ball.velY == 0) {
            passReceiver = null;
            shooter = null;
        }
        // Possession is searched only while nobody has the ball, in play or during a shoot-out
        // kick.
        if (ballCarrier != null) {
            carryTime++;
        } else if (GameState.state == 0 || GameState.state == 8 && GameState.subState == 11) {
            Unit best = null;
            int bestD = Integer.MAX_VALUE;
            // A ball faster than 2200 counts as hard.
            int speed = GameCanvas.approxDistance(ball.velX, ball.velY);
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < 11; i++) {
                    Unit u = GameState.teams[t].players[i];
                    boolean keeper = i == 0 && u.inOwnBox(ball.posX, ball.posY);
                    // in practice and the tutorial most of the other side's outfield players stand still
                    if (u.status != 0 || u.wait > 0 || GameState.state == 8 && u != GameState.penaltyKeeper
                            || t == 1 && !GameState.awayPlays(i)
                            || ball.posZ > (keeper ? BAR_Z + 1536 : 1792)
                            // Only the receiver and the keeper stop a hard ball; team-mates let a pass through.
                            || speed > 2200 && !keeper && u != passReceiver
                            || passReceiver != null && u != passReceiver && u.team == passReceiver.team) {
                        continue;
                    }
                    // The ball moves up to 3000 a frame, so the middle of its last step counts too.
                    int d = Math.min(GameCanvas.approxDistance(u.posX - ball.posX, u.posY - ball.posY),
                            GameCanvas.approxDistance(u.posX - ball.posX + (ball.velX >> 1), u.posY - ball.posY + (ball.velY >> 1)));
                    // Reach is 1792, a keeper in his box gets 3584, and a diving keeper gets 5120.
                    // The nearest player within reach wins.
                    if (d < (keeper ? (u.action == 5 ? 5120 : 3584) : 1792) && d < bestD) {
                        best = u;
                        bestD = d;
                    }
                }
            }
            if (best != null) {
                best.gainBall();
            }
        }
        chooseCurrent();
    }

    private void gainBall() {
        if (this == team.keeper && shooter != null && shooter.team != team) {
            // The keeper gets one chance per shot. The flag is cleared only when someone gains the
            // ball or kicks it, so after a failed save he cannot grab the same shot a frame later.
            if (keeperBeaten) {
                return;
            }
            keeperBeaten = true;
            // The harder and better the shot, the less often it is held.
            int hold = 72 + (skill - shooter.skill) / 2 - (GameCanvas.approxDistance(ball.velX, ball.velY) - 2400) / 60
                    + (team.controlMode == 1 ? (GameCanvas.difficultyLevel - 2) * 5 : 0);
            int roll = GameCanvas.randomRange(0, 99);
            if (roll >= GameCanvas.clamp(hold, 15, 92)) {
                // A shot the keeper fails to hold is split by the unclamped hold value: parried
                // below 100 - (100 - hold) / 2, otherwise he is beaten and the ball flies on
                // untouched. With hold 72: held for rolls 0..71, parried 72..85, beaten 86..99.
                if (roll < 100 - (100 - hold) / 2) {
                    // parried: away from goal, still live
                    ball.velX = -ball.velX / 3;
                    ball.velY = GameCanvas.randomRange(-900, 900);
                    ball.velZ = 384;
                    lastTouch = this;
                    trailEnabled = false;
                    wait = 10;
                    saves++;
                }
                return;
            }
            saves++;
        }
        if (ballCarrier == null && lastTouch != null && lastTouch.team != team) {
            assistUnit = null;
        }
        if (passReceiver != null) {
            if (passer != null && passer.team == team && passer != this) {
                GameCanvas.countMatchStat(team.index, 8);
                passer.passes++;
                assistUnit = passer;
            }
            passReceiver = null;
        }
        ballCarrier = this;
        trailEnabled = false;
        lastTouch = this;
        shooter = null;
        keeperBeaten = false;
        carryTime = 0;
        decisionTimer = 4;
        ball.velX = 0;
        ball.velY = 0;
        ball.velZ = 0;
    }

    // The player controls the carrier, a pass's receiver, or, when asked or while no key is held,
    // the team-mate nearest the ball. The keeper is controlled only for his set pieces.
    private static void chooseCurrent() {
        GameState home = GameState.homeTeam;
        Unit c = current;
        if (c == null || c.team != home || c.status != 0) {
            // If current is missing, on the other side or off the pitch, fall back to the home
            // player nearest the ball. The keeper counts here.
            c = nearest(home, ball.posX, ball.posY, null);
            if (c == null) {
                return;
            }
        }
        if (kicker != null && kicker.team == home && GameState.state != 0) {
            c = kicker;
        } else if (ballCarrier != null && ballCarrier.team == home) {
            // A keeper holding the ball is left to the CPU; control stays with the current
            // outfield player.
            if (ballCarrier != home.keeper) {
                c = ballCarrier;
            }
        } else if (passReceiver != null && passReceiver.team == home) {
            c = passReceiver;
        } else if (switchRequested[0] || c == home.keeper || --switchDelay < 0 && c.action != 5 && inputDirection() < 0) {
            Unit n = nearest(home, ball.posX, ball.posY, home.keeper);
            // Without a request, the nearer team-mate must be at least 6144 closer to the ball
            // than the current player, so control does not flicker between two players at similar
            // distances.
            if (n != null && (switchRequested[0] || c == home.keeper
                    || GameCanvas.approxDistance(c.posX - ball.posX, c.posY - ball.posY)
                    > GameCanvas.approxDistance(n.posX - ball.posX, n.posY - ball.posY) + 6144)) {
                c = n;
            }
            // Any decision resets the delay, so automatic switches are at least 12 frames apart.
            switchDelay = 12;
        }
        switchRequested[0] = false;
        if (c != current) {
            // The key still held carries over to the new player only as a locked direction, which
            // playerControl ignores until it changes. The new player does not run off with the old
            // one's input.
            lockedDirection = inputDirection();
            // A pass charge left by the old player is dropped.
            if (current != null && current.action == 3) {
                current.action = 0;
            }
            current = c;
        }
        // The chosen unit takes keys only when the home side is human-controlled (controlMode 0).
        current.controlled = home.controlMode == 0;
        cursorUnit = current;
        selectedPlayers[0] = current;
        GameState.cursorReceiver = passReceiver != null && passReceiver.team == home ? passReceiver : null;
        GameState.radarReceiver = GameState.cursorReceiver;
    }

    static Unit nearest(GameState side, int x, int y, Unit except) {
        Unit best = null;
        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < 11; i++) {
            Unit u = side.players[i];
            int d = GameCanvas.approxDistance(u.posX - x, u.posY - y);
            if (u.status == 0 && u != except && d < bestD) {
                best = u;
                bestD = d;
            }
        }
        return best;
    }

    /** The screen direction the keys hold, -1 for none. */
    static int inputDirection() {
        int sx = 0;
        int sy = 0;
        for (int d = 0; d < 8; d++) {
            if (GameCanvas.isKeyDown(DIR_KEYS[d])) {
                sx += screenStep(d, true);
                sy += screenStep(d, false);
            }
        }
        // Opposite keys cancel. N with E sums to (1, -1) and gives NE (2); N with S gives -1.
        sx = GameCanvas.clamp(sx, -1, 1);
        sy = GameCanvas.clamp(sy, -1, 1);
        for (int d = 0; d < 8; d++) {
            if ((sx != 0 || sy != 0) && screenStep(d, true) == sx && screenStep(d, false) == sy) {
                return d;
            }
        }
        return -1;
    }

    // Screen x (or y) step of direction d: -1, 0 or 1.
    private static int screenStep(int d, boolean x) {
        return x ? (d >= 2 && d <= 4 ? 1 : d == 0 || d >= 6 ? -1 : 0) : (d <= 2 ? -1 : d >= 4 && d <= 6 ? 1 : 0);
    }

    /** Screen direction 0..7 of a world step. */
    static int screenDirection(int vx, int vy) {
        // This projects the world step onto the screen. A step counts as one of the four main
        // directions when the other axis is under 5/12 of it, about 22.6 degrees; a negative sy is
        // up on the screen.
        int sx = (vx * 326 >> 8) + (vy * 311 >> 8);
        int sy = (vy * 104 >> 8) - (vx * 109 >> 8);
        int ax = Math.abs(sx);
        int ay = Math.abs(sy);
        if (ax * 5 > ay * 12) {
            return sx > 0 ? 3 : 7;
        }
        if (ay * 5 > ax * 12) {
            return sy < 0 ? 1 : 5;
        }
        return sx > 0 ? (sy < 0 ? 2 : 4) : (sy < 0 ? 0 : 6);
    }

    /** Per-frame decision: the player's keys for the controlled unit, the team's plan for the rest. */
    public void tick() {
        if (status != 0) {
            velX = 0;
            velY = 0;
            return;
        }
        // Only kicks (4) and tackles (5) end by the counter. Charging actions 3 and 13 last until
        // release.
        if (counter > 0 && --counter == 0 && (action == 4 || action == 5)) {
            action = 0;
        }
        if (this == kicker && GameState.takerMayKick()) {
            takeKick();
        } else if (GameState.state != 0 || team.controlMode == 3) {
            // A diving keeper keeps his dive velocity during a set piece instead of walking back
            // to his target.
            if (action == 5 && this == team.keeper && counter > 0) {
                return;
            }
            runTo(targetX, targetY, GameState.state == 11 || GameState.state == 12 || GameState.state == 13 ? 420 : 640);
        } else if (controlled) {
            playerControl();
        } else if (this == team.keeper) {
            keeperPlay();
        } else {
            teamPlay();
        }
    }

    private void playerControl() {
        if (action == 5) {
            slide();
            return;
        }
        int d = inputDirection();
        // A locked direction is ignored until it changes. Any other input, including none,
        // releases the lock.
        if (d == lockedDirection) {
            d = -1;
        } else {
            lockedDirection = -1;
        }
        int speed = speed();
        if (this == ballCarrier) {
            // Carrying the ball costs an eighth of the speed: 800 becomes 700.
            speed = speed * 7 >> 3;
        }
        if (d >= 0) {
            velX = DIR_X[d] * speed >> 8;
            velY = DIR_Y[d] * speed >> 8;
        } else if (this == passReceiver) {
            // left alone, he goes to meet the pass
            runTo(ball.posX + ball.velX * 6, ball.posY + ball.velY * 6, speed);
        } else {
            velX = 0;
            velY = 0;
        }
        if (this == ballCarrier) {
            if (phase == 0 && GameCanvas.isActionPressed(256)) {
                charge();
            } else if (phase == 2) {
                if (power < 12) {
                    power++;
                }
                if (!GameCanvas.isKeyDown(256)) {
                    release(d >= 0 ? DIR_X[d] : faceX, d >= 0 ? DIR_Y[d] : faceY);
                }
            }
        } else {
            if (GameCanvas.isActionPressed(256)) {
                Unit c = ballCarrier;
                // Fire without the ball tackles an opposing carrier within 5120. Otherwise it asks
                // for a switch, and chooseCurrent reads only slot 0 of switchRequested.
                if (c != null && c.team != team && GameCanvas.approxDistance(c.posX - posX, c.posY - posY) < 5120) {
                    startTackle();
                } else {
                    switchRequested[team.index] = true;
                }
            }
        }
    }

    // Fire pressed with the ball: the power bar fills, and within range of goal the aim bar sweeps.
    private void charge() {
        phase = 2;
        power = 0;
        kickingUnit = this;
        if (inShootingRange()) {
            kicker = this;
            setMode(1);
            action = 13;
            // The aim bar sweeps one and a half goal widths: y from -13824 to 13824.
            rangeStart = -POST_Y * 3 / 2;
            rangeEnd = POST_Y * 3 / 2;
        } else {
            action = 3;
        }
    }

    private void release(int dirX, int dirY) {
        powerMark = power;
        showUntil = GameCanvas.elapsedTicks + 15;
        if (action == 13) {
            phase = 3;
            setMode(4);
            // markerPos 9..70 maps linearly onto rangeStart..rangeEnd. Marker 40 on the ±13824
            // range aims at y = -13824 + 27648 * 31 / 61 = 226, almost the centre.
            shoot(attackSign() * GOAL_X, rangeStart + (rangeEnd - rangeStart) * (GameCanvas.markerPos - 9) / 61, power);
        } else {
            phase = 0;
            pass(dirX, dirY, power);
        }
    }

    boolean inShootingRange() {
        // Within range means past 0xC000 towards the goal, with |y| under 57600.
        return posX * attackSign() > SHOT_X && Math.abs(posY) < BOX_Y + 12288;
    }

    int attackSign() {
        return GameCanvas.period == 99 || team.facingRight ? 1 : -1;
    }

    /** Kicks the ball from where it lies towards (x, y). */
    void kick(int x, int y, int speed, int lift, int type) {
        int dx = x - ball.posX;
        int dy = y - ball.posY;
        int d = GameCanvas.approxDistance(dx, dy);
        // If the target is the ball's own spot, the ball is kicked straight along the attack
        // direction, avoiding a division by zero.
        if (d == 0) {
            dx = attackSign();
            d = 1;
        }
        ballCarrier = null;
        ball.velX = dx * speed / d;
        ball.velY = dy * speed / d;
        ball.velZ = lift;
        faceX = dx * 256 / d;
        faceY = dy * 256 / d;
        direction = screenDirection(faceX, faceY);
        lastTouch = this;
        kickingUnit = this;
        kickType = type;
        trailEnabled = true;
        keeperBeaten = false;
        wait = 6;
        action = 4;
        counter = 6;
        // A shot struck from the frozen aim keeps the bar on screen for 8 more frames.
        if (phase == 3) {
            aimHold = 8;
        }
        if (this == kicker) {
            setMode(4);
        }
        GameState.playOn();
    }

    /** A shot at (x, y) on the goal line; the worse the shooter and the harder the kick, the wider. */
    void shoot(int x, int y, int pow) {
        // A skill 80 shooter at full power spreads ±(30 * 24 + 1440) = ±2160. A skill 99 shooter
        // with no power spreads only ±264.
        int spread = (110 - skill) * 24 + pow * 120;
        y += GameCanvas.randomRange(-spread, spread);
        int speed = 2400 + pow * 110;
        int lift = 160 + pow * 36 + GameCanvas.randomRange(0, 160);
        shots++;
        GameCanvas.countMatchStat(team.index, 0);
        // On target when it crosses the line between the posts and under the bar.
        int t = GameCanvas.approxDistance(x - ball.posX, y - ball.posY) / speed;
        // This is a parabola losing 32 * t² of height. With lift 500 and t = 10, z = 5000 - 3200 =
        // 1800, under the bar. It only feeds the on-target statistic; the kick itself is
        // unaffected.
        int z = lift * t - 32 * t * t;
        if (Math.abs(y) < POST_Y && z < BAR_Z) {
            GameCanvas.countMatchStat(team.index, 1);
        }
        passReceiver = null;
        kick(x, y, speed, lift, 1);
        shooter = this;
    }

    /** A pass the way (dirX, dirY) points, to the team-mate best placed there; long and lofted with power. */
    void pass(int dirX, int dirY, int pow) {
        Unit r = receiver(dirX, dirY, 120);
        // Only a weak pass falls back to any team-mate. At power 6 or more with nobody that way,
        // the ball is lofted into space.
        if (r == null && pow < 6) {
            // nobody that way: the best-placed team-mate anywhere
            r = receiver(dirX, dirY, -256);
        }
        GameCanvas.countMatchStat(team.index, 10);
        passer = this;
        int speed = 1300 + pow * 100;
        // Power 6 or more lofts the ball: lift 420 at 6, 840 at 12.
        int lift = pow >= 6 ? pow * 70 : 0;
        if (r != null && lift == 0) {
            // a ball on the ground slows by 1/16 a frame, so it needs a sixteenth of the way and more
            speed = Math.max(speed, Math.min(2600, GameCanvas.approxDistance(r.posX - ball.posX, r.posY - ball.posY) / 11));
        }
        if (r == null) {
            passReceiver = null;
            // No receiver: the target is just a point along (dirX, dirY), since kick keeps only
            // the direction.
            kick(ball.posX + dirX * 80, ball.posY + dirY * 80, speed, lift, 2);
            return;
        }
        // Aim where the receiver will be when the ball arrives.
        int t = GameCanvas.approxDistance(r.posX - ball.posX, r.posY - ball.posY) / speed;
        // The lead is capped at 20 frames, so a long pass does not aim far beyond a running
        // receiver.
        int lead = Math.min(t, 20);
        kick(r.posX + r.velX * lead, r.posY + r.velY * lead, speed, lift, 2);
        passReceiver = r;
    }

    // The team-mate to pass to in direction (dirX, dirY) (cosine x256 at least minCos): near the
    // line, not too close, unmarked.
    private Unit receiver(int dirX, int dirY, int minCos) {
        Unit best = null;
        int bestScore = Integer.MIN_VALUE;
        GameState other = GameState.teams[1 - team.index];
        // Slot 0 is skipped, so the keeper is never picked as a receiver. Team-mates nearer than
        // 3072 or beyond 96000 are ignored.
        for (int i = 1; i < 11; i++) {
            Unit r = team.players[i];
            int dx = r.posX - posX;
            int dy = r.posY - posY;
            int d = GameCanvas.approxDistance(dx, dy);
            if (r == this || r.status != 0 || d < 3072 || d > 96000) {
                continue;
            }
            // (dirX, dirY) has length about 256, so this is the cosine scaled by 256. A minCos of
            // -256 accepts every direction.
            int cos = (int) (((long) dx * dirX + (long) dy * dirY) / d);
            if (cos < minCos) {
                continue;
            }
            Unit m = nearest(other, r.posX, r.posY, null);
            // Freedom counts only up to 20480 from the nearest opponent.
            int free = m == null ? 20480 : Math.min(20480, GameCanvas.approxDistance(m.posX - r.posX, m.posY - r.posY));
            // Straight ahead, 32000 away and fully free scores 256 * 48 - 500 + 1280 = 13068. The
            // angle outweighs distance and marking.
            int score = cos * 48 - d / 64 + free / 16;
            if (score > bestScore) {
                best = r;
                bestScore = score;
            }
        }
        return best;
    }

    private void startTackle() {
        action = 5;
        counter = 8;
        GameCanvas.countMatchStat(team.index, 11);
        int dx = ball.posX - posX;
        int dy = ball.posY - posY;
        int d = Math.max(1, GameCanvas.approxDistance(dx, dy));
        velX = dx * 1100 / d;
        velY = dy * 1100 / d;
        // the tackle is still to be decided
        decisionTimer = 1;
    }

    // The tackle goes in once the ball is within reach: it wins the ball, or misses, and a miss
    // may be a foul.
    private void slide() {
        velX = velX * 7 >> 3;
        velY = velY * 7 >> 3;
        Unit c = ballCarrier;
        if (decisionTimer == 0 || c == null || c.team == team
                || GameCanvas.approxDistance(ball.posX - posX, ball.posY - posY) > 2048) {
            return;
        }
        decisionTimer = 0;
        // Equal skills win 45% of tackles, clamped to 15..85. A CPU tackler gains 6 per difficulty
        // level above 2.
        int win = 45 + (skill - c.skill) / 2 + (team.controlMode == 1 ? (GameCanvas.difficultyLevel - 2) * 6 : 0);
        if (GameCanvas.randomRange(0, 99) < GameCanvas.clamp(win, 15, 85)) {
            tackles++;
            GameCanvas.countMatchStat(team.index, 9);
            // The carrier is cleared before gainBall, so lastTouch is still the opposing carrier
            // there and the old assist is dropped. The loser then waits 12 frames before he may
            // touch the ball again.
            c.wait = 12;
            ballCarrier = null;
            gainBall();
            return;
        }
        // From behind is a foul more often.
        boolean behind = faceX * c.faceX + faceY * c.faceY > 0;
        if (GameCanvas.randomRange(0, 99) < (behind ? 25 : 8)) {
            GameState.foul(this, c);
        }
    }

    // An unmarked side player: chases, presses, runs onto passes or keeps its place.
    private void teamPlay() {
        if (this == ballCarrier) {
            carry();
            return;
        }
        int speed = speed();
        if (action == 5) {
            slide();
            return;
        }
        if (this == passReceiver) {
            runTo(ball.posX + ball.velX * 6, ball.posY + ball.velY * 6, speed);
            return;
        }
        Unit c = ballCarrier;
        // The chaser always goes for the ball; the presser goes only while an opponent has it.
        if (this == team.chaser || this == team.presser && c != null && c.team != team) {
            if (c != null && c.team != team) {
                int d = GameCanvas.approxDistance(c.posX - posX, c.posY - posY);
                runTo(c.posX + c.velX * 3, c.posY + c.velY * 3, speed);
                // The CPU tries a tackle now and then once it is close.
                if (d < 3072 && GameCanvas.randomRange(0, 99) < GameCanvas.selectByDifficulty(4, 7, 6 + GameCanvas.difficultyLevel * 2)) {
                    startTackle();
                }
            } else if (c == null) {
                // Runs to where the ball will be after three quarters of his travel time, at most
                // 16 frames ahead.
                int t = Math.min(GameCanvas.approxDistance(ball.posX - posX, ball.posY - posY) / Math.max(speed, 1), 16);
                runTo(ball.posX + ball.velX * t * 3 / 4, ball.posY + ball.velY * t * 3 / 4, speed);
            } else {
                runTo(targetX, targetY, speed);
            }
            return;
        }
        // Players off the ball keep formation at three quarters of their speed.
        runTo(targetX, targetY, speed * 3 >> 2);
    }

    // The CPU with the ball: shoot in range, pass under pressure or now and then, else dribble at goal.
    private void carry() {
        int side = attackSign();
        int gx = side * GOAL_X;
        int speed = speed() * 7 >> 3;
        Unit opp = nearest(GameState.teams[1 - team.index], posX, posY, null);
        int od = opp == null ? 99999 : GameCanvas.approxDistance(opp.posX - posX, opp.posY - posY);
        boolean ahead = opp != null && (opp.posX - posX) * side > 0;
        // Decisions come every 3 frames; gaining the ball sets the first one 4 frames away.
        if (--decisionTimer <= 0) {
            decisionTimer = 3;
            int dg = GameCanvas.approxDistance(gx - posX, posY);
            // Shoot within 56000 of goal and |y| under 40960, when no opponent is within 3072, or
            // one time in four if one is.
            if (dg < 56000 && Math.abs(posY) < 40960 && (od > 3072 || GameCanvas.randomRange(0, 3) == 0)) {
                // Power rises with distance: 30000 from goal gives 6, clamped to 5..12.
                shoot(gx, GameCanvas.randomRange(-POST_Y + 1536, POST_Y - 1536), GameCanvas.clamp(dg / 5000, 5, 12));
                return;
            }
            // After 6 frames with the ball, pass when an opponent is close ahead. Otherwise pass
            // at a 3% chance per decision, 20% after 60 frames.
            if (carryTime > 6 && (od < 4096 && ahead || GameCanvas.randomRange(0, 99) < (carryTime > 60 ? 20 : 3))) {
                pass(side * 200, GameCanvas.randomRange(-150, 150), GameCanvas.randomRange(2, 9));
                if (ballCarrier != this) {
                    return;
                }
            }
        }
        // Dribbles towards the middle and sidesteps 12288 away from an opponent close ahead.
        int ty = posY * 3 / 4;
        if (od < 6144 && ahead) {
            ty += opp.posY > posY ? -12288 : 12288;
        }
        runTo(gx, ty, speed);
    }

    // Stays between the ball and the goal on his line, dives at shots, comes for loose balls in his
    // area and, with the ball in his hands, throws or kicks it to a team-mate.
    private void keeperPlay() {
        int side = attackSign();
        int own = -side * GOAL_X;
        if (this == ballCarrier) {
            velX = 0;
            velY = 0;
            // The keeper holds the ball for 24 frames, then plays it upfield. Power 5 may fall
            // back to any team-mate; 6 and up is lofted.
            if (carryTime > 24) {
                pass(side * 256, 0, GameCanvas.randomRange(5, 11));
            }
            return;
        }
        if (action == 5 && counter > 0) {
            return;
        }
        int tx = own + side * 2560;
        // Waits 2560 out from his line, following the ball at 3/8 of its y.
        int ty = GameCanvas.clamp(ball.posY * 3 / 8, -POST_Y + 2048, POST_Y - 2048);
        int speed = 560;
        if (ball.velX * side < -800 && shooter != null && shooter.team != team) {
            // a shot: to where it crosses the line
            int t = (tx - ball.posX) / ball.velX;
            if (t >= 0 && t < 24) {
                // The dive target may go 2048 beyond either post, unlike the waiting position,
                // which stays 2048 inside them.
                ty = GameCanvas.clamp(ball.posY + ball.velY * t, -POST_Y - 2048, POST_Y + 2048);
                speed = 1000;
            }
        } else if (ballCarrier == null && inOwnBox(ball.posX, ball.posY) && nearest(team, ball.posX, ball.posY, null) == this) {
            tx = ball.posX;
            ty = ball.posY;
            speed = 720;
        }
        runTo(tx, ty, speed);
    }

    /** The keeper dives towards y for a penalty. */
    void dive(int y) {
        action = 5;
        counter = 14;
        int d = Math.max(1, Math.abs(y - posY));
        velX = 0;
        // The dive speed is a tenth of the distance plus one, capped at 1000. A target 5000 away
        // is reached at 501 a frame.
        velY = (y - posY) * Math.min(1000, d / 10 + 1) / d;
    }

    // The set-piece taker stands by the ball; the player turns him with the keys and kicks with
    // 5 (held for power), the CPU kicks after a moment.
    private void takeKick() {
        velX = 0;
        velY = 0;
        int st = GameState.state;
        int side = attackSign();
        if (!controlled) {
            // The CPU taker waits 24 frames before kicking.
            if (++decisionTimer < 24) {
                return;
            }
            decisionTimer = 0;
            if ((st == 6 || st == 7) && inShootingRange() && GameCanvas.randomRange(0, 2) == 0) {
                shoot(side * GOAL_X, GameCanvas.randomRange(-POST_Y + 1536, POST_Y - 1536), 10);
            } else {
                // In state 2 the pass goes back towards the kicker's own goal.
                int dirX = st == 2 ? -side * 120 : side * 200;
                int dirY = st == 4 ? (posY > 0 ? -256 : 256) : st == 5 ? (posY > 0 ? -150 : 150) : GameCanvas.randomRange(-180, 180);
                pass(dirX, dirY, st == 3 ? 11 : st == 4 ? 8 : st == 2 || st == 5 ? 2 : GameCanvas.randomRange(3, 8));
            }
            return;
        }
        int d = inputDirection();
        if (d >= 0 && d != lockedDirection) {
            lockedDirection = -1;
            faceX = DIR_X[d];
            faceY = DIR_Y[d];
            direction = d;
        }
        Unit r = receiver(faceX, faceY, 120);
        Character.markerMode = r != null ? 1 : 0;
        if (r != null) {
            Character.markerX = r.posX;
            Character.markerY = r.posY;
        }
        if (phase == 0 && GameCanvas.isActionPressed(256)) {
            charge();
            GameState.aimingSetPiece = action == 13;
        } else if (phase == 2) {
            if (power < 12) {
                power++;
            }
            if (!GameCanvas.isKeyDown(256)) {
                Character.markerMode = 0;
                if (st == 5) {
                    // In state 5 a human kick is capped at power 6.
                    power = Math.min(power, 6);
                }
                release(faceX, faceY);
            }
        }
    }

    private void runTo(int x, int y, int speed) {
        int dx = x - posX;
        int dy = y - posY;
        int d = GameCanvas.approxDistance(dx, dy);
        // Within 768 of the target the unit stops and turns to the ball.
        if (d < 768) {
            velX = 0;
            velY = 0;
            faceTo(ball.posX, ball.posY);
            return;
        }
        // Caps the step so the unit does not overshoot the target.
        if (d < speed) {
            speed = d;
        }
        velX = dx * speed / d;
        velY = dy * speed / d;
    }

    void faceTo(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        int d = GameCanvas.approxDistance(dx, dy);
        if (d > 0) {
            faceX = dx * 256 / d;
            faceY = dy * 256 / d;
            direction = screenDirection(faceX, faceY);
        }
    }

    // Running speed: skill, tiredness and, for the CPU, the level chosen.
    private int speed() {
        // Skill 50 and fatigue 40 give 680. A CPU side at difficulty 0 runs at 14/16 of that
        // (595); at difficulty 2 it runs unchanged.
        int s = 600 + skill * 2 - fatigue / 2;
        if (team.controlMode == 1) {
            s = s * (14 + GameCanvas.difficultyLevel) >> 4;
        }
        return s;
    }

    boolean inOwnBox(int x, int y) {
        return x * attackSign() < -BOX_X && Math.abs(y) < BOX_Y;
    }

    /** Locomotion: steps the unit, keeps it on the pitch in play, and picks the running or kicking animation. */
    public void move() {
        if (status != 0) {
            return;
        }
        posX += velX;
        posY += velY;
        if (GameState.state == 0) {
            // Only in play, units may go 6144 beyond the goal lines and 4096 beyond the
            // touchlines, no further.
            posX = GameCanvas.clamp(posX, -GOAL_X - 6144, GOAL_X + 6144);
            posY = GameCanvas.clamp(posY, -TOUCH_Y - 4096, TOUCH_Y + 4096);
        }
        if (velX != 0 || velY != 0) {
            int d = Math.max(1, GameCanvas.approxDistance(velX, velY));
            faceX = velX * 256 / d;
            faceY = velY * 256 / d;
            direction = screenDirection(velX, velY);
        }
        // The sheet has even running and odd kicking animations; west-facing ones are mirrored.
        flipX = direction == 0 || direction >= 6;
        // Animation index is direction * 2, plus 1 while kicking or tackling.
        setAnimation(direction * 2 + (action == 4 || action == 5 ? 1 : 0), false);
    }

    /** Steps the animation only while the unit runs or kicks, so a standing player stands still. */
    public void update() {
        if (velX != 0 || velY != 0 || action != 0) {
            super.update();
        }
    }

    /** Called on every frame of the first 15 s of a minute, so it handles each minute once. */
    public void onMinute(int minute) {
        if (minute > lastMinute) {
            // Skipped minutes are caught up in one step; fatigue stops at 198.
            fatigue = Math.min(198, fatigue + minute - lastMinute);
            lastMinute = minute;
        }
    }

    public void setMode(int m) {
        mode = m;
    }

    /** Match start: stands still with no action, fresh, and clean match statistics. */
    public void reset() {
        super.reset();
        action = 0;
        mode = 0;
        controlled = false;
        velX = 0;
        velY = 0;
        velZ = 0;
        linkIndex = -1;
        wait = 0;
        decisionTimer = 0;
        status = 0;
        dismissed = 0;
        cards = 0;
        fatigue = 0;
        lastMinute = 0;
        passes = 0;
        tackles = 0;
        shots = 0;
        saves = 0;
        goals = 0;
        assists = 0;
        rating = 0;
        resetSlot();
        // Shared state is cleared when slot 10 resets, once per team reset.
        if (this == team.players[10]) {
            clearMatch();
        }
    }

    // Nobody has the ball or is chosen when a match starts.
    private static void clearMatch() {
        ballCarrier = null;
        passReceiver = null;
        lastTouch = null;
        shooter = null;
        assistUnit = null;
        kickingUnit = null;
        kicker = null;
        passer = null;
        current = null;
        phase = 0;
        power = 0;
        powerMark = 0;
        showUntil = 0;
        Character.markerMode = 0;
    }

    /** Takes the position and direction just written by the caller, standing still. */
    public void resetState(boolean full) {
        velX = 0;
        velY = 0;
        velZ = 0;
        posZ = 0;
        action = 0;
        // The mask keeps any direction value inside the tables.
        faceX = DIR_X[direction & 7];
        faceY = DIR_Y[direction & 7];
    }

    /** A bench player coming on: fresh, with nothing carried over. */
    public void clearState(int minute) {
        dismissed = 0;
        fatigue = 0;
        injury = 0;
        lastMinute = minute;
    }

    /**
     * Derives what depends on the slot: the formation spot and role, the name, and the skills of
     * the player card now in it (cards move with line-up swaps).
     */
    public void resetSlot() {
        int slot = 0;
        // The unit must be in its team's players[]; otherwise the search runs past the array.
        while (team.players[slot] != this) {
            slot++;
        }
        nameIndex = slot;
        rosterIndex = slot;
        if (team.index == 0 && GameCanvas.lineupNames != null && GameCanvas.squadPlayerNames != null) {
            GameCanvas.lineupNames[slot] = GameCanvas.squadPlayerNames[0][slot];
        }
        // Cards are 12 values each, 192 per team: skill at +9, skill flags at +6.
        int card = team.index * 192 + slot * 12;
        if (GameCanvas.playerRecords != null) {
            skill = GameCanvas.clamp(GameCanvas.playerRecords[card + 9], 0, 99);
            skillFlags = GameCanvas.playerRecords[card + 6] & 0xff;
        }
        // A skill of 80 or more earns a star.
        stars = skill >= 80 ? 1 : 0;
        profile.teamIndex = team.index;
        profile.controlMode = team.controlMode;
        team.placeSlot(this, slot);
    }

    /** True from the moment this taker starts aiming until his kick has been struck. */
    public boolean isAiming() {
        return this == kicker && (mode == 1 || phase == 3);
    }

    public void draw(Graphics g, int camX, int camY) {
        if (team != null) {
            palette = team.index;
        }
        super.draw(g, camX, camY);
    }
}
