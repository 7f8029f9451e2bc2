/**
 * States: 0 waits for the scene, 1 takes moves from think, 2 winds up, 3 throws, 4 is hurt, 5
 * idles, 6 grabs, 7 seeks, 8 is stunned. The field player holds the scene's player.
 */
public final class Creature extends Entity 
{
    /**
     * charge counts advances toward a throw: advance() adds one, retreat() removes one but never
     * goes below 0, and reaching chargeLimit moves the creature into wind-up and zeroes charge.
     */
    public int charge, chargeLimit;
    public PlayerEntity player;
    /**
     * This is the slot taken from object group 64 when a throw is released. While acquireFreeSlot
     * returns null, the creature stays in state 3 and tries again on the next update.
     */
    public Projectile projectile;
    /**
     * offsetX and offsetY place the throwing hand relative to x and y and are set by applyOffsets.
     * throwIndex selects the current entry of throwKinds. frameIndex is the held-projectile frame
     * drawn in state 3. throwTime collects update time after the throw animation ends.
     */
    public int offsetX, offsetY, 
    throwIndex, throwKind, frameIndex, throwTime;
    /**
     * lossDialog and winScreen come from readData, and loadTuning forces both to -1 in stages 8
     * and 9. A winScreen of -1 skips the screen switch on defeat. The eight chance fields are
     * weights used by setPose, and messageIndex cycles from 0 to 3.
     */
    public short lossDialog, winScreen, weaponCount, 
    throwCount, chance0, chance1, chance2, 
    chance3, chance4, chance5, chance6, chance7, messageIndex;
    /**
     * attackCount gives the length of attackSteps when loadTuning reads it, and duration is read
     * from the same table.
     */
    public int attackCount, duration;
    public short[] attackSteps, weaponIds, throwKinds;
    /**
     * setPose mode 2 sets this turn. A value of 1 or -1 is spent by the next setPose call in any
     * other mode, which then advances or retreats instead of rolling. A value of 0 means no turn
     * is pending.
     */
    public int pendingTurn;
    
    public Creature(short x, short y, byte dir) {
        // The category 6 passed here is the same group that readData passes to getInfo when it
        // looks up type.
        super(x, y, dir, (byte) 6);
    }
    
    @Override
    public final void update(int n) {
        // Any state outside 0 to 8 matches no case, so the creature does nothing on that update.
        switch (state) {
            case 0: {
                updateWalk(n);
                break;
            }
            case 1: {
                updateMove(n);
                break;
            }
            case 2: {
                updateWindUp(n);
                break;
            }
            case 3: {
                updateThrow(n);
                break;
            }
            case 4: {
                updateHurt(n);
                break;
            }
            case 5: {
                updateIdle(n);
                break;
            }
            case 6: {
                updateGrab(n);
                break;
            }
            case 7: {
                updateSeek(n);
                break;
            }
            case 8: {
                updateStun(n);
                break;
            }
        }
    }
    @Override
    public final void reset() {
        // Offsets are computed first so that any later throw launches from the hand position for
        // the current kind and direction. The creature then idles at its spawn point with full
        // health until startWalk runs.
        applyOffsets();
        state = 5;
        health = type.maxHealth;
        player = GameCanvas.scene.player;
        x = spawnX;
        y = spawnY;
        playAnim(type.idleAnim + getAnimBase());
        // Starting at -1 makes the increment in nextThrowKind begin the cycle at slot 0.
        throwIndex = -1;
        messageIndex = 0;
    }

    public final void readData() {
        // In stages 8 and 9 the kind byte is still read, so the two shorts that follow are taken
        // from the right place in the stream.
        if (GameCanvas.stage != 8 && GameCanvas.stage != 9) {
            type = GameCanvas.getInfo(6, GameCanvas.readByte());
        } else {
            // the stored kind is skipped, the selected kind is used instead
            GameCanvas.readByte();
            type = GameCanvas.getInfo(6, (byte) GameCanvas.selectedKind);
        }
        lossDialog = GameCanvas.readShort();
        winScreen = GameCanvas.readShort();
        health = type.maxHealth;
    }

