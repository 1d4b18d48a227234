/**
 * Runs one player-controlled actor frame by frame: updateState reads input from GameEngine and
 * tile tests from GameProgress, runs a numbered state machine that picks a facing, an animation
 * and a velocity, and then turns that velocity into a pixel step with collision checks. Velocities
 * and speed are 8.8 fixed point, so 256 means one pixel per frame. Three modes are checked in
 * order: a won game, scroll mode, and normal play. In normal play, a probe point ahead of the
 * actor, water, isSpikes and trap cells change the state and velocity. The constructor creates the
 * shared GameProgress.guard sprite, which the fire states later place and mark spent, and
 * stopMoving unloads the sheet the constructor loaded.
 */
public final class Player extends SpriteActor {
    /**
     * Static, so all instances share it. It uses the same 8.8 fixed point as the velocities,
     * updateState sets it from delta at the start of each call, and some states replace it partway
     * through a call.
     */
    private static int speed;
    /**
     * 8.8 fixed point: 256 moves one pixel per frame, and a negative value moves left (or up for
     * velocityY). It is public, so it can be read or set between updates.
     */
    public int velocityX = 0;
    public int velocityY = 0;
    /**
     * frictionX and frictionY are the step by which velocity ramps up or decays in a frame. Both
     * are reset to 0 on each unblocked frame and set to 192 (three quarters of a pixel) on water
     * or active isSpikes cells.
     */
    private int frictionX = 0;
    private int frictionY = 0;
    /**
     * Loads sheet 11 for the player and sheet 4 for the guard before either sprite's sheet is set.
     * The player starts facing right (direction 1), and a fresh guard starts with spent false so
     * one fire action can place it.
     */
    Player() {
        GameEngine.loadTile(11, 0);
        setSheet(11, 0);
        // Looping animation 1 with flip 0 is the same idle choice updateState makes whenever it
        // returns to idle facing right.
        setAnimation(1, true, 0);
        direction = 1;
        GameEngine.loadTile(4, 0);
        // Replaces any guard GameProgress held before; state 0 checks this single instance's spent
        // flag and state 4 positions it.
        GameProgress.guard = new SpriteActor(4);
        GameProgress.guard.setSheet(4, 0);
        GameProgress.guard.setAnimation(0, true, 0);
        GameProgress.guard.spent = false;
    }
    /**
     * Only unloads tile sheet 11; state, position and velocities are left as they are.
     */
    public final void stopMoving() {
        GameEngine.unloadTile(11, 0);
    }

