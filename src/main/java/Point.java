/**
 * Holds a pair of short coordinates; Path stores its vertices as these and copies the same
 * references into GameScene.edges.
 */
public final class Point
{
    public short x, y;

    public Point()
    {
    }

    public Point(short x, short y)
    {
        this.x = x;
        this.y = y;
    }
}