    /**
     * Starts a new round. State 0 waits for the scene countdown, nextThrowKind picks the next
     * projectile and zeroes charge, and pending keys are cleared.
     */
    public final void startWalk() {
        charge = 0;
        state = 0;
        nextThrowKind();
        GameCanvas.clearKeys();
    }

    /**
     * Wraps to slot 0 after throwCount entries. throwKind keeps only the low 8 bits and picks
     * the projectile type thrown and drawn. chargeLimit 8 is the number of advances before a
     * wind-up.
     */
    private void nextThrowKind() {
        throwIndex++;
        // For example, with throwCount 3, throwIndex runs 0, 1, 2 and then wraps back to 0.
        if (throwIndex >= throwCount) {
            throwIndex = 0;
        }
        throwKind = (byte) throwKinds[throwIndex];
        charge = 0;
        chargeLimit = 8;
    }

    /**
     * Health is clamped at 0. At 0 the creature is defeated: projectile groups 64 to 66 are reset,
     * the player enters state 15 at frame 0, and one of three outcome branches follows. Otherwise
     * the hit only changes state: a seeking creature (7) becomes stunned (8), a hurt or stunned
     * creature keeps its state, and any other state becomes hurt (4).
     */
    public final void takeDamage(short amount) {
        health -= amount;
        if (health <= 0) {
            health = 0;
            GameCanvas.clearKeys();
            GameScene.resetGroup(64);
            GameScene.resetGroup(65);
            GameScene.resetGroup(66);
            player.state = 15;
            player.setFrame(0);
            // A creature with links releases every ColorZone it points to in layer group 5 and
            // fires event 2 for each one. Links to other groups are skipped.
            if (linkIds != null && linkIds.length > 0) {
                for (int n = 0; n < linkIds.length; n++) {
                    // each link packs the object group in the top 4 bits and the index below
                    int link = linkIds[n] & 0xffff;
                    // For example, link 0x5003 gives group 5 and index 3. The 0xffff mask keeps
                    // the group within 0 to 15.
                    int index = link & 0xfff;
                    int group = link >> 12;
                    if (group == 5) {
                        ((ColorZone) GameCanvas.scene.layers[group][index]).release();
                        GameCanvas.triggerEvent(2);
                    }
                }
                // In stages 8 and 9, a defeat with links leaves stageCleared false.
                if (GameCanvas.stage == 9 || GameCanvas.stage == 8) {
                    GameCanvas.stageCleared = false;
                }
            } else if (GameCanvas.scene == GameCanvas.finalScene) {
                GameCanvas.stageCleared = true;
                GameCanvas.scene.completeLevel();
            } else {
                GameCanvas.nextScene();
                GameCanvas.triggerEvent(8);
            }
            if (winScreen != -1) {
                // The current screen is read before setScreen, so previousScreen names the screen
                // that was shown when the defeat happened.
                int screen = GameCanvas.screen;
                GameCanvas.setScreen(winScreen);
                GameCanvas.previousScreen = screen;
            }
            return;
        }
        // Health still drops while the creature is hurt or stunned, but those states are not
        // restarted.
        if (state != 8 && state != 4) {
            if (state == 7) {
                state = 8;
                return;
            }
            state = 4;
            return;
        }
    }

    /**
     * The creature stays in state 0 until the scene countdown reaches 0, then enters state 1, the
     * only state in which setPose acts.
     */
    private void updateWalk(int n) {
        animate(type.idleAnim + getAnimBase(), n);
        if (GameCanvas.scene.countdown == 0) {
            state = 1;
        }
    }

    /**
     * State 5 only animates. It is left through startWalk, beginSeek or a hit in takeDamage.
     */
    private void updateIdle(int n) {
        animate(type.idleAnim + getAnimBase(), n);
    }

    /**
     * Reaching chargeLimit starts the wind-up and resets the counter for the next round.
     */
    private void advance() {
        charge++;
        if (charge >= chargeLimit) {
            state = 2;
            charge = 0;
        }
    }

