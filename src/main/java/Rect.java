/**
 * Holds a box as four short edges and tests it against int edges.
 */
public final class Rect
{
    public short left, top, right, bottom;

    public Rect()
    {
    }

    // Box overlap, edges included
    public final boolean intersects(int l, int t, int r, int b)
    {
        // With right 10 and l 10, the shared edge column counts as overlap.
        return left <= r && right >= l && top <= b && bottom >= t;
    }
}
