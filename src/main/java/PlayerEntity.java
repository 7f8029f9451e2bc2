/**
 * Runs the player character as a numeric state machine. update runs once per tick with the elapsed
 * dt, samples visibility, and passes control to one handler chosen by state; each handler reads
 * keys through GameCanvas, moves or animates, and hands over by writing a new state value that
 * takes effect on the next tick. Positions are kept twice, as whole units in x and y and as 64ths
 * in subX and subY, and each move of the player writes both. The search methods fill focusTarget,
 * hoverTarget, attackTarget and pickupTarget, and some later states read these without a null
 * check. loadState must run before reset, because reset copies the loaded type and item counts and
 * then picks the starting state from the scene's game mode, while drawing is split into back,
 * sprite, front, overlay, HUD and effect passes that all read the same state value.
 */
public final class PlayerEntity extends Entity
{
    // positions are kept in sub-pixel units (position << 6)
    public int subX;
    public int subY;
    /**
     * The last step applied, in 64ths of a unit. tryMove sets it from the result of slideMove, and
     * moveTowardTarget sets it from the interpolated step.
     */
    public int moveX;
    public int moveY;
    /**
     * Key mask that started the current walk. walkUpdate leaves state 1 as soon as that key is no
     * longer held, so it has to be set before state becomes 1, as moveByInput does.
     */
    public short inputMask;
    /**
     * Signed speed of the last direction request from moveByInput; in every call from idleUpdate
     * one of the pair is zero. walkUpdate and tryMove derive heading and facing from the signs.
     */
    public int inputDx;
    public int inputDy;
    
    /**
     * Enemy picked by the last normal or survival search. findNearestTarget sets it to null at the
     * start of every call, and computeAttackType chooses a timed attack type while it is set.
     */
    public Creep hoverTarget;
    public byte attackType;
    /**
     * Milliseconds spent in the chase and wait states. followUpdate zeroes it before state 3, and
     * chaseUpdate zeroes it again before handing over to state 4.
     */
    public int stateTimer;
    public int speed;
    public int velX;
    public int velY;
    public boolean inRange;
    /**
     * Mode 2 charge in milliseconds. update keeps it between 0 and 520, and drawHud shows it as
     * four steps of 130.
     */
    public int chargeTime;
    /**
     * Milliseconds the current direction has been held in moveByInput. reset starts it at 64 in
     * normal, versus and survival mode, so a first press there can start walking at once, while a
     * mode 2 heading change sets it back to 0.
     */
    public int holdTimer;
    /**
     * Movement angle passed to GameCanvas.angleVector. moveByInput and headingForDir set it to 20,
     * 200, 135 or 315, and walkUpdate copies it from the four heading fields below.
     */
    public int heading;
    public short headingDown;
    public short headingUp;
    public short headingRight;
    public short headingLeft;

    /**
     * Drawn by the back and front passes in states 23, 24, 25 and 32.
     */
    public Grapple grapple;
    
    /**
     * Opponent used by the attack, cast and timed states. computeAttackType, startAttack,
     * hurtUpdate, fallUpdate and attackMenuUpdate dereference it, so those paths need it set.
     */
    public Creature rival;
    /**
     * Target of the chase, wait and follow states: a creep, a layer 13 object or the rival.
     * Outside time attack, chaseUpdate, waitUpdate and followUpdate read its position without a
     * null check.
     */
    public Entity focusTarget;
    
    /**
     * Hits scored in the cast state. castUpdate adds each hit's choice value and leaves the state
     * once the total reaches comboLimit, which startAttack sets to 8.
     */
    public int comboCount;
    public int comboLimit;

    /**
     * Offset from the player position to the muzzle, set by kind and facing in updateOffsets at
     * the start of every unfrozen update. fireWeapon launches shots from it, and renderSprite
     * draws the muzzle sequence there.
     */
    public int offX;
    public int offY;
    /**
     * Frame of the muzzle sequence that renderSprite draws in states 3 and 22. chaseUpdate and
     * chargeUpdate step it, and both cap it at 12.
     */
    public int animFrame;
    /**
     * Milliseconds spent in states 19 and 36, compared with rival.duration. tryInteract and both
     * switches into state 36 zero it.
     */
    public int phaseTimer;
    /**
     * Charge still to drain in chargeUpdate. It is loaded from the zone's charges when the first
     * animation finishes, then lowered by three eighths of dt on each tick.
     */
    public short cooldown;
    
    /**
     * Nearest usable zone in front of the player, refreshed by findNearestZone while idle or
     * walking in mode 2. chargeUpdate reads its fields without a null check, so state 22 has to
     * start with it set, as idleUpdate does.
     */
    public Prop attackTarget;
    
    /**
     * Actor followed in state 29. update, renderEffects and ridingUpdate read its ready flag in
     * that state, so it has to be set before state 29 is entered.
     */
    public Mission rideActor;
    /**
     * Nearest dropped item within 24 units, set by findNearestItem. pickupUpdate consumes it,
     * deactivates the item and clears the field.
     */
    public Entity pickupTarget;
    /**
     * Slot group used for dropping. tryDropItem and dropUpdate handle only 67, and both reset and
     * the mode 2 search set it to 67.
     */
    public byte heldItemType;
    
    /**
     * Item counts as read by loadState. reset copies them into itemCount and prevItemCount, so
     * each restart begins from the loaded values.
     */
    public byte initialItemCount;
    public byte initialPrevItemCount;
    public byte itemCount;
    public byte prevItemCount;
    
    /**
     * Index into the rival's attack list. attackMenuUpdate steps it with wraparound, and
     * startAttack uses it to pick a block of four weapon slots.
     */
    public int selectedAttack;
    
    /**
     * While set, renderSprite draws nothing and drawOverlay draws only the four marker tiles.
     * reset clears it.
     */
    public boolean showingMarker;
    /**
     * When false, findNearestTarget clears hoverTarget and stops before searching, and drawOverlay
     * hides the mode 2 in-range icon.
     */
    public boolean searchEnabled;
    public boolean onScreen;
    
    /**
     * Combo points already revealed on the HUD. castUpdate raises it by one every 300 ms toward
     * comboCount and lowers it at once on a miss.
     */
    public byte shownCount;
    public int revealTimer;
    /**
     * idleUpdate reads it together with key 16 to turn on the marker. reset clears it.
     */
    public boolean pendingPickup;
    public boolean canGrapple;
    
    /**
     * While set, update only samples onScreen and calls GameCanvas.handleDeath each tick, and no
     * state handler runs.
     */
    public boolean frozen;
    public boolean radarEnabled;
    public boolean hudHidden;
    

    /**
     * When set, releaseGrapple relaunches the hook straight away, and climbUpdate ignores key
     * 16384 as a detach request.
     */
    public boolean grappleHeld;
    

    /**
     * Start and end of a scripted move, in 64ths of a unit. moveTowardTarget derives direction and
     * step from their difference, and the move ends when the distance travelled reaches theirs.
     */
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public int arrivalDirection;
    public EffectPlayer effects;
    
    public int rideIndex;
    /**
     * Milliseconds elapsed in state 33. spinUpdate moves the boat and the ride until it reaches
     * 350.
     */
    public int returnTimer;
    /**
     * Projectile pulled in during state 33. spinUpdate releases and clears it when the pull ends,
     * so it has to be set when that state begins.
     */
    public Projectile boat;
    /**
     * Index into the rival's weapon list, picked by startAttack. reset sets it to -1.
     */
    public int selectedSlot;
    public short messageIndex;
    
    /**
     * Starts with no rival and no ride actor. The grapple and effect player are created once here;
     * reset only resets the grapple, it never replaces it.
     */
    public PlayerEntity(short x, short y, byte dir)
    {
        // Both position forms are seeded together. subX is x << 6, so an x of 10 starts at 640.
        super(x, y, dir, (byte) 0);
        this.subX = x << 6;
        this.subY = y << 6;
        this.rival = null;
        this.grapple = new Grapple();
        this.rideActor = null;
        this.effects = new EffectPlayer();
    }
    
    public final void update(int dt)
    {
        // onScreen is sampled before the frozen check, so it stays current even while frozen.
        this.onScreen = this.isOnScreen();
        if (this.frozen)
        {
            GameCanvas.handleDeath();
            return;
        }

        // Muzzle offsets are refreshed from the facing left by the previous tick, before any
        // handler fires a shot this tick.
        this.updateOffsets();
        // Exactly one handler runs per tick, and a state change made by a handler takes effect on
        // the next tick. A state with no case here leaves the player inactive.
        switch (this.state)
        {
            case 15:
                this.renderTick(dt);
                break;

            case 22:
                this.chargeUpdate(dt);
                break;

            case 3:
                this.chaseUpdate(dt);
                break;

            case 34:
                this.pushUpdate(dt);
                break;

            case 18:
                this.knockbackUpdate(dt);
                break;

            case 24:
                this.releaseGrapple();
                break;

            case 25:
                this.climbUpdate(dt);
                break;

            case 33:
                this.spinUpdate(dt);
                break;

            case 26:
                this.dropUpdate(dt);
                break;

            case 21:
                this.holdUpdate(dt);
                break;

            case 17:
                this.launchUpdate(dt);
                break;

            case 23:
                this.grappleUpdate(dt);
                break;

            case 32:
                this.hookUpdate(dt);
                break;

            case 0:
                this.idleUpdate(dt);
                break;

            case 4:
                this.waitUpdate(dt);
                break;

            case 1:
                this.walkUpdate(dt);
                break;

            case 14:
                this.windupUpdate(dt);
                break;

            case 29:
                this.ridingUpdate(dt);
                break;

            case 20:
                this.shootUpdate(dt);
                break;

            case 16:
                this.castUpdate(dt);
                break;

            case 28:
                this.moveTowardTarget(dt);
                break;

            case 27:
                this.pickupUpdate(dt);
                break;

            case 35:
                this.attackMenuUpdate(dt);
                break;

            case 36:
                this.fallUpdate(dt);
                break;

            case 19:
                this.hurtUpdate(dt);
                break;

            case 2:
                this.followUpdate(dt);
                break;

            default:
                break;
        }

        // The effect player advances here only in the time attack cast state and while riding a
        // ready actor. attackMenuUpdate advances it by itself in state 35.
        if ((GameCanvas.scene.gameMode == GameScene.MODE_TIME_ATTACK && this.state == 16) || (this.state == 29 && this.rideActor.ready))
        {
            this.effects.update(dt);
        }

        switch (GameCanvas.scene.gameMode)
        {
            case GameScene.MODE_VERSUS:
            {
                // inRange is recomputed from scratch every tick. Leaving both the zone and the
                // attack states therefore drops the charge to 0 at once.
                this.inRange = false;
                // The first test can set inRange by itself. The scene is sampled 5 tiles above the
                // player's position.
                if (GameCanvas.scene.damageAt(this.x, this.y - 5) > 7)
                {
                    this.inRange = true;
                }

                if (this.state == 3 || this.state == 22)
                {
                    this.inRange = true;
                }

                if (this.inRange)
                {
                    // The charge climbs by dt and clamps at 520. With dt 50 a charge of 500
                    // becomes 550 and is cut back to 520, which fills all four HUD pips.
                    if (this.chargeTime < 520)
                    {
                        this.chargeTime += dt;
                        if (this.chargeTime > 520)
                        {
                            this.chargeTime = 520;
                        }
                    }
                }
                else
                {
                    this.chargeTime = 0;
                }
                break;
            }
        
        }
    
    }
    
