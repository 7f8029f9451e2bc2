/**
 * Runs one enemy as a tick-driven state machine. update refreshes visibility and the trail effect,
 * then dispatches on state, and each handler both acts and picks the next state; type.kind splits
 * the behaviour further. The acquisition helpers (tryAcquirePlayer, tryAcquireRival,
 * tryAcquireGrapple, findInterceptTarget, findBlockingUnit) change state, target and facing as
 * side effects, so the order in which a handler calls them decides which one wins. Movement walks
 * a linked Path in 1/64 fixed point: fixedX/fixedY accumulate steps from stepX/stepY, and x/y are
 * derived from them or snapped to waypoints. load reads the stored fields, and reset restores
 * spawn values and resolves path and pathTiming from linkIds, so reset must run before the walking
 * states. draw and drawOverlay render from the same fields, and several methods also write shared
 * GameCanvas.scene data and other creeps' state.
 */
public final class Creep extends Entity {

    /**
     * Time spent in the current state. It is compared with chaseTime, panicTime, attackDelay and
     * moveDelay << 6, and zeroed on most transitions. Melee acquisition presets it to chaseTime,
     * which cuts engage's look phase to one tick.
     */
    public int   stateTime;
    /**
     * Time since the creep last moved or turned. It gates waypoint pauses (waitTime, pathTiming
     * delays), hop timing (moveDelay) and look-around turns, and the walk branches zero it on each
     * tick a step succeeds.
     */
    public int   attackTime;
    /**
     * Obstacle from layer 11, locked by findBlockingUnit or by the link scan in walkRoute.
     * findBlockingUnit leaves it untouched when nothing blocks, so seekBlocker and waitForOpening
     * can still reach the obstacle they were locked on.
     */
    public Obstacle lockedTarget;
    /**
     * Waypoint route resolved from a layer 7 link in reset. Null means no route, and several
     * handlers treat that as a reason to idle or wander.
     */
    public Path  path;
    /**
     * Per-waypoint facings (dirs) and pause lengths (delays) from a layer 12 link. A creep with a
     * pathTiming but no path rests in wander (state 6) and turns through the facings on a timer.
     */
    public PathTiming pathTiming;
    /**
     * Position in 1/64 units. Movement adds fractional steps here, and x is fixedX >> 6. Whenever
     * x is snapped to a waypoint, fixedX has to be reset to x << 6, or the next step starts from
     * the old spot.
     */
    public int   fixedX;
    public int   fixedY;

    /**
     * Index of the waypoint being walked toward. -1 means the route has not started, and the
     * walking methods set it to 0 on first use.
     */
    public short pathIndex = -1;
    /**
     * Index of the waypoint the current segment starts from; computeStepMove measures progress
     * from this point.
     */
    public short prevPathIndex;
    /**
     * +1 or -1, the direction of travel through the waypoints. nextPathIndex flips it at the ends
     * when loopPath is set, and stepAlongPath flips it to probe the opposite way.
     */
    public short pathDirection;
    /**
     * Manhattan length of the current segment, set by computeStep. computeStepMove treats the
     * segment as done once the Manhattan distance walked from its start reaches this value.
     */
    public int   segmentLength;
    /**
     * Step multiplier passed to computeStepMove as fracSpan. load reads it as a single byte.
     */
    public int   speed;

    /**
     * Pause at the first and last waypoints, in attackTime units. advanceOnPath uses it only when
     * no pathTiming is linked.
     */
    public short waitTime;
    /**
     * In nextPathIndex, true makes the route bounce back and forth at its ends. takeDamage also
     * counts hits for kinds 12, 20 and 21 only while it is true.
     */
    public boolean loopPath;

    /**
     * Vector toward the next waypoint or the target. It drives facing and the step that
     * computeStep derives. chooseNextWaypoint instead stores the waypoint minus the player's
     * position here.
     */
    public short dirX;
    public short dirY;
    /**
     * Frame of the attack effect that drawOverlay shows in states 8 and 12. fireShot starts it at
     * 7 (9 for kind 10) and findInterceptTarget at 3, and both advancing states cap it at 12.
     */
    public short frame;
    /**
     * Entity being pulled in during states 8 and 9. findInterceptTarget sets its health to 0 on
     * capture, which takes it out of later searches that require health 1.
     */
    public Entity pendingTarget;
    /**
     * Current attack target: the player, the player's grapple or a rival creep. fireShot,
     * launchProjectile and the facing code dereference it, so those states need it set.
     */
    public Entity target;
    /**
     * Index into GameCanvas.projectileStats and statsFor, picked per kind in fireShot; reset sets
     * it to 5.
     */
    public byte  attackType;

    /**
     * Point the projectiles fly to. fireShot sets it to the centre of the target's bounds, and
     * launchProjectile sets it to -1 after a launch that got a slot.
     */
    public short aimX;
    public short aimY;
    /**
     * Launch offset from the creep's position for its kind and facing, written by setLaunchOffset
     * each tick. Shots start there and attack effects are drawn there.
     */
    public short offsetX;
    public short offsetY;

    /**
     * Time inside timed states. launchProjectile compares it with the projectile hold time, and
     * the effect states start their trail on the tick where it is 0, so it must be zeroed on
     * entry.
     */
    public int   stateElapsed;
    /**
     * Stored count read in load. In engage, a value above 1 sets the combo counter and ends in
     * state 1, while exactly 1 damages the player.
     */
    public byte  queuedShots;
    /**
     * Index of a GameCanvas slot tied to this creep, or -1 for none. The slot is released on
     * engagement, and holding one lets several player checks pass that would otherwise need the
     * player's search mode.
     */
    public short slot;
    /**
     * Armed by reset. Once engage or pursue clears it after releasing the slot, tryAcquirePlayer
     * refuses the player until the next reset.
     */
    public boolean awaitingRelease;
    /**
     * Whether the creep's box overlaps the camera view, refreshed at the start of each update. The
     * sight checks and alertCheck read it.
     */
    public boolean onScreen;
    /**
     * Per-tick flag, cleared in update and set by the acquisition helpers when they notice the
     * player or grapple. drawOverlay shows icon 17 while it is set.
     */
    public boolean alerted;
    /**
     * Hits taken by kinds 12, 20 and 21 while loopPath is set; the third hit starts walkRoute
     * (state 20).
     */
    public byte  hitCount;
    public int awareness;
    public boolean claimed;

    /**
     * Position of pendingTarget in 1/64 units while it is being pulled. advanceTowardTarget moves
     * this and copies it, shifted right by 6, to the entity.
     */
    public int trailX;
    public int trailY;
    /**
     * Step per tick in 1/64 units: ±64 on the dominant axis and the proportional share on the
     * other. With speed 1 and dt 64, the creep covers one unit of its longer axis.
     */
    public short stepX;
    public short stepY;

    /**
     * Effect used by the relocation, route, gate and death states. Within this class it is created
     * only in load, for kinds 2, 3, 4, 12, 19, 20 and 21, and is null otherwise.
     */
    public ParticleSystem trail;

    /**
     * Starts with no route progress, ping-pong travel forward, speed 1 and no slot. Type, state
     * and the stored fields arrive later through load and reset.
     */
    public Creep(short sx, short sy, byte dir) {
        super(sx, sy, dir, (byte) 1);
        this.pathIndex = -1;
        this.loopPath = true;
        this.pathDirection = 1;
        this.speed = 1;
        this.queuedShots = 0;
        this.slot = -1;
        trail = null;
    }

    public final void update(int dt) {
        // Computed before dispatch because this tick's sight checks and alertCheck read it.
        onScreen = isOnScreen();
        if (trail != null)
            trail.update(dt);
        // Cleared every tick, so the alert icon shows only on ticks where an acquisition helper
        // sets it again.
        alerted = false;
        // Uses the facing left from the previous tick. A handler that turns the creep changes the
        // offset from the next tick on.
        setLaunchOffset();
        // The handlers below pick the next state, and other methods write it too: takeDamage sets
        // 17 or 20, startHunting 16, reviveCreeps 5 and chooseNextWaypoint 19.
        switch (this.state) {
            case 0: stand(dt); return;
            // States 1 and 18 do nothing here. draw also skips them, and updateVelocity skips
            // state 1.
            case 1: return;
            case 2: patrol(dt); return;
            case 3: walkHidden(dt); return;
            case 4: idle(dt); return;
            case 5: recover(dt); return;
            case 6: wander(dt); return;
            case 7: engage(dt); return;
            case 8: moveToTarget(dt); return;
            case 9: returnToSlot(dt); return;
            case 10: alertCheck(dt); return;
            case 11: fireShot(dt); return;
            case 12: launchProjectile(dt); return;
            case 13: seekBlocker(dt); return;
            case 14: waitForOpening(dt); return;
            case 15: pursue(dt); return;
            case 16: guard(dt); return;
            case 17: finishDeath(dt); return;
            case 18: return;
            case 19: charge(dt); return;
            case 20: walkRoute(dt); return;
            case 21: awaitGate(dt); return;
            case 22: emerge(dt); return;
            default: return;
        }
    }

    /**
     * State 0 only animates. The creep leaves it when alertNearby recruits it into guard or when
     * something outside update changes its state.
     */
    private void stand(int dt) {
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
    }

    /**
     * patrol (state 2). Kinds 2/3/4/12/20 and 21 hop between waypoints. Kinds 0/1/7/8/14 walk the
     * path and may intercept. The 5..24 group walks without intercepting. Kind 10 drops straight
     * to idle.
     */
    private void patrol(int dt) {
        // Both timers run during patrol. The walk branches zero attackTime when a step succeeds,
        // so it measures the pause at a waypoint.
        this.stateTime += dt;
        this.attackTime += dt;
        switch (this.type.kind) {
            case 2: case 3: case 4: case 12: case 20:
                // If no hop happened this tick, only a creep without a path falls to idle; one
                // with a path stays in patrol and retries later.
                if (!this.chooseNextWaypoint(true)) {
                    if (this.path == null) {
                        this.state = 4;
                    }
                    break;
                }
                this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                this.attackTime = 0;
                break;
            case 1: case 7: case 14: case 0: case 8:
                // findInterceptTarget returns false at once for every kind in this group except 1
                // and 7, so only those two can switch to pulling a captured entity here.
                if (this.findInterceptTarget()) {
                    return;
                }
                // A closed obstacle overlapping the creep wins over walking. The creep goes to
                // seekBlocker, and the obstacle is pushed to state 2 unless it is already in state
                // 1.
                if (this.findBlockingUnit()) {
                    this.state = 13;
                    if (this.lockedTarget.state != 1) {
                        this.lockedTarget.state = 2;
                    }
                    return;
                }
                // advanceOnPath also returns false while the creep waits at a waypoint, so a pause
                // drops it to idle. If nothing is found there, idle returns it to patrol for kinds
                // whose resumesPatrol is true, while attackTime keeps growing toward the pause
                // length.
                if (!this.advanceOnPath(dt)) {
                    this.state = 4;
                    break;
                }
                this.animate(this.type.walkAnim + this.getAnimBase(), dt);
                this.attackTime = 0;
                break;
            case 5: case 6: case 9: case 13: case 15:
            case 16: case 17: case 18: case 19: case 22:
            case 23: case 24:
                // Same as the walking branch above, but without the intercept search.
                if (this.findBlockingUnit()) {
                    this.state = 13;
                    if (this.lockedTarget.state != 1) {
                        this.lockedTarget.state = 2;
                    }
                    return;
                }
                if (!this.advanceOnPath(dt)) {
                    this.state = 4;
                    break;
                }
                this.animate(this.type.walkAnim + this.getAnimBase(), dt);
                this.attackTime = 0;
                break;
            // Kind 10 does not walk here. idle only animates it, so it stays there until its state
            // is set from elsewhere.
            case 10:
                this.state = 4;
                break;
            case 21:
                if (!this.chooseNextWaypoint(true)) {
                    if (this.path == null) {
                        this.state = 4;
                    }
                    break;
                }
                this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                this.attackTime = 0;
                break;
        }
        // Both acquisitions run, with no short-circuit, so tryAcquireRival can still replace a
        // target that tryAcquirePlayer just set.
        boolean acquired = this.tryAcquirePlayer(false);
        if (this.tryAcquireRival()) {
            acquired = true;
        }
        if (acquired) {
            return;
        }
        // Reached only when no target was taken, so stateTime stays 0 while patrol sees nothing.
        this.stateTime = 0;
        if (this.tryAcquireGrapple()) {
            return;
        }
    }

