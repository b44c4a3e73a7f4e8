/*
 * Drives the options, more-games, cheat-code and bonus-team features through key presses on the
 * running game, reading and setting private fields through Phone and checking the states
 * GameCanvas moves to. Each test first returns to the main menu with Pitch.menu, and cheatCode
 * clears cheatUnlocked at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@RunWith(Phone.Runner.class)
public class ExtrasTest {
    /**
     * Re-enters the main menu, then steps one row per key from the remembered lastMainMenuRow
     * towards the wanted row, down while below it and up while above, and selects it; from row 2
     * to row 5 that is three downs and then fire.
     */
    static void mainMenuRow(int row) throws Exception {
        GameCanvas.setMenuState(101);
        for (int i = GameCanvas.lastMainMenuRow; i != row; i += i < row ? 1 : -1) {
            Pitch.press(i < row ? Pitch.DOWN : Pitch.UP);
        }
        Pitch.press(Pitch.FIRE);
    }

    /** Options: sound off stops the music; help, trophies and the default match settings open and come back, kept in game_sav. */
    @Test
    public void options() throws Exception {
        Pitch.menu();
        MenuTest.openFromEnd(3);
        assertEquals(120, GameCanvas.state);
        // track[0] starts as STARTED and must read REALIZED once the right key switches sound off;
        // soundOption is forced on first so that press turns it off.
        int[] track = {Player.STARTED, 0};
        Phone.music(track);
        Phone.setField("soundOption", true);
        Pitch.press(Pitch.DOWN);
        Pitch.press(Pitch.DOWN);
        Pitch.press(Pitch.RIGHT);
        assertFalse((Boolean) Phone.field("soundOption"));
        assertEquals(Player.REALIZED, track[0]);
        int[] screens = {121, 125, 102};
        for (int k = 0; k < 3; k++) {
            // Downs before each pick: k=0 gives 3+0-2 = 1, k=1 gives 4, k=2 gives 5, reaching help
            // (121), the trophy cabinet (125) and the match settings (102) in turn; only the first
            // two are left again with the left soft key.
            for (int i = 0; i < 3 + k - (k == 0 ? 2 : 0); i++) {
                Pitch.press(Pitch.DOWN);
            }
            Pitch.press(Pitch.FIRE);
            assertEquals(screens[k], GameCanvas.state);
            if (k < 2) {
                Pitch.press(Pitch.RIGHT);
                Pitch.press(Pitch.LSK);
                assertEquals(120, GameCanvas.state);
            }
        }
        // the difficulty of the match settings, confirmed, is read back from game_sav
        int level = GameCanvas.difficultyLevel;
        // On the match settings, down then right changes the difficulty, and fire confirms it back
        // to options.
        Pitch.press(Pitch.DOWN);
        Pitch.press(Pitch.RIGHT);
        int chosen = GameCanvas.difficultyLevel;
        assertTrue(chosen != level);
        Pitch.press(Pitch.FIRE);
        assertEquals(120, GameCanvas.state);
        // Clearing the field and re-entering options must load the confirmed value from game_sav,
        // so the confirm has already saved it.
        GameCanvas.difficultyLevel = level;
        GameCanvas.setMenuState(120);
        assertEquals(chosen, GameCanvas.difficultyLevel);
        // leaving options saves: the old difficulty again
        GameCanvas.difficultyLevel = level;
        Pitch.press(Pitch.LSK);
        assertEquals(101, GameCanvas.state);
    }

    /** More games: the descriptor's URL-* links without DEL, empty or non-http ones; 6 turns pages, 5 opens, the left soft key leaves. */
    @Test
    public void moreGames() throws Exception {
        Pitch.menu();
        String[] keys = {"URL-ASP3", "URL-MDPL", "URL-TO07", "URL-SPORTS", "URL-OPERATOR", "URL-WH-RG07", "URL-WH-GANG",
            "URL-WH-SCDA", "URL-WH", "URL-BS-MMN", "URL-BS-AND1", "URL-BS-KIKO", "URL-BS-SPTM", "URL-BS"};
        // With every link marked DEL no entry is left and the more-games row is hidden.
        for (int i = 0; i < keys.length; i++) {
            Phone.appProperty(keys[i], "DEL");
        }
        Phone.call("loadAppUrls");
        assertTrue((Boolean) Phone.field("moreGamesHidden"));
        // The opened link ends without the padding spaces, and the www value has no http scheme.
        Phone.appProperty("URL-WH-GANG", " http://gang.example/ ");
        Phone.appProperty("URL-WH", "www.example/no-link");
        Phone.appProperty("URL-BS", "http://shop.example/");
        Phone.call("loadAppUrls");
        assertFalse((Boolean) Phone.field("moreGamesHidden"));
        // the emulator's notice of a platformRequest carries the link
        final String[] opened = {null};
        // The emulator's listener interface is reached by reflection and implemented with a
        // dynamic proxy; the notice's third argument holds the requested link.
        Class<?> listener = Phone.emulatorClass("org.microemu.app.ui.MessageListener");
        Phone.emulatorClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null,
            Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener}, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) {
                    opened[0] = (String) a[2];
                    return null;
                }
            }));
        mainMenuRow(5);
        assertEquals(132, GameCanvas.state);
        Phone.frames(4);
        assertEquals(3, Phone.field("menuIndex"));
        assertEquals(2, Phone.field("visibleItemCount"));
        // 53 is the MIDP code of the 5 key; the loop polls up to 50 times 20 ms because the notice
        // may arrive after the press returns.
        Pitch.press(53);
        for (int i = 0; i < 50 && opened[0] == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(opened[0].endsWith("http://gang.example/"));
        // 54 is the 6 key; two presses take the index from 3 to 4 and back to 3.
        Pitch.press(54);
        assertEquals(4, Phone.field("menuIndex"));
        Pitch.press(54);
        assertEquals(3, Phone.field("menuIndex"));
        Pitch.press(Pitch.LSK);
        assertTrue(Phone.until(2, 101, 600));
    }

    /** 2-4-4-6-2 on the main menu (a wrong key starts again): cheat mode; in play the left soft key's overlay ends the match. */
    @Test
    public void cheatCode() throws Exception {
        Pitch.menu();
        // These are the MIDP codes of keys 2, 4 and 6; the first three presses, 2-4-6, break off
        // the code, the last five enter 2-4-4-6-2, and the check before each press shows nothing
        // unlocks early.
        int[] code = {50, 52, 54, 50, 52, 52, 54, 50};
        for (int i = 0; i < code.length; i++) {
            assertFalse(GameCanvas.cheatUnlocked);
            Pitch.press(code[i]);
        }
        assertTrue(GameCanvas.cheatUnlocked);
        // Once unlocked, the left soft key in a match shows the debug overlay, and 5 on it sets
        // period 99 and leads to the result screen.
        GameCanvas.setMenuState(101);
        Pitch.start(false, false);
        Pitch.press(Pitch.LSK);
        assertTrue((Boolean) Phone.field("debugMenuShown"));
        Pitch.press(53);
        assertEquals(99, GameCanvas.period);
        assertTrue(Phone.until(2, 106, 600));
        GameCanvas.cheatUnlocked = false;
    }

    /** 0-1-3-0 on the team grid (a wrong key starts again) shows the nine bonus teams. */
    @Test
    public void bonusTeamCode() throws Exception {
        Pitch.menu();
        // 511 sets nine bits, as many as the bonus teams 44 to 52 checked below.
        Phone.setField("lockedTeams", 511);
        mainMenuRow(0);
        assertEquals(103, GameCanvas.state);
        // Keys 0, 1 and 3; the early presses break off the code and the last four enter 0-1-3-0,
        // so the mask stays 511 until the final key clears it.
        int[] code = {48, 49, 48, 48, 49, 51, 48};
        for (int i = 0; i < code.length; i++) {
            assertEquals(511, Phone.field("lockedTeams"));
            Pitch.press(code[i]);
        }
        assertEquals(0, Phone.field("lockedTeams"));
        for (int id = 44; id <= 52; id++) {
            assertFalse((Boolean) Phone.call("isLocked", id));
        }
        Pitch.press(Pitch.LSK);
    }
}
