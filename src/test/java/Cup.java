import static org.junit.Assert.assertEquals;

/** Takes the game into a cup or league through its menus, and plays the hub's matches to the round's results. */
final class Cup {
    static final int UP = -1, DOWN = -6, FIRE = -20, LSK = -21, RSK = -22;

    static int get(String name) throws Exception {
        return ((Number) Phone.field(name)).intValue();
    }

    static byte[] bytes(String name) throws Exception {
        return (byte[]) Phone.field(name);
    }

    /** Runs one of GameCanvas's own private static methods. */
    static Object call(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Only boolean, int[] and int parameters are matched; any other argument is looked up
            // as int.
            types[i] = args[i] instanceof Boolean ? boolean.class : args[i] instanceof int[] ? int[].class : int.class;
        }
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** The main menu, from wherever the last test left the game. */
    static void menu() throws Exception {
        Phone.boot();
        for (int i = 0; i < 40 && !Phone.at(2, 101); i++) {
            // Trophy (113), result (106) and 112 are left with 5; every other screen backs out
            // with the left soft key.
            Phone.press(GameCanvas.state == 112 || GameCanvas.state == 113 || GameCanvas.state == 106 ? FIRE : LSK);
        }
        assertEquals(101, GameCanvas.state);
    }

    static void row(int row) throws Exception {
        // At most 10 presses; a row never reached leaves the cursor elsewhere, and the caller's
        // next check fails.
        for (int i = 0; i < 10 && get("selectedIndex") != row; i++) {
            Phone.press(DOWN);
        }
    }

    /** Main-menu row (1 cups, 2 second page), competition row, then the New/Continue row (0 New, 1 Continue). */
    static void open(int menuRow, int listRow, int newOrContinue) throws Exception {
        menu();
        row(menuRow);
        Phone.press(FIRE);
        row(listRow);
        Phone.press(FIRE);
        assertEquals(110, GameCanvas.state);
        row(newOrContinue);
        Phone.press(FIRE);
    }

    /** From the hub: fixtures, kits, tactics, line-up, the match ended at once with this score, the result's confirm. */
    static void play(int mine, int theirs) throws Exception {
        assertEquals(114, GameCanvas.state);
        Phone.press(FIRE);
        assertEquals(116, GameCanvas.state);
        Phone.press(FIRE);
        assertEquals(104, GameCanvas.state);
        Phone.press(FIRE);
        assertEquals(107, GameCanvas.state);
        Phone.press(FIRE);
        assertEquals(105, GameCanvas.state);
        Phone.press(RSK);
        // Up to 3000 frames for the match itself to be running (screen 4, mode 0).
        for (int i = 0; i < 3000 && !(GameCanvas.screenState == 4 && GameCanvas.gameMode == 0); i++) {
            // a new save's first match is the tutorial; its left soft key goes on to the match
            if (GameCanvas.screenState == 4 && GameCanvas.gameMode == 6) {
                Phone.press(LSK);
            }
            Phone.frames(1);
        }
        // the player's side is always the home team
        GameState.homeTeam.score = mine;
        GameState.awayTeam.score = theirs;
        GameCanvas.period = 99;
        GameCanvas.endPeriod();
        // The result screen (106), then its confirm takes the game back to the hub.
        Phone.waitFor(2, 106, 3000);
        Phone.press(FIRE);
    }
}