    private void engage(int dt) {
        // engage (state 7) turns the player to face the creep, releases the slot and sets the
        // combo once, then waits until the canvas is not busy before resolving the outcome.
        PlayerEntity p = GameCanvas.scene.player;
        switch (this.type.kind) {
            case 0: case 8: case 14:
                // && binds tighter than ||. The creep leaves when nothing is queued and no slot is
                // held, or when the target is not the player. Example: queuedShots 0 and slot 3,
                // with the player as target, stays.
                if (this.queuedShots <= 0 && this.slot < 0 || this.target != p) {
                    if (this.pathTiming != null && this.path == null) {
                        this.state = 6;
                        return;
                    }
                    this.state = 2;
                    return;
                }
                // The player is turned toward the creep, because the vector is the creep's
                // position minus the player's.
                p.direction = p.directionFor(
                        this.x - p.x,
                        this.y - p.y);
                GameCanvas.scene.camera.facing = p.direction;
                // First tick of the engagement: the slot is released and the combo count is set,
                // so queuedShots 3 gives comboLeft 8 + 3 - 1 = 10. Clearing awaitingRelease also
                // stops tryAcquirePlayer until the next reset.
                if (this.awaitingRelease) {
                    if (this.slot >= 0)
                        GameCanvas.releaseSlot(this.slot);
                    if (this.queuedShots > 1)
                        GameCanvas.comboLeft = 8 + this.queuedShots - 1;
                    this.awaitingRelease = false;
                    return;
                }
                // The creep holds here while GameCanvas.isBusy() is true. After that, linked
                // hazards close and colour zones release, and queuedShots decides the outcome.
                if (!GameCanvas.isBusy()) {
                    this.releaseLinked();
                    if (this.queuedShots > 1) {
                        this.state = 1;
                        return;
                    }
                    if (this.queuedShots == 1) {
                        // The state stays 7, so this damage is applied again on a later tick if
                        // the canvas is not busy then.
                        p.takeDamage(this.type.hitDamage);
                        return;
                    }
                    // A creep with timed facings but no path goes back to wander; any other creep
                    // goes back to patrol.
                    if (this.pathTiming != null && this.path == null) {
                        this.state = 6;
                        return;
                    }
                    this.state = 2;
                    return;
                }
                break;
            case 1: case 7:
                if (this.queuedShots <= 0 && this.slot < 0 || this.target != p) {
                    // Look phase: for up to chaseTime the creep keeps facing the target. After a
                    // sight acquisition stateTime starts at 0, which gives the full phase. After a
                    // melee one it starts at chaseTime, so the exit follows one tick later.
                    if (this.stateTime <= this.type.chaseTime) {
                        this.direction = this.directionFor(
                                this.target.x - this.x,
                                this.target.y - this.y);
                        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                        this.stateTime += dt;
                        return;
                    }
                    // The forced check ignores onScreen. A re-acquired player sends this creep to
                    // fireShot, sets nearby lights to state 3 and recruits nearby kind 1/7 creeps.
                    if (this.target == p && this.tryAcquirePlayer(true)) {
                        this.state = 11;
                        relightNearby();
                        this.alertNearby();
                        return;
                    }
                    // A target other than the player, such as the grapple, is fired at directly.
                    if (this.target != p) {
                        this.state = 11;
                        return;
                    }
                    // The player was not re-acquired, so the creep searches in pursue.
                    this.state = 15;
                    return;
                }
                p.direction = p.directionFor(
                        this.x - p.x,
                        this.y - p.y);
                GameCanvas.scene.camera.facing = p.direction;
                if (this.awaitingRelease) {
                    if (this.slot >= 0)
                        GameCanvas.releaseSlot(this.slot);
                    if (this.queuedShots > 1)
                        GameCanvas.comboLeft = 8 + this.queuedShots - 1;
                    this.awaitingRelease = false;
                    return;
                }
                if (!GameCanvas.isBusy()) {
                    this.releaseLinked();
                    if (this.queuedShots > 1) {
                        this.state = 1;
                        return;
                    }
                    if (this.queuedShots == 1) {
                        p.takeDamage(this.type.hitDamage);
                        return;
                    }
                    if (this.pathTiming != null && this.path == null) {
                        this.state = 6;
                        return;
                    }
                    this.state = 2;
                    return;
                }
                break;
            case 5: case 6: case 9: case 13: case 15:
            case 16: case 17: case 18: case 19: case 22:
            case 23: case 24:
                // This group only finishes an engagement that tryAcquirePlayer started with a
                // slot; otherwise engage does nothing for it.
                if (this.queuedShots <= 0 && this.slot < 0 || this.target != p) {
                    break;
                }
                // On stage 0 a kind 6 engagement restarts the scene instead of resolving.
                if (GameCanvas.stage == 0 && this.type.kind == 6) {
                    this.awaitingRelease = false;
                    p.resetMovement();
                    GameCanvas.scene.restart(false);
                    return;
                }
                // Unlike the other groups, this one turns the player only on the release tick.
                if (this.awaitingRelease) {
                    p.direction = p.directionFor(
                            this.x - p.x,
                            this.y - p.y);
                    GameCanvas.scene.camera.facing = p.direction;
                    if (this.slot >= 0)
                        GameCanvas.releaseSlot(this.slot);
                    if (this.queuedShots > 1)
                        GameCanvas.comboLeft = 8 + this.queuedShots - 1;
                    this.awaitingRelease = false;
                    return;
                }
                // Once the canvas is not busy, links are released and the creep resumes patrol;
                // queuedShots plays no part for this group.
                if (!GameCanvas.isBusy()) {
                    this.releaseLinked();
                    this.state = 2;
                }
                break;
        }
    }

    private void fireShot(int dt) {
        // fireShot (state 11) plays the throw animation while facing the target. Kind 10 keeps its
        // own facing because it fires at a fixed angle.
        if (this.type.kind != 10) {
            this.direction = this.directionFor(
                    this.target.x - this.x,
                    this.target.y - this.y);
        }
        this.animate(this.type.throwAnim + this.getAnimBase(), dt);
        this.stateTime += dt;
        this.attackTime += dt;
        // On the last animation frame the shot is set up, and launchProjectile (state 12) takes
        // over.
        if (this.isAnimationFinished()) {
            this.state = 12;
            Rect targetBounds = new Rect();
            this.target.getBounds(targetBounds);
            // + binds tighter than >>, so this is the midpoint: left 10 and right 26 give 18.
            this.aimX = (short)(targetBounds.left + targetBounds.right >> 1);
            this.aimY = (short)(targetBounds.top + targetBounds.bottom >> 1);
            if (this.type.kind == 20) {
                Rect bounds = new Rect();
                this.getBounds(bounds);
                // Kind 20 also shows a popup in screen space, just right of and above its bounds;
                // the camera translation converts the world coordinates.
                GameCanvas.spawnPopup(1000, 8, this.x - GameCanvas.scene.camera.translateX + 10,
                        bounds.top - GameCanvas.scene.camera.translateY - 10, (byte) 1);
            }
            int angle = 20;
            // Frame 7 is where the attack effect starts, and stateElapsed 0 starts the hold timer
            // that launchProjectile checks.
            this.frame = 7;
            this.stateElapsed = 0;
            switch (this.type.kind) {
                case 0:
                case 8:
                case 14:
                    this.attackType = 5;
                    return;
                case 1:
                case 7:
                    this.attackType = 3;
                    return;
                case 2:
                    // The projectile choice depends on GameCanvas.frameCount: above 700 gives type
                    // 6, otherwise type 8. Kinds 4, 12 and 21 follow the same rule with 600, 500
                    // and 300.
                    this.attackType = (byte)(GameCanvas.frameCount > 700 ? 6 : 8);
                    return;
                case 3:
                    this.attackType = 8;
                    return;
                case 4:
                    this.attackType = (byte)(GameCanvas.frameCount > 600 ? 6 : 8);
                    return;
                case 5:
                case 6:
                case 9:
                case 13:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 22:
                case 23:
                case 24:
                    // Random pick: r above 640 gives type 3, r from 321 to 640 gives type 2, and
                    // anything lower gives type 5.
                    int r = GameCanvas.randomInt(0, 1024);
                    if (r > 320) {
                        this.attackType = (byte)(r > 640 ? 3 : 2);
                        return;
                    }
                    this.attackType = 5;
                    break;
                case 10:
                    this.attackType = 2;
                    // Kind 10 does not aim at the target. It aims at a fixed angle per facing: a
                    // quarter of the vector from angleVector, measured from its launch offset.
                    switch (this.direction) {
                        case 0: angle = 20; break;
                        case 1: angle = 200; break;
                        case 2: angle = 135; break;
                        case 3: angle = 315; break;
                    }
                    Point vec = new Point();
                    GameCanvas.angleVector(angle, vec);
                    this.aimX = (short)(this.x + this.offsetX + (vec.x >> 2));
                    this.aimY = (short)(this.y + this.offsetY + (vec.y >> 2));
                    // Kind 10's effect starts two frames later than the other kinds'.
                    this.frame = 9;
                    return;
                case 12:
                    this.attackType = (byte)(GameCanvas.frameCount > 500 ? 6 : 8);
                    return;
                case 20:
                    this.attackType = 8;
                    return;
                case 21:
                    this.attackType = (byte)(GameCanvas.frameCount > 300 ? 6 : 8);
                    return;
            }
        }
    }

    private void launchProjectile(int dt) {
        if (this.type.kind != 10) {
            this.direction = this.directionFor(
                    this.target.x - this.x,
                    this.target.y - this.y);
        }
        this.animate(this.type.throwAnim + this.getAnimBase(), dt);
        this.stateElapsed += dt;
        Camera cam = GameCanvas.scene.camera;
        // Hold time of the chosen projectile. The creep keeps throwing until stateElapsed passes
        // it, then fires.
        short lifetime = GameCanvas.projectileStats[this.attackType].holdTime;
        this.stateTime += dt;
        this.attackTime += dt;
        // The attack effect frame advances by one per tick, up to 12.
        if (this.frame < 12) {
            this.frame++;
        }
        // The shot goes off when the hold ends, or early if the target has died. The fire test
        // below then skips a dead target unless the creep is kind 10.
        if (this.stateElapsed > lifetime || this.target.health <= 0) {
            if (this.type.kind == 10 ||
                    (this.target.health > 0 && GameCanvas.scene.isFree(
                            this.target.x, this.target.y, this.x, this.y, (byte) 0)) ||
                    (this.target == GameCanvas.scene.player.grapple && this.target.health > 0)) {
                // Shots fire only within 400 units of the view centre on both axes. Example:
                // translateX 1000 and viewWidth 240 put the centre at 1120, so x must lie from 720
                // to 1520.
                if (this.x >= cam.translateX + (cam.viewWidth >> 1) - 400 &&
                        this.y >= cam.translateY + (cam.viewHeight >> 1) - 400 &&
                        this.x <= cam.translateX + (cam.viewWidth >> 1) + 400 &&
                        this.y <= cam.translateY + (cam.viewHeight >> 1) + 400) {
                    // acquireFreeSlot(64) can return null when no projectile slot is free, and
                    // this shot is then skipped.
                    Projectile proj = (Projectile) GameScene.acquireFreeSlot(64);
                    if (proj != null) {
                        proj.launch((short)(this.x + this.offsetX), (short)(this.y + this.offsetY),
                                this.target, this, GameCanvas.statsFor(this.attackType), this.aimX, this.aimY);
                    }
                    // wounded kind 21 fires two extra spread shots
                    if (this.type.kind == 21 && this.health < this.type.maxHealth >> 1) {
                        switch (this.direction) {
                            // The two extra shots aim beside the first. For facing 0 and an aim of
                            // (100,100), the second goes to (116,132), and the third goes to
                            // (84,68) after the -32/-64 step.
                            case 0: case 1: this.aimX += 16; this.aimY += 32; break;
                            case 2: case 3: this.aimX += 32; this.aimY += 16; break;
                        }
                        Projectile second = (Projectile) GameScene.acquireFreeSlot(64);
                        if (second != null) {
                            second.launch((short)(this.x + this.offsetX), (short)(this.y + this.offsetY),
                                this.target, this, GameCanvas.statsFor(this.attackType), this.aimX, this.aimY);
                        }
                        switch (this.direction) {
                            case 0: case 1: this.aimX -= 32; this.aimY -= 64; break;
                            case 2: case 3: this.aimX -= 64; this.aimY -= 32; break;
                        }
                        Projectile third = (Projectile) GameScene.acquireFreeSlot(64);
                        if (third != null) {
                            third.launch((short)(this.x + this.offsetX), (short)(this.y + this.offsetY),
                                this.target, this, GameCanvas.statsFor(this.attackType), this.aimX, this.aimY);
                        }
                    }
                    // The aim is cleared only when the main shot launched; the extra shots do not
                    // affect this.
                    if (proj != null) {
                        this.aimX = -1;
                        this.aimY = -1;
                    }
                    if (this.type.kind != 10) {
                        SoundManager.play(0);
                    }
                }
            }
            // After a shot at anything but the grapple, the follow-up state depends on kind. A
            // grapple target sends the creep back to wander or patrol.
            if (this.target != GameCanvas.scene.player.grapple) {
                switch (this.type.kind) {
                    case 0: case 1: case 7: case 8: case 14:
                        if (this.pathTiming != null && this.path == null) {
                            this.state = 6;
                        } else {
                            this.state = 16;
                            this.attackTime = 0;
                        }
                        // The aim is left at the target's last position, the same way startHunting
                        // sets it.
                        this.aimX = this.target.x;
                        this.aimY = this.target.y;
                        break;
                    case 2: case 3: case 4: case 5: case 6:
                    case 9: case 12: case 13: case 15: case 16:
                    case 17: case 18: case 19: case 20: case 21:
                    case 22: case 23: case 24:
                        // Layer 4 sends them to stand; any other layer sends them to pursue.
                        if (this.target.layer != 4) {
                            this.state = 15;
                            break;
                        }
                        this.state = 0;
                        break;
                    case 10:
                        this.state = 4;
                        break;
                }
            } else if (this.pathTiming != null && this.path == null) {
                this.state = 6;
            } else {
                this.state = 2;
            }
            // Every exit from launchProjectile starts the next state with stateTime 0.
            this.stateTime = 0;
        }
    }

