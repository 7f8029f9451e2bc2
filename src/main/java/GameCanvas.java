import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// het hart van de game: lus, schermen, toetsen, tabellen, teksten en berichten.
// bijna alles is statisch; de andere klassen lezen en schrijven deze velden rechtstreeks.
public class GameCanvas extends Canvas implements Runnable {

    // Stage table: stage number, game mode (0 normal, 1 time attack, 2 versus, 4 event,
    // 5 survival) and event data table (-1 none). The level of stage N is "l<N>.bin".
    private static final byte[] STAGES      = { 0, 1, 2,  4, 5, 6, 7, 8, 9, 10,  12 };
    /**
     * The three tables are parallel by index. A stage not listed keeps startStage's default mode
     * and has no data.
     */
    private static final byte[] STAGE_MODES = { 0, 0, 2,  4, 0, 0, 1, 1, 1,  5,   4 };
    private static final byte[] STAGE_DATA  = { -1, -1, -1, 69, -1, -1, -1, -1, -1, -1, 70 };
    // The training scene plays level 3, a time-attack duel (its hints explain the duel).
    private static final byte TRAINING_STAGE = 3;
    // Text ids of GameCanvas's own screens (t91).
    private static final int TXT_MENU = 500;
    private static final int TXT_OPPONENT = 510;

    public static HarryMidlet midlet;
    public static boolean running;
    public static boolean paused;

    // --- screens and states ---
    // 0 main menu, 1 opponent choice, 2 playing, 8 stage left, 15 dialog, 16/17 frozen,
    // 18 defeat, 21 stage complete
    public static int screen = -1;
    public static int previousScreen;
    public static int nextState;
    public static int subState;
    public static int screenEffect;
    public static int stateTime;
    public static int menuIndex;

    public static GameScene scene;
    public static GameScene campaignScene;
    public static GameScene trainingScene;
    public static GameScene finalScene;
    public static boolean nextRequested;
    public static boolean stageCleared;
    public static boolean gameOver;
    public static boolean debugMode;
    public static int shotState;
    public static int comboIndex = -1;
    /**
     * Declared before weapons, which is sized by it during static initialisation.
     */
    public static int comboCount = 16;
    public static int comboLeft;
    public static int frameCount;
    public static int levelStartTime;
    /**
     * Base of now(): milliseconds since the class was loaded.
     */
    private static long startMillis = System.currentTimeMillis();

    // --- dialogs ---
    public static Dialog currentDialog;
    public static boolean dialogPending;
    public static int dialogMode;
    public static int dialogStep;
    /**
     * Screen to return to after a dialog; 2 (playing) by default.
     */
    public static int dialogReturn = 2;

    // --- keys: 1 up, 2 down, 4 left, 8 right, 16 action, 32 hint, 64 back, 16384 grapple ---
    public static int keysHeld;
    public static int keysPending;
    // presses of this frame (taken from keysPending when the frame starts)
    public static int frameKeys;

    // --- stage, score, saved state ---
    public static byte stage;
    public static byte lastStageId;
    public static int selectedKind;
    public static boolean continuousMode;
    /**
     * -1 means no health is carried into the next ladder fight.
     */
    public static int savedHp = -1;
    public static int progressFlags;
    public static int totalTime;

    // --- graphics ---
    public static Image buffer;
    public static Graphics graphics;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public static Camera camera;
    /**
     * Indexed by sheet number; the same numbers are used throughout the game.
     */
    public static SpriteSet[] spriteSheets = new SpriteSet[24];
    public static Animation[] animationsForSheet3;
    public static Animation[] animationsForSheet4;
    public static Animation[] animationsForSheet5;
    public static Animation[] animationsForSheet6;
    public static Animation[] animationsForSheet7;
    public static Animation[] animationsForSheet8;
    public static Animation[] animationsForSheet10;
    public static Animation[] animationsForSheet12;
    public static Animation[] animationsForSheet13;
    public static Animation[] animationsForSheet14;
    public static Animation[] animationsForSheet15;
    public static Animation[] animationsForSheet16;
    public static Animation[] animationsForSheet17;
    public static Animation[] animationsForSheet18;
    public static Animation[] animationsForSheet19;
    public static Animation[] animationsForSheet20;
    public static Animation[] animationsForSheet23;
    public static int hintKind = -1;

    // --- definitions and tables ---
    public static Hashtable infoCache = new Hashtable();
    public static ProjectileStats[] projectileStats;
    /**
     * Filled lazily by getWeapon, one entry per combo id.
     */
    public static Weapon[] weapons = new Weapon[comboCount];
    public static int bonusCount = 3;

    // --- text drawing ---
    public static String[] texts = new String[600];
    public static String startMessage = "";
    public static Font font;
    public static int textColor = 0xFFFFFF;
    public static int menuWidth;
    public static int textHeight;
    public static int panelHeight;
    public static int pendingText;
    /**
     * wrap stops after 24 lines; the rest of a longer text is not shown.
     */
    public static String[] lines = new String[24];
    public static int lineCount;

