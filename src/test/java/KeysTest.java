/*
 * Checks the key mapping against the emulator's device descriptor: each named button's keyCode is
 * taken from device.xml with a regular expression and pressed on the canvas, its action bit in
 * GameCanvas.keysPressed is compared with the expected one, and the release must clear it.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.Runner.class)
public class KeysTest {
    /** Each phone button of the device descriptor, pressed on the running game, gives the action bit the menus test. */
    @Test
    public void descriptorKeysGiveMenuActions() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("device/gloftrf07/device.xml")), "UTF-8");
        String[] names = {"UP", "DOWN", "LEFT", "RIGHT", "SELECT", "SOFT1", "SOFT2", "0", "1", "2", "3", "4", "5", "6",
            "7", "8", "9", "ASTERISK", "POUND"};
        // Parallel to names; SELECT and 5 both give bit 256.
        int[] actions = {0x4000, 0x10000, 0x20000, 0x8000, 256, 4096, 8192, 1024, 128, 1, 2, 64, 256, 4, 32, 16, 8,
            2048, 512};
        GameCanvas screen = Phone.start();
        for (int i = 0; i < names.length; i++) {
            // The optional minus admits negative codes; every name must be present, or group
            // fails.
            Matcher m = Pattern.compile("button name=\"" + Pattern.quote(names[i]) + "\" keyCode=\"(-?\\d+)\"").matcher(xml);
            m.find();
            int code = Integer.parseInt(m.group(1));
            screen.keyPressed(code);
            assertEquals(names[i], actions[i], GameCanvas.keysPressed);
            // Release must bring the mask back to 0, so no bit carries into the next button's
            // check.
            screen.keyReleased(code);
            assertEquals(names[i], 0, GameCanvas.keysPressed);
        }
    }
}
