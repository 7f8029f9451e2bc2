import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level stream, the tables and records, sprites, camera, texts and messages. */
public class ResourcesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    /** l0.bin loads through GameScene.loadLevel; render shows its tiles, the player and a queued message. */
    @Test
    public void levelLoadsAndRendersWithAMessage() throws Exception {
        // The l0.bin header is read here with a plain stream, apart from the game's loader. The
        // first two shorts are skipped, then come the back colour and the tile count.
        DataInputStream in = new DataInputStream(ResourcesTest.class.getResourceAsStream("/l0.bin"));
        in.readShort();
        in.readShort();
        // The top bit is masked off and the value moved to the high half. For example, 0x8421
        // becomes 0x04210000, which is the form GameScene.backColor is expected to hold.
        int back = (in.readShort() & 0x7fff) << 16;
        short tiles = in.readShort();
        in.close();

        Phone.menuStart(0);
        assertTrue("stage 0 did not start", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                // The scene is compared by reference, so it must be the campaign scene object
                // itself.
                return GameCanvas.screen == 2 && GameCanvas.scene == GameCanvas.campaignScene;
            }
        }, 5000));
        final GameScene s = GameCanvas.scene;
        assertEquals(back, GameScene.backColor);
        assertEquals(tiles, s.entryCount);
        // The player is expected to be the first entity of layer 0.
        assertTrue(s.player == s.layers[0][0]);

        // tiles come through the scroll buffer (RGB555), the player straight from its sheet
        SpriteSet sheet = GameCanvas.spriteSheets[0];
        // The low byte of the first tile entry is taken as the frame index into sheet 0.
        int f = s.tileData[0] & 255;
        // This samples the centre of frame f, which begins at offsets[f] within the sheet image.
        final int tile = quantise(pixel(sheet.image, sheet.offsets[f] + sheet.widths[f] / 2, sheet.heights[f] / 2));
        SpriteSet body = s.player.type.source;
        final int player = pixel(body.image, body.offsets[1] + body.widths[1] / 2, body.heights[1] / 2) & 0xffffff;
        assertTrue("no tiles or no player on screen", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                int[] px = screen();
                // Pixel counts are used, not positions, so the check holds wherever the camera
                // stands.
                return count(px, tile) > 100 && count(px, player) > 50;
            }
        }, 3000));

        // the stage-0 hint of a first pickup queues message 422 as a bottom bar (mode 4)
        s.triggerEvent(1);
        assertTrue("no message bar", Phone.waitUntil(new Phone.Check() {
            public boolean ok() {
                int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
                int[] bar = new int[w * 47];
                // This reads a strip 47 rows high starting 59 rows above the bottom. Its pixel (1,
                // 1) must be black, and the strip must hold some white text.
                GameCanvas.buffer.getRGB(bar, 0, w, 0, h - 59, w, 47);
                return (bar[w + 1] & 0xffffff) == 0 && count(bar, 0xffffff) > 20;
            }
        }, 3000));
    }

    /**
     * Def records (t50), stat records (t90), a creature's tuning table (t58) and event data (t69),
     * each compared with the shipped file read apart from the game's reader.
     */
    @Test
    public void tablesFillTheirRecords() throws Exception {
        SpriteDefinition creep = GameCanvas.getInfo(1, 12);
        // The same arguments must give the same instance.
        assertTrue(creep == GameCanvas.getInfo(1, 12));
        assertEquals(value("t50", 16, 0), creep.maxHealth);
        assertEquals(value("t50", 16, 1), creep.sightRange);
        assertEquals(value("t50", 16, 7), creep.hitDamage);
        // Field 8 is a flag, so any value other than 0 reads as true.
        assertEquals(value("t50", 16, 8) != 0, creep.ignoresBlocking);
        assertEquals(value("t50", 16, 9), creep.grabChance);
        assertEquals(value("t50", 4, 8) != 0, GameCanvas.getInfo(1, 0).ignoresBlocking);

        ProjectileStats bolt = GameCanvas.statsFor(1);
        assertEquals(value("t90", 2, 0), bolt.holdTime);
        assertEquals(value("t90", 2, 1), bolt.damage);
        assertEquals(value("t90", 2, 3), bolt.bottom);

        Creature c = new Creature((short) 0, (short) 0, (byte) 0);
        c.type = GameCanvas.getInfo(6, 1);
        // the layout of variant 1 leaves the player's idle (sheet 3, slot 0) looping
        GameCanvas.animationsForSheet3[0].looping = true;
        new SpriteDefinition(6, 1, 29);
        assertTrue(GameCanvas.animationsForSheet3[0].looping);
        c.loadTuning();
        assertEquals(value("t58", 1, 0), c.attackSteps.length);
        assertEquals(value("t58", 2, c.attackSteps.length - 1), c.attackSteps[c.attackSteps.length - 1]);
        assertEquals(value("t58", 4, 11), c.weaponIds[11]);
        assertEquals(value("t58", 6, 1), c.throwKinds[1]);
        assertEquals(value("t58", 7, 0), c.duration);
        assertEquals(value("t58", 15, 0), c.chance7);

        GameScene event = new GameScene();
        // loadData is private, so it is reached through reflection.
        Method load = GameScene.class.getDeclaredMethod("loadData", int.class);
        load.setAccessible(true);
        load.invoke(event, Integer.valueOf(69));
        assertEquals(value("t69", 1, 0), event.loadedValue);
        assertEquals(value("t69", 2, 0), event.textChars.length);
        assertEquals(value("t69", 3, 1), event.textChars[1]);
        int n = event.textChars.length;
        int last = value("t69", 4, 3 * n) << 10 | value("t69", 4, 3 * n + 1) << 5 | value("t69", 4, 3 * n + 2);
        assertEquals(last, event.palette[n]);
    }

    /** Signs, spaces, empty fields, trailing junk and true/false in a record; a missing level. */
    @Test
    public void malformedFieldsAndMissingFiles() {
        // The header line is skipped. The first record has a sign, a leading space, trailing junk
        // ("7x" reads 7), an empty field (reads 0) and true; the second has false.
        byte[] t = ("h\nr0,-5, 12,7x,,0,0,0,3,true,-1\nr1,1,2,3,4,5,6,7,8,false,9\n").getBytes();
        // The test relies on these bytes being read as the records while openName is t50.txt.
        GameCanvas.data = t;
        GameCanvas.dataLength = t.length;
        GameCanvas.openName = "t50.txt";
        try {
            SpriteDefinition a = new SpriteDefinition(13, 0, 0);
            assertEquals(-5, a.maxHealth);
            assertEquals(12, a.sightRange);
            assertEquals(7, a.meleeRange);
            assertEquals(0, a.chaseTime);
            assertEquals(3, a.hitDamage);
            assertTrue(a.ignoresBlocking);
            assertEquals(-1, a.grabChance);
            // The third argument picks the record: 0 is r0, 1 is r1.
            SpriteDefinition b = new SpriteDefinition(13, 1, 1);
            assertFalse(b.ignoresBlocking);
            assertEquals(9, b.grabChance);
        } finally {
            // This is reset even on failure, so later loads are not served these bytes.
            GameCanvas.openName = null;
        }
        try {
            GameCanvas.openResource("l99.bin");
            fail("a missing level opened");
        } catch (RuntimeException e) {
            // The message must name the missing file.
            assertTrue(e.getMessage().indexOf("l99.bin") >= 0);
        }
    }

    /** follow(e, false) eases to exactly e minus half the view, unclamped; snap jumps at once. */
    @Test
    public void cameraFollowEndsCentred() {
        Camera cam = new Camera();
        cam.viewWidth = 176;
        cam.viewHeight = 220;
        cam.reset();
        Entity e = new Entity((short) 10, (short) 300, (byte) 0, (byte) 1);
        // A 176 x 220 view has halves of 88 and 110.
        cam.follow(e, false);
        cam.update(50);
        // One step must not arrive yet, which shows the camera eases rather than jumps.
        assertTrue(cam.translateX != 10 - 88);
        // 200 steps of 50 ms are enough for the easing to settle exactly.
        for (int i = 0; i < 200; i++) {
            cam.update(50);
        }
        // 10 - 88 is negative, so no clamp at 0 is applied.
        assertEquals(10 - 88, cam.translateX);
        assertEquals(300 - 110, cam.translateY);
        cam.follow(new Entity((short) 500, (short) 40, (byte) 0, (byte) 1), true);
        assertEquals(500 - 88, cam.translateX);
        assertEquals(40 - 110, cam.translateY);
    }

    /**
     * Sheets and text drawn on an Image: SpriteSet.draw in world and screen space, the scroll-buffer
     * pass (beginDraw, setRegion, layers, composite, drawRGB), and a wrapped text by id.
     */
    @Test
    public void drawingOnAnImage() throws Exception {
        stopLoop();
        try {
            Image img = Image.createImage(60, 60);
            GameCanvas.graphics = img.getGraphics();
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 60, 60);
            SpriteSet tiles = GameCanvas.spriteSheets[0];
            SpriteSet other = GameCanvas.spriteSheets[1];
            int tile = pixel(tiles.image, 8, 8) & 0xffffff;
            Camera cam = new Camera();
            cam.translateX = 100;
            cam.translateY = 50;
            // The camera at (100, 50) puts world (105, 56) at screen (5, 6), so frame pixel (8, 8)
            // lands at (13, 14).
            tiles.draw(0, 105, 56, 0, cam, 0);
            assertEquals(tile, pixel(img, 5 + 8, 6 + 8) & 0xffffff);
            // (4, 5) lies just outside the frame's corner and must stay black.
            assertEquals(0, pixel(img, 4, 5) & 0xffffff);
            // The true argument draws in screen space, so the camera offset is ignored: (30, 40) +
            // (8, 8) = (38, 48).
            tiles.draw(0, 30, 40, 0, cam, true, 0);
            assertEquals(tile, pixel(img, 38, 48) & 0xffffff);

            // region 20 x 10 at world (200, 300): a tile at layer 1, then a sheet-1 frame at layer 0
            // over it, which stays under the tile
            cam.beginDraw();
            cam.setRegion((short) 200, (short) 300, (short) 20, (short) 10, (short) 0, (short) 0);
            // This clears the 20 x 10 = 200 pixels of the region.
            for (int i = 0; i < 200; i++) {
                SpriteSet.pixels[i] = 0;
            }
            // The value is RGB555 (1, 2, 3) in the high half; widened it is 0x08, 0x10, 0x18,
            // which is 0x081018.
            SpriteSet.clearColor = (1 << 10 | 2 << 5 | 3) << 16;
            tiles.draw(0, 210, 302, 0, cam, 1);
            // Region origin (200, 300) puts this frame at (4, 0), so image pixel (6, 5) is frame
            // pixel (2, 5).
            other.draw(0, 204, 300, 0, cam, 0);
            SpriteSet.composite(20, 10);
            cam.endDraw();
            GameCanvas.graphics.drawRGB(SpriteSet.pixels, 0, 20, 0, 0, 20, 10, false);
            // Pixel (0, 0) is covered by neither draw, so it shows the clear colour.
            assertEquals(0x081018, pixel(img, 0, 0) & 0xffffff);
            assertEquals(quantise(tile), pixel(img, 13, 5) & 0xffffff);
            assertEquals(quantise(pixel(other.image, 2, 5)), pixel(img, 6, 5) & 0xffffff);

            // text 107 wrapped to 50 pixels takes several lines of white text
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 60, 60);
            GameCanvas.setFont((byte) 0, 0);
            GameCanvas.setTextColor(0);
            // The wrapped height is left in GameCanvas.textHeight.
            GameCanvas.measureText(107, (byte) 0, 50);
            int lineHeight = GameCanvas.font.getHeight();
            assertTrue(GameCanvas.textHeight >= 3 * lineHeight);
            GameCanvas.drawText(107, 0, 0, (byte) 0, cam, 50);
            int[] second = new int[60 * lineHeight];
            // The band of the second line must hold white text.
            img.getRGB(second, 0, 60, 0, lineHeight, 60, lineHeight);
            assertTrue(count(second, 0xffffff) > 10);
            int[] right = new int[10 * 60];
            // Columns 50 to 59 lie past the wrap width and must hold no white.
            img.getRGB(right, 0, 10, 50, 0, 10, 60);
            assertEquals(0, count(right, 0xffffff));
        } finally {
            startLoop();
        }
    }

    // ------------------------------------------------------------------ helpers

    // value k of line n (0 = the header) of table t<id>.txt, read with java.io
    private static int value(String table, int n, int k) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(
                ResourcesTest.class.getResourceAsStream("/" + table + ".txt")));
        String line = null;
        for (int i = 0; i <= n; i++) {
            line = r.readLine();
        }
        r.close();
        // The + 1 skips field 0, the record name such as "r0". Values must be plain integers, or
        // parseInt throws.
        return Integer.parseInt(line.split(",")[k + 1].trim());
    }

    private static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    // the colour a pixel gets through the RGB555 scroll buffer
    private static int quantise(int c) {
        // This keeps the top 5 bits of each 8-bit channel.
        int r = c >> 19 & 31, g = c >> 11 & 31, b = c >> 3 & 31;
        // Each channel is widened back by repeating its top 3 bits below. For example, 0x80 gives
        // 16, which becomes 132, and 0xff stays 255.
        return (r << 3 | r >> 2) << 16 | (g << 3 | g >> 2) << 8 | (b << 3 | b >> 2);
    }

    private static int[] screen() {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        int[] px = new int[w * h];
        GameCanvas.buffer.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    private static int count(int[] px, int rgb) {
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            // Alpha is ignored.
            if ((px[i] & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }

    // the game loop draws into GameCanvas.graphics: hold it still (its own pause flag) while a
    // test draws there; the frame in progress ends within the wait
    private static void stopLoop() throws Exception {
        GameCanvas.paused = true;
        Thread.sleep(200);
    }

    private static void startLoop() {
        // The graphics go back to the buffer before the loop resumes; otherwise it would draw on
        // the test's image.
        GameCanvas.graphics = GameCanvas.buffer.getGraphics();
        GameCanvas.paused = false;
    }
}
