import javax.microedition.lcdui.Graphics;

/**
 * The player's timing game and speech line (PlayerEntity `effects`). A cursor sweeps over a row
 * of cells (a Weapon's cellCount); FIRE with the cursor within a quarter cell of the target cell's
 * centre is a perfect hit (choice 2), within three quarters a good hit (choice 1), otherwise a
 * miss. After a hit the target moves; after any press, presses are locked for a moment (busy).
 *
 * Used in time attack (casting, state 16; prompts in states 19-21 and 36; the attack menu's
 * cursor and intro line in state 35) and on rides (state 29).
 */
public final class EffectPlayer
{
    // Cursor units per cell; press lock and speech line time in ms
    private static final int CELL = 4096;
    private static final int LOCK = 300;
    private static final int MESSAGE_TIME = 3000;
    private static final int CELL_WIDTH = 20;
    private static final int CELL_HEIGHT = 10;

    // ms since start (the prompt's clock in drawSimple; PlayerEntity also sets it)
    public int timer;
    // 0 idle, 1 sweeping
    public int phase;
    // Last press: 0 none, 1 hit, 2 miss
    public int pressResult;
    // Sweep speed: a quarter cell per second per unit
    public int speed;
    // 1 good, 2 perfect (valid after poll() returned 1)
    public int choice;
    // Cell under the cursor, and the one before the last update
    public int cursor, lastCursor;
    // ms left of the press lock
    public int busy;
    public boolean active;
    // Menu cursor, relative to the screen centre
    public int cursorX, cursorY;

    private int cells;
    private int target;
    private int sign;
    private int position;
    private String message;
    private int messageX, messageY, messageStyle, messageTime;
    private int lastDraw;

    public EffectPlayer()
    {
        cells = 1;
        sign = 1;
    }

    // Start a pattern: w.cellCount cells, target cell spread, sweep direction sign; a = the first
    // cell of the sweep (-1 = its start)
    public final void start(Weapon w, int a, int spread, int sign)
    {
        // At least one cell, so cells * CELL in update's modulo is never zero.
        cells = w.cellCount > 0 ? w.cellCount : 1;
        // The target is clamped into the row: a spread of 5 on a 3-cell row gives cell 2.
        target = spread < 0 ? 0 : (spread >= cells ? cells - 1 : spread);
        this.sign = sign < 0 ? -1 : 1;
        // An out-of-range first cell starts at 0. Otherwise the sweep starts at the left edge of
        // that cell.
        position = a < 0 || a >= cells ? 0 : a * CELL;
        speed = w.minSpeed;
        cursor = cellAt(position);
        lastCursor = cursor;
        phase = 1;
        pressResult = 0;
        busy = 0;
        choice = 0;
        timer = 0;
        active = true;
    }

    public final void update(int dt)
    {
        timer += dt;
        messageTime += dt;

        if(busy > 0)
        {
            busy -= dt;

            if(busy < 0)
                busy = 0;
        }

        if(phase != 1)
            return;

        lastCursor = cursor;
        // Example: speed 8 over 50 ms moves 8 * 50 * 4096 / 4000 = 409 units, a tenth of a cell.
        position += speed * dt * CELL / 4000;
        // Wraps back to the start of the row, so the sweep always repeats in one direction.
        position %= cells * CELL;
        cursor = cellAt(position);
    }

    // 1 hit, -1 miss, 0 nothing: reads FIRE while sweeping and not locked
    public final int poll()
    {
        if(phase != 1 || busy > 0 || !GameCanvas.isKeyHeld(16))
            return 0;

        // Consumed so a FIRE still held does not count again once the lock ends.
        GameCanvas.consumeKey(16);
        busy = LOCK;
        // Distance of the drawn cursor from the centre of the target cell, in cursor units.
        int d = Character.abs(rowPosition() - target * CELL - (CELL >> 1));

        // With CELL 4096: under 1024 is perfect, 1024 to 3071 is good, and 3072 or more is a miss.
        if(d >= (CELL * 3) >> 2)
        {
            pressResult = 2;
            return -1;
        }

        choice = d < (CELL >> 2) ? 2 : 1;
        pressResult = 1;
        // The new target may be the same cell again.
        target = GameCanvas.randomInt(0, cells - 1);
        return 1;
    }

