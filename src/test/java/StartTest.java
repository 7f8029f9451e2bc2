import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {

    /** Starts HarryMidlet as MicroEmulator does, with no window, and waits for its canvas thread. */
    @Test
    public void midletCreatesCanvasAndRunsIt() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Headless.main returns once startApp has run; the MIDlet's threads live on.
        Thread emulator = new Thread(() -> Headless.main(new String[] {"HarryMidlet"}), "headless");
        emulator.setDaemon(true);
        emulator.start();

        long deadline = System.currentTimeMillis() + 30000;
        Thread loop = canvasThread();
        while (loop == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            loop = canvasThread();
        }
        assertNotNull("no thread is running GameCanvas.run", loop);

        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertNotNull("the emulator started no MIDlet", midlet);
        // The emulator loads the game through its own class loader, so the field is read from
        // that class: the test's own HarryMidlet.class is a second, never started copy.
        assertNotNull("HarryMidlet.canvas", midlet.getClass().getField("canvas").get(null));
        Thread.sleep(200);
        assertTrue("the canvas thread ended", loop.isAlive());
    }

    private static Thread canvasThread() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().equals("GameCanvas") && f.getMethodName().equals("run")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }
}
