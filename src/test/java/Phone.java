import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * The phone for the tests: starts HarryMidlet once per test JVM in MicroEmulator with no window,
 * with the system class loader so that the tests see the running game's own classes, and gives
 * the player's keys to its canvas.
 */
public final class Phone {

    /**
     * These are the negative key codes the canvas receives for the phone's keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;

    private static boolean booted;

    /** Starts the game, as the emulator does, and waits for its main menu. */
    public static synchronized void boot() throws Exception {
        if (!booted) {
            // This is set before the emulator thread starts, so AWT opens no window.
            System.setProperty("java.awt.headless", "true");
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    // The system class loader makes the statics the tests read the running game's
                    // own.
                    Headless.main(new String[] {"--usesystemclassloader", "HarryMidlet"});
                }
            }, "headless");
            // As a daemon, the emulator does not keep the JVM alive after the tests.
            emulator.setDaemon(true);
            emulator.start();
            booted = true;
        }
        // Every call waits for the menu, up to 30 s, even when the game is already booted.
        if (!waitUntil(new Check() {
            public boolean ok() {
                return HarryMidlet.canvas != null && GameCanvas.screen == 0;
            }
        }, 30000)) {
            throw new AssertionError("the game did not reach its menu");
        }
    }

    public interface Check {
        boolean ok();
    }

    /** Polls the check every 20 ms until it holds or the time runs out. */
    public static boolean waitUntil(Check check, int ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Presses and releases a key as the emulator does, holding it for a few frames. */
    public static void key(int code) throws InterruptedException {
        // The key is held for 120 ms, then there is an 80 ms gap before the next key.
        hold(code, 120);
        Thread.sleep(80);
    }

    public static void hold(int code, int ms) throws InterruptedException {
        HarryMidlet.canvas.keyPressed(code);
        Thread.sleep(ms);
        HarryMidlet.canvas.keyReleased(code);
    }

    /** Goes back to the main menu and starts a stage from it (-1 = training) with the keys. */
    public static void menuStart(int stage) throws Exception {
        // a screen may ignore the soft key for its first second (the completion screen does)
        for (int i = 0; i < 15 && GameCanvas.screen != 0; i++) {
            // At most 15 presses of about 200 ms each, so about 3 s.
            key(SOFT1);
        }
        Method item = GameCanvas.class.getDeclaredMethod("menuItem", int.class);
        item.setAccessible(true);
        // After 20 DOWNs without reaching the stage, FIRE still picks whatever is highlighted.
        for (int i = 0; i < 20 && ((Integer) item.invoke(null, menuIndex())).intValue() != stage; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    static int menuIndex() throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("menuIndex");
        f.setAccessible(true);
        return f.getInt(null);
    }
}
