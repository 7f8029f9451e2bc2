/**
 * A target to strike (layer 13, definition 13: animations idleAnim ready, +1 struck, +2 broken).
 * The player walks up to it (marking it in use), strikes it with a shot, and it takes the damage.
 * A struck lever is ready again after a short while (so is one left in use); a broken one
 * signals its links (as a Trigger does) and stays broken.
 *
 * States: 0 ready, 1 in use, 2 struck, 4 broken.
 */
public final class Lever extends Entity
{
    private static final int RECOVER_TIME = 500;
    // In use without being struck (the shot went astray): ready again
    private static final int USE_TIME = 2000;

    public int kind;
    // Time in the current state (struck or in use)
    public int timer;

    public Lever(short x, short y, byte flags)
    {
        super(x, y, flags, (byte)13);
    }

    // Body: byte kind
    public final void loadItem()
    {
        kind = GameCanvas.readByte();
        type = GameCanvas.getInfo(13, kind);
    }

    public final void reset()
    {
        super.reset();
        state = 0;
        timer = 0;
        // Full health comes from the definition, so a broken lever is whole again after a reset.
        health = type.maxHealth;
        playAnim(type.idleAnim);
    }

    // Usable now: inside the camera view
    public final boolean isOnScreen()
    {
        Camera cam = GameCanvas.scene.camera;
        return x >= cam.translateX && y >= cam.translateY && x < cam.translateX + cam.viewWidth && y < cam.translateY + cam.viewHeight;
    }

    public final void takeDamage(short amount)
    {
        // A broken lever ignores further damage, so its links are signalled only once.
        if(state == 4)
            return;

        health -= amount;

        // A hit it survives shows the struck animation and restarts the recovery clock.
        if(health > 0)
        {
            state = 2;
            timer = 0;
            playAnim(type.idleAnim + 1);
            return;
        }

        // Overkill is clamped so health never goes below 0.
        health = 0;
        state = 4;
        playAnim(type.idleAnim + 2);
        Trigger.signal(Trigger.resolve(linkIds), -1);
    }

    public final void update(int dt)
    {
        switch(state)
        {
            case 2:
                animate(type.idleAnim + 1, dt);
                timer += dt;

                if(timer >= RECOVER_TIME)
                {
                    state = 0;
                    playAnim(type.idleAnim);
                }
                break;

            case 1:
                animate(type.idleAnim, dt);
                timer += dt;

                // Back to ready without playAnim: the ready animation is already running in state
                // 1.
                if(timer >= USE_TIME)
                    state = 0;
                break;

            case 4:
                animate(type.idleAnim + 2, dt);
                break;

            default:
                animate(type.idleAnim, dt);
                // The timer is kept at 0 while ready, so the next in-use or struck spell counts
                // from 0.
                timer = 0;
                break;
        }
    }
}