    /**
     * Reads four values in a fixed order from the level stream: the type, the speed (used as the
     * movement speed), then two bytes that reset later uses as the item counts. Changing the
     * read order misaligns everything after it.
     */
    public final void loadState()
    {
        this.type = GameCanvas.getInfo(0, GameCanvas.readByte());
        this.speed = GameCanvas.readByte();
        this.initialItemCount = GameCanvas.readByte();
        this.initialPrevItemCount = GameCanvas.readByte();
        // The facing given at construction is kept so reset can restore it.
        this.initialDirection = this.direction;
    }
    
    public final void reset()
    {
        this.direction = this.initialDirection;
        this.itemCount = this.initialItemCount;
        this.prevItemCount = this.initialPrevItemCount;
        this.attackTarget = null;
        this.pickupTarget = null;
        // Health starts full from the loaded type. In stage 9 continuous play it is then replaced
        // by the saved value, but a negative saved value keeps full health.
        this.health = this.type.maxHealth;
        // messageIndex is drawn from 0 to 2, and pushUpdate keeps it cycling modulo 3.
        this.messageIndex = (short)GameCanvas.randomInt(0, 2);
        if ((GameCanvas.stage == 9) && GameCanvas.continuousMode)
        {
            if (GameCanvas.savedHp >= 0)
            {
                this.health = GameCanvas.savedHp;
            }
        }

        this.velX = 0;
        this.velY = 0;
        this.showingMarker = false;
        this.searchEnabled = true;
        this.hoverTarget = null;
        this.inRange = false;
        this.chargeTime = 0;
        // selectedAttack -1 means no rival attack is chosen yet. computeAttackType only indexes attacks
        // with it while a rival is set.
        this.selectedAttack = -1;
        this.grappleHeld = false;
        this.frozen = false;
        this.onScreen = true;
        // These four values are angles passed to GameCanvas.angleVector: 315 and 135 for the two
        // vertical directions, 20 and 200 for the two horizontal ones. walkUpdate reads them, so
        // changing one changes the walk heading.
        this.headingDown = 315;
        this.headingUp = 135;
        this.headingRight = 20;
        this.headingLeft = 200;
        this.selectedSlot = -1;

        // Normal, versus and survival start idle, with the grapple reset and no focus. Time attack
        // starts in state 15, whose handler only animates, and leaves holdTimer, focusTarget,
        // heldItemType and the grapple untouched.
        switch (GameCanvas.scene.gameMode)
        {
            case GameScene.MODE_NORMAL:
            case GameScene.MODE_VERSUS:
            case GameScene.MODE_SURVIVAL:
                this.state = 0;
                this.attackType = 2;
                this.holdTimer = 64;
                this.focusTarget = null;
                this.heldItemType = 67;
                this.grapple.reset();
                break;

            case GameScene.MODE_TIME_ATTACK:
                this.attackType = 2;
                this.state = 15;
                break;

        }

        // The position is restored after the mode switch, and subX/subY are derived again so the
        // sub-pixel value matches the position. Setting only x would let the next move jump back.
        this.x = this.spawnX;
        this.y = this.spawnY;
        this.subX = this.x << 6;
        this.subY = this.y << 6;
        // Restarts the idle animation for the restored facing.
        this.playAnim(this.type.idleAnim + this.getAnimBase());
        this.pendingPickup = false;
        this.canGrapple = true;
        // rideIndex -1 means no ride link has been selected.
        this.rideIndex = -1;
    }
    
    /**
     * Returns whether the player's bounds overlap the camera view, a rectangle built from the
     * camera translation and the view size.
     */
    private boolean isOnScreen()
    {
        Camera cam = GameCanvas.scene.camera;
        Rect bounds = new Rect();
        this.fillBounds(bounds);
        if (bounds.intersects(cam.translateX, cam.translateY, cam.translateX + cam.viewWidth, cam.translateY + cam.viewHeight))
        {
            return true;
        }
        return false;
    }
    
    /**
     * In mode 2 the first press of a new direction only turns the player. It sets the heading and
     * velocity, resets holdTimer and returns. Actual walking (state 1) starts only after the same
     * direction has been held for 64 ms of accumulated dt.
     */
    private void moveByInput(int dt, short inputMask, int dx, int dy)
    {
        inputDx = dx;
        inputDy = dy;
        Point step = new Point();

        // Each branch returns only when the heading changes. Holding the same direction falls
        // through to the holdTimer wait below.
        if (GameCanvas.scene.gameMode == GameScene.MODE_VERSUS)
        {
            if (dx != 0)
            {
                if (dx < 0)
                {
                    if (heading != 200)
                    {
                        heading = 200;
                        holdTimer = 0;
                        // Only the turn happens on this tick. Velocity and speed are prepared for
                        // walkUpdate, but the state stays 0.
                        direction = directionFor(dx, dy);
                        GameCanvas.angleVector(heading, step);
                        velX = step.x;
                        velY = step.y;
                        speed = Character.abs(dx);
                        return;
                    }
                }
                else
                {
                    if (heading != 20)
                    {
                        heading = 20;
                        holdTimer = 0;
                        direction = directionFor(dx, dy);
                        GameCanvas.angleVector(heading, step);
                        velX = step.x;
                        velY = step.y;
                        speed = Character.abs(dx);
                        return;
                    }
                }
            }

            if (dy != 0)
            {
                if (dy > 0)
                {
                    if (heading != 315)
                    {
                        heading = 315;
                        holdTimer = 0;
                        direction = directionFor(dx, dy);
                        GameCanvas.angleVector(heading, step);
                        velX = step.x;
                        velY = step.y;
                        speed = Character.abs(dy);
                        return;
                    }
                }
                else
                {
                    if (heading != 135)
                    {
                        heading = 135;
                        holdTimer = 0;
                        direction = directionFor(dx, dy);
                        GameCanvas.angleVector(heading, step);
                        velX = step.x;
                        velY = step.y;
                        speed = Character.abs(dy);
                        return;
                    }
                }
            }
        }

        // With dt 20 after a turn, holdTimer reads 0, 20, 40, 60 and 80 on successive calls. The
        // call that finds 80 is the first to pass this test, so walking starts one tick after the
        // threshold is crossed.
        if (holdTimer < 64)
        {
            holdTimer += dt;
            return;
        }

        this.inputMask = inputMask;
        if (GameCanvas.scene.gameMode == GameScene.MODE_VERSUS)
        {
            // In mode 2, starting to walk drops the focus chosen by the last search.
            focusTarget = null;
        }
        state = 1;
    }

    /**
     * Launches the hook toward the given point and enters state 23, which grappleUpdate advances.
     * held is kept so releaseGrapple can relaunch.
     */
    public final void startGrapple(boolean held, int x, int y)
    {
        this.state = 23;
        this.grapple.launch(x, y);
        this.grappleHeld = held;
    }
    
    /**
     * Teleports the player, drops every target and returns to idle unless climbing or riding. It
     * then snaps the camera and refreshes the nearby prop list that findNearestZone scans. The
     * position is written before the camera follows, so the camera centres on the new spot.
     */
    public final void placeAt(short x, short y, byte dir)
    {
        this.x = x;
        this.y = y;
        this.subX = x << 6;
        this.subY = y << 6;
        this.direction = dir;
        this.attackTarget = null;
        this.hoverTarget = null;
        this.focusTarget = null;
        this.resetMovement();
        GameCanvas.scene.camera.facing = this.direction;
        GameCanvas.scene.camera.follow(this, true);
        GameCanvas.scene.collectNearbyProps();
    }
    
