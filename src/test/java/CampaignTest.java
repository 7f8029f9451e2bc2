import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The campaign stage (mode 0) on l0.bin: two rooms split by a wall (layer 7) with a door
 * (layer 11) opened by a trigger (layer 10) at the lower left of the first room; creep 0 (kind 2)
 * has a dialog slot, creep 3 (kind 3, no slot) guards the second room; an energy and an item
 * pickup (layer 8); the objective (layer 10, kind 5) at the far end clears the stage.
 */
public class CampaignTest {

    // Starts stage 0 from the menu and closes the dialog creep 0 shouts when it sees the player.
    // Creeps only shoot while frameCount <= 512: quiet = no shots for the next ~20 s.
    private static GameScene start(boolean quiet) throws Exception {
        // boot waits for the menu: only before the first stage
        if (HarryMidlet.canvas == null) {
            // The boot runs once per JVM. Later tests reuse the running canvas.
            Phone.boot();
        }
        // Earlier tests may leave a lower value, and stage 0 must stay selectable from the menu.
        if (SaveData.unlockedStage < 1) {
            SaveData.unlockedStage = 1;
        }
        Phone.menuStart(0);
        assertTrue("stage 0 did not start", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                // Either screen counts, since creep 0's dialog (screen 15) may already be up.
                return GameCanvas.stage == 0 && GameCanvas.scene == GameCanvas.campaignScene
                        && (GameCanvas.screen == 2 || GameCanvas.screen == 15);
            }
        }, 5000));
        assertTrue("creep 0 did not shout", Phone.waitUntil(screenIs(15), 3000));
        Thread.sleep(350);
        // At most five presses. The loop stops as soon as the dialog closes.
        for (int i = 0; i < 5 && GameCanvas.screen == 15; i++) {
            Phone.key(Phone.FIRE);
        }
        assertEquals(2, GameCanvas.screen);
        // 560 is above 512, so creeps stay silent; 0 lets them shoot.
        GameCanvas.frameCount = quiet ? 560 : 0;
        return GameCanvas.scene;
    }

    private static Phone.Check screenIs(final int s) {
        return new Phone.Check() {
            public boolean ok() {
                return GameCanvas.screen == s;
            }
        };
    }

    private static void placePlayer(GameScene s, int x, int y) throws Exception {
        s.player.placeAt((short) x, (short) y, (byte) 0);
        // Lets a few frames run so the new spot takes effect, for example firing a trigger
        // underfoot.
        Thread.sleep(150);
    }

    /** Job: the player reaches the objective; the stage is cleared, scored and the next one unlocked. */
    @Test
    public void objectiveClearsTheStage() throws Exception {
        // Static save state carries over between tests in one JVM, so it is reset first.
        SaveData.unlockedStage = 1;
        SaveData.highScores[0] = 0;
        GameScene s = start(true);
        // the objective behind the door; the door is a wall until its trigger fired
        placePlayer(s, 150, 215);
        placePlayer(s, 345, 125);
        assertTrue("not cleared", Phone.waitUntil(screenIs(21), 2000));
        assertTrue(SaveData.highScores[0] > 0);
        // The saved best score is stats[1] of the scene.
        assertEquals(s.stats[1], SaveData.highScores[0]);
        // Clearing stage 0 raises unlockedStage from 1 to 2.
        assertEquals(2, SaveData.unlockedStage);
    }

    /**
     * Job and rule: a creep that sees the player shoots at him and its shot hurts; at no energy
     * the stage is lost. A shot whose aim point ends far from its target hurts no one.
     */
    @Test
    public void shotsHurtAndTheStageIsLost() throws Exception {
        final GameScene s = start(true);
        final PlayerEntity p = s.player;
        Creep creep = (Creep) s.layers[1][3];
        ProjectileStats stats = GameCanvas.statsFor(8);
        // a shot that lands 100 pixels beside the player
        int before = p.health;
        Projectile miss = (Projectile) GameScene.acquireFreeSlot(64);
        // The aim point is 100 pixels to the player's right, on his row.
        miss.launch((short) (p.x + 40), p.y, p, creep, stats, (short) (p.x + 100), p.y);
        Thread.sleep(400);
        assertFalse(miss.active);
        assertEquals(before, p.health);
        // one aimed at him
        Projectile hit = (Projectile) GameScene.acquireFreeSlot(64);
        hit.launch((short) (p.x + 40), p.y, p, creep, stats, (short) -1, (short) -1);
        assertTrue("no hit", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return p.health < p.type.maxHealth;
            }
        }, 1000));
        // Exactly one shot's damage is taken.
        assertEquals(before - stats.damage, p.health);

        // the guard of the second room shoots him down
        p.health = 1;
        placePlayer(s, 300, 150);
        // Resetting frameCount lets the creeps shoot again.
        GameCanvas.frameCount = 0;
        assertTrue("not lost", Phone.waitUntil(screenIs(18), 5000));
        assertEquals(0, p.health);
    }

    /** Job and rule: the player's attack hurts a creep that comes near, and kills it. */
    @Test
    public void playerKillsACreep() throws Exception {
        final GameScene s = start(true);
        final Creep creep = (Creep) s.layers[1][3];
        // A fresh stage starts the creep at full health.
        assertEquals(creep.type.maxHealth, creep.health);
        placePlayer(s, 300, 150);
        assertTrue("not killed", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return creep.state == 18;
            }
        }, 8000));
        assertEquals(0, creep.health);
        // The kill shows in stats[7].
        assertTrue(s.stats[7] > 0);
    }

    /**
     * Rule: a creep sees the player within its sight range: creep 0 (with a slot) shouted its
     * dialog at the start (see start); creep 3 (no slot) ignores him far away and pursues him near.
     */
    @Test
    public void creepSeesThePlayerInSightRange() throws Exception {
        final GameScene s = start(true);
        final Creep creep = (Creep) s.layers[1][3];
        Thread.sleep(500);
        // While the player is far away the guard neither pursues nor targets him.
        assertTrue(creep.state != 15 && creep.target != s.player);
        placePlayer(s, 300, 150);
        assertTrue("not seen", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                // Any of these states counts as having seen him.
                return creep.state == 15 || creep.state == 11 || creep.state == 12;
            }
        }, 3000));
        assertTrue(creep.target == s.player);
    }

    /**
     * Rules: walls stop the player; the shut door is a wall; its trigger opens it (states 0, 2,
     * 1) and then the player walks through.
     */
    @Test
    public void wallsAndTheDoor() throws Exception {
        final GameScene s = start(true);
        final PlayerEntity p = s.player;
        // the outer wall runs along x = 8; the player's box reaches 8 to his left
        Phone.hold(Phone.LEFT, 1000);
        // Wall at 8 plus a box reach of 8 gives 16, with a small tolerance for the last step.
        assertTrue("x " + p.x, p.x >= 16 && p.x <= 20);
        // the door's box starts at x = 180
        final Entity door = s.layers[11][0];
        placePlayer(s, 150, 130);
        Phone.hold(Phone.RIGHT, 800);
        // Still shut: he stops short of the door's box at 180.
        assertEquals(0, door.state);
        assertTrue("x " + p.x, p.x >= 165 && p.x <= 172);
        // the trigger
        placePlayer(s, 150, 215);
        // The trigger fired during placement, so the door is already opening or open.
        assertTrue(door.state == 2 || door.state == 1);
        assertTrue("not open", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return door.state == 1;
            }
        }, 2000));
        placePlayer(s, 150, 130);
        Phone.hold(Phone.RIGHT, 800);
        assertTrue("x " + p.x, p.x > 180);
    }

    /**
     * Rules: moves with nowhere to go end. The player's move to the spot he stands on; a guard's
     * relocation on a one-point route; a hopping guard's third hit with no route, which walks it
     * to its gate and back to rest.
     */
    @Test
    public void movesWithNowhereToGoEnd() throws Exception {
        final GameScene s = start(true);
        final PlayerEntity p = s.player;
        // A move to the spot he stands on, ending facing direction 3.
        p.startMoveTo(p.x, p.y, 3);
        assertTrue("the player's move never ended", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return p.state == 0 && p.direction == 3;
            }
        }, 1000));

        final Creep c = (Creep) s.layers[1][3];
        Path route = new Path();
        route.count = 1;
        // A one-point route at the creep's own position.
        route.points = new Point[] {new Point(c.x, c.y)};
        c.path = route;
        c.pathIndex = 0;
        c.attackTime = c.type.moveDelay;
        c.stateElapsed = 0;
        c.state = 19;
        assertTrue("the relocation never ended", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return c.state != 19 && c.state != 5;
            }
        }, 3000));

        // Switches the creep to the hopping guard type (1, 12).
        c.type = GameCanvas.getInfo(1, 12);
        c.loopPath = true;
        // No route at all for the walk that follows the hits.
        c.path = null;
        for (int i = 0; i < 3; i++) {
            c.takeDamage((short) 1);
        }
        // The third hit puts it in state 20.
        assertEquals(20, c.state);
        // the game loop prints what a frame throws: no creep's update may throw
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // stderr is captured to catch traces printed by the game loop; the finally restores it.
        System.setErr(new PrintStream(err, true));
        try {
            assertTrue("the walk to the gate never ended", Phone.waitUntil(new Phone.Check() {
                public boolean ok() {
                    return c.state == 1;
                }
            }, 5000));
        } finally {
            System.setErr(old);
        }
        // A trace through Creep code shows as "at Creep.", so its absence means no update threw.
        assertFalse(err.toString(), err.toString().contains("at Creep."));
    }

    /**
     * Jobs and rule: at full energy the energy pickup stays; with energy missing it is taken and
     * adds its amount. The item pickup adds its items with message 429.
     */
    @Test
    public void pickups() throws Exception {
        final GameScene s = start(true);
        final PlayerEntity p = s.player;
        final TimedEffect energy = (TimedEffect) s.layers[8][0];
        // At full energy the pickup must stay.
        p.health = p.type.maxHealth;
        placePlayer(s, energy.x, energy.y);
        Thread.sleep(200);
        assertEquals(0, energy.state);
        assertEquals(p.type.maxHealth, p.health);
        // Lowered while he still stands on it, so the pickup is taken without moving.
        p.health = 50;
        assertTrue("not taken", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return energy.state == 1;
            }
        }, 1000));
        assertEquals(50 + energy.amount, p.health);

        final TimedEffect items = (TimedEffect) s.layers[8][1];
        int count = p.itemCount;
        placePlayer(s, items.x, items.y);
        assertTrue("not taken", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return items.state == 1;
            }
        }, 1000));
        assertEquals(count + items.amount, p.itemCount);
        assertTrue(GameCanvas.messageCount > 0);
        // The newest message is the pickup's 429.
        assertEquals(429, GameCanvas.messages[GameCanvas.messageCount - 1].textId);
    }
}
