/**
 * Scene object with a definition, an animation and links. Subclasses override the methods below
 * (as final); the defaults here are what plain objects (pool items, shapes, tile sprites) need.
 *
 * Facing (direction): 0 right, 1 left, 2 up, 3 down. Animations come in triples by facing
 * (side, up, down; left is the side one mirrored), see getAnimBase.
 */
public class Entity extends Character
{
    // Length of one animation frame in ms
    public static final int FRAME_TIME = 100;

    public SpriteDefinition type;
    public int health;
    public byte direction, initialDirection;
    public short spawnX, spawnY;
    public int initialState;
    // Links to other layer objects: (id & 0xffff) >> 12 = layer, id & 0xfff = index; null = none
    public short[] linkIds;
    public boolean active;
    public boolean targetable = true;
    // Current animation in type.slots (255 = none) and its current frame
    public int animIndex = 255;
    public int currentFrame;
    // Position change over the last frame (see updateVelocity)
    public int velX, velY;

    // Time spent in the current frame; the animation has played through once
    private int animTime;
    private boolean animDone;
    private short lastX, lastY;

    public Entity()
    {
    }

    public Entity(short x, short y, byte dir, byte layer)
    {
        this.x = x;
        this.y = y;
        spawnX = x;
        spawnY = y;
        lastX = x;
        lastY = y;
        direction = dir;
        initialDirection = dir;
        this.layer = layer;
        // Level objects are in play (creeps only see an active player)
        active = true;
    }

    // Per-frame tick: by default only the animation runs
    public void update(int dt)
    {
        // 255 means no animation, so nothing is advanced.
        if(type != null && animIndex != 255)
            animate(animIndex, dt);
    }

    // Back to the spawn position, facing and state (each restart)
    public void reset()
    {
        // animIndex and active are left as they are; the current slot replays from frame 0.
        x = spawnX;
        y = spawnY;
        lastX = x;
        lastY = y;
        velX = 0;
        velY = 0;
        direction = initialDirection;
        state = initialState;
        targetable = true;
        currentFrame = 0;
        animTime = 0;
        animDone = false;
    }

    /**
     * Called once right after the record is read: reads the link list that follows every level
     * record, short n then n × short linkId (layer << 12 | index).
     */
    public void readLinks()
    {
        short n = GameCanvas.readShort();

        // A count of 0 or less gives no list (null), not an empty array.
        if(n <= 0)
        {
            linkIds = null;
            return;
        }

        linkIds = new short[n];

        for(int i = 0; i < n; i++)
            linkIds[i] = GameCanvas.readShort();
    }

    /**
     * Draws frame currentFrame of type.slots[animIndex]. Parts are packed ints (see Animation):
     * bits 0-7 image, 8-15 signed dx, 16-23 signed dy of the image's top-left from (x, y), 24-31
     * transform. Facing 1 mirrors the frame around x (transform ^ 2, Sprite.TRANS_MIRROR). Parts
     * are drawn last to first.
     */
    public void draw(Camera cam)
    {
        renderBackLayer(cam);

        if(hasFrame())
        {
            SpriteSet sheet = type.source;
            int[] parts = type.slots[animIndex].frames[currentFrame];
            // Only facing 1 (left) mirrors; up and down have their own animations.
            boolean mirror = direction == 1;

            for(int i = partCount() - 1; i >= 0; i--)
            {
                int part = parts[i];
                int image = part & 0xff;
                // The byte cast sign-extends the 8-bit offset: 0xfd becomes -3.
                int dx = (byte)(part >> 8);
                int dy = (byte)(part >> 16);
                int flags = (part >> 24) & 0xff;
                int w = sheet.widths[image];
                int px;

                if(mirror)
                {
                    // Mirrored around x. A part 2 right of the anchor and 10 wide is drawn from x
                    // - 12 to x - 2.
                    px = x - dx - w;
                    flags ^= 2;
                } else
                    px = x + dx;

                sheet.draw(image, px, y + dy, flags, cam, 0);
            }
        }

        renderFrontLayer(cam);
    }

