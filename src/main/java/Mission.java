/**
 * A ride (layer 9, definition 9), entered through scene.enterStage (see Trigger). After a short
 * lead-in it is ready and the player's EffectPlayer runs: each hit moves the ride one step along
 * its facing and takes the first letter off the event text strip, each miss moves it back.
 * Reaching the goal before the time runs out wins; either way the result is shown. A won ride is
 * then done and leaves the stage; a lost one ends on the defeat screen.
 *
 * States: 0 waiting, 1 running (phase 0) or showing the result (phase 2), 2 finished.
 */
public final class Mission extends Entity
{
    private static final int LEAD_IN = 1500;
    private static final int RESULT_TIME = 2000;
    // Pixels the ride moves per hit
    private static final int STEP = 8;

    public int kind;
    // First letter of the event text still shown, and the strip's x offset while it slides
    public int charIndex;
    public int textX;
    // Countdown in ms, and the full time
    public int timeLeft;
    public int timeLimit;
    // 0 running, 2 result
    public int phase;
    public int[] messageIds = new int[3];
    public boolean ready;
    public boolean done;
    // Lead-in, then result time; 0 once finished
    public int waitTimer;
    // Hits needed (the event text length when there is one), hits so far, EffectPlayer pattern
    public int goal;
    public int levelGoal;
    public int progress;
    public int weaponId;
    public boolean won;

    public Mission(short x, short y, byte flags)
    {
        super(x, y, flags, (byte)9);
    }

    // Body: byte kind, short time (s), byte goal (hits), byte weaponId, 3 × short messageId
    public final void loadMission()
    {
        kind = GameCanvas.readByte();
        // The record holds seconds: 30 becomes 30000 ms.
        timeLimit = GameCanvas.readShort() * 1000;
        levelGoal = GameCanvas.readByte();
        weaponId = GameCanvas.readByte();

        for(int i = 0; i < 3; i++)
            messageIds[i] = GameCanvas.readShort();

        type = GameCanvas.getInfo(9, kind);
    }

    public final void reset()
    {
        super.reset();
        state = 0;
        phase = 0;
        ready = false;
        done = false;
        won = false;
        waitTimer = 0;
        progress = 0;
        charIndex = 0;
        textX = 0;
        timeLeft = timeLimit;
        playAnim(type.idleAnim);
    }

    // Begin the ride (the player enters state 29)
    public final void start()
    {
        state = 1;
        phase = 0;
        ready = false;
        done = false;
        won = false;
        waitTimer = LEAD_IN;
        timeLeft = timeLimit;
        progress = 0;
        charIndex = 0;
        textX = 0;
        // The ride restarts at its spawn point, because place() measures every step from there.
        x = spawnX;
        y = spawnY;
        // The event text length wins over the level's goal. The goal is kept at least 1 so a ride
        // always needs one hit.
        goal = GameCanvas.scene.textLength > 0 ? GameCanvas.scene.textLength : levelGoal;

        if(goal < 1)
            goal = 1;
    }

    public final void update(int dt)
    {
        PlayerEntity p = GameCanvas.scene.player;
        // The idle animation plays in every state.
        animate(type.idleAnim, dt);

        switch(state)
        {
            case 0:
                // A ride brought back to the player (state 34) is finished at once
                if(p.state == 34 && p.currentRide() == this)
                {
                    state = 2;
                    waitTimer = 0;
                }
                break;

            case 1:
                // The strip keeps sliding while the result is shown.
                slideText(dt);

                if(phase == 2)
                {
                    waitTimer -= dt;

                    if(waitTimer <= 0)
                    {
                        waitTimer = 0;
                        state = 2;
                        // Only a won ride is done; a lost one is still finished (state 2).
                        done = won;

                        // A ride lost on time is a defeat: 5 on screen 18 restarts the stage. The
                        // player's reset keeps the state in this mode, so he leaves the ride here
                        if(!won)
                        {
                            // The player is taken off the ride before the defeat screen.
                            p.rideActor = null;
                            p.state = 0;
                            GameCanvas.setTransition(11);
                            GameCanvas.setScreen(18);
                        }
                    }
                    break;
                }

                if(!ready)
                {
                    // Lead-in: LEAD_IN ms pass before the effects start. The time limit does not
                    // run down until then.
                    waitTimer -= dt;

                    if(waitTimer <= 0)
                    {
                        waitTimer = 0;
                        ready = true;
                        Weapon w = GameCanvas.getWeapon(weaponId);
                        // The pattern starts at a random cell between 0 and cellCount - 1 of the
                        // weapon.
                        p.effects.start(w, -1, GameCanvas.randomInt(0, w.cellCount - 1), 1);
                    }
                    break;
                }

                // The clock runs only while the ride is ready and running, so the lead-in costs no
                // time.
                timeLeft -= dt;

                if(timeLeft <= 0)
                {
                    timeLeft = 0;
                    finish(false);
                }
                break;

            default:
                break;
        }
    }

