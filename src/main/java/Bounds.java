// Render-time union of the dirty rects (GameScene.computeBounds)
public final class Bounds
{
    /**
     * Corners in pixels: min is the top-left, max the bottom-right.
     */
    public short minX, minY, maxX, maxY;

    public Bounds()
    {
    }
}