    // Second pass above everything (bars, markers); nothing by default
    public void drawOverlay(Camera cam)
    {
    }

    // Hooks around the body in draw; nothing by default
    public void renderBackLayer(Camera cam)
    {
    }

    public void renderFrontLayer(Camera cam)
    {
    }

    /**
     * Called once per frame, before the updates, for every entity in the draw list (and for the
     * obstacles). Solid classes override it to push their box with scene.addWall. The default
     * adds no wall (the player and the creeps are in the draw list too, and a box of their own
     * would block them), it only keeps the velocity.
     */
    public void addCollision()
    {
        updateVelocity();
    }

    /**
     * Switches to anim if it is another one, then advances by dt. Looping animations
     * (slots[anim].looping) wrap, one-shots stop on the last frame. Returns true when a frame step
     * happened.
     */
    public boolean animate(int anim, int dt)
    {
        // Asking for the playing animation keeps it running; only a different one restarts at
        // frame 0.
        if(anim != animIndex)
            playAnim(anim);

        if(!hasAnim())
            return false;

        Animation a = type.slots[animIndex];
        int count = a.frames.length;
        boolean stepped = false;
        animTime += dt;

        // A long dt steps several frames: 250 ms advances two frames and keeps 50 ms.
        while(animTime >= FRAME_TIME)
        {
            animTime -= FRAME_TIME;

            if(currentFrame < count - 1)
            {
                currentFrame++;
                stepped = true;
            } else if(a.looping)
            {
                // Wrapped once: isAnimationFinished() reports it from now on
                currentFrame = 0;
                animDone = true;
                // A one-frame loop reports no step, because the frame shown never changes.
                stepped = count > 1;
            } else
            {
                animDone = true;
                // Time is dropped so it cannot pile up while a one-shot rests on its last frame.
                animTime = 0;
                break;
            }
        }

        return stepped;
    }

    // Starts anim at frame 0
    public void playAnim(int anim)
    {
        animIndex = anim;
        currentFrame = 0;
        animTime = 0;
        animDone = false;
    }

    // The current animation has played through (one-shot ended, or a loop wrapped); stays true
    public boolean isAnimationFinished()
    {
        return animDone;
    }

    // Offset of the facing's animation in a triple: side, up, down
    public int getAnimBase()
    {
        // Left and right share the side animation (0); draw mirrors it for left.
        switch(direction)
        {
            case 2:
                return 1;

            case 3:
                return 2;

            default:
                return 0;
        }
    }

    // Facing toward (dx, dy); a zero vector keeps the facing
    public byte directionFor(int dx, int dy)
    {
        // Unlike directionOf, which faces down for a zero vector.
        if(dx == 0 && dy == 0)
            return direction;

        return facing(dx, dy);
    }

    // Facing toward (dx, dy); the larger axis wins, a tie is horizontal, zero faces down
    public static byte directionOf(short dx, short dy)
    {
        if(dx == 0 && dy == 0)
            return 3;

        return facing(dx, dy);
    }

    private static byte facing(int dx, int dy)
    {
        // A tie goes horizontal: (5, -5) faces right.
        if(abs(dx) >= abs(dy))
            return dx >= 0 ? (byte)0 : (byte)1;

        return dy < 0 ? (byte)2 : (byte)3;
    }

    // Draw bounds: the union of the current frame's parts (the position alone without a frame)
    public void fillBounds(Rect r)
    {
        r.left = x;
        r.right = x;
        r.top = y;
        r.bottom = y;

        if(!hasFrame())
            return;

        SpriteSet sheet = type.source;
        int[] parts = type.slots[animIndex].frames[currentFrame];
        // Extreme start values, so the first part always replaces them.
        int left = 32767;
        int top = 32767;
        int right = -32768;
        int bottom = -32768;

        for(int i = partCount() - 1; i >= 0; i--)
        {
            int part = parts[i];
            int image = part & 0xff;
            int dx = (byte)(part >> 8);
            int dy = (byte)(part >> 16);
            int w = sheet.widths[image];
            // Same mirroring as draw, so the bounds match the drawn pixels.
            int px = direction == 1 ? x - dx - w : x + dx;
            int py = y + dy;

            if(px < left)
                left = px;

            if(py < top)
                top = py;

            if(px + w > right)
                right = px + w;

            if(py + sheet.heights[image] > bottom)
                bottom = py + sheet.heights[image];
        }

        // Fails only when no part was visited (a count of 0); the box then stays at the position.
        if(left <= right)
        {
            r.left = (short)left;
            r.top = (short)top;
            r.right = (short)right;
            r.bottom = (short)bottom;
        }
    }

