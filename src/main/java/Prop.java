/**
 * A light (layer 2): a frame of spriteSheets[1] drawn into the scroll buffer while it has
 * charges. Frames 0 and 1 are the upper-left quarter of a 2x2 block lit from the block's centre
 * (the other quarters are mirrored copies); other frames are lit from their own centre. The player
 * drains the charges (mode 2); an emptied light comes back on after its relight time.
 *
 * States: 0 lit, 1 emptied, 3 relight now (set by an alerted creep unless locked).
 */
public final class Prop extends Entity
{
    // Light value at the centre; damageAt callers treat a sum above 7 as lit
    private static final int BRIGHTNESS = 15;

    public int frame;
    public short charges;
    // Time since the light was emptied
    public int timer;
    // Locks against relighting by creeps; 0 = free
    public int lockCount;

    // Charges when lit, and the time an emptied light stays out (0 = for good)
    public short fullCharges;
    public short relightTime;

    public Prop(short x, short y, byte flags)
    {
        super(x, y, flags, (byte)2);
    }

    // Body: byte frame, short charges, short relightTime (ms, 0 = never), byte lockCount
    public final void loadProp()
    {
        frame = GameCanvas.readByte();
        fullCharges = GameCanvas.readShort();
        relightTime = GameCanvas.readShort();
        lockCount = GameCanvas.readByte();
    }

    public final void reset()
    {
        super.reset();
        // reset() turns the light back on, whatever state it was left in.
        active = true;
        relight();
    }

    // Usable now: lit and not already being drained out
    public final boolean canUse()
    {
        return state == 0;
    }

    /**
     * Light value at (px, py) of the cell whose top-left is (cellX, cellY). quadrant mirrors the
     * cell: bit 0 right half of the block (x mirrored), bit 1 lower half (y mirrored). The value
     * falls off linearly from the light's centre to the cell's far edge; 0 while emptied.
     */
    public final int hit(int cellX, int cellY, int px, int py, byte quadrant)
    {
        // An emptied light gives no light.
        if(charges == 0)
            return 0;

        SpriteSet sheet = GameCanvas.spriteSheets[1];
        int w = sheet.widths[frame];
        int h = sheet.heights[frame];
        int lx = px - cellX;
        int ly = py - cellY;

        // A mirrored quarter counts from its far edge (w - 1 - lx), so every quarter falls off
        // from the block's shared centre.
        if((quadrant & 1) != 0)
            lx = w - 1 - lx;

        if((quadrant & 2) != 0)
            ly = h - 1 - ly;

        // Centre: the cell's lower-right corner for block frames, else the cell's middle
        int cx = w;
        int cy = h;
        // Radius is the larger side. Block frames light from their corner, other frames from their
        // middle with half the radius. w = 16, h = 12: a block frame gets radius 16; other frames
        // get centre (8, 6) and radius 8.
        int radius = w > h ? w : h;

        if(frame != 0 && frame != 1)
        {
            cx = w >> 1;
            cy = h >> 1;
            radius >>= 1;
        }

        // A zero-size frame gives no light and avoids a division by 0.
        if(radius <= 0)
            return 0;

        int d = distance(abs(lx - cx), abs(ly - cy));

        if(d >= radius)
            return 0;

        // Linear fall-off: radius 16 at d = 8 gives 15 - 120 / 16 = 15 - 7 = 8.
        return BRIGHTNESS - BRIGHTNESS * d / radius;
    }

    public final void update(int dt)
    {
        switch(state)
        {
            case 1:
                // Emptied: count the time out, then come back on
                timer += dt;

                // relightTime 0 leaves an emptied light out for good.
                if(relightTime > 0 && timer >= relightTime)
                    relight();
                break;

            case 3:
                // State 3 relights on the next update, whatever time has passed.
                relight();
                break;

            default:
                break;
        }
    }

    // Drawn into the scroll buffer during the region pass, only while lit
    public final void draw(Camera cam)
    {
        if(charges == 0)
            return;

        SpriteSet sheet = GameCanvas.spriteSheets[1];
        // The main cell is mirrored by the facing, as damageAt passes it to hit
        sheet.draw(frame, x, y, flagsFor(direction), cam, 0);

        if(frame == 0 || frame == 1)
        {
            int w = sheet.widths[frame];
            int h = sheet.heights[frame];

            // Block frames also draw the other three quarters of the 2x2 block, mirrored around
            // its centre.
            sheet.draw(frame, x + w, y, flagsFor(1), cam, 0);
            sheet.draw(frame, x, y + h, flagsFor(2), cam, 0);
            sheet.draw(frame, x + w, y + h, flagsFor(3), cam, 0);
        }
    }

    // Quadrant bits (1 x mirrored, 2 y mirrored) as a Sprite transform (2 mirror, 1 flip)
    private static int flagsFor(int quadrant)
    {
        // Quadrant 1 gives 2 (mirror), quadrant 2 gives 1 (flip), quadrant 3 gives 3.
        return ((quadrant & 1) << 1) | ((quadrant & 2) >> 1);
    }

    // Back on with full charges; the buffer must redraw the new look
    private void relight()
    {
        // The scroll buffer is redrawn only when the charges or the state actually change.
        if(charges != fullCharges || state != 0)
            GameScene.resetScroll = true;

        charges = fullCharges;
        timer = 0;
        state = 0;
    }
}
