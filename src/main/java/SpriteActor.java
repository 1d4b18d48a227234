/**
 * Drives each game actor one tick at a time. updateState adds the elapsed milliseconds to
 * stateTime and, depending on the numeric type, runs a small state machine that moves the actor,
 * swaps animations and tests its boxes against the player and other GameProgress.actors entries,
 * then calls finishUpdate. finishUpdate counts down the hit cooldown and, once that cooldown is
 * spent, can deactivate actors whose scoreValue is zero or below, before letting Collidable
 * advance the animation. Counters such as coins, lives and the single projectileDistance used by
 * type 4 live in GameProgress. While GameProgress.freezeTime is positive, the per-type logic and
 * finishUpdate are skipped.
 */
public class SpriteActor extends Collidable
{
  /**
   * Points credited to GameProgress.coins and collectedTotal when a type 7 actor is picked up;
   * finishUpdate also treats a value of zero or less as the signal to deactivate the actor.
   */
  int scoreValue = 1;

  int cooldown;

  int spawnDelay;
  int frameCount;
  int animSpeed;
  /**
   * Milliseconds per pixel of movement, since step = elapsed / moveDivisor: with 39, an 80 ms tick
   * moves 2 pixels and anything under 39 ms moves none. Type 2 substitutes 39 when this is 0, but
   * type 3 divides by it directly, so it must be non-zero there.
   */
  int moveDivisor;
  /**
   * Milliseconds per pixel of fall while a type 3 actor is in state 2; it must be non-zero once
   * that state is reached.
   */
  int verticalDivisor;
  int groundY;
  int bodyWidth;
  int bodyHeight;
  int attackPower;
  int lives;
  int bonusValue;

  int maxSpeed;
  /**
   * Milliseconds an actor stays in its resting pose or state, measured against stateTime, before
   * it starts moving, turning or attacking.
   */
  int idleDuration;
  /**
   * Milliseconds a type 3 actor spends in state 0 without being blocked before it starts its drop.
   */
  int chaseDuration;
  /**
   * Current step of the per-type state machine; -1 matches none of the handled states until
   * something sets it.
   */
  int state = -1;

  /**
   * Flat list of grid cells stored as row, column pairs; it is cleared when a type 2 actor begins
   * an attack.
   */
  int[] path = null;
  /**
   * Milliseconds since the last state change; it is reset at most transitions and compared with
   * idleDuration, chaseDuration and the 5000 ms stun.
   */
  int stateTime;

  boolean alerted;

  private boolean chasing;

  SpriteActor()
  {
  }

  SpriteActor(int kind)
  {
    super(kind, 0);
  }