    /**
     * Runs state 0. It checks, in priority order, the marker key, the mode 2 actions, the four
     * direction keys and finally the automatic target search. The first that applies decides the
     * tick.
     */
    private void idleUpdate(int dt)
    {
        this.velX = 0;
        this.velY = 0;
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
        if (GameCanvas.isKeyHeld(16) && this.pendingPickup)
        {
            GameCanvas.consumeKey(16);
            this.showingMarker = true;
        }
        else
        {
            if (GameCanvas.scene.gameMode == GameScene.MODE_VERSUS)
            {
                this.findNearestTarget();
                this.findNearestZone();
                this.findNearestItem();
                if (GameCanvas.isKeyHeld(16))
                {
                    if (attackTarget != null)
                    {
                        SpriteSet sheet = GameCanvas.spriteSheets[1];
                        // Faces the centre of the zone's sprite, measured from a point 18 units
                        // above the player. The cooldown of 250 set here is replaced by the zone's
                        // charges in chargeUpdate once the first animation finishes.
                        direction = directionFor(attackTarget.x + (sheet.widths[attackTarget.frame] >> 1) - x, attackTarget.y + (sheet.heights[attackTarget.frame] >> 1) - (y - 18));
                        heading = headingForDir(direction);
                        state = 22;
                        pickupTarget = null;
                        animFrame = 0;
                        cooldown = 250;
                        return;
                    }

                    // Key 16 chooses in this order: zone charge, item pickup, then dropping an
                    // item. A zone wins when both a zone and an item are near.
                    if (this.pickupTarget != null)
                    {
                        this.state = 27;
                        this.focusTarget = this.pickupTarget;
                        return;
                    }

                    if (this.tryDropItem())
                    {
                        return;
                    }
                }
                // The grapple is offered only to type kind 0 while canGrapple is set. The key is
                // consumed so that one press launches once.
                if (GameCanvas.isKeyHeld(16384) && this.canGrapple && this.type.kind == 0)
                {
                    GameCanvas.consumeKey(16384);
                    Camera cam = GameCanvas.scene.camera;
                    this.startGrapple(false, cam.translateX - 70, cam.translateY + cam.viewHeight + 70);
                    return;
                }
            }
            // Left, right, up and down are checked in that order, so with two keys held only the
            // first counts. The idle animation keeps playing until moveByInput switches to state
            // 1.
            if (GameCanvas.isKeyHeld(4))
            {
                this.moveByInput(dt, (short)4, -this.speed, 0);
                this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                return;
            }

            if (GameCanvas.isKeyHeld(8))
            {
                this.moveByInput(dt, (short)8, this.speed, 0);
                this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                return;
            }

            if (GameCanvas.isKeyHeld(1))
            {
                this.moveByInput(dt, (short)1, 0, -this.speed);
                this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                return;
            }

            if (GameCanvas.isKeyHeld(2))
            {
                this.moveByInput(dt, (short)2, 0, this.speed);
                this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                return;
            }

            if ((GameCanvas.scene.gameMode == GameScene.MODE_NORMAL) || (GameCanvas.scene.gameMode == GameScene.MODE_SURVIVAL))
            {
                this.findNearestTarget();
            }

            // Following starts when a hover target was found, or when the current focus is a layer
            // 13 object in state 1. Otherwise the player stays idle.
            if (this.hoverTarget == null)
            {
                if ((this.focusTarget == null || this.focusTarget.layer != 13) || (this.focusTarget.state != 1))
                {
                    return;
                }

            }

            if (this.hoverTarget != null)
            {
                this.focusTarget = this.hoverTarget;
            }

            this.state = 2;
        }
    }
    
    /**
     * Starts a scripted straight-line move. arrivalDirection is the facing to take on arrival, and -1
     * keeps the travel facing.
     */
    public final void startMoveTo(short x, short y, int arrivalDirection)
    {
        this.startX = this.subX;
        this.startY = this.subY;
        this.targetX = (x << 6);
        this.targetY = (y << 6);
        this.state = 28;
        this.arrivalDirection = arrivalDirection;
    }
    
    private void moveTowardTarget(int dt)
    {
        // travel is speed times dt in 64ths. With speed 2 and dt 50 it is (128 * 50) >> 6 = 100.
        int travel = ((this.speed << 6) * dt) >> 6;
        int dxTotal = this.targetX - this.startX;
        int dyTotal = this.targetY - this.startY;
        this.direction = Entity.directionOf((short)(dxTotal >> 6), (short)(dyTotal >> 6));
        int sx = Character.abs(dxTotal);
        int sy = Character.abs(dyTotal);

        // longest is the larger absolute delta, or 1 when both deltas are 0, so the divisions
        // below never divide by zero. The step is scaled to 64 along the longer axis, so a delta
        // of (640, 320) gives (64, 32).
        int longest = sx > sy ? sx : sy > 0 ? sy : 1;
        int stepX = (dxTotal << 6) / longest;
        int stepY = (dyTotal << 6) / longest;
        // With travel 100, the step (64, 32) moves 100 and 50 sixty-fourths this tick.
        this.moveX = (stepX * travel) >> 6;
        this.moveY = (stepY * travel) >> 6;
        this.subX += this.moveX;
        this.subY += this.moveY;
        this.x = (short)(this.subX >> 6);
        this.y = (short)(this.subY >> 6);
        // Arrival compares squared distances measured from the start. An overshoot therefore also
        // counts as arrival, and the position is snapped back to the exact target below.
        int totalSq = (this.targetX - this.startX) * (this.targetX - this.startX) + (this.targetY - this.startY) * (this.targetY - this.startY);
        int remainSq = (this.subX - this.startX) * (this.subX - this.startX) + (this.subY - this.startY) * (this.subY - this.startY);
        this.animate(this.type.walkAnim + this.getAnimBase(), dt);
        if (remainSq >= totalSq)
        {
            this.subX = this.targetX;
            this.subY = this.targetY;
            this.x = (short)(this.subX >> 6);
            this.y = (short)(this.subY >> 6);
            if (this.arrivalDirection != -1)
            {
                this.direction = (byte)arrivalDirection;
            }
            this.velX = 0;
            this.velY = 0;
            this.state = 0;
            this.playAnim(this.type.idleAnim + this.getAnimBase());
        }
    }
    
    /**
     * Runs state 1 while the key in inputMask stays held. Velocity is rebuilt from the heading
     * fields each tick, so changes to them take effect during a walk.
     */
    private void walkUpdate(int dt)
    {
        Point step = new Point();
        if (!GameCanvas.isKeyHeld(this.inputMask))
        {
            this.state = 0;
            this.velX = 0;
            this.velY = 0;
            return;
        }

        if (this.inputDx != 0)
        {
            this.heading = headingRight;
            if (this.inputDx < 0)
            {
                this.heading = headingLeft;
            }

            GameCanvas.angleVector(this.heading, step);
            this.velX = step.x;
            this.velY = step.y;
            this.speed = Character.abs(this.inputDx);
        }

        // When both deltas are set, the vertical heading overrides the horizontal one.
        if (this.inputDy != 0)
        {
            this.heading = headingUp;
            if (this.inputDy > 0)
            {
                this.heading = headingDown;
            }

            GameCanvas.angleVector(this.heading, step);
            this.velX = step.x;
            this.velY = step.y;
            this.speed = Character.abs(this.inputDy);
        }

        // A refused step ends the walk. The zone and item searches run only after a successful
        // step.
        if (!this.tryMove(this.velX, this.velY, this.speed, dt))
        {
            this.animate(this.type.idleAnim + this.getAnimBase(), dt);
            this.velX = 0;
            this.velY = 0;
            this.state = 0;
            return;
        }

        this.findNearestZone();
        this.findNearestItem();
    }
    
    /**
     * Asks the scene for a sliding move of the hitbox in 64ths, then refuses the step if the
     * rounded new box would overlap a target. On success both position forms are committed; on
     * either refusal nothing moves.
     */
    private boolean tryMove(int dx, int dy, int speed, int dt)
    {
        int travel = ((speed << 6) * dt) >> 6;
        Point step = new Point();

        GameCanvas.scene.slideMove(this.subX, this.subY, this.type.lowX << 6, this.type.lowY << 6, this.type.highX << 6, this.type.highY << 6, dx, dy, travel, step);
        this.moveX = step.x;
        this.moveY = step.y;
        // Facing is taken from the last requested input, so it follows the pressed direction
        // whatever slideMove returns.
        this.direction = directionFor(this.inputDx, this.inputDy);
        
        if (this.moveX == 0 && this.moveY == 0)
        {
            return false;
        }

        // Adding 32 before the shift rounds to the nearest whole unit. A subX of 680 gives (680 +
        // 32) >> 6 = 11, where a plain shift would give 10.
        short nx = (short)(this.subX + this.moveX + 32 >> 6);
        short ny = (short)(this.subY + this.moveY + 32 >> 6);
        if (GameCanvas.scene.findTargetAt(nx + this.type.lowX, ny + this.type.lowY, nx + this.type.highX, ny + this.type.highY) != null)
        {
            return false;
        }

        this.animate(this.type.walkAnim + this.getAnimBase(), dt);
        this.subX += this.moveX;
        this.subY += this.moveY;
        this.x = nx;
        this.y = ny;
        return true;
    }
    
    /**
     * Scans the scene's draw list for layer 1 creeps. Normal and survival modes put the closest
     * eligible creep that passes isFree in hoverTarget. Mode 2 instead puts the closest targetable
     * creep in focusTarget, with no isFree test.
     */
    private void findNearestTarget()
    {
        int count = GameCanvas.scene.drawCount;
        Character[] list = GameScene.drawList;
        this.hoverTarget = null;
        if (!this.searchEnabled)
        {
            return;
        }

        int bestDist = 999999;
        switch (GameCanvas.scene.gameMode)
        {
            case GameScene.MODE_NORMAL:
            case GameScene.MODE_SURVIVAL:
                for (int idx = 0; idx < count; idx++)
                {
                    Creep npc;
                    if (list[idx].layer == 1)
                    {
                        npc = (Creep)list[idx];
                        // Eligible means alive, in none of the states 1, 17, 20, 21 or 22, of one
                        // of the listed kinds, and targetable.
                        if ((npc.health > 0) && (npc.state != 17) && (npc.state != 20) && (npc.state != 21) && (npc.state != 22) && (npc.state != 1) && 
                            (npc.type.kind == 2 || npc.type.kind == 3 || npc.type.kind == 4 || npc.type.kind == 12 || npc.type.kind == 20 || npc.type.kind == 21) && (npc.targetable))
                        {
                            int dx = npc.x - this.x;
                            int dy = npc.y - this.y;
                            int distSq;
                            // bestDist starts at 999999, so any creep closer than about 1000 units
                            // can win.
                            if ((distSq = dx * dx + dy * dy) < bestDist)
                            {
                                if (GameCanvas.scene.isFree(this.x, this.y, npc.x, npc.y, (byte)0))
                                {
                                    // a first hit on a busy npc is taken without claiming the distance
                                    if (((npc.state == 19) || (npc.state == 5)) && (hoverTarget == null))
                                    {
                                        this.hoverTarget = npc;
                                    }
                                    else
                                    {
                                        this.hoverTarget = npc;
                                        bestDist = distSq;
                                    }
                                }
                                // attackType is recomputed for every closer candidate, including
                                // one that fails isFree, so it reflects whatever hoverTarget holds
                                // after that candidate.
                                this.attackType = this.computeAttackType();
                            }
                        }

                    }

                }

                break;

            case GameScene.MODE_VERSUS:
                this.focusTarget = null;
                for (int idx = 0; idx < count; idx++)
                {
                    Creep npc;
                    int dsq;
                    if (list[idx].layer == 1)
                    {
                        npc = (Creep)list[idx];
                        if ((npc.state != 1) && (npc.targetable))
                        {
                            dsq = (npc.x - this.x) * (npc.x - this.x) + (npc.y - this.y) * (npc.y - this.y);
                            if (dsq < bestDist)
                            {
                                this.focusTarget = npc;
                                bestDist = dsq;
                            }
                        }
                    }
                }
                
                // heldItemType returns to 67 only when the chosen focus is targetable and in none
                // of the states 8, 9 or 10.
                if ((this.focusTarget != null) && (this.focusTarget.state != 8) && (this.focusTarget.state != 9) && (this.focusTarget.state != 10) && (this.focusTarget.targetable))
                {
                    this.heldItemType = 67;
                }
                break;
        }
    }
    
