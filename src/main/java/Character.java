/**
 * Base of every scene object: position, state and layer number. Shadows java.lang.Character in
 * the default package on purpose (callers use Character.abs and Character[]).
 */
public class Character
{
    // World position in pixels; y is also the depth-sort key
    public short x, y;
    public int state;
    // Layer or pool number (100 for tile sprites)
    public byte layer;

    /**
     * Used as Character.abs by Entity and EffectPlayer.
     */
    public static int abs(int v)
    {
        return v < 0 ? -v : v;
    }

    // Cheap length estimate from absolute deltas: max + 3/8 min (within about 7%)
    public static int distance(int absDx, int absDy)
    {
        // Example: deltas 40 and 30 give 40 + 11 = 51, against a true length of 50.
        if(absDx > absDy)
            return absDx + ((absDy * 3) >> 3);

        return absDy + ((absDx * 3) >> 3);
    }
}
