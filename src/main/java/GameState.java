/**
 * The match: its state machine and settings as statics. The instances are the two teams,
 * teams[0] = homeTeam = the player's side, teams[1] = awayTeam = the CPU side.
 */
public class GameState {

    // ---------- teams ----------
    public static GameState[] teams = new GameState[2];
    public static GameState homeTeam;
    public static GameState awayTeam;
    // Fixture-home side (drawn on the left, kicks off the first half): playerAtHome ? 0 : 1.
    public static int fixtureHome;
    // always 1 - fixtureHome, also before the first fixture sets them
    public static int fixtureAway = 1;
    // Team taking the current kick-off, restart or penalty; flips every period.
    public static int activeTeam;
    // Team drawn unmirrored in the line-up perspective (0 = the player's side).
    public static int unmirroredTeam;
    public static int scoringTeam;
    public static int restartTeam;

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
    public static int tutorialPart;
    public static int playerMode;
    public static int offeredTutorialPart;
    public static int matchMinute;
    public static int half;

    // ---------- penalties and shoot-out ----------
    public static int penaltyCount;
    public static boolean[] attemptResults = new boolean[10];
    public static boolean shootoutFinished;
    public static int shootoutRound;
    // Dive the player's keeper chose: -1 up, 1 down, 0 none.
    public static int keeperDive;
    public static Unit penaltyKeeper;
    // Taker credited with a shoot-out goal.
    public static Unit penaltyTaker;
    public static boolean aimingSetPiece;

    // ---------- highlighted units ----------
    public static Unit radarReceiver;
    public static Unit targetUnit;
    public static Unit bookedPlayer;
    public static int selectedIndex;

    // ---------- misc ----------
    public static boolean eventPending;
    public static int eventTimer;
    public static boolean replayActive;
    public static boolean progressDone;
    public static int keypadMode;
    public static int timeCounter;
    public static Unit cursorReceiver;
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
    public int formationIndex;
    public int tacticIndex;
    public int attackBias;
    public int defenseBias;
    public int momentum;
    public int shotsTaken;
    public int foulsCommitted;
    public int aiMode;
    // The unit that goes for the ball and the one that presses its carrier; how many press.
    Unit chaser;
    Unit presser;
    private int pressers = 1;

