import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Runs GloftRF07 once per test JVM on MicroEmulator's headless phone, as `org.microemu.app.Headless` does, with the
 * MIDlet on the system class loader so the tests see the game's own statics. The game loop is then told the canvas
 * is hidden, so it stops painting, and the tests run the frames themselves with `frame()`, as the loop would.
 */
final class Phone {
    static GameCanvas screen;
    static Graphics graphics;

    static synchronized GameCanvas start() throws InterruptedException {
        if (screen == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GloftRF07"});
            for (int i = 0; i < 100 && GloftRF07.screen == null; i++) {
                Thread.sleep(50);
            }
            GloftRF07.screen.hideNotify();
            Thread.sleep(200);
            graphics = Image.createImage(176, 220).getGraphics();
            screen = GloftRF07.screen;
        }
        return screen;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.paint(graphics);
            GameCanvas.elapsedTime++;
        }
    }
}
