import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs GloftRF07 once per test JVM on MicroEmulator's headless phone, as `org.microemu.app.Headless` does: the game's
 * classes are loaded by the phone's MIDlet class loader, and the Runner loads each test class through it too, so the
 * tests see the game's own statics. The game loop is then told the canvas is hidden, so it stops painting, and the
 * tests run the frames themselves with `frames(n)`, as the loop would.
 */
public final class Phone {
    static GameCanvas screen;
    static Graphics graphics;
    private static ClassLoader phoneLoader;

    public static final class Runner extends BlockJUnit4ClassRunner {
        public Runner(Class<?> test) throws Exception {
            // JUnit runs the copy of the test class loaded by the phone's class loader, not the
            // one it was handed.
            super(load(test));
        }
    }

    private static synchronized Class<?> load(Class<?> test) throws Exception {
        if (phoneLoader == null) {
            // Done only once per JVM; every later test class reuses the same running MIDlet.
            Headless.main(new String[] {"--appclasspath", "target/classes" + java.io.File.pathSeparator
                + "target/test-classes", "GloftRF07"});
            // Polls every 20 ms, with no limit, until the emulator has created the MIDlet.
            while (MIDletBridge.getMIDletContext() == null || MIDletBridge.getMIDletContext().getMIDlet() == null) {
                Thread.sleep(20);
            }
            phoneLoader = MIDletBridge.getMIDletContext().getMIDlet().getClass().getClassLoader();
            // JUnit's annotations must stay the runner's own classes.
            String[] shared = {"org.junit.Test", "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith"};
            // Loaded by the phone's loader, these would be separate classes, and JUnit would find
            // no @Test methods.
            for (int i = 0; i < shared.length; i++) {
                ((MIDletClassLoader) phoneLoader).disableClassPreporcessing(shared[i]);
            }
        }
        // Every test class goes through the same loader, so all of them share one copy of the
        // game's statics.
        return phoneLoader.loadClass(test.getName());
    }

    static synchronized GameCanvas start() throws InterruptedException {
        if (screen == null) {
            while (GloftRF07.screen == null) {
                Thread.sleep(20);
            }
            // Once hidden, the game's loop stops painting and the tests drive the frames.
            GloftRF07.screen.hideNotify();
            // The loop may be inside a paint (boot steps sleep); the tests paint only once it has left.
            long seen;
            // The wait ends once no paint is running and the count held still for 200 ms, or after
            // 50 tries (ten seconds), whichever comes first.
            int waits = 0;
            do {
                seen = GameCanvas.paintedFrames;
                Thread.sleep(200);
            } while ((GameCanvas.isPainting || seen != GameCanvas.paintedFrames) && ++waits < 50);
            // An off-screen target of 176 × 220, the screen size the tests reckon with elsewhere.
            graphics = Image.createImage(176, 220).getGraphics();
            screen = GloftRF07.screen;
        }
        return screen;
    }

    private static boolean booted;

    /** Boots once per JVM: the sound question (answered No with 5), the title, any key, the main menu. */
    static synchronized void boot() throws Exception {
        start();
        if (!booted) {
            waitFor(9, 0, 1000);
            press(53);
            waitFor(8, 0, 100);
            press(53);
            waitFor(2, 101, 100);
            booted = true;
        }
    }

    /** Whether the game shows the screen and, on the menu (2) or the pitch (4), is in the state (-1 for any). */
    static boolean at(int screen, int state) {
        // On any other screen, now is the requested state itself, so only the screen is compared.
        int now = screen == 2 ? GameCanvas.state : screen == 4 ? GameState.state : state;
        return GameCanvas.screenState == screen && (state < 0 || now == state);
    }

    /** Runs frames until the game is at(screen, state), at most max of them; says whether it got there. */
    static boolean until(int screen, int state, int max) {
        // Returns at once if the game is already there; a max of 0 just checks.
        for (int i = 0; i < max && !at(screen, state); i++) {
            frames(1);
        }
        return at(screen, state);
    }

    /** As until, but fails when the game does not get there. */
    static void waitFor(int screenState, int state, int max) {
        if (!until(screenState, state, max)) {
            throw new AssertionError("screenState " + GameCanvas.screenState + ", state " + GameCanvas.state
                + " instead of " + screenState + "/" + state);
        }
    }

    /** Presses and releases a key, two frames each, as a player would. */
    static void press(int code) {
        screen.keyPressed(code);
        frames(2);
        screen.keyReleased(code);
        frames(2);
    }

    static Object field(String name) throws Exception {
        // Static fields only, hence the null target; primitives come back boxed.
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setField(String name, Object value) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // Field.set unboxes the value for a primitive field and throws when the type does not fit.
        f.set(null, value);
    }

    /** Runs a private static method of the game that takes ints, or nothing. */
    static Object call(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        // The signature must be all ints, so a method taking any other type is not found;
        // exceptions the method throws arrive wrapped in InvocationTargetException.
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, values);
    }

    /**
     * Gives the suite an application property, as a line of its descriptor (JAD) would. The emulator is the one the
     * MIDlet class sees (the phone's class loader keeps copies of MicroEmulator's other classes).
     */
    static void appProperty(String key, String value) throws Exception {
        // MIDletBridge must be the class the MIDlet's own loader sees; the phone loader's copy
        // would hold a different emulator.
        Object emulator = emulatorClass("org.microemu.MIDletBridge").getMethod("getMicroEmulator").invoke(null);
        java.lang.reflect.Field f = emulator.getClass().getDeclaredField("jad");
        f.setAccessible(true);
        ((java.util.jar.Manifest) f.get(emulator)).getMainAttributes().putValue(key, value);
    }

    static Class<?> emulatorClass(String name) throws Exception {
        return javax.microedition.midlet.MIDlet.class.getClassLoader().loadClass(name);
    }

    /**
     * A music track standing in for the game's menu track 8 (the phone has no sound here): track[0] is its
     * Player state, track[1] counts its starts.
     */
    static void music(final int[] track) throws Exception {
        ((javax.microedition.media.Player[]) field("musicPlayers"))[8] = (javax.microedition.media.Player)
            java.lang.reflect.Proxy.newProxyInstance(javax.microedition.media.Player.class.getClassLoader(),
                new Class<?>[] {javax.microedition.media.Player.class}, new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
                        String n = m.getName();
                        if (n.equals("getState")) {
                            return track[0];
                        }
                        // The Player constants: start gives STARTED (400), stop gives PREFETCHED
                        // (300), and any other call gives REALIZED (200).
                        track[0] = n.equals("start") ? 400 : n.equals("stop") ? 300 : 200;
                        track[1] += n.equals("start") ? 1 : 0;
                        return null;
                    }
                });
        // Makes track 8 the one the game takes to be playing.
        setField("currentTrack", 8);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // A paint the phone had queued before the canvas was hidden may still be running.
            long end = System.currentTimeMillis() + 10000;
            // Waits at most ten seconds, then paints anyway.
            while (GameCanvas.isPainting && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            screen.paint(graphics);
            // Counted here too, since start() watches this count to tell when painting has
            // stopped.
            GameCanvas.paintedFrames++;
        }
    }
}
