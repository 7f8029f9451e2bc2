import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The time-attack duel against the creature (mode 1) and the stages 8/9 that fight the
 * opponent chosen in the menu. The game runs in the emulator (Phone); the tests drive it with keys.
 */
public class DuelTest {

    /** Every creature kind's tuning table (57 + kind) gives attacks, combos and throws that exist. */
    @Test
    public void tuningTablesGiveEveryKindUsableAttacks() throws Exception {
        // The tables are read on the menu, where the game thread does not touch them, so setting
        // type and calling loadTuning here does not race the running game.
        toMenu();
        // on the menu: the game thread does not read tables there
        Creature c = new Creature((short) 0, (short) 0, (byte) 0);
        // Kinds 0 to 11 are checked. Each kind's table comes from getInfo(6, kind) before
        // loadTuning reads it.
        for (int kind = 0; kind < 12; kind++) {
            c.type = GameCanvas.getInfo(6, kind);
            c.loadTuning();
            String k = "kind " + kind + ": ";
            assertTrue(k + "attackCount", c.attackCount >= 1 && c.attackCount <= 4);
            for (int i = 0; i < c.attackCount; i++) {
                // Attack and throw ids are checked against the length of projectileStats, and
                // combo ids against comboCount.
                assertTrue(k + "attack id", c.attackSteps[i] >= 0 && c.attackSteps[i] < GameCanvas.projectileStats.length);
            }
            assertTrue(k + "combo slots", c.weaponCount >= 1);
            for (int i = 0; i < c.weaponCount; i++) {
                assertTrue(k + "combo id", c.weaponIds[i] >= 0 && c.weaponIds[i] < GameCanvas.comboCount);
            }
            assertTrue(k + "throwCount", c.throwCount >= 1);
            for (int i = 0; i < c.throwCount; i++) {
                assertTrue(k + "throw id", c.throwKinds[i] >= 0 && c.throwKinds[i] < GameCanvas.projectileStats.length);
            }
            assertTrue(k + "duration", c.duration > 0);
        }
    }

