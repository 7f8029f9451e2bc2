/**
 * Per-waypoint facing and wait for a creep walking a path (layer 12, linked from the creep).
 *
 * Level record (after the x, y, flags header that GameScene reads and drops):
 *   short count; (count + 1) × byte dir; (count + 1) × short delay (ms)
 * then the link list read by readLinks(). Waypoints run 0..count, so a path of n points takes
 * count = n - 1.
 */
public final class PathTiming extends Entity
{
    public int count;
    public byte[] dirs;
    public short[] delays;

    public PathTiming()
    {
    }

    public final void loadMarker()
    {
        count = GameCanvas.readShort();

        // A negative count becomes 0, which still reads one waypoint.
        if(count < 0)
            count = 0;

        // Waypoints run 0..count: count = 3 gives 4 facings and 4 delays.
        dirs = new byte[count + 1];
        delays = new short[count + 1];

        for(int i = 0; i <= count; i++)
            dirs[i] = GameCanvas.readByte();

        // All facings come before all delays in the record.
        for(int i = 0; i <= count; i++)
            delays[i] = GameCanvas.readShort();
    }
}
