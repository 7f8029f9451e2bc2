/**
 * A bonus round (GameCanvas.createBonus): sets kind + 1 sparks (pool 66 Wanderers) loose from a
 * point, spread evenly around it; higher kinds also fly faster.
 */
public final class Bonus
{
    // Spark speed in 1/64 pixels per ms, and the extra per kind
    private static final int SPEED = 4;
    /**
     * Example: kind 2 gives 3 sparks at speed 4 + 2 = 6.
     */
    private static final int SPEED_PER_KIND = 1;

    public int kind;

    public Bonus()
    {
    }

    public Bonus(int kind)
    {
        this.kind = kind;
    }

    // Place the sparks at (x, y); as many as the pool has room for
    public final void spawn(short x, short y)
    {
        int count = kind + 1;
        int first = GameCanvas.randomInt(0, 359);

        for(int i = 0; i < count; i++)
        {
            // A full pool ends the spawn early, and the sparks already placed stay.
            Wanderer w = (Wanderer)GameScene.acquireFreeSlot(66);

            if(w == null)
                return;

            // Even spread. With kind 2 and first 10, the three sparks head at 10, 130 and 250
            // degrees.
            w.start(x, y, (first + i * 360 / count) % 360, SPEED + kind * SPEED_PER_KIND);
        }
    }
}