    // Where the current restart is taken, frames since the sub-state began, and a layout waiting
    // for the dark middle of the fade.
    private static int restartX;
    private static int restartY;
    private static int subTimer;
    private static boolean layoutPending;
    // Goals of each side in the shoot-out, and where the player aims a penalty.
    private static int[] shootGoals = new int[2];
    private static int aimY;
    // Tutorial: frames the current step has run, and the count it waits to see change.
    private static int stepTimer;
    private static int mark;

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
            // Slot 0 is always the keeper.
            teams[t].keeper = teams[t].players[0];
        }
    }

    /**
     * The match script, once per unfrozen frame: the pre-match intro (11..13), kick-off (2), play
     * (0), goal (1), restarts (3..7), penalty (8) and end of period (9). State 14 is the HUD's.
     */
    public static void update() {
        // This is incremented before the switch, and beginRestart and nextIntro set it to 0, so a
        // state's first update sees 1.
        stateTimer++;
        subTimer++;
        switch (state) {
            case 0:
                checkBall();
                break;
            case 1:
                goal();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                restart();
                break;
            case 8:
                penalty();
                break;
            case 9:
                // The caption is set once. From frame 140 on, endPeriod is called on every update
                // while the state stays 9.
                if (stateTimer == 1) {
                    endOfPeriod();
                } else if (stateTimer >= 140) {
                    GameCanvas.endPeriod();
                }
                break;
            case 11:
            case 12:
            case 13:
                intro();
                break;
            default:
                break;
        }
    }

    // Versus screen, line-ups, crowd; a confirm key skips each (the first line-up to the second).
    // Meanwhile the teams walk out to their kick-off places.
    private static void intro() {
        boolean skip = GameCanvas.isActionPressed(8448);
        if (state == 11 && stateTimer == 1) {
            layout(false);
        }
        if (state == 11 && (stateTimer > 170 || skip)) {
            nextIntro(12);
        } else if (state == 12 && skip && stateTimer < 280) {
            // A skip during the first line-up only jumps to frame 280, the second line-up. The key
            // pressed again then moves on.
            stateTimer = 280;
        } else if (state == 12 && (stateTimer > 560 || skip)) {
            nextIntro(13);
        } else if (state == 13 && (stateTimer >= 140 || skip)) {
            // The kick-off goes to activeTeam as it stands when the intro ends.
            beginRestart(2, activeTeam, 0, 0);
        }
    }

    private static void nextIntro(int s) {
        state = s;
        stateTimer = 0;
        GameCanvas.resetAnim();
        if (s == 13) {
            // the two flags on the pitch in front of the tunnel, drawn from (685, 350) and (861, 291)
            GameCanvas.moveCameraTo(true, 905, 314, 0, -1);
        }
    }

    // Kick-off and restarts: the banner, a fade that puts ball and players in place, the caption,
    // then the taker's kick (Unit.takeKick) puts the ball back in play.
    private static void restart() {
        int start = state == 2 ? 1 : 36;
        if (subState == 0) {
            if (stateTimer == start) {
                fading = true;
                fadeCounter = 0;
                layoutPending = true;
            } else if (stateTimer > start && !fading) {
                subState = state >= 6 ? 1 : 5;
                subTimer = 0;
                GameCanvas.resetAnim();
                int id = state == 3 ? 116 : state == 4 ? 113 : state == 5 ? 114 : 115;
                GameCanvas.caption = GameCanvas.getString(id) + "^" + GameCanvas.teamNames[activeTeam];
            }
        } else if (state != 2 && subState != 6 && subTimer > 32) {
            // A kick-off starts fading on its first frame, and other restarts show their banner
            // for 36 frames first. The layout waits for updateFade's dark middle. Free kicks and
            // bookings (6, 7) pass through sub-state 1 and the others through 5. A kick-off taker
            // may kick at once in 5, while other takers wait 32 frames for sub-state 6.
            subState = 6;
            subTimer = 0;
        }
    }

    /** True while the set-piece taker may play the ball. */
    static boolean takerMayKick() {
        return state == 2 ? subState == 5 : state >= 3 && state <= 7 && subState == 6;
    }

    /** A kick of a restart's taker puts the ball back in play; a shoot-out kick stays in state 8. */
    static void playOn() {
        // Period 99 is the shoot-out. Its kicks stay in state 8, and nextPenalty moves on.
        if (state == 0 || state == 8 && GameCanvas.period == 99) {
            return;
        }
        previousPlayState = state;
        state = 0;
        subState = 0;
        aimingSetPiece = false;
        Character.markerMode = 0;
        GameCanvas.resetCamera(false);
    }

    // In play: a goal, or the ball out over a goal line (corner or goal kick) or a touchline. In
    // practice and the tutorial, where the other side's outfield players stand still (awayPlays),
    // every restart is the player's side's.
    private static void checkBall() {
        Character b = Character.ball;
        boolean training = GameCanvas.gameMode == 2 || GameCanvas.gameMode == 6;
        if (Math.abs(b.posX) > Unit.GOAL_X) {
            int end = b.posX > 0 ? 1 : -1;
            // att is the side attacking this end: team 0 when the home side faces that way.
            int att = homeTeam.facingRight == end > 0 ? 0 : 1;
            if (Math.abs(b.posY) < Unit.POST_Y && b.posZ < Unit.BAR_Z) {
                scored(att);
            } else if (training ? att == 0 : Unit.lastTouch != null && Unit.lastTouch.team.index != att) {
                // A ball last touched by the attackers' opponents gives the attackers a corner. In
                // training, every ball over this line with the player's side attacking it is a
                // corner. Outside training, a null lastTouch gives a goal kick.
                GameCanvas.countMatchStat(att, 2);
                // The corner spot is 768 in from both the goal line and the touchline, on the
                // ball's side.
                beginRestart(4, att, end * (Unit.GOAL_X - 768), (b.posY > 0 ? 1 : -1) * (Unit.TOUCH_Y - 768));
            } else {
                GameCanvas.countMatchStat(1 - att, 7);
                // The goal kick is taken 12288 out from the goal line and 10240 off centre, on the
                // ball's side.
                beginRestart(3, 1 - att, end * (Unit.GOAL_X - 12288), b.posY > 0 ? 10240 : -10240);
            }
        } else if (Math.abs(b.posY) > Unit.TOUCH_Y) {
            // The throw-in goes to the side that did not touch the ball last. x is kept 2048
            // inside the goal lines and y 512 inside the touchline.
            beginRestart(5, training || Unit.lastTouch == null ? 0 : 1 - Unit.lastTouch.team.index,
                    GameCanvas.clamp(b.posX, -Unit.GOAL_X + 2048, Unit.GOAL_X - 2048), (b.posY > 0 ? 1 : -1) * (Unit.TOUCH_Y - 512));
        }
    }

    // The goal's record needs the score to include it already, and a unit that touched the ball.
    private static void scored(int t) {
        teams[t].score++;
        if (Unit.lastTouch == null) {
            // players[10] stands in for a missing toucher, so the scorer lookup below always finds
            // a team.
            Unit.lastTouch = teams[t].players[10];
        }
        GameCanvas.recordGoal(t);
        Unit scorer = Unit.shooter != null ? Unit.shooter : Unit.lastTouch;
        GameCanvas.scorerSide = scorer.team.index;
        scoringTeam = t;
        GameCanvas.drawInfoPanel();
        Unit.ballCarrier = null;
        Unit.passReceiver = null;
        // The conceding side takes the next kick-off. State 1 keeps it as activeTeam until goal()
        // starts the kick-off.
        beginRestart(1, 1 - t, 0, 0);
    }

    // Celebration while the teams walk back, then (in a normal match) the crowd and the replay
    // (state 14 and the replay viewer come back here at subState 4), then the kick-off.
    private static void goal() {
        if (stateTimer == 1) {
            // layout treats state 1 as a kick-off, so the teams get their kick-off spots only as
            // targets to walk to.
            layout(false);
        }
        if (subState == 0 && stateTimer >= 15) {
            subState = 1;
        } else if (subState == 1 && stateTimer >= 200) {
            // Only modes 0 and 3 show the crowd and replay. The other modes go straight to the
            // kick-off.
            if (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 3) {
                state = 14;
                stateTimer = 0;
                GameCanvas.resetAnim();
                // the crowd at (533, 141) on the map, in view as for the versus screen (setupMatch)
                GameCanvas.moveCameraTo(true, 567, 112, 0, -1);
            } else {
                subState = 4;
            }
        } else if (subState == 4) {
            beginRestart(2, activeTeam, 0, 0);
        }
    }

    // A foul stops play: a penalty in the fouler's own area, else a free kick; a booking (state 7)
    // names him, and a red card or a second yellow sends him off.
    static void foul(Unit fouler, Unit victim) {
        if (state != 0) {
            return;
        }
        int f = fouler.team.index;
        fouler.team.foulsCommitted++;
        GameCanvas.countMatchStat(f, 3);
        // Rolls 0..19 book the fouler, and rolls 0 and 1 give two cards at once.
        int roll = GameCanvas.randomRange(0, 99);
        boolean booked = roll < 20;
        if (booked) {
            fouler.cards += roll < 2 ? 2 : 1;
            bookedPlayer = fouler;
            GameCanvas.countMatchStat(f, fouler.cards > 1 ? 5 : 4);
        }
        // This is tested on every foul, so a second yellow also sends him off. He is put 7168
        // beyond the touchline nearer to him.
        if (fouler.cards > 1) {
            fouler.status = 1;
            fouler.dismissed = 1;
            fouler.velX = 0;
            fouler.velY = 0;
            fouler.posY = fouler.posY > 0 ? Unit.TOUCH_Y + 7168 : -Unit.TOUCH_Y - 7168;
        }
        Unit.ballCarrier = null;
        // The free-kick spot is kept 4096 inside the goal lines and 2048 inside the touchlines.
        int x = GameCanvas.clamp(victim.posX, -Unit.GOAL_X + 4096, Unit.GOAL_X - 4096);
        int y = GameCanvas.clamp(victim.posY, -Unit.TOUCH_Y + 2048, Unit.TOUCH_Y - 2048);
        // The box test uses the victim's unclamped spot, and the penalty's end is the sign of the
        // clamped x.
        if (fouler.inOwnBox(victim.posX, victim.posY)) {
            beginRestart(8, 1 - f, x > 0 ? Unit.SPOT_X : -Unit.SPOT_X, 256);
        } else {
            beginRestart(booked ? 7 : 6, 1 - f, x, y);
        }
    }

    // Penalty: banner (and the shoot-out board), fade to the spot; the player's keeper picks a side
    // while the CPU gets ready, or the player aims with the sweeping marker and 5; then the kick.
    private static void penalty() {
        Unit taker = penaltyTaker;
        if (subState == 0) {
            // The banner shows for 30 frames before the fade.
            if (stateTimer == 30) {
                fading = true;
                fadeCounter = 0;
                layoutPending = true;
            } else if (stateTimer > 30 && !fading) {
                subState = 5;
                subTimer = 0;
            }
            return;
        }
        boolean human = taker.team.controlMode == 0;
        if (subState == 5) {
            if (penaltyKeeper.team.controlMode == 0) {
                // On each frame the latest direction held wins until the kick. Holding none keeps
                // the 0 set by beginRestart.
                if (GameCanvas.isKeyDown(1 | 0x4000 | 2 | 128)) {
                    keeperDive = -1;
                } else if (GameCanvas.isKeyDown(16 | 0x10000 | 8 | 32)) {
                    keeperDive = 1;
                }
            }
            // A CPU taker waits 45 frames, which gives the player's keeper time to choose. A human
            // taker moves to aiming after 10.
            if (subTimer > (human ? 10 : 45)) {
                if (human) {
                    subState = 9;
                    aimingSetPiece = true;
                    Unit.kicker = taker;
                    taker.setMode(1);
                    Unit.kickingUnit = taker;
                    // The aim sweeps 1.5 post-widths either side of centre, so the player can
                    // shoot wide.
                    Unit.rangeStart = -Unit.POST_Y * 3 / 2;
                    Unit.rangeEnd = Unit.POST_Y * 3 / 2;
                } else {
                    kickPenalty(taker, GameCanvas.randomRange(-Unit.POST_Y + 1024, Unit.POST_Y - 1024));
                }
            }
        } else if (subState == 9) {
            if (GameCanvas.isActionPressed(256)) {
                subState = 10;
                subTimer = 0;
                Unit.phase = 3;
                taker.setMode(4);
                // markerPos 9 aims at rangeStart and 70 at rangeEnd, linearly in between. A marker
                // outside 9..70 aims past the range.
                aimY = Unit.rangeStart + (Unit.rangeEnd - Unit.rangeStart) * (GameCanvas.markerPos - 9) / 61;
            }
        } else if (subState == 10) {
            // The kick comes 6 frames after the key, with the taker in mode 4.
            if (subTimer > 5) {
                kickPenalty(taker, aimY);
            }
        } else if (subState == 11) {
            shootoutKick(taker);
        } else if (subState == 12 && subTimer > 30) {
            nextPenalty();
        }
    }

    // The keeper dives as the kick is struck: the player's way, or a CPU guess that is right more
    // often on the harder levels.
    private static void kickPenalty(Unit taker, int y) {
        subState = 11;
        subTimer = 0;
        aimingSetPiece = false;
        int side = 0;
        if (penaltyKeeper.team.controlMode == 0) {
            side = keeperDive;
        } else if (GameCanvas.randomRange(0, 99) < 25 + GameCanvas.difficultyLevel * 8) {
            // The CPU keeper reads the aim on 25 + 8 × difficulty rolls out of 100, which is 41 at
            // level 2. He stays put for aims within 1536 of centre. Otherwise he picks a random
            // side, which can still be right.
            side = y > 1536 ? 1 : y < -1536 ? -1 : 0;
        } else {
            side = GameCanvas.randomRange(-1, 1);
        }
        // The keeper dives to 1536 inside a post, or stays put for 0.
        penaltyKeeper.dive(side * (Unit.POST_Y - 1536));
        taker.shoot(taker.attackSign() * Unit.GOAL_X, y, 8);
    }

    // A shoot-out kick is settled when the ball is in, saved, wide or still.
    private static void shootoutKick(Unit taker) {
        Character b = Character.ball;
        boolean in = Math.abs(b.posX) > Unit.GOAL_X && Math.abs(b.posY) < Unit.POST_Y && b.posZ < Unit.BAR_Z;
        // While the ball still rolls on the pitch, was last touched by the taker, is held by no
        // one and under 45 frames have passed, the kick is not settled. A save changes lastTouch
        // or ballCarrier and settles it.
        if (!in && Math.abs(b.posX) <= Unit.GOAL_X && Unit.lastTouch == taker && Unit.ballCarrier == null && subTimer < 45
                && (b.velX != 0 || b.velY != 0)) {
            return;
        }
        // Ten results are kept in a ring over penaltyCount. Past ten kicks, the oldest results are
        // overwritten.
        attemptResults[penaltyCount % 10] = in;
        penaltyCount++;
        if (in) {
            // Shoot-out goals also count on the match score, but only shootGoals decides the
            // shoot-out.
            teams[activeTeam].score++;
            shootGoals[activeTeam]++;
            GameCanvas.recordGoal(activeTeam);
            scoringTeam = activeTeam;
            GameCanvas.drawInfoPanel();
        }
        subState = 12;
        subTimer = 0;
    }

    // Best of five kicks each, then sudden death; home kicks first.
    private static void nextPenalty() {
        // Team 0 takes the odd-numbered kicks, so after 7 kicks it has had 4 and team 1 three.
        int homeKicks = (penaltyCount + 1) / 2;
        int awayKicks = penaltyCount / 2;
        int h = shootGoals[0];
        int a = shootGoals[1];
        // Within five kicks each, the shoot-out is decided when one side cannot catch up even by
        // scoring every kick left. At 3-0 after three each, team 1 can reach only 2. After five
        // each, it is decided when the kicks are equal and the goals are not.
        boolean decided = homeKicks <= 5 && awayKicks <= 5 ? h + 5 - homeKicks < a || a + 5 - awayKicks < h
                : homeKicks == awayKicks && h != a;
        if (decided) {
            shootoutFinished = true;
            beginRestart(9, activeTeam, Character.ball.posX, Character.ball.posY);
        } else {
            // Every shoot-out kick is taken at the positive end, and the sides alternate.
            beginRestart(8, 1 - activeTeam, Unit.SPOT_X, 256);
        }
    }

    // Half time, full time (with the winner), extra time or penalties next.
    private static void endOfPeriod() {
        Unit.passReceiver = null;
        Unit.kicker = null;
        Unit.phase = 0;
        aimingSetPiece = false;
        boolean over = GameCanvas.isMatchOver();
        int id = over ? 250 : GameCanvas.period == 2 ? 251 : GameCanvas.period == 4 ? 252 : 249;
        GameCanvas.caption = GameCanvas.getString(id);
        if (over && homeTeam.score != awayTeam.score) {
            GameCanvas.caption += "^" + GameCanvas.teamNames[GameCanvas.isHomeAhead() ? 0 : 1] + " " + GameCanvas.getString(45);
        }
    }

    /**
     * The tutorial (GameCanvas.gameMode 6), once per frame while no message is up and the ball is
     * in play, a goal was scored or a kick-off waits. Part 1 (tutorialPart 0): kick-off, moving,
     * passing, shooting (steps -1..3), winning the ball from their forward (33), then a goal with
     * the whole team against three forwards (40). Part 2: a corner, a free kick, a throw-in and a
     * penalty, then one to save (20..29). Each part ends with a question (41): again, or leave with
     * the left soft key. Before a friendly, step -2 asks first, and the match count picks the part.
     */
    public static void updateTutorial() {
        int side = homeTeam.facingRight ? 1 : -1;
        stepTimer++;
        if (state == 1) {
            tutorialGoal(side);
            return;
        }
        switch (tutorialStep) {
            case -2:
                tutorialPart = offeredTutorialPart;
                ask(287);
                tutorialStep = -1;
                break;
            case -1:
                extraPlayersActive = false;
                if (tutorialPart == 0) {
                    tip(223);
                    step(0);
                } else {
                    tip(231);
                    step(20);
                }
                break;
            case 0:
                if (state == 0) {
                    tip(224);
                    step(1);
                }
                break;
            case 1:
                if (Unit.ballCarrier != null && Unit.ballCarrier.team == homeTeam) {
                    // Step 2 waits for matchStats[0][8] to rise above the count taken at this
                    // moment.
                    mark = GameCanvas.matchStats[0][8];
                    tip(225);
                    step(2);
                }
                break;
            case 2:
                if (GameCanvas.matchStats[0][8] > mark) {
                    // Step 3 then compares against matchStats[0][0].
                    mark = GameCanvas.matchStats[0][0];
                    tip(226);
                    step(3);
                }
                break;
            case 3:
                // once for each shot their keeper holds
                if (Unit.ballCarrier == awayTeam.keeper && mark != GameCanvas.matchStats[0][0]) {
                    mark = GameCanvas.matchStats[0][0];
                    tip(238);
                }
                break;
            case 20:
                nextSetPiece(side);
                break;
            case 33:
                if (Unit.ballCarrier != null && Unit.ballCarrier.team == homeTeam) {
                    wholeTeam();
                }
                break;
            case 41:
                ask(276);
                step(42);
                break;
            case 42:
                tutorialStep = -1;
                break;
            default:
                // after each set piece, a few seconds of play (or a goal) before the next
                if (tutorialStep > 20 && tutorialStep < 30 && (state == 2 || stepTimer > 50)) {
                    nextSetPiece(side);
                }
                break;
        }
    }

    // A goal in the tutorial: ours moves the script on, theirs is tried again. Play goes on from a
    // kick-off of the player's side (in part 2 the next set piece replaces it), or from the drill
    // laid out again.
    private static void tutorialGoal(int side) {
        boolean ours = scoringTeam == 0;
        // In part 2 any goal restarts with the player's kick-off, which the next set piece then
        // replaces.
        if (tutorialStep >= 20 && tutorialStep < 30) {
            beginRestart(2, 0, 0, 0);
            tip(ours ? 237 : 228);
        } else if (ours && tutorialStep <= 3 || !ours && tutorialStep == 33) {
            // Their goal during the drill, or ours up to step 3, lays the drill out again. playOn
            // leaves state 1 first, so the drill starts in play with no kick-off.
            playOn();
            drill(side);
            tip(ours ? 227 : 230);
            step(33);
        } else {
            beginRestart(2, 0, 0, 0);
            if (!ours) {
                tip(230);
            } else if (tutorialStep == 40) {
                tip(268);
                step(41);
            } else {
                // Any other goal of ours, such as in step 33, brings on the whole team.
                wholeTeam();
            }
        }
    }

    // Their forward (away 9) has the ball before the player's goal; one defender, the player's,
    // and the keeper are there to stop him, and the rest of the side waits in the other half,
    // standing still.
    private static void drill(int side) {
        Unit forward = awayTeam.players[9];
        // The forward starts 49152 into the player's half, with the ball 1024 in front of him
        // towards the player's goal.
        forward.posX = -side * 49152;
        forward.posY = 0;
        forward.velX = 0;
        forward.velY = 0;
        Character.placeBall(forward.posX - side * 1024, 0);
        Unit.ballCarrier = null;
        Unit.passReceiver = null;
        Unit.shooter = null;
        Unit.current = null;
        GameCanvas.resetCamera(true);
        Unit defender = homeTeam.players[1];
        // This starts from players[1] whatever its role. A role-1 unit nearer the middle (smaller
        // |posY|) replaces it.
        for (int i = 2; i < 11; i++) {
            if (homeTeam.players[i].role == 1 && Math.abs(homeTeam.players[i].posY) < Math.abs(defender.posY)) {
                defender = homeTeam.players[i];
            }
        }
        for (int i = 0; i < 11; i++) {
            Unit u = homeTeam.players[i];
            u.active = i == 0 || u == defender;
            u.velX = 0;
            u.velY = 0;
            if (!u.active) {
                // Inactive units go 24576 into the other half, and their y is kept.
                u.posX = side * 24576;
            }
        }
        // The defender stands 69632 back, between the forward and the goal.
        defender.posX = -side * 69632;
        defender.posY = 0;
    }

    private static void wholeTeam() {
        extraPlayersActive = true;
        tip(229);
        step(40);
    }

    // Part 2's set pieces in turn, all for the player's side but the last penalty; then the end.
    private static void nextSetPiece(int side) {
        // Step 20 gives k 0, then steps 21, 23, 25, 27 and 29 give k 1..5. These are the corner,
        // the free kick, the throw-in, a penalty for the player, one against him at his own end,
        // and then the end of the part.
        int k = (tutorialStep - 19) / 2;
        if (k == 0) {
            beginRestart(4, 0, side * (Unit.GOAL_X - 768), Unit.TOUCH_Y - 768);
        } else if (k == 1) {
            beginRestart(6, 0, side * (Unit.BOX_X + 8192), 4096);
        } else if (k == 2) {
            beginRestart(5, 0, side * 32768, Unit.TOUCH_Y - 512);
        } else if (k < 5) {
            // The team is k - 3: 0 for the first penalty and 1 for the second.
            beginRestart(8, k - 3, (k == 3 ? side : -side) * Unit.SPOT_X, 256);
        } else {
            beginRestart(2, 0, 0, 0);
            tip(269);
            step(41);
            return;
        }
        // Tips 232..236 go with set pieces 0..4.
        tip(232 + k);
        step(21 + 2 * k);
    }

    // A message that pauses play; a key after a short delay takes it away.
    private static void tip(int id) {
        messageId = id;
        paused = true;
        deadline = GameCanvas.elapsedTicks + 8;
        GameCanvas.resetAnim();
    }

    // A question (287, 276): only the soft keys answer it, the right one goes on.
    private static void ask(int id) {
        tip(id);
        // elapsedTicks never reaches this deadline, so only the soft keys can clear the question.
        deadline = Long.MAX_VALUE;
    }

    private static void step(int s) {
        tutorialStep = s;
        stepTimer = 0;
    }

    /**
     * In practice (mode 2) and the tutorial (mode 6) the other side's outfield players stand still
     * while the ball is in play, except the forwards the tutorial wakes (as GameCanvas.updateWorld).
     */
    static boolean awayPlays(int i) {
        int m = GameCanvas.gameMode;
        // The keeper (0) always plays. In the tutorial their 9 joins from step 33, and 8..10 join
        // once extraPlayersActive is set.
        return i == 0 || m != 2 && m != 6 || m == 6 && (tutorialStep >= 33 && i == 9 || extraPlayersActive && i >= 8);
    }

    // Substitutions made in the pause menu wait for a stoppage (placeUnit leaves them pending):
    // each bench player takes his starter's slot, and the next restart caption names them.
    private static void substitute() {
        GameCanvas.substitutionPending = false;
        int left = GameCanvas.substitutionsLeft;
        for (int i = 0; i < 11; i++) {
            int b = GameCanvas.lineupOrder[i];
            // Values 11..31 are bench players waiting to replace slot i.
            if (b > 10 && b < 32) {
                GameCanvas.swapSlots(i, b);
                homeTeam.players[i].resetSlot();
            }
        }
        GameCanvas.normalizeSlots();
        GameCanvas.substitutionsLeftAtRestart = GameCanvas.substitutionsLeft;
        // The substitutions are announced only if the count differs from the one read before the
        // swaps.
        if (GameCanvas.substitutionsLeft != left) {
            GameCanvas.announceSubstitutions = true;
        }
    }

    /**
     * Starts state type for team at world (x, y): the restart spot, where the ball and players go
     * at the middle of the fade (types 2..8). Type 9 leaves everything where it is. A kick-off or
     * restart brings on the substitutes chosen meanwhile.
     */
    public static void beginRestart(int type, int team, int x, int y) {
        // Goals (1), penalties (8) and the end of a period (9) never bring substitutes on.
        if (type >= 2 && type <= 7 && GameCanvas.substitutionPending) {
            substitute();
        }
        previousPlayState = state;
        state = type;
        subState = 0;
        stateTimer = 0;
        subTimer = 0;
        activeTeam = team;
        // restartTeam keeps the side even after layout overrides activeTeam in practice.
        restartTeam = team;
        restartX = x;
        restartY = y;
        aimingSetPiece = false;
        keeperDive = 0;
        Character.markerMode = 0;
        // practice and the tutorial start here with no resetPlay: a tutorial left paused ends here
        paused = false;
        GameCanvas.resetAnim();
    }

    public static void resetPlay() {
        subState = 0;
        stateTimer = 0;
        fading = false;
        fadeCounter = 0;
        layoutPending = false;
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
        keeperDive = 0;
        penaltyKeeper = null;
        penaltyTaker = null;
        bookedPlayer = null;
        aimingSetPiece = false;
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
        // Layout runs once, at fadeCounter 8 when the screen is darkest, and the fade ends at 16.
        if (++fadeCounter == 8 && layoutPending) {
            layoutPending = false;
            layout(true);
        }
        if (fadeCounter >= 16) {
            fading = false;
            fadeCounter = 0;
        }
    }

    /**
     * Places ball, taker and both teams for the current state (kick-off when none is under way):
     * teleported at the fade's dark middle, or only as targets to walk to.
     */
    private static void layout(boolean teleport) {
        // The intro (11) and a goal (1) lay the teams out as for a kick-off.
        int st = state == 11 || state == 1 ? 2 : state;
        int t = activeTeam;
        if (st == 2 && GameCanvas.gameMode == 2) {
            // In practice the kick-off always goes to the player's side.
            activeTeam = t = 0;
        }
        GameState side = teams[t];
        Unit taker = null;
        int bx = st == 2 ? 0 : restartX;
        int by = st == 2 ? 0 : restartY;
        if (st == 8) {
            bx = restartX > 0 ? Unit.SPOT_X : -Unit.SPOT_X;
            by = 256;
        }
        if (teleport) {
            Character.placeBall(bx, by);
            Unit.ballCarrier = null;
            Unit.passReceiver = null;
            Unit.shooter = null;
        }
        for (int i = 0; i < 2; i++) {
            // At a kick-off neither side plans as the attacker. At a restart only the taking side
            // does.
            teams[i].plan(st == 2 ? false : i == t, bx, by);
        }
        int sign = side.facingRight ? 1 : -1;
        if (st == 2) {
            // everyone in his own half, the other side outside the centre circle
            for (int i = 0; i < 2; i++) {
                int s = teams[i].facingRight ? 1 : -1;
                for (int j = 1; j < 11; j++) {
                    Unit u = teams[i].players[j];
                    // Each unit stays at least 2048 inside his own half. Facing right (s 1), a
                    // target of 5000 becomes -2048, while -10000 is kept.
                    u.targetX = s * Math.min(-2048, u.targetX * s);
                    keepAway(u, i != t, bx, by, 24576);
                }
            }
            taker = side.keeper;
            for (int j = 1; j < 11; j++) {
                // The first available outfield unit replaces the keeper, then any unit with a
                // larger formationX, so the most forward unit takes the kick-off.
                if (side.players[j].status == 0 && (taker == side.keeper || side.players[j].formationX > taker.formationX)) {
                    taker = side.players[j];
                }
            }
            // The taker stands 1536 from the centre spot, in his own half.
            taker.targetX = -sign * 1536;
            taker.targetY = 0;
        } else if (st == 3) {
            taker = side.keeper;
        } else if (st == 8) {
            penaltyKeeper = teams[1 - t].keeper;
            int end = bx > 0 ? 1 : -1;
            if (GameCanvas.period == 99) {
                // shootGoals is cleared only on the first kick of the shoot-out.
                if (penaltyCount == 0) {
                    shootGoals[0] = 0;
                    shootGoals[1] = 0;
                }
                // the takers in turn from the front, keepers last; the rest wait in the centre circle
                int k = penaltyCount / 2 % 11;
                taker = side.players[10 - k];
                while (taker.status != 0) {
                    taker = side.players[(taker.rosterIndex + 10) % 11];
                }
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 11; j++) {
                        Unit u = teams[i].players[j];
                        // Team 0 fans out on the negative y side and team 1 on the positive side.
                        // Each player j stands 1024 further along x and 2560 further out in y.
                        u.targetX = 4096 + j * 1024;
                        u.targetY = (i == 0 ? -1 : 1) * (4096 + j * 2560);
                    }
                }
            } else {
                taker = Unit.nearest(side, bx, by, side.keeper);
                for (int i = 0; i < 2; i++) {
                    for (int j = 1; j < 11; j++) {
                        Unit u = teams[i].players[j];
                        // Every outfield unit of both sides stays no further toward this goal than
                        // BOX_X - 6144.
                        u.targetX = end * Math.min(u.targetX * end, Unit.BOX_X - 6144);
                    }
                }
            }
            // The keeper stands 512 off his goal line, centred.
            penaltyKeeper.targetX = end * (Unit.GOAL_X - 512);
            penaltyKeeper.targetY = 0;
            penaltyTaker = taker;
            // The taker starts 3584 behind the spot, towards the centre.
            taker.targetX = bx - end * 3584;
            taker.targetY = by;
        } else {
            taker = Unit.nearest(side, bx, by, side.keeper);
            for (int j = 1; j < 11; j++) {
                // At other restarts the other side stays 23424 from the ball.
                keepAway(teams[1 - t].players[j], true, bx, by, 23424);
            }
        }
        if (st != 2 && st != 8) {
            // behind the ball, facing into the pitch
            int dx = (st == 4 || st == 5 ? 0 : sign * Unit.GOAL_X) - bx;
            int dy = -by;
            int d = Math.max(1, GameCanvas.approxDistance(dx, dy));
            taker.targetX = bx - dx * 1536 / d;
            taker.targetY = by - dy * 1536 / d;
        }
        Unit.kicker = taker;
        taker.setMode(0);
        taker.decisionTimer = 0;
        if (teleport) {
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 11; j++) {
                    Unit u = teams[i].players[j];
                    if (u.status == 0) {
                        u.posX = u.targetX;
                        u.posY = u.targetY;
                        u.velX = 0;
                        u.velY = 0;
                        u.action = GameCanvas.gameMode == 2 && i == 1 && j > 0 ? 1 : 0;
                    }
                }
            }
            taker.faceTo(bx, by);
            if (st == 8 || st == 3) {
                // the spot and the goal in view, so the aim marker on the goal line shows; a goal kick's
                // spot, as the camera stands still in state 3 (updateCamera)
                GameCanvas.projectPoint(st == 3 ? bx : bx > 0 ? 119552 : -119552, st == 3 ? by : 0, 0);
                GameCanvas.moveCameraTo(true, GameCanvas.mapX, GameCanvas.mapY, 0, -1);
            } else {
                GameCanvas.resetCamera(true);
            }
        }
    }

    // Keeps a unit of the other side r from the ball's spot (x, y).
    private static void keepAway(Unit u, boolean other, int x, int y, int r) {
        int dx = u.targetX - x;
        int dy = u.targetY - y;
        int d = GameCanvas.approxDistance(dx, dy);
        if (other && d < r) {
            // A unit exactly on the spot is pushed along +x.
            if (d == 0) {
                dx = 1;
                d = 1;
            }
            // The unit is moved out to exactly r in the same direction, so one 12288 from the spot
            // with r 24576 has its offset doubled.
            u.targetX = x + dx * r / d;
            u.targetY = y + dy * r / d;
        }
    }

    /**
     * Per frame in play: where each player should be, who goes for the ball and who presses, and
     * the momentum of a side that keeps the ball in the other half.
     */
    public void updateTeam() {
        if (state != 0) {
            return;
        }
        Unit c = Unit.ballCarrier;
        boolean attack = c != null ? c.team == this : Unit.lastTouch != null && Unit.lastTouch.team == this;
        plan(attack, Character.ball.posX, Character.ball.posY);
        chaser = null;
        presser = null;
        if (c == null || c.team != this) {
            // This is the ball 4 frames ahead at its current velocity.
            int bx = Character.ball.posX + Character.ball.velX * 4;
            int by = Character.ball.posY + Character.ball.velY * 4;
            Unit human = controlMode == 0 ? Unit.current : null;
            Unit first = Unit.nearest(this, bx, by, keeper);
            // The human-controlled unit is never picked by the AI.
            if (first == human) {
                first = null;
            }
            // A CPU side sends its nearest unit as chaser. The player's side keeps that unit as
            // the candidate presser.
            if (first != null && human == null) {
                chaser = first;
                first = null;
            }
            // A CPU side presses only when its formation allows 2 or more pressers. The player's
            // side needs 1.
            if (c != null && pressers > (human == null ? 1 : 0)) {
                Unit second = first != null ? first : nearestExcept(bx, by, chaser, human);
                // The distance is measured from the unit's target spot, so roam 2 allows up to
                // 16384.
                if (second != null && GameCanvas.approxDistance(second.targetX - bx, second.targetY - by) < second.roam * 4096 + 8192) {
                    presser = second;
                }
            }
        }
        int side = facingRight ? 1 : -1;
        // Momentum moves only on even frames. It rises by 1 while the side attacks in the other
        // half, up to 110, and falls by 1 every fourth frame while it does not attack. Attacking
        // in its own half holds it.
        if ((stateTimer & 1) == 0) {
            if (attack && Character.ball.posX * side > 0) {
                momentum = Math.min(110, momentum + 1);
                // The player's side on top: as its bar starts to flash (past 107), the banner of the
                // options plays once.
                if (this == homeTeam && momentum == 108 && !GameCanvas.bannerActive) {
                    GameCanvas.showBanner = true;
                    Character.bannerActor.setAnimation(21, true);
                }
            } else if (!attack && (stateTimer & 3) == 0) {
                momentum = Math.max(0, momentum - 1);
            }
        }
    }

    private Unit nearestExcept(int x, int y, Unit a, Unit b) {
        Unit best = null;
        int bestD = Integer.MAX_VALUE;
        // Only outfield units with status 0 count.
        for (int i = 1; i < 11; i++) {
            Unit u = players[i];
            int d = GameCanvas.approxDistance(u.posX - x, u.posY - y);
            if (u.status == 0 && u != a && u != b && d < bestD) {
                best = u;
                bestD = d;
            }
        }
        return best;
    }

    // Targets from the formation: the attacking or defending spots, moved with the ball and by the
    // tactics' biases; the keeper stays between ball and goal.
    private void plan(boolean attack, int ballX, int ballY) {
        int side = facingRight ? 1 : -1;
        // A bias of 1 moves the spots 1024 toward the team's own goal.
        int shift = -(attack ? attackBias : defenseBias) * 1024;
        for (int i = 1; i < 11; i++) {
            Unit u = players[i];
            int fx = attack ? u.attackX : u.formationX;
            int fy = attack ? u.attackY : u.formationY;
            // Formation x -16 maps to -131072, 0 to -65536 and 16 to 0 (halfway), plus a quarter
            // of the ball's x. The >> 1 makes -16 and -15 land on the same spot.
            int x = -131072 + ((fx + 16) >> 1) * 8192 + ballX * side / 4 + shift;
            int y = fy * 7168 + ballY * side / 4;
            // Spots are computed as if facing right and then mirrored by side. Both axes flip, and
            // the ball's y term flips twice, so its net share is ballY / 4.
            u.targetX = side * GameCanvas.clamp(x, -Unit.GOAL_X + 12288, Unit.GOAL_X - 12288);
            u.targetY = side * GameCanvas.clamp(y, -Unit.TOUCH_Y + 3072, Unit.TOUCH_Y - 3072);
        }
        keeper.targetX = -side * (Unit.GOAL_X - 2560);
        // The keeper stands 2560 off his line and follows 3/8 of the ball's y, kept 2048 inside
        // the posts.
        keeper.targetY = GameCanvas.clamp(ballY * 3 / 8, -Unit.POST_Y + 2048, Unit.POST_Y - 2048);
    }

    /**
     * The formation: record formation of GameCanvas.formData (the tactics screen's choice, or the
     * team's database byte). Each unit takes its slot's role and spots, and the formation's name
     * (defenders-midfielders-forwards) goes to the tactics, line-up and intro screens.
     */
    public void setFormation(int formation) {
        formationIndex = formation;
        if (GameCanvas.formationCount <= 0 || GameCanvas.formData == null) {
            return;
        }
        // The press count is byte 0 of the record.
        pressers = GameCanvas.formData[record()];
        int[] lines = new int[4];
        for (int i = 0; i < 11; i++) {
            placeSlot(players[i], i);
            // Roles 1, 2 and 3 fill the three numbers of the name, and role 0 is left out.
            lines[players[i].role & 3]++;
        }
        if (GameCanvas.formationLabels != null) {
            GameCanvas.formationLabels[index] = lines[1] + "-" + lines[2] + "-" + lines[3];
        }
    }

    // Records are 67 bytes: how many press the ball, then per slot role, defending spot x and y,
    // attacking spot x and y (formation units: x -16 own goal line .. 16 halfway .. 48, y -10..10
    // across), and how far the player leaves his spot to press (x4096).
    private int record() {
        int n = GameCanvas.formationCount;
        // 67 = 1 + 11 × 6. Any index wraps into 0..n-1, so with n 8, -1 reads record 7 at byte
        // 469.
        return (formationIndex % n + n) % n * 67;
    }

    /** Gives unit u the role and spots of formation slot slot. */
    void placeSlot(Unit u, int slot) {
        if (GameCanvas.formationCount <= 0 || GameCanvas.formData == null) {
            return;
        }
        // Slot 3, for example, reads bytes 19..24 of its record.
        int r = record() + 1 + slot * 6;
        byte[] f = GameCanvas.formData;
        u.role = f[r];
        u.formationX = f[r + 1];
        u.formationY = f[r + 2];
        u.attackX = f[r + 3];
        u.attackY = f[r + 4];
        u.roam = f[r + 5];
    }
}
