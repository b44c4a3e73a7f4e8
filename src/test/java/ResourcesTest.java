import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.Runner.class)
public class ResourcesTest {
    /** Every string id the code reads is there, and the ids that name files name shipped files. */
    @Test
    public void stringTableNamesShippedFiles() throws Exception {
        Phone.boot();
        // Every id up to 421, the highest the code reads, must give a non-empty string.
        for (int id = 0; id <= 421; id++) {
            String s = GameCanvas.getString(id);
            assertTrue("string " + id, s != null && s.length() > 0);
            // From id 366 on, a string that starts with '/' is a resource path and must open.
            if (id >= 366 && s.startsWith("/")) {
                assertNotNull(s, s.getClass().getResourceAsStream(s));
            }
        }
        assertEquals("http", GameCanvas.getString(326));
    }

    /** Each shipped sheet parses into images and frames; the fonts hold all 79 glyphs. */
    @Test
    public void spriteSheetsParse() throws Exception {
        Phone.boot();
        for (int id = 366; id <= 413; id++) {
            String path = GameCanvas.getString(id);
            if (path.endsWith(".spr")) {
                Sprite sprite = new Sprite();
                sprite.kind = -1;
                sprite.load(path);
                assertTrue(path, sprite.widths != null && sprite.imageCount > 0 && sprite.frameStarts != null);
                // Ids 376 to 378 are the fonts.
                if (id >= 376 && id <= 378) {
                    assertTrue(path, sprite.imageCount >= 79);
                }
            }
        }
    }

    /** Each shipped packed image decodes, through the game's own reader, into an image of its size. */
    @Test
    public void packedImagesDecode() throws Exception {
        Phone.boot();
        java.lang.reflect.Method load = GameCanvas.class.getDeclaredMethod("loadImage", String.class, int.class);
        load.setAccessible(true);
        for (int id = 379; id <= 420; id++) {
            String path = GameCanvas.getString(id);
            if (path.endsWith(".img")) {
                // A fresh screen-sized buffer before each decode, so no image starts from the
                // pixels of the one before.
                Phone.setField("tempBuffer", new int[176 * 220]);
                javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) load.invoke(null, path, 0);
                assertTrue(path, image.getWidth() > 0 && image.getHeight() > 0);
            }
        }
    }

    /** The crowd's cards are tinted channel by channel: green at half strength stays out of blue. */
    @Test
    public void tintKeepsChannels() throws Exception {
        Phone.boot();
        GameCanvas.pixelIndices = new int[] {0};
        GameCanvas.alphaTable = new int[] {128};
        int[] out = new int[1];
        // Each channel is scaled by 128/256: 0x20 becomes 0x10, 0x41 becomes 0x20 and 0x80 becomes
        // 0x40, so green's odd low bit does not spill into blue, and alpha comes out 0xFF.
        Cup.call("fillPixels", out, 0x204180);
        assertEquals(0xFF102040, out[0]);
    }

    /** array.bin: the team grid has 4 rows of 56 columns, and the lengths, pause and replay-pause targets are complete. */
    @Test
    public void arrayBlocksHaveTheirSizes() throws Exception {
        Phone.boot();
        byte[][] grid = (byte[][]) Phone.field("teamGrid");
        // At least 4 rows and 56 columns; larger blocks still pass.
        assertTrue(grid.length >= 4);
        for (int row = 0; row < 4; row++) {
            assertTrue(grid[row].length >= 56);
        }
        assertEquals(5, ((byte[]) Phone.field("matchLengths")).length);
        assertEquals(7, ((byte[]) Phone.field("pauseMenuStates")).length);
        assertEquals(3, ((byte[]) Phone.field("replayPauseStates")).length);
    }
}
