/**
 * A gate or trap (layer 4), drawn with definition 4 (sheet 10): animation `kind` (0-8, looping)
 * while shut, one-shot 9 when it opens, one-shot 10 when it shuts again. Kind 3 is sorted 50
 * lower by the scene; kinds 5-8 lie flat and are updated and drawn outside the draw list.
 *
 * States: 0 shut, 3 opening (an emptied linked prop), 1 open, 4 shutting (close()).
 */
public final class Hazard extends Entity
{
    public static final int ANIM_OPEN = 9;
    public static final int ANIM_SHUT = 10;

    public int kind;
    // Original y, restored after the scene's sort shift
    public short baseY;

    public Hazard(short x, short y, byte flags)
    {
        super(x, y, flags, (byte)4);
        // The scene shifts y to sort kind 3; baseY keeps the loaded value for reset().
        baseY = y;
    }

    // Body: byte kind
    public final void loadHazard()
    {
        kind = GameCanvas.readByte();
        type = GameCanvas.getInfo(4, kind);
    }

    public final void reset()
    {
        super.reset();
        y = baseY;
        playAnim(idleAnim());
    }

    // A linked creep shuts the gate
    public final void close()
    {
        // Only an opening or open gate shuts; a shut or shutting one ignores the call.
        if(state == 1 || state == 3)
            state = 4;
    }

    public final void update(int dt)
    {
        switch(state)
        {
            case 3:
                animate(ANIM_OPEN, dt);

                if(isAnimationFinished())
                    state = 1;
                break;

            case 4:
                animate(ANIM_SHUT, dt);

                if(isAnimationFinished())
                {
                    state = 0;
                    // The looping idle animation restarts from its start after the shut one-shot.
                    playAnim(idleAnim());
                }
                break;

            case 0:
                animate(idleAnim(), dt);
                break;

            default:
                // Open: the opening animation stays on its last frame
                break;
        }
    }

    private int idleAnim()
    {
        // A kind outside 0-8 falls back to animation 0, so the open and shut one-shots (9, 10)
        // never play as the idle loop.
        return kind >= 0 && kind <= 8 ? kind : 0;
    }
}
