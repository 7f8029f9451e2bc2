// look-up table containing a set of stats per projectile kind.
// the bounding coords are read from the data selected by the given index.
public final class ProjectileStats {
    public short kind;
    public byte tier;
    public short holdTime;
    public short damage;
    public short right;
    public short bottom;

    /**
     * Sets the kind first, then reads the four bounds from the data block selected by recordIndex.
     */
    public ProjectileStats(short kind, int recordIndex) {
        this.kind = kind;
        applyKind();
        loadBounds(recordIndex);
    }

    private void applyKind() {
        // Kinds outside 0 to 11 match no case and keep tier at its default of 0.
        switch (kind) {
            case 0:
                tier = 1;
                break;

            case 1:
                tier = 2;
                break;

            case 2:
                tier = 1;
                break;

            case 3:
                tier = 1;
                break;
            case 4:
            case 5:
            case 6:
                tier = 1;
                break;

            case 7:
                tier = 1;
                break;

            case 8:
                tier = 1;
                break;

            case 9:
                tier = 0;
                break;

            case 10:
                tier = 0;
                break;

            case 11:
                tier = 1;
                break;
        }
        // The returned text is discarded; the call is kept only for any effect textFor has inside
        // GameCanvas.
        GameCanvas.textFor(kind);
    }

    /**
     * Each bound is read the same way: restart the read, step to the next field, then read a short
     * at readPos. The four reads run in the fixed order holdTime, damage, right, bottom, so reordering
     * them swaps the edges.
     */
    private void loadBounds(int i) {
        GameCanvas.selectBounds(i);
        GameCanvas.skipField();
        GameCanvas.nextField();
        holdTime = GameCanvas.parseShort( GameCanvas.readPos);
        GameCanvas.skipField();
        GameCanvas.nextField();
        damage = GameCanvas.parseShort( GameCanvas.readPos);
        GameCanvas.skipField();
        GameCanvas.nextField();
        right = GameCanvas.parseShort( GameCanvas.readPos);
        GameCanvas.skipField();
        GameCanvas.nextField();
        bottom = GameCanvas.parseShort( GameCanvas.readPos);
    }

}
