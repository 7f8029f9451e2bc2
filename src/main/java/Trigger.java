/**
 * An invisible area (layer 10). When the player's feet enter it, it fires once (state 0 → 1)
 * and signals its links: a ride is entered (scene.enterStage), doors open, colour zones are
 * released, shut hazards open. Kind 5 is an objective: it shows on the stage-6 radar until
 * reached, and reaching the last one completes the level.
 */
public final class Trigger extends Entity
{
    public static final int KIND_OBJECTIVE = 5;

    public int kind;
    public short width, height;
    // Dialog shown on firing (with the ride, if one is linked); -1 or 0 = none
    public short dialogId;
    // Linked objects, resolved once the whole level is read
    public Entity[] targets;

    public Trigger(short x, short y, byte flags)
    {
        super(x, y, flags, (byte)10);
    }

    // Body: byte kind, short width, short height, short dialogId (-1 none); the area's top-left is (x, y)
    public final void loadTrigger()
    {
        kind = GameCanvas.readByte();
        width = GameCanvas.readShort();
        height = GameCanvas.readShort();
        dialogId = GameCanvas.readShort();
    }

    public final void prepare()
    {
        targets = resolve(linkIds);
    }

    public final void update(int dt)
    {
        PlayerEntity p = GameCanvas.scene.player;

        // Armed, and not while the player is on a ride
        if(state != 0 || p.state == 29)
            return;

        // The feet point must be inside. The right and bottom edges are excluded, so a zero width
        // or height never fires.
        if(p.x < x || p.y < y || p.x >= x + width || p.y >= y + height)
            return;

        // Set before signalling, so the trigger fires only once even when signal opens a dialog or
        // a ride.
        state = 1;
        signal(targets, dialogId);

        // Checked after state = 1, so this objective already counts as reached.
        if(kind == KIND_OBJECTIVE && objectivesDone())
            GameCanvas.scene.completeLevel();
    }

    // Links to objects: layer << 12 | index
    public static Entity[] resolve(short[] links)
    {
        // No links stays null; signal accepts a null list.
        if(links == null)
            return null;

        Entity[] list = new Entity[links.length];

        for(int i = 0; i < links.length; i++)
        {
            // Masked to 16 bits so a negative short still splits into layer and index: 0x5003 is
            // layer 5, index 3.
            int id = links[i] & 0xFFFF;
            list[i] = GameCanvas.scene.layers[id >> 12][id & 0xFFF];
        }

        return list;
    }

    // Signal the linked objects by layer; the dialog goes with a linked ride, or alone
    public static void signal(Entity[] list, int dialogId)
    {
        boolean ride = false;

        if(list != null)
        {
            for(int i = 0; i < list.length; i++)
            {
                Entity e = list[i];

                switch(e.layer)
                {
                    case 4:
                        // Only an object at rest (state 0) is moved to 3; any other state is left
                        // alone.
                        if(e.state == 0)
                            e.state = 3;
                        break;

                    case 5:
                        ((ColorZone)e).release();
                        break;

                    case 9:
                        // Only the first linked ride is entered, and it takes the dialog with it.
                        if(!ride)
                        {
                            ride = true;
                            GameCanvas.scene.enterStage((Mission)e, dialogId);
                        }
                        break;

                    case 11:
                        // Any state but 1 becomes 2, which then goes on to 1.
                        if(e.state != 1)
                            e.state = 2;
                        break;

                    default:
                        break;
                }
            }
        }

        // The dialog is shown alone only when no ride took it and the id is positive.
        if(!ride && dialogId > 0)
            GameCanvas.showDialog(dialogId);
    }

    // No objective of layer 10 is still armed
    private static boolean objectivesDone()
    {
        GameScene scene = GameCanvas.scene;

        for(int i = 0; i < scene.layerSizes[10]; i++)
        {
            // Every entry of layer 10 must be a Trigger, or this cast throws.
            Trigger t = (Trigger)scene.layers[10][i];

            if(t.kind == KIND_OBJECTIVE && t.state == 0)
                return false;
        }

        return true;
    }
}
