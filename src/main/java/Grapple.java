/**
 * The player's remote (one per player, not pooled): launched from a point, it flies to the
 * player (state 23), is then steered by the direction keys while a line ties it to the player's
 * hand (state 25), and can be sent off (state 32). It hovers 56 pixels above its ground point;
 * creeps chase and shoot it. When shot down the player lets go (state 24).
 */
public final class Grapple extends Entity
{
    // Flight speed in 1/64 pixels per ms when sent to a point, and when steered
    private static final int HOOK_SPEED = 24;
    private static final int ROPE_SPEED = 8;
    private static final int MAX_HEALTH = 3;
    // Height above the ground point; margin around the view that still counts as in reach
    public static final int HOVER = 56;
    private static final int MARGIN = 32;
    private static final int SIZE = 8;

    // Position in 1/64 pixels (x, y = the same in pixels)
    public int hookX, hookY;
    // Hover bob clock
    public int timer;

    /**
     * One remote per player, created once; reset() and launch() reinitialise it in place.
     */
    public Grapple()
    {
    }

    public final void reset()
    {
        x = 0;
        y = 0;
        hookX = 0;
        hookY = 0;
        timer = 0;
        health = MAX_HEALTH;
    }

    // Fire from (x, y): the remote starts there
    public final void launch(int x, int y)
    {
        // Fixed point in 1/64 pixels: launching from x = 100 gives hookX = 6400.
        hookX = x << 6;
        hookY = y << 6;
        this.x = (short)x;
        this.y = (short)y;
        timer = 0;
        health = MAX_HEALTH;
    }

    // Move toward (x64, y64); true once there
    public final boolean updateHook(int dt, int x64, int y64)
    {
        int dx = x64 - hookX;
        int dy = y64 - hookY;
        int dist = distance(abs(dx), abs(dy));
        // Distance covered this frame: at dt = 16, 24 * 16 = 384, which is 6 pixels.
        int step = HOOK_SPEED * dt;
        // Within one step it snaps onto the target so it never overshoots. The division below only
        // runs when dist > step, so dist is never 0 there.
        boolean done = dist <= step;

        if(done)
        {
            hookX = x64;
            hookY = y64;
        } else
        {
            hookX += dx * step / dist;
            hookY += dy * step / dist;
        }

        // At the target already (dx = dy = 0), the last facing is kept.
        if(dx != 0 || dy != 0)
            direction = directionFor(dx, dy);

        place();
        return done;
    }

    // Still usable: inside the view, with a margin
    public final boolean canReach(Camera cam)
    {
        return x >= cam.translateX - MARGIN && y >= cam.translateY - MARGIN
                && x < cam.translateX + cam.viewWidth + MARGIN && y < cam.translateY + cam.viewHeight + MARGIN;
    }

    // No key: hover in place (a one-pixel bob); the view follows the remote
    public final void updateIdle(int dt)
    {
        timer += dt;
        place();
        GameCanvas.scene.camera.follow(this, false);
    }

    /**
     * Steer along (vx, vy), a direction times 64. pull moves it (unless its ground point would
     * cross a wall); without pull it only turns. The view follows the remote.
     */
    public final void updateRope(int dt, int vx, int vy, boolean pull)
    {
        timer += dt;
        direction = directionFor(vx, vy);

        if(pull && health > 0)
        {
            // vx is a direction times 64, hence the / 64: vx = 64 at dt = 16 moves 8 * 16 = 128,
            // which is 2 pixels.
            int nx = hookX + vx * ROPE_SPEED * dt / 64;
            int ny = hookY + vy * ROPE_SPEED * dt / 64;

            // The wall test runs on the ground point, HOVER pixels below the remote, from where it
            // is now to where it would be. A blocked move leaves it in place, but the facing has
            // already turned.
            if(GameCanvas.scene.isFree(x, y + HOVER, nx >> 6, (ny >> 6) + HOVER, (byte)0))
            {
                hookX = nx;
                hookY = ny;
            }
        }

        place();
        GameCanvas.scene.camera.follow(this, false);
    }

    // Shot down while steered: the player lets go
    public final void takeDamage(short amount)
    {
        super.takeDamage(amount);
        PlayerEntity p = GameCanvas.scene.player;

        // Only the remote's final hit while the player steers (state 25) makes him let go.
        if(health == 0 && p.state == 25)
            p.state = 24;
    }

    // Hit box around the body
    public final void getBounds(Rect r)
    {
        r.left = (short)(x - SIZE);
        r.top = (short)(y - SIZE);
        r.right = (short)(x + SIZE);
        r.bottom = (short)(y + SIZE);
    }

    // Behind the player: the line from the player's hand to the remote
    public final void drawBack(Camera cam)
    {
        PlayerEntity p = GameCanvas.scene.player;
        GameCanvas.graphics.setColor(206, 185, 156);
        // The line starts at the player's hand (his offset from the feet), in screen coordinates.
        GameCanvas.graphics.drawLine(p.x + p.offX - cam.translateX, p.y + p.offY - cam.translateY, x - cam.translateX, y - cam.translateY);
    }

    // In front of the player: the remote itself
    public final void drawFront(Camera cam)
    {
        SpriteSet sheet = GameCanvas.spriteSheets[2];
        sheet.drawSequence(1, 15, x - (sheet.widths[1] >> 1), y - (sheet.heights[1] >> 1), 0, cam);
    }

    private void place()
    {
        x = (short)(hookX >> 6);
        // The bob adds 1 pixel during every other 256 ms: timer 300 gives +1, timer 600 gives +0.
        y = (short)((hookY >> 6) + ((timer >> 8) & 1));
    }
}
