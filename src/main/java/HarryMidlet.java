import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// de midlet manager maakt een instance van deze klasse aan en roept dan
// startApp op.
// er wordt een canvas aangemaakt en in een eigen thread gestart.
// dit is de entry point van de game.

public class HarryMidlet extends MIDlet {
    public static HarryMidlet instance;
    /**
     * Set once in the first startApp and never cleared here, so later resumes after pauseApp skip
     * the setup block entirely.
     */
    public static GameCanvas canvas = null;  // het canvas waarop alle beelden getekend worden
    public static Display display;

    public HarryMidlet() {
        System.gc();
        instance = this;
    }

    public void startApp() {
        GameCanvas.pause(false);
        // startApp is called again on every resume; the null check keeps a second canvas and a
        // second game thread from being created.
        if (canvas == null) {
            canvas = new GameCanvas();
            GameCanvas.setMidlet(this);
            canvas.setFullScreenMode(true);
            display = Display.getDisplay(this);
            display.setCurrent(canvas);

            canvas.setCommandListener(null);
            // The canvas runs its own loop on this thread, so startApp returns straight away.
            new Thread(canvas).start();
        }
    }

    public void pauseApp() {
        GameCanvas.pause(true);
        notifyPaused();
    }

    public void destroyApp(boolean flag) {
        GameCanvas.shutdown();

        // Clears the current screen before notifyDestroyed so the canvas is no longer shown.
        Display.getDisplay(this).setCurrent(null);

        notifyDestroyed();
    }
}