    // --- queued messages (one shown at a time) and popups ---
    public static InfoPanel[] messages = new InfoPanel[8];
    public static int[] messageTime = new int[8];
    public static int messageCount;
    public static InfoPanel[] popups = new InfoPanel[8];
    public static int[] popupTime = new int[8];

    // --- table reader: one buffer, one cursor ---
    public static byte[] data;
    public static int dataLength;
    public static String openName;
    public static int dataReader;
    public static int tokenBuffer;
    public static int readPos;

    // --- level stream ---
    public static DataInputStream level;

    public static Random random = new Random();

    public GameCanvas() {
        for (int i = 0; i < messages.length; i++) {
            messages[i] = new InfoPanel();
            popups[i] = new InfoPanel();
        }
    }

    public static void setMidlet(HarryMidlet m) {
        midlet = m;
    }

    // ------------------------------------------------------------------ loop

    public void run() {
        running = true;
        init(getWidth(), getHeight());
        long last = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            // dt covers the whole previous frame, sleep included, so it is about 50 ms.
            int dt = (int) (start - last);
            last = start;
            try {
                // While paused there is no tick or draw, but the loop keeps repainting the last
                // buffer.
                if (!paused) {
                    tick(dt);
                    draw();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            // Aims at 50 ms per frame. A frame slower than 45 ms still sleeps 5 ms.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    // start-up, in the order the other classes need
    private static void init(int w, int h) {
        if (w > 0 && h > 0) {
            screenWidth = w;
            screenHeight = h;
        }
        // Offscreen frame at screen size; paint copies it to the display.
        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = buffer.getGraphics();
        setFont((byte) 0, 0);
        SaveData.load();
        SoundManager.loadAll();
        SpriteSet.loadAll();
        loadTexts();
        projectileStats = new ProjectileStats[12];
        for (int k = 0; k < 12; k++) {
            projectileStats[k] = new ProjectileStats((short) k, k);
        }
        camera = new Camera();
        camera.viewWidth = screenWidth;
        camera.viewHeight = screenHeight;
        // The four pools 64-67 are set up before any scene is created.
        GameScene.groups = new Actor[4][];
        GameScene.initGroup(64);
        GameScene.initGroup(65);
        GameScene.initGroup(66);
        GameScene.initGroup(67);
        // The scroll buffer is exactly the view size.
        GameScene.tileImage = Image.createImage(camera.viewWidth, camera.viewHeight);
        GameScene.bufferGraphics = GameScene.tileImage.getGraphics();
        // the scene splits every redraw into blocks of at most 4840 pixels
        SpriteSet.pixels = new int[4840];
        campaignScene = new GameScene();
        trainingScene = new GameScene();
        finalScene = new GameScene();
        setScreen(0);
    }

    // the MIDlet is paused (true) or resumed: the loop stands still and the sounds stop
    public static void pause(boolean p) {
        paused = p;
        if (p) {
            // Sounds stop on pause. On resume, only the main menu starts its music again.
            SoundManager.stopAll();
        } else if (screen == 0) {
            playSound(5);
        }
    }

    public static void shutdown() {
        running = false;
        SoundManager.stopAll();
        // Progress is saved on every exit.
        SaveData.save();
    }

    private static void tick(int dt) {
        // Presses are latched once per frame. Keys pressed while a frame runs wait for the next
        // one.
        frameKeys = keysPending;
        keysPending = 0;
        // Wraps with & 1023, so frameCount stays in 0..1023.
        frameCount = (frameCount + 1) & 1023;
        stateTime += dt;
        ageMessages(dt);
        switch (screen) {
            case 0:
            case 1:
                updateMenu();
                break;
            case 2:
            case 15:
            case 16:
            case 17:
                // Back leaves for the main menu from play, dialogs and frozen screens alike.
                if (isKeyHeld(64)) {
                    setScreen(0);
                    break;
                }
                // Reads hoverTarget.type.kind, so a hover target must have a definition.
                hintKind = (scene.player.hoverTarget != null) ? scene.player.hoverTarget.type.kind : -1;
                // The 300 ms guard keeps the key that opened the dialog from closing it at once.
                if (screen == 15 && stateTime > 300 && isKeyHeld(16)) {
                    consumeKey(16);
                    closeDialog();
                    // not the scene this frame: a defeat would open its dialog again
                    break;
                } else if (screen != 15 && screen != 2 && stateTime > 1000 && isKeyHeld(16)) {
                    // a frozen end of fight: the stage is done
                    consumeKey(16);
                    scene.completeLevel();
                    break;
                }
                scene.update();
                if (nextRequested) {
                    // Runs after the scene update, so the scene is never reloaded in the middle of
                    // its own update.
                    advanceLadder();
                }
                break;
            case 8:
                // stage left: finish once its popup has gone
                if (messageCount == 0) {
                    nextState = 0;
                    scene.completeLevel();
                }
                break;
            case 18:
                // The 1000 ms guard keeps the key pressed at the end of the fight from restarting
                // at once.
                if (stateTime > 1000 && isKeyHeld(16)) {
                    scene.restart(false);
                    screen = 2;
                } else if (isKeyHeld(64)) {
                    setScreen(0);
                }
                break;
            case 21:
                // Either FIRE or back leaves. Both are consumed so the menu does not act on them.
                if (stateTime > 1000 && isKeyHeld(16 | 64)) {
                    consumeKey(16 | 64);
                    // the final stage opens the extra stages
                    if (stage == 7 && SaveData.unlockedStage < 13) {
                        SaveData.unlockedStage = 13;
                    }
                    // Saved on every leave of this screen, with or without an unlock.
                    SaveData.save();
                    setScreen(0);
                }
                break;
        }
    }

    private static void draw() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (screen == 0 || screen == 1) {
            drawMainMenu();
            return;
        }
        scene.render();
        // The scene render may change the clip, so it is reset before the text overlay.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        setFont((byte) 1, 0);
        setTextColor(0);
        int cy = screenHeight >> 1;
        if (screen == 18) {
            drawText(TXT_MENU + 8, screenWidth >> 1, cy - 10, (byte) 6, camera, -1);
            drawText(TXT_MENU + 5, screenWidth >> 1, cy + 10, (byte) 6, camera, -1);
        } else if (screen == 21) {
            drawText(TXT_MENU + 6, screenWidth >> 1, cy - 20, (byte) 6, camera, -1);
            drawString(textFor(TXT_MENU + 7) + " " + scene.stats[1], screenWidth >> 1, cy, (byte) 6, camera, -1);
            drawText(TXT_MENU + 4, screenWidth >> 1, cy + 20, (byte) 6, camera, -1);
        }
    }

    public void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static int now() {
        // Cut to int, so the value wraps after about 24 days of running.
        return (int) (System.currentTimeMillis() - startMillis);
    }

    // ------------------------------------------------------------------ screens

    public static void setScreen(int s) {
        screen = s;
        // Every screen change restarts stateTime, which the key guards measure.
        stateTime = 0;
        switch (s) {
            case 0:
                menuIndex = 0;
                playSound(5);
                break;
            case 18:
                playSound(4);
                break;
            case 21:
                playSound(6);
                break;
        }
    }

    // MicroEmulator closes a MIDI player when it has played to its end (and still reports it
    // realized after stopAll), so it cannot start again: the music of a screen is loaded anew
    private static void playSound(int i) {
        if (SoundManager.players != null && SoundManager.players[i] != null) {
            SoundManager.players[i].close();
            SoundManager.players[i] = null;
        }
        SoundManager.playSwitch(i);
    }

    public static void setTransition(int t) {
        screenEffect = t;
        // the filter of screen 18 runs only on redrawn blocks: redraw the whole view
        GameScene.resetScroll = true;
    }

    // per-level reset, run first by every scene restart
    public static void resetState() {
        screen = 2;
        stateTime = 0;
        subState = 0;
        nextState = 0;
        screenEffect = 0;
        gameOver = false;
        stageCleared = false;
        nextRequested = false;
        currentDialog = null;
        dialogMode = 0;
        dialogStep = 0;
        comboLeft = 0;
        shotState = 2;
        messageCount = 0;
        // Popups are cleared through their time only; their panels are reused.
        for (int i = 0; i < popupTime.length; i++) {
            popupTime[i] = 0;
        }
    }

    // main menu (state 0): unlocked stages, training, exit; state 1: opponent of stages 8/9
    private static void updateMenu() {
        // Screen 1 always lists 12 opponents (kinds 0-11).
        int count = (screen == 0) ? menuLength() : 12;
        if (isKeyHeld(1)) {
            consumeKey(1);
            menuIndex = (menuIndex + count - 1) % count;
        }
        if (isKeyHeld(2)) {
            consumeKey(2);
            menuIndex = (menuIndex + 1) % count;
        }
        // Back on the opponent list returns to the main menu, not to a game.
        if (screen == 1 && isKeyHeld(64)) {
            consumeKey(64);
            screen = 0;
            menuIndex = 0;
            return;
        }
        if (!isKeyHeld(16)) {
            return;
        }
        consumeKey(16);
        if (screen == 1) {
            selectedKind = menuIndex;
            startStage(stage, true);
            return;
        }
        int item = menuItem(menuIndex);
        if (item == -2) {
            shutdown();
            midlet.notifyDestroyed();
        } else if (item == -1) {
            startStage(TRAINING_STAGE, true);
        } else if (item == 8 || item == 9) {
            stage = (byte) item;
            screen = 1;
            menuIndex = 0;
        } else {
            startStage(item, true);
        }
    }

    private static int menuLength() {
        // Starts at 2 for the training and exit lines. Stage 0 is always listed.
        int n = 2;
        for (int i = 0; i < STAGES.length; i++) {
            // A stage is listed once its number is below unlockedStage.
            if (STAGES[i] < SaveData.unlockedStage || i == 0) {
                n++;
            }
        }
        return n;
    }

    // stage number of menu line i; -1 training, -2 exit
    private static int menuItem(int i) {
        for (int k = 0; k < STAGES.length; k++) {
            if (STAGES[k] < SaveData.unlockedStage || k == 0) {
                // i counts down over listed stages only. What remains picks training (0) or exit
                // (anything else).
                if (i-- == 0) {
                    return STAGES[k];
                }
            }
        }
        return (i == 0) ? -1 : -2;
    }

    private static void drawMainMenu() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        setFont((byte) 2, 0);
        setTextColor(0);
        drawText(screen == 0 ? TXT_MENU : TXT_MENU + 3, screenWidth >> 1, 8, (byte) 4, camera, screenWidth);
        setFont((byte) 0, 0);
        int count = (screen == 0) ? menuLength() : 12;
        // scroll so the selected line stays on screen
        int first = menuIndex - 10;
        if (first < 0) {
            first = 0;
        }
        int y = 36;
        for (int i = first; i < count && y < screenHeight - 12; i++) {
            String s;
            if (screen == 1) {
                s = textFor(TXT_OPPONENT + i);
            } else {
                int item = menuItem(i);
                s = (item == -1) ? textFor(TXT_MENU + 2) + best(TRAINING_STAGE) : (item == -2) ? textFor(TXT_MENU + 9)
                        : textFor(TXT_MENU + 1) + " " + item + best(item);
            }
            setTextColor(i == menuIndex ? 0 : 1);
            drawString(s, screenWidth >> 1, y, (byte) 4, camera, 0);
            if (i == menuIndex) {
                // The arrow sits 10 pixels left of the centred line; menuWidth is set by wrap in
                // the drawString above.
                drawString(">", (screenWidth - menuWidth >> 1) - 10, y, (byte) 0, camera, 0);
            }
            y += font.getHeight() + 2;
        }
        setTextColor(0);
    }

    // best score of stage s after its menu line ("" for stages without a score slot)
    private static String best(int s) {
        // Stage 12 uses score slot 7, shared with stage 7. Stages from 8 up have no slot.
        int slot = (s == 12) ? 7 : s;
        return (slot < 8) ? "  " + SaveData.highScores[slot] : "";
    }

    // loads stage s into its scene; fresh = started from the menu
    private static void startStage(int s, boolean fresh) {
        // Default when s is not in STAGES; the table loop below overrides it for listed stages.
        int mode = (s == TRAINING_STAGE) ? GameScene.MODE_TIME_ATTACK : GameScene.MODE_NORMAL;
        int dataId = -1;
        for (int i = 0; i < STAGES.length; i++) {
            if (STAGES[i] == s) {
                mode = STAGE_MODES[i];
                dataId = STAGE_DATA[i];
            }
        }
        stage = (byte) s;
        // Only stage 9 carries health from one opponent to the next.
        continuousMode = (s == 9);
        if (fresh) {
            // A fresh start clears the ladder's carried health, summed time and beaten opponents.
            savedHp = -1;
            totalTime = 0;
            progressFlags = 0;
        }
        GameScene target = campaignScene;
        if (s == TRAINING_STAGE) {
            target = trainingScene;
        } else if (s == 7 || ((s == 8 || s == 9) && selectedKind >= 11)) {
            target = finalScene;
        }
        SoundManager.stopAll();
        // The previous scene is unloaded only when it differs from the target.
        if (scene != null && scene != target) {
            scene.unloadLevel();
        }
        // the scene must be set before loading: the creature reads scene.player on reset
        scene = target;
        if (fresh) {
            // a new game: no play time, kills or hits from the last visit of this scene
            for (int i = 0; i < target.stats.length; i++) {
                target.stats[i] = 0;
            }
        }
        startMessage = textFor(488);
        target.loadLevel("l" + s + ".bin", mode, dataId);
        // the versus stage plays with the radar (it also shows creeps whose awareness is < 0)
        target.player.radarEnabled = mode == GameScene.MODE_VERSUS;
        screen = 2;
        stateTime = 0;
        // Keys held in the menu do not carry into the stage.
        clearKeys();
        if (s == 8 || s == 9) {
            // Announces the current opponent for 1500 ms.
            queueMessage(1500, TXT_OPPONENT + selectedKind, 6, 5, -1);
        }
    }

    // next opponent of the stage 8/9 ladder; kind 11 is fought in the final scene
    private static void advanceLadder() {
        nextRequested = false;
        if (stage != 8 && stage != 9) {
            scene.completeLevel();
            return;
        }
        // One bit per beaten opponent kind: kind 3 sets bit 3 (value 8).
        progressFlags |= 1 << selectedKind;
        if (continuousMode) {
            savedHp = scene.player.health;
        }
        // the time of each opponent is summed once: stats carry over the ladder
        totalTime += scene.stats[0];
        // Zeroed after adding, so the next opponent's time starts at 0 and is not added twice.
        scene.stats[0] = 0;
        selectedKind++;
        // fresh false keeps savedHp, totalTime and progressFlags across the ladder.
        startStage(stage, false);
    }

    public static void nextScene() {
        // deferred to the end of the frame: the scene is still updating
        nextRequested = true;
    }

    public static void triggerEvent(int e) {
        scene.triggerEvent(e);
    }

    // time attack: the player lost the round
    public static void finishRound() {
        // Only the first call per round has any effect.
        if (gameOver) {
            return;
        }
        gameOver = true;
        // a lost round ends the carried health of the continuous ladder
        savedHp = -1;
    }

    // runs instead of the player's update while it is frozen
    public static void handleDeath() {
        // Only from screen 2, so the defeat screen is entered once.
        if (scene.player.health <= 0 && screen == 2) {
            setTransition(11);
            setScreen(18);
        }
    }

    public static void cancelAction() {
        // A failing vibrate is ignored and the game goes on.
        try {
            SoundManager.vibrate();
        } catch (Exception e) {
        }
    }

    public static int computeScore(int timeMs, int kills, int lives) {
        // the damage taken (in versus, the catches) counts against the time bonus
        int score = 3000 - timeMs / 100 - kills * 10 + lives * 500;
        // Clamped to 0..32767, so the score fits a short.
        return score < 0 ? 0 : score > 32767 ? 32767 : score;
    }

    // ------------------------------------------------------------------ dialogs

    public static void showDialog(int id) {
        // The same dialog again is ignored, so its stateTime guard keeps running.
        if (currentDialog != null && currentDialog.textId == id) {
            return;
        }
        if (currentDialog == null) {
            // The return screen is taken only by the first dialog of a chain, and it is never 15.
            dialogReturn = (screen == 15) ? 2 : screen;
        }
        currentDialog = new Dialog();
        currentDialog.textId = id;
        dialogMode = 2;
        dialogStep = 1;
        screen = 15;
        stateTime = 0;
    }

    private static void closeDialog() {
        currentDialog = null;
        dialogMode = 0;
        dialogStep = 0;
        if (dialogPending) {
            // the rival's defeat dialog leads to the defeat screen
            setTransition(11);
            setScreen(18);
        } else {
            screen = dialogReturn;
            stateTime = 0;
        }
    }

    // a creep's scripted exchange is dialog 130 + slot
    public static void releaseSlot(int slot) {
        showDialog(130 + slot);
    }

    public static boolean isBusy() {
        return currentDialog != null;
    }

    // ------------------------------------------------------------------ keys

    private int maskFor(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM5:
                return 16;
            case KEY_STAR:
                return 32;
            case KEY_NUM0:
                return 16384;
            case -6:
            case -7:
                return 64;
        }
        // Other keys fall back to the game action mapping. A code without one gives 0.
        int action = 0;
        try {
            // getGameAction throws for an invalid key code, which then counts as no key.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = maskFor(keyCode);
        keysHeld |= bit;
        // keysPending keeps a press even when the key is released before the next frame.
        keysPending |= bit;
    }

    protected void keyReleased(int keyCode) {
        keysHeld &= ~maskFor(keyCode);
    }

    // down now, or pressed during the last frame
    public static boolean isKeyHeld(int mask) {
        // Through frameKeys, a press that was released before this frame still counts.
        return ((keysHeld | frameKeys) & mask) != 0;
    }

    public static void consumeKey(int mask) {
        // Clears both, so the same press is not seen again this frame. keysPending is left for the
        // next frame.
        keysHeld &= ~mask;
        frameKeys &= ~mask;
    }

    public static void clearKeys() {
        keysHeld = 0;
        frameKeys = 0;
    }

    // ------------------------------------------------------------------ level stream

    public static void openResource(String name) {
        InputStream in = GameCanvas.class.getResourceAsStream("/" + name);
        if (in == null) {
            // A missing level throws, unlike the reads below.
            throw new RuntimeException("missing level " + name);
        }
        level = new DataInputStream(in);
    }

    public static short readShort() {
        try {
            return level.readShort();
        } catch (Exception e) {
            return 0;
        }
    }

    public static byte readByte() {
        try {
            return level.readByte();
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean readBoolean() {
        return readByte() != 0;
    }

    public static void closeResource() {
        try {
            level.close();
        } catch (Exception e) {
        }
        level = null;
    }

    // ------------------------------------------------------------------ table reader

    // reads at most maxBytes of resource name ("/" optional) into the buffer; cursor to its start
    public static void openFile(String name, int maxBytes) {
        // Same name as the buffered file: no reload, only a rewind.
        if (!name.equals(openName)) {
            openName = null;
            dataLength = 0;
            // The buffer only grows; a smaller table reuses the larger array.
            if (data == null || data.length < maxBytes) {
                data = new byte[maxBytes];
            }
            InputStream in = null;
            try {
                in = GameCanvas.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
                int n;
                // A file longer than maxBytes is cut off at maxBytes.
                while (dataLength < maxBytes && (n = in.read(data, dataLength, maxBytes - dataLength)) > 0) {
                    dataLength += n;
                }
                // Set only after a full read, so a failed read is tried again on the next open.
                openName = name;
            } catch (Exception e) {
                // A missing resource leaves in null and the read throws: the table reads as empty.
                dataLength = 0;
            }
            try {
                // in may be null here; that exception is ignored too.
                in.close();
            } catch (Exception e) {
            }
        }
        dataReader = 0;
    }

    // table t<id>.txt, at most TableSizes.maxSizes[id] bytes
    public static void openData(int id) {
        openFile("t" + id + ".txt", TableSizes.maxSizes[id]);
    }

    // cursor to the start of line n of table id
    private static void openLine(int id, int n) {
        openData(id);
        for (int i = 0; i < n; i++) {
            nextLine();
        }
        if (n > 0) {
            dataReader++;
        }
    }

    // to the next '\n', stopping on it
    public static void nextLine() {
        // A cursor resting on a '\n' steps over it first, so repeated calls advance one line each.
        if (dataReader < dataLength && data[dataReader] == '\n') {
            dataReader++;
        }
        while (dataReader < dataLength && data[dataReader] != '\n') {
            dataReader++;
        }
    }

    // past the next ',' or '\n'
    public static void skipField() {
        while (dataReader < dataLength && data[dataReader] != ',' && data[dataReader] != '\n') {
            dataReader++;
        }
        if (dataReader < dataLength) {
            dataReader++;
        }
    }

    // the one number parser; it does not move the cursor
    public static int parseInt(int pos) {
        int v = 0;
        boolean negative = false;
        // Leading spaces are skipped and parsing stops at the first non-digit: "12,5" reads 12,
        // and no digits reads 0.
        while (pos < dataLength && data[pos] == ' ') {
            pos++;
        }
        if (pos < dataLength && data[pos] == '-') {
            negative = true;
            pos++;
        }
        while (pos < dataLength && data[pos] >= '0' && data[pos] <= '9') {
            v = v * 10 + (data[pos++] - '0');
        }
        return negative ? -v : v;
    }

    public static short parseShort(int pos) {
        // Keeps the low 16 bits: 40000 reads as -25536.
        return (short) parseInt(pos);
    }

    public static byte parseByte(int pos) {
        return (byte) parseInt(pos);
    }

    // "1"/"0" or "true"/"false"
    public static boolean parseBoolean(int pos) {
        // Only the first letter is checked, so "false" falls through to parseInt and gives 0.
        return (pos < dataLength && data[pos] == 't') || parseInt(pos) != 0;
    }

    // def record r: line r + 1 of table 50
    public static void openRecord(int recordIndex) {
        // + 1 skips the table's first line.
        openLine(50, recordIndex + 1);
    }

    public static void readToken() {
        tokenBuffer = dataReader;
    }

    // projectile-stat record i: line i + 1 of table 90
    public static void selectBounds(int index) {
        // The first line of table 90 is skipped the same way.
        openLine(90, index + 1);
    }

    public static void nextField() {
        readPos = dataReader;
    }

    // table 91: "id,text" lines, the text is the rest of the line
    private static void loadTexts() {
        openData(91);
        // The first line of table 91 is skipped.
        nextLine();
        // Stops at dataLength - 1, so a trailing '\n' does not start an empty record.
        while (dataReader < dataLength - 1) {
            // Steps over the '\n' that ended the previous line.
            dataReader++;
            int id = parseInt(dataReader);
            skipField();
            int start = dataReader;
            while (dataReader < dataLength && data[dataReader] != '\n') {
                dataReader++;
            }
            if (id >= 0 && id < texts.length) {
                texts[id] = new String(data, start, dataReader - start);
            }
        }
        // Cleared so that the next openFile loads from the resource again.
        openName = null;
    }

    // ------------------------------------------------------------------ definitions

    // record of (type, kind) in t50: player 0-2, creeps 3-27, creatures 28-39, type 13 40-49
    public static SpriteDefinition getInfo(int type, int kind) {
        // Only the low 8 bits of kind are in the key.
        Integer key = new Integer(type << 8 | kind & 255);
        SpriteDefinition def = (SpriteDefinition) infoCache.get(key);
        if (def == null) {
            int record = -1;
            switch (type) {
                case 0:
                    record = kind;
                    break;
                case 1:
                    record = 3 + kind;
                    break;
                case 6:
                    record = 28 + kind;
                    break;
                case 13:
                    record = 40 + kind;
                    break;
            }
            def = new SpriteDefinition(type, kind, record);
            // One definition per (type, kind) for the whole run.
            infoCache.put(key, def);
        }
        return def;
    }

    public static ProjectileStats statsFor(int id) {
        return projectileStats[id];
    }

    // combo pattern id (0..comboCount-1)
    public static Weapon getWeapon(int id) {
        // Ids are clamped to 0..comboCount-1.
        if (id < 0) {
            id = 0;
        }
        if (id >= comboCount) {
            id = comboCount - 1;
        }
        Weapon w = weapons[id];
        if (w == null) {
            w = weapons[id] = new Weapon();
            // Example for id 5: 3 cells, speed 13, max 30, cost 10.
            w.cellCount = 2 + (id & 3);
            w.minSpeed = 8 + id;
            w.maxSpeed = 20 + 2 * id;
            w.cost = 5 + 5 * (id >> 2);
        }
        return w;
    }

    // bonus round of kind index (index + 1 sparks)
    public static Bonus createBonus(int index) {
        return new Bonus(index);
    }

    // ------------------------------------------------------------------ randomness and maths

    // uniform in [lo, hi], both inclusive
    public static int randomInt(int lo, int hi) {
        // An empty or reversed range gives lo.
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo + 1);
    }

    // unit vector of angleDeg scaled by 64, y pointing down
    public static void angleVector(int angleDeg, Point out) {
        double a = Math.toRadians(angleDeg);
        // Rounded half up, with the sine negated because screen y grows down: 45 degrees gives
        // (45, -45), 90 gives (0, -64).
        out.x = (short) Math.floor(Math.cos(a) * 64 + 0.5);
        out.y = (short) Math.floor(-Math.sin(a) * 64 + 0.5);
    }

    // ------------------------------------------------------------------ texts

    public static String textFor(int id) {
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    public static void queueText(int id, String s) {
        if (id >= 0 && id < texts.length) {
            texts[id] = s;
        }
    }

    // fonts 0 small, 1 small bold, 2 medium bold
    public static void setFont(byte f, int unused) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, f == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
                f == 2 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    // 0 normal or selected, 1 unselected menu line
    public static void setTextColor(int c) {
        textColor = (c == 1) ? 0x8C7B63 : 0xFFFFFF;
    }

    // splits s into lines no wider than maxWidth (<= 0: no wrap); '|' breaks a line
    private static void wrap(String s, int maxWidth) {
        lineCount = 0;
        // Ends as the width of the widest line.
        menuWidth = 0;
        int len = s.length();
        int start = 0;
        while (lineCount < lines.length) {
            int end = s.indexOf('|', start);
            if (end < 0) {
                end = len;
            }
            int cut = end;
            // Breaks at the last space before the overflow. Without a space a line loses one
            // character at a time, but keeps at least one.
            while (maxWidth > 0 && cut > start + 1 && font.substringWidth(s, start, cut - start) > maxWidth) {
                int space = s.lastIndexOf(' ', cut - 1);
                cut = (space > start) ? space : cut - 1;
            }
            String line = s.substring(start, cut);
            lines[lineCount++] = line;
            menuWidth = Math.max(menuWidth, font.stringWidth(line));
            start = cut;
            // A space or '|' at the break is consumed, so the next line does not start with it.
            if (start < len && (s.charAt(start) == ' ' || s.charAt(start) == '|')) {
                start++;
            }
            if (start >= len) {
                break;
            }
        }
    }

    // anchor bits: 1 right edge, 4 horizontal centre, 2 vertical centre (8: y is already the top)
    public static void drawString(String s, int x, int y, byte anchor, Camera cam, int width) {
        wrap(s, width);
        int h = font.getHeight();
        if ((anchor & 2) != 0) {
            // Vertical centre: 3 lines of height 12 start 18 above y.
            y -= (lineCount * h) >> 1;
        }
        graphics.setFont(font);
        graphics.setColor(textColor);
        for (int i = 0; i < lineCount; i++) {
            int w = font.stringWidth(lines[i]);
            // The right-edge bit wins over the centre bit when both are set.
            int lx = ((anchor & 1) != 0) ? x - w : ((anchor & 4) != 0) ? x - (w >> 1) : x;
            graphics.drawString(lines[i], lx, y + i * h, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawText(int textId, int x, int y, byte anchor, Camera cam, int maxWidth) {
        drawString(textFor(textId), x, y, anchor, cam, maxWidth);
    }

    // sets textHeight to the height of text id wrapped to maxWidth
    public static void measureText(int id, byte flags, int maxWidth) {
        wrap(textFor(id), maxWidth);
        textHeight = lineCount * font.getHeight();
    }

    // height of a mode-3 panel showing text id
    public static void measure(int id) {
        wrap(textFor(id), 170);
        panelHeight = lineCount * font.getHeight() + 12;
    }

    public static String formatTwoDigits(int v) {
        return (v < 10 ? "0" : "") + v;
    }

    // big countdown digits, centred on (x, y)
    public static void drawNumber(int v, int x, int y) {
        Font big = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        graphics.setFont(big);
        graphics.setColor(255, 255, 255);
        String s = "" + v;
        graphics.drawString(s, x - (big.stringWidth(s) >> 1), y - (big.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }

    // ------------------------------------------------------------------ messages and popups

    // a: time in ms (>= 100), or the item icon of sheet 21; b: panel layout
    public static void queueMessage(int a, int textId, int flags, int mode, int b) {
        // A full queue drops the new message.
        if (messageCount == messages.length) {
            return;
        }
        InfoPanel p = messages[messageCount];
        // Below 100, a is an icon shown for 3000 ms. From 100 up it is the time, with no icon.
        p.setData(a, (a >= 0 && a < 100) ? a : -1, textId, (byte) flags, -1, -1, (byte) mode, (byte) b);
        messageTime[messageCount++] = (a >= 100) ? a : 3000;
    }

    private static void ageMessages(int dt) {
        if (messageCount == 0) {
            return;
        }
        // Only the head of the queue ages; the rest wait their turn.
        messageTime[0] -= dt;
        if (messageTime[0] <= 0) {
            InfoPanel done = messages[0];
            messageCount--;
            for (int i = 0; i < messageCount; i++) {
                messages[i] = messages[i + 1];
                messageTime[i] = messageTime[i + 1];
            }
            // The finished panel moves to the free end, so the 8 panels are reused.
            messages[messageCount] = done;
        }
    }

    public static void drawMessages(Camera c) {
        if (messageCount == 0) {
            return;
        }
        setFont((byte) 0, 0);
        setTextColor(0);
        pendingText = messages[0].textId;
        messages[0].draw(c);
    }

    // text popup at screen position (x, y) for time ms, rising slowly
    public static void spawnPopup(int time, int textId, int x, int y, byte style) {
        for (int i = 0; i < popups.length; i++) {
            // Takes the first free slot. With all 8 busy, the popup is dropped.
            if (popupTime[i] <= 0) {
                // Stored in 1/64 pixels. updatePopups lowers py by dt, so the popup rises 1 pixel
                // per 64 ms.
                popups[i].setData(style, -1, textId, style, x << 6, y << 6, (byte) 0, (byte) 0);
                popupTime[i] = time;
                return;
            }
        }
    }

    public static void updatePopups(int dt) {
        for (int i = 0; i < popups.length; i++) {
            if (popupTime[i] > 0) {
                popupTime[i] -= dt;
                popups[i].py -= dt;
            }
        }
    }

    public static void drawPopups(Camera c) {
        setFont((byte) 1, 0);
        setTextColor(0);
        for (int i = 0; i < popups.length; i++) {
            if (popupTime[i] > 0) {
                popups[i].drawAt(c);
            }
        }
    }

    // the open dialog, as a panel at the bottom
    public static void drawDialog(Camera c) {
        if (currentDialog == null) {
            return;
        }
        setFont((byte) 0, 0);
        setTextColor(0);
        wrap(textFor(currentDialog.textId), screenWidth - 8);
        // Lines plus 4 pixels of padding above and below.
        int h = lineCount * font.getHeight() + 8;
        int y = screenHeight - h - 2;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, y, screenWidth, h);
        graphics.setColor(206, 138, 49);
        graphics.drawRect(0, y, screenWidth - 1, h - 1);
        drawText(currentDialog.textId, 4, y + 4, (byte) 0, c, screenWidth - 8);
    }

    // ------------------------------------------------------------------ hints

    // the tutorial highlights the aimed creep's kind while '*' is held
    public static boolean isHintActive() {
        // Reads keysHeld only, so the hint shows just while '*' is actually down.
        return hintKind >= 0 && (keysHeld & 32) != 0
                && (scene == trainingScene || (scene == campaignScene && stage == 0));
    }

    public static void drawHint(Entity e) {
        SpriteSet hud = spriteSheets[9];
        // Marker 48 pixels above the entity's position, centred on its x.
        hud.draw(17, e.x - (hud.widths[17] >> 1), e.y - 48 - hud.heights[17], 0, camera, 0);
    }
}
