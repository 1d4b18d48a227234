/**
 * Runs a player actor as an integer state machine on each call to updateState, turning directional
 * and fire input into velocities in 1/256-pixel units, then moving, clamping and hit-testing the
 * actor. Each update takes one of three modes from GameProgress flags: a win wait on state 12, a
 * scrolling mode using states 7 to 11 and baseY, or the normal mode. In normal mode, state 0 is
 * idle, 1 reads movement input, 2 is a tile-triggered dash, 3 is contact with a solid probe point,
 * 4 and 6 end with their animation, and 13 is an exit countdown. After the mode runs, shared code
 * slows the actor on hazards, rounds velocities to whole pixels, moves and clamps it, then calls
 * setPosition and finishUpdate in that order. The static speed field is rewritten from delta at
 * the start of each update and overwritten by several branches.
 */
public final class SidescrollPlayer extends SpriteActor {
    /**
     * Horizontal velocity in 1/256-pixel units, rounded to whole pixels near the end of
     * updateState; 512 moves the actor two pixels per update.
     */
    public int velocityX;
    public int velocityY;
    /**
     * Base movement speed in 1/256-pixel units, recomputed from delta at the start of every
     * updateState and overwritten by several branches; being static, it is shared by all
     * instances.
     */
    private static int speed;
    /**
     * Step by which velocities speed up and slow down in water: 192 (three quarters of a pixel)
     * while on a water cell, 0 otherwise.
     */
    private int frictionX;
    private int frictionY;

    /**
     * Starts idle in state 0 with no velocity or water friction, facing direction 1, the code
     * whose movement gives a positive velocityX.
     */
    SidescrollPlayer() {
        velocityX = 0;
        velocityY = 0;
        frictionX = 0;
        frictionY = 0;
        GameEngine.loadTile(-1, -1);
        setSheet(-1, -1);
        setAnimation(-1, true, 0);
        direction = 1;
        this.state = 0;
    }
    
    /**
     * Releases the tile taken by the constructor's matching loadTile(-1, -1) call.
     */
    public final void reset() {
        GameEngine.unloadTile(-1, -1);
    }
    