    /**
     * Advances one frame of delta time units. The mode branches set velocityX and velocityY, the
     * trap test may then quarter them, and the result is rounded to whole pixels and applied per
     * axis with collision checks. The position is clamped and finally committed through
     * setPosition and finishUpdate.
     */
    public final void updateState(int delta) {
        // Each whole 24 of delta is one pixel: delta 48 gives 2<<8 = 512, delta 47 gives 256, and
        // any delta below 24 gives 0, so nothing moves at the base speed.
        speed = (delta / 24) << 8;
        setAnimSpeed(3);
        int rawX;
        int rawY;
        // Won game: no input is read here. Once a state 9 animation has finished, looping
        // animation 21 starts, mirrored with flip 2 when facing up (0) or left (3), and sound 102
        // plays. The trap test and movement code after the mode branches still run.
        if (GameProgress.gameWon) {
            if (state == 9 && isAnimationDone()) {
                if (direction == 3 || direction == 0) {
                    setAnimation(21, true, 2);
                } else {
                    setAnimation(21, true, 0);
                }
                GameProgress.playSound(102);
            }
        } else if (GameProgress.scrolling) {
            // The view centres on the actor itself rather than on a probe ahead of it. Velocities
            // are cleared every frame, so they carry only this frame's input.
            GameProgress.centerView(x, y);
            velocityX = 0;
            velocityY = 0;
            if (state == 11) {
                // Scroll mode moves at 60% of the per-frame push. delta 48 with frameDivisor 2
                // gives (24<<8)*60/100 = 3686, which rounds to 14 pixels. frameDivisor must be
                // non-zero, both here and for the push below.
                int travel = (((delta / GameProgress.frameDivisor) << 8) * 60) / 100;
                // Only the four straight directions move. Any other value, diagonals included,
                // falls through to the fire test, which starts the non-looping animation 23 and
                // enters state 12.
                if (GameEngine.getDirection() == 3) {
                    velocityX = -travel;
                } else if (GameEngine.getDirection() == 1) {
                    velocityX = travel;
                } else if (GameEngine.getDirection() == 0) {
                    velocityY = -travel;
                } else if (GameEngine.getDirection() == 2) {
                    velocityY = travel;
                } else if (GameEngine.isFirePressed()) {
                    setAnimation(23, false, 0);
                    state = 12;
                }
            } else if (state == 12 && isAnimationDone()) {
                // State 12 waits for animation 23 to end, then returns to state 11 with looping
                // animation 22.
                state = 11;
                setAnimation(22, true, 0);
            }
        } else {
            // Normal play. rawX and rawY place a probe half the actor's width or height ahead of
            // it in the facing direction: 0 is up (negative y), 1 right, 2 down and 3 left. With
            // width 16 and facing left, the probe sits at x - 8.
            rawX = 0;
            rawY = 0;
            if (direction == 0) {
                rawY = -(height >> 1);
            } else if (direction == 2) {
                rawY = height >> 1;
            } else if (direction == 3) {
                rawX = -(width >> 1);
            } else if (direction == 1) {
                rawX = width >> 1;
            }
            // The view follows the probe point, not the actor's centre, so it leads in the facing
            // direction.
            GameProgress.centerView(x + rawX, y + rawY);
            // A solid cell at the probe forces state 3 whatever the state was, and the unblocked
            // section below is skipped for this frame.
            boolean blocked = GameProgress.isSolid(x + rawX, y + rawY);
            if (blocked) {
                state = 3;
            }
            // State 3 also reaches this test on a later frame whose probe is clear; that case
            // takes the else branch and goes back to idle.
            if (state == 3) {
                if (blocked) {
                    // This doubles the base speed: delta 48 gives (48/12)<<8 = 1024. When direction
                    // 0 is held it is replaced before use.
                    speed = (delta / 12) << 8;
                    // Holding up while blocked turns the actor to face up and sets state 1 with
                    // climb animation 3. Because the state is then 1, the movement code at the end
                    // applies the upward velocity even though the unblocked section is skipped.
                    if (GameEngine.getDirection() == 0) {
                        if (state != 1) {
                            direction = 0;
                            if (animation != 3) {
                                setAnimation(3, true, 0);
                            }
                            state = 1;
                        }
                        // Climbing runs at half the base speed: delta 48 gives ((48/24)>>1)<<8 =
                        // 256, one pixel a frame.
                        speed = ((delta / 24) >> 1) << 8;
                        velocityX = 0;
                        velocityY = -speed;
                    } else {
                        // Any other input, including none, faces down with animation 16 and pushes
                        // downward. The test spot is the doubled speed's pixel count below the
                        // earlier probe point: with delta 48 that is 1024>>8 = 4 pixels. If that
                        // spot is not solid the push uses the base speed of 512, and otherwise it
                        // uses 1024.
                        direction = 2;
                        if (animation != 16) {
                            setAnimation(16, true, 0);
                        }
                        velocityX = 0;
                        if (!GameProgress.isSolid(x + rawX, y + rawY + (speed >> 8))) {
                            velocityY = (delta / 24) << 8;
                        } else {
                            velocityY = speed;
                        }
                        boolean pushBack = false;
                        // drift is half the pixel value of speed. With delta 48, speed is
                        // (48/12)<<8 = 1024 and drift is 1024>>9 = 2.
                        int drift = speed >> 9;
                        // The tested box has its top-left at x - width/2, y - height/2, so x,y is
                        // the actor's centre. When isRegionFree reports the shifted box not free,
                        // x ends up moved by drift, and the view also shifts when collidesWith is
                        // true for the unshifted position. When the box is free, x is put back.
                        if (GameEngine.getDirection() == 3) {
                            x -= drift;
                            pushBack = !GameEngine.isRegionFree(3, -(width >> 1) + x, -(height >> 1) + y, width, height);
                            if (pushBack) {
                                x += drift;
                                if (GameEngine.collidesWith(this)) {
                                    GameProgress.shiftView(-drift, 0);
                                }
                                x -= drift;
                            } else {
                                x += drift;
                            }
                        } else if (GameEngine.getDirection() == 1) {
                            x += drift;
                            pushBack = !GameEngine.isRegionFree(1, -(width >> 1) + x, -(height >> 1) + y, width, height);
                            if (pushBack) {
                                x -= drift;
                                if (GameEngine.collidesWith(this)) {
                                    GameProgress.shiftView(drift, 0);
                                }
                                x += drift;
                            } else {
                                x -= drift;
                            }
                        }
                    }
                } else {
                    // The probe is clear after a blocked frame: the idle animation for the facing
                    // is set (mirrored for left) and the actor stops in state 0.
                    if (direction == 3) {
                        setAnimation(1, true, 2);
                    } else if (direction == 0) {
                        setAnimation(0, true, 0);
                    } else if (direction == 2) {
                        setAnimation(2, true, 0);
                    } else if (direction == 1) {
                        setAnimation(1, true, 0);
                    }
                    state = 0;
                    velocityX = 0;
                    velocityY = 0;
                }
            }
            // a blocked step keeps the velocity set above for this frame
            if (!blocked) {
                // Each engine timer gains delta only on unblocked frames; this loop does not
                // advance them while the probe is solid.
                for (int i = 0; i < GameEngine.timers.length; i++) {
                    GameEngine.timers[i] += delta;
                }
                frictionX = 0;
                frictionY = 0;
                // Cell tests use x/8 and y/8, that is 8 pixels per cell, so x 37 falls in column
                // 4.
                boolean inWater = GameProgress.isWater(x / 8, y / 8);
                if (inWater) {
                    frictionX = 192;
                    frictionY = 192;
                }
                boolean spiked = GameProgress.isSpikes(x / 8, y / 8);
                // While alerted, isSpikes cells add no friction and cause no state 5 or 8.
                if (alerted) {
                    spiked = false;
                }
                if (spiked) {
                    frictionX = 192;
                    frictionY = 192;
                }
                // State 6 skips the surface and aim checks, so its animation runs on until the
                // isAnimationDone test further down ends it.
                if (state != 6) {
                    if (spiked) {
                        // On spikes when isGrounded() is false, any component below 192 is zeroed
                        // first and the rest moves 192 toward zero. velocityX 500 becomes 308,
                        // then 116, then 0 on the third frame. With both components at zero the
                        // state becomes 8; otherwise it becomes 5 with animation 18, 17 or 19 by
                        // facing, and 18 is mirrored for left.
                        if (state != 8 && !GameEngine.isGrounded()) {
                            if (Math.abs(velocityX) < 192) {
                                velocityX = 0;
                            }
                            if (Math.abs(velocityY) < 192) {
                                velocityY = 0;
                            }
                            if (velocityX > 0) {
                                velocityX -= frictionX;
                            } else if (velocityX < 0) {
                                velocityX += frictionX;
                            }
                            if (velocityY > 0) {
                                velocityY -= frictionY;
                            } else if (velocityY < 0) {
                                velocityY += frictionY;
                            }
                            if (velocityX == 0 && velocityY == 0) {
                                state = 8;
                            } else {
                                state = 5;
                                if (direction == 3 && (animation != 18 || (animation == 18 && flip != 2))) {
                                    setAnimation(18, true, 2);
                                } else if (direction == 1 && (animation != 18 || (animation == 18 && flip != 0))) {
                                    setAnimation(18, true, 0);
                                } else if (direction == 0) {
                                    if (animation != 17) {
                                        setAnimation(17, true, 0);
                                    }
                                } else if (direction == 2 && animation != 19) {
                                    setAnimation(19, true, 0);
                                }
                            }
                        } else {
                            // This is reached when isGrounded() is true or the state is already 8,
                            // so state 8 lasts only one frame on spikes before state 5 takes over.
                            state = 5;
                        }
                    } else if (!(state == 0 || state == 4 || state == 7 || state == 3 || state == 10 || GameEngine.isGrounded())) {
                        if (inWater) {
                            if (Math.abs(velocityX) < 192) {
                                velocityX = 0;
                            }
                            if (Math.abs(velocityY) < 192) {
                                velocityY = 0;
                            }
                            if (velocityX > 0) {
                                velocityX -= frictionX;
                            } else if (velocityX < 0) {
                                velocityX += frictionX;
                            }
                            if (velocityY > 0) {
                                velocityY -= frictionY;
                            } else if (velocityY < 0) {
                                velocityY += frictionY;
                            }
                            if (velocityX == 0 && velocityY == 0) {
                                state = 0;
                            }
                        } else {
                            state = 0;
                            velocityX = 0;
                            velocityY = 0;
                        }
                        if (direction == 3) {
                            setAnimation(1, true, 2);
                        } else if (direction == 0) {
                            setAnimation(0, true, 0);
                        } else if (direction == 2) {
                            setAnimation(2, true, 0);
                        } else if (direction == 1) {
                            setAnimation(1, true, 0);
                        }
                    } else if (!(state == 2 || state == 10 || !GameEngine.anyTrue(GameEngine.getAimDirection() == 3, GameEngine.getAimDirection() == 1, GameEngine.getAimDirection() == 0, GameEngine.getAimDirection() == 2))) {
                        state = 2;
                        if (GameEngine.getAimDirection() == 3) {
                            direction = 3;
                            setAnimation(7, true, 2);
                        } else if (GameEngine.getAimDirection() == 1) {
                            direction = 1;
                            setAnimation(7, true, 0);
                        } else if (GameEngine.getAimDirection() == 0) {
                            direction = 0;
                            setAnimation(6, true, 0);
                        } else if (GameEngine.getAimDirection() == 2) {
                            direction = 2;
                            setAnimation(8, true, 0);
                        }
                    } else if (state == 5) {
                        state = 0;
                    }
                }
                // breakTile is called on each unblocked frame that the actor stands on a trap
                // cell, except when alerted or in state 9.
                if (!alerted && state != 9 && GameProgress.isTrap(x / 8, y / 8)) {
                    GameProgress.breakTile();
                }
                // State 2 moves in the aimed straight direction at delta/18 speed.
                if (state == 2) {
                    // Diagonal input drops to state 1, and the state 1 block below applies the
                    // diagonal move in this same frame.
                    if (GameEngine.getDirection() == 4 || GameEngine.getDirection() == 5 || GameEngine.getDirection() == 6 || GameEngine.getDirection() == 7) {
                        state = 1;
                    } else {
                        // State 2 runs faster than the base speed: delta 36 gives (36/18)<<8 = 512,
                        // against 256 from delta/24.
                        speed = (delta / 18) << 8;
                        if (GameEngine.getDirection() == 3) {
                            // Turning away from the current facing sets state 1. The state 1 block
                            // below then runs in this frame and replaces the velocity and
                            // animation set here with its own.
                            if (direction != 3) {
                                state = 1;
                            }
                            // The animation is set only when a different one is showing, or
                            // animation 7 is showing with the other flip, so an unchanged
                            // animation is not set again each frame.
                            if (animation != 7 || (animation == 7 && flip != 2)) {
                                setAnimation(7, true, 2);
                            }
                            // In water, the speed is reached in friction steps. With delta 36,
                            // speed 512 and friction 192, velocityX goes 0, -192, -384, then -512,
                            // because at -384 the test 512 - 384 = 128 is no longer above 192. The
                            // other axis decays by 192 and snaps to 0 once it is within 192.
                            if (inWater) {
                                if (speed + velocityX > frictionX) {
                                    velocityX -= frictionX;
                                } else {
                                    velocityX = -speed;
                                }
                                if (velocityY != 0) {
                                    if (velocityY > 0) {
                                        velocityY -= frictionY;
                                    } else if (velocityY < 0) {
                                        velocityY += frictionY;
                                    }
                                    if (Math.abs(velocityY) <= frictionY) {
                                        velocityY = 0;
                                    }
                                }
                            } else {
                                velocityX = -speed;
                                velocityY = 0;
                            }
                        } else if (GameEngine.getDirection() == 1) {
                            if (direction != 1) {
                                state = 1;
                            }
                            if (animation != 7 || (animation == 7 && flip != 0)) {
                                setAnimation(7, true, 0);
                            }
                            if (inWater) {
                                // This mirrors the left case: speed - velocityX is the room left
                                // before velocityX reaches +speed.
                                if (speed - velocityX > frictionX) {
                                    velocityX += frictionX;
                                } else {
                                    velocityX = speed;
                                }
                                if (velocityY != 0) {
                                    if (velocityY > 0) {
                                        velocityY -= frictionY;
                                    } else if (velocityY < 0) {
                                        velocityY += frictionY;
                                    }
                                    if (Math.abs(velocityY) <= frictionY) {
                                        velocityY = 0;
                                    }
                                }
                            } else {
                                velocityX = speed;
                                velocityY = 0;
                            }
                        } else if (GameEngine.getDirection() == 0) {
                            if (direction != 0) {
                                state = 1;
                            }
                            if (animation != 6) {
                                setAnimation(6, true, 0);
                            }
                            if (inWater) {
                                if (speed + velocityY > frictionY) {
                                    velocityY -= frictionY;
                                } else {
                                    velocityY = -speed;
                                }
                                if (velocityX != 0) {
                                    if (velocityX > 0) {
                                        velocityX -= frictionX;
                                    } else if (velocityX < 0) {
                                        velocityX += frictionX;
                                    }
                                    if (Math.abs(velocityX) <= frictionX) {
                                        velocityX = 0;
                                    }
                                }
                            } else {
                                velocityX = 0;
                                velocityY = -speed;
                            }
                        } else if (GameEngine.getDirection() == 2) {
                            if (direction != 2) {
                                state = 1;
                            }
                            if (animation != 8) {
                                setAnimation(8, true, 0);
                            }
                            if (inWater) {
                                if (speed - velocityY > frictionY) {
                                    velocityY += frictionY;
                                } else {
                                    velocityY = speed;
                                }
                                if (velocityX != 0) {
                                    if (velocityX > 0) {
                                        velocityX -= frictionX;
                                    } else if (velocityX < 0) {
                                        velocityX += frictionX;
                                    }
                                    if (Math.abs(velocityX) <= frictionX) {
                                        velocityX = 0;
                                    }
                                }
                            } else {
                                velocityX = 0;
                                velocityY = speed;
                            }
                        }
                    }
                }
                // State 8 holds the actor still and only refreshes the animation for the facing.
                if (state == 8) {
                    velocityX = 0;
                    velocityY = 0;
                    if (direction == 3 && (animation != 18 || (animation == 18 && flip != 2))) {
                        setAnimation(18, true, 2);
                    } else if (direction == 1 && (animation != 18 || (animation == 18 && flip == 2))) {
                        setAnimation(18, true, 0);
                    } else if (direction == 0) {
                        if (animation != 17) {
                            setAnimation(17, true, 0);
                        }
                    } else if (direction == 2 && animation != 19) {
                        setAnimation(19, true, 0);
                    }
                }
                // State 5 ramps toward the held straight direction in friction steps on any cell,
                // using the same rule as the water branches, and decays the other axis. If the
                // friction is 0, a velocity at 0 stays at 0.
                if (state == 5) {
                    if (GameEngine.getDirection() == 3) {
                        direction = 3;
                        if (speed + velocityX > frictionX) {
                            velocityX -= frictionX;
                        } else {
                            velocityX = -speed;
                        }
                        if (velocityY != 0) {
                            if (velocityY > 0) {
                                velocityY -= frictionY;
                            } else if (velocityY < 0) {
                                velocityY += frictionY;
                            }
                            if (Math.abs(velocityY) <= frictionY) {
                                velocityY = 0;
                            }
                        }
                        if (animation != 18 || (animation == 18 && flip != 2)) {
                            setAnimation(18, true, 2);
                        }
                    } else if (GameEngine.getDirection() == 0) {
                        direction = 0;
                        if (speed + velocityY > frictionY) {
                            velocityY -= frictionY;
                        } else {
                            velocityY = -speed;
                        }
                        if (velocityX != 0) {
                            if (velocityX > 0) {
                                velocityX -= frictionX;
                            } else if (velocityX < 0) {
                                velocityX += frictionX;
                            }
                            if (Math.abs(velocityX) <= frictionX) {
                                velocityX = 0;
                            }
                        }
                        if (animation != 17) {
                            setAnimation(17, true, 0);
                        }
                    } else if (GameEngine.getDirection() == 2) {
                        direction = 2;
                        if (speed - velocityY > frictionY) {
                            velocityY += frictionY;
                        } else {
                            velocityY = speed;
                        }
                        if (velocityX != 0) {
                            if (velocityX > 0) {
                                velocityX -= frictionX;
                            } else if (velocityX < 0) {
                                velocityX += frictionX;
                            }
                            if (Math.abs(velocityX) <= frictionX) {
                                velocityX = 0;
                            }
                        }
                        if (animation != 19) {
                            setAnimation(19, true, 0);
                        }
                    } else if (GameEngine.getDirection() == 1) {
                        direction = 1;
                        if (speed - velocityX > frictionX) {
                            velocityX += frictionX;
                        } else {
                            velocityX = speed;
                        }
                        if (velocityY != 0) {
                            if (velocityY > 0) {
                                velocityY -= frictionY;
                            } else if (velocityY < 0) {
                                velocityY += frictionY;
                            }
                            if (Math.abs(velocityY) <= frictionY) {
                                velocityY = 0;
                            }
                        }
                        if (animation != 18 || (animation == 18 && flip == 2)) {
                            setAnimation(18, true, 0);
                        }
                    } else if (GameEngine.getDirection() == 6 || GameEngine.getDirection() == 4) {
                        if (GameEngine.getDirection() == 6) {
                            if (speed + velocityX > frictionX) {
                                velocityX -= frictionX;
                            } else {
                                velocityX = -speed;
                            }
                            if (speed - velocityY > frictionY) {
                                velocityY += frictionY;
                            } else {
                                velocityY = speed;
                            }
                        } else {
                            if (speed + velocityX > frictionX) {
                                velocityX -= frictionX;
                            } else {
                                velocityX = -speed;
                            }
                            if (speed + velocityY > frictionY) {
                                velocityY -= frictionY;
                            } else {
                                velocityY = -speed;
                            }
                        }
                        if (animation != 18 || flip != 2) {
                            setAnimation(18, true, 2);
                        }
                        direction = 3;
                    } else if (GameEngine.getDirection() == 7 || GameEngine.getDirection() == 5) {
                        if (GameEngine.getDirection() == 7) {
                            if (speed - velocityX > frictionX) {
                                velocityX += frictionX;
                            } else {
                                velocityX = speed;
                            }
                            if (speed - velocityY > frictionY) {
                                velocityY += frictionY;
                            } else {
                                velocityY = speed;
                            }
                        } else {
                            if (speed - velocityX > frictionX) {
                                velocityX += frictionX;
                            } else {
                                velocityX = speed;
                            }
                            if (speed + velocityY > frictionY) {
                                velocityY -= frictionY;
                            } else {
                                velocityY = -speed;
                            }
                        }
                        if (animation != 18 || flip == 2) {
                            setAnimation(18, true, 0);
                        }
                        direction = 1;
                    }
                }
                // Idle: velocities are zeroed. If isGrounded() is true the state becomes 1, which
                // is handled just below in this frame. Otherwise fire starts the guard action, but
                // only while the guard is not spent, and resets guardTimer.
                if (state == 0) {
                    velocityX = 0;
                    velocityY = 0;
                    if (GameEngine.isGrounded()) {
                        state = 1;
                    } else if (GameEngine.isFirePressed() && !GameProgress.guard.spent) {
                        state = 7;
                        GameProgress.guardTimer = 0;
                    }
                }
                // Walking. Straight input sets full speed on land or ramps by friction in water,
                // and picks animation 4 (mirrored for left), 3 for up or 5 for down.
                if (state == 1) {
                    if (GameEngine.getDirection() == 3) {
                        direction = 3;
                        if (inWater) {
                            if (speed + velocityX > frictionX) {
                                velocityX -= frictionX;
                            } else {
                                velocityX = -speed;
                            }
                            if (velocityY != 0) {
                                if (velocityY > 0) {
                                    velocityY -= frictionY;
                                } else if (velocityY < 0) {
                                    velocityY += frictionY;
                                }
                                if (Math.abs(velocityY) <= frictionY) {
                                    velocityY = 0;
                                }
                            }
                        } else {
                            velocityX = -speed;
                            velocityY = 0;
                        }
                        if (animation != 4 || (animation == 4 && flip != 2)) {
                            setAnimation(4, true, 2);
                        }
                    } else if (GameEngine.getDirection() == 1) {
                        direction = 1;
                        if (inWater) {
                            if (speed - velocityX > frictionX) {
                                velocityX += frictionX;
                            } else {
                                velocityX = speed;
                            }
                            if (velocityY != 0) {
                                if (velocityY > 0) {
                                    velocityY -= frictionY;
                                } else if (velocityY < 0) {
                                    velocityY += frictionY;
                                }
                                if (Math.abs(velocityY) <= frictionY) {
                                    velocityY = 0;
                                }
                            }
                        } else {
                            velocityX = speed;
                            velocityY = 0;
                        }
                        if (animation != 4 || (animation == 4 && flip != 0)) {
                            setAnimation(4, true, 0);
                        }
                    } else if (GameEngine.getDirection() == 0) {
                        direction = 0;
                        if (inWater) {
                            if (speed + velocityY > frictionY) {
                                velocityY -= frictionY;
                            } else {
                                velocityY = -speed;
                            }
                            if (velocityX != 0) {
                                if (velocityX > 0) {
                                    velocityX -= frictionX;
                                } else if (velocityX < 0) {
                                    velocityX += frictionX;
                                }
                                if (Math.abs(velocityX) <= frictionX) {
                                    velocityX = 0;
                                }
                            }
                        } else {
                            velocityX = 0;
                            velocityY = -speed;
                        }
                        if (animation != 3) {
                            setAnimation(3, true, 0);
                        }
                    } else if (GameEngine.getDirection() == 2) {
                        direction = 2;
                        if (inWater) {
                            if (speed - velocityY > frictionY) {
                                velocityY += frictionY;
                            } else {
                                velocityY = speed;
                            }
                            if (velocityX != 0) {
                                if (velocityX > 0) {
                                    velocityX -= frictionX;
                                } else if (velocityX < 0) {
                                    velocityX += frictionX;
                                }
                                if (Math.abs(velocityX) <= frictionX) {
                                    velocityX = 0;
                                }
                            }
                        } else {
                            velocityX = 0;
                            velocityY = speed;
                        }
                        if (animation != 5) {
                            setAnimation(5, true, 0);
                        }
                    } else if (GameEngine.getDirection() == 4) {
                        // Diagonal speed is divided by about the square root of 2: 512 becomes
                        // 51200/141 = 363. The rounding below turns that into one pixel per axis,
                        // since (363+128)>>8 = 1 and (-363+128)>>8 = -1.
                        speed = (speed * 100) / 141;
                        if (inWater) {
                            if (speed + velocityX > frictionX) {
                                velocityX -= frictionX;
                            } else {
                                velocityX = -speed;
                            }
                            if (speed + velocityY > frictionY) {
                                velocityY -= frictionY;
                            } else {
                                velocityY = -speed;
                            }
                        } else {
                            velocityX = -speed;
                            velocityY = -speed;
                        }
                        // Up-left facing: facing down or showing animation 5 turns to face left.
                        // Otherwise, facing right or showing unmirrored animation 4 turns to face
                        // up, and up or left is kept. The animation then follows that facing.
                        if (!(direction == 2 || animation == 5)) {
                            if (direction == 1 || (animation == 4 && flip == 0)) {
                                direction = 0;
                            }
                        } else {
                            direction = 3;
                        }
                        if (direction == 3 && (animation != 4 || (animation == 4 && flip != 2))) {
                            setAnimation(4, true, 2);
                        } else if (direction == 0 && animation != 3) {
                            setAnimation(3, true, 0);
                        }
                    } else if (GameEngine.getDirection() == 5) {
                        speed = (speed * 100) / 141;
                        if (inWater) {
                            if (speed - velocityX > frictionX) {
                                velocityX += frictionX;
                            } else {
                                velocityX = speed;
                            }
                            if (speed + velocityY > frictionY) {
                                velocityY -= frictionY;
                            } else {
                                velocityY = -speed;
                            }
                        } else {
                            velocityX = speed;
                            velocityY = -speed;
                        }
                        // Up-right facing: facing down or showing animation 5 turns right.
                        // Otherwise, facing left or showing mirrored animation 4 turns up.
                        if (!(direction == 2 || animation == 5)) {
                            if (direction == 3 || (animation == 4 && flip == 2)) {
                                direction = 0;
                            }
                        } else {
                            direction = 1;
                        }
                        if (direction == 1 && (animation != 4 || (animation == 4 && flip == 2))) {
                            setAnimation(4, true, 0);
                        } else if (direction == 0 && animation != 3) {
                            setAnimation(3, true, 0);
                        }
                    } else if (GameEngine.getDirection() == 6) {
                        speed = (speed * 100) / 141;
                        if (inWater) {
                            if (speed + velocityX > frictionX) {
                                velocityX -= frictionX;
                            } else {
                                velocityX = -speed;
                            }
                            if (speed - velocityY > frictionY) {
                                velocityY += frictionY;
                            } else {
                                velocityY = speed;
                            }
                        } else {
                            velocityX = -speed;
                            velocityY = speed;
                        }
                        // Down-left facing: facing up or showing animation 3 turns left.
                        // Otherwise, facing right or showing unmirrored animation 4 turns down.
                        if (!(direction == 0 || animation == 3)) {
                            if (direction == 1 || (animation == 4 && flip == 0)) {
                                direction = 2;
                            }
                        } else {
                            direction = 3;
                        }
                        if (direction == 3 && (animation != 4 || (animation == 4 && flip != 2))) {
                            setAnimation(4, true, 2);
                        } else if (direction == 2 && animation != 5) {
                            setAnimation(5, true, 0);
                        }
                    } else if (GameEngine.getDirection() == 7) {
                        speed = (speed * 100) / 141;
                        if (inWater) {
                            if (speed - velocityX > frictionX) {
                                velocityX += frictionX;
                            } else {
                                velocityX = speed;
                            }
                            if (speed - velocityY > frictionY) {
                                velocityY += frictionY;
                            } else {
                                velocityY = speed;
                            }
                        } else {
                            velocityX = speed;
                            velocityY = speed;
                        }
                        // Down-right facing: facing up or showing animation 3 turns right.
                        // Otherwise, facing left or showing mirrored animation 4 turns down.
                        if (!(direction == 0 || animation == 3)) {
                            if (direction == 3 || (animation == 4 && flip == 2)) {
                                direction = 2;
                            }
                        } else {
                            direction = 1;
                        }
                        if (direction == 1 && (animation != 4 || (animation == 4 && flip != 0))) {
                            setAnimation(4, true, 0);
                        } else if (direction == 2 && animation != 5) {
                            setAnimation(5, true, 0);
                        }
                    } else if (GameEngine.isFirePressed()) {
                        state = 7;
                        GameProgress.guardTimer = 0;
                    }
                } else {
                    // State 7 lasts a single frame. It adds delta to guardTimer and hands over to
                    // state 4, whose non-looping animation replaces the one just set.
                    if (state == 7) {
                        if (direction == 3) {
                            if (animation != 13 || (animation == 13 && flip != 2)) {
                                setAnimation(13, true, 2);
                            }
                        } else if (direction == 0) {
                            if (animation != 14) {
                                setAnimation(14, true, 0);
                            }
                        } else if (direction == 2) {
                            if (animation != 12) {
                                setAnimation(12, true, 0);
                            }
                        } else if (direction == 1 && (animation != 13 || (animation == 13 && flip != 0))) {
                            setAnimation(13, true, 0);
                        }
                        GameProgress.guardTimer += delta;
                        state = 4;
                        if (direction == 3) {
                            setAnimation(10, false, 2);
                        } else if (direction == 0) {
                            setAnimation(11, false, 0);
                        } else if (direction == 2) {
                            setAnimation(9, false, 0);
                        } else if (direction == 1) {
                            setAnimation(10, false, 0);
                        }
                    }
                    // State 4 returns to idle when its animation ends. Until then the guard is
                    // placed once, at an offset from the player, if it is not spent and
                    // frame exceeds 1 for left or right, or 0 for up or down. The offsets
                    // are left (-10,-10), right (+10,-10), up (+5,-20) and down (-5,-5). spent
                    // then stays true, and only the constructor clears it.
                    if (state == 4) {
                        if (direction == 3) {
                            if (isAnimationDone()) {
                                setAnimation(1, true, 2);
                                state = 0;
                                velocityX = 0;
                                velocityY = 0;
                            } else if (!(GameProgress.guard.spent || frame <= 1)) {
                                GameProgress.guard.spent = true;
                                GameProgress.guard.direction = 3;
                                GameProgress.guard.x = x - 10;
                                GameProgress.guard.y = y - 10;
                                GameProgress.guard.setAnimation(3, true, 0);
                            }
                        } else if (direction == 1) {
                            if (isAnimationDone()) {
                                setAnimation(1, true, 0);
                                state = 0;
                                velocityX = 0;
                                velocityY = 0;
                            } else if (!(GameProgress.guard.spent || frame <= 1)) {
                                GameProgress.guard.spent = true;
                                GameProgress.guard.direction = 1;
                                GameProgress.guard.x = x + 10;
                                GameProgress.guard.y = y - 10;
                                GameProgress.guard.setAnimation(1, true, 0);
                            }
                        } else if (direction == 0) {
                            if (isAnimationDone()) {
                                setAnimation(0, true, 0);
                                state = 0;
                                velocityX = 0;
                                velocityY = 0;
                            } else if (!(GameProgress.guard.spent || frame <= 0)) {
                                GameProgress.guard.spent = true;
                                GameProgress.guard.direction = 0;
                                GameProgress.guard.x = x + 5;
                                GameProgress.guard.y = y - 20;
                                GameProgress.guard.setAnimation(0, true, 0);
                            }
                        } else if (direction == 2) {
                            if (isAnimationDone()) {
                                setAnimation(2, true, 0);
                                state = 0;
                                velocityX = 0;
                                velocityY = 0;
                            } else if (!(GameProgress.guard.spent || frame <= 0)) {
                                GameProgress.guard.spent = true;
                                GameProgress.guard.direction = 2;
                                GameProgress.guard.x = x - 5;
                                GameProgress.guard.y = y - 5;
                                GameProgress.guard.setAnimation(2, true, 0);
                            }
                        }
                    }
                    // State 6 ends when its animation finishes, returning to state 0 with the idle
                    // animation for the facing.
                    if (state == 6 && isAnimationDone()) {
                        if (direction == 3) {
                            setAnimation(1, true, 2);
                        } else if (direction == 0) {
                            setAnimation(0, true, 0);
                        } else if (direction == 2) {
                            setAnimation(2, true, 0);
                        } else if (direction == 1) {
                            setAnimation(1, true, 0);
                        }
                        state = 0;
                    }
                    // State 10 calls tickExit on every frame it lasts and ends once
                    // GameEngine.pieces reaches 5. At that point the actor's own inherited spent
                    // flag is set, timer becomes 16, the idle animation returns and pendingExit is
                    // cleared.
                    if (state == 10) {
                        GameProgress.tickExit();
                        if (GameEngine.pieces >= 5) {
                            spent = true;
                            timer = 16;
                            if (direction == 3) {
                                setAnimation(1, true, 2);
                            } else if (direction == 0) {
                                setAnimation(0, true, 0);
                            } else if (direction == 2) {
                                setAnimation(2, true, 0);
                            } else if (direction == 1) {
                                setAnimation(1, true, 0);
                            }
                            state = 0;
                            GameEngine.pendingExit = false;
                        }
                    }
                }
            }
        }
        // In every mode, a trap cell cuts velocity to a quarter before rounding. The arithmetic
        // shift floors, so 512 becomes 128 and -513 becomes -129.
        if (!alerted && state != 9 && GameProgress.isTrap(x / 8, y / 8)) {
            velocityX >>= 2;
            velocityY >>= 2;
        }
        // Rounds 8.8 velocity to whole pixels, with halves going up: 384 gives (384+128)>>8 = 2,
        // 383 gives 1, and -384 gives -1.
        int dx = (velocityX + 128) >> 8;
        int dy = (velocityY + 128) >> 8;
        // In scroll mode the actor is pushed by delta/frameDivisor. If that leaves it overlapping,
        // the push is undone and cameraLocked is set. The input move is then undone on each axis
        // that reaches or passes a view edge, and on both axes if the result is still not clear.
        if (GameProgress.scrolling) {
            int push = delta / GameProgress.frameDivisor;
            x += push;
            GameProgress.cameraLocked = false;
            if (!GameEngine.isClear(this)) {
                x -= push;
                GameProgress.cameraLocked = true;
            }
            // fromX and fromY keep the position after the push, so the clearance check below can
            // restore it.
            int fromX = x;
            int fromY = y;
            x += dx;
            y += dy;
            // A view edge counts as outside: x equal to viewX or to viewX + viewWidth also undoes
            // the move on that axis.
            if (x <= GameProgress.viewX || x >= GameProgress.viewX + GameProgress.viewWidth) {
                x -= dx;
            }
            if (y <= GameProgress.viewY || y >= GameProgress.viewY + GameProgress.viewHeight) {
                y -= dy;
            }
            // Only axes whose step is non-zero are returned to the post-push position.
            if (!GameEngine.isClear(this)) {
                if (dy != 0) {
                    y = fromY;
                }
                if (dx != 0) {
                    x = fromX;
                }
            }
        }
        // Only states 1, 3, 2 and 5 apply the step. Each axis is tried alone and undone if isClear
        // fails or the cell at the new position is non-zero, so a blocked x step still lets y move
        // along a wall.
        if (state == 1 || state == 3 || state == 2 || state == 5) {
            if (dx != 0) {
                x += dx;
                if (!GameEngine.isClear(this) || GameProgress.tileAt(x, y) != 0) {
                    x -= dx;
                }
            }
            if (dy != 0) {
                y += dy;
                if (!GameEngine.isClear(this) || GameProgress.tileAt(x, y) != 0) {
                    y -= dy;
                }
            }
        }
        // The optional clamp is inclusive at minX, maxX, minY and maxY and runs after the
        // collision checks.
        if (GameProgress.clampBounds) {
            if (x < GameProgress.minX) {
                x = GameProgress.minX;
            } else if (x > GameProgress.maxX) {
                x = GameProgress.maxX;
            }
            if (y < GameProgress.minY) {
                y = GameProgress.minY;
            } else if (y > GameProgress.maxY) {
                y = GameProgress.maxY;
            }
        }
        // setPosition commits x and y after all the adjustments above, then finishUpdate receives
        // the same delta.
        setPosition(x, y);
        finishUpdate(delta);
    }
}
