/**
 * A door (layer 11, definition 11: animation idleAnim shut, one-shot indexG opening, one-shot
 * indexH closing). Creeps that touch it ask it to open and, if it is auto-closing, ask
 * it to close again once they are through. While not open its box is a wall.
 *
 * States: 0 shut, 2 asked to open, 1 open (passable), 3 closing.
 */
public final class Obstacle extends Entity
{
    private static final int SOUND_DOOR = 3;

    public int kind;
    // Closes again after a creep passed
    public boolean autoClose;
    // Stands open for good: never a wall, never locked by creeps
    public boolean open;
    private int lastState;

    public Obstacle(short x, short y, byte flags)
    {
        super(x, y, flags, (byte)11);
    }

    // Body: byte kind, boolean autoClose, boolean open (stands open)
    public final void loadBarrier()
    {
        kind = GameCanvas.readByte();
        autoClose = GameCanvas.readBoolean();
        open = GameCanvas.readBoolean();
        type = GameCanvas.getInfo(11, kind);
    }

    public final void reset()
    {
        super.reset();
        state = open ? 1 : 0;
        lastState = state;
        // A door that stands open starts on the opening animation and holds its last frame.
        playAnim(open ? type.indexG : type.idleAnim);
    }

    public final void update(int dt)
    {
        // The sound plays only on the first update after the state became 2, because lastState
        // still holds the previous frame's state.
        if(state == 2 && lastState != 2)
            SoundManager.play(SOUND_DOOR);

        // Recorded before the switch, so a change made inside it is not mistaken for a new request
        // next frame.
        lastState = state;

        switch(state)
        {
            case 2:
                animate(type.indexG, dt);

                if(isAnimationFinished())
                    state = 1;
                break;

            case 1:
                // Holds the last frame of the opening
                animate(type.indexG, dt);
                break;

            case 3:
                animate(type.indexH, dt);

                if(isAnimationFinished())
                {
                    state = 0;
                    playAnim(type.idleAnim);
                }
                break;

            default:
                animate(type.idleAnim, dt);
                break;
        }
    }

    // Push the door's box as a wall while it is not open
    public final void addCollision()
    {
        // It is a wall while shut, opening or closing (states 0, 2, 3); only open doors and doors
        // that stand open let creeps through.
        if(open || state == 1)
            return;

        // The box is the definition's offsets around the door's position.
        GameCanvas.scene.addWall((short)(x + type.lowX), (short)(y + type.lowY), (short)(x + type.highX), (short)(y + type.highY));
    }
}
