import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Versus (stage 2, mode 2) on l2.bin: the player (kind 0) starts at (60,150) facing light A
 * (layer 2 #0), which is linked to light B (#1) and the gate (layer 4 #0); lights C and D are
 * alone. Two slotless guards idle on the right, the objective (layer 10 #0) lies down-right.
 */
public class VersusTest {

    /**
     * 48 is the MIDP key code of KEY_NUM0.
     */
    private static final int GRAPPLE = 48; // key 0

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
        // Stage 2 is listed only when unlockedStage is above 2.
        SaveData.unlockedStage = 3;
    }

    @Before
    public void start() throws Exception {
        // An earlier test may have left the defeat or completion screen open.
        if (GameCanvas.screen == 18 || GameCanvas.screen == 21) {
            Thread.sleep(1100); // those screens take no key before a second
        }
        Phone.menuStart(2);
        assertTrue("stage 2 runs", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                // the load sets screen 2 before it ends; the first frame after it counts time
                return GameCanvas.screen == 2 && GameCanvas.stage == 2 && GameCanvas.stateTime > 0
                        && GameCanvas.scene.player.state == 0;
            }
        }, 5000));
    }

    private static PlayerEntity player() {
        return GameCanvas.scene.player;
    }

    private static Prop light(int i) {
        return (Prop) GameCanvas.scene.layers[2][i];
    }

    // Charging empties the light in front; the emptied light empties its linked light and opens
    // its linked gate, and no other light
    @Test
    public void zoneChargedUntilEmptyEmptiesLinksAndFiresHazard() throws Exception {
        assertTrue(player().radarEnabled);
        Phone.key(Phone.FIRE);
        // The key sets state 22 at once, with no frame needed.
        assertEquals(22, player().state);
        assertTrue("meter fills while charging", player().inRange && player().chargeTime > 0);
        assertTrue("A emptied", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return light(0).charges == 0;
            }
        }, 3000));
        assertEquals("linked B emptied", 0, light(1).charges);
        assertTrue("C and D untouched", light(2).charges > 0 && light(3).charges > 0);
        Hazard gate = (Hazard) GameCanvas.scene.layers[4][0];
        // Either state 3 or state 1 counts as fired.
        assertTrue("linked gate fired", gate.state == 3 || gate.state == 1);
        assertTrue("charging ends", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return player().state == 0 && player().attackTarget == null;
            }
        }, 3000));
    }

    // Fired from off the view it flies to the player, is steered by the keys, and the grapple
    // key drops it
    @Test
    public void grappleFiredSteeredAndDropped() throws Exception {
        Phone.key(GRAPPLE);
        assertTrue("flies in, then is steered", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return player().state == 25;
            }
        }, 3000));
        int x = player().grapple.x;
        Phone.hold(Phone.RIGHT, 500);
        // Holding right for 500 ms must move the grapple more than 10 pixels.
        assertTrue("steered right", player().grapple.x > x + 10);
        assertEquals(25, player().state);
        Phone.key(GRAPPLE);
        // The drop shows right after the key, with no wait.
        assertEquals(0, player().state);
        assertEquals(0, player().grapple.hookX);
        Camera cam = GameCanvas.scene.camera;
        // The view must be centred on the player again, as Camera.follow centres it.
        assertEquals("view back on the player", player().x - cam.viewWidth / 2, cam.translateX);
    }

    // Shot down while steered, the grapple lets go: the player is back to idle and the view too
    @Test
    public void grappleShotDownIsReleased() throws Exception {
        Phone.key(GRAPPLE);
        assertTrue(Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return player().state == 25;
            }
        }, 3000));
        Phone.hold(Phone.RIGHT, 400);
        Grapple g = player().grapple;
        // Damage equal to the grapple's whole health is dealt in one call.
        g.takeDamage((short) g.health);
        assertTrue("released", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return player().state == 0;
            }
        }, 1000));
        Camera cam = GameCanvas.scene.camera;
        assertEquals(player().x - cam.viewWidth / 2, cam.translateX);
    }

    // With no light ahead, action drops a held item beside the player; action again picks it up
    @Test
    public void itemDroppedAndPickedUp() throws Exception {
        // Emptying A and B leaves the player with the two items checked next.
        Phone.key(Phone.FIRE); // empties A and B
        assertTrue(Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return light(0).charges == 0 && player().state == 0;
            }
        }, 4000));
        assertEquals(2, player().itemCount);
        Phone.key(Phone.FIRE);
        assertTrue("dropped", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return player().itemCount == 1 && player().state == 0 && player().pickupTarget != null;
            }
        }, 3000));
        final Entity item = player().pickupTarget;
        // A dropped item is active and lies in layer 67.
        assertTrue(item.active && item.layer == 67);
        Phone.key(Phone.FIRE);
        assertTrue("picked up", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return player().itemCount == 2 && !item.active;
            }
        }, 3000));
    }

    // A catch counts in stats[4] and ends the try; the next try goes on, and reaching the
    // objective scores the catches (versus: kills = stats[4] * 100)
    @Test
    public void catchesCountInTheScore() throws Exception {
        // One point of damage is enough for a catch.
        player().takeDamage((short) 1);
        assertEquals(1, GameCanvas.scene.stats[4]);
        assertTrue("defeat", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return GameCanvas.screen == 18;
            }
        }, 2000));
        // The defeat screen takes no key before a second has passed.
        Thread.sleep(1100);
        Phone.key(Phone.FIRE);
        assertTrue("next try", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return GameCanvas.screen == 2 && player().health > 0;
            }
        }, 2000));
        // The objective lies down-right of the start, and two seconds of down reaches it.
        Phone.hold(Phone.DOWN, 2000);
        assertTrue("objective reached", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                return GameCanvas.screen == 21;
            }
        }, 3000));
        int stats0 = GameCanvas.scene.stats[0];
        // One catch gives kills = 1 * 100.
        assertEquals(GameCanvas.computeScore(stats0, 100, GameCanvas.scene.stats[5]), GameCanvas.scene.stats[1]);
        // The check uses >= because an earlier run may have left a higher best in slot 2.
        assertTrue(SaveData.highScores[2] >= GameCanvas.scene.stats[1]);
    }
}
