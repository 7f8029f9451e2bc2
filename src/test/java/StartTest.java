/*
 * Boots the midlet and finds the thread running the game loop by scanning every live thread's
 * stack for a GameCanvas.run frame; a short sleep then shows that the loop keeps running.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class StartTest {

    /** HarryMidlet, started as MicroEmulator starts it, creates the canvas and runs its thread. */
    @Test
    public void midletCreatesCanvasAndRunsIt() throws Exception {
        Phone.boot();
        assertNotNull("HarryMidlet.canvas", HarryMidlet.canvas);
        Thread loop = canvasThread();
        assertNotNull("no thread is running GameCanvas.run", loop);
        // The pause lets a loop that quits right after starting end before the liveness check.
        Thread.sleep(200);
        assertTrue("the canvas thread ended", loop.isAlive());
    }

    private static Thread canvasThread() {
        // Returns the first matching thread, or null if no stack holds that frame.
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
