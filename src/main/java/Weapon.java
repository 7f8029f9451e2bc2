// Attack pattern for EffectPlayer.start: spread range [0, clipSize-1], damage range, stat cost
public final class Weapon
{
    public int clipSize, minDamage, maxDamage, cost;

    public Weapon()
    {
    }

    public Weapon(int clipSize, int minDamage, int maxDamage, int cost)
    {
        this.clipSize = clipSize;
        this.minDamage = minDamage;
        this.maxDamage = maxDamage;
        this.cost = cost;
    }
}