    // Speech line; then, when full, the cell row, else the menu cursor
    public final void draw(Camera cam, boolean full)
    {
        Graphics g = GameCanvas.graphics;
        int cx = GameCanvas.screenWidth >> 1;
        int cy = GameCanvas.screenHeight >> 1;

        if(message != null && messageTime < MESSAGE_TIME)
        {
            GameCanvas.setFont((byte)messageStyle, 0);
            GameCanvas.drawString(message, cx + messageX, 30 + messageY, (byte)4, cam, GameCanvas.screenWidth - 16);
        }

        if(!full)
        {
            int px = cx + cursorX;
            int py = cy + cursorY + 5;
            g.setColor(255, 255, 255);
            g.fillTriangle(px, py - 4, px, py + 4, px + 6, py);
            return;
        }

        if(phase != 1)
            return;

        // The row is centred on the screen: 3 cells of 20 start 30 pixels left of centre.
        int left = cx - cells * CELL_WIDTH / 2;
        int top = GameCanvas.screenHeight - 40;

        for(int i = 0; i < cells; i++)
        {
            if(i == target)
                g.setColor(255, 215, 0);
            else
                g.setColor(40, 40, 40);

            g.fillRect(left + i * CELL_WIDTH, top, CELL_WIDTH - 1, CELL_HEIGHT);
        }

        // The cursor is a line at its exact place
        int px = left + rowPosition() * CELL_WIDTH / CELL;
        g.setColor(255, 255, 255);
        g.fillRect(px - 1, top - 3, 2, CELL_HEIGHT + 6);

        // The frame shows the last press while locked: green hit, red miss
        if(busy > 0 && pressResult != 0)
        {
            if(pressResult == 1)
                g.setColor(85, 255, 100);
            else
                g.setColor(180, 9, 26);

            g.drawRect(left - 3, top - 4, cells * CELL_WIDTH + 4, CELL_HEIGHT + 7);
        }
    }

    // Prompt above the player's head: blinking while waiting, steady once answered (active)
    public final void drawSimple(Camera cam)
    {
        // No dt here: the clock runs on the real time between draws (gaps are skipped)
        int now = GameCanvas.now();
        // Gaps of 200 ms or more (a pause, or the first draw) and negative gaps add nothing.
        int d = now - lastDraw;

        if(d > 0 && d < 200)
            timer += d;

        lastDraw = now;

        // Bit 7 of the timer hides the prompt for 128 ms in every 256 while it waits.
        if(!active && ((timer >> 7) & 1) != 0)
            return;

        PlayerEntity p = GameCanvas.scene.player;
        SpriteSet hud = GameCanvas.spriteSheets[9];
        int frame = active ? 19 : 18;
        hud.draw(frame, p.x - (hud.widths[frame] >> 1), p.y - 70 - hud.heights[frame], 0, cam, 0);
    }

    // Speech line at (a, b) from its place under the top of the screen, in font style
    public final void show(String msg, int a, int b, int style)
    {
        message = msg;
        messageX = a;
        messageY = b;
        messageStyle = style;
        messageTime = 0;
    }

    private int cellAt(int pos)
    {
        int c = pos / CELL;
        // A negative sign counts cells from the right end, so the cursor runs leftward.
        return sign < 0 ? cells - 1 - c : c;
    }

    // Cursor place along the row, from its left end, in cursor units
    private int rowPosition()
    {
        // Mirrored for a leftward sweep. The - 1 keeps position 0 inside the last cell.
        return sign < 0 ? cells * CELL - 1 - position : position;
    }
}
