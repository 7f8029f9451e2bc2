// One animation of a sprite sheet: a list of frames, each made of parts.
public final class Animation {
    // Loop flag, written by SpriteDefinition (true = looping, false = one-shot)
    public boolean looping;
    // Per frame, the packed parts. A part is
    //   bits 0-7   image (frame index in the sheet)
    //   bits 8-15  signed x offset of the image's top-left from the anchor
    //   bits 16-23 signed y offset of the image's top-left from the anchor
    //   bits 24-31 transform of the image (Sprite.TRANS_* value, 0-7)
    public int[][] frames;
    // Number of used parts per frame
    public int[] partCounts;

    /**
     * Frame arrays start null and counts start at 0. Entity.partCount takes the smaller of count
     * and array length, so a frame whose count stays 0 draws no parts.
     */
    public Animation(int frameCount) {
        frames = new int[frameCount][];
        partCounts = new int[frameCount];
    }

    // Pack one part
    public static int part(int image, int dx, int dy, int flags) {
        // Each field is masked to 8 bits: a dx of -3 is stored as 0xfd and read back signed as -3.
        return (image & 0xff) | (dx & 0xff) << 8 | (dy & 0xff) << 16 | (flags & 0xff) << 24;
    }
}
