/**
 * Takes the game (one per test JVM, see Phone) to the main menu and into matches through its own
 * screens and keys, and plays on through the intro, kick-offs, restarts and replays.
 */
final class Pitch {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LSK = -21, RSK = -22;

    /**
     * One frame pressed and one released, unlike Phone.press, which uses two of each.
     */
    static void press(int code) {
        Phone.screen.keyPressed(code);
        Phone.frames(1);
        Phone.screen.keyReleased(code);
        Phone.frames(1);
    }

    /** The main menu, after the boot or from wherever the last test left the game. */
    static void menu() throws Exception {
        Phone.start();
        // A match left over from an earlier test is abandoned, with the main menu as the next
        // state.
        if (GameCanvas.screenState == 4) {
            GameCanvas.leaveMatch();
            GameCanvas.nextState = 101;
        }
        // Screens 9 and 8 (the sound question and the title) and menu state 106 go on with FIRE.
        for (int i = 0; i < 5000 && !Phone.at(2, 101); i++) {
            if (GameCanvas.screenState == 9 || GameCanvas.screenState == 8 || GameCanvas.screenState == 2 && GameCanvas.state == 106) {
                press(FIRE);
            } else if (GameCanvas.screenState == 2 && i % 10 == 0) {
                // any other menu: back towards the main menu
                press(LSK);
            } else {
                Phone.frames(1);
            }
            // the MIDlet's own first paint may still be loading
            Thread.sleep(1);
        }
    }

    /** From the main menu into a friendly (extra time and penalties Yes or No) or a shoot-out, up to play. */
    static void start(boolean shootOut, boolean extraTime) throws Exception {
        menu();
        int row = shootOut ? 3 : 0;
        // One press per row, from wherever the cursor was last left to row 0 (friendly) or row 3
        // (shoot-out).
        for (int i = GameCanvas.lastMainMenuRow; i != row; i += i < row ? 1 : -1) {
            press(i < row ? DOWN : UP);
        }
        press(FIRE);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        // the kits screen shows the two teams, each in its own kit
        org.junit.Assert.assertEquals(1 - GameState.fixtureHome, GameState.fixtureAway);
        press(FIRE);
        if (!shootOut) {
            press(DOWN);
            press(DOWN);
            // the row's value (0 Yes, 1 No, 2 Random) wraps and starts at the saved setting
            for (int i = 0; i < 3 && setting("extraTimeOption") != (extraTime ? 0 : 1); i++) {
                press(RIGHT);
            }
            press(FIRE);
            press(FIRE);
            press(FIRE);
        }
        // Anything on the pitch will do; the result is not checked.
        Phone.until(4, -1, 2000);
        // A new save's first friendly is the tutorial; its left soft key goes on to the match.
        if (GameCanvas.gameMode == 6) {
            Phone.frames(5);
            press(LSK);
        }
        if (!shootOut) {
            play();
        }
    }

    static int setting(String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** Plays on until the ball is in play. */
    static boolean play() {
        for (int i = 0; i < 3000 && !Phone.at(4, 0); i++) {
            step();
        }
        return Phone.at(4, 0);
    }

    /** One frame: skips the intro, takes the player's kicks, leaves replays. */
    static void step() {
        // after a goal the crowd, drawn from (533, 141) on the map, is in view
        org.junit.Assert.assertTrue(GameState.state != 14 || GameCanvas.cameraX > 533 - 176 && GameCanvas.cameraX < 533);
        if (GameCanvas.screenState == 2 && GameCanvas.state == 50) {
            press(RSK);
        } else if (GameCanvas.screenState == 4 && (GameState.state >= 11 && GameState.state <= 13
                || GameState.state == 8 && GameState.subState == 9
                || GameState.takerMayKick() && Unit.kicker.controlled && GameState.stateTimer % 20 == 0)) {
            // the crowd's two flags, drawn from (685, 350) and (861, 291) on the map, are in view before the kick-off
            org.junit.Assert.assertTrue(GameState.state != 13 || GameCanvas.cameraX > 861 - 176 && GameCanvas.cameraX < 685 + 176);
            press(FIRE);
        } else {
            Phone.frames(1);
        }
    }

    /** The ball loose at (x, y), nobody's and on its way to nobody. */
    static void loose(int x, int y) {
        Character.placeBall(x, y);
        // Clearing both leaves the ball with nobody and nobody running onto a pass.
        Unit.ballCarrier = null;
        Unit.passReceiver = null;
    }

    /** Home 6 on the centre spot with the ball loose at his feet, home 7 straight ahead of him on the screen to the right. */
    static Unit passer() {
        Unit u = GameState.homeTeam.players[6];
        u.posX = 0;
        u.posY = 0;
        GameState.homeTeam.players[7].posX = 177 * 80;
        GameState.homeTeam.players[7].posY = 185 * 80;
        loose(1024, 0);
        return u;
    }

    /** In play: the period's time is up with the ball in midfield; runs to the next state. */
    static void endPeriod() {
        loose(0, 0);
        // An hour more than any period runs.
        GameCanvas.periodTimeMs += 3600000L;
        Phone.until(4, 9, 200);
        // Waits past state 9 to see where the game goes next, 200 frames at most.
        for (int i = 0; i < 200 && GameState.state == 9; i++) {
            Phone.frames(1);
        }
    }

    /**
     * The player's footballer gets the ball before the goal his team attacks, with the keeper and
     * the defenders away, and shoots with a tap of 5.
     */
    static void shootAtEmptyGoal() {
        // +1 when the home team attacks to the right, -1 when it attacks to the left.
        int side = GameState.homeTeam.facingRight ? 1 : -1;
        for (int i = 0; i < 11; i++) {
            // Every away player, the keeper included, goes to the other half and far off the
            // centre line.
            GameState.awayTeam.players[i].posX = -side * 60000;
            GameState.awayTeam.players[i].posY = 60000;
        }
        Unit u = GameState.homeTeam.players[9];
        u.posX = side * 96000;
        u.posY = 0;
        // The ball lies 512 ahead of him, towards the goal he attacks.
        loose(side * 96512, 0);
        // a kick-off taker may touch the ball again only after a few frames
        Phone.frames(8);
        press(FIRE);
    }
}
