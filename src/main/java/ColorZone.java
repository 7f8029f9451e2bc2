import javax.microedition.lcdui.Graphics;

/**
 * A colour switch (layer 5), off (state 0) until released through a link, then on (state 1).
 * Kind 0 replaces the background colour (the scene reads it); kind 1 flashes the screen in its
 * colour; kind 2 is a coloured light drawn at its position (stage 4 only). Colours are 5 bits.
 */
public final class ColorZone extends Entity
{
    // Flash: solid, then every other line, then gone
    private static final int FLASH_SOLID = 100;
    private static final int FLASH_TIME = 300;
    private static final int LIGHT_SIZE = 8;

    public int kind;
    public int red, green, blue;
    // Time since release
    public int timer;

    public ColorZone(short x, short y, byte flags)
    {
        super(x, y, flags, (byte)5);
    }

    // Body: byte kind, byte red, byte green, byte blue (0-31 each)
    public final void loadZone()
    {
        kind = GameCanvas.readByte();
        // & 31 keeps the low 5 bits, so a byte of 40 reads as 8.
        red = GameCanvas.readByte() & 31;
        green = GameCanvas.readByte() & 31;
        blue = GameCanvas.readByte() & 31;
    }

    public final void reset()
    {
        super.reset();
        state = 0;
        timer = 0;
    }

    // Switch on; the background change needs a full redraw of the scroll buffer
    public final void release()
    {
        // Release works once only. A second release does not restart the flash or its timer.
        if(state == 1)
            return;

        state = 1;
        timer = 0;

        if(kind == 0)
            GameScene.resetScroll = true;
    }

    public final void update(int dt)
    {
        // The timer stops growing once it reaches FLASH_TIME, so a zone left on never counts
        // further.
        if(state == 1 && timer < FLASH_TIME)
            timer += dt;
    }

    public final void draw(Camera cam)
    {
        if(state != 1 || kind != 2)
            return;

        Graphics g = GameCanvas.graphics;
        setColor(g);
        // Centred on the zone: the 8-pixel square starts 4 left of and 4 above its position.
        g.fillRect(x - cam.translateX - (LIGHT_SIZE >> 1), y - cam.translateY - (LIGHT_SIZE >> 1), LIGHT_SIZE, LIGHT_SIZE);
    }

    public final void drawOverlay(Camera cam)
    {
        if(state != 1 || kind != 1 || timer >= FLASH_TIME)
            return;

        Graphics g = GameCanvas.graphics;
        setColor(g);

        if(timer < FLASH_SOLID)
        {
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            return;
        }

        // From FLASH_SOLID to FLASH_TIME only every other screen line is filled, so the scene
        // shows through.
        for(int line = 0; line < GameCanvas.screenHeight; line += 2)
            g.fillRect(0, line, GameCanvas.screenWidth, 1);
    }

    // 5-bit channels to 8 bits
    private void setColor(Graphics g)
    {
        // The top bits are repeated into the low bits: 31 becomes 255, and 16 becomes 132.
        g.setColor(red << 3 | red >> 2, green << 3 | green >> 2, blue << 3 | blue >> 2);
    }
}