  /**
   * Advances one actor by deltaTime milliseconds; when no freeze is in force, stateTime grows and
   * finishUpdate runs even for inactive actors.
   */
  public void updateState(int deltaTime)
  {
    // while the level is frozen only some actor types keep animating
    if (GameProgress.freezeTime > 0)
    {
      if ((type == -1) || (type == -1) || (type == -1) || (type == 2) || (type == -1) || (type == 3) || (type == -1) || (type == -1) || (type == -1) || (type == 1) || (type == -1) || (type == 7) || (type == 1))
      {
        stateTime += deltaTime;

        super.update(deltaTime);
      }
      // Returning here skips finishUpdate as well, so hit cooldowns stop counting down and no
      // actor is removed until the freeze ends.
      return;
    }

    stateTime += deltaTime;

    if (active)
    {
      // A type 4 projectile moves by a fixed amount per call, ignoring deltaTime, in a direction
      // picked by its animation (3: x-3 and y+2; 1: x+3 and y+2; 0: y-3; 2: y+3), adding 3 to the
      // shared GameProgress.projectileDistance each time.
      if (type == 4)
      {
        int threshold = 12;

        if (animation == 3)
        {
          x -= 3;
          y += 2; GameProgress.projectileDistance += 3;
        }
        else if (animation == 1)
        {
          x += 3;
          y += 2; GameProgress.projectileDistance += 3;
        }
        else if (animation == 0)
        {
          y -= 3; GameProgress.projectileDistance += 3;
          threshold -= 10;
        }
        else if (animation == 2)
        {
          y += 3; GameProgress.projectileDistance += 3;
          threshold += 10;
        }
        else if (((animation == 4) || (animation == 5)) && (isAnimationDone()))
        {
          // Resetting the shared distance here lets the next projectile start counting from zero.
          active = false; GameProgress.projectileDistance = 0;
        }

        // Once the distance passes the threshold, the projectile ends. Sideways it goes from 12 to
        // 15 on the fifth call, upward the first call already gives 3 > 2, and downward it takes
        // eight calls to reach 24 > 22. Animation 5 is chosen when the tile at x/8, y/8 is water,
        // otherwise 4.
        if ((animation != 4) && (animation != 5) && (GameProgress.projectileDistance > threshold))
        {
          if (GameProgress.isWater(x / 8, y / 8))
            setAnimation(5, false, 0);
          else
            setAnimation(4, false, 0);
        }
        // While in animation 4, every type 2 actor whose box overlaps this attack box, and that is
        // neither already in state 6 nor showing animation 7, is put in state 6 with animation 27,
        // flipped when it faces direction 3. Its timer is reset so that its state 6 handler
        // restores it after 5000 ms.
        if (animation == 4)
        {
          int hitIndex = -1;

          // Empty slots are skipped rather than ending the scan.
          for (int index = 0; index < GameProgress.actors.length; index++)
          {
            SpriteActor other;
            if ((other = GameProgress.actors[index]) != null)
            {
              if (other.type == 2)
              {
                if (other.state != 6)
                  if ((other.overlap(x + attackX, y + attackY, attackWidth, attackHeight) > 0) && (other.animation != 7))
                  {
                    other.state = 6;
                    if (other.direction == 3)
                      other.setAnimation(27, true, 2);
                    else
                      other.setAnimation(27, true, 0);

                    other.stateTime = 0;
                  }
              }
              else if ((other.type != -1) && ((other.type == -1) || (other.type == -1)) && (other.overlap(x + attackX, y + attackY, attackWidth, attackHeight) > 0) && (other.animation != -1) && (other.animation != -1))
              {
                hitIndex = index;
              }
            }
          }

          if ((isAnimationDone()) && (hitIndex >= 0))
          {
            if (GameProgress.actors[hitIndex].animation == -1)
              GameProgress.actors[hitIndex].setAnimation(-1, true, 0);
            else if (GameProgress.actors[hitIndex].animation == -1)
              GameProgress.actors[hitIndex].setAnimation(-1, true, 0);
            else if (GameProgress.actors[hitIndex].animation == -1)
              GameProgress.actors[hitIndex].setAnimation(-1, true, 0);
            else if (GameProgress.actors[hitIndex].animation == -1) {
              GameProgress.actors[hitIndex].setAnimation(-1, true, 0);
            }
          }
        }
      }
      else {
        setAnimSpeed(3);
        int elapsed = deltaTime;
        SpriteActor self = this; SpriteActor player = GameProgress.player;

        // Type 2 cycles between state 0 (idle and patrol), state 4 (one attack animation) and
        // state 6 (stunned by a projectile); any other state does nothing.
        if (type == 2)
        {
          int time = elapsed; SpriteActor target = player; SpriteActor actor = self;

          switch (state)
          {
          case 0:
            // A zero divisor is replaced by 39 before dividing, so a 100 ms tick gives a step of 2
            // pixels.
            if (actor.moveDivisor == 0)
              actor.moveDivisor = 39;

            int step = time / actor.moveDivisor;
            // nextAnimation and nextFlip name the idle pose to fall back to if the step is
            // blocked. Pairing them with the walk makes a blocked actor later walk off the other
            // way: walking with animation 3 flipped (x falling) stops in idle 0 flipped, whose
            // timeout starts animation 3 unflipped with x rising. Likewise 19 stops in 16, which
            // leads to 12, and 12 stops in 9, which leads back to 19.
            int nextAnimation = 0;
            int nextFlip = 0;

            if ((animation == 3) && (flip == 2)) {
              actor.x -= step; nextFlip = 2;
            } else if (animation == 3) {
              actor.x += step;
            } else if (animation == 19) {
              actor.y -= step;
              nextAnimation = 16;
            } else if (animation == 12) {
              actor.y += step; nextAnimation = 9;
            } else if (((animation == 0) || (animation == 16) || (animation == 9)) && (actor.stateTime > actor.idleDuration))
            {
              if ((animation == 0) && (flip != 2))
              {
                actor.setAnimation(3, true, 2);
                actor.direction = 3;
              }
              else if ((animation == 0) && (flip == 2))
              {
                actor.setAnimation(3, true, 0);
                actor.direction = 1;
              }
              else if (animation == 9)
              {
                actor.setAnimation(19, true, 0);
                actor.direction = 0;
              }
              else if (animation == 16)
              {
                actor.setAnimation(12, true, 0);
                actor.direction = 2;
              }

            }

            if ((animation == 3) || (animation == 19) || (animation == 12))
            {
              // undo the step when the way is blocked
              if ((!GameEngine.isMoveAllowed(actor, target, actor.direction)) || (GameEngine.isBlocked(actor)))
              {
                if (actor.direction == 3)
                  actor.x += step;
                else if (actor.direction == 1)
                  actor.x -= step;
                else if (actor.direction == 0)
                  actor.y += step;
                else if (actor.direction == 2) {
                  actor.y -= step;
                }
                // Resetting stateTime makes the actor wait a full idleDuration in the idle pose
                // before it turns.
                actor.setAnimation(nextAnimation, true, nextFlip);
                actor.stateTime = 0;
              }
            }
            // When the two boxes meet, the attack animation follows the larger axis of the offset
            // to the player, with ties going to the vertical. For example, dx 10 and dy -10 picks
            // 22 (player above), dx 12 and dy 5 picks 6 unflipped, and dx -12 with dy 5 picks 6
            // flipped; with both offsets 0, it stays 6 unflipped.
            if (actor.hits(target.x + target.boxX, target.y + target.boxY, target.boxWidth, target.boxHeight))
            {
              int attackFlip = 0;
              int attackAnimation = 6;

              if (Math.abs(target.y - actor.y) >= Math.abs(target.x - actor.x))
              {
                if (target.y > actor.y)
                  attackAnimation = 15;
                else if (target.y < actor.y)
                  attackAnimation = 22;
              }
              else if (target.x > actor.x)
                attackAnimation = 6;
              else if (target.x < actor.x) {
                attackAnimation = 6; attackFlip = 2;
              }

              actor.setAnimation(attackAnimation, false, attackFlip);
              actor.state = 4;
              actor.path = null;
            }break;
          case 4:
            if (actor.isAnimationDone())
            {
              // When the attack animation ends, the idle pose for the current direction is
              // restored and the patrol timer restarts. Until then, each call in which the attack
              // box overlaps the player calls hitPlayer.
              if (actor.direction == 3)
                actor.setAnimation(0, true, 2);
              else if (actor.direction == 1)
                actor.setAnimation(0, true, 0);
              else if (actor.direction == 0)
                actor.setAnimation(16, true, 0);
              else if (actor.direction == 2) {
                actor.setAnimation(9, true, 0);
              }
              actor.stateTime = 0;
              actor.state = 0;
            }
            else if ((actor.attackWidth > 0) && (target.hits(actor.x + actor.attackX, actor.y + actor.attackY, actor.attackWidth, actor.attackHeight)))
            {
              GameProgress.hitPlayer();
            }
            break;
          case 6:
            // More than 5000 ms of stun returns the actor to state 0 in the idle pose for its
            // direction.
            if (actor.stateTime > 5000) {
              actor.state = 0;
              if (actor.direction == 3)
                actor.setAnimation(0, true, 2);
              else if (actor.direction == 1)
                actor.setAnimation(0, true, 0);
              else if (actor.direction == 0)
                actor.setAnimation(16, true, 0);
              else if (actor.direction == 2) {
                actor.setAnimation(9, true, 0);
              }
              actor.stateTime = 0;
            }break;
          default:
            break;
          }
        }
        else if (type == 3)
        {
          // Type 3 loops through state 0 (moving sideways while rising to baseY), state 1 (resting
          // after being blocked), state 2 (dropping) and state 3 (landing attack).
          int time = elapsed; SpriteActor target = player; SpriteActor actor = self;

          if (state == 0)
          {
            int step = time / actor.moveDivisor;

            if (actor.direction == 3)
              actor.x -= step;
            else {
              actor.x += step;
            }
            // Rising can overshoot baseY by up to one step; the next call, finding y not greater
            // than baseY, snaps y back to baseY.
            if (actor.y > actor.baseY)
              actor.y -= step;
            else {
              actor.y = actor.baseY;
            }
            // If blocked, the horizontal step is undone and the actor rests in state 1. Otherwise,
            // after more than chaseDuration in state 0, it starts the drop with animation 1,
            // flipped when facing direction 3.
            if (GameEngine.isBlocked(actor))
            {
              if (actor.direction == 3)
                actor.x += step;
              else
                actor.x -= step;
              actor.state = 1;
              actor.stateTime = 0;
            }
            else if (actor.stateTime > actor.chaseDuration)
            {
              actor.setAnimation(1, true, actor.direction == 3 ? 2 : 0);
              actor.state = 2;
            }
          }
          else if (state == 1)
          {
            int step = time / actor.moveDivisor;

            if (actor.y > actor.baseY)
              actor.y -= step;
            else {
              actor.y = actor.baseY;
            }
            // After resting longer than idleDuration the actor reverses: direction 3 turns to 1
            // unflipped, any other direction turns to 3 flipped, and it moves again in state 0.
            if (actor.stateTime > actor.idleDuration)
            {
              if (actor.direction == 3)
              {
                actor.direction = 1;
                actor.setAnimation(0, true, 0);
              }
              else
              {
                actor.direction = 3;
                actor.setAnimation(0, true, 2);
              }
              actor.stateTime = 0;
              actor.state = 0;
            }
          }
          else if (state == 2)
          {
            // During the drop, the horizontal step is undone if blocked but the fall is not, so
            // the actor keeps descending against a wall.
            int step = time / actor.moveDivisor;
            int fall = time / actor.verticalDivisor;

            if (actor.direction == 3)
              actor.x -= step;
            else {
              actor.x += step;
            }

            if (GameEngine.isBlocked(actor))
            {
              if (actor.direction == 3)
                actor.x += step;
              else {
                actor.x -= step;
              }
            }

            actor.y += fall;

            int tileX = actor.x / 8;
            int tileY = actor.y / 8;

            // the deeper the drop, the lower the tile it may land on
            int drop = actor.y - actor.baseY;
            int landed = 0;

            // A drop below 12 never lands, 12 to 19 lands only on a tile of level 2, 20 to 27
            // lands on level 1 or more, and 28 or more always lands. For example, baseY 40 and y
            // 64 give a drop of 24, which lands when tileLevel(x/8, 8) is at least 1.
            if ((drop >= 12) && (drop < 20))
            {
              if (GameProgress.tileLevel(tileX, tileY) == 2)
                landed = 1;
            }
            else if ((drop >= 20) && (drop < 28))
            {
              if (GameProgress.tileLevel(tileX, tileY) >= 1)
                landed = 1;
            }
            else if (drop >= 28)
            {
              landed = 1;
            }

            if (landed != 0)
            {
              if (actor.direction == 3)
                actor.setAnimation(2, false, 2);
              else {
                actor.setAnimation(2, false, 0);
              }
              actor.state = 3;
            }
          }
          else if (actor.state == 3)
          {
            // State 3 plays the landing animation once, hurting the player only while it is not
            // transformed, and state 0 resumes when the animation ends.
            if ((!GameProgress.playerTransformed) && (actor.attackWidth > 0) && (target.hits(actor.x + actor.attackX, actor.y + actor.attackY, actor.attackWidth, actor.attackHeight)))
            {
              GameProgress.hitPlayer();
            }

            if (actor.isAnimationDone())
            {
              if (actor.direction == 3)
                actor.setAnimation(0, true, 2);
              else {
                actor.setAnimation(0, true, 0);
              }
              actor.state = 0;
              actor.stateTime = 0;
            }

          }

          // While the player is transformed, this actor can only hurt it in states 0 and 1, and
          // only when the player is in state 7.
          if ((GameProgress.playerTransformed) && ((actor.state == 0) || (actor.state == 1)))
          {
            if ((target.state == 7) && (actor.attackWidth > 0) && (target.hits(actor.x + actor.attackX, actor.y + actor.attackY, actor.attackWidth, actor.attackHeight)))
            {
              GameProgress.hitPlayer();
            }

          }
        }
        else if ((type != -1) && (type != -1))
        {
          // Type 7 is a pickup: animations 0, 1 and 2 wait to be touched, and 3, 4 and 5 play once
          // after a touch, after which the actor deactivates itself.
          if (type == 7)
          {
            SpriteActor target = player;
            SpriteActor actor = self;

            if ((animation == 3) || (animation == 4) || (animation == 5))
            {
              if (actor.isAnimationDone())
                active = false;
            }
            else if (((!GameProgress.playerTransformed) || (target.state == 9)) && (actor.overlap(target.x + target.boxX, target.y + target.boxY, target.boxWidth, target.boxHeight) > 0))
            {
              // The touch counts when the player's box overlaps this one, provided the player is
              // not transformed or is in state 9.
              if (actor.animation == 0)
                actor.setAnimation(3, false, 0);
              else if (actor.animation == 1)
                actor.setAnimation(4, false, 0);
              else if (actor.animation == 2)
              {
                actor.setAnimation(5, false, 0);
                // The message is shown only while no progress bit is set yet. Since - binds
                // tighter than <<, the bit set is 1 << (level - 1), so level 3 sets the value 4.
                if (GameEngine.progressFlags == 0)
                  GameProgress.showMessage(570360105);
                GameEngine.progressFlags |= 1 << GameProgress.level - 1;
              }

              GameProgress.coins += actor.scoreValue;
              GameProgress.collectedTotal += actor.scoreValue;
              GameProgress.hudChanged = true;

              // every 100 coins grant an extra life, up to 10
              if (GameProgress.coins >= 100)
              {
                // Coins wrap rather than reset: 98 plus 5 gives 103, which becomes 3 and grants
                // one life. Lives stop at 10, but shownLives is copied either way, while
                // collectedTotal keeps the full count.
                GameProgress.coins %= 100;

                if (GameProgress.lives < 10)
                  GameProgress.lives += 1;
                GameProgress.shownLives = GameProgress.lives;
              }

              GameProgress.playSound(184549780);
            }
          }
          else if (type == 10)
          {
            // Type 10 switches to animation 1 once collectedTotal reaches 10; testing the current
            // animation keeps it from being restarted on every call.
            if ((GameProgress.collectedTotal >= 10) && (animation != 1))
              setAnimation(1, true, 0);
          }
          else if (type == -1)
          {
            if ((state == 0) && (stateTime > idleDuration))
            {
              state = 1;
              setAnimation(-1, false, 0);
            }
            else if (state == 1)
            {
              if (isAnimationDone())
              {
                state = 0;
                setAnimation(-1, true, 0);
                stateTime = 0;
              }

              if ((GameProgress.playerTransformed) && (attackWidth > 0) && (player.hits(x + attackX, y + attackY, attackWidth, attackHeight)))
              {
                GameProgress.hitPlayer();
              }
            }

          }
          else if ((type == 6) || (type == -1))
          {
            // Type 6 waits idleDuration in animation 0, plays animation 1 once, and returns to 0
            // with its timer reset. During animation 1 it hurts a player that is not transformed
            // and has no hitCooldown left.
            if ((state == 0) && (stateTime > idleDuration))
            {
              state = 1;
              setAnimation(1, false, 0);
            }
            else if (state == 1)
            {
              if (isAnimationDone())
              {
                state = 0;
                setAnimation(0, true, 0);
                stateTime = 0;
              }
              if ((!GameProgress.playerTransformed) && (attackWidth > 0) && (player.hitCooldown <= 0) && (player.hits(x + attackX, y + attackY, attackWidth, attackHeight)))
              {
                if (type == 6)
                {
                  GameProgress.hitPlayer();
                }
                else if ((type == -1) && (GameProgress.player != null) && (GameProgress.player.state != 10))
                {
                  GameProgress.player.state = 10;
                  if ((GameProgress.player.direction != 3) && (GameProgress.player.direction != 0))
                    GameProgress.player.setAnimation(24, false, 0);
                  else
                    GameProgress.player.setAnimation(24, false, 2);
                  GameProgress.catchPlayer();
                }
              }

            }

          }
          else if (type == -1)
          {
            if ((boxWidth > 0) && (player.touches(x + boxX, y + boxY, boxWidth, boxHeight)))
            {
              player.alerted = true;
              chasing = true;
            }
            else if ((state == 0) && (!chasing))
            {
              stateTime = 0;
            }

            if ((state == 0) && (stateTime > idleDuration))
            {
              state = 1;
              setAnimation(-1, false, 0);
            }
            if ((state == 1) && (isAnimationDone()))
            {
              state = 2;
              stateTime = 0;
              setAnimation(-1, true, 0);
            }
            if ((state == 2) && (stateTime > chaseDuration))
            {
              state = 3;
              setAnimation(-1, false, 0);
            }
            if ((state == 3) && (isAnimationDone()))
            {
              state = 0;
              setAnimation(-1, true, 0);
              stateTime = 0;
              chasing = false;
            }
          }
          else if (type == -1)
          {
            if ((boxWidth > 0) && (player.touches(x + boxX, y + boxY, boxWidth, boxHeight)))
            {
              player.alerted = true;
            }

            if ((state == 0) && (stateTime > idleDuration))
            {
              state = 1;
              setAnimation(-1, false, 0);
            }
            if ((state == 1) && (isAnimationDone()))
            {
              state = 2;
              stateTime = 0;
              setAnimation(-1, true, 0);
            }
            if ((state == 2) && (stateTime > chaseDuration))
            {
              state = 3;
              setAnimation(-1, false, 0);
            }
            if ((state == 3) && (isAnimationDone()))
            {
              state = 0;
              setAnimation(-1, true, 0);
              stateTime = 0;
            }
          }
          else if (type == -1)
          {
            if ((boxWidth > 0) && (player.touches(x + boxX, y + boxY, boxWidth, boxHeight)))
            {
              player.alerted = true;
              chasing = true;
            }
            else if ((state == 0) && (!chasing))
            {
              stateTime = 0;
            }

            if ((state == 0) && (stateTime > idleDuration))
            {
              state = 1;
              setAnimation(-1, false, 0);
            }
            if ((state == 1) && (isAnimationDone()))
            {
              state = 2;
              stateTime = 0;
              setAnimation(-1, true, 0);
            }
            if ((state == 2) && (stateTime > chaseDuration))
            {
              state = 3;
              setAnimation(-1, false, 0);
            }
            if ((state == 3) && (isAnimationDone()))
            {
              state = 0;
              setAnimation(-1, true, 0);
              stateTime = 0;
              chasing = false;
            }
          }
          else if (type == -1)
          {
            if ((boxWidth > 0) && (player.touches(x + boxX, y + boxY, boxWidth, boxHeight)))
            {
              player.alerted = true;
            }

            if ((state == 0) && (stateTime > idleDuration))
            {
              state = 1;
              setAnimation(-1, false, 0);
            }
            if ((state == 1) && (isAnimationDone()))
            {
              state = 2;
              stateTime = 0;
              setAnimation(-1, true, 0);
            }
            if ((state == 2) && (stateTime > chaseDuration))
            {
              state = 3;
              setAnimation(-1, false, 0);
            }
            if ((state == 3) && (isAnimationDone()))
            {
              state = 0;
              setAnimation(-1, true, 0);
              stateTime = 0;
            }
          }
          else if (type == -1)
          {
            if ((state == 0) && (stateTime > idleDuration))
            {
              state = 1;
              setAnimation(-1, false, 0);
            }
            if ((state == 1) && (isAnimationDone()))
            {
              state = 2;
              setAnimation(-1, true, 0);
              stateTime = 0;
            }
            if (state == 2)
            {
              if (stateTime > chaseDuration)
              {
                state = 3;
                setAnimation(-1, false, 0);
              }
              else if ((player.type != -1) || (!GameProgress.playerTransformed))
              {
                if (player.hits(x + attackX, y + attackY, attackWidth, attackHeight))
                {
                  GameProgress.crushPlayer();
                }
              }
            }
            if ((state == 3) && (isAnimationDone()))
            {
              state = 0;
              setAnimation(-1, true, 0);
              stateTime = 0;
            }

          }
          else if ((type == -1) && (GameProgress.waypointCount > GameProgress.waypointIndex))
          {
            int time = elapsed; SpriteActor actor = self;

            if (animation != GameProgress.waypointAnimations[GameProgress.waypointIndex])
              actor.setAnimation(GameProgress.waypointAnimations[GameProgress.waypointIndex], true, 0);
            if (actor.path == null)
              actor.path = GameEngine.findPath(actor.y / 8, actor.x / 8, GameProgress.waypointRows[GameProgress.waypointIndex], GameProgress.waypointColumns[GameProgress.waypointIndex], false);

            // walk along the path towards the current waypoint
            if ((actor.path != null) && (actor.path.length > 1))
            {
              int step = time / GameProgress.waypointSpeeds[GameProgress.waypointIndex];

              int targetX = (actor.path[1] << 3) + 4;
              int targetY = (actor.path[0] << 3) + 4;

              int oldX = actor.x;
              int oldY = actor.y;

              if ((actor.x / 8 == GameProgress.waypointColumns[GameProgress.waypointIndex]) && (actor.y / 8 == GameProgress.waypointRows[GameProgress.waypointIndex]) && (GameProgress.waypointCount > GameProgress.waypointIndex + 1))
              {
                GameProgress.waypointIndex += 1;

                actor.path = GameEngine.findPath(actor.y / 8, actor.x / 8, GameProgress.waypointRows[GameProgress.waypointIndex], GameProgress.waypointColumns[GameProgress.waypointIndex], false);
              }
              else if ((actor.x / 8 == actor.path[1]) && (actor.y / 8 == actor.path[0]))
              {
                // drop the reached step from the front of the path
                for (int n = 0; n < actor.path.length - 2; n++)
                {
                  actor.path[n] = actor.path[(n + 2)];
                }

              }

              if (actor.x / 8 != actor.path[1])
              {
                if (targetX < oldX)
                  actor.x -= step;
                else if (targetX > oldX)
                  actor.x += step;
              }
              if (actor.y / 8 != actor.path[0])
              {
                if (targetY < oldY)
                  actor.y -= step;
                else if (targetY > oldY) {
                  actor.y += step;
                }
              }
            }

            for (int index = 0; (index < GameProgress.actors.length) && (GameProgress.actors[index] != null); index++)
            {
              if ((GameProgress.actors[index].type == 7) && ((GameProgress.actors[index].x - actor.x) * (GameProgress.actors[index].x - actor.x) + (GameProgress.actors[index].y - actor.y) * (GameProgress.actors[index].y - actor.y) <= 64))
              {
                if (actor.overlap(GameProgress.actors[index].x + GameProgress.actors[index].boxX, GameProgress.actors[index].y + GameProgress.actors[index].boxY, GameProgress.actors[index].boxWidth, GameProgress.actors[index].boxHeight) > 0)
                {
                  if (GameProgress.actors[index].animation == 0)
                  {
                    GameProgress.actors[index].setAnimation(3, false, 0);
                    GameProgress.followerCoins += GameProgress.actors[index].scoreValue; } else {
                    if (GameProgress.actors[index].animation != 2)
                      continue;
                    GameProgress.actors[index].setAnimation(5, false, 0);
                    GameProgress.followerCoins += GameProgress.actors[index].scoreValue;
                  }
                }
              }
            }
          }
        }

        self = this; player = GameProgress.player;
        // the first time the player enters the area in front of this actor, mark it as triggered
        if ((type != -1) && (self.bodyWidth > 0) && (!self.triggered))
        {
          // The area lies on the side the actor faces: direction 3 places it left of x and 1 right
          // of x, both centred on y, while 0 places it above and 2 below, both centred on x. Any
          // other direction leaves the corner at 0,0. For example, x 100, y 50, direction 3 and a
          // 32 by 16 body give the area x 68 to 100, y 42 to 58.
          int areaX = 0; int areaY = 0; int areaWidth = self.bodyWidth; int areaHeight = self.bodyHeight;

          if (self.direction == 3)
          {
            areaX = self.x - areaWidth;
            areaY = self.y - areaHeight / 2;
          }
          else if (self.direction == 1)
          {
            areaX = self.x;
            areaY = self.y - areaHeight / 2;
          }
          else if (self.direction == 0)
          {
            areaX = self.x - areaWidth / 2;
            areaY = self.y - areaHeight;
          }
          else if (self.direction == 2)
          {
            areaX = self.x - areaWidth / 2;
            areaY = self.y;
          }

          if (player.overlap(areaX, areaY, areaWidth, areaHeight) > 0)
          {
            // Triggering restarts stateTime, and triggered keeps this check from firing again
            // until finishUpdate clears it.
            self.triggered = true;
            self.stateTime = 0;
          }
        }
      }
    }
    finishUpdate(deltaTime);
  }

  /**
   * Counts hitCooldown down by one per call, not per millisecond. Only once it has reached zero
   * does a scoreValue of zero or less deactivate the actor and clear triggered. Collidable's
   * update then runs only for actors still active, so an actor deactivated here is not advanced
   * this tick.
   */
  public final void finishUpdate(int deltaTime)
  {
    if (hitCooldown > 0)
    {
      hitCooldown -= 1;
    }
    else if (scoreValue <= 0)
    {
      if (type != -1)
      {
        active = false;
        triggered = false;
      }
      else if (state != 3)
      {
        state = 3;

        setAnimation(-1, true, 0);
      }

    }

    if (active)
      super.update(deltaTime);
  }
}