    // A hit: one step forward, one letter off the strip
    public final void advance()
    {
        // Hits during the lead-in or while the result is shown are ignored.
        if(!ready || phase != 0)
            return;

        if(charIndex < GameCanvas.scene.textLength)
        {
            // The strip jumps right by the removed letter's width, then slideText eases it back to
            // 0, so the letters appear to slide.
            textX += letterWidth(charIndex);
            charIndex++;
        }

        progress++;
        place();

        if(progress >= goal)
            finish(true);
    }

    // A miss: one step back, the last letter returns
    public final void retreat()
    {
        // Progress never goes below 0.
        if(!ready || phase != 0 || progress == 0)
            return;

        progress--;
        place();

        // The letter index follows progress back down. Subtracting the width makes the strip slide
        // the other way.
        if(charIndex > progress)
        {
            charIndex--;
            textX -= letterWidth(charIndex);
        }
    }

    // Result panel: hits out of the goal, framed green on a win and red otherwise
    public final void drawResult(Camera cam)
    {
        int w = 100;
        int h = 30;
        // The panel is centred: on a 240-pixel-wide screen, left = 70.
        int left = (GameCanvas.screenWidth - w) >> 1;
        int top = (GameCanvas.screenHeight - h) >> 1;

        GameCanvas.graphics.setColor(0, 0, 0);
        GameCanvas.graphics.fillRect(left, top, w, h);

        if(won)
            GameCanvas.graphics.setColor(85, 255, 100);
        else
            GameCanvas.graphics.setColor(180, 9, 26);

        // w - 1 and h - 1 keep the outline inside the filled 100 x 30 box.
        GameCanvas.graphics.drawRect(left, top, w - 1, h - 1);
        GameCanvas.setFont((byte)1, 0);
        GameCanvas.drawString(progress + "/" + goal, GameCanvas.screenWidth >> 1, top + 8, (byte)4, cam, 0);
    }

    private void finish(boolean win)
    {
        won = win;
        phase = 2;
        ready = false;
        waitTimer = RESULT_TIME;
    }

    // progress steps from the spawn point along the facing
    private void place()
    {
        // Each hit is STEP pixels: progress 3 puts the ride 24 pixels from its spawn point.
        int d = progress * STEP;
        x = spawnX;
        y = spawnY;

        switch(direction)
        {
            // Facing 0 adds to x, 1 subtracts from x, 2 subtracts from y; any other facing adds to
            // y.
            case 0:
                x += d;
                break;

            case 1:
                x -= d;
                break;

            case 2:
                y -= d;
                break;

            default:
                y += d;
                break;
        }
    }

    // The strip slides back to 0, a pixel per 4 ms at most
    private void slideText(int dt)
    {
        // At least 1 pixel per frame even when dt < 4: dt = 20 gives 6.
        int step = (dt >> 2) + 1;

        if(textX > 0)
            textX = textX > step ? textX - step : 0;
        else if(textX < 0)
            textX = -textX > step ? textX + step : 0;
    }

    private static int letterWidth(int i)
    {
        // Letter widths start at frame 5 of sheet 22, indexed by the letter's code in textChars.
        return GameCanvas.spriteSheets[22].widths[5 + GameCanvas.scene.textChars[i]];
    }
}
