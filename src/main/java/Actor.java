// Pool slot (pools 64-67); pool 67 holds plain Actors
public class Actor extends Entity
{
    public Actor()
    {
    }

    /**
     * Placed at (x, y) with facing dir, in the given layer or pool.
     */
    public Actor(short x, short y, byte dir, byte layer)
    {
        super(x, y, dir, layer);
    }
}
