import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.Runner.class)
public class BootTest {
    /** Logo and loading, the sound question, the title and a key lead to the main menu. */
    @Test
    public void bootReachesMainMenu() throws Exception {
        // Phone.boot goes through the whole start-up, so one call must leave the game on its main
        // menu.
        Phone.boot();
        // Screen state 2 with menu state 101 is the main menu.
        assertEquals(2, GameCanvas.screenState);
        assertEquals(101, GameCanvas.state);
    }
}