    /**
     * Ignored after game over. In mode 2 any hit drops health to 0 and adds one to stats[4]. In
     * the other listed modes the damage is added to stats[2] minus any overkill: 30 damage at 20
     * health adds 30 and then -10, recording 20.
     */
    public final void takeDamage(short amount)
    {
        if (GameCanvas.gameOver)
        {
            return;
        }

        this.health -= amount;
        if (GameCanvas.scene.gameMode == GameScene.MODE_VERSUS)
        {
            this.health = 0;
            GameCanvas.scene.stats[4]++;
        }
        else if ((GameCanvas.scene.gameMode == GameScene.MODE_TIME_ATTACK) || (GameCanvas.scene.gameMode == GameScene.MODE_NORMAL) || (GameCanvas.scene.gameMode == GameScene.MODE_SURVIVAL))
        {
            GameCanvas.scene.stats[2] += amount;
            if (this.health < 0)
            {
                GameCanvas.scene.stats[2] += this.health;
            }
        }
        if (this.health <= 0)
        {
            this.health = 0;
        }

        // In states 21 and 17 a hit only changes health. Outside time attack no state change
        // happens at all.
        if ((this.state == 21) || (this.state == 17))
        {
            return;
        }

        if (GameCanvas.scene.gameMode == GameScene.MODE_TIME_ATTACK)
        {
            // In time attack, a hit during state 18 or 36 leads to state 21, and a hit in any
            // other state leads to 17.
            if ((this.state == 18) || (this.state == 36))
            {
                this.state = 21;
                return;
            }

            this.state = 17;
        }
    }
    
    /**
     * True in state 15, and in state 3 once stateTimer passes 320, since 320 + 400 reaches the 720
     * limit.
     */
    public final boolean isSpecialState()
    {
        if (this.state == 15)
        {
            return true;
        }

        if (this.state == 3)
        {
            if (this.stateTimer + 400 > 720)
            {
                return true;
            }

        }

        return false;
    }
    
    /**
     * Runs state 3. Outside time attack a direction key cancels it unless the focus is a layer 13
     * object. Time attack sets animFrame to stateTimer / 60, so 300 ms shows frame 5, and lasts
     * 720 ms. Other modes raise animFrame by one per tick up to 12 and last until the projectile's
     * holdTime has passed.
     */
    private void chaseUpdate(int dt)
    {
        if ((GameCanvas.scene.gameMode != GameScene.MODE_TIME_ATTACK) && (GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(8) || GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(2)) && ((this.focusTarget == null) || (this.focusTarget.layer != 13)))
        {
            this.state = 0;
            return;
        }

        if (GameCanvas.scene.gameMode != GameScene.MODE_TIME_ATTACK)
        {
            this.direction = directionFor(this.focusTarget.x - this.x, this.focusTarget.y - this.y);
        }

        this.animate(this.type.attackAnim + this.getAnimBase(), dt);
        if (GameCanvas.scene.gameMode == GameScene.MODE_TIME_ATTACK)
        {
            this.stateTimer += dt;
            if (this.stateTimer < 720)
            {
                this.animFrame = this.stateTimer / 60;
                return;
            }

        }
        else
        {
            this.stateTimer += dt;
            if (this.animFrame < 12)
            {
                this.animFrame++;
            }

            if (this.stateTimer <= GameCanvas.projectileStats[this.attackType].holdTime)
            {
                return;
            }

        }

        // On leaving for state 4 the shot is fired, except when the projectile stats have kind 1
        // or the focus is a layer 1 entity with no health left.
        this.state = 4;
        this.stateTimer = 0;
        if (GameCanvas.statsFor(this.attackType).kind != 1)
        {
            if (this.focusTarget != null)
            {
                if ((this.focusTarget.layer != 1) || (this.focusTarget.health > 0))
                {
                    this.fireWeapon(dt);
                }

            }

        }

    }
    
