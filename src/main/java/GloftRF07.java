import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRF07 extends MIDlet {
    /**
     * Bumped once per construction, so each MIDlet instance sees a value one past this constant.
     */
    public static long seed = 1161981756646125696L;
    public static GloftRF07 instance;
    public static GameCanvas screen;

    public GloftRF07() {
        instance = this;
        seed++;
    }

    public final void startApp() {
        // Guards against building a second screen and thread when the platform resumes the MIDlet
        // after a pause.
        if (screen == null) {
            screen = new GameCanvas();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } else {
            screen.showNotify();
        }
    }

    // MicroEmulator pauses and resumes a minimised MIDlet without hiding or showing its screen,
    // where a phone would do both; the canvas is told as it would be there.
    public final void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        // Cleared last so a later startApp builds a fresh screen and thread.
        screen = null;
    }
}
