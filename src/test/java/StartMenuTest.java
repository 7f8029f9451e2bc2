import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** The menu, the stages, the screens after a stage, the save data and the music. */
public class StartMenuTest {

    /** The menu lists exactly the unlocked stages (then training and exit), plays its music and starts a stage. */
    @Test
    public void menuListsUnlockedStagesAndStartsOne() throws Exception {
        toMenu();
        SaveData.unlockedStage = 2;
        assertEquals(0, menuItem(0));
        assertEquals(1, menuItem(1));
        // The menu rows are stage numbers, then -1 for training and -2 for exit. An unlockedStage
        // of 2 gives rows 0 and 1.
        assertEquals("training after the unlocked stages", -1, menuItem(2));
        assertEquals(-2, menuItem(3));
        // Slot 5 holds the menu music.
        assertStarted("mainmenu.mid", 5);
        Phone.menuStart(1);
        assertTrue("stage 1 did not start", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                // Screen 15 counts too, since a dialog may open as the stage begins.
                return GameCanvas.stage == 1 && (GameCanvas.screen == 2 || GameCanvas.screen == 15);
            }
        }, 8000));
        assertTrue(GameCanvas.scene == GameCanvas.campaignScene);
    }

    /** In a stage the right arrow walks the player to the right. */
    @Test
    public void playerMovesWithTheArrows() throws Exception {
        startStage0();
        int x = GameCanvas.scene.player.x;
        // This tries at most ten 400 ms holds and stops once the player has moved.
        for (int i = 0; i < 10 && GameCanvas.scene.player.x <= x; i++) {
            if (GameCanvas.screen == 15) {
                Phone.key(Phone.FIRE);      // a dialog freezes the stage: close it
            }
            Phone.hold(Phone.RIGHT, 400);
        }
        assertTrue("the player did not move right from " + x, GameCanvas.scene.player.x > x);
    }

    /** A fallen player gives the red defeat screen with defeat.mid; the soft key leads to the menu and its music. */
    @Test
    public void defeatScreenLeadsBackToTheMenu() throws Exception {
        startStage0();
        GameCanvas.scene.player.health = 0;
        assertTrue("no defeat screen", Phone.waitUntil(screenIs(18), 3000));
        assertEquals("red filter", 11, GameCanvas.screenEffect);
        assertStarted("defeat.mid", 4);
        Phone.key(Phone.SOFT1);
        assertTrue("not back in the menu", Phone.waitUntil(screenIs(0), 3000));
        assertStarted("mainmenu.mid", 5);
    }

    /**
     * The end of stage 0's fight gives the completion screen with victory.mid, opens stage 1 in
     * the menu (and not stage 2), keeps the score as the best one, and fire leads to the menu,
     * which stays there.
     */
    @Test
    public void completionScreenOpensTheNextStageAndLeadsBackToTheMenu() throws Exception {
        SaveData.unlockedStage = 1;
        SaveData.highScores[0] = 0;
        startStage0();
        // This ends the fight at once, without playing it.
        GameCanvas.nextScene();
        assertTrue("no completion screen", Phone.waitUntil(screenIs(21), 3000));
        assertStarted("victory.mid", 6);
        assertEquals(2, SaveData.unlockedStage);
        assertTrue("score not kept", SaveData.highScores[0] > 0);
        // The screen takes no key before a second has passed.
        Thread.sleep(1100);
        Phone.key(Phone.FIRE);
        assertTrue("not back in the menu", Phone.waitUntil(screenIs(0), 3000));
        // This wait shows that the FIRE press that left the screen did not also start a stage from
        // the menu.
        Thread.sleep(300);
        assertEquals("the key that left the screen started a stage", 0, GameCanvas.screen);
        assertEquals(1, menuItem(1));
        assertEquals("stage 2 is not open yet", -1, menuItem(2));
    }

    /** The unlocked stage and the best scores come back from the record store. */
    @Test
    public void saveDataSurvivesAReload() throws Exception {
        toMenu();
        SaveData.unlockedStage = 6;
        SaveData.highScores[3] = 1234;
        SaveData.save();
        SaveData.unlockedStage = 1;
        // A fresh array means the values can only come back through load.
        SaveData.highScores = new int[8];
        SaveData.load();
        assertEquals(6, SaveData.unlockedStage);
        assertEquals(1234, SaveData.highScores[3]);
    }

    /** completeLevel only ever raises the unlock, and stages from 7 on unlock nothing. */
    @Test
    public void completeLevelRaisesTheUnlockOnlyBelowStage7() throws Exception {
        toIdleMenu();
        GameScene s = GameCanvas.scene;
        int[][] cases = { // stage, unlocked before, unlocked after
            {0, 1, 2}, {2, 3, 4}, {1, 5, 5}, {6, 7, 8}, {7, 8, 8}, {10, 8, 8}};
        for (int i = 0; i < cases.length; i++) {
            GameCanvas.stage = (byte) cases[i][0];
            SaveData.unlockedStage = (byte) cases[i][1];
            s.completeLevel();
            assertEquals("stage " + cases[i][0] + " from " + cases[i][1], cases[i][2], SaveData.unlockedStage);
        }
        // This puts back stage 0 and the menu for the tests that follow.
        GameCanvas.stage = 0;
        GameCanvas.setScreen(0);
    }

    /** recordScore keeps the better score only; stage 12 uses slot 7; stages from 8 on have no slot. */
    @Test
    public void recordScoreKeepsTheBestScorePerSlot() throws Exception {
        toIdleMenu();
        GameScene s = GameCanvas.scene;
        // The arguments are time, kills and lives, in the order setStats writes them.
        int score = GameCanvas.computeScore(10000, 0, 1);
        SaveData.highScores = new int[8];
        // The best score is set one above, so this record must be kept.
        SaveData.highScores[0] = score + 1;
        setStats(s, 10000, 0, 1);
        GameCanvas.stage = 0;
        s.recordScore();
        assertEquals("a lower score replaced the best", score + 1, SaveData.highScores[0]);
        SaveData.highScores[0] = score - 1;
        s.recordScore();
        assertEquals(score, SaveData.highScores[0]);
        GameCanvas.stage = 12;
        s.recordScore();
        assertEquals("stage 12 shares slot 7", score, SaveData.highScores[7]);
        GameCanvas.stage = 8;
        s.recordScore();        // no slot: nothing is kept, nothing fails
        GameCanvas.stage = 0;
    }

    /** Arrows and 2/4/6/8 give 1/2/4/8, FIRE and 5 give 16, 0 gives the grapple bit 16384. */
    @Test
    public void keysGiveTheBitsTheCodeReads() throws Exception {
        toMenu();
        GameCanvas.pause(true);     // the loop stands still, so no frame takes the keys
        try {
            int[][] keys = {{Phone.UP, 1}, {Phone.DOWN, 2}, {Phone.LEFT, 4}, {Phone.RIGHT, 8},
                {Canvas.KEY_NUM2, 1}, {Canvas.KEY_NUM8, 2}, {Canvas.KEY_NUM4, 4}, {Canvas.KEY_NUM6, 8},
                {Phone.FIRE, 16}, {Canvas.KEY_NUM5, 16}, {Canvas.KEY_NUM0, 16384}};
            for (int i = 0; i < keys.length; i++) {
                GameCanvas.clearKeys();
                // The canvas is called directly, so each key is seen at once.
                HarryMidlet.canvas.keyPressed(keys[i][0]);
                assertEquals("key " + keys[i][0], keys[i][1], GameCanvas.keysHeld);
                HarryMidlet.canvas.keyReleased(keys[i][0]);
                assertEquals(0, GameCanvas.keysHeld);
            }
        } finally {
            // Pending keys are dropped so the loop does not act on these presses after it resumes.
            GameCanvas.keysPending = 0;
            GameCanvas.pause(false);
        }
    }

    /** pauseApp stops the loop and the music; startApp lets the loop run on. */
    @Test
    public void pauseAppStopsTheGameAndStartAppResumesIt() throws Exception {
        toMenu();
        HarryMidlet.instance.pauseApp();
        // This lets a frame already in progress finish before the count is taken.
        Thread.sleep(150);
        int frame = GameCanvas.frameCount;
        Thread.sleep(300);
        assertEquals("the loop ran while paused", frame, GameCanvas.frameCount);
        // No player for the slot also counts as stopped.
        assertTrue(SoundManager.players[5] == null || SoundManager.players[5].getState() != Player.STARTED);
        HarryMidlet.instance.startApp();
        Thread.sleep(300);
        assertTrue("the loop did not resume", GameCanvas.frameCount != frame);
    }

    // ---------------------------------------------------------------- helpers

    private static void toMenu() throws Exception {
        // Boot happens only once per JVM; another test class may have booted already.
        if (HarryMidlet.canvas == null) {
            Phone.boot();
        }
        if (GameCanvas.screen != 0) {
            // Soft key 1 is expected to lead back to the menu. The wait's result is not checked
            // here.
            Phone.key(Phone.SOFT1);
            Phone.waitUntil(screenIs(0), 3000);
        }
    }

    // in the menu, with a scene that the game thread no longer updates
    private static void toIdleMenu() throws Exception {
        if (GameCanvas.scene == null) {
            // A scene exists only after a stage has started.
            startStage0();
        }
        toMenu();
        // This gives the game thread time to stop updating the scene.
        Thread.sleep(100);
    }

    private static void startStage0() throws Exception {
        toMenu();
        Phone.menuStart(0);
        assertTrue("stage 0 did not start", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return GameCanvas.stage == 0 && (GameCanvas.screen == 2 || GameCanvas.screen == 15);
            }
        }, 8000));
    }

    private static Phone.Check screenIs(final int s) {
        return new Phone.Check() {
            public boolean ok() {
                return GameCanvas.screen == s;
            }
        };
    }

    // the sound of slot was the last one started (a short MIDI may have ended since). Where no
    // audio line can be opened (none here, or all taken by other programs) MIDI cannot play.
    private static void assertStarted(String name, final int slot) throws Exception {
        if (Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return SoundManager.currentIndex == slot;
            }
        }, 3000)) {
            return;
        }
        // With no player for the slot, or no sequencer, the check is skipped rather than failed.
        if (SoundManager.players[slot] == null || !midiWorks()) {
            System.out.println("no audio line: " + name + " not checked");
            return;
        }
        assertEquals(name + " does not play", slot, SoundManager.currentIndex);
    }

    private static boolean midiWorks() {
        try {
            javax.sound.midi.Sequencer s = javax.sound.midi.MidiSystem.getSequencer();
            // Opening the default sequencer is the probe. It throws when no MIDI device can be
            // had.
            s.open();
            s.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void setStats(GameScene s, int time, int kills, int lives) {
        // All other stats are zeroed so only these three feed the score.
        for (int i = 0; i < s.stats.length; i++) {
            s.stats[i] = 0;
        }
        s.stats[0] = time;
        s.stats[2] = kills;
        s.stats[5] = lives;
    }

    private static int menuItem(int i) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("menuItem", int.class);
        m.setAccessible(true);
        // menuItem is static, so the receiver is null.
        return ((Integer) m.invoke(null, i)).intValue();
    }
}