    // Hit box from the definition
    public void getBounds(Rect r)
    {
        // Without a definition the box is the single point (x, y).
        if(type == null)
        {
            r.left = x;
            r.right = x;
            r.top = y;
            r.bottom = y;
            return;
        }

        // Offsets come from the definition: lowX -8 and highX 8 at x 100 give 92 to 108.
        r.left = (short)(x + type.lowX);
        r.top = (short)(y + type.lowY);
        r.right = (short)(x + type.highX);
        r.bottom = (short)(y + type.highY);
    }

    // Own hit box overlaps the box
    public boolean intersects(int l, int t, int r, int b)
    {
        Rect box = new Rect();
        getBounds(box);
        return box.intersects(l, t, r, b);
    }

    public void takeDamage(short amount)
    {
        health -= amount;

        // Health floors at 0. A negative amount raises health.
        if(health < 0)
            health = 0;
    }

    // Turn toward the player (the player itself turns toward its rival, if any)
    public void faceOpponent(GameScene s)
    {
        Entity target = s.player;

        // The player faces its rival instead of itself; without a rival it keeps its facing.
        if(target == this)
            target = s.player.rival;

        if(target != null && target != this)
            direction = directionFor(target.x - x, target.y - y);
    }

    // e is within sight (the definition's sightRange, 80 without one)
    public boolean inRangeOf(Entity e)
    {
        if(e == null)
            return false;

        // Default of 80 pixels when there is no definition, or its range is 0 or less.
        int range = 80;

        if(type != null && type.sightRange > 0)
            range = type.sightRange;

        // Uses the estimate: a target 80 right and 30 down counts as 91, outside the default
        // range.
        return distance(abs(e.x - x), abs(e.y - y)) <= range;
    }

    /**
     * Per-frame bookkeeping (from addCollision): velX/velY = the position change since the last
     * call. Jumps (respawn, teleport) count as standing still. Creep skips it while dormant.
     */
    public void updateVelocity()
    {
        int dx = x - lastX;
        int dy = y - lastY;

        // A move of more than 64 pixels on either axis in one frame counts as a jump, so velocity
        // is 0.
        if(abs(dx) > 64 || abs(dy) > 64)
        {
            dx = 0;
            dy = 0;
        }

        velX = dx;
        velY = dy;
        // The last position always moves on, so the next frame measures from the new place.
        lastX = x;
        lastY = y;
    }

    // Jump to frame f of the current animation
    public void setFrame(int f)
    {
        // f is not checked; hasFrame skips drawing while it is out of range.
        currentFrame = f;
        animTime = 0;
        animDone = false;
    }

    // The current animation exists and has frames
    private boolean hasAnim()
    {
        // Every link of the chain is checked, so a missing slot, frame list or frame draws
        // nothing.
        return type != null && type.slots != null && animIndex >= 0 && animIndex < type.slots.length
                && type.slots[animIndex] != null && type.slots[animIndex].frames != null
                && type.slots[animIndex].frames.length > 0;
    }

    private boolean hasFrame()
    {
        return hasAnim() && type.source != null && currentFrame >= 0 && currentFrame < type.slots[animIndex].frames.length
                && type.slots[animIndex].frames[currentFrame] != null;
    }

    private int partCount()
    {
        Animation a = type.slots[animIndex];
        int n = a.frames[currentFrame].length;

        // partCounts can only shorten a frame; a count above the array length is ignored.
        if(a.partCounts != null && currentFrame < a.partCounts.length && a.partCounts[currentFrame] < n)
            n = a.partCounts[currentFrame];

        return n;
    }
}
