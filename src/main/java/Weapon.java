// Attack pattern for EffectPlayer.start: spread range [0, cellCount-1], speed range, stat cost
public final class Weapon
{
    public int cellCount, minSpeed, maxSpeed, cost;

    public Weapon()
    {
    }

    /**
     * Stored as given; no range checks.
     */
    public Weapon(int cellCount, int minSpeed, int maxSpeed, int cost)
    {
        this.cellCount = cellCount;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.cost = cost;
    }
}
