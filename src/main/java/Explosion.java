import javax.microedition.lcdui.Graphics;

/**
 * A burst (pool 65): a puff (sheet 2, sequence 1, drawn with the stats' effect as its style) and
 * a ring of sparks that grows from one radius to another over a time window, changing colour
 * per third. Drawn in the overlay pass; ends after the window.
 */
public final class Explosion extends Actor
{
    // Puff: one frame per 40 ms, 13 frames
    private static final int PUFF_FRAME_TIME = 40;
    private static final int PUFF_FRAMES = 13;

    public int effect;
    public int elapsed;
    // Ring radius in 1/16 pixels from startRadius to endRadius during [startTime, endTime) ms
    public int startRadius, endRadius, startTime, endTime;
    // Degrees between sparks
    public int angleStep;
    // Spark colours (RGB555) for the first, second and last third
    public int color1, color2, color3;

    public Explosion()
    {
        // Set in the constructor rather than in start, so a reused slot keeps its pool number.
        layer = 65;
    }

    // Start at (x, y) with the default motion: a small white-yellow-red ring over 400 ms
    public final void start(short x, short y, int effect)
    {
        this.x = x;
        this.y = y;
        this.effect = effect;
        elapsed = 0;
        // Radius 0 to 320 sixteenths (20 pixels) over 0-400 ms, with a spark every 45 degrees (8
        // sparks).
        setMotion(0, 320, 0, 400, 45, 32767, 32736, 31744);
        active = true;
    }

    public final void setMotion(int startRadius, int endRadius, int startTime, int endTime, int angleStep, int color1, int color2, int color3)
    {
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        this.startTime = startTime;
        // endTime is kept above startTime, so the span in drawOverlay is never zero.
        this.endTime = endTime > startTime ? endTime : startTime + 1;
        // A step of 0 or less would never end the spark loop, so it becomes 45.
        this.angleStep = angleStep > 0 ? angleStep : 45;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
    }

    public final void update(int dt)
    {
        elapsed += dt;

        // Stays active until both the ring window and the 520 ms puff (13 × 40) are over.
        if(elapsed >= endTime && elapsed >= PUFF_FRAME_TIME * PUFF_FRAMES)
            active = false;
    }

    // Nothing in the sorted pass; everything is drawn on top
    public final void draw(Camera cam)
    {
    }

    public final void drawOverlay(Camera cam)
    {
        int frame = elapsed / PUFF_FRAME_TIME;

        if(frame < PUFF_FRAMES)
        {
            SpriteSet sheet = GameCanvas.spriteSheets[2];
            sheet.drawSequence(1, frame, x - (sheet.widths[1] >> 1), y - (sheet.heights[1] >> 1), effect, cam);
        }

        if(elapsed < startTime || elapsed >= endTime)
            return;

        int span = endTime - startTime;
        int t = elapsed - startTime;
        // Linear growth: at t 200 of 400, 0 to 320 gives 160 (10 pixels).
        int radius = startRadius + (endRadius - startRadius) * t / span;
        // Thirds are found through t * 3, without a division: a span of 400 switches colour at t
        // 134 and t 267.
        int color = t * 3 < span ? color1 : (t * 3 < span * 2 ? color2 : color3);
        Graphics g = GameCanvas.graphics;
        int r = color >> 10 & 31;
        int gr = color >> 5 & 31;
        int b = color & 31;
        g.setColor(r << 3 | r >> 2, gr << 3 | gr >> 2, b << 3 | b >> 2);
        Point v = new Point();
        int cx = x - cam.translateX;
        int cy = y - cam.translateY;

        for(int angle = 0; angle < 360; angle += angleStep)
        {
            // angleVector gives the direction times 64; the radius is in 1/16 pixels
            GameCanvas.angleVector(angle, v);
            // v is ×64 and the radius ×16, so >> 10 gives pixels: 64 * 320 >> 10 = 20.
            g.fillRect(cx + (v.x * radius >> 10) - 1, cy + (v.y * radius >> 10) - 1, 2, 2);
        }
    }
}
