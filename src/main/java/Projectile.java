/**
 * A shot (pool 64). It flies in a straight line from where it was launched to its aim point;
 * there it hits the target for stats.damage if the target is still within reach, and ends.
 * A shot with no owner, or with no damage, only flies (e.g. the light of an emptied prop).
 * In time attack, two shots flying at each other's owners clash: scene.spawnAt.
 * A shot that carries an entity is moved by the player (state 33) and does not fly by itself.
 */
public final class Projectile extends Actor
{
    // Flight speed in 1/64 pixels per ms (375 pixels per second)
    private static final int SPEED = 24;
    // Reach around the aim point (a duel shot aims at the hand, up to 47 pixels from the feet),
    // and the clash distance, in pixels
    private static final int HIT_RANGE = 48;
    private static final int CLASH_RANGE = 12;

    public Entity target;
    public Entity owner;
    public ProjectileStats stats;
    public Entity carried;
    // Start point, and the position in 1/64 pixels
    public int homeX, homeY;
    public int posX, posY;
    public int aimX, aimY;

    public Projectile()
    {
        // Layer 64 groups all shots together.
        layer = 64;
    }

    // Fly from (x, y) at target; aim (-1, -1) = the target's position now
    public final void launch(short x, short y, Entity target, Entity owner, ProjectileStats stats, short aimX, short aimY)
    {
        this.x = x;
        this.y = y;
        homeX = x;
        homeY = y;
        // Fixed point in 1/64 pixels, like the aim comparison in update().
        posX = x << 6;
        posY = y << 6;
        this.target = target;
        this.owner = owner;
        this.stats = stats;
        carried = null;

        // (-1, -1) aims at the target's position at launch. A target that moves later is not
        // followed.
        if(aimX == -1 && aimY == -1)
        {
            this.aimX = target.x;
            this.aimY = target.y;
        } else
        {
            this.aimX = aimX;
            this.aimY = aimY;
        }

        direction = directionFor(this.aimX - x, this.aimY - y);
        active = true;
    }

    // Let go of the carried entity
    public final void release()
    {
        carried = null;
    }

    public final void update(int dt)
    {
        // A carried shot neither flies nor clashes; the player moves it.
        if(carried != null)
            return;

        if(clash(dt))
            return;

        int dx = (aimX << 6) - posX;
        int dy = (aimY << 6) - posY;
        int dist = distance(abs(dx), abs(dy));
        // At dt = 16, 24 * 16 = 384, which is 6 pixels this frame.
        int step = SPEED * dt;

        // The division only runs when dist > step, so dist is never 0 there.
        if(dist > step)
        {
            posX += dx * step / dist;
            posY += dy * step / dist;
            x = (short)(posX >> 6);
            y = (short)(posY >> 6);
            return;
        }

        // Arrived: it snaps onto the aim point, deals its damage, then ends.
        x = (short)aimX;
        y = (short)aimY;
        posX = aimX << 6;
        posY = aimY << 6;
        hit();
        active = false;
    }

    // Flying shot: frame 12 of the effect sequence, styled by the stats' kind as the held one
    public final void draw(Camera cam)
    {
        SpriteSet sheet = GameCanvas.spriteSheets[2];
        int flags;

        switch(stats.kind)
        {
            case 3:
                flags = 3;
                break;

            case 4:
            case 5:
                flags = 2;
                break;

            case 6:
            case 8:
                flags = 4;
                break;

            default:
                flags = 0;
                break;
        }

        sheet.drawSequence(0, 12, x - sheet.widths[0], y - sheet.heights[0], flags, cam);
    }

    private void hit()
    {
        short damage = stats.damage;

        // A shot with no owner or no damage, or whose target is gone or already down, only ends.
        if(owner == null || damage <= 0 || target == null || target.health <= 0)
            return;

        // The target may have moved since launch; it is hit only while within HIT_RANGE pixels of
        // the aim point.
        if(distance(abs(target.x - aimX), abs(target.y - aimY)) <= HIT_RANGE)
            target.takeDamage(damage);
    }

    // Time attack: meeting a shot that flies the other way between the same two ends (within
    // the distance both cover in this frame, so fast shots cannot pass each other)
    private boolean clash(int dt)
    {
        if(GameCanvas.scene.gameMode != GameScene.MODE_TIME_ATTACK || owner == null)
            return false;

        Actor[] slots = GameScene.groups[0];
        // (SPEED * dt) >> 5 is both shots' step in pixels: at dt = 16, 384 >> 5 = 12, so reach =
        // 24.
        int reach = CLASH_RANGE + ((SPEED * dt) >> 5);

        for(int i = 0; i < slots.length; i++)
        {
            // Every slot of group 0 is cast to Projectile.
            Projectile other = (Projectile)slots[i];

            // A clashing pair flies between the same two ends: each one's owner is the other's
            // target.
            if(other == this || !other.active || other.carried != null || other.owner != target || other.target != owner)
                continue;

            if(distance(abs(other.x - x), abs(other.y - y)) > reach)
                continue;

            // Both shots end, and the clash is spawned at this shot's position.
            other.active = false;
            active = false;
            GameCanvas.scene.spawnAt(x, y);
            return true;
        }

        return false;
    }
}