    private void pursue(int dt) {
        PlayerEntity p = GameCanvas.scene.player;
        this.stateTime += dt;
        this.attackTime += dt;
        switch (this.type.kind) {
            // Rival-hunting group: it needs a rival in view on every tick. It fires once
            // attackDelay has passed and the target is in range, and otherwise walks its route.
            case 5: case 6: case 9: case 13: case 15:
            case 16: case 17: case 18: case 19: case 22:
            case 23: case 24:
                if (!this.tryAcquireRival()) {
                    this.state = 2;
                    this.stateTime = 0;
                    return;
                }
                this.direction = this.directionFor(
                        this.target.x - this.x,
                        this.target.y - this.y);
                // For this group isTargetInRange is false once GameCanvas.frameCount exceeds 512,
                // so only earlier frames can fire from here.
                if (this.stateTime >= this.type.attackDelay && this.isTargetInRange()) {
                    this.state = 11;
                    return;
                }
                if (!this.advanceOnPath(dt)) {
                    this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                    return;
                }
                // After a successful step the creep faces along the segment from prevPathIndex to
                // pathIndex, not toward the target.
                Point curPt = this.path.points[this.pathIndex];
                Point prevPt = this.path.points[this.prevPathIndex];
                this.dirX = (short)(curPt.x - prevPt.x);
                this.dirY = (short)(curPt.y - prevPt.y);
                this.direction = this.directionFor(this.dirX, this.dirY);
                this.animate(this.type.walkAnim + this.getAnimBase(), dt);
                this.attackTime = 0;
                break;
            // Searching group: it stands, looks for the player or the grapple, turns through the
            // four facings, then gives up.
            case 0: case 1: case 7: case 8: case 14:
                this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                if (this.tryAcquirePlayer(false)) {
                    return;
                }
                if (this.tryAcquireGrapple()) {
                    return;
                }
                // look around: turn to the next direction every so often
                if (this.attackTime > this.type.moveDelay << 4) {
                    this.attackTime = 0;
                    this.direction++;
                    if (this.direction > 3) {
                        this.direction = 0;
                    }
                }
                // Gives up after moveDelay << 6; with moveDelay 10 that is stateTime above 640.
                if (this.stateTime > this.type.moveDelay << 6) {
                    if (this.pathTiming != null && this.path == null) {
                        this.state = 6;
                    } else {
                        this.state = 2;
                    }
                    this.stateTime = 0;
                    return;
                }
                break;
            // Hopping group: it keeps a target from the player or rival checks and handles a
            // player engagement like engage does, then fires or hops.
            case 2: case 3: case 4: case 12:
            case 20: {
                this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                boolean acq = this.tryAcquirePlayer(false);
                if (this.tryAcquireRival()) {
                    acq = true;
                }
                // In melee range tryAcquirePlayer reports false for these kinds even though it
                // sets the target. tryAcquireRival also reports true for them when it keeps the
                // player, so acq can come from either.
                if (!acq || this.target == null) {
                    this.state = 2;
                    this.stateTime = 0;
                    return;
                }
                // Same release sequence as engage, but the creep ends in state 1 when more than
                // one shot is queued and in stand otherwise.
                if ((this.queuedShots > 0 || this.slot >= 0) && this.target == p) {
                    p.direction = p.directionFor(
                            this.x - p.x,
                            this.y - p.y);
                    GameCanvas.scene.camera.facing = p.direction;
                    if (this.awaitingRelease) {
                        if (this.slot >= 0)
                            GameCanvas.releaseSlot(this.slot);
                        if (this.queuedShots > 1)
                            GameCanvas.comboLeft = 8 + this.queuedShots - 1;
                        this.awaitingRelease = false;
                    } else if (!GameCanvas.isBusy()) {
                        this.releaseLinked();
                        if (this.queuedShots > 1) {
                            this.state = 1;
                        } else {
                            this.state = 0;
                        }
                    }
                }
                // Face the target. dirX/dirY now hold the target vector, which chooseNextWaypoint
                // uses for facing.
                this.dirX = (short)(this.target.x - this.x);
                this.dirY = (short)(this.target.y - this.y);
                this.direction = this.directionFor(this.dirX, this.dirY);
                if (this.stateTime >= this.type.attackDelay && this.isTargetInRange()) {
                    this.state = 11;
                    return;
                }
                // A hop started here changes the state to 19, so the creep leaves pursue.
                if (!this.chooseNextWaypoint(true)) {
                    this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                    return;
                }
                break;
            }
            // Kind 21 follows the hopping group without the player release sequence.
            case 21: {
                this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                boolean acq = this.tryAcquirePlayer(false);
                if (this.tryAcquireRival()) {
                    acq = true;
                }
                if (!acq || this.target == null) {
                    this.state = 2;
                    this.stateTime = 0;
                    return;
                }
                this.dirX = (short)(this.target.x - this.x);
                this.dirY = (short)(this.target.y - this.y);
                this.direction = this.directionFor(this.dirX, this.dirY);
                if (this.stateTime >= this.type.attackDelay && this.isTargetInRange()) {
                    this.state = 11;
                    return;
                }
                if (!this.chooseNextWaypoint(true)) {
                    this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                    return;
                }
                break;
            }
        }
    }

    private void idle(int dt) {
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
        this.stateTime += dt;
        this.attackTime += dt;
        // Kinds 10 and 11 are not listed, so for them idle only animates.
        switch (this.type.kind) {
            case 0: case 1: case 2: case 3: case 4:
            case 5: case 6: case 7: case 8: case 9:
            case 12: case 13: case 14: case 15: case 16:
            case 17: case 18: case 19: case 20: case 21:
            case 22: case 23: case 24: {
                boolean acquired = this.tryAcquirePlayer(false);
                if (this.tryAcquireRival()) {
                    acquired = true;
                }
                if (acquired) {
                    return;
                }
                if (this.tryAcquireGrapple()) {
                    return;
                }
                // Only kinds 1 and 7 can take an intercept here, since findInterceptTarget refuses
                // the others.
                if (this.findInterceptTarget()) {
                    return;
                }
                // Kinds for which resumesPatrol is true go back to patrol once nothing was found.
                if (this.resumesPatrol()) {
                    this.state = 2;
                }
                break;
            }
        }
    }

    private void wander(int dt) {
        // A creep that starts in wander has pathIndex -1 from reset; index 0 is its first timed
        // facing.
        if (this.pathIndex == -1) {
            this.pathIndex = 0;
        }
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
        this.stateTime += dt;
        this.attackTime += dt;
        boolean acquired = this.tryAcquirePlayer(false);
        if (this.tryAcquireRival()) {
            acquired = true;
        }
        if (acquired) {
            return;
        }
        if (this.tryAcquireGrapple()) {
            return;
        }
        if (this.findInterceptTarget()) {
            return;
        }
        // pathIndex steps through the timed facings, not route points: the creep faces dirs[i]
        // until attackTime exceeds delays[i]. The index runs from 0 up to and including count
        // before it wraps to 0.
        if (this.pathTiming != null) {
            this.direction = this.pathTiming.dirs[this.pathIndex];
            if (this.attackTime > this.pathTiming.delays[this.pathIndex]) {
                this.attackTime = 0;
                this.pathIndex++;
                if (this.pathIndex > this.pathTiming.count) {
                    this.pathIndex = 0;
                }
            }
        }
    }

    private void moveToTarget(int dt) {
        Camera cam = GameCanvas.scene.camera;
        // moveToTarget (state 8) keeps the camera on the creep while it throws and reels in the
        // captured entity.
        cam.follow(this, false);
        this.animate(this.type.throwAnim + this.getAnimBase(), dt);
        if (this.tryAcquirePlayer(false)) {
            return;
        }
        // The pull starts only after the throw animation ends. Each tick then moves pendingTarget,
        // and once it is within 24 units of the reel point, state 9 follows.
        if (this.isAnimationFinished()) {
            this.frame++;
            if (this.frame > 12) {
                this.frame = 12;
            }
            if (this.advanceTowardTarget(this.pendingTarget, dt)) {
                this.state = 9;
            }
        }
    }

    private void returnToSlot(int dt) {
        Camera cam = GameCanvas.scene.camera;
        cam.follow(this, false);
        // On every tick the captured entity is pinned at health 1 and made untargetable, so
        // intercept searches skip it even though its health matches what they look for.
        this.pendingTarget.health = 1;
        this.pendingTarget.targetable = false;
        this.animate(this.type.stunAnim, dt);
        if (this.tryAcquirePlayer(false)) {
            return;
        }
        if (this.isAnimationFinished()) {
            // When the stun animation ends, the creep moves to alertCheck and recruits nearby kind
            // 1 and 7 creeps.
            this.state = 10;
            this.alertNearby();
        }
    }

    /**
     * alertCheck (state 10): after indexE ends, the creep switches to state 1 only when it is
     * off screen and the player is farther than sightRange on the larger axis.
     */
    private void alertCheck(int dt) {
        this.animate(this.type.indexE, dt);
        if (this.isAnimationFinished() && !this.onScreen) {
            PlayerEntity p = GameCanvas.scene.player;
            short dx = (short)(p.x - this.x);
            short dy = (short)(p.y - this.y);
            // Distance on the larger axis: dx -300 and dy 120 give 300, which is compared with
            // sightRange.
            short dist = (short)(Character.abs(dx) >= Character.abs(dy) ? Character.abs(dx) : Character.abs(dy));
            if (dist > this.type.sightRange) {
                this.state = 1;
            }
        }
    }

    private void seekBlocker(int dt) {
        if (!this.findBlockingUnit()) {
            // lockedTarget still holds the obstacle from the earlier lock. If that obstacle is
            // flagged autoClose, it moves to state 3.
            this.state = 3;
            if (this.lockedTarget.autoClose) {
                this.lockedTarget.state = 3;
            }
            return;
        }
        // The creep stands until the obstacle reaches state 1. After that it walks on along its
        // route, zeroing attackTime on each successful step.
        if (this.lockedTarget.state != 1) {
            this.animate(this.type.idleAnim + this.getAnimBase(), dt);
            return;
        }
        this.attackTime += dt;
        if (this.advanceOnPath(dt)) {
            this.animate(this.type.walkAnim + this.getAnimBase(), dt);
            this.attackTime = 0;
        }
    }

    private void waitForOpening(int dt) {
        // Same wait as seekBlocker, but once nothing blocks, the creep resumes patrol instead of
        // state 3.
        if (!this.findBlockingUnit()) {
            this.state = 2;
            if (this.lockedTarget.autoClose) {
                this.lockedTarget.state = 3;
            }
            return;
        }
        if (this.lockedTarget.state != 1) {
            this.animate(this.type.idleAnim + this.getAnimBase(), dt);
            return;
        }
        this.attackTime += dt;
        if (this.advanceOnPath(dt)) {
            this.animate(this.type.walkAnim + this.getAnimBase(), dt);
            this.attackTime = 0;
        }
    }

    /**
     * walkHidden (state 3) walks the path. Touching a closed obstacle switches to waitForOpening
     * and pushes the obstacle to state 2 unless it is in state 1. Unlike the other two, it keeps
     * walking this tick.
     */
    private void walkHidden(int dt) {
        if (this.findBlockingUnit()) {
            this.state = 14;
            if (this.lockedTarget.state != 1) {
                this.lockedTarget.state = 2;
            }
        }
        // draw and drawOverlay skip state 3, so this walk is not shown.
        this.attackTime += dt;
        if (this.advanceOnPath(dt)) {
            this.animate(this.type.walkAnim + this.getAnimBase(), dt);
            this.attackTime = 0;
        }
    }

    private void guard(int dt) {
        // Kinds not listed do nothing in guard.
        switch (this.type.kind) {
            // guard (state 16): kinds 0, 8 and 14 stand watch and fall back to idle when they have
            // no route or once stateTime passes panicTime.
            case 0: case 8: case 14:
                if (this.tryAcquirePlayer(false)) {
                    return;
                }
                if (this.tryAcquireGrapple()) {
                    return;
                }
                if (this.findInterceptTarget()) {
                    return;
                }
                this.stateTime += dt;
                // Without a route the state becomes idle at once, but the rest of this tick still
                // runs.
                if (this.path == null) {
                    this.state = 4;
                    this.stateTime = 0;
                }
                this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                if (this.stateTime > this.type.panicTime) {
                    this.state = 4;
                    this.stateTime = 0;
                }
                this.attackTime += dt;
                break;
            // Kinds 1 and 7 walk with stepAlongPath, which reverses when that brings them nearer
            // the target, and fall back to pursue instead of idle.
            case 1: case 7:
                if (this.tryAcquirePlayer(false)) {
                    return;
                }
                if (this.tryAcquireGrapple()) {
                    return;
                }
                this.stateTime += dt;
                if (this.path == null) {
                    this.state = 15;
                    this.stateTime = 0;
                }
                // stepAlongPath returns true while the creep is between waypoints, so the walk
                // animation plays then.
                if (this.stepAlongPath(dt)) {
                    this.animate(this.type.walkAnim + this.getAnimBase(), dt);
                } else {
                    this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                }
                if (this.stateTime > this.type.panicTime) {
                    this.state = 15;
                    this.stateTime = 0;
                }
                this.attackTime += dt;
                return;
        }
    }

