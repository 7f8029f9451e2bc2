/**
 * A drifting spark (pool 66) set loose by a Bonus. It floats in a straight line, bouncing off the
 * view's edges, until it fades after its lifetime. The player and the creature try to catch it
 * (scene.findNearest): it is caught (gone) when it is within reach of the player casting (state
 * 20) or of the creature grabbing (state 6). The round goes on while any is active.
 */
public final class Wanderer extends Actor
{
    private static final int LIFETIME = 6000;
    // Catch distance from the catcher's hands (18 pixels above its feet)
    private static final int REACH = 40;
    private static final int HANDS = 18;

    // Velocity in 1/64 pixels per ms, position in 1/64 pixels
    public int speedX, speedY;
    public int posX, posY;
    public int elapsed;

    public Wanderer()
    {
        layer = 66;
    }

    // Set loose at (x, y) along angle (degrees) with speed in 1/64 pixels per ms
    public final void start(short x, short y, int angle, int speed)
    {
        Point v = new Point();
        GameCanvas.angleVector(angle, v);
        this.x = x;
        this.y = y;
        // Kept in 1/64 pixels so slow speeds still move a little each frame.
        posX = x << 6;
        posY = y << 6;
        speedX = v.x * speed >> 6;
        speedY = v.y * speed >> 6;
        elapsed = 0;
        health = 1;
        active = true;
    }

    /**
     * Within reach of source's hands. range is the caller's frame time: the reach grows by the
     * distance the spark drifts in it, so a fast spark cannot slip past between two frames.
     */
    public final boolean canReach(int range, Entity source)
    {
        // For speedX 64, speedY 0 (1 pixel per ms) and a 16 ms frame, drift is 16, so the reach is
        // 56.
        int drift = (abs(speedX) + abs(speedY)) * range >> 6;
        return distance(abs(x - source.x), abs(y - (source.y - HANDS))) <= REACH + drift;
    }

    public final void update(int dt)
    {
        elapsed += dt;

        // Fading is checked before catching, so an expired spark cannot be caught.
        if(elapsed >= LIFETIME)
        {
            active = false;
            return;
        }

        GameScene scene = GameCanvas.scene;
        Creature rival = scene.player.rival;

        // Catching is tested at the old position, before this frame's move.
        if((scene.player.state == 20 && canReach(dt, scene.player)) || (rival != null && rival.state == 6 && canReach(dt, rival)))
        {
            active = false;
            return;
        }

        Camera cam = scene.camera;
        // x and y are derived from posX and posY. Setting x or y alone is lost on the next update.
        posX += speedX * dt;
        posY += speedY * dt;

        // Bounce off the view's edges (only when heading out, so a spark outside drifts in)
        int px = posX >> 6;
        int py = posY >> 6;

        // Only the direction flips, with no clamp, so a spark may sit outside the view for a
        // frame.
        if((px < cam.translateX && speedX < 0) || (px >= cam.translateX + cam.viewWidth && speedX > 0))
            speedX = -speedX;

        if((py < cam.translateY && speedY < 0) || (py >= cam.translateY + cam.viewHeight && speedY > 0))
            speedY = -speedY;

        x = (short)(posX >> 6);
        y = (short)(posY >> 6);
    }

    // A particle frame of sheet 2 that shrinks as the spark fades
    public final void draw(Camera cam)
    {
        SpriteSet sheet = GameCanvas.spriteSheets[2];
        // Remaining ms / 256: 6000 left gives 23, clamped to 12. The spark stays at frame 12 until
        // 3072 ms are left, and reaches frame 0 in the last 256 ms.
        int frame = (LIFETIME - elapsed) >> 8;

        if(frame > 12)
            frame = 12;

        // Centred using frame 1's size, drawn with transform 2.
        sheet.drawSequence(1, frame, x - (sheet.widths[1] >> 1), y - (sheet.heights[1] >> 1), 2, cam);
    }
}