    public final void updateState(final int delta) {
        // Operator precedence makes this (delta / 24) << 8: with delta 48 the speed is 2 << 8 =
        // 512, two pixels per update; any delta below 24 gives 0 and no movement.
        SidescrollPlayer.speed = delta / 24 << 8;
        this.setAnimSpeed(3);
        // Labelled block: breaking out of it while climbing in state 3 skips the rest of the mode
        // selection but still falls through to the shared hazard, movement, clamp and attack code
        // below.
        stateUpdate:
        if (GameProgress.gameWon) {
            if (this.state == 12 && this.isAnimationDone()) {
                if (this.direction == 3 || this.direction == 0) {
                    this.setAnimation(-1, true, 0);
                }
                else {
                    this.setAnimation(-1, true, 0);
                }
                GameProgress.playSound(102);
            }
        }
        else if (GameProgress.scrolling) {
            GameProgress.centerView(this.x, this.y);
            this.velocityX = 0;
            this.velocityY = 0;
            if (this.state == 7) {
                // Example: if delta / frameDivisor is 5, the speed is (5 << 8) * 60 / 100 = 768,
                // three pixels per update, 60 percent of the unscaled rate.
                final int speed = (delta / GameProgress.frameDivisor << 8) * 60 / 100;
                if (GameEngine.getDirection() == 3) {
                    this.velocityX = -speed;
                }
                else if (GameEngine.getDirection() == 1) {
                    this.velocityX = speed;
                }
                else if (GameEngine.getDirection() == 0) {
                    this.velocityY = -speed;
                }
                else if (GameEngine.getDirection() == 2) {
                    this.velocityY = speed;
                }
                else if (GameEngine.isFirePressed()) {
                    this.setAnimation(-1, true, 0);
                    this.state = 8;
                    // baseY records where state 8 begins, so the later rise (state 10) can
                    // return exactly to this height.
                    this.baseY = this.y;
                }
            }
        }
        else {
            // The probe point is the midpoint of the actor's edge on its facing side; for a
            // 16-pixel-wide actor facing direction 1 it lies 8 pixels past x.
            int probeX = 0;
            int probeY = 0;
            if (this.direction == 0) {
                probeY = -(this.height >> 1);
            }
            else if (this.direction == 2) {
                probeY = this.height >> 1;
            }
            else if (this.direction == 3) {
                probeX = -(this.width >> 1);
            }
            else if (this.direction == 1) {
                probeX = this.width >> 1;
            }
            // The view centres on the probe point rather than on the actor's own position.
            GameProgress.centerView(this.x + probeX, this.y + probeY);
            final boolean solid = GameProgress.isSolid(this.x + probeX, this.y + probeY);
            // A solid probe point forces state 3 from any normal-mode state, overriding whatever
            // the actor was doing.
            if (solid) {
                this.state = 3;
            }
            // State 3 ends on the first update whose probe point is no longer solid, returning to
            // idle with the animation for the current facing.
            if (this.state == 3) {
                if (!solid) {
                    if (this.direction == 3) {
                        this.setAnimation(-1, true, 0);
                    }
                    else if (this.direction == 0) {
                        this.setAnimation(-1, true, 0);
                    }
                    else if (this.direction == 2) {
                        this.setAnimation(-1, true, 0);
                    }
                    else if (this.direction == 1) {
                        this.setAnimation(-1, true, 0);
                    }
                    this.state = 0;
                }
                else {
                    // While the probe stays solid the base speed doubles to (delta / 12) << 8;
                    // with delta 48 that is 1024.
                    SidescrollPlayer.speed = delta / 12 << 8;
                    // Holding up leaves state 3 for state 1, facing up, at half the normal speed:
                    // with delta 48, (2 >> 1) << 8 = 256, one pixel per update.
                    if (GameEngine.getDirection() == 0) {
                        if (this.state != 1) {
                            this.direction = 0;
                            if (this.animation != -1) {
                                this.setAnimation(-1, true, 0);
                            }
                            this.state = 1;
                        }
                        SidescrollPlayer.speed = (delta / 24 >> 1) << 8;
                        this.velocityX = 0;
                        this.velocityY = -SidescrollPlayer.speed;
                        // moving up skips the rest of this frame's state handling
                        break stateUpdate;
                    }
                    // Any other input turns the actor to face down and sets a downward velocity.
                    this.direction = 2;
                    if (this.animation != -1) {
                        this.setAnimation(-1, true, 0);
                    }
                    this.velocityX = 0;
                    // Tests the point one speed step (speed >> 8 pixels) beyond the probe: if it
                    // is open, the normal (delta / 24) << 8 rate is used, otherwise the doubled
                    // speed.
                    if (!GameProgress.isSolid(this.x + probeX, this.y + probeY + (SidescrollPlayer.speed >> 8))) {
                        this.velocityY = delta / 24 << 8;
                    }
                    else {
                        this.velocityY = SidescrollPlayer.speed;
                    }
                    // Sideways drift is half the doubled speed in pixels: speed 1024 >> 9 gives 2.
                    final int drift = SidescrollPlayer.speed >> 9;
                    if (GameEngine.getDirection() == 3) {
                        // x is shifted to test the region; when isRegionFree returns false the
                        // shift is undone, the view follows by drift if collidesWith reports a
                        // hit, and the shift is then re-applied so it sticks; when the region is
                        // free, x ends unchanged.
                        this.x -= drift;
                        if (!GameEngine.isRegionFree(3, -(this.width >> 1) + this.x, -(this.height >> 1) + this.y, this.width, this.height)) {
                            this.x += drift;
                            if (GameEngine.collidesWith(this)) {
                                GameProgress.shiftView(-drift, 0);
                            }
                            this.x -= drift;
                        }
                        else {
                            this.x += drift;
                        }
                    }
                    else if (GameEngine.getDirection() == 1) {
                        this.x += drift;
                        if (!GameEngine.isRegionFree(1, -(this.width >> 1) + this.x, -(this.height >> 1) + this.y, this.width, this.height)) {
                            this.x -= drift;
                            if (GameEngine.collidesWith(this)) {
                                GameProgress.shiftView(drift, 0);
                            }
                            this.x += drift;
                        }
                        else {
                            this.x -= drift;
                        }
                    }
                }
            }
            // tileAt takes pixel coordinates, while the water and hazard lookups below divide x
            // and y by 8 first.
            final int tile = GameProgress.tileAt(this.x, this.y);
            // Input blocking is cleared on every normal-mode update and set again only while
            // standing on tile 2 facing direction 1, or tile 3 facing direction 3, without
            // pressing fire, or by the exit countdown below.
            GameEngine.blockInput = false;
            if (tile > 0) {
                // Fire on tile 2 facing direction 1, or tile 3 facing direction 3, starts the
                // state 2 dash with a non-looping animation; any other tile and facing pair does
                // nothing.
                if (GameEngine.isFirePressed()) {
                    if (tile == 2 && this.direction == 1) {
                        this.setAnimation(-1, false, 0);
                        this.direction = 1;
                        this.state = 2;
                    }
                    else if (tile == 3 && this.direction == 3) {
                        this.setAnimation(-1, false, 0);
                        this.direction = 3;
                        this.state = 2;
                    }
                }
                else if ((tile == 2 && this.direction == 1) || (tile == 3 && this.direction == 3)) {
                    GameEngine.blockInput = true;
                    if (GameProgress.contactSprite.animation != -1) {
                        GameProgress.contactSprite.setAnimation(-1, true, 0);
                    }
                }
            }
            // On water, 192 becomes the acceleration and friction step used by states 1 and the
            // airborne decay below; on land both are 0.
            final boolean water = GameProgress.isWater(this.x / 8, this.y / 8);
            if (water) {
                this.frictionX = 192;
                this.frictionY = 192;
            }
            else {
                this.frictionX = 0;
                this.frictionY = 0;
            }
            // The alerted flag and states 2 and 12 exempt the actor from hazard damage; the same
            // conditions are checked again after the mode code to slow the actor down.
            if (!this.alerted && this.state != 2 && this.state != 12) {
                final boolean spikes = GameProgress.isSpikes(this.x / 8, this.y / 8);
                final boolean deadly = GameProgress.isDeadly(this.x / 8, this.y / 8);
                if (spikes || deadly) {
                    GameProgress.hitPlayer();
                }
            }
            // The dash lasts until its non-looping animation finishes, moving horizontally at the
            // doubled (delta / 12) << 8 speed toward the facing side; at the end the actor stops,
            // returns to idle and clearSlot is called five times.
            if (this.state == 2) {
                if (this.isAnimationDone()) {
                    if (this.direction == 1) {
                        this.setAnimation(-1, true, 0);
                    }
                    else if (this.direction == 3) {
                        this.setAnimation(-1, true, 0);
                    }
                    this.velocityX = 0;
                    this.velocityY = 0;
                    this.state = 0;
                    GameEngine.clearSlot();
                    GameEngine.clearSlot();
                    GameEngine.clearSlot();
                    GameEngine.clearSlot();
                    GameEngine.clearSlot();
                }
                else {
                    SidescrollPlayer.speed = delta / 12 << 8;
                    if (this.direction == 1) {
                        this.velocityX = SidescrollPlayer.speed;
                    }
                    else {
                        this.velocityX = -SidescrollPlayer.speed;
                    }
                    this.velocityY = 0;
                }
            }
            // Any state outside 0, 2, 3, 4, 6, 12 and 13, including state 1, returns to idle when
            // isGrounded returns false: on land at once, in water only after friction brings both
            // velocities to zero.
            if (this.state != 0 && this.state != 4 && this.state != 12 && this.state != 2 && this.state != 3 && this.state != 6 && this.state != 13 && !GameEngine.isGrounded()) {
                if (water) {
                    // Magnitudes below 192 are zeroed before friction is subtracted, so a velocity
                    // never crosses zero: 200 becomes 8, and on the next update 0.
                    if (Math.abs(this.velocityX) < 192) {
                        this.velocityX = 0;
                    }
                    if (Math.abs(this.velocityY) < 192) {
                        this.velocityY = 0;
                    }
                    if (this.velocityX > 0) {
                        this.velocityX -= this.frictionX;
                    }
                    else if (this.velocityX < 0) {
                        this.velocityX += this.frictionX;
                    }
                    if (this.velocityY > 0) {
                        this.velocityY -= this.frictionY;
                    }
                    else if (this.velocityY < 0) {
                        this.velocityY += this.frictionY;
                    }
                    if (this.velocityX == 0 && this.velocityY == 0) {
                        this.state = 0;
                    }
                }
                else {
                    this.state = 0;
                    this.velocityX = 0;
                    this.velocityY = 0;
                }
                // The animation for the current facing is re-applied on every update spent in this
                // block.
                if (this.direction == 3) {
                    this.setAnimation(-1, true, 0);
                }
                else if (this.direction == 0) {
                    this.setAnimation(-1, true, 0);
                }
                else if (this.direction == 2) {
                    this.setAnimation(-1, true, 0);
                }
                else if (this.direction == 1) {
                    this.setAnimation(-1, true, 0);
                }
            }
            // Idle switches to state 1 when isGrounded returns true, and the state 1 block just
            // below reads input in this same update; otherwise fire starts attack state 4 with
            // velocity cleared, and the hit test at the end of the method runs while state 4
            // lasts.
            if (this.state == 0) {
                if (GameEngine.isGrounded()) {
                    this.state = 1;
                }
                else if (GameEngine.isFirePressed()) {
                    if (this.direction == 3) {
                        this.setAnimation(-1, false, 0);
                    }
                    else if (this.direction == 0) {
                        this.setAnimation(-1, false, 0);
                    }
                    else if (this.direction == 2) {
                        this.setAnimation(-1, false, 0);
                    }
                    else if (this.direction == 1) {
                        this.setAnimation(-1, false, 0);
                    }
                    this.state = 4;
                    this.velocityX = 0;
                    this.velocityY = 0;
                    GameProgress.playSound(218104259);
                }
            }
            if (this.state == 1) {
                // Direction codes, judged by the velocity signs each one sets: 0 up, 1 right, 2
                // down, 3 left, and 4 to 7 the diagonals up-left, up-right, down-left and
                // down-right.
                if (GameEngine.getDirection() == 3) {
                    this.direction = 3;
                    // In water, velocity ramps toward -speed by frictionX per update and then
                    // stays there: with speed 512 it goes 0, -192, -384, -512. The other axis
                    // decays by frictionY and snaps to zero once within frictionY. On land,
                    // velocity is set outright.
                    if (water) {
                        if (SidescrollPlayer.speed + this.velocityX > this.frictionX) {
                            this.velocityX -= this.frictionX;
                        }
                        else {
                            this.velocityX = -SidescrollPlayer.speed;
                        }
                        if (this.velocityY != 0) {
                            if (this.velocityY > 0) {
                                this.velocityY -= this.frictionY;
                            }
                            else if (this.velocityY < 0) {
                                this.velocityY += this.frictionY;
                            }
                            if (Math.abs(this.velocityY) <= this.frictionY) {
                                this.velocityY = 0;
                            }
                        }
                    }
                    else {
                        this.velocityX = -SidescrollPlayer.speed;
                        this.velocityY = 0;
                    }
                    if (this.animation != -1) {
                        this.setAnimation(-1, true, 0);
                    }
                }
                else if (GameEngine.getDirection() == 1) {
                    this.direction = 1;
                    if (water) {
                        if (SidescrollPlayer.speed - this.velocityX > this.frictionX) {
                            this.velocityX += this.frictionX;
                        }
                        else {
                            this.velocityX = SidescrollPlayer.speed;
                        }
                        if (this.velocityY != 0) {
                            if (this.velocityY > 0) {
                                this.velocityY -= this.frictionY;
                            }
                            else if (this.velocityY < 0) {
                                this.velocityY += this.frictionY;
                            }
                            if (Math.abs(this.velocityY) <= this.frictionY) {
                                this.velocityY = 0;
                            }
                        }
                    }
                    else {
                        this.velocityX = SidescrollPlayer.speed;
                        this.velocityY = 0;
                    }
                    if (this.animation != -1) {
                        this.setAnimation(-1, true, 0);
                    }
                }
                else if (GameEngine.getDirection() == 0) {
                    this.direction = 0;
                    if (water) {
                        if (SidescrollPlayer.speed + this.velocityY > this.frictionY) {
                            this.velocityY -= this.frictionY;
                        }
                        else {
                            this.velocityY = -SidescrollPlayer.speed;
                        }
                        if (this.velocityX != 0) {
                            if (this.velocityX > 0) {
                                this.velocityX -= this.frictionX;
                            }
                            else if (this.velocityX < 0) {
                                this.velocityX += this.frictionX;
                            }
                            if (Math.abs(this.velocityX) <= this.frictionX) {
                                this.velocityX = 0;
                            }
                        }
                    }
                    else {
                        this.velocityX = 0;
                        this.velocityY = -SidescrollPlayer.speed;
                    }
                    if (this.animation != -1) {
                        this.setAnimation(-1, true, 0);
                    }
                }
                else if (GameEngine.getDirection() == 2) {
                    this.direction = 2;
                    if (water) {
                        if (SidescrollPlayer.speed - this.velocityY > this.frictionY) {
                            this.velocityY += this.frictionY;
                        }
                        else {
                            this.velocityY = SidescrollPlayer.speed;
                        }
                        if (this.velocityX != 0) {
                            if (this.velocityX > 0) {
                                this.velocityX -= this.frictionX;
                            }
                            else if (this.velocityX < 0) {
                                this.velocityX += this.frictionX;
                            }
                            if (Math.abs(this.velocityX) <= this.frictionX) {
                                this.velocityX = 0;
                            }
                        }
                    }
                    else {
                        this.velocityX = 0;
                        this.velocityY = SidescrollPlayer.speed;
                    }
                    if (this.animation != -1) {
                        this.setAnimation(-1, true, 0);
                    }
                }
                else if (GameEngine.getDirection() == 4) {
                    // Diagonals scale speed by 100/141, about one over the square root of two, so
                    // the diagonal length matches straight movement: 512 becomes 363, and each
                    // axis then rounds to one pixel per update.
                    SidescrollPlayer.speed = SidescrollPlayer.speed * 100 / 141;
                    if (water) {
                        if (SidescrollPlayer.speed + this.velocityX > this.frictionX) {
                            this.velocityX -= this.frictionX;
                        }
                        else {
                            this.velocityX = -SidescrollPlayer.speed;
                        }
                        if (SidescrollPlayer.speed + this.velocityY > this.frictionY) {
                            this.velocityY -= this.frictionY;
                        }
                        else {
                            this.velocityY = -SidescrollPlayer.speed;
                        }
                    }
                    else {
                        this.velocityX = -SidescrollPlayer.speed;
                        this.velocityY = -SidescrollPlayer.speed;
                    }
                    // Facing picks one axis of the diagonal: a down facing or animation -1 turns
                    // left, a right facing turns up, and a left or up facing is kept.
                    if (this.direction == 2 || this.animation == -1) {
                        this.direction = 3;
                    }
                    else if (this.direction == 1 || this.animation == -1) {
                        this.direction = 0;
                    }
                    if (this.direction == 3 && this.animation != -1) {
                        this.setAnimation(-1, true, 0);
                    }
                    else if (this.direction == 0 && this.animation != -1) {
                        this.setAnimation(-1, true, 0);
                    }
                }
                else if (GameEngine.getDirection() == 5) {
                    // Up-right: x ramps toward +speed and y toward -speed; a down facing or
                    // animation -1 turns right, a left facing turns up.
                    SidescrollPlayer.speed = SidescrollPlayer.speed * 100 / 141;
                    if (water) {
                        if (SidescrollPlayer.speed - this.velocityX > this.frictionX) {
                            this.velocityX += this.frictionX;
                        }
                        else {
                            this.velocityX = SidescrollPlayer.speed;
                        }
                        if (SidescrollPlayer.speed + this.velocityY > this.frictionY) {
                            this.velocityY -= this.frictionY;
                        }
                        else {
                            this.velocityY = -SidescrollPlayer.speed;
                        }
                    }
                    else {
                        this.velocityX = SidescrollPlayer.speed;
                        this.velocityY = -SidescrollPlayer.speed;
                    }
                    if (this.direction == 2 || this.animation == -1) {
                        this.direction = 1;
                    }
                    else if (this.direction == 3 || this.animation == -1) {
                        this.direction = 0;
                    }
                    if (this.direction == 1 && this.animation != -1) {
                        this.setAnimation(-1, true, 0);
                    }
                    else if (this.direction == 0 && this.animation != -1) {
                        this.setAnimation(-1, true, 0);
                    }
                }
                else if (GameEngine.getDirection() == 6) {
                    // Down-left: an up facing or animation -1 turns left, a right facing turns
                    // down.
                    SidescrollPlayer.speed = SidescrollPlayer.speed * 100 / 141;
                    if (water) {
                        if (SidescrollPlayer.speed + this.velocityX > this.frictionX) {
                            this.velocityX -= this.frictionX;
                        }
                        else {
                            this.velocityX = -SidescrollPlayer.speed;
                        }
                        if (SidescrollPlayer.speed - this.velocityY > this.frictionY) {
                            this.velocityY += this.frictionY;
                        }
                        else {
                            this.velocityY = SidescrollPlayer.speed;
                        }
                    }
                    else {
                        this.velocityX = -SidescrollPlayer.speed;
                        this.velocityY = SidescrollPlayer.speed;
                    }
                    if (this.direction == 0 || this.animation == -1) {
                        this.direction = 3;
                    }
                    else if (this.direction == 1 || this.animation == -1) {
                        this.direction = 2;
                    }
                    if (this.direction == 3 && this.animation != -1) {
                        this.setAnimation(-1, true, 0);
                    }
                    else if (this.direction == 2 && this.animation != -1) {
                        this.setAnimation(-1, true, 0);
                    }
                }
                else if (GameEngine.getDirection() == 7) {
                    // Down-right: an up facing or animation -1 turns right, a left facing turns
                    // down.
                    SidescrollPlayer.speed = SidescrollPlayer.speed * 100 / 141;
                    if (water) {
                        if (SidescrollPlayer.speed - this.velocityX > this.frictionX) {
                            this.velocityX += this.frictionX;
                        }
                        else {
                            this.velocityX = SidescrollPlayer.speed;
                        }
                        if (SidescrollPlayer.speed - this.velocityY > this.frictionY) {
                            this.velocityY += this.frictionY;
                        }
                        else {
                            this.velocityY = SidescrollPlayer.speed;
                        }
                    }
                    else {
                        this.velocityX = SidescrollPlayer.speed;
                        this.velocityY = SidescrollPlayer.speed;
                    }
                    if (this.direction == 0 || this.animation == -1) {
                        this.direction = 1;
                    }
                    else if (this.direction == 3 || this.animation == -1) {
                        this.direction = 2;
                    }
                    if (this.direction == 1 && this.animation != -1) {
                        this.setAnimation(-1, true, 0);
                    }
                    else if (this.direction == 2 && this.animation != -1) {
                        this.setAnimation(-1, true, 0);
                    }
                }
                else if (GameEngine.isFirePressed()) {
                    if (this.direction == 3) {
                        this.setAnimation(-1, false, 0);
                    }
                    else if (this.direction == 0) {
                        this.setAnimation(-1, false, 0);
                    }
                    else if (this.direction == 2) {
                        this.setAnimation(-1, false, 0);
                    }
                    else if (this.direction == 1) {
                        this.setAnimation(-1, false, 0);
                    }
                    this.state = 4;
                    this.velocityX = 0;
                    this.velocityY = 0;
                    GameProgress.playSound(218104259);
                }
            }
            else {
                // States 4 and 6 last exactly as long as their animation, then return to idle with
                // the animation for the current facing.
                if ((this.state == 6 || this.state == 4) && this.isAnimationDone()) {
                    this.state = 0;
                    if (this.direction == 3) {
                        this.setAnimation(-1, true, 0);
                    }
                    else if (this.direction == 0) {
                        this.setAnimation(-1, true, 0);
                    }
                    else if (this.direction == 2) {
                        this.setAnimation(-1, true, 0);
                    }
                    else if (this.direction == 1) {
                        this.setAnimation(-1, true, 0);
                    }
                }
                // tickExit runs before the pieces check, so it also runs on the update that
                // reaches the threshold; that update also marks the actor spent and sets timer to
                // 16.
                if (this.state == 13) {
                    GameProgress.tickExit();
                    GameEngine.blockInput = true;
                    // With fewer than 5 items, state 13 stays and tickExit runs again on every
                    // update with input blocked. Reaching 5 returns to idle and unblocks input.
                    if (GameEngine.pieces >= 5) {
                        this.spent = true;
                        this.timer = 16;
                        if (this.direction == 3) {
                            this.setAnimation(-1, true, 0);
                        }
                        else if (this.direction == 0) {
                            this.setAnimation(-1, true, 0);
                        }
                        else if (this.direction == 2) {
                            this.setAnimation(-1, true, 0);
                        }
                        else if (this.direction == 1) {
                            this.setAnimation(-1, true, 0);
                        }
                        this.state = 0;
                        GameEngine.blockInput = false;
                    }
                }
            }
        }
        // Runs after every mode, including win and scrolling: on spike or deadly cells, velocities
        // are quartered by an arithmetic shift, so 512 becomes 128 and -512 becomes -128.
        if (!this.alerted && this.state != 2 && this.state != 12) {
            final boolean spikes = GameProgress.isSpikes(this.x / 8, this.y / 8);
            final boolean deadly = GameProgress.isDeadly(this.x / 8, this.y / 8);
            if (spikes || deadly) {
                this.velocityX >>= 2;
                this.velocityY >>= 2;
            }
        }
        // Rounds 1/256 units to pixels, with halves going up: 383 gives 1 and 384 gives 2; the
        // arithmetic shift floors negatives, so -384 gives -1 and -385 gives -2.
        final int dx = this.velocityX + 128 >> 8;
        final int dy = this.velocityY + 128 >> 8;
        // The push is never undone, but the actor's own dx and dy are undone when they would leave
        // the view's inner area: 8 pixels from each side horizontally, and a 20-pixel margin at
        // the top.
        if (GameProgress.scrolling) {
            // While scrolling, x advances by delta / frameDivisor every update on top of the
            // actor's own velocity. frameDivisor must be nonzero.
            final int push = delta / GameProgress.frameDivisor;
            // verticalStep drives both the descent of state 8 and the rise of state 10; with delta
            // 48 it is 4 pixels.
            final int verticalStep = delta / 12;
            this.x += push;
            this.x += dx;
            this.y += dy;
            if (this.x <= GameProgress.viewX + 8 || this.x >= GameProgress.viewX + GameProgress.viewWidth - 8) {
                this.x -= dx;
            }
            if (this.y - 20 <= GameProgress.viewY || this.y >= GameProgress.viewY + GameProgress.viewHeight) {
                this.y -= dy;
            }
            if (this.state == 10) {
                // Rises at delta/12 per update until back at baseY, then clamps to it exactly
                // and returns to state 7.
                if (this.y > this.baseY) {
                    this.y -= verticalStep;
                }
                else {
                    this.y = this.baseY;
                    this.state = 7;
                }
            }
            else if (this.state == 8) {
                this.y += verticalStep;
                final int tileX = this.x / 8;
                final int tileY = this.y / 8;
                final int drop = this.y - this.baseY;
                int landed = 0;
                if (this.y - GameProgress.viewY >= GameEngine.screenBottom - 16) {
                    landed = 1;
                    this.y -= verticalStep;
                }
                else if (drop >= 12 && drop < 20) {
                    if (GameProgress.tileLevel(tileX, tileY) == 2) {
                        landed = 1;
                    }
                }
                else if (drop >= 20 && drop < 28) {
                    if (GameProgress.tileLevel(tileX, tileY) >= 1) {
                        landed = 1;
                    }
                }
                else if (drop >= 28) {
                    landed = 1;
                }
                if (landed != 0) {
                    this.setAnimation(-1, false, 0);
                    this.state = 9;
                }
            }
            else if (this.state == 9) {
                if (this.isAnimationDone()) {
                    this.setAnimation(-1, true, 0);
                    this.state = 10;
                }
            }
            else if (this.state == 11 && this.isAnimationDone()) {
                this.setAnimation(-1, true, 0);
                this.state = 7;
            }
        }
        // Normal-mode movement applies each axis separately, so a blocked axis does not stop the
        // other and the actor can slide along walls. A horizontal step is undone when isClear
        // fails, except during the state 2 dash; a vertical step is always checked.
        if (this.state == 1 || this.state == 3 || this.state == 2) {
            if (dx != 0) {
                this.x += dx;
                if (this.state != 2 && !GameEngine.isClear(this)) {
                    this.x -= dx;
                }
            }
            if (dy != 0) {
                this.y += dy;
                if (!GameEngine.isClear(this)) {
                    this.y -= dy;
                }
            }
        }
        // Clamping runs after both kinds of movement, in any mode, whenever clampBounds is set.
        if (GameProgress.clampBounds) {
            if (this.x < GameProgress.minX) {
                this.x = GameProgress.minX;
            }
            else if (this.x > GameProgress.maxX) {
                this.x = GameProgress.maxX;
            }
            if (this.y < GameProgress.minY) {
                this.y = GameProgress.minY;
            }
            else if (this.y > GameProgress.maxY) {
                this.y = GameProgress.maxY;
            }
        }
        // The final coordinates are committed before finishUpdate(delta) runs.
        this.setPosition(this.x, this.y);
        this.finishUpdate(delta);
        // Hit test for attack state 4 and landing state 9, using an attack box offset by attackX
        // and attackY from the actor. The loop stops at the first null entry, so only the actors
        // before it are tested. A target must be type 2, have a positive scoreValue and not
        // already be in state 6, so a target already in state 6 is not hit again on later updates.
        if (this.state == 4 || this.state == 9) {
            for (int i = 0; i < GameProgress.actors.length && GameProgress.actors[i] != null; ++i) {
                if (GameProgress.actors[i].type == 2 && GameProgress.actors[i].state != 6 && GameProgress.actors[i].overlap(this.x + this.attackX, this.y + this.attackY, this.attackWidth, this.attackHeight) > 0 && GameProgress.actors[i].scoreValue > 0) {
                    // The target turns toward the player: one to the right faces 3 and uses
                    // animation 27 with argument 2, one to the left faces 1 with argument 0;
                    // stateTime then restarts from 0.
                    if (GameProgress.actors[i].x > this.x) {
                        GameProgress.actors[i].direction = 3;
                        GameProgress.actors[i].setAnimation(27, true, 2);
                    }
                    else {
                        GameProgress.actors[i].direction = 1;
                        GameProgress.actors[i].setAnimation(27, true, 0);
                    }
                    GameProgress.actors[i].stateTime = 0;
                    GameProgress.actors[i].state = 6;
                }
            }
        }
    }
}
