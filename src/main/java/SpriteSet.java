import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite sheet: /s<i>.png, a horizontal strip of frames laid left to right, and /s<i>.txt,
 * read with GameCanvas's table reader. The .txt layout (',' separated, '\n' line ends):
 *   line 0        header (ignored)
 *   n,N           frame count
 *   w,w0..wN-1    frame widths
 *   h,h0..hN-1    frame heights
 *   a,M           animation count (0 for plain sheets)
 *   then per animation: a line "m,F" (frame count), then F lines
 *   f,K,image,dx,dy,flags,...   K parts of 4 values (see Animation)
 * Frames are drawn with x, y as the top-left corner. flags is a Sprite.TRANS_* value: 0 none,
 * 1 vertical mirror, 2 horizontal mirror, 3 both, 4-7 the rotations. A transformed frame stays in
 * the same box (as Graphics.drawRegion with TOP | LEFT).
 */
public final class SpriteSet {
    // Background for untouched buffer pixels, RGB555 << 16
    public static int clearColor;
    // Software buffer for one region (stride = region width). Buffer pixels hold RGB555 << 16,
    // bit 15 set when written, bits 0-2 the layer; 0 = untouched.
    public static int[] pixels = new int[4840];

    // Largest .txt read
    private static final int TEXT_SIZE = 8192;

    public short[] widths, heights;
    public int frameCount;
    // x of each frame in the strip
    public short[] offsets;
    public Image image;
    // Strip pixels in buffer format (0 = transparent), made on the first buffered draw
    public int[] data;
    public Animation[] animations;

    // Load sheet i
    public SpriteSet(int index) {
        GameCanvas.openFile("/s" + index + ".txt", TEXT_SIZE);
        frameCount = firstValue();
        widths = new short[frameCount];
        heights = new short[frameCount];
        offsets = new short[frameCount];
        firstField();
        int x = 0;
        for (int i = 0; i < frameCount; i++) {
            widths[i] = (short)nextValue();
            // Offsets are running sums of the widths: widths 8, 12, 10 give offsets 0, 8, 20.
            offsets[i] = (short)x;
            x += widths[i];
        }
        firstField();
        for (int i = 0; i < frameCount; i++) {
            heights[i] = (short)nextValue();
        }
        int count = firstValue();
        animations = new Animation[count];
        for (int a = 0; a < count; a++) {
            int frames = firstValue();
            Animation anim = animations[a] = new Animation(frames);
            for (int f = 0; f < frames; f++) {
                int parts = firstValue();
                anim.partCounts[f] = parts;
                anim.frames[f] = new int[parts];
                for (int p = 0; p < parts; p++) {
                    int image = nextValue();
                    int dx = nextValue();
                    int dy = nextValue();
                    // Java evaluates arguments left to right, so this inline read is the fourth
                    // value of the part, its flags.
                    anim.frames[f][p] = Animation.part(image, dx, dy, nextValue());
                }
            }
        }
        try {
            image = Image.createImage("/s" + index + ".png");
        } catch (IOException e) {
            // A missing strip stops loading, with the file name as the message.
            throw new RuntimeException("s" + index + ".png");
        }
    }

    // Step to the first value of the next line
    private static void firstField() {
        GameCanvas.nextLine();
        GameCanvas.skipField();
    }

    private static int firstValue() {
        firstField();
        return nextValue();
    }

    // Step to the next value of the line and parse it
    private static int nextValue() {
        GameCanvas.skipField();
        return GameCanvas.parseShort(GameCanvas.dataReader);
    }

    // Load every sheet and publish the animation tables
    public static void loadAll() {
        SpriteSet[] s = GameCanvas.spriteSheets = new SpriteSet[24];
        for (int i = 0; i < 24; i++) {
            // sheet 11 is used by nothing
            if (i != 11) {
                s[i] = new SpriteSet(i);
            }
        }
        GameCanvas.animationsForSheet3 = s[3].animations;
        GameCanvas.animationsForSheet4 = s[4].animations;
        GameCanvas.animationsForSheet5 = s[5].animations;
        GameCanvas.animationsForSheet6 = s[6].animations;
        GameCanvas.animationsForSheet7 = s[7].animations;
        GameCanvas.animationsForSheet8 = s[8].animations;
        GameCanvas.animationsForSheet10 = s[10].animations;
        GameCanvas.animationsForSheet12 = s[12].animations;
        GameCanvas.animationsForSheet13 = s[13].animations;
        GameCanvas.animationsForSheet14 = s[14].animations;
        GameCanvas.animationsForSheet15 = s[15].animations;
        GameCanvas.animationsForSheet16 = s[16].animations;
        GameCanvas.animationsForSheet17 = s[17].animations;
        GameCanvas.animationsForSheet18 = s[18].animations;
        GameCanvas.animationsForSheet19 = s[19].animations;
        GameCanvas.animationsForSheet20 = s[20].animations;
        GameCanvas.animationsForSheet23 = s[23].animations;
    }

