// deze klasse tekent een informatie paneel op het scherm, met een optioneel
// item icoon en tekst.
public final class InfoPanel {
    public int kind;
    /**
     * -1 means no item icon; the icon and its extra 7 px of panel height are only used when this
     * is set.
     */
    public int itemId = -1;
    /**
     * -1 means no text; modes 4 and 5 then draw nothing, and the panel is skipped when itemId is
     * also -1.
     */
    public int textId = -1;
    /**
     * Bit flags: 0x01 right-aligns and 0x04 centres, otherwise text is left-aligned; 0x02 and 0x08
     * pick the vertical position in modes 4 and 5.
     */
    public byte flags = -1;

    /**
     * px and py are fixed point with 6 fractional bits; drawAt shifts them right by 6, so a px of
     * 640 draws at x 10.
     */
    public int px;
    public int py;
    /**
     * A value of 2 puts the item icon near the right edge; any other value keeps it at x 1.
     */
    public byte layout;
    /**
     * 4 draws a bottom subtitle bar, 5 draws bare text over the scene, and any other value draws a
     * bordered panel whose top depends on 1, 2 or 3.
     */
    public byte mode;

    public InfoPanel() {
        kind = -1;
        px = -1;
        py = -1;
    }

    public final void setData(int kind, int itemId, int textId, byte flags, int px, int py, byte mode, byte layout) {
        this.kind = kind;
        this.itemId = itemId;
        this.textId = textId;
        this.flags = flags;
        this.px = px;
        this.py = py;
        this.layout = layout;
        this.mode = mode;
    }