    /** The attack menu lists the rival's attacks; DOWN picks the next, FIRE counts down and casts. */
    @Test
    public void attackMenuChoosesAnAttackThenCountsDownToTheCombo() throws Exception {
        // Stage 7 with kind -1 makes no opponent choice. The rival is the stage's own.
        final PlayerEntity p = duel(7, -1);
        assertEquals(0, p.selectedAttack);
        Phone.key(Phone.DOWN);
        assertTrue("DOWN picks the second attack", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return p.selectedAttack == 1;
            }
        }, 1000));
        Phone.key(Phone.FIRE);
        assertTrue("casting waits for the countdown", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return p.state == 14;
            }
        }, 1000));
        assertTrue(GameCanvas.scene.countdown > 0);
        // DOWN moved the choice to index 1, so the cast attack is the rival's second attack step.
        assertEquals(p.rival.attackSteps[1], p.attackType);
        // FIRE ends the countdown early
        Phone.key(Phone.FIRE);
        assertTrue("the combo starts after the countdown", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return p.state == 16;
            }
        }, 4000));
        // This gives the game thread a few frames after state 16 before the rival's state is read.
        Thread.sleep(100);
        assertEquals("the rival takes its moves", 1, p.rival.state);
        assertEquals(1, p.effects.phase);
    }

    /** A press on the target cell adds to the combo; a press away from it takes one point back. */
    @Test
    public void comboHitAddsToTheComboAndAMissTakesAPointBack() throws Exception {
        final PlayerEntity p = casting(7);
        // A charge limit this high keeps the rival from winding up while the presses are tested.
        p.rival.chargeLimit = 1000;
        pressWhen(p, true);
        assertEquals(1, p.effects.pressResult);
        assertEquals("a perfect hit counts 2", 2, p.effects.choice);
        int after = p.comboCount;
        // Worked: the combo starts at 0, and one perfect hit makes it 0 + 2 = 2.
        assertEquals(2, after);
        Thread.sleep(350);
        pressWhen(p, false);
        assertEquals(2, p.effects.pressResult);
        // Worked: 2 - 1 = 1.
        assertEquals("a miss takes a point back", after - 1, p.comboCount);
    }

    /** The rival's charge full, it winds up, throws at the player and hurts him; then the menu. */
    @Test
    public void creatureWindsUpThrowsAndHurtsThePlayer() throws Exception {
        final PlayerEntity p = casting(7);
        final Creature c = p.rival;
        // The rival's fields are changed only while the simulation is frozen, so no frame sees
        // half of the change.
        freeze();
        // The charge is set one short of the limit, so the next step fills it.
        c.charge = c.chargeLimit - 1;
        c.chance6 = 100;
        thaw();
        // the next sweep of the cursor over cell 0 brings the wind-up
        assertTrue("wind-up", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return c.state == 2;
            }
        }, 5000));
        assertTrue("throw", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return c.state == 3;
            }
        }, 3000));
        assertTrue("the player is hurt", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return p.health < p.type.maxHealth;
            }
        }, 3000));
        // The drop equals one throw's damage, so exactly one throw landed.
        assertEquals(p.type.maxHealth - GameCanvas.statsFor(c.throwKind).damage, p.health);
        assertTrue("back to the attack menu", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return p.state == 35;
            }
        }, 3000));
    }

    /** A full combo sends the chosen attack at the rival: it loses the attack's cost and is hurt. */
    @Test
    public void fullComboHurtsTheCreatureByTheAttackCost() throws Exception {
        final PlayerEntity p = casting(7);
        final Creature c = p.rival;
        freeze();
        // the rival does not wind up; one perfect hit (2) is left to fill the combo (8)
        c.chargeLimit = 1000;
        // Worked: 6 + 2 = 8, so one more perfect hit fills the combo.
        p.comboCount = 6;
        thaw();
        final int before = c.health;
        final int cost = GameCanvas.statsFor(c.attackSteps[0]).damage;
        // The loop is bounded at 12 s, so a combo that never ends fails at the assert below
        // instead of hanging.
        long end = System.currentTimeMillis() + 12000;
        while (p.state == 16 && System.currentTimeMillis() < end) {
            pressWhen(p, true);
        }
        assertTrue("the rival is hurt", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return c.state == 4;
            }
        }, 3000));
        // The cost is the damage of attackSteps[0], the attack casting() chose with its first
        // FIRE.
        assertEquals(before - cost, c.health);
        assertTrue("back to the attack menu", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return p.state == 35;
            }
        }, 3000));
    }

    /** Shots of both fighters meeting burst and set sparks loose that both try to catch. */
    @Test
    public void clashingShotsBurstAndSetSparksLoose() throws Exception {
        final PlayerEntity p = casting(7);
        Creature c = p.rival;
        freeze();
        // In these tests slot kind 64 holds shots, 65 the burst and 66 the sparks.
        Projectile mine = (Projectile) GameScene.acquireFreeSlot(64);
        // Both shots start 20 above their owner and fly at each other, so they meet between the
        // fighters.
        mine.launch(p.x, (short) (p.y - 20), c, p, GameCanvas.statsFor(c.attackSteps[0]), (short) -1, (short) -1);
        Projectile its = (Projectile) GameScene.acquireFreeSlot(64);
        its.launch(c.x, (short) (c.y - 20), p, c, GameCanvas.statsFor(c.throwKind), (short) -1, (short) -1);
        thaw();
        assertTrue("sparks", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return GameScene.countActiveSlots(66) > 0;
            }
        }, 2000));
        // The burst is checked only once sparks exist, and it is expected to still be active then.
        assertTrue("burst", GameScene.countActiveSlots(65) > 0);
        assertEquals("nobody is hit", p.type.maxHealth, p.health);
        assertEquals("the player waits for sparks", 18, p.state);
        assertEquals("the rival seeks them", 7, c.state);
    }

    /** Beaten, the player hears the rival's dialog (level value), then sees the defeat screen. */
    @Test
    public void defeatShowsTheRivalsDialogThenTheDefeatScreen() throws Exception {
        final PlayerEntity p = casting(7);
        freeze();
        // Health is set to 0 directly, with no hit, so only the defeat path runs.
        p.health = 0;
        thaw();
        assertTrue("dialog", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return GameCanvas.screen == 15;
            }
        }, 2000));
        assertEquals(113, GameCanvas.currentDialog.textId);
        assertTrue("round lost", GameCanvas.gameOver);
        // This gives the dialog time to take keys before FIRE.
        Thread.sleep(350);
        Phone.key(Phone.FIRE);
        assertTrue("defeat screen", Phone.waitUntil(screenIs(18), 1000));
    }

    /**
     * The creature's death ends the bout: in the final scene with the stage won; on the stage 8
     * ladder with the next opponent; in training (no ladder) with the stage won.
     */
    @Test
    public void creatureDeathEndsTheBout() throws Exception {
        PlayerEntity p = casting(7);
        kill(p);
        assertTrue("final scene: stage won", Phone.waitUntil(screenIs(21), 2000));

        // Kind 2 is chosen, so the ladder's next opponent is expected to be kind 3.
        p = duel(8, 2);
        kill(p);
        assertTrue("ladder: next opponent", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                Creature next = GameCanvas.scene.player.rival;
                return next != null && next.type.kind == 3 && GameCanvas.screen == 2 && GameCanvas.scene.player.state == 35;
            }
        }, 2000));

        // duel maps -1 to stage 3 with no chosen kind.
        p = duel(-1, -1);
        kill(p);
        assertTrue("training: stage won", Phone.waitUntil(screenIs(21), 2000));
    }

    /** Stage 8 fights the opponent chosen in the menu, with that kind's tuning table. */
    @Test
    public void stage8FightsTheOpponentChosenInTheMenu() throws Exception {
        toMenu();
        // Stage 13 is unlocked so that the menu lists stage 8.
        SaveData.unlockedStage = 13;
        Phone.menuStart(8);
        assertTrue("opponent choice", Phone.waitUntil(screenIs(1), 2000));
        // Five DOWNs from the first entry pick kind 5, which is asserted below.
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        PlayerEntity p = attackMenu();
        assertEquals(8, GameCanvas.stage);
        assertEquals(GameCanvas.campaignScene, GameCanvas.scene);
        assertEquals(5, p.rival.type.kind);
        // table 62: attackSteps 5,8,11
        assertEquals(5, p.rival.attackSteps[0]);
        assertEquals(11, p.rival.attackSteps[2]);
        assertEquals(-1, p.rival.winScreen);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Starts stage (-1 training) from the menu, as the menu does (stages 8/9 fight opponent kind);
     * returns the player once the attack menu is shown.
     */
    private static PlayerEntity duel(int stage, int kind) throws Exception {
        toMenu();
        SaveData.unlockedStage = 13;
        // Stages 8 and 9 read selectedKind. The other stages are given -1.
        GameCanvas.selectedKind = kind;
        // the game thread only reads keys on the menu
        Method start = GameCanvas.class.getDeclaredMethod("startStage", int.class, boolean.class);
        start.setAccessible(true);
        start.invoke(null, Integer.valueOf(stage < 0 ? 3 : stage), Boolean.TRUE);
        return attackMenu();
    }

    private static PlayerEntity attackMenu() throws Exception {
        assertTrue("the attack menu", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return GameCanvas.screen == 2 && GameCanvas.scene.player.state == 35;
            }
        }, 3000));
        // GameCanvas clears the keys right after the load: a key pressed at once may be lost
        Thread.sleep(150);
        PlayerEntity p = GameCanvas.scene.player;
        assertNotNull(p.rival);
        return p;
    }

    private static void toMenu() throws Exception {
        boot();
        if (GameCanvas.screen == 0) {
            return;
        }
        // the end screens take keys after a second
        Thread.sleep(Math.max(0, 1100 - GameCanvas.stateTime));
        Phone.key(Phone.SOFT1);
        assertTrue("back to the menu", Phone.waitUntil(screenIs(0), 2000));
    }

    /** The first attack chosen, the countdown skipped: the combo runs. */
    private static PlayerEntity casting(int stage) throws Exception {
        final PlayerEntity p = duel(stage, -1);
        // The first FIRE picks the first attack, and the second cuts the countdown short.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        boolean ok = Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return p.state == 16;
            }
        }, 4000);
        assertTrue("casting: player " + p.state + " screen " + GameCanvas.screen + " countdown " + GameCanvas.scene.countdown, ok);
        return p;
    }

    /** A player's shot at a rival with 1 health left. */
    private static void kill(PlayerEntity p) throws Exception {
        freeze();
        // With 1 health left, any shot that lands kills the rival.
        p.rival.health = 1;
        Projectile shot = (Projectile) GameScene.acquireFreeSlot(64);
        shot.launch(p.x, p.y, p.rival, p, GameCanvas.statsFor(p.rival.attackSteps[0]), (short) -1, (short) -1);
        thaw();
    }

    private static boolean booted;

    // Phone.boot waits for the menu: only the first test of this class starts there
    private static void boot() throws Exception {
        if (!booted) {
            Phone.boot();
            booted = true;
        }
    }

    // screen 16 freezes the simulation, so the test can set things up between two frames
    private static void freeze() throws InterruptedException {
        GameCanvas.screen = 16;
        // This lets the frame that is running finish before the test changes fields.
        Thread.sleep(120);
    }

    private static void thaw() {
        // Play resumes, and the next frame sees everything set while frozen.
        GameCanvas.screen = 2;
    }

    private static Phone.Check screenIs(final int s) {
        return new Phone.Check() {
            public boolean ok() {
                return GameCanvas.screen == s;
            }
        };
    }

    /** Waits until the cursor is on the target cell's centre (hit) or far from it, then FIRE. */
    private static void pressWhen(final PlayerEntity p, final boolean hit) throws Exception {
        assertTrue("cursor placed", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                // No press is made while the previous press is still busy, or outside the combo
                // state.
                if (p.state != 16 || p.effects.busy > 0) {
                    return false;
                }
                int d = offTarget(p.effects);
                // A cell is 4096 wide with its centre at 2048. A hit is within 600 of the centre,
                // and a miss is more than 3500 away, nearly a cell.
                return hit ? d < 600 : d > 3500;
            }
        }, 5000) || p.state != 16);
        if (p.state != 16) {
            return;
        }
        Phone.hold(Phone.FIRE, 10);
        // The press counts as taken once busy rises or the combo ends. A timeout is ignored.
        Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return p.effects.busy > 0 || p.state != 16;
            }
        }, 500);
    }

    // distance of the cursor from the target cell's centre, in cursor units (4096 a cell)
    private static int offTarget(EffectPlayer e) {
        try {
            Method row = EffectPlayer.class.getDeclaredMethod("rowPosition");
            row.setAccessible(true);
            Field target = EffectPlayer.class.getDeclaredField("target");
            target.setAccessible(true);
            int pos = ((Integer) row.invoke(e)).intValue();
            // Worked: target 2 and pos 10000 give |10000 - 8192 - 2048| = 240.
            return Math.abs(pos - target.getInt(e) * 4096 - 2048);
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }
}