    private void finishDeath(int dt) {
        GameScene scene = GameCanvas.scene;
        switch (this.type.kind) {
            // Trail kinds play an effect until trail.elapsed reaches 600 and are then removed;
            // kind 21 instead releases its links and returns to stand.
            case 2: case 3: case 4: case 12: case 20:
            case 21:
                this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                // takeDamage zeroes stateElapsed when death starts, so the effect begins on the
                // first tick.
                if (this.stateElapsed == 0) {
                    this.trail.startTrail(this.x - 17, this.y + this.type.highY);
                }
                this.stateElapsed += dt;
                this.trail.updateTrail((short) 0, dt);
                if (this.trail.elapsed >= 600) {
                    if (this.type.kind == 21) {
                        this.releaseLinked();
                        this.state = 0;
                        return;
                    }
                    // update and draw skip state 18, and stats[7] counts these removals.
                    this.state = 18;
                    scene.stats[7]++;
                    // In mode 5, phase cycles 0, 1, 2, and each wrap raises maxActiveEnemies by one.
                    // maxActiveEnemies is the cap that reviveCreeps revives up to. Example: phase 2 → 0
                    // raises maxActiveEnemies from 3 to 4.
                    if (scene.gameMode == GameScene.MODE_SURVIVAL) {
                        scene.phase++;
                        if (scene.phase > 2) {
                            scene.phase = 0;
                            scene.maxActiveEnemies++;
                        }
                        // Kind 2, 3 and 4 creeps in state 18 or 1 are revived up to the raised
                        // cap.
                        this.reviveCreeps();
                        return;
                    }
                }
                break;
            // Other kinds go straight to state 18 without an effect.
            default:
                this.state = 18;
                break;
        }
    }

    /**
     * charge (state 19) follows a one-waypoint hop from chooseNextWaypoint. When its effect ends
     * the state becomes 5 first, so the chooseNextWaypoint call takes the relocation branch, free
     * of the frameCount gate, and places the creep on a waypoint clear of the player.
     */
    private void charge(int dt) {
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
        if (this.stateElapsed == 0) {
            this.trail.startTrail(this.x - 17, this.y + this.type.highY);
        }
        this.stateElapsed += dt;
        this.trail.updateTrail((short) 2, dt);
        if (this.trail.elapsed >= 600) {
            this.state = 5;
            this.stateElapsed = 0;
            this.chooseNextWaypoint(true);
        }
    }

    /**
     * recover (state 5) plays a second effect after a relocation. Kind 19 then switches to state
     * 1; all other kinds go back to patrol.
     */
    private void recover(int dt) {
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
        // Starts its own effect because charge zeroed stateElapsed.
        if (this.stateElapsed == 0) {
            this.trail.startTrail(this.x - 17, this.y + this.type.highY);
        }
        this.stateElapsed += dt;
        this.trail.updateTrail((short) 2, dt);
        if (this.trail.elapsed >= 600) {
            if (this.type.kind == 19) {
                this.state = 1;
                return;
            }
            this.state = 2;
        }
    }

    /**
     * walkRoute (state 20), entered from takeDamage. The effect plays unless the creep already
     * stands on the last waypoint; either way the creep then snaps to that waypoint and moves to
     * awaitGate.
     */
    private void walkRoute(int dt) {
        if (this.path == null || this.pathIndex != this.path.count - 1) {
            this.animate(this.type.idleAnim + this.getAnimBase(), dt);
            if (this.stateElapsed == 0) {
                this.trail.startTrail(this.x - 17, this.y + this.type.highY);
            }
            this.stateElapsed += dt;
            this.trail.updateTrail((short) 2, dt);
        }
        // && binds tighter than ||: the creep leaves when the effect has reached 600, or when a
        // route exists and its last index is current.
        if (this.trail.elapsed >= 600 || this.path != null && this.pathIndex == this.path.count - 1) {
            this.stateElapsed = 0;
            this.state = 21;
            if (this.path != null) {
                Point p = this.path.points[this.path.count - 1];
                // x/y and the fixed-point pair are set together, so later steps start from the
                // last waypoint.
                this.x = p.x;
                this.y = p.y;
                this.fixedX = this.x << 6;
                this.fixedY = this.y << 6;
            }
            if (this.linkIds != null) {
                for (int i = 0; i < this.linkIds.length; i++) {
                    // Example id 0xB005: layer 11 and index 5, an obstacle that becomes
                    // lockedTarget for the gate.
                    int id = this.linkIds[i] & 0xFFFF;
                    int idx = id & 0xFFF;
                    int layer = id >> 12;
                    switch (layer) {
                        case 11:
                            this.lockedTarget = (Obstacle) GameCanvas.scene.layers[layer][idx];
                            break;
                    }
                }
            }
        }
    }

    private void awaitGate(int dt) {
        Camera cam = GameCanvas.scene.camera;
        cam.follow(this, false);
        if (this.lockedTarget != null) {
            this.direction = this.directionFor(
                    this.lockedTarget.x - this.x,
                    this.lockedTarget.y - this.y);
        }
        // The sequence waits until the camera, which follow moves, is centred exactly on the
        // creep: translateX must equal x minus half the view width.
        if (cam.translateX == this.x - (cam.viewWidth >> 1) &&
                cam.translateY == this.y - (cam.viewHeight >> 1)) {
            if (this.path == null || this.pathIndex != this.path.count - 1) {
                this.animate(this.type.idleAnim + this.getAnimBase(), dt);
                if (this.stateElapsed == 0) {
                    this.trail.startTrail(this.x - 17, this.y + this.type.highY);
                }
                this.stateElapsed += dt;
                this.trail.updateTrail((short) 2, dt);
            }
            if (this.trail.elapsed >= 600 || this.path != null && this.pathIndex == this.path.count - 1) {
                // Each tick the creep pushes the obstacle to state 2 and stays here until the
                // obstacle reports state 1. Only then does emerge start.
                if (this.lockedTarget != null && this.lockedTarget.state != 1) {
                    this.lockedTarget.state = 2;
                    return;
                }
                this.stateElapsed = 0;
                this.state = 22;
            }
        }
    }

    private void emerge(int dt) {
        Camera cam = GameCanvas.scene.camera;
        cam.follow(this, false);
        this.animate(this.type.idleAnim + this.getAnimBase(), dt);
        if (this.stateElapsed == 0) {
            this.trail.startTrail(this.x - 17, this.y + this.type.highY);
        }
        this.stateElapsed += dt;
        this.trail.updateTrail((short) 2, dt);
        // After the effect the creep releases its links, goes to state 1 and copies its health to
        // every kind 21 creep, whatever its own kind.
        if (this.trail.elapsed >= 600) {
            this.releaseLinked();
            this.state = 1;
            this.notifyType((byte) 21);
        }
    }

    /**
     * Checks the player in two bands. Below meleeRange it engages by kind. Otherwise it needs
     * sightRange, screen presence (or the force flag, or player state 26), no marker and canReach.
     * True tells the caller to stop checking.
     */
    private boolean tryAcquirePlayer(boolean forceCheck) {
        // Once an engagement clears awaitingRelease, the player is ignored until reset re-arms it.
        if (!this.awaitingRelease) {
            return false;
        }
        PlayerEntity p = GameCanvas.scene.player;
        // An inactive player, or one in state 28, is not taken here.
        if (!p.active || p.state == 28) {
            return false;
        }
        // A frozen player can only be taken by a creep holding a slot.
        if (p.frozen && this.slot < 0) {
            return false;
        }
        int dx = p.x - this.x;
        int dy = p.y - this.y;
        int dist = Character.abs(dx) >= Character.abs(dy) ? Character.abs(dx) : Character.abs(dy);
        // Kind 1 ignores the player while pulling or stunned (states 8 to 10).
        if ((this.state == 8 || this.state == 9 || this.state == 10) && this.type.kind == 1) {
            return false;
        }
        // Melee branch: the distance on the larger axis is below meleeRange.
        if (dist < this.type.meleeRange) {
            switch (this.type.kind) {
                case 0: case 8: case 14:
                    if (this.slot < 0) {
                        return false;
                    }
                    if (p.searchEnabled) {
                        this.alerted = true;
                    }
                    if (this.state != 7) {
                        // stats[3] counts new engagements, so it is not raised when the creep is
                        // already in state 7.
                        GameCanvas.scene.stats[3]++;
                    }
                    this.state = 7;
                    // Starting at chaseTime shortens engage's look phase to one tick.
                    this.stateTime = this.type.chaseTime;
                    this.direction = this.directionFor(dx, dy);
                    this.playAnim(this.type.idleAnim + this.getAnimBase());
                    this.target = p;
                    if (p.showingMarker) {
                        p.showingMarker = false;
                    }
                    break;
                case 1: case 7:
                    if (!p.searchEnabled && this.slot < 0) {
                        return false;
                    }
                    if (p.searchEnabled) {
                        this.alerted = true;
                    }
                    if (this.state != 7) {
                        GameCanvas.scene.stats[3]++;
                    }
                    this.state = 7;
                    this.stateTime = this.type.chaseTime;
                    this.direction = this.directionFor(dx, dy);
                    this.playAnim(this.type.idleAnim + this.getAnimBase());
                    this.target = p;
                    if (p.showingMarker) {
                        p.showingMarker = false;
                    }
                    break;
                // These kinds switch to pursue and keep the player as target but report false, so
                // callers go on to their other checks, which may replace the target.
                case 2: case 3: case 4: case 12: case 20:
                case 21:
                    if (!p.searchEnabled && this.slot < 0) {
                        return false;
                    }
                    if (this.state != 15) {
                        this.state = 15;
                        this.stateTime = this.type.chaseTime;
                    }
                    this.target = p;
                    return false;
                // These kinds engage only with a slot; awaitingRelease is already known to be true
                // here.
                case 5: case 6: case 9: case 13: case 15:
                case 16: case 17: case 18: case 19: case 22:
                case 23: case 24:
                    if (this.slot >= 0 && this.awaitingRelease) {
                        this.state = 7;
                        this.playAnim(this.type.idleAnim + this.getAnimBase());
                        this.target = p;
                        break;
                    }
                    return false;
                case 11:
                    return false;
                // Kinds not listed, such as 10, report success without changing state or target.
                default:
                    break;
            }
            return true;
        }
        // Outside melee range, states 8 to 10 block acquisition for every kind.
        if (this.state == 8 || this.state == 9 || this.state == 10) {
            return false;
        }
        if (p.showingMarker) {
            return false;
        }
        // The player must be within sightRange on the larger axis, and the creep on screen, forced
        // by the caller, or facing a player in state 26.
        if (!(dist < this.type.sightRange &&
                (this.onScreen || forceCheck || p.state == 26))) {
            return false;
        }
        if (!this.canReach(p)) {
            return false;
        }
        dx = p.x - this.x;
        dy = p.y - this.y;
        switch (this.type.kind) {
            case 0: case 8: case 14:
                if (this.slot < 0) {
                    return false;
                }
                if (p.searchEnabled) {
                    this.alerted = true;
                }
                // The player's inRange flag must also be set; alerted is raised even when it is
                // not.
                if (!p.inRange) {
                    return false;
                }
                if (this.state != 7) {
                    GameCanvas.scene.stats[3]++;
                }
                this.state = 7;
                // Starting at 0 gives engage's full look phase.
                this.stateTime = 0;
                this.direction = this.directionFor(dx, dy);
                this.playAnim(this.type.idleAnim + this.getAnimBase());
                break;
            case 1: case 7:
                if (!p.searchEnabled && this.slot < 0) {
                    return false;
                }
                if (p.searchEnabled) {
                    this.alerted = true;
                }
                if (!p.inRange) {
                    return false;
                }
                if (this.state != 7) {
                    GameCanvas.scene.stats[3]++;
                }
                this.state = 7;
                this.stateTime = 0;
                this.direction = this.directionFor(dx, dy);
                this.playAnim(this.type.idleAnim + this.getAnimBase());
                break;
            case 2: case 3: case 4: case 12: case 20:
            case 21:
                if (!p.searchEnabled && this.slot < 0) {
                    return false;
                }
                if (this.state != 15) {
                    this.state = 15;
                    this.stateTime = this.type.chaseTime;
                }
                break;
            // Kinds not listed report success without changing state or target.
            default:
                return true;
        }
        this.target = p;
        return true;
    }

