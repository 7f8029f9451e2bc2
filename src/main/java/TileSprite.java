/**
 * A depth-sorted tile (flag bit 15 in the level's tile list), refilled by
 * GameScene.collectVisible each frame. x/baseY is the top-left corner, right the right edge and
 * y the bottom edge (the sort key).
 */
public final class TileSprite extends Entity
{
    // Top edge, right edge, tile flag word, index for ties on y
    public short baseY, right, data, order;

    public TileSprite()
    {
        layer = 100;
    }

    // The two boxes overlap (touching edges do not count)
    public final boolean overlaps(TileSprite o)
    {
        // Strict comparisons: boxes that only share an edge do not overlap.
        return x < o.right && o.x < right && baseY < o.y && o.baseY < y;
    }

    // Frame data & 255 of the tile sheet; bits 10-11 flip, bits 12-14 layer
    public final void draw(Camera cam)
    {
        // Bits 10-11 give only transforms 0-3 (mirrors); rotations never come from the tile word.
        GameCanvas.spriteSheets[0].draw(data & 255, x, baseY, (data >> 10) & 3, cam, (data >> 12) & 7);
    }
}