    /**
     * Replaces a Creep focus with the first on-screen lever in layer 13 that is in states 0 to 3.
     * A lever in state 4 or 5 ends the search with no change, and levers in other states are
     * skipped. A claimed creep stays the focus, and the cast means focusTarget must be a Creep
     * here.
     */
    private void findNearbyLever()
    {
        if (((Creep)this.focusTarget).claimed)
        {
            return;
        }

        short count = GameCanvas.scene.layerSizes[13];
        for (int idx = 0; idx < count; idx++)
        {
            Lever lever;
            if ((lever = (Lever)GameCanvas.scene.layers[13][idx]).isOnScreen())
            {
                switch (lever.state)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        this.focusTarget = lever;
                        return;

                    case 4:
                    case 5:
                        return;
                }
            }
        }
    }
    
    /**
     * Plays sound 0 and launches shots taken from pool group 64 according to the attack's
     * projectile kind. When the pool has no free slot, that shot is skipped.
     */
    public final void fireWeapon(int dt)
    {
        if (this.focusTarget == null)
        {
            return;
        }

        ProjectileStats stats = GameCanvas.statsFor(this.attackType);
        Projectile shot = null;
        SoundManager.play(0);
        switch (stats.kind)
        {
            // Kind 1 drops three shots on the target from above: one a view height up, and two
            // more 60 and 100 units higher, set 3 units to either side.
            case 1:
                if ((shot = (Projectile)GameScene.acquireFreeSlot(64)) != null)
                {
                    shot.launch(this.focusTarget.x, (short)(this.focusTarget.y - GameCanvas.scene.camera.viewHeight), this.focusTarget, this, stats, (short)-1, (short)-1);
                }

                if ((shot = (Projectile)GameScene.acquireFreeSlot(64)) != null)
                {
                    shot.launch((short)(this.focusTarget.x - 3), (short)(this.focusTarget.y - GameCanvas.scene.camera.viewHeight - 60), this.focusTarget, this, stats, (short)-1, (short)-1);
                }

                if ((shot = (Projectile)GameScene.acquireFreeSlot(64)) != null)
                {
                    shot.launch((short)(this.focusTarget.x + 3), (short)(this.focusTarget.y - GameCanvas.scene.camera.viewHeight - 100), this.focusTarget, this, stats, (short)-1, (short)-1);
                }

                break;

            // Kind 9 fires from the muzzle and passes -1 for both aim coordinates.
            case 9:
                if ((shot = (Projectile)GameScene.acquireFreeSlot(64)) != null)
                {
                    shot.launch((short)(this.x + this.offX), (short)(this.y + this.offY), this.focusTarget, this, stats, (short)-1, (short)-1);
                }

                break;
            default:
                if ((shot = (Projectile)GameScene.acquireFreeSlot(64)) != null)
                {
                    Rect bounds;
                    // With a rival, the focus is treated as a Creature. Its position is shifted by
                    // one frame of velocity, plus 10 down for kind 11, only while the shot is
                    // launched, and then shifted back by exactly the same amounts. The undo has to
                    // mirror the shift so the rival does not drift.
                    if (this.rival != null)
                    {
                        // aim at where the rival will be, then restore its position
                        this.focusTarget.x += ((Creature)this.focusTarget).velX;
                        this.focusTarget.y += ((Creature)this.focusTarget).velY;
                        if (((Creature)this.focusTarget).type.kind == 11)
                        {
                            this.focusTarget.y += 10;
                        }

                        shot.launch((short)(this.x + this.offX), (short)(this.y + this.offY), this.focusTarget, this, GameCanvas.statsFor(this.attackType), (short)-1, (short)-1);
                        this.focusTarget.x -= ((Creature)this.focusTarget).velX;
                        this.focusTarget.y -= ((Creature)this.focusTarget).velY;
                        if (((Creature)this.focusTarget).type.kind == 11)
                        {
                            this.focusTarget.y -= 10;
                        }

                        // The rival case also switches to state 15 at once, while the plain case
                        // leaves the state to the caller.
                        this.animate(this.type.attackAnim + this.getAnimBase(), dt);
                        this.state = 15;
                        return;
                    }
                    
                    bounds = new Rect();
                    this.focusTarget.getBounds(bounds);
                    // Without a rival, the shot aims at the centre of the target's bounds.
                    shot.launch((short)(this.x + this.offX), (short)(this.y + this.offY), this.focusTarget, this, stats, (short)(bounds.left + bounds.right >> 1), (short)(bounds.top + bounds.bottom >> 1));
                }
                break;
        }
    }
    
    /**
     * Runs state 4 after a shot. It keeps facing and animating toward the focus until stateTimer
     * passes 128, then goes idle. A direction key ends it early.
     */
    private void waitUpdate(int dt)
    {
        if (GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(8) || GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(2))
        {
            this.state = 0;
            return;
        }

        if (GameCanvas.scene.gameMode != GameScene.MODE_TIME_ATTACK)
        {
            this.direction = directionFor(this.focusTarget.x - this.x, this.focusTarget.y - this.y);
        }

        this.animate(this.type.attackAnim + this.getAnimBase(), dt);
        this.stateTimer += dt;
        if (this.stateTimer > 128)
        {
            this.state = 0;
        }
    }
    
    /**
     * Walks toward focusTarget until isAnimationFinished(). Then it either attacks (state 3), hands over to a
     * lever, or returns to idle when the focus is gone or a type 13 object is already in use.
     */
    private void followUpdate(int dt)
    {
        if ((GameCanvas.scene.gameMode != GameScene.MODE_TIME_ATTACK) && (GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(8) || GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(2)) && ((this.focusTarget == null) || (this.focusTarget.layer != 13)))
        {
            this.state = 0;
            return;
        }

        if (GameCanvas.scene.gameMode != GameScene.MODE_TIME_ATTACK)
        {
            this.direction = directionFor(this.focusTarget.x - this.x, this.focusTarget.y - this.y);
        }

        this.animate(this.type.attackAnim + this.getAnimBase(), dt);
        if (this.isAnimationFinished())
        {
            if (GameCanvas.scene.gameMode == GameScene.MODE_TIME_ATTACK)
            {
                this.animFrame = 0;
            }
            else
            {
                // The muzzle sequence starts at frame 0 in time attack and at frame 7 in the other
                // modes.
                this.animFrame = 7;
            }

            // Reads focusTarget.type before the null check two lines below, so focusTarget must be
            // set whenever this state is active.
            if (this.focusTarget.type.kind == 21)
            {
                this.findNearbyLever();
            }

            if (this.focusTarget == null || (this.focusTarget.layer == 13) && (this.focusTarget.state != 0))
            {
                this.state = 0;
                return;
            }

            // Entering state 3 marks a layer 13 focus as in use by setting its state to 1. The
            // check just above then sends any later follow of that object to idle.
            this.state = 3;
            if (this.focusTarget.layer == 13)
            {
                this.focusTarget.state = 1;
            }

            this.stateTimer = 0;
            this.attackType = this.computeAttackType();
            // Attack type 1 becomes 5 against a layer 13 object. Against anything else it fires
            // right away, with the muzzle reset to frame 0.
            if (this.attackType == 1)
            {
                if (this.focusTarget.layer == 13)
                {
                    this.attackType = 5;
                }
                else
                {
                    this.animFrame = 0;
                    this.fireWeapon(dt);
                }

            }

        }

    }
    
    /**
     * With the marker showing, it draws four copies of sheet 3 frame 0 in a two by two grid,
     * starting half a frame left of the player, and draws nothing else. Otherwise, in mode 2 while
     * in range, it draws frame 18 of sheet 9 above the bounds, one unit higher whenever blinkTimer
     * is 128 or more, unless a hint for this kind is showing.
     */
    public final void drawOverlay(Camera g)
    {
        if (this.showingMarker)
        {
            SpriteSet sheet = GameCanvas.spriteSheets[3];
            sheet.draw(0, this.x - (sheet.widths[0] >> 1), this.y, 0, g, 0);
            sheet.draw(0, this.x - (sheet.widths[0] >> 1), this.y + (sheet.heights[0] >> 1), 0, g, 0);
            sheet.draw(0, this.x, this.y, 0, g, 0);
            sheet.draw(0, this.x, this.y + (sheet.heights[0] >> 1), 0, g, 0);
            return;
        }
        
        super.drawOverlay(g);
        
        if (GameCanvas.scene.gameMode != GameScene.MODE_VERSUS)
        {
            return;
        }

        if (this.inRange)
        {
            if (this.searchEnabled)
            {
                if (GameCanvas.isHintActive() && GameCanvas.hintKind == this.type.kind)
                {
                    return;
                }

                SpriteSet sheet = GameCanvas.spriteSheets[9];
                Rect bounds = new Rect();
                this.getBounds(bounds);
                if (GameCanvas.scene.blinkTimer < 128)
                {
                    sheet.draw(18, this.x - (sheet.widths[18] >> 1), bounds.top - 5 - sheet.heights[18], 0, g, 0);
                }
                else
                {
                    sheet.draw(18, this.x - (sheet.widths[18] >> 1), bounds.top - 6 - sheet.heights[18], 0, g, 0);
                }
            }
        }
    }
    
    /**
     * In states 3 and 22 it draws the muzzle sequence from sheet 2 at animFrame, shifted back by
     * the frame's width and height from the muzzle point. Only the last drawing argument depends
     * on the projectile kind, and kinds without a case draw no muzzle.
     */
    public final void renderSprite(Camera g)
    {
        if (this.showingMarker)
        {
            return;
        }
        
        SpriteSet sheet = GameCanvas.spriteSheets[2];
        if (this.state == 3 || this.state == 22)
        {
            switch (GameCanvas.statsFor(this.attackType).kind)
            {
                case 0:
                    sheet.drawSequence(0, this.animFrame, this.x + this.offX - sheet.widths[0], this.y + this.offY - sheet.heights[0], 0, g);
                    break;

                case 1:
                    sheet.drawSequence(0, this.animFrame, this.x + this.offX - sheet.widths[0], this.y + this.offY - sheet.heights[0], 0, g);
                    break;

                case 2:
                    sheet.drawSequence(0, this.animFrame, this.x + this.offX - sheet.widths[0], this.y + this.offY - sheet.heights[0], 0, g);
                    break;

                case 3:
                    sheet.drawSequence(0, this.animFrame, this.x + this.offX - sheet.widths[0], this.y + this.offY - sheet.heights[0], 3, g);
                    break;

                case 4:
                    sheet.drawSequence(0, this.animFrame, this.x + this.offX - sheet.widths[0], this.y + this.offY - sheet.heights[0], 2, g);
                    break;

                case 5:
                    sheet.drawSequence(0, this.animFrame, this.x + this.offX - sheet.widths[0], this.y + this.offY - sheet.heights[0], 2, g);
                    break;

                case 7:
                    sheet.drawSequence(0, this.animFrame, this.x + this.offX - sheet.widths[0], this.y + this.offY - sheet.heights[0], 3, g);
                    break;

                case 9:
                    sheet.drawSequence(0, this.animFrame, this.x + this.offX - sheet.widths[0], this.y + this.offY - sheet.heights[0], 1, g);
                    break;

                case 10:
                    sheet.drawSequence(0, this.animFrame, this.x + this.offX - sheet.widths[0], this.y + this.offY - sheet.heights[0], 1, g);
                    break;
            }

        }

        // The path marker is drawn only while shooting and while currentFrame is still inside the
        // def's path.
        if (this.state == 20 && this.currentFrame < this.type.pointCount)
        {
            sheet.drawSequence(0, 10, this.x + this.type.points[this.currentFrame].x - (sheet.widths[0] >> 1), this.y + this.type.points[this.currentFrame].y - (sheet.heights[0] >> 1), 4, g);
        }
        
        if (GameCanvas.isHintActive() && GameCanvas.hintKind == this.type.kind)
        {
            GameCanvas.drawHint(this);
        }

    }
    
    /**
     * The back and front passes split the grapple drawing around the player sprite and cover the
     * same four grapple states. A new grapple state has to be added to both.
     */
    public final void renderBackLayer(Camera g)
    {
        if (this.state == 23 || this.state == 25 || this.state == 24 || this.state == 32)
        {
            this.grapple.drawBack(g);
        }

    }
    
    public final void renderFrontLayer(Camera g)
    {
        if (this.state == 23 || this.state == 25 || this.state == 24 || this.state == 32)
        {
            this.grapple.drawFront(g);
        }

    }
    
    /**
     * With a hover target the index comes from GameCanvas.frameCount: below 255 gives 5, below 384
     * gives 1, below 768 gives 2, and anything else gives 3. Otherwise the rival supplies its attack
     * for selectedAttack, which must be a valid index while rival is set.
     */
    public final byte computeAttackType()
    {
        // frameCount 300 gives 1, 500 gives 2 and 800 gives 3.
        if (this.hoverTarget != null)
        {
            if (GameCanvas.frameCount < 255)
            {
                return 5;
            }

            if (GameCanvas.frameCount < 384)
            {
                return 1;
            }

            if (GameCanvas.frameCount < 768)
            {
                return 2;
            }

            return 3;
        }

        if (this.rival != null)
        {
            return (byte)this.rival.attackSteps[this.selectedAttack];
        }

        return this.attackType;
    }
    
    /**
     * The charge meter of mode 2: four pips from sheet 9, one filled (26) for each 130 ms of
     * charge, the rest empty (27), while the player stands in range of a zone.
     */
    public final void drawHud(Camera g)
    {
        if (GameCanvas.scene.gameMode != GameScene.MODE_VERSUS || !this.inRange)
        {
            return;
        }

        SpriteSet hud = GameCanvas.spriteSheets[9];
        for (int i = 0; i < 4; i++)
        {
            // The pip at index i is filled once chargeTime reaches (i + 1) * 130, so 300 ms fills
            // two. Pips step right by the width of frame 26 plus one, starting 4 units from the
            // left and 12 above the screen bottom.
            hud.draw(this.chargeTime >= (i + 1) * 130 ? 26 : 27, 4 + i * (hud.widths[26] + 1), GameCanvas.screenHeight - 12, 0, g, true, 0);
        }
    }

    /**
     * Draws nothing while the scene countdown runs. In time attack the call depends on the state:
     * full drawing in 16 and in 35 once shotState is 2, the simple form in 19, and in 20, 36 and
     * 21 only while effects.timer is under 500. Other modes draw only while riding a ready actor.
     */
    public final void renderEffects(Camera g)
    {
        if (GameCanvas.scene.countdown != 0)
        {
            return;
        }
        
        if (GameCanvas.scene.gameMode == GameScene.MODE_TIME_ATTACK)
        {
            if (this.state == 16)
            {
                this.effects.draw(g, true);
                return;
            }

            if (this.state == 19)
            {
                this.effects.drawSimple(g);
                return;
            }

            if ((this.state == 20 || this.state == 36 || this.state == 21) && this.effects.timer < 500)
            {
                this.effects.drawSimple(g);
                return;
            }

            if (this.state == 35 && GameCanvas.shotState == 2)
            {
                this.effects.draw(g, false);
                return;
            }
        }
        else
        {
            if (this.state == 29 && this.rideActor.ready)
            {
                this.effects.draw(g, true);
            }

        }

    }
    
    /**
     * Enters state 19 when the scene finds something near the player, except in state 36.
     * effects.timer is set to 500, the value at which renderEffects stops drawing states 20, 36
     * and 21.
     */
    private boolean tryInteract(int dt)
    {
        if (GameCanvas.scene.findNearest(this, dt) == null)
        {
            return false;
        }

        if (this.state == 36)
        {
            return false;
        }

        this.state = 19;
        this.phaseTimer = 0;
        this.effects.timer = 500;
        return true;
    }
    
    /**
     * Runs state 18, and restarts the level when no slot of group 66 is active. Key 16 moves to
     * state 36 and clears the effect player. Because tryInteract refuses state 36, the interaction
     * check below cannot override that press on the same tick.
     */
    private void knockbackUpdate(int dt)
    {
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
        if (GameScene.countActiveSlots(66) == 0)
        {
            GameCanvas.scene.startLevel();
            return;
        }

        if (GameCanvas.isKeyHeld(16))
        {
            this.state = 36;
            this.phaseTimer = 0;
            this.effects.timer = 0;
            this.effects.active = false;
            this.effects.phase = 0;
            this.effects.pressResult = 0;
            GameCanvas.cancelAction();
        }

        this.tryInteract(dt);
    }
    
    /**
     * The rival's duration limits this state. Running out goes to state 36, while pressing key
     * 16 first starts shooting (state 20).
     */
    private void hurtUpdate(int dt)
    {
        // phaseTimer counts up from 0, as tryInteract sets it on entry.
        this.phaseTimer += dt;
        if (this.phaseTimer >= this.rival.duration)
        {
            this.state = 36;
            this.phaseTimer = 0;
            this.effects.timer = 0;
            this.effects.active = false;
            GameCanvas.cancelAction();
            return;
        }

        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
        if (GameCanvas.isKeyHeld(16))
        {
            this.effects.timer = 0;
            this.effects.active = true;
            this.faceOpponent(GameCanvas.scene);
            this.state = 20;
            SoundManager.play(1);
        }

    }
    
    /**
     * Runs state 36 until rival.duration has elapsed, then returns to 18 without zeroing
     * phaseTimer. The next entry into 36 or 19 resets it.
     */
    private void fallUpdate(int dt)
    {
        this.phaseTimer += dt;
        if (this.phaseTimer >= this.rival.duration)
        {
            this.state = 18;
            return;
        }

        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
    }
    
    /**
     * When animate reports true and a path point exists for currentFrame, it spawns one trail
     * particle at that point and up to four sparks around it, all in screen coordinates.
     */
    private void shootUpdate(int dt)
    {
        if (this.animate(this.type.indexF + this.getAnimBase(), dt) && this.currentFrame < this.type.pointCount)
        {
            int stepX = 1;
            int stepY = -1;
            // The step from the previous point sets the spark drift. It is clamped to -10..10 on
            // each axis, and frame 0 uses (1, -1).
            if (this.currentFrame > 0)
            {
                stepX = this.type.points[this.currentFrame].x - this.type.points[this.currentFrame - 1].x;
                if ((stepY = this.type.points[this.currentFrame].y - this.type.points[this.currentFrame - 1].y) > 10)
                {
                    stepY = 10;
                }

                if (stepY < -10)
                {
                    stepY = -10;
                }

                if (stepX > 10)
                {
                    stepX = 10;
                }

                if (stepX < -10)
                {
                    stepX = -10;
                }

            }

            // Lifetime shrinks as the path grows. With 10 points it is 450 + 300 minus up to 150,
            // so between 600 and 750.
            int life = 450 + (16 - this.type.pointCount) * 50 - GameCanvas.randomInt(0, 150);
            GameCanvas.scene.effects.spawn(this.x + this.type.points[this.currentFrame].x - GameCanvas.camera.translateX, this.y + this.type.points[this.currentFrame].y - GameCanvas.camera.translateY, life, 0, 0, 4);
            // Each of the four sparks gets its own random draw and spawns when randomInt(0, 100)
            // returns at most 70.
            if (GameCanvas.randomInt(0, 100) <= 70)
            {
                int sparkLife = 450 + (16 - this.type.pointCount) * 50 - GameCanvas.randomInt(0, 150);
                // Sparks drift against the step. stepX 10 gives -1, and stepY -10 gives 3, since
                // -10 >> 2 is -3.
                GameCanvas.scene.effects.spawn(this.x + this.type.points[this.currentFrame].x + 1 - GameCanvas.camera.translateX, this.y + this.type.points[this.currentFrame].y + 1 - GameCanvas.camera.translateY, sparkLife, -(stepX >> 3), -(stepY >> 2), 4);
            }
            
            if (GameCanvas.randomInt(0, 100) <= 70)
            {
                int sparkLife = 450 + (16 - this.type.pointCount) * 50 - GameCanvas.randomInt(0, 150);
                GameCanvas.scene.effects.spawn(this.x + this.type.points[this.currentFrame].x - 2 - GameCanvas.camera.translateX, this.y + this.type.points[this.currentFrame].y - 1 - GameCanvas.camera.translateY, sparkLife, -(stepX >> 3), -(stepY >> 2), 4);
            }
            
            if (GameCanvas.randomInt(0, 100) <= 70)
            {
                int sparkLife = 450 + (16 - this.type.pointCount) * 50 - GameCanvas.randomInt(0, 150);
                GameCanvas.scene.effects.spawn(this.x + this.type.points[this.currentFrame].x + 1 - GameCanvas.camera.translateX, this.y + this.type.points[this.currentFrame].y - 3 - GameCanvas.camera.translateY, sparkLife, -(stepX >> 3), -(stepY >> 2), 4);
            }
            
            if (GameCanvas.randomInt(0, 100) <= 70)
            {
                int sparkLife = 450 + (16 - this.type.pointCount) * 50 - GameCanvas.randomInt(0, 150);
                GameCanvas.scene.effects.spawn(this.x + this.type.points[this.currentFrame].x - 2 - GameCanvas.camera.translateX, this.y + this.type.points[this.currentFrame].y - 4 - GameCanvas.camera.translateY, sparkLife, -(stepX >> 3), -(stepY >> 2), 4);
            }
        }
        
        // When the animation ends the player goes to 18, unless tryInteract has moved it to 19
        // first. Facing is refreshed only while still shooting.
        if (this.isAnimationFinished() && !this.tryInteract(dt))
        {
            this.state = 18;
        }
        
        if (this.state == 20)
        {
            this.faceOpponent(GameCanvas.scene);
        }
    }
    
    /**
     * Runs state 21. It plays the hurt animation once, without the base from getAnimBase, then
     * returns to 18.
     */
    private void holdUpdate(int dt)
    {
        this.animate(this.type.hurtAnim, dt);
        if (this.isAnimationFinished())
        {
            this.state = 18;
        }
    }
    
    /**
     * Runs state 33. For 350 ms it moves the boat from its home point, and the ride from its spawn
     * point, in a straight line toward a point 24 right of and 5 above the player; at returnTimer
     * 175 each is halfway. Afterwards the boat is released and cleared, stats[6] gains one,
     * stats[2] gains 100, and the player goes to state 34.
     */
    private void spinUpdate(int dt)
    {
        Mission ride;
        this.animate(this.type.attackAnim + this.getAnimBase(), dt);
        ride = (Mission)this.currentRide();
        this.returnTimer += dt;
        if (this.returnTimer < 350)
        {
            Point step = new Point();
            step.x = (short)(this.x + 24);
            step.y = (short)(this.y - 5);

            this.boat.x = (short)(this.boat.homeX + this.returnTimer * (step.x - this.boat.homeX) / 350);
            this.boat.y = (short)(this.boat.homeY + this.returnTimer * (step.y - this.boat.homeY) / 350);
            // The boat's 64ths position is kept in step with its x and y.
            this.boat.posX = this.boat.x << 6;
            this.boat.posY = this.boat.y << 6;
            ride.x = (short)(ride.spawnX + this.returnTimer * (step.x - ride.spawnX) / 350);
            ride.y = (short)(ride.spawnY + this.returnTimer * (step.y - ride.spawnY) / 350);
            return;
        }

        this.boat.release();
        this.boat.active = false;
        this.boat = null;
        this.state = 34;
        GameCanvas.scene.stats[6]++;
        GameCanvas.scene.stats[2] += 100;
    }
    
    /**
     * Runs state 34. It only animates unless the scene 7 condition below holds, and it reads the
     * ride's fields without a null check.
     */
    private void pushUpdate(int dt)
    {
        Mission ride = (Mission)this.currentRide();
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
        // Only in scene 7 does a ride that reaches state 2 with no wait time play a sound picked
        // by messageIndex and restart the level.
        if (ride.state == 2 && ride.waitTimer == 0 && GameCanvas.stage == 7)
        {
            GameCanvas.queueMessage(8, 321 + this.messageIndex, 68, 3, 1);
            // messageIndex cycles 0, 1, 2, 0, so successive restarts queue message ids 321, 322
            // and 323 in turn.
            this.messageIndex = (short)((this.messageIndex + 1) % 3);
            GameCanvas.scene.startLevel();
        }
    }
    
    /**
     * Resolves the link selected by rideIndex to a Mission in layer 9. It returns null when there
     * are no links or when rideIndex is past the end.
     */
    public final Entity currentRide()
    {
        if (this.linkIds == null)
        {
            return null;
        }

        if (this.rideIndex >= this.linkIds.length)
        {
            return null;
        }

        // the low 12 bits of a link hold the slot index
        int idx = (this.linkIds[this.rideIndex] & 0xffff) & 0xfff;
        // For a link of 0x9003 the slot is 3. The Mission cast requires layer 9 to hold a Mission
        // at that slot.
        return (Mission)GameCanvas.scene.layers[9][idx];
    }
    
    /**
     * Keys 1 and 2 step selectedAttack through the rival's attacks and wrap around at both ends. The
     * time limit wraps by adding 550 instead of ending the state.
     */
    private void attackMenuUpdate(int dt)
    {
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
        if (GameCanvas.isKeyHeld(1))
        {
            this.selectedAttack--;
            if (this.selectedAttack < 0)
            {
                this.selectedAttack = this.rival.attackCount - 1;
            }

            // Each key is consumed after one step, so holding it moves the selection once.
            GameCanvas.consumeKey(1);
        }

        if (GameCanvas.isKeyHeld(2))
        {
            this.selectedAttack++;
            if (this.selectedAttack >= this.rival.attackCount)
            {
                this.selectedAttack = 0;
            }

            GameCanvas.consumeKey(2);
        }

        if (GameCanvas.isKeyHeld(16))
        {
            // Key 16 asks the scene to retry, and the key is consumed after the call.
            GameCanvas.scene.retry();
            GameCanvas.consumeKey(16);
        }

        GameCanvas.scene.timeLimit -= dt;
        if (GameCanvas.scene.timeLimit < 0)
        {
            // At 10 with dt 30 the limit becomes -20 and then 530.
            GameCanvas.scene.timeLimit += 550;
        }

        this.effects.update(dt);
    }
    
    /**
     * Puts the player in state 18, the state that knockbackUpdate runs.
     */
    public final void setIdleState()
    {
        this.state = 18;
    }
    
    /**
     * Picks one of four weapon slots for the selected attack: selectedAttack 2 gives slots 8 to 11,
     * capped at the rival's last weapon. The effect speed is interpolated by the rival's kind
     * out of 12. With minSpeed 10, maxSpeed 34 and kind 6 it is 10 + 24 * 6 / 12 = 22.
     */
    public final void startAttack()
    {
        this.state = 14;
        this.attackType = this.computeAttackType();
        this.comboCount = 0;
        this.comboLimit = 8;
        // For selectedAttack 1 the slot is drawn from 4 to 7. With only 6 weapons, a draw of 6 or
        // 7 is cut to 5.
        this.selectedSlot = GameCanvas.randomInt(this.selectedAttack * 4, ((this.selectedAttack + 1) * 4) - 1);
        if (this.selectedSlot > this.rival.weaponCount - 1)
        {
            this.selectedSlot = this.rival.weaponCount - 1;
        }

        Weapon weapon;
        // In debug mode, a comboIndex other than -1 overrides the rival's weapon.
        if ((GameCanvas.debugMode && (GameCanvas.comboIndex != -1)))
        {
            weapon = GameCanvas.getWeapon(GameCanvas.comboIndex);
        }
        else
        {
            weapon = GameCanvas.getWeapon(this.rival.weaponIds[this.selectedSlot]);
        }

        // spread is a random cell of the weapon and sign is -1 or 1. Both are passed to
        // effects.start along with -1.
        int spread = GameCanvas.randomInt(0, weapon.cellCount - 1);
        int sign;
        if ((sign = GameCanvas.randomInt(0, 1)) == 0)
        {
            sign = -1;
        }

        this.effects.start(weapon, -1, spread, sign);
        this.effects.speed = weapon.minSpeed + (weapon.maxSpeed - weapon.minSpeed) * this.rival.type.kind / 12;
        this.shownCount = 0;
        this.revealTimer = 0;
        
        // stats[8] sums the cost of each weapon started, and stats[9] counts the starts.
        GameCanvas.scene.stats[8] += weapon.cost;
        GameCanvas.scene.stats[9]++;
    }
    
    /**
     * Runs state 14 until the scene countdown reaches 0, then starts the cast state 16 and fires
     * event 0.
     */
    private void windupUpdate(int dt)
    {
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
        if (GameCanvas.scene.countdown == 0)
        {
            this.state = 16;
            GameCanvas.scene.triggerEvent(0);
        }

    }
    
    /**
     * Handler for state 15. It only plays the idle animation, so the player stays put until
     * another caller changes the state.
     */
    public final void renderTick(int dt)
    {
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
    }
    
    /**
     * A poll result of 1 is a hit and adds the effect's choice to the combo; reaching comboLimit
     * sends the player after the rival. A result of -1 is a miss: it removes one point, never
     * going below 0, and the displayed count is lowered to match.
     */
    private void castUpdate(int dt)
    {
        int poll;
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
        // Key 15 is consumed on every tick of the cast state.
        GameCanvas.consumeKey(15);
        if ((poll = this.effects.poll()) == 1)
        {
            // A hit of choice 2 counts double, so four such hits reach the limit of 8.
            this.comboCount += this.effects.choice;
            if (this.effects.choice == 1)
            {
                GameCanvas.scene.triggerEvent(2);
                SoundManager.play(1);
            }
            else if (this.effects.choice == 2)
            {
                GameCanvas.scene.triggerEvent(3);
                SoundManager.play(1);
            }
            
            if (this.effects.choice == 1)
            {
                this.rival.setPose(0);
            }
            else if (this.effects.choice == 2)
            {
                this.rival.setPose(1);
            }

            if (this.comboCount >= this.comboLimit)
            {
                // Reaching the limit zeroes the combo, focuses the rival, sends the player after
                // it in state 2 and clears the scene effects.
                this.comboCount = 0;
                this.focusTarget = this.rival;
                this.state = 2;
                GameCanvas.scene.effects.clear();
            }
        }
        else
        {
            if (poll == -1)
            {
                this.comboCount--;
                if (this.comboCount < 0)
                {
                    this.comboCount = 0;
                }

                if (this.shownCount > this.comboCount)
                {
                    this.shownCount = (byte)this.comboCount;
                }

                GameCanvas.cancelAction();
                this.rival.setPose(2);
                GameCanvas.scene.triggerEvent(4);
            }
            else
            {
                // With neither a hit nor a miss, the rival takes pose 3 when the cursor has just
                // moved back to 0 and the effect is not busy.
                if ((this.effects.cursor == 0) && 
                    (this.effects.cursor != this.effects.lastCursor) && 
                    (this.effects.busy == 0))
                {
                    this.rival.setPose(3);
                }

            }

        }

        if (this.shownCount < this.comboCount)
        {
            this.revealTimer += dt;
            if (this.revealTimer >= 300)
            {
                this.shownCount++;
                this.revealTimer = 0;
                // The burst for a newly shown point is placed at its pip. With frame 26 of width
                // 6, the third point gives 46 + 2 * 8 - 4 = 58.
                int startX = 46;
                for (int slot = 0; slot < this.shownCount - 1; slot++)
                {
                    startX += GameCanvas.spriteSheets[9].widths[26] + 2;
                }

                GameCanvas.scene.effects.burst(startX - 4, 16, 5, 12, 700, 2, 10);
            }

        }

    }
    
    /**
     * Runs state 17. Once the hurt animation ends the scene restarts the level; until then the
     * state stays.
     */
    private void launchUpdate(int dt)
    {
        this.animate(this.type.hurtAnim, dt);
        if (this.isAnimationFinished())
        {
            GameCanvas.scene.startLevel();
        }
    }
    
    /**
     * Runs state 29 and faces the ride actor. Once the actor is ready, a hit advances it and a
     * miss sends it back. When it reports done, the scene leaves the stage.
     */
    private void ridingUpdate(int dt)
    {
        direction = directionFor(this.rideActor.x - this.x, this.rideActor.y - this.y);
        animate(type.idleAnim + getAnimBase(), dt);
        int poll;
        if (this.rideActor.ready)
        {
            if ((poll = this.effects.poll()) == 1)
            {
                this.rideActor.advance();
            }
            else if (poll == -1)
            {
                this.rideActor.retreat();
            }
        }
        
        if (this.rideActor.done)
        {
            GameCanvas.scene.leaveStage();
        }
    }
    
    /**
     * Kind 2 gets a box 24 wide and 65 tall, other kinds 20 by 44. In both, the bottom edge lies
     * below y.
     */
    public final void getBounds(Rect bounds)
    {
        switch (this.type.kind)
        {
            case 2:
                bounds.left = (short)(x - 14);
                bounds.top = (short)(y - 56);
                bounds.right = (short)(x + 10);
                bounds.bottom = (short)(y + 9);
                break;

            default:
                bounds.left = (short)(x - 10);
                bounds.top = (short)(y - 40);
                bounds.right = (short)(x + 10);
                bounds.bottom = (short)(y + 4);
                break;
        }
    }
    
    /**
     * Picks the closest active group 3 entity with hp 1 within distance 24. dropUpdate marks
     * items it drops with hp 1.
     */
    private boolean findNearestItem()
    {
        this.pickupTarget = null;
        int bestDist = 999999;
        Entity nearest = null;
        Entity[] items = GameScene.groups[3];
        for (int idx = 0; idx < GameScene.SLOTS_PER_GROUP; idx++)
        {
            Entity candidate;
            int dist;
            // dist comes from Character.distance on the absolute deltas. Because the test is
            // strict, a tie keeps the earlier slot.
            if ((candidate = items[idx]).active && candidate.health == 1 && (dist = Character.distance(Character.abs(candidate.x - this.x), Character.abs(candidate.y - this.y))) <= 24 && dist < bestDist)
            {
                bestDist = dist;
                nearest = candidate;
            }
        }

        if (nearest != null)
        {
            this.pickupTarget = nearest;
            return true;
        }

        return false;
    }
    
    /**
     * Enters the drop state 26 only for item type 67 with at least one item held. The count is
     * lowered when dropUpdate completes the drop, not here.
     */
    private boolean tryDropItem()
    {
        switch (this.heldItemType)
        {
            case 67:
                if (this.itemCount > 0)
                {
                    this.state = 26;
                    return true;
                }
                return false;

            default:
                return false;
        }
    }
    
    /**
     * Maps a facing to its movement angle, using the same values as the walk headings. Facings other
     * than 0 to 3 give 0.
     */
    private static int headingForDir(int dir)
    {
        int angle = 0;
        switch (dir)
        {
            case 0:
                angle = 20;
                break;

            case 1:
                angle = 200;
                break;

            case 2:
                angle = 135;
                break;

            case 3:
                angle = 315;
                break;

        }

        return angle;
    }
    
    /**
     * Kind 2 returns base 0, so its animation indices are used unchanged. Other kinds use the base
     * from Entity.
     */
    public final int getAnimBase()
    {
        switch (this.type.kind)
        {
            case 2:
                return 0;
        }
        
        return super.getAnimBase();
    }
    
    private boolean findNearestZone()
    {
        Prop[] zones = GameScene.nearbyList;
        int count = GameCanvas.scene.nearbyCount;
        int bestDist = 999999;
        this.attackTarget = null;
        Prop nearest = null;
        int aimX = 0;
        int aimY = 0;
        // The aim vector points along the facing, and a zone counts only when its offset has a
        // non-negative dot product with it. Facing 0 with a zone at dx -10, dy 0 gives -610, so
        // that zone is rejected. A facing outside 0 to 3 leaves the vector at zero, so every zone
        // passes.
        switch (this.direction)
        {
            case 0:
                aimX = 61;
                aimY = -21;
                break;

            case 1:
                aimX = -61;
                aimY = 21;
                break;

            case 2:
                aimX = -46;
                aimY = -46;
                break;

            case 3:
                aimX = 45;
                aimY = 45;
                break;

        }

        SpriteSet sheet = GameCanvas.spriteSheets[1];
        for (int idx = 0; idx < count; idx++)
        {
            Prop candidate;
            if (!(candidate = zones[idx]).active)
            {
                continue;
            }
            
            // Zones with no charges left, or whose canUse is false, are skipped before any
            // distance is computed.
            if (candidate.charges == 0)
            {
                continue;
            }

            if (!candidate.canUse())
            {
                continue;
            }

            int dx = candidate.x + (sheet.widths[candidate.frame] >> 1) - this.x;
            int dy = candidate.y + (sheet.heights[candidate.frame] >> 1) - this.y;
            int dist;
            // only zones in range and in front of the facing direction count
            if ((dist = Character.distance(Character.abs(dx), Character.abs(dy))) <= this.type.sightRange && dist < bestDist && aimX * dx + aimY * dy >= 0)
            {
                bestDist = dist;
                nearest = candidate;
            }

        }

        if (nearest != null)
        {
            this.attackTarget = nearest;
            return true;
        }

        return false;
    }
    
    /**
     * Runs state 22, draining the zone's charge while the attack animation loops.
     */
    private void chargeUpdate(int dt)
    {
        this.animate(this.type.attackAnim + this.getAnimBase(), dt);
        if (this.isAnimationFinished())
        {
            // The first finished animation only arms the charge: animFrame jumps to 7, the attack
            // becomes type 9 and cooldown takes the zone's charges.
            if (this.animFrame == 0)
            {
                this.animFrame = 7;
                this.attackType = 9;
                this.cooldown = this.attackTarget.charges;
                return;
            }

            int drain;
            // drain is three eighths of dt, capped at 384 for long ticks. dt 40 drains 15.
            if ((drain = (dt * 384) >> 10) > 384)
            {
                drain = 384;
            }

            int charged = 0;
            if (this.cooldown != 0)
            {
                int remaining;
                if ((remaining = this.cooldown - drain) < 0)
                {
                    remaining = 0;
                }

                this.cooldown = (short)remaining;
                // Once the remaining charge falls under 150, the zone is emptied and set to state
                // 1. One type 9 shot is launched from the far corner of its sprite, with the
                // player as the target argument. This happens once, because charges is now 0.
                if (this.attackTarget.charges != 0 && remaining < 150)
                {
                    this.attackTarget.charges = 0;
                    this.attackTarget.timer = 0;
                    this.attackTarget.state = 1;
                    GameScene.resetScroll = true;
                    Projectile shot;
                    if ((shot = (Projectile)GameScene.acquireFreeSlot(64)) != null)
                    {
                        SpriteSet sheet = GameCanvas.spriteSheets[1];
                        shot.launch((short)(this.attackTarget.x + sheet.widths[this.attackTarget.frame]), (short)(this.attackTarget.y + sheet.heights[this.attackTarget.frame]), this, null, GameCanvas.statsFor(9), (short)-1, (short)-1);
                    }

                }

                // The muzzle grows while more than 80 remains and shrinks down to frame 2 below
                // 80. At exactly 80 it holds.
                if (remaining > 80 && this.animFrame < 12)
                {
                    this.animFrame++;
                }
                else if (this.animFrame > 2 && remaining < 80)
                {
                    this.animFrame--;
                }
                charged = 1;
            }

            if ((this.attackTarget.linkIds != null) && (this.attackTarget.charges == 0))
            {
                for (int idx = 0; idx < this.attackTarget.linkIds.length; idx++)
                {
                    // low 12 bits: slot index, next 4 bits: layer
                    int slotIdx = this.attackTarget.linkIds[idx] & 0xfff;
                    int linkLayer;
                    Prop linkedZone;
                    // A link of 0x2005 is layer 2, slot 5. Linked layer 2 zones that still have
                    // charges are emptied the same way and keep the state alive for another tick,
                    // and linked layer 4 hazards in state 0 move to state 3.
                    if ((linkLayer = (this.attackTarget.linkIds[idx] & 0xffff) >> 12) == 2 && (linkedZone = (Prop)GameCanvas.scene.layers[2][slotIdx]).charges != 0)
                    {
                        linkedZone.charges = 0;
                        charged = 1;
                        linkedZone.timer = 0;
                        linkedZone.state = 1;
                        
                    }

                    Hazard crate;
                    if (linkLayer == 4)
                    {
                        crate = (Hazard)GameCanvas.scene.layers[4][slotIdx];
                        if (crate.state == 0)
                        {
                            crate.state = 3;
                        }

                    }

                }

            }

            // The state ends only when the drain is finished and no linked zone was emptied this
            // tick.
            if (charged == 0)
            {
                this.state = 0;
                this.attackTarget = null;
            }

        }

    }
    
    /**
     * Stops the player and plays the idle animation, but keeps states 25 and 29 as they are.
     */
    public final void resetMovement()
    {
        if (this.state != 25 && this.state != 29)
        {
            this.state = 0;
        }

        this.playAnim(this.type.idleAnim + this.getAnimBase());
        this.velX = 0;
        this.velY = 0;
    }
    
    private void grappleUpdate(int dt)
    {
        // The hook is driven toward the player's own position in 64ths. When updateHook returns
        // true the player starts climbing in state 25.
        if (this.grapple.updateHook(dt, this.subX, this.subY))
        {
            this.state = 25;
        }

    }
    
    /**
     * Precedence matters here: the x target is (x + viewW) * 64 and the y target is (y -
     * viewH / 2) * 64. The state ends once the hook update reports done or the hook can no longer
     * reach.
     */
    private void hookUpdate(int dt)
    {
        Camera cam = GameCanvas.scene.camera;
        int hookX = this.x + cam.viewWidth << 6;
        int hookY = this.y - (cam.viewHeight >> 1) << 6;
        if (!this.grapple.updateHook(dt, hookX, hookY) && this.grapple.canReach(cam))
        {
            return;
        }

        this.state = 0;
    }
    
    /**
     * Runs state 24 for a single tick: back to idle, camera snapped and nearby props refreshed. A
     * held grapple then relaunches toward the same point idleUpdate uses, read after the camera
     * has snapped.
     */
    private void releaseGrapple()
    {
        Camera cam = GameCanvas.scene.camera;
        this.state = 0;
        GameCanvas.scene.camera.follow(this, true);
        GameCanvas.scene.collectNearbyProps();
        if (this.grappleHeld)
        {
            this.startGrapple(true, cam.translateX - 70, cam.translateY + cam.viewHeight + 70);
        }

    }
    
    /**
     * Runs state 25. Direction keys pull the rope along the four walking angles, checked left,
     * right, up, down, and with none held the grapple idles. Either way the player faces the
     * grapple point lowered by Grapple.HOVER.
     */
    private void climbUpdate(int dt)
    {
        if (!this.grappleHeld && (GameCanvas.isKeyHeld(16384)))
        {
            GameCanvas.consumeKey(16384);
            this.clearGrapple();
            return;
        }

        int aimAngle = -1;
        if (GameCanvas.isKeyHeld(4))
        {
            aimAngle = 200;
        }
        else if (GameCanvas.isKeyHeld(8))
        {
            aimAngle = 20;
        }
        else if (GameCanvas.isKeyHeld(1))
        {
            aimAngle = 135;
        }
        else if (GameCanvas.isKeyHeld(2))
        {
            aimAngle = 315;
        }

        if (aimAngle == -1)
        {
            this.direction = Entity.directionOf((short)(this.grapple.x - this.x), (short)(this.grapple.y + Grapple.HOVER - this.y));
            this.animate(this.type.idleAnim + this.getAnimBase(), dt);
            this.grapple.updateIdle(dt);
            return;
        }

        Point step = new Point();
        GameCanvas.angleVector(aimAngle, step);
        this.grapple.updateRope(dt, step.x, step.y, true);
        this.direction = Entity.directionOf((short)(this.grapple.x - this.x), (short)(this.grapple.y + Grapple.HOVER - this.y));
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
    }
    
    /**
     * Collects the target on the first tick only, since the field is cleared afterwards, then
     * plays animation indexG until it finishes. The item count rises only when the target's layer
     * is 67.
     */
    private void pickupUpdate(int dt)
    {
        if (this.pickupTarget != null)
        {
            switch (this.pickupTarget.layer)
            {
                case 67:
                    this.itemCount++;
                    break;
            }

            this.pickupTarget.active = false;
            this.focusTarget = null;
            this.pickupTarget = null;
        }

        this.animate(this.type.indexG, dt);
        if (this.isAnimationFinished())
        {
            this.state = 0;
        }
    }
    
    /**
     * On animation end it drops one item 5 units beside the player, on the side away from facing
     * 1, with hp 1 so findNearestItem can find it again. Nothing is dropped when the pool is
     * full.
     */
    private void dropUpdate(int dt)
    {
        this.animate(this.type.indexH, dt);
        if (this.isAnimationFinished())
        {
            Entity item;
            if ((item = GameScene.acquireFreeSlot(this.heldItemType)) != null)
            {
                if (this.direction == 1)
                {
                    item.x = (short)(this.x - 5);
                }
                else
                {
                    item.x = (short)(this.x + 5);
                }

                item.y = this.y;
                item.health = 1;
                switch (this.heldItemType)
                {
                    case 67:
                        // The count stays at 0 if it was already 0.
                        if (this.itemCount > 0)
                        {
                            this.itemCount--;
                        }

                        break;
                }

            }

            this.state = 0;
        }

    }
    
    /**
     * Detaches at once: back to idle, camera snapped to the player, and both grapple coordinate
     * pairs zeroed.
     */
    private void clearGrapple()
    {
        this.state = 0;
        GameCanvas.scene.camera.follow(this, true);
        this.grapple.x = 0;
        this.grapple.hookX = 0;
        this.grapple.y = 0;
        this.grapple.hookY = 0;
        this.grappleHeld = false;
    }
    
    /**
     * Kinds 0 and 1 mirror x between facings 0 and 1 and use other offsets for facings 2 and 3.
     * Kind 2 uses -30, -36 except for facing 1, which mirrors x. Other kinds and facings keep the
     * previous offsets, and every branch ends the method.
     */
    public final void updateOffsets()
    {
        l1:
        switch (this.type.kind)
        {
            case 0:
            case 1:
                switch (this.direction)
                {
                    case 0:
                        this.offX = 24;
                        this.offY = -27;
                        break l1;

                    case 1:
                        this.offX = -24;
                        this.offY = -27;
                        break;

                    case 2:
                        this.offX = 9;
                        this.offY = -31;
                        break l1;

                    case 3:
                        this.offX = 8;
                        this.offY = -20;
                        break l1;

                }

                return;

            case 2:
                switch (this.direction)
                {
                    case 0:
                        this.offX = -30;
                        this.offY = -36;
                        return;

                    case 1:
                        this.offX = 30;
                        this.offY = -36;
                        break;

                    case 2:
                        this.offX = -30;
                        this.offY = -36;
                        return;

                    case 3:
                        this.offX = -30;
                        this.offY = -36;
                        return;

                }

                break;

        }

    }
    
}