    /**
     * Only acts while the player is in state 25 and the grapple is alive, and only for creeps
     * without a slot.
     */
    private boolean tryAcquireGrapple() {
        PlayerEntity p = GameCanvas.scene.player;
        if (p.state != 25) {
            return false;
        }
        if (this.slot >= 0) {
            return false;
        }
        Grapple grapple = p.grapple;
        if (grapple.health <= 0) {
            return false;
        }
        int dx = grapple.x - this.x;
        int dy = grapple.y - this.y;
        int dist = Character.abs(dx) >= Character.abs(dy) ? Character.abs(dx) : Character.abs(dy);
        // A second distance, to a point HOVER below the grapple, so a creep near either the
        // grapple or its lower body counts as within melee range.
        short distAlt = (short)(Character.abs(dx) >= Character.abs(dy + Grapple.HOVER) ? Character.abs(dx) : Character.abs(dy + Grapple.HOVER));
        if (dist >= this.type.meleeRange && distAlt >= this.type.meleeRange) {
            if (dist < this.type.sightRange && this.onScreen) {
                boolean reachable = this.canReach(grapple);
                // For these kinds, damageAt must exceed 7 at the grapple's cell, or at its
                // lower-body cell after the retry, before they engage.
                int cellDmg = GameCanvas.scene.damageAt(grapple.x, grapple.y);
                if (!reachable) {
                    // retry with the grapple's lower body
                    grapple.y += Grapple.HOVER;
                    reachable = this.canReach(grapple);
                    cellDmg = GameCanvas.scene.damageAt(grapple.x, grapple.y);
                    grapple.y -= Grapple.HOVER;
                }
                if (reachable) {
                    switch (this.type.kind) {
                        case 0: case 1: case 7: case 8: case 14:
                            this.alerted = true;
                            // alerted stays set even when the damage check fails.
                            if (cellDmg <= 7) {
                                return false;
                            }
                            this.state = 7;
                            this.stateTime = this.type.chaseTime;
                            this.target = grapple;
                            this.direction = this.directionFor(dx, dy);
                            this.playAnim(this.type.idleAnim + this.getAnimBase());
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }
            return false;
        }
        // Melee range: these kinds engage at once. Every other kind also returns true, which makes
        // the caller stop without a state change.
        switch (this.type.kind) {
            case 0: case 1: case 7: case 8: case 14:
                this.alerted = true;
                this.state = 7;
                this.stateTime = this.type.chaseTime;
                this.target = grapple;
                this.direction = this.directionFor(dx, dy);
                this.playAnim(this.type.idleAnim + this.getAnimBase());
                break;
        }
        return true;
    }

    /**
     * Two groups hunt each other. Kinds 2, 3, 4, 12, 20 and 21 look for the other group within
     * half of sightRange, and the other group looks back within the full sightRange. A candidate
     * must not be in state 1, must be alive and must have a clear line.
     */
    private boolean tryAcquireRival() {
        PlayerEntity p = GameCanvas.scene.player;
        short layerSize = GameCanvas.scene.layerSizes[1];
        Creep nearest = null;
        // Sentinel above any expected distance; it stays in place when no candidate is found.
        int minDist = 999999;
        switch (this.type.kind) {
            case 2: case 3: case 4: case 12: case 20:
            case 21:
                for (int i = 0; i < layerSize; i++) {
                    Creep other = (Creep) GameCanvas.scene.layers[1][i];
                    switch (other.type.kind) {
                        case 5: case 6: case 9: case 13: case 15:
                        case 16: case 17: case 18: case 19: case 22:
                        case 23: case 24: {
                            int dist;
                            if (other.state != 1 && other.health > 0
                                    && (dist = Character.distance(Character.abs(other.x - this.x), Character.abs(other.y - this.y))) <= this.type.sightRange >> 1
                                    && GameCanvas.scene.isFree(other.x, other.y, this.x, this.y, (byte) 0)
                                    && dist < minDist) {
                                minDist = dist;
                                nearest = other;
                            }
                            break;
                        }
                    }
                }
                // A living target is kept unless it has left sightRange, lost its clear line, or a
                // nearer candidate exists. Example: a target at 90 and a candidate at 60 switches.
                // With no candidate, minDist stays 999999, so a visible target is kept and a lost
                // one becomes null.
                if (this.target != null && this.target.health > 0) {
                    int dist;
                    if ((dist = Character.distance(Character.abs(this.target.x - this.x), Character.abs(this.target.y - this.y))) > this.type.sightRange ||
                            !GameCanvas.scene.isFree(this.target.x, this.target.y, this.x, this.y, (byte) 0)) {
                        this.target = nearest;
                    } else if (dist > minDist) {
                        this.target = nearest;
                    }
                } else {
                    this.target = nearest;
                }
                // This group reports true for any remaining target, the player included, but only
                // enters pursue for a target that is not the player.
                if (this.target != null) {
                    if (this.state != 15 && this.target != p) {
                        this.state = 15;
                        this.stateTime = this.type.chaseTime;
                    }
                    return true;
                }
                break;
            case 5: case 6: case 9: case 13: case 15:
            case 16: case 17: case 18: case 19: case 22:
            case 23: case 24:
                for (int i = 0; i < layerSize; i++) {
                    Creep other = (Creep) GameCanvas.scene.layers[1][i];
                    switch (other.type.kind) {
                        case 2: case 3: case 4: case 12: case 20:
                        case 21: {
                            int dist;
                            if (other.state != 1 && other.health > 0
                                    && (dist = Character.distance(Character.abs(other.x - this.x), Character.abs(other.y - this.y))) <= this.type.sightRange
                                    && GameCanvas.scene.isFree(other.x, other.y, this.x, this.y, (byte) 0)
                                    && dist < minDist) {
                                minDist = dist;
                                nearest = other;
                            }
                            break;
                        }
                    }
                }
                if (this.target != null && this.target.health > 0) {
                    int dist;
                    if ((dist = Character.distance(Character.abs(this.target.x - this.x), Character.abs(this.target.y - this.y))) > this.type.sightRange ||
                            !GameCanvas.scene.isFree(this.target.x, this.target.y, this.x, this.y, (byte) 0)) {
                        this.target = nearest;
                    } else if (dist > minDist) {
                        this.target = nearest;
                    }
                } else {
                    this.target = nearest;
                }
                // This group reports true only for a target that is not the player.
                if (this.target != null && this.target != p) {
                    if (this.state != 15) {
                        this.state = 15;
                        this.stateTime = this.type.chaseTime;
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Types with ignoresBlocking reach everything. Of the rest, only kinds 0, 1, 7, 8 and 14 test
     * anything; every other kind reaches everything.
     */
    private boolean canReach(Entity other) {
        int inFront = 0;
        if (this.type.ignoresBlocking) {
            return true;
        }
        switch (this.type.kind) {
            case 0: case 1: case 7: case 8: case 14:
                int dx = other.x - this.x;
                int dy = other.y - this.y;
                // only targets in front of the facing direction are visible
                switch (this.direction) {
                    // Facing 0 needs dx ≥ 0, facing 1 dx ≤ 0, facing 2 dy ≤ 0 and facing 3 dy ≥ 0.
                    // On a boundary, such as dx 0, both horizontal facings count.
                    case 0:
                        if (dx >= 0) inFront = 1;
                        break;
                    case 1:
                        if (dx <= 0) inFront = 1;
                        break;
                    case 2:
                        if (dy <= 0) inFront = 1;
                        break;
                    case 3:
                        if (dy >= 0) inFront = 1;
                        break;
                }
                if (inFront != 0) {
                    Rect bounds = new Rect();
                    other.getBounds(bounds);
                    // For the grapple, the test starts from the centre of its bounds shifted 56
                    // units down, matching the lower-body retry in tryAcquireGrapple.
                    if (other == GameCanvas.scene.player.grapple) {
                        bounds.top += Grapple.HOVER;
                        bounds.bottom += Grapple.HOVER;
                        return GameCanvas.scene.isFree(
                                bounds.left + bounds.right >> 1,
                                bounds.top + bounds.bottom >> 1,
                                this.x, this.y, (byte) 0);
                    }
                    return GameCanvas.scene.isFree(other.x, other.y, this.x, this.y, (byte) 0);
                }
                return false;
        }
        return true;
    }

    /**
     * Kinds 0, 5, 9, 11, 13, 17, 18, 19 and 22 to 24 stay in idle; every other kind, listed or
     * not, returns to patrol.
     */
    private boolean resumesPatrol() {
        switch (this.type.kind) {
            case 0: case 5: case 9: case 11: case 13:
            case 17: case 18: case 19: case 22: case 23:
            case 24:
                return false;
            case 1: case 6: case 7: case 8: case 15:
            case 16:
                return true;
            default:
                return true;
        }
    }

    /**
     * Distance is measured on the larger axis, and the line to the target must be clear. The
     * listed kinds lose range once GameCanvas.frameCount is above 512; kinds 0, 1, 7, 8, 10, 11
     * and 14 are unaffected.
     */
    private boolean isTargetInRange() {
        if (this.target != null && this.target.health > 0) {
            int dx = this.target.x - this.x;
            int dy = this.target.y - this.y;
            int dist = Character.abs(dx) >= Character.abs(dy) ? Character.abs(dx) : Character.abs(dy);
            boolean inRange = false;
            if (dist <= this.type.sightRange) {
                inRange = GameCanvas.scene.isFree(this.target.x, this.target.y, this.x, this.y, (byte) 0);
            }
            switch (this.type.kind) {
                case 2: case 3: case 4: case 5: case 6:
                case 9: case 12: case 13: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21:
                case 22: case 23: case 24:
                    if (inRange && GameCanvas.frameCount > 512) {
                        inRange = false;
                    }
                    break;
            }
            return inRange;
        }
        return false;
    }

    /**
     * Returns true when the creep walked this tick or turned onto the next segment. It returns
     * false with no route, while the creep waits at a waypoint, or when the next segment has zero
     * length.
     */
    private boolean advanceOnPath(int dt) {
        if (this.path == null) {
            // Without a route the creep takes its spawn facing, except in pursue, where it keeps
            // facing the target.
            if (this.state != 15) {
                this.direction = this.initialDirection;
            }
            return false;
        }
        boolean moved = false;
        // First call: the segment runs from point 0 to point 0, so segmentLength is 0 and the
        // arrival branch below runs on this tick, snapping the creep onto point 0 from wherever it
        // stood.
        if (this.pathIndex == -1) {
            this.pathIndex = 0;
            this.prevPathIndex = 0;
            moved = true;
        }
        Point cur = this.path.points[this.pathIndex];
        Point prev = this.path.points[this.prevPathIndex];
        if (moved) {
            this.dirX = (short)(cur.x - this.x);
            this.dirY = (short)(cur.y - this.y);
            moved = false;
            this.computeStep(prev, cur);
        }
        this.direction = this.directionFor(this.dirX, this.dirY);
        // On arrival the creep snaps to the waypoint and resyncs its fixed-point position, because
        // computeStepMove only sets x and y.
        if (this.computeStepMove(prev, cur, this.speed, dt)) {
            this.x = cur.x;
            this.y = cur.y;
            this.fixedX = this.x << 6;
            this.fixedY = this.y << 6;
            // With timing data, the creep takes the waypoint's stored facing and waits until
            // attackTime reaches that waypoint's delay. Without it, the wait uses waitTime and
            // applies only at the first and last waypoints.
            if (this.pathTiming != null) {
                this.direction = this.pathTiming.dirs[this.pathIndex];
                if (this.attackTime < this.pathTiming.delays[this.pathIndex]) {
                    return false;
                }
            } else if (this.attackTime < this.waitTime && (this.pathIndex == 0 || this.pathIndex == this.path.count - 1)) {
                return false;
            }
            // The next step is computed from the creep's actual position, so the new step vector
            // starts where it stands.
            this.nextPathIndex();
            Point next = this.path.points[this.pathIndex];
            Point from = this.path.points[this.prevPathIndex];
            this.dirX = (short)(next.x - this.x);
            this.dirY = (short)(next.y - this.y);
            this.computeStep(from, next);
            this.direction = this.directionFor(this.dirX, this.dirY);
            if (this.dirX == 0 && this.dirY == 0) {
                return moved;
            }
        }
        moved = true;
        return moved;
    }

    /**
     * Returns true while the creep is still between waypoints. Mid-segment, it probes one step the
     * opposite way along the route and keeps that reversal only if it ends nearer the target on
     * the larger axis, which lets guard chase along a route.
     */
    private boolean stepAlongPath(int dt) {
        if (this.path == null) {
            return false;
        }
        boolean blocked = false;
        if (this.pathIndex == -1) {
            this.pathIndex = 0;
            this.prevPathIndex = 0;
            blocked = true;
        }
        Point cur = this.path.points[this.pathIndex];
        Point prev = this.path.points[this.prevPathIndex];
        // step is 64 whenever a step vector exists and 0 when both parts are zero, so the long
        // branch runs only when the creep has a direction.
        int step = Character.abs(this.stepX) >= Character.abs(this.stepY) ? Character.abs(this.stepX) : Character.abs(this.stepY);
        if (blocked) {
            // On the first call, kinds 0, 1, 7 and 8 aim at point 0.
            if (this.type.kind == 0 || this.type.kind == 1 || this.type.kind == 7 || this.type.kind == 8) {
                this.dirX = (short)(cur.x - this.x);
                this.dirY = (short)(cur.y - this.y);
                this.computeStep(prev, cur);
            }
            blocked = false;
        }
        this.direction = this.directionFor(this.dirX, this.dirY);
        short nextDirX = this.dirX;
        short nextDirY = this.dirY;
        if (step > 4) {
            int savedX = this.fixedX;
            int savedY = this.fixedY;
            int stuckX = this.fixedX;
            int stuckY = this.fixedY;
            // 65536 marks a gap that was not measured, so a probe that arrives or is not tried
            // never wins.
            int forwardGap = 65536;
            int reverseGap = 65536;
            // computeStepMove returning false means the creep is still short of the waypoint; the
            // gap to the target and the position reached are recorded before the probe.
            if (!this.computeStepMove(prev, cur, this.speed, dt)) {
                int dx = this.target.x - this.x;
                int dy = this.target.y - this.y;
                forwardGap = Character.abs(dx) >= Character.abs(dy) ? Character.abs(dx) : Character.abs(dy);
                stuckX = this.fixedX;
                stuckY = this.fixedY;
                blocked = true;
            }
            short savedIndex = this.pathIndex;
            short savedDirection = this.pathDirection;
            if (blocked) {
                // try the opposite way along the path and keep whichever ends closer to the target
                this.pathDirection = (short) -this.pathDirection;
                this.nextPathIndex();
                Point next = this.path.points[this.pathIndex];
                Point from = this.path.points[this.prevPathIndex];
                // The probe runs only when the reversed index differs and attackTime is 0 or above
                // moveDelay << 4, which limits how often the creep can reverse.
                if (this.pathIndex != savedIndex && (this.attackTime > this.type.moveDelay << 4 || this.attackTime == 0)) {
                    nextDirX = (short)(next.x - this.x);
                    nextDirY = (short)(next.y - this.y);
                    if (nextDirX == 0 && nextDirY == 0) {
                        this.stepX = 0;
                        this.stepY = 0;
                    } else if (Character.abs(nextDirX) >= Character.abs(nextDirY)) {
                        // Same step rule as computeStep, but measured from the creep's position:
                        // nextDirX -30 and nextDirY 10 give stepX -64 and stepY 640 / 30 = 21.
                        this.stepY = (short)((nextDirY << 6) / Character.abs(nextDirX));
                        if (nextDirX > 0) {
                            this.stepX = 64;
                        } else {
                            this.stepX = -64;
                        }
                    } else {
                        this.stepX = (short)((nextDirX << 6) / Character.abs(nextDirY));
                        if (nextDirY > 0) {
                            this.stepY = 64;
                        } else {
                            this.stepY = -64;
                        }
                    }
                    // The probe moves fixedX/fixedY on from the already advanced position; both
                    // branches below restore the position.
                    if (!this.computeStepMove(from, next, this.speed, dt)) {
                        int dx = this.target.x - this.x;
                        int dy = this.target.y - this.y;
                        reverseGap = Character.abs(dx) >= Character.abs(dy) ? Character.abs(dx) : Character.abs(dy);
                    }
                    this.attackTime = 0;
                }
                // Reversal wins: the new segment is kept, but the creep returns to where it stood
                // before this tick, so it turns without moving.
                if (reverseGap < forwardGap) {
                    this.dirX = nextDirX;
                    this.dirY = nextDirY;
                    this.computeStep(from, next);
                    this.fixedX = savedX;
                    this.fixedY = savedY;
                    this.x = (short)(this.fixedX >> 6);
                    this.y = (short)(this.fixedY >> 6);
                    blocked = false;
                } else {
                    // Forward wins: pathIndex and pathDirection are restored, prevPathIndex stays
                    // on the probed index, and the step is rebuilt toward the original waypoint
                    // from the current position.
                    this.prevPathIndex = this.pathIndex;
                    this.pathIndex = savedIndex;
                    this.pathDirection = savedDirection;
                    Point back = this.path.points[this.pathIndex];
                    short backX = (short)(back.x - this.x);
                    short backY = (short)(back.y - this.y);
                    if (backX == 0 && backY == 0) {
                        this.stepX = 0;
                        this.stepY = 0;
                    } else if (Character.abs(backX) >= Character.abs(backY)) {
                        this.stepY = (short)((backY << 6) / Character.abs(backX));
                        if (backX > 0) {
                            this.stepX = 64;
                        } else {
                            this.stepX = -64;
                        }
                    } else {
                        this.stepX = (short)((backX << 6) / Character.abs(backY));
                        if (backY > 0) {
                            this.stepY = 64;
                        } else {
                            this.stepY = -64;
                        }
                    }
                    // blocked is still true here, so the creep keeps the position reached by the
                    // forward step.
                    if (blocked) {
                        this.fixedX = stuckX;
                        this.fixedY = stuckY;
                    } else {
                        this.fixedX = savedX;
                        this.fixedY = savedY;
                    }
                    this.x = (short)(this.fixedX >> 6);
                    this.y = (short)(this.fixedY >> 6);
                }
            } else {
                // Arrived: the creep snaps to the waypoint, resyncs fixed point and advances; the
                // listed kinds also aim at the next waypoint at once.
                this.x = cur.x;
                this.y = cur.y;
                this.fixedX = this.x << 6;
                this.fixedY = this.y << 6;
                this.nextPathIndex();
                if (this.type.kind == 0 || this.type.kind == 1 || this.type.kind == 7 || this.type.kind == 8 || this.type.kind == 14) {
                    Point next = this.path.points[this.pathIndex];
                    Point from = this.path.points[this.prevPathIndex];
                    this.dirX = (short)(next.x - this.x);
                    this.dirY = (short)(next.y - this.y);
                    this.computeStep(from, next);
                }
            }
        } else {
            // No step vector: the creep is placed on the waypoint and advances, which turns a
            // zero-length start into the first real segment.
            this.x = cur.x;
            this.y = cur.y;
            this.fixedX = this.x << 6;
            this.fixedY = this.y << 6;
            this.nextPathIndex();
            if (this.type.kind == 0 || this.type.kind == 1 || this.type.kind == 7 || this.type.kind == 8 || this.type.kind == 14) {
                Point next = this.path.points[this.pathIndex];
                Point from = this.path.points[this.prevPathIndex];
                this.dirX = (short)(next.x - this.x);
                this.dirY = (short)(next.y - this.y);
                this.computeStep(from, next);
            }
        }
        return blocked;
    }

    /**
     * Returns true only when a relocation found a waypoint clear of the player. In any state but 5
     * it starts a hop instead: state 19, a move of one waypoint along the route, and a return of
     * false.
     */
    private boolean chooseNextWaypoint(boolean relocate) {
        if (this.path == null) {
            return false;
        }
        // No hop until attackTime reaches moveDelay; patrol zeroes attackTime after a hop, and so
        // does the relocation branch.
        if (this.attackTime < this.type.moveDelay) {
            return false;
        }
        int tries = 0;
        if (this.pathIndex == -1) {
            this.pathIndex = 0;
        }
        this.direction = this.directionFor(this.dirX, this.dirY);
        PlayerEntity p = GameCanvas.scene.player;
        // New hops start only while GameCanvas.frameCount is at most 255. The relocation that ends
        // a charge (state 5) is not limited.
        if (GameCanvas.frameCount > 255 && this.state != 5 && this.state != 19) {
            return false;
        }
        boolean found;
        if (this.state == 5) {
            found = true;
            this.attackTime = 0;
        } else {
            found = false;
            // charge runs the effect in this state, then sets state 5 and calls back here to
            // relocate.
            this.state = 19;
            this.stateElapsed = 0;
        }
        if (found) {
            if (relocate) {
                // jump to a waypoint that is out of the player's box and not the current spot; after
                // one round of the path with none, it stays on the point the round began from
                this.pathIndex = (short)(GameCanvas.frameCount % this.path.count);
                found = false;
                short startX = this.x;
                short startY = this.y;
                // Example: count 4, pathDirection 1 and frameCount 10 start at index 2 and try
                // indices 3, 0, 1 and 2 in turn.
                while (!found && tries++ < this.path.count) {
                    this.pathIndex += this.pathDirection;
                    if (this.pathIndex < 0) {
                        this.pathIndex = (short)(this.path.count - 1);
                    }
                    if (this.pathIndex >= this.path.count) {
                        this.pathIndex = 0;
                    }
                    Point pt = this.path.points[this.pathIndex];
                    this.x = pt.x;
                    this.y = pt.y;
                    this.dirX = (short)(pt.x - p.x);
                    this.dirY = (short)(pt.y - p.y);
                    // A candidate is rejected when intersects reports overlap with the player's
                    // box from its type offsets, or when it is the spot the creep started from.
                    if (!this.intersects(p.x + p.type.lowX, p.y + p.type.lowY,
                            p.x + p.type.highX, p.y + p.type.highY) && (this.x != startX || this.y != startY)) {
                        found = true;
                        continue;
                    }
                    found = false;
                }
            }
        } else {
            // Hop: the creep moves straight onto the next waypoint, wrapping at the ends;
            // dirX/dirY hold the vector from the player and set the facing on the next call.
            this.pathIndex += this.pathDirection;
            if (this.pathIndex < 0) {
                this.pathIndex = (short)(this.path.count - 1);
            } else if (this.pathIndex >= this.path.count) {
                this.pathIndex = 0;
            }
            Point pt = this.path.points[this.pathIndex];
            this.x = pt.x;
            this.y = pt.y;
            this.dirX = (short)(pt.x - p.x);
            this.dirY = (short)(pt.y - p.y);
        }
        return found;
    }

    /**
     * Advances by pathDirection and fixes the ends. With loopPath the route bounces: for count 4
     * the indices run 0,1,2,3,2,1,0,1. A closed route wraps to the other end, and an open one
     * stops at its end with prevPathIndex equal to pathIndex.
     */
    private void nextPathIndex() {
        this.prevPathIndex = this.pathIndex;
        this.pathIndex += this.pathDirection;
        if (this.pathIndex < 0) {
            if (this.loopPath) {
                this.pathIndex = 1;
                this.prevPathIndex = 0;
                this.pathDirection = 1;
            } else if (this.path.closed) {
                this.pathIndex = (short)(this.path.count - 1);
                this.prevPathIndex = 0;
            } else {
                this.pathIndex = 0;
                this.prevPathIndex = 0;
            }
        }
        if (this.pathIndex >= this.path.count) {
            if (this.loopPath) {
                this.pathIndex = (short)(this.path.count - 2);
                this.prevPathIndex = (short)(this.path.count - 1);
                this.pathDirection = -1;
                return;
            }
            if (this.path.closed) {
                this.pathIndex = 0;
                this.prevPathIndex = (short)(this.path.count - 1);
                return;
            }
            // Both indices on the last point give a zero-length segment, so the creep stays there.
            this.pathIndex = (short)(this.path.count - 1);
            this.prevPathIndex = (short)(this.path.count - 1);
        }
    }

    /**
     * Nothing is drawn in states 1, 3 and 18. The clip is saved first because the obstacle case
     * narrows it, and it is restored at the end.
     */
    public final void draw(Camera cam) {
        if (this.state != 1 && this.state != 3 && this.state != 18) {
            int clipX = GameCanvas.graphics.getClipX();
            int clipY = GameCanvas.graphics.getClipY();
            int clipWidth = GameCanvas.graphics.getClipWidth();
            int clipHeight = GameCanvas.graphics.getClipHeight();
            // While seeking or waiting at an obstacle, the clip origin moves 4 units inside the
            // obstacle's top-left corner in screen space, which hides the part of the creep above
            // or left of that point.
            if (this.lockedTarget != null && (this.state == 13 || this.state == 14)) {
                Rect r = new Rect();
                this.lockedTarget.fillBounds(r);
                r.left -= cam.translateX;
                r.top -= cam.translateY;
                r.left += 4;
                r.top += 4;
                GameCanvas.graphics.setClip(r.left, r.top, clipWidth, clipHeight);
            }
            SpriteSet sheet = this.type.source;
            Animation anim;
            // Parts of the current animation frame. Kind 11 draws them itself, and every other
            // kind defers to Entity.draw.
            int[] parts = (anim = this.type.slots[this.animIndex]).frames[this.currentFrame];
            switch (this.type.kind) {
                case 11:
                    if (sheet != null && this.animIndex != 255) {
                        // Parts are drawn from last to first. Each packs the image index in the
                        // low byte, a signed x offset in the next byte and flags in the top byte.
                        for (int i = anim.partCounts[this.currentFrame] - 1; i >= 0; i--) {
                            int part = parts[i];
                            int image = part & 0xff;
                            byte dx = (byte)(part >> 8 & 0xff);
                            int flags = part >> 24 & 0xff;
                            int px = this.x + dx;
                            Character player = GameCanvas.scene.player;
                            // The test applies only when the creep's y is greater than the
                            // player's. The player box is 16 wide and 40 tall above the player's
                            // feet.
                            if (this.y > player.y) {
                                Rect r = new Rect();
                                r.left = (short)(player.x - 8);
                                r.right = (short)(player.x + 8);
                                r.top = (short)(player.y - 40);
                                r.bottom = player.y;
                                // player standing behind: draw the see-through image instead
                                if (r.intersects(this.x - (sheet.widths[image] >> 1), this.y - 160,
                                        this.x + (sheet.widths[image] >> 1), this.y + (sheet.heights[image] - 160))) {
                                    sheet.draw(0, px, this.y - 160, flags, cam, 0);
                                    return;
                                }
                            }
                            sheet.draw(image, px, this.y - 160, flags, cam, 0);
                        }
                        break;
                    }
                    // Kind 11 with no sheet, or with animIndex 255, draws nothing and restores the
                    // clip.
                    GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    return;
                default:
                    super.draw(cam);
                    break;
            }
            // Slot marker: shown for a creep that still holds a slot and awaits release, outside
            // stand and waitForOpening, unless a hint is showing for this kind.
            if (this.slot >= 0 && this.state != 0 && this.state != 14 && this.awaitingRelease
                    && GameCanvas.hintKind != this.type.kind) {
                SpriteSet icons = GameCanvas.spriteSheets[9];
                Rect r = new Rect();
                this.fillBounds(r);
                // The icon bobs: 4 units above the bounds while blinkTimer is below 128, and 8
                // units above otherwise.
                if (GameCanvas.scene.blinkTimer < 128) {
                    icons.draw(16, this.x - (icons.widths[16] >> 1), r.top - 4 - icons.heights[16], 0, cam, 0);
                } else {
                    icons.draw(16, this.x - (icons.widths[16] >> 1), r.top - 8 - icons.heights[16], 0, cam, 0);
                }
            }
            GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Draws markers, the health bar and effects on top. Unlike draw, it still runs in state 18.
     */
    public final void drawOverlay(Camera cam) {
        if (this.state != 1 && this.state != 3) {
            Rect r = new Rect();
            switch (this.type.kind) {
                case 0: case 1: case 7: case 8: case 14:
                    // Icon 19 marks an engagement without a slot, icon 18 a shot in progress
                    // without a slot, and icon 17 the alert flag in any other case.
                    if (this.state == 7 && this.slot < 0) {
                        SpriteSet icons = GameCanvas.spriteSheets[9];
                        this.fillBounds(r);
                        icons.draw(19, this.x - (icons.widths[19] >> 1), r.top - 5 - icons.heights[19], 0, cam, false, 0);
                    } else if (this.state != 11 && this.state != 12 || this.slot >= 0) {
                        if (this.alerted) {
                            SpriteSet icons = GameCanvas.spriteSheets[9];
                            this.getBounds(r);
                            icons.draw(17, (r.left + r.right >> 1) - (icons.widths[17] >> 1), r.top - 5 - icons.heights[17], 0, cam, false, 0);
                        }
                    } else {
                        SpriteSet icons = GameCanvas.spriteSheets[9];
                        this.fillBounds(r);
                        icons.draw(18, this.x - (icons.widths[18] >> 1), r.top - 5 - icons.heights[18], 0, cam, false, 0);
                    }
                    if (GameCanvas.isHintActive() && GameCanvas.hintKind == this.type.kind) {
                        GameCanvas.drawHint(this);
                    }
                    break;
                case 2: case 3: case 4: case 5: case 6:
                case 9: case 12: case 13: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21:
                case 22: case 23: case 24:
                    // The health bar shows only for a living creep while the player is not frozen,
                    // in normal or survival mode, on none of screens 16, 17 and 21, and outside
                    // step 1 of dialog mode 2.
                    if (this.health > 0 && !GameCanvas.scene.player.frozen
                            && (GameCanvas.scene.gameMode == GameScene.MODE_NORMAL || GameCanvas.scene.gameMode == GameScene.MODE_SURVIVAL)
                            && GameCanvas.screen != 16 && GameCanvas.screen != 17 && GameCanvas.screen != 21
                            && (GameCanvas.dialogMode != 2 || GameCanvas.dialogStep != 1)) {
                        this.getBounds(r);
                        int barX = this.x - cam.translateX - 16;
                        int barY = r.top - cam.translateY - 5;
                        // 32px health bar: green full length, red over the lost part
                        GameCanvas.graphics.setColor(0, 255, 0);
                        GameCanvas.graphics.drawLine(barX, barY, barX + 32, barY);
                        GameCanvas.graphics.setColor(255, 0, 0);
                        if (this.health < this.type.maxHealth) {
                            // Example: health 30 of 40 gives 960 / 40 = 24, so red covers the last
                            // 8 pixels.
                            int filled = (this.health << 5) / this.type.maxHealth;
                            GameCanvas.graphics.drawLine(barX + filled, barY, barX + 32, barY);
                        }
                    }
                    // The relocation, charge, route, gate and emerge states draw frame 15 of
                    // sequence 1 at the trail's swinging origin while the effect runs; the death
                    // state below draws it with flag 0 instead of 2.
                    if ((this.state == 5 || this.state == 19 || this.state == 20 || this.state == 21 || this.state == 22)
                            && this.trail != null) {
                        SpriteSet effects = GameCanvas.spriteSheets[2];
                        if (this.trail.elapsed < 600 && this.trail.swingSpeed > 0) {
                            // originX, swing and originY are in 1/64 units, hence the >> 6.
                            effects.drawSequence(1, 15, (this.trail.originX + this.trail.swing >> 6) - (effects.widths[1] >> 1),
                                    (this.trail.originY >> 6) - (effects.heights[1] >> 1), 2, cam);
                        }
                    }
                    if (this.state == 17 && this.trail != null) {
                        SpriteSet effects = GameCanvas.spriteSheets[2];
                        if (this.trail.elapsed < 600 && this.trail.swingSpeed > 0) {
                            effects.drawSequence(1, 15, (this.trail.originX + this.trail.swing >> 6) - (effects.widths[1] >> 1),
                                    (this.trail.originY >> 6) - (effects.heights[1] >> 1), 0, cam);
                        }
                    }
                    // The trail's own particles are drawn in every state once the trail exists.
                    if (this.trail != null) {
                        this.trail.draw(cam);
                    }
                    if (GameCanvas.isHintActive() && GameCanvas.hintKind == this.type.kind) {
                        GameCanvas.drawHint(this);
                    }
                    break;
                default:
                    break;
            }
            // Attack effect at the launch offset, shown after the throw animation ends. The flag
            // passed depends on the projectile stats kind, and kinds 1, 7 and unlisted ones draw
            // nothing.
            if ((this.state == 8 || this.state == 12) && this.isAnimationFinished()) {
                SpriteSet effects = GameCanvas.spriteSheets[2];
                switch (GameCanvas.statsFor(this.attackType).kind) {
                    case 0:
                        effects.drawSequence(0, this.frame, this.x + this.offsetX - effects.widths[0], this.y + this.offsetY - effects.heights[0], 0, cam);
                        return;
                    case 2:
                        effects.drawSequence(0, this.frame, this.x + this.offsetX - effects.widths[0], this.y + this.offsetY - effects.heights[0], 0, cam);
                        return;
                    case 3:
                        effects.drawSequence(0, this.frame, this.x + this.offsetX - effects.widths[0], this.y + this.offsetY - effects.heights[0], 3, cam);
                        return;
                    case 4:
                        effects.drawSequence(0, this.frame, this.x + this.offsetX - effects.widths[0], this.y + this.offsetY - effects.heights[0], 2, cam);
                        return;
                    case 5:
                        effects.drawSequence(0, this.frame, this.x + this.offsetX - effects.widths[0], this.y + this.offsetY - effects.heights[0], 2, cam);
                        return;
                    case 6:
                    case 8:
                        effects.drawSequence(0, this.frame, this.x + this.offsetX - effects.widths[0], this.y + this.offsetY - effects.heights[0], 4, cam);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
    }

    /**
     * Reads the stored record in this fixed order: type, state, loopPath, waitTime, speed, slot,
     * queuedShots. The order must match the writer's, and initialState keeps the loaded state for
     * reset.
     */
    public final void load() {
        this.type = GameCanvas.getInfo(1, GameCanvas.readByte());
        this.state = GameCanvas.readByte();
        this.initialState = this.state;
        this.loopPath = GameCanvas.readBoolean();
        this.waitTime = GameCanvas.readShort();
        this.speed = GameCanvas.readByte();
        this.slot = GameCanvas.readShort();
        this.queuedShots = GameCanvas.readByte();
        switch (this.type.kind) {
            case 2: case 3: case 4: case 12: case 19:
            case 20: case 21:
                // Only these kinds get a ParticleSystem. Every state that dereferences trail
                // (5, 17 for these kinds, and 19 to 22) must be reachable only by them.
                this.trail = new ParticleSystem();
                break;
            default:
                break;
        }
    }

    /**
     * Among kinds 0 to 24, only 1 and 7 search. They take the nearest targetable entity in group 3
     * that has health exactly 1, lies within half of sightRange, is reachable and stands on a cell
     * whose damageAt exceeds 7.
     */
    private boolean findInterceptTarget() {
        int minDist = 999999;
        Entity best = null;
        Entity[] pool = GameScene.groups[3];
        switch (this.type.kind) {
            case 0: case 2: case 3: case 4: case 5:
            case 6: case 8: case 9: case 10: case 11:
            case 12: case 13: case 14: case 15: case 16:
            case 17: case 18: case 19: case 20: case 21:
            case 22: case 23: case 24:
                return false;
            default:
                for (int i = 0; i < GameScene.SLOTS_PER_GROUP; i++) {
                    Entity e = pool[i];
                    int d;
                    if (e.targetable && e.health == 1
                            && (d = Character.distance(Character.abs(e.x - this.x), Character.abs(e.y - this.y))) <= this.type.sightRange >> 1
                            && this.canReach(e)
                            && GameCanvas.scene.damageAt(e.x, e.y) > 7
                            && d < minDist) {
                        minDist = d;
                        best = e;
                    }
                }
                if (best != null) {
                    // The creep faces the entity as seen from 18 units above its own feet, the
                    // same point advanceTowardTarget pulls toward.
                    this.direction = this.directionFor(best.x - this.x, best.y - (this.y - 18));
                    this.pendingTarget = best;
                    // Health 0 marks the entity as taken, so other searches, which need health 1,
                    // skip it; returnToSlot sets it back to 1 later.
                    this.pendingTarget.health = 0;
                    this.state = 8;
                    // The pull position starts at the entity, in 1/64 units.
                    this.trailX = this.pendingTarget.x << 6;
                    this.trailY = this.pendingTarget.y << 6;
                    this.frame = 3;
                    return true;
                }
                return false;
        }
    }

    /**
     * The first layer 11 obstacle that is not open and whose bounds overlap the creep's type box
     * becomes lockedTarget; on a miss, lockedTarget keeps its old value.
     */
    private boolean findBlockingUnit() {
        GameScene scene = GameCanvas.scene;
        Character[] group = scene.layers[11];
        short groupSize = scene.layerSizes[11];
        Rect bounds = new Rect();
        Rect myBounds = new Rect();
        for (int i = 0; i < groupSize; i++) {
            Obstacle holder = (Obstacle) group[i];
            holder.fillBounds(bounds);
            // The creep's box is built from its type's low and high offsets around x and y.
            myBounds.left = (short)(this.x + this.type.lowX);
            myBounds.top = (short)(this.y + this.type.lowY);
            myBounds.right = (short)(this.x + this.type.highX);
            myBounds.bottom = (short)(this.y + this.type.highY);
            if (bounds.intersects(myBounds.left, myBounds.top, myBounds.right, myBounds.bottom) && !holder.open) {
                this.lockedTarget = holder;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves ent toward the point 18 above the creep and returns true once pendingTarget is closer
     * than 24 on the larger axis; moveToTarget passes pendingTarget as ent.
     */
    private boolean advanceTowardTarget(Entity ent, int dt) {
        int dx = this.x - this.pendingTarget.x;
        int dy = this.y - 18 - this.pendingTarget.y;
        int absDx = Character.abs(dx);
        int absDy = Character.abs(dy);
        int dist = absDx > absDy ? absDx : absDy;
        // Unit vector in 1/64 units: dx 120 and dy -30 give stepX 64 and stepY -16.
        int stepX = (dx << 6) / dist;
        int stepY = (dy << 6) / dist;
        if (dist < 24) {
            return true;
        }
        // The pull moves 6 × dt per tick: with dt 32 and stepX 64, trailX grows by 192, which is 3
        // units.
        int speed = 6 * dt;
        this.trailX += (stepX * speed) >> 6;
        this.trailY += (stepY * speed) >> 6;
        ent.x = (short)(this.trailX >> 6);
        ent.y = (short)(this.trailY >> 6);
        return false;
    }

    /**
     * Two hitbox sizes, 16 wide and 58 tall for the first group and 16 wide and 44 tall for the
     * second, both centred on x and reaching a few units below y. Kinds not listed leave r
     * unchanged.
     */
    public final void fillBounds(Rect r) {
        switch (this.type.kind) {
            case 0: case 2: case 3: case 4: case 8:
            case 10: case 12: case 14: case 19: case 20:
            case 21: case 22: case 23: case 24:
                r.left = (short)(this.x - 8);
                r.top = (short)(this.y - 56);
                r.right = (short)(this.x + 8);
                r.bottom = (short)(this.y + 2);
                break;
            case 1: case 5: case 6: case 7: case 9:
            case 11: case 13: case 15: case 16: case 17:
            case 18:
                r.left = (short)(this.x - 8);
                r.top = (short)(this.y - 40);
                r.right = (short)(this.x + 8);
                r.bottom = (short)(this.y + 4);
                break;
        }
    }

    /**
     * Compares the creep's box from fillBounds with the camera view, both in world units.
     */
    private boolean isOnScreen() {
        Camera cam = GameCanvas.scene.camera;
        Rect bounds = new Rect();
        this.fillBounds(bounds);
        if (bounds.intersects(
                cam.translateX, cam.translateY,
                cam.translateX + cam.viewWidth,
                cam.translateY + cam.viewHeight)) {
            return true;
        }
        return false;
    }

    /**
     * Static: sets every prop in the scene's nearby list with lockCount 0 to state 3.
     */
    private static void relightNearby() {
        int count = GameCanvas.scene.nearbyCount;
        for (int i = 0; i < count; i++) {
            Prop light = GameScene.nearbyList[i];
            if (light.lockCount == 0) {
                light.state = 3;
            }
        }
    }

    /**
     * Puts another creep straight into guard, aimed at ent, with both timers zeroed so guard's
     * panicTime count starts fresh.
     */
    private void startHunting(Entity ent) {
        int dx = ent.x - this.x;
        int dy = ent.y - this.y;
        this.target = ent;
        this.direction = this.directionFor(dx, dy);
        this.playAnim(this.type.idleAnim + this.getAnimBase());
        this.state = 16;
        this.aimX = ent.x;
        this.aimY = ent.y;
        this.attackTime = 0;
        this.stateTime = 0;
    }

    /**
     * Recruits other layer-1 creeps of kind 1 or 7 to hunt the player. They must be within this
     * creep's sightRange on the larger axis and be in state 0, 2 or 4.
     */
    private void alertNearby() {
        int count = GameCanvas.scene.drawCount;
        for (int i = 0; i < count; i++) {
            // Only entries of the current draw list are considered, so a creep missing from it
            // this frame is not recruited.
            if (GameScene.drawList[i].layer == 1) {
                Creep c = (Creep) GameScene.drawList[i];
                if (c == this) continue;
                if (c.type.kind != 1 && c.type.kind != 7) continue;
                int dx = c.x - this.x;
                int dy = c.y - this.y;
                if (dx < 0) dx = -dx;
                if (dy < 0) dy = -dy;
                short dist = (short)(dx >= dy ? dx : dy);
                if (dist > this.type.sightRange) continue;
                switch (c.state) {
                    case 0: case 2: case 4:
                        c.startHunting(GameCanvas.scene.player);
                        break;
                }
            }
        }
    }

    /**
     * Restores spawn values, health and timers, re-arms player acquisition through awaitingRelease
     * and re-resolves the route; reviveCreeps calls it before setting state 5.
     */
    public final void reset() {
        this.health = this.type.maxHealth;
        // On stage 5, three kinds start weaker or stronger: with maxHealth 100, kind 15 gets 25,
        // kind 18 gets 45 and kind 9 gets 55.
        if (GameCanvas.stage == 5) {
            if (this.type.kind == 15) {
                this.health >>= 2;
            }
            if (this.type.kind == 18) {
                this.health = (this.health >> 1) - 5;
            }
            if (this.type.kind == 9) {
                this.health = (this.health >> 1) + 5;
            }
        }
        this.direction = this.initialDirection;
        this.state = this.initialState;
        this.x = this.spawnX;
        this.y = this.spawnY;
        this.playAnim(this.type.idleAnim + this.getAnimBase());
        this.attackTime = 0;
        this.pathIndex = -1;
        this.pathDirection = 1;
        this.stateTime = 0;
        this.dirX = 0;
        this.dirY = 0;
        this.pendingTarget = null;
        this.target = null;
        this.lockedTarget = null;
        this.attackType = 5;
        this.aimX = -1;
        this.aimY = -1;
        this.awaitingRelease = true;
        this.onScreen = false;
        this.alerted = false;
        this.hitCount = 0;
        // Both links are cleared first, so a creep with neither link ends up with none.
        this.path = null;
        this.pathTiming = null;
        GameScene scene = GameCanvas.scene;
        // link ids: upper 4 bits pick the layer, lower 12 bits the index
        if (this.linkIds != null) {
            for (int i = 0; i < this.linkIds.length; i++) {
                int id = this.linkIds[i] & 0xFFFF;
                int idx = id & 0xFFF;
                int layer = id >> 12;
                switch (layer) {
                    case 7:
                        this.path = (Path) scene.layers[layer][idx];
                        break;
                }
                switch (layer) {
                    case 12:
                        this.pathTiming = (PathTiming) scene.layers[layer][idx];
                        break;
                }
            }
        }
        // A linked route moves the creep from its spawn point onto its first waypoint.
        if (this.path != null) {
            Point startPt = this.path.points[0];
            this.x = startPt.x;
            this.y = startPt.y;
        }
        // Fixed point is synced last, after x and y are final.
        this.fixedX = this.x << 6;
        this.fixedY = this.y << 6;
    }

    /**
     * A creep in state 1 gets no velocity update from Entity.
     */
    public final void updateVelocity() {
        if (this.state == 1) {
            return;
        }
        super.updateVelocity();
    }

    /**
     * Subtracts dmg first. For the rival group the loss is undone outside stage 9, and the
     * resulting health is copied to every creep of the same kind, so those creeps share one value.
     */
    public final void takeDamage(short dmg) {
        this.health -= dmg;
        switch (this.type.kind) {
            case 5: case 6: case 9: case 13: case 15:
            case 16: case 17: case 18: case 22: case 23:
            case 24:
                if (GameCanvas.stage != 9) {
                    this.health += dmg;
                }
                this.notifyType((byte) this.type.kind);
                break;
            case 12: case 20: case 21:
                // Kinds 12, 20 and 21 with loopPath start walkRoute on the third hit; within this
                // class, only reset sets hitCount back to 0.
                if (this.loopPath) {
                    this.hitCount++;
                    if (this.hitCount > 2) {
                        this.state = 20;
                        this.stateElapsed = 0;
                    }
                }
                break;
        }
        // Death overrides any state set above: health 5 and dmg 8 give -3, which is clamped to 0,
        // with state 17 and a fresh stateElapsed.
        if (this.health <= 0) {
            this.health = 0;
            this.state = 17;
            this.stateElapsed = 0;
        }
    }

    /**
     * Per-kind table, by facing, of the offset from x and y where shots start. Kinds not listed
     * keep their previous offsets, which start at 0.
     */
    private void setLaunchOffset() {
        switch (this.type.kind) {
            case 5: case 9: case 17: case 18:
                switch (this.direction) {
                    case 0: offsetX = -16; offsetY = -12; break;
                    case 1: offsetX = 16; offsetY = -12; break;
                    case 2: offsetX = -16; offsetY = -12; break;
                    case 3: offsetX = -16; offsetY = -12; break;
                }
                break;
            case 10:
                switch (this.direction) {
                    case 0: offsetX = 15; offsetY = -10; break;
                    case 1: offsetX = -15; offsetY = -10; break;
                    case 2: offsetX = -20; offsetY = -36; break;
                    case 3: offsetX = 15; offsetY = -10; break;
                }
                break;
            case 19:
                switch (this.direction) {
                    case 0: offsetX = -30; offsetY = -36; break;
                    case 1: offsetX = 30; offsetY = -36; break;
                    case 2: offsetX = -30; offsetY = -36; break;
                    case 3: offsetX = -30; offsetY = -36; break;
                }
                break;
            case 20:
                switch (this.direction) {
                    case 0: offsetX = -35; offsetY = -51; break;
                    case 1: offsetX = -35; offsetY = -51; break;
                    case 2: offsetX = 35; offsetY = -51; break;
                    case 3: offsetX = -35; offsetY = -51; break;
                }
                break;
            case 0: case 2: case 3: case 4: case 8:
            case 12: case 14: case 21: case 22: case 23:
            case 24:
                switch (this.direction) {
                    case 0: offsetX = 30; offsetY = -30; break;
                    case 1: offsetX = -25; offsetY = -30; break;
                    case 2: offsetX = -5; offsetY = -41; break;
                    case 3: offsetX = 3; offsetY = -20; break;
                }
                break;
            case 1: case 6: case 7: case 13: case 15:
            case 16:
                switch (this.direction) {
                    case 0: offsetX = 24; offsetY = -27; break;
                    case 1: offsetX = -24; offsetY = -27; break;
                    case 2: offsetX = 9; offsetY = -31; break;
                    case 3: offsetX = 8; offsetY = -20; break;
                }
                break;
        }
    }

    /**
     * A link id in layer 4 closes its Hazard and one in layer 5 releases its ColorZone; other
     * layers are ignored.
     */
    private void releaseLinked() {
        if (this.linkIds != null) {
            for (int i = 0; i < this.linkIds.length; i++) {
                int id = this.linkIds[i] & 0xFFFF;
                int idx = id & 0xFFF;
                int layer = id >> 12;
                switch (layer) {
                    case 4:
                        ((Hazard) GameCanvas.scene.layers[layer][idx]).close();
                        break;
                    case 5:
                        ((ColorZone) GameCanvas.scene.layers[layer][idx]).release();
                        break;
                }
            }
        }
    }

    /**
     * The listed kinds use an animation base of 0, and the rest take the base from Entity.
     */
    public final int getAnimBase() {
        switch (this.type.kind) {
            case 5: case 9: case 17: case 18: case 19:
            case 20: case 0: case 8: case 14: case 11:
            case 12: case 13: case 22: case 23: case 24:
                return 0;
        }
        return super.getAnimBase();
    }

    /**
     * fracSpan is the speed, and ((fracSpan << 6) * dt) >> 6 equals fracSpan × dt for non-negative
     * values. The method returns true once the Manhattan distance from 'from' reaches
     * segmentLength, snapping x and y, but not fixedX and fixedY, to 'to'. A zero direction counts
     * as arrived.
     */
    private boolean computeStepMove(Point from, Point to, int fracSpan, int dt) {
        if (this.dirX == 0 && this.dirY == 0) {
            return true;
        }
        // Example: speed 2, dt 32 and stepX 64 add 64 to fixedX, which is one unit.
        int scaledStep = ((fracSpan << 6) * dt) >> 6;
        this.fixedX += (this.stepX * scaledStep) >> 6;
        this.fixedY += (this.stepY * scaledStep) >> 6;
        this.x = (short)(this.fixedX >> 6);
        this.y = (short)(this.fixedY >> 6);
        int distX = this.x - from.x;
        distX = Character.abs(distX);
        int distY = this.y - from.y;
        distY = Character.abs(distY);
        int total = distX + distY;
        if (total >= this.segmentLength) {
            this.x = to.x;
            this.y = to.y;
            return true;
        }
        return false;
    }

    /**
     * segmentLength comes from the two waypoints, but the step direction comes from dirX/dirY,
     * which callers may set from the creep's own position. Example: dirX 40 and dirY -10 give
     * stepX 64 and stepY -640 / 40 = -16.
     */
    private void computeStep(Point from, Point to) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        this.segmentLength = Character.abs(dx) + Character.abs(dy);
        if (this.dirX == 0 && this.dirY == 0) {
            this.stepX = 0;
            this.stepY = 0;
            return;
        }
        // unit step in 1/64 units along the dominant axis
        if (Character.abs(this.dirX) >= Character.abs(this.dirY)) {
            this.stepY = (short)((this.dirY << 6) / Character.abs(this.dirX));
            if (this.dirX > 0) {
                this.stepX = 64;
            } else {
                this.stepX = -64;
            }
        } else {
            this.stepX = (short)((this.dirX << 6) / Character.abs(this.dirY));
            if (this.dirY > 0) {
                this.stepY = 64;
            } else {
                this.stepY = -64;
            }
        }
    }

    /**
     * The player's hitbox is copied to the scene in 1/64 units before the edge tests. The route is
     * a closed polygon relative to the creep, so every edge is tested, including last-to-first.
     * The first edge that clipLine accepts returns true. A route needs at least one point.
     */
    public final boolean touchesPlayer() {
        GameScene sc = GameCanvas.scene;
        PlayerEntity p = sc.player;
        sc.clipLeft = p.subX + (p.type.lowX << 6);
        sc.clipTop = p.subY + (p.type.lowY << 6);
        sc.clipRight = p.subX + (p.type.highX << 6);
        sc.clipBottom = p.subY + (p.type.highY << 6);
        int count = this.type.shape.count;
        Point[] pts = this.type.shape.points;
        // Edges from pts[i] to pts[i+1] are tested first, and the closing edge below. Points are
        // offsets in whole units, shifted into 1/64 units and added to the fixed position.
        for (int i = 0; i < count - 1; i++) {
            if (sc.clipLine(
                    this.fixedX + (pts[i].x << 6),
                    this.fixedY + (pts[i].y << 6),
                    this.fixedX + (pts[i + 1].x << 6),
                    this.fixedY + (pts[i + 1].y << 6),
                    (short) -1)) {
                return true;
            }
        }
        if (sc.clipLine(
                this.fixedX + (pts[count - 1].x << 6),
                this.fixedY + (pts[count - 1].y << 6),
                this.fixedX + (pts[0].x << 6),
                this.fixedY + (pts[0].y << 6),
                (short) -1)) {
            return true;
        }
        return false;
    }

    /**
     * Kind 0 reports facing 0 for any vector. Kinds 5, 9, 17, 18 and 19 map mostly right to 1,
     * left to 0, up to 2 and down to 3, and keep the current facing for a zero vector; other kinds
     * use Entity's mapping.
     */
    public final byte directionFor(int dx, int dy) {
        switch (this.type.kind) {
            case 0:
                return 0;
            case 5: case 9: case 17: case 18: case 19:
                if (dx == 0 && dy == 0) return this.direction;
                // Examples: (10,5) gives 1, (5,10) gives 3, (-10,5) gives 0 and (3,-8) gives 2;
                // the tie (5,5) gives 3.
                if (dx >= 0) {
                    if (dy >= 0) {
                        return dx > dy ? (byte) 1 : (byte) 3;
                    }
                    return dx >= -dy ? (byte) 1 : (byte) 2;
                }
                if (dy >= 0) {
                    return -dx >= dy ? (byte) 0 : (byte) 3;
                }
                return dx < dy ? (byte) 0 : (byte) 2;
        }
        return super.directionFor(dx, dy);
    }

    /**
     * Revives kind 2/3/4 creeps in state 18 or 1 into state 5, until activeEnemies plus the revivals
     * reaches maxActiveEnemies.
     */
    private void reviveCreeps() {
        GameScene sc = GameCanvas.scene;
        // spawned counts up from activeEnemies locally, and this method does not write
        // activeEnemies. Example: 2 active and a cap of 4 revive at most two creeps.
        int spawned = sc.activeEnemies;
        if (spawned >= sc.maxActiveEnemies) {
            return;
        }
        short groupSize = GameCanvas.scene.layerSizes[1];
        Character[] group = GameCanvas.scene.layers[1];
        for (int i = 0; i < groupSize; i++) {
            Creep c;
            // The creep that triggered the revival is skipped.
            if ((c = (Creep) group[i]) == this) continue;
            switch (c.type.kind) {
                case 2: case 3: case 4:
                    if (c.state != 18 && c.state != 1) break;
                    if (spawned >= sc.maxActiveEnemies) break;
                    // reset puts the revived creep back on its spawn point or first waypoint with
                    // full health before state 5 runs its relocation effect.
                    c.reset();
                    c.state = 5;
                    c.stateElapsed = 0;
                    spawned++;
                    break;
            }
        }
    }

    /**
     * Copies this creep's health to every layer-1 creep of the given kind, this one included when
     * the kinds match.
     */
    private void notifyType(byte kind) {
        short groupSize = GameCanvas.scene.layerSizes[1];
        Character[] group = GameCanvas.scene.layers[1];
        for (int i = 0; i < groupSize; i++) {
            Creep c = (Creep) group[i];
            if (c.type.kind == kind) {
                c.health = this.health;
            }
        }
    }
}
