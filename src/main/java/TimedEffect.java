// pickup die bij aanraking door de speler energie (mode 0) of items (mode 1)
// geeft; wordt eenmalig geactiveerd tot reset.
public final class TimedEffect extends Entity {
    /**
     * 0 gives energy and 1 gives items; any other value leaves update doing nothing, not even
     * animating.
     */
    public byte mode;
    public byte amount ;

    public TimedEffect(short x, short y, byte dir) {
        super(x, y, dir, (byte) 8);
    }

    public final void readState() {
        // The two bytes are read in the order mode, then amount, and the entity type is then
        // chosen by mode.
        mode = GameCanvas.readByte();
        amount = GameCanvas.readByte();
        type = GameCanvas.getInfo(8, mode);
    }

    // vervangt het eerste cijfer in s door c
    private static String replaceDigit(String s, char c) {
        // Example: "ab5c5" with '3' becomes "ab3c5"; only the first digit is replaced, and a
        // string without digits is returned unchanged.
        int len = s.length();

        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if ('0' <= ch && ch <= '9') {
                String ret = "";
                if (i != 0) {
                    ret += s.substring(0, i);
                }
                ret += c;
                if (i != len - 1) {
                    ret += s.substring(i + 1, len);
                }
                return ret;
            }
        }
        return s;
    }

    public final void update(int tickTime) {
        PlayerEntity harry = GameCanvas.scene.player;
        boolean collidesWithLocalPlayer = false;
        // The player's hitbox in world coordinates, built from the bounds of its type.
        Rect harryRect = new Rect();
        harryRect.left = (short) (harry.x + harry.type.lowX);
        harryRect.right = (short) (harry.x + harry.type.highX);
        harryRect.top = (short) (harry.y + harry.type.lowY);
        harryRect.bottom = (short) (harry.y + harry.type.highY);

        if (harryRect.intersects( x + type.lowX, y + type.lowY, x + type.highX, y + type.highY)) {
            collidesWithLocalPlayer = true;
        }
        switch (mode) {
            case 0:    // energy up
                if (collidesWithLocalPlayer && state == 0) {
                    // At full health the pickup is not used up and stays available. Example: max
                    // 100, health 95, amount 10 gives 105, which is clamped to 100.
                    if (harry.health < harry.type.maxHealth) {
                        state = 1;
                        harry.state = 27;
                        harry.health += amount;
                        // limiteren
                        if (harry.health > harry.type.maxHealth) {
                            harry.health = harry.type.maxHealth;
                        }
                    }
                }
                animate(0, tickTime);

                // The effect is placed only while the pickup is still unused and the player is in
                // range. The -12 and +12 cancel out, so sy equals y.
                if (state == 0 ) {
                    if ( inRangeOf( GameCanvas.scene.player) ) {
                        short sx = (short) (x - 4);
                        short sy = (short) (y - 12 - (-12));
                        GameCanvas.scene.effects.originX = sx - 2;
                        GameCanvas.scene.effects.originY = sy - 12;
                        GameCanvas.scene.effects.updateSmoke(tickTime);
                    }
                }
                break;
            case 1:    // item up
                if (collidesWithLocalPlayer && state == 0) {
                    state = 1;
                    // An amount of 1 shows text 428 unchanged; other amounts rewrite the first
                    // digit of text 429 with '0' + amount, so 3 becomes '3', before it is queued.
                    if (amount == 1) {
                        GameCanvas.queueMessage(1000, 428, 6, 5, -1);
                    }
                    else {
                        GameCanvas.queueText(429, replaceDigit(GameCanvas.textFor(429), (char) ('0' + amount)));
                        GameCanvas.queueMessage(1000, 429, 6, 5, -1);
                    }
                    harry.state = 27;
                    harry.itemCount += amount;
                    if (harry.health > harry.type.maxHealth) {
                        harry.health = harry.type.maxHealth;
                    }
                }

                 // animatie
                animate(type.idleAnim, tickTime);
                break;

        }
    }

    public final void draw(Camera g) {
        // State 1 marks a used pickup, which is neither drawn nor collected again until reset sets
        // the state back to 0.
        if (state == 1) {
            return;
        }
        super.draw(g);
    }

    public final void reset() {
        state = 0;
    }
}
