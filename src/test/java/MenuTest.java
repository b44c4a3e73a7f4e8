import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.Runner.class)
public class MenuTest {
    static final int UP = -1, DOWN = -6, RIGHT = -5, SELECT = -20, LEFT_SOFT = -21;

    /** Opens the main-menu row that lies rowsUp rows above the end; the cursor starts on the last row chosen. */
    static void openFromEnd(int rowsUp) throws Exception {
        // The main menu has nine rows, or eight when the more-games row is hidden; rowsUp counts
        // back from that end, so with nine rows, rowsUp 2 aims the cursor at index 7.
        int count = (Boolean) Phone.field("moreGamesHidden") ? 8 : 9;
        // Ten presses at most, so a row that never comes up fails the state check that follows
        // instead of looping forever.
        for (int i = 0; i < 10 && (Integer) Phone.field("selectedIndex") != count - rowsUp; i++) {
            Phone.press(UP);
        }
        Phone.press(SELECT);
    }

    /** About: the credits, with the suite's MIDlet-Version (the attribute string 421 names) on their fifth line. */
    @Test
    public void aboutOpensAndBackReturns() throws Exception {
        Phone.boot();
        // Set before About opens, so the credits read this value.
        Phone.appProperty(GameCanvas.getString(421), "7.8.9");
        openFromEnd(2);
        assertEquals(119, GameCanvas.state);
        // The credits string splits on '^' into lines; the fifth gets the version appended.
        assertEquals(GameCanvas.getString(193).split("\\^")[4] + "7.8.9", GameCanvas.hintLines[4]);
        Phone.press(LEFT_SOFT);
        assertEquals(101, GameCanvas.state);
    }

    /** Options changed and left are written to game_sav and read back when options open again. */
    @Test
    public void optionsSurviveReload() throws Exception {
        Phone.boot();
        openFromEnd(3);
        assertEquals(120, GameCanvas.state);
        boolean radar = (Boolean) Phone.field("radarOption");
        Phone.press(DOWN);
        Phone.press(RIGHT);
        assertEquals(!radar, Phone.field("radarOption"));
        Phone.press(SELECT);
        assertEquals(101, GameCanvas.state);
        // Restored in memory only, so the flipped value can come back solely from game_sav when
        // options open again.
        Phone.setField("radarOption", radar);
        openFromEnd(3);
        assertEquals(!radar, Phone.field("radarOption"));
        Phone.press(LEFT_SOFT);
        assertEquals(101, GameCanvas.state);
    }
}
