// One strip of the scroll buffer to redraw: world position, buffer position and size
public final class BlitRect
{
    /**
     * All values are in pixels, held in shorts, so positions stay within -32768 to 32767.
     */
    public short worldX, worldY, bufferX, bufferY, width, height;

    public BlitRect()
    {
    }
}