    /**
     * A retreat at 0 changes nothing.
     */
    private void retreat() {
        charge--;
        if (charge < 0) {
            charge = 0;
        }
    }

    /**
     * State 1 only animates. setPose moves it on by calling advance until the wind-up begins.
     */
    private void updateMove(int n) {
        animate(type.idleAnim + getAnimBase(), n);
    }

    /**
     * Runs one AI decision while the creature is in state 1. playerGap is the damage the player
     * has taken, and ownGap is the number of advances left before the wind-up. Each roll of
     * randomInt(0, 1000) / 10 is compared against a chance built from the tuning fields, so each
     * chance works roughly as a percentage.
     */
    public final void setPose(int mode) {
        if (state != 1) {
            return;
        }
        // Any mode other than 2 spends a turn queued by mode 2 here, and that turn replaces the
        // roll for this call.
        if (mode != 2) {
            if (pendingTurn == 1) {
                pendingTurn = 0;
                advance();
                return;
            }
            if (pendingTurn == -1) {
                pendingTurn = 0;
                retreat();
                return;
            }
        }
        int playerGap = GameCanvas.scene.player.type.maxHealth - GameCanvas.scene.player.health;
        int ownGap = chargeLimit - charge;
        switch (mode) {
            case 0:
                {
                    // Example: chance0 30, chance1 5, ownGap 6 and playerGap 2 give 30 + 4 * 5 =
                    // 50, so the creature advances on about half of the calls. A larger playerGap
                    // lowers the chance.
                    int chance = chance0 + (ownGap - playerGap) * chance1;
                    if (GameCanvas.randomInt(0, 1000) / 10 < chance) {
                        advance();
                        return;
                    }
                    break;
                }
            case 1:
                {
                    // Uses the same chance as mode 0 but allows up to two advances. If the first
                    // advance started the wind-up, the state has left 1, so the second roll is
                    // skipped.
                    int chance = chance0 + (ownGap - playerGap) * chance1;
                    if (GameCanvas.randomInt(0, 1000) / 10 < chance) {
                        advance();
                    }
                    if (state == 1 && charge < chargeLimit && GameCanvas.randomInt(0, 1000) / 10 < chance) {
                        advance();
                        return;
                    }
                    break;
                }
            case 2:
                {
                    // Mode 2 only queues a turn, and only when none is pending. The turn takes
                    // effect on the next call in another mode.
                    if (pendingTurn != 0) {
                        return;
                    }
                    int chance;
                    // When the player's damage exceeds ownGap by more than 3, the forward chance
                    // grows with that difference; otherwise it grows with ownGap minus playerGap.
                    // Example: playerGap 8 and ownGap 2 give chance2 + 6 * chance3.
                    if (playerGap - 3 > ownGap) {
                        chance = chance2 + (playerGap - ownGap) * chance3;
                    } else {
                        chance = chance2 + (ownGap - playerGap) * chance3;
                    }
                    if (GameCanvas.randomInt(0, 1000) / 10 < chance) {
                        pendingTurn = 1;
                        return;
                    }
                    // The backward chance is tried only when no forward turn was queued, and it
                    // rises as playerGap exceeds ownGap.
                    int backChance = chance4 + (playerGap - ownGap) * chance5;
                    if (GameCanvas.randomInt(0, 1000) / 10 < backChance) {
                        pendingTurn = -1;
                        return;
                    }
                    break;
                }
            case 3:
                {
                    // Mode 3 uses its own weights, chance6 and chance7, for a single advance roll.
                    int chance = chance6 + (ownGap - playerGap) * chance7;
                    if (GameCanvas.randomInt(0, 1000) / 10 < chance) {
                        advance();
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * When the wind-up animation ends, the throw begins with throwTime and frameIndex at 0, so
     * drawOverlay starts the held projectile from its first frame.
     */
    private void updateWindUp(int n) {
        animate(type.throwAnim + getAnimBase(), n);
        if (isAnimationFinished()) {
            throwTime = 0;
            frameIndex = 0;
            state = 3;
            fillBounds(new Rect());
        }
    }

    /**
     * The throw animation plays first. Once it ends, throwTime collects update time and the
     * projectile is released at 720. Example: throwTime 650 gives frameIndex 10, so the overlay
     * steps through frames 0 to 11.
     */
    private void updateThrow(int n) {
        animate(type.throwAnim + getAnimBase(), n);
        if (isAnimationFinished()) {
            throwTime += n;
            if (throwTime < 720) {
                frameIndex = throwTime / 60;
                return;
            }
            // With no free slot in group 64, nothing is launched and the creature stays in state
            // 3, so the launch is retried on every later update.
            this.projectile = (Projectile) GameScene.acquireFreeSlot(64);
            if (this.projectile != null) {
                // The player is shifted by offX and offY only for the launch and is moved back
                // afterwards, so launch sees the shifted position.
                player.x += player.offX;
                player.y += player.offY;
                // For kind 11, when the player is not in a special state, the player moves on to
                // the next ride. If that ride exists, the player enters state 33, and the
                // projectile uses stats 11, carries the ride and becomes player.boat. rideIndex is
                // raised even when no ride is found.
                if (type.kind == 11 && !player.isSpecialState()) {
                    player.rideIndex++;
                    Entity held;
                    if ((held = player.currentRide()) != null) {
                        player.state = 33;
                        player.returnTimer = 0;
                        this.projectile.launch((short) (x + offsetX), (short) (y + offsetY), player, this, GameCanvas.statsFor(11), (short) -1, (short) -1);
                        this.projectile.carried = held;
                        player.boat = this.projectile;
                    } else {
                        this.projectile.launch((short) (x + offsetX), (short) (y + offsetY), player, this, GameCanvas.statsFor((byte) throwKind), (short) -1, (short) -1);
                    }
                } else {
                    this.projectile.launch((short) (x + offsetX), (short) (y + offsetY), player, this, GameCanvas.statsFor((byte) throwKind), (short) -1, (short) -1);
                }
                SoundManager.play(0);
                player.x -= player.offX;
                player.y -= player.offY;
                // After launching, the creature goes idle. The next throw needs startWalk, which
                // also moves on to the next throw kind.
                playAnim(type.idleAnim + getAnimBase());
                state = 5;
            }
        }
    }

    /**
     * Kind 11 in mode 7 shows texts 317 to 320 in turn, since messageIndex cycles modulo 4.
     */
    private void updateHurt(int n) {
        // Once the hurt animation ends, the scene's startLevel is called; this method leaves state
        // at 4.
        animate(type.hurtAnim + getAnimBase(), n);
        if (isAnimationFinished()) {
            if (type.kind == 11 && GameCanvas.stage == 7) {
                GameCanvas.queueMessage(16, 317 + messageIndex, 68, 3, 1);
                messageIndex = (short) ((messageIndex + 1) % 4);
            }
            GameCanvas.scene.startLevel();
        }
    }

    public final void beginSeek() {
        state = 7;
    }

    /**
     * Returns true only when findNearest finds a target and a roll of randomInt(0, 100) falls
     * below type.grabChance. In that case the creature turns toward the opponent and enters state
     * 6.
     */
    private boolean tryGrab(int n) {
        if (GameCanvas.scene.findNearest(this, n) == null) {
            return false;
        }
        if (GameCanvas.randomInt(0, 100) < type.grabChance) {
            faceOpponent(GameCanvas.scene);
            state = 6;
            return true;
        }
        return false;
    }

    /**
     * State 7 keeps the idle animation and rolls for a grab on every update.
     */
    private void updateSeek(int n) {
        animate(type.idleAnim + getAnimBase(), n);
        tryGrab(n);
    }

    /**
     * Each time the grab animation finishes, another grab roll is made. A miss or a missing target
     * sends the creature back to seeking. While it is still grabbing, it keeps turning to face the
     * opponent.
     */
    private void updateGrab(int n) {
        animate(type.indexE, n);
        if (isAnimationFinished() && !tryGrab(n)) {
            state = 7;
        }
        if (state == 6) {
            faceOpponent(GameCanvas.scene);
        }
    }

    /**
     * Unlike updateHurt, this plays the hurt animation without adding getAnimBase. When it ends
     * the creature returns to seeking, so a hit while seeking leads back to seeking instead of to
     * startLevel.
     */
    private void updateStun(int n) {
        animate(type.hurtAnim, n);
        if (isAnimationFinished()) {
            state = 7;
        }
    }

    /**
     * Kind 11 uses a box 24 wide and 65 high. Every other kind uses a box 20 wide and 44 high.
     */
    public final void getBounds(Rect bounds) {
        switch (type.kind) {
            case 11:
                bounds.left = (short) (x - 14);
                bounds.top = (short) (y - 56);
                bounds.right = (short) (x + 10);
                bounds.bottom = (short) (y + 9);
                return;
            default:
                bounds.left = (short) (x - 10);
                bounds.top = (short) (y - 32);
                bounds.right = (short) (x + 10);
                bounds.bottom = (short) (y + 12);
                return;
        }
    }

    /**
     * The held projectile is drawn only in state 3. Offsets are recomputed on each draw so that
     * they follow the current direction.
     */
    public final void drawOverlay(Camera renderer) {
        if (state == 3) {
            applyOffsets();
            SpriteSet sheet = GameCanvas.spriteSheets[2];
            // the held projectile is drawn at the throwing hand
            switch (GameCanvas.statsFor((byte) throwKind).kind) {
                // The projectile kind chooses only the last drawSequence argument: 0 for kinds 0
                // to 2, 3 for kind 3, 2 for kinds 4 and 5, and 4 for kinds 6 and 8. Kind 7 and any
                // kind above 8 draw nothing. The frame is shifted left by widths[0] and up by
                // heights[0].
                case 0:
                    sheet.drawSequence(0, frameIndex, x + offsetX - sheet.widths[0], y + offsetY - sheet.heights[0], 0, renderer);
                    break;
                case 1:
                    sheet.drawSequence(0, frameIndex, x + offsetX - sheet.widths[0], y + offsetY - sheet.heights[0], 0, renderer);
                    break;
                case 2:
                    sheet.drawSequence(0, frameIndex, x + offsetX - sheet.widths[0], y + offsetY - sheet.heights[0], 0, renderer);
                    break;
                case 3:
                    sheet.drawSequence(0, frameIndex, x + offsetX - sheet.widths[0], y + offsetY - sheet.heights[0], 3, renderer);
                    break;
                case 4:
                    sheet.drawSequence(0, frameIndex, x + offsetX - sheet.widths[0], y + offsetY - sheet.heights[0], 2, renderer);
                    break;
                case 5:
                    sheet.drawSequence(0, frameIndex, x + offsetX - sheet.widths[0], y + offsetY - sheet.heights[0], 2, renderer);
                    break;
                case 6:
                case 8:
                    sheet.drawSequence(0, frameIndex, x + offsetX - sheet.widths[0], y + offsetY - sheet.heights[0], 4, renderer);
                    break;
                default:
                    break;
            }
        }
        // The hint is drawn in every state whenever the active hint kind matches this creature's
        // kind.
        if (GameCanvas.isHintActive() && GameCanvas.hintKind == type.kind) {
            GameCanvas.drawHint(this);
        }
    }

    /**
     * Kinds 0, 1, 2 and 7 depend on direction, and directions 0 and 1 mirror the x offset. Any
     * other direction, and any kind not listed, keeps the previous offsets. Kinds 3 to 6, 8 to 10
     * and 11 use fixed offsets.
     */
    private void applyOffsets() {
        switch (type.kind) {
            case 0:
            case 1:
            case 2:
            case 7:
                switch (direction) {
                    case 0:
                        offsetX = 24;
                        offsetY = -27;
                        return;
                    case 1:
                        offsetX = -24;
                        offsetY = -27;
                        break;
                    case 2:
                        offsetX = 9;
                        offsetY = -31;
                        return;
                    case 3:
                        offsetX = 8;
                        offsetY = -20;
                        return;
                    default:
                        break;
                }
                return;
            case 3:
            case 4:
            case 5:
            case 6:
                offsetX = -16;
                offsetY = -12;
                return;
            case 8:
                offsetX = 30;
                offsetY = -36;
                return;
            case 9:
                offsetX = 30;
                offsetY = -36;
                return;
            case 10:
                offsetX = 30;
                offsetY = -36;
                return;
            case 11:
                offsetX = -35;
                offsetY = -51;
                break;
            default:
                break;
        }
    }

    public final int getIconIndex() {
        // Unlisted kinds fall back to icon 7, the same icon as kind 0.
        switch (type.kind) {
            case 0:
                return 7;
            case 1:
                return 10;
            case 2:
                return 4;
            case 3:
                return 0;
            case 4:
                return 9;
            case 5:
                return 2;
            case 6:
                return 3;
            case 7:
                return 5;
            case 8:
                return 6;
            case 9:
                return 13;
            case 10:
                return 15;
            case 11:
                return 8;
            default:
                return 7;
        }
    }

    @Override
    public final int getAnimBase() {
        // The listed kinds use their animation ids with no base added. Kinds 0, 1, 2, 10 and any
        // unlisted kind take Entity's base.
        switch (type.kind) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
                return 0;
            default:
                return super.getAnimBase();
        }
    }

    // Reads the AI tuning table for this creature kind.
    public final void loadTuning() {
        // type must already be set, as readData does, because the table number is 57 plus
        // type.kind. Count lines and single-value lines skip two fields before the value. List
        // lines skip one field at the start and one more before each entry. A count of 0 leaves
        // the matching array field unchanged.
        GameCanvas.openData(57 + type.kind);
        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        this.attackCount = GameCanvas.parseShort(GameCanvas.dataReader);
        if (this.attackCount != 0) {
            attackSteps = new short[this.attackCount];
        }
        GameCanvas.nextLine();
        GameCanvas.skipField();
        for (int i = 0; i < this.attackCount; i++) {
            GameCanvas.skipField();
            attackSteps[i] = (short) GameCanvas.parseInt(GameCanvas.dataReader);
        }
        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        weaponCount = GameCanvas.parseShort(GameCanvas.dataReader);
        if (weaponCount != 0) {
            weaponIds = new short[weaponCount];
        }
        GameCanvas.nextLine();
        GameCanvas.skipField();
        for (int i = 0; i < weaponCount; i++) {
            GameCanvas.skipField();
            weaponIds[i] = GameCanvas.parseShort(GameCanvas.dataReader);
        }
        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        throwCount = GameCanvas.parseShort(GameCanvas.dataReader);
        if (throwCount != 0) {
            throwKinds = new short[throwCount];
        }
        GameCanvas.nextLine();
        GameCanvas.skipField();
        for (int i = 0; i < throwCount; i++) {
            GameCanvas.skipField();
            throwKinds[i] = GameCanvas.parseShort(GameCanvas.dataReader);
        }
        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        duration = GameCanvas.parseShort(GameCanvas.dataReader);
        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        chance0 = GameCanvas.parseShort(GameCanvas.dataReader);
        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        chance1 = GameCanvas.parseShort(GameCanvas.dataReader);
        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        chance2 = GameCanvas.parseShort(GameCanvas.dataReader);
        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        chance3 = GameCanvas.parseShort(GameCanvas.dataReader);
        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        chance4 = GameCanvas.parseShort(GameCanvas.dataReader);
        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        chance5 = GameCanvas.parseShort(GameCanvas.dataReader);
        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        chance6 = GameCanvas.parseShort(GameCanvas.dataReader);
        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        chance7 = GameCanvas.parseShort(GameCanvas.dataReader);
        // In stages 8 and 9 this overrides the values readData stored, so takeDamage skips the win
        // screen switch there.
        if (GameCanvas.stage == 8 || GameCanvas.stage == 9) {
            lossDialog = -1;
            winScreen = -1;
        }
    }
}