    // Fill untouched pixels with clearColor and turn RGB555 << 16 into 0xRRGGBB for drawRGB
    public static void composite(int w, int h) {
        int[] px = pixels;
        int clear = clearColor;
        // w * h must not exceed pixels.length (4840), or this overruns the buffer.
        for (int i = w * h - 1; i >= 0; i--) {
            int p = px[i];
            // An untouched pixel takes clearColor, so clearColor must be in the same RGB555 << 16
            // format.
            if (p == 0) {
                p = clear;
            }
            // Red is bits 26-30, green 21-25, blue 16-20. Bit 15 and the layer bits are dropped
            // here.
            int r = p >> 26 & 31;
            int g = p >> 21 & 31;
            int b = p >> 16 & 31;
            // 5 bits widen to 8 by repeating the top bits: 31 becomes 255, 16 becomes 128 | 4 =
            // 132.
            px[i] = (r << 3 | r >> 2) << 16 | (g << 3 | g >> 2) << 8 | (b << 3 | b >> 2);
        }
    }

    // World-space draw
    public void draw(int frame, int x, int y, int flags, Camera c, int layer) {
        draw(frame, x, y, flags, c, false, layer);
    }

    // Draw a frame with its top-left at (x, y): world coordinates, or screen coordinates when
    // screenSpace. In the buffer pass the layer orders pixels: a pixel is only covered by a draw
    // of the same or a higher layer.
    public void draw(int frame, int x, int y, int flags, Camera c, boolean screenSpace, int layer) {
        // An out-of-range or empty frame draws nothing, in both paths.
        if (frame < 0 || frame >= frameCount || widths[frame] <= 0 || heights[frame] <= 0) {
            return;
        }
        // Only the three transform bits are kept, so higher flag bits never reach drawRegion or
        // blit.
        flags &= 7;
        if (c != null && c.buffered) {
            if (screenSpace) {
                // Screen coordinates are turned into world coordinates first, because the region
                // offset is in world space.
                x += c.translateX;
                y += c.translateY;
            }
            blit(frame, x - c.regionX, y - c.regionY, flags, c.regionWidth, c.regionHeight, layer & 7);
            return;
        }
        if (c != null && !screenSpace) {
            x -= c.translateX;
            y -= c.translateY;
        }
        GameCanvas.graphics.drawRegion(image, offsets[frame], 0, widths[frame], heights[frame], flags,
                x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draw frame `frame` of this sheet's animation `anim` (world space)
    public void drawSequence(int anim, int frame, int x, int y, int flags, Camera c) {
        // An unknown animation index draws nothing.
        if (anim >= 0 && anim < animations.length) {
            drawFrame(animations[anim], frame, x, y, flags, c);
        }
    }

    // Draw one frame of an animation: each part at anchor + (dx, dy), last part first. With flags
    // the whole frame is transformed inside its bounding box, parts' own flags combined.
    public void drawFrame(Animation anim, int frame, int x, int y, int flags, Camera c) {
        if (anim == null || frame < 0 || frame >= anim.frames.length) {
            return;
        }
        int[] parts = anim.frames[frame];
        int count = anim.partCounts[frame];
        flags &= 7;
        int minX = 0, minY = 0, maxX = 0, maxY = 0;
        // The box is only needed when the whole frame is transformed. With flags 0 it stays 0 and
        // is unused.
        if (flags != 0) {
            // bounding box of the frame
            minX = minY = 32767;
            maxX = maxY = -32768;
            for (int i = 0; i < count; i++) {
                int p = parts[i];
                int image = p & 0xff;
                int dx = (byte)(p >> 8);
                int dy = (byte)(p >> 16);
                boolean swap = (p >> 24 & 4) != 0;
                // A rotated part takes its frame's height as width and its width as height.
                int w = swap ? heights[image] : widths[image];
                int h = swap ? widths[image] : heights[image];
                minX = Math.min(minX, dx);
                minY = Math.min(minY, dy);
                maxX = Math.max(maxX, dx + w);
                maxY = Math.max(maxY, dy + h);
            }
        }
        int boxW = maxX - minX;
        int boxH = maxY - minY;
        // Parts are drawn last to first, so part 0 lands on top (in the buffer an equal layer
        // overwrites).
        for (int i = count - 1; i >= 0; i--) {
            int p = parts[i];
            int image = p & 0xff;
            int dx = (byte)(p >> 8);
            int dy = (byte)(p >> 16);
            int partFlags = p >> 24 & 7;
            if (flags == 0) {
                draw(image, x + dx, y + dy, partFlags, c, false, 0);
                continue;
            }
            boolean swap = (partFlags & 4) != 0;
            int w = swap ? heights[image] : widths[image];
            int h = swap ? widths[image] : heights[image];
            int u = dx - minX;
            int v = dy - minY;
            // Mirror inside the box: with boxW 30, u 0 and w 10, u becomes 20.
            if ((flags & 2) != 0) {
                u = boxW - u - w;
            }
            if ((flags & 1) != 0) {
                v = boxH - v - h;
            }
            // Rotation swaps the box coordinates after both mirrors are applied.
            if ((flags & 4) != 0) {
                int t = u;
                u = v;
                v = t;
            }
            // minX and minY add the box origin back, since u and v are box-relative.
            draw(image, x + minX + u, y + minY + v, compose(flags, partFlags), c, false, 0);
        }
    }

    // Transform `inner` followed by transform `outer`, as one Sprite.TRANS_* value
    private static int compose(int outer, int inner) {
        int mirror = outer & 3;
        if (inner >= 4) {
            // When the inner transform swaps axes, the outer's two mirror bits exchange roles:
            // outer 1 with inner 4 gives 6.
            mirror = (mirror & 1) << 1 | mirror >> 1;
        }
        return ((outer ^ inner) & 4) | ((inner & 3) ^ mirror);
    }

    // Software draw into pixels: (bx, by) is the top-left relative to the region
    private void blit(int frame, int bx, int by, int flags, int rw, int rh, int layer) {
        if (data == null) {
            // Built on the first buffered draw only. Sheets drawn only through drawRegion never
            // make this copy.
            loadPixels();
        }
        int w = widths[frame];
        int h = heights[frame];
        // Values 4-7 swap axes, so the drawn box is h wide and w high.
        boolean swap = flags >= 4;
        boolean flipX = (flags & 2) != 0;
        boolean flipY = (flags & 1) != 0;
        int dw = swap ? h : w;
        int dh = swap ? w : h;
        // Clip the drawn box to the region. Nothing outside 0..rw, 0..rh is written.
        int x0 = Math.max(bx, 0);
        int y0 = Math.max(by, 0);
        int x1 = Math.min(bx + dw, rw);
        int y1 = Math.min(by + dh, rh);
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        int[] px = pixels;
        int[] src = data;
        // The stride is the whole strip's width, and base selects this frame's column.
        int stride = image.getWidth();
        int base = offsets[frame];
        for (int ty = y0; ty < y1; ty++) {
            int row = ty * rw;
            for (int tx = x0; tx < x1; tx++) {
                // destination point -> source point
                int u = tx - bx;
                int v = ty - by;
                if (swap) {
                    int t = u;
                    u = v;
                    v = t;
                }
                if (flipX) {
                    u = w - 1 - u;
                }
                if (flipY) {
                    v = h - 1 - v;
                }
                int p = src[v * stride + base + u];
                if (p != 0) {
                    int old = px[row + tx];
                    // Untouched pixels are always written. An equal layer overwrites, so among
                    // equal layers the later draw wins.
                    if (old == 0 || (old & 7) <= layer) {
                        // Strip pixels have bits 0-2 clear, so OR-ing in the layer keeps the
                        // colour intact.
                        px[row + tx] = p | layer;
                    }
                }
            }
        }
    }

    // Read the strip once and keep it as RGB555 << 16 | 0x8000, 0 where mostly transparent
    private void loadPixels() {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // Alpha below 128 counts as transparent; anything else is fully opaque.
            if ((c >>> 24) < 128) {
                argb[i] = 0;
            } else {
                // Keeps the top 5 bits of each channel. 0x8000 keeps an opaque black pixel from
                // reading as 0, which means transparent.
                argb[i] = ((c >> 19 & 31) << 10 | (c >> 11 & 31) << 5 | (c >> 3 & 31)) << 16 | 0x8000;
            }
        }
        data = argb;
    }
}