    public final void draw(Camera g) {
        GameCanvas.getInfo( 0, 0);

        if (mode == 4) {
            if (textId != -1) {

                // Measuring first updates textHeight, which the 0x08 bottom-aligned case reads
                // below.
                GameCanvas.measureText( textId, flags, GameCanvas.screenWidth - 6 );

                GameCanvas.graphics.setColor(0, 0, 0);
                // The bar is 47 px high and ends 12 px above the screen bottom; with a screen
                // height of 208 it covers y 149 to 195.
                GameCanvas.graphics.fillRect(0, GameCanvas.screenHeight - 47 - 12, GameCanvas.screenWidth, 47);

                int y;
                // verticale positie volgt uit de flags
                if ((flags & 0x02) == 0x02) {
                    // With a screen height of 208, flag 0x02 gives y 182 and the default gives
                    // 164; the text is drawn 12 px higher, at 170 or 152, inside the bar.
                    y = GameCanvas.screenHeight - 26;
                }
                else if ((flags & 0x08) == 0x08) {
                    y = GameCanvas.screenHeight - 3 - GameCanvas.textHeight;
                }
                else {
                    y = GameCanvas.screenHeight - 44;
                }

                // Right alignment anchors 3 px from the right edge, centring uses half the width,
                // and left alignment starts at 3; all of them wrap at screenWidth - 6.
                if ((flags & 0x01) == 0x01) {
                    GameCanvas.drawText(textId, GameCanvas.screenWidth - 3, y - 12, flags, g, GameCanvas.screenWidth - 6 );
                }
                else if ((flags & 0x04) == 0x04) {
                    GameCanvas.drawText(textId, GameCanvas.screenWidth >> 1, y - 12, flags, g, GameCanvas.screenWidth - 6 );
                }
                else {
                    GameCanvas.drawText(textId, 3, y - 12, flags, g, GameCanvas.screenWidth - 6 );
                }
            }

        }
        else if (mode == 5) {
            if (textId != -1) {

                GameCanvas.measureText( textId, flags, GameCanvas.screenWidth - 6 );

                int y;
                if ((flags & 0x02) == 0x02) {
                    // No background is drawn here; 0x02 uses the vertical middle of the screen,
                    // and the default starts 3 px from the top.
                    y = GameCanvas.screenHeight >> 1;
                }
                else if ((flags & 0x08) == 0x08) {
                    y = GameCanvas.screenHeight - 3 - GameCanvas.textHeight;
                }
                else {
                    y = 3;
                }

                if ((flags & 0x01) == 0x01) {
                    GameCanvas.drawText(textId, GameCanvas.screenWidth - 3, y , flags, g, GameCanvas.screenWidth - 6);
                }
                else if ((flags & 0x04) == 0x04) {
                    GameCanvas.drawText(textId, GameCanvas.screenWidth >> 1, y , flags, g, GameCanvas.screenWidth - 6);
                }
                else {
                    GameCanvas.drawText(textId, 3, y , flags, g, GameCanvas.screenWidth - 6);
                }
            }

        }
        else {
            // With a screen width of 176, layout 2 puts the icon at x 138.
            int iconX = (layout == 2) ? GameCanvas.screenWidth - 3 - 34 - 1  : 1;
            int textOffset = 4;
            if (itemId != -1) {
                textOffset = 8;
            }
            int totalHeight = 0;

            // Mode 3 takes its height from panelHeight after measuring the pending text, instead
            // of summing the parts.
            if (mode == 3) {
                if (GameCanvas.pendingText > 0) {
                    GameCanvas.measure(GameCanvas.pendingText);
                }
                totalHeight = GameCanvas.panelHeight;
            }
            else {
                // Worked example: an icon plus a 24 px text gives 7 + 25 + 9 = 41 px.
                if (itemId != -1) {
                    totalHeight += 7;
                    textOffset = 8;
                }
                if (textId != -1) {
                    GameCanvas.measureText( textId, flags, 170 );
                    totalHeight += (1 + GameCanvas.textHeight);
                }
                totalHeight += (1 + 8);
            }

            int panelTop;
            if (mode == 1) {
                // Without an icon the top moves up to 1, because there is no icon to make room
                // for.
                panelTop = 1 + 28;
                if (itemId == -1) {
                    panelTop -= 28;
                }
            }
            else if (mode == 2) {
                // The shift binds looser than the subtraction, so the panel is centred: (208 - 41)
                // >> 1 = 83.
                panelTop = GameCanvas.screenHeight - totalHeight >> 1;
            }
            else if (mode == 3) {
                // Leaves a 16 px margin below the panel: 208 - 41 - 16 = 151.
                panelTop = GameCanvas.screenHeight - totalHeight - 8 * 2;
            }
            else {
                panelTop = 0;
            }
            // An empty panel draws nothing at all, not even its background.
            if (itemId != -1 || textId != -1) {
                GameCanvas.graphics.setColor(0, 0, 0);
                GameCanvas.graphics.fillRect(0, panelTop, GameCanvas.screenWidth, totalHeight);


                GameCanvas.graphics.setColor(206, 138, 49);

                // Width and height are reduced by 1 so the outline stays within the filled area.
                GameCanvas.graphics.drawRect(0, panelTop, GameCanvas.screenWidth - 1, totalHeight - 1);

                if (itemId != -1) {
                    SpriteSet sprite = GameCanvas.spriteSheets[ 21 ]; // itemssprite
                    // The item icon is drawn 28 pixels above the panel top, which is the space
                    // mode 1 leaves with its panelTop of 29.
                    sprite.draw( itemId, iconX, panelTop - 28 , 0 , g, true, 0);
                }

                if (textId != -1) {

                    if ((flags & 0x01) == 0x01) {
                        // The panel text uses fixed x positions and the same 170 px wrap width as
                        // the measuring call above, whereas modes 4 and 5 scale with screenWidth.
                        GameCanvas.drawText(textId, 173, panelTop + textOffset, flags, g, 170);
                    }
                    else if ((flags & 0x04) == 0x04) {
                        GameCanvas.drawText(textId, 88, panelTop + textOffset, flags, g, 170 );
                    }
                    else {
                        GameCanvas.drawText(textId, 1 + 2, panelTop + textOffset, flags, g, 170 );
                    }

                }
            }

        }

    }

    public final void drawAt(Camera g) {
        // A width of -1 is passed here, where the other drawText calls give a wrap width.
        GameCanvas.drawText(textId, px >> 6, py >> 6 , flags, g, -1);
    }
}
