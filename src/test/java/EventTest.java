import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event stages (mode 4, l4 and l12), survival (mode 5, l10) and the training hints.
 */
public class EventTest {

    /**
     * A cell is 4096 cursor units, as in DuelTest.
     */
    private static final int CELL = 4096;

    @BeforeClass
    public static void boot() throws Exception {
        // the emulator's record store goes to a scratch home, so the unlocked stages set here stay here
        File home = new File(System.getProperty("java.io.tmpdir"), "event-test-home");
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        Phone.boot();
    }

    /** Stage 4: the trigger enters the ride, its strip and clock show, two hits win, the stage is left. */
    @Test
    public void eventStageRidesToItsResultAndLeaves() throws Exception {
        start(4);
        final GameScene s = GameCanvas.scene;
        // RIGHT is held down directly, not tapped, so the player keeps walking until the ride
        // starts.
        HarryMidlet.canvas.keyPressed(Phone.RIGHT);
        boolean rode = Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return s.player.state == 29;
            }
        }, 3000);
        // RIGHT is released before the assert, so a failed wait does not leave it held for later
        // tests.
        HarryMidlet.canvas.keyReleased(Phone.RIGHT);
        assertTrue("the trigger enters the ride", rode);
        Mission m = s.player.rideActor;
        assertSame(s.layers[9][0], m);
        // the letter strip of t69 and the released background zone (kind 0)
        assertEquals(2, s.textLength);
        assertEquals(6, s.textChars[0]);
        assertEquals(14, s.textChars[1]);
        assertEquals(1, s.layers[5][0].state);
        assertEquals(0, m.charIndex);
        assertEquals(30000, m.timeLeft);
        waitFor("ride ready", new Phone.Check() {
            public boolean ok() {
                return s.player.rideActor.ready;
            }
        }, 3000);
        press(s.player.effects, true);
        assertEquals(1, m.charIndex);
        // Worked: one hit moves the ride 8 from spawnX.
        assertEquals(m.spawnX + 8, m.x);
        press(s.player.effects, true);
        // Two letters take two hits, and the second hit wins.
        assertEquals(2, m.phase);
        assertTrue(m.won);
        waitFor("stage left with popup 464", new Phone.Check() {
            public boolean ok() {
                return GameCanvas.screen == 8;
            }
        }, 4000);
        assertEquals(464, GameCanvas.messages[0].textId);
        assertEquals(3, GameCanvas.messages[0].mode);
    }

    /**
     * Stage 4: a ride that runs out of time is a defeat under the red filter, records no score,
     * and 5 restarts it.
     */
    @Test
    public void timedOutRideIsADefeatAndRetries() throws Exception {
        start(4);
        final GameScene s = GameCanvas.scene;
        // The score is zeroed first, so the check below shows the defeat recorded nothing.
        SaveData.highScores[4] = 0;
        HarryMidlet.canvas.keyPressed(Phone.RIGHT);
        waitFor("ride ready", new Phone.Check() {
            public boolean ok() {
                return s.player.state == 29 && s.player.rideActor.ready;
            }
        }, 4000);
        HarryMidlet.canvas.keyReleased(Phone.RIGHT);
        final Mission m = s.player.rideActor;
        // With 50 left, the clock runs out almost at once.
        m.timeLeft = 50;
        waitFor("defeat screen", new Phone.Check() {
            public boolean ok() {
                return GameCanvas.screen == 18;
            }
        }, 4000);
        assertFalse(m.won);
        assertFalse(m.done);
        assertEquals(11, GameCanvas.screenEffect);
        // After 300 ms the defeat screen is still shown: it waits for a key.
        Thread.sleep(300);
        assertEquals(18, GameCanvas.screen);
        // the whole view is redrawn through the red filter, though the camera stands still
        int w = GameScene.tileImage.getWidth();
        int[] row = new int[w];
        GameScene.tileImage.getRGB(row, 0, w, 0, GameScene.tileImage.getHeight() / 2, w, 1);
        for (int x = 0; x < w; x++) {
            // getRGB gives ARGB, so the low 16 bits are green and blue. Zero there means only red
            // is left.
            assertEquals(0, row[x] & 0xffff);
        }
        assertEquals(0, SaveData.highScores[4]);
        // screen 18 takes 5 after its first second
        fireUntilPlay("stage restarted", 800);
        assertEquals(0, m.state);
        assertFalse(s.player.state == 29);
        // The restart resets the mission's state and refills its clock to timeLimit.
        assertEquals(m.timeLimit, m.timeLeft);
    }

    /** Stage 12: t70 gives the letters, palette and goal; a hit takes a letter, a miss gives it back. */
    @Test
    public void eventDataSetsTheStripAndMissesReturnLetters() throws Exception {
        start(12);
        final GameScene s = GameCanvas.scene;
        assertEquals(3, s.loadedValue);
        assertEquals(3, s.textLength);
        assertEquals(17, s.textChars[0]);
        assertEquals(20, s.textChars[1]);
        assertEquals(13, s.textChars[2]);
        assertEquals(4, s.palette.length);
        // Five bits per channel. Worked: 9 << 10 | 9 << 5 | 9 = 9216 + 288 + 9 = 9513.
        assertEquals(9 << 10 | 9 << 5 | 9, s.palette[0]);
        assertEquals(9 << 10, s.palette[1]);
        assertEquals(9 << 5, s.palette[2]);
        assertEquals(9, s.palette[3]);
        // the trigger lies under the player: the ride starts at once; the strip sets the goal (level: 5)
        waitFor("ride ready", new Phone.Check() {
            public boolean ok() {
                return s.player.state == 29 && s.player.rideActor.ready;
            }
        }, 3000);
        Mission m = s.player.rideActor;
        // The goal equals the strip's length, 3.
        assertEquals(3, m.goal);
        press(s.player.effects, true);
        assertEquals(1, m.charIndex);
        assertEquals(1, m.progress);
        press(s.player.effects, false);
        assertEquals(0, m.charIndex);
        assertEquals(0, m.progress);
        // The miss takes the letter back and puts the ride back at spawnY.
        assertEquals(m.spawnY, m.y);
        // a hint is for training and stage 0 only
        int queued = GameCanvas.messageCount;
        s.triggerEvent(4);
        assertEquals(queued, GameCanvas.messageCount);
    }

    /**
     * Stage 10: a dead guard brings a dormant one back, every third kill raises the cap of living
     * guards by one, and the player's fall ends the stage with 200 points a kill.
     */
    @Test
    public void survivalRevivesCreepsAndEndsWhenThePlayerFalls() throws Exception {
        start(10);
        final GameScene s = GameCanvas.scene;
        // The cap starts at 2 living guards.
        assertEquals(2, s.maxActiveEnemies);
        assertEquals(1, creep(s, 2).state);
        kill(s, 0);
        // stats[7] counts the kills.
        assertEquals(1, s.stats[7]);
        // The phase counts kills modulo 3: 1 after the first kill, 0 again after the third, when
        // the cap rises.
        assertEquals(1, s.phase);
        assertFalse("a dormant guard is revived", creep(s, 2).state == 1);
        assertEquals(1, creep(s, 3).state);
        kill(s, 1);
        assertEquals(2, s.maxActiveEnemies);
        assertEquals(1, creep(s, 4).state);
        kill(s, 2);
        assertEquals(0, s.phase);
        assertEquals(3, s.maxActiveEnemies);
        int living = 0;
        for (int i = 0; i < s.layerSizes[1]; i++) {
            Creep c = creep(s, i);
            // A guard counts as living with health left and a state other than 1, the dormant
            // state asserted above.
            if (c.health > 0 && c.state != 1) {
                living++;
            }
        }
        assertEquals(3, living);
        // Worked: three kills at 200 each make 600.
        s.player.takeDamage((short) 1000);
        waitFor("stage ends with 600 points", new Phone.Check() {
            public boolean ok() {
                return GameCanvas.screen == 21 && s.stats[1] == 600;
            }
        }, 2000);
    }

    /** Training: the first cast, a perfect and a good stroke and a miss each show their hint once. */
    @Test
    public void trainingShowsEachHintOnce() throws Exception {
        start(-1);
        final GameScene s = GameCanvas.scene;
        assertSame(GameCanvas.trainingScene, s);
        // choose the attack, then cut its countdown short
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        waitFor("dialog 109 on the first cast", new Phone.Check() {
            public boolean ok() {
                return GameCanvas.screen == 15 && GameCanvas.currentDialog.textId == 109;
            }
        }, 5000);
        closeDialog();
        // a slower cursor, so the presses land where they are meant to
        s.player.effects.speed = 6;
        press(s.player.effects, false);
        assertEquals(1, GameCanvas.messageCount);
        assertEquals(427, GameCanvas.messages[0].textId);
        assertEquals(1, GameCanvas.messages[0].mode);
        press(s.player.effects, false);
        // A second miss queues no second hint.
        assertEquals(1, GameCanvas.messageCount);
        // Each stroke is made twice: the first time shows its dialog, the second shows none.
        stroke(s.player.effects, 2, 108);
        stroke(s.player.effects, 2, -1);
        stroke(s.player.effects, 1, 107);
        stroke(s.player.effects, 1, -1);
    }

    // ------------------------------------------------------------------ helpers

    private static void start(int stage) throws Exception {
        // End screens take keys only after their first second, and screen 8 has to be left first.
        if (GameCanvas.screen == 8 || GameCanvas.screen == 21 || GameCanvas.screen == 18) {
            waitFor("end screen accepts keys", new Phone.Check() {
                public boolean ok() {
                    return GameCanvas.screen != 8 && GameCanvas.stateTime > 1100;
                }
            }, 6000);
        }
        SaveData.unlockedStage = 13;
        // Training runs as stage 3, so the check waits for 3.
        final int s = stage < 0 ? 3 : stage;
        Phone.menuStart(stage);
        waitFor("stage " + stage + " playing", new Phone.Check() {
            public boolean ok() {
                return GameCanvas.stage == s && GameCanvas.screen == 2 && GameCanvas.scene.player != null;
            }
        }, 5000);
        // GameCanvas clears the keys right after the load
        Thread.sleep(100);
    }

    private static Creep creep(GameScene s, int i) {
        return (Creep) s.layers[1][i];
    }

    // a lethal hit; waits until the guard is dead (state 18, its revival rule has run)
    private static void kill(GameScene s, int i) throws Exception {
        final Creep c = creep(s, i);
        c.takeDamage((short) 1000);
        waitFor("guard " + i + " dead", new Phone.Check() {
            public boolean ok() {
                return c.state == 18;
            }
        }, 3000);
        // This lets the revival rule run before the caller checks the other guards.
        Thread.sleep(100);
    }

    // presses FIRE with the sweeping cursor on the target cell (hit) or well off it (miss),
    // and waits for the press to be taken
    private static void press(final EffectPlayer e, final boolean hit) throws Exception {
        // Worked: a hit is d in [0, 409), and a miss is d in [4096, 8192), a full cell off.
        pressAt(e, hit ? 0 : CELL, hit ? CELL / 10 : 2 * CELL);
    }

    // a hit of the given choice (2 perfect, 1 good), then the dialog it shows (-1 none) is checked
    private static void stroke(EffectPlayer e, int choice, int dialog) throws Exception {
        if (choice == 2) {
            pressAt(e, 0, CELL / 10);
        } else {
            // Worked: a good stroke is d in [1536, 2560), clear of the perfect window.
            pressAt(e, CELL * 3 / 8, CELL * 5 / 8);
        }
        assertEquals(choice, e.choice);
        Thread.sleep(100);
        if (dialog < 0) {
            assertEquals(2, GameCanvas.screen);
        } else {
            assertEquals(15, GameCanvas.screen);
            assertEquals(dialog, GameCanvas.currentDialog.textId);
            closeDialog();
        }
        // This lets the press finish before the next stroke.
        Thread.sleep(350);
    }

    // presses FIRE once the cursor's distance d from the target cell's centre is in [lo, hi)
    private static void pressAt(final EffectPlayer e, final int lo, final int hi) throws Exception {
        waitFor("cursor in place", new Phone.Check() {
            public boolean ok() {
                int d = distance(e);
                return e.busy == 0 && d >= lo && d < hi;
            }
        }, 8000);
        // pressResult is reset so that the wait below sees only this press's result.
        e.pressResult = 0;
        HarryMidlet.canvas.keyPressed(Phone.FIRE);
        waitFor("press taken", new Phone.Check() {
            public boolean ok() {
                return e.pressResult != 0;
            }
        }, 1000);
        HarryMidlet.canvas.keyReleased(Phone.FIRE);
        Thread.sleep(60);
    }

    private static int distance(EffectPlayer e) {
        int cells = field(e, "cells");
        // With sign below 0, position counts from the far end. Worked: cells 3 and position 100
        // give 12288 - 1 - 100 = 12187.
        int pos = field(e, "sign") < 0 ? cells * CELL - 1 - field(e, "position") : field(e, "position");
        return Math.abs(pos - field(e, "target") * CELL - (CELL >> 1));
    }

    private static int field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(o);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static void closeDialog() throws Exception {
        fireUntilPlay("dialog closed", 350);
    }

    // waits for the screen to take the key, presses 5 and waits for play (screen 2)
    private static void fireUntilPlay(String what, int settleMs) throws Exception {
        Thread.sleep(settleMs);
        Phone.key(Phone.FIRE);
        waitFor(what, new Phone.Check() {
            public boolean ok() {
                return GameCanvas.screen == 2;
            }
        }, 2000);
    }

    private static void waitFor(String what, Phone.Check c, int ms) throws Exception {
        assertTrue(what, Phone.waitUntil(c, ms));
    }
}
