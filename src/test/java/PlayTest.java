/*
 * Plays level 1 after one class-wide start, checking walking, running, sliding, water, spikes,
 * thin ice, the single throw, item pickups and a full run to the open gate. Game.place takes
 * 8-pixel tile coordinates and puts the player at col * 8 + 4 horizontally, as the water test's
 * expected x shows. Every test but the first opens its level with playLevel; the first goes from
 * the main menu through the loading screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing with Player: a new game through level 1, the player's moves, the items. */
public class PlayTest
{
  @BeforeClass
  public static void startMidlet() throws Exception
  {
    Game.start();
    Game.toMainMenu();
  }

  @Test
  public void newGamePlaysLevelOneToItsOpenGateThenShowsLevelTwo() throws Exception
  {
    GameProgress.reset();
    GameProgress.levelReached = 0;
    GameController.setState(18);
    Game.choose("Play");
    Game.until(27, 8);
    assertEquals(1, GameProgress.level);
    // After state 27 is reached, one frame leaves loading part way, four more finish it, and
    // SELECT then enters play, state 101.
    Game.step(1);
    assertTrue(GameProgress.loadPercent > 0 && GameProgress.loadPercent < 100);
    Game.paint();
    Game.step(4);
    assertTrue(GameProgress.loadingDone);
    Game.press(Game.SELECT);
    Game.until(101, 2);
    Game.paint();
    SpriteActor gate = GameProgress.actors[10];
    assertEquals(10, gate.type);

    // running right along the corridor picks up the ten coins, and the gate opens
    Game.hold('6');
    // Holding '6' runs right; the loop stops at gameWon or after 200 frames, so a run that never
    // wins fails on the asserts below instead of hanging.
    for (int i = 0; i < 200 && !GameProgress.gameWon; i++)
      Game.step(1);
    Game.release('6');
    assertEquals(10, GameProgress.collectedTotal);
    assertEquals(1, gate.animation);
    assertEquals(9, GameProgress.player.state);
    // Winning stores 1 in byte 0 of record slot 1, the byte the menu tests read as level reached.
    assertEquals(1, GameEngine.readRecord(1, 1)[0]);
    Game.paint();
    Game.until(27, 60);
    assertEquals(2, GameProgress.level);

    // the next start, with nothing in memory yet, reads the record: the level menu opens two rows
    GameProgress.levelReached = 0;
    // levelReached is cleared in memory so only the record can supply it; one level reached gives
    // the level menu mask 3, two rows.
    GameController.screenState = 3;
    Game.step(1);
    GameController.setState(18);
    Game.choose("Select level");
    Game.until(41, 8);
    assertEquals(3, ((int[]) Game.menu()[1])[0]);
  }

  @Test
  public void directionHeldFromTheLevelsFirstFrameMovesThePlayer() throws Exception
  {
    Game.playLevel(1);
    SpriteActor player = GameProgress.player;
    int x = player.x;
    Game.hold(Game.RIGHT);
    Game.step(3);
    Game.release(Game.RIGHT);
    assertTrue(player.x > x);
  }

  @Test
  public void playerWalksEightWaysAndRunsWithTheNumberKeys() throws Exception
  {
    Game.playLevel(1);
    SpriteActor player = Game.place(42, 30);
    Game.assertMovesEightWays(player);
    // arrows walk two pixels a frame, 2 4 6 8 run three
    int x = player.x;
    Game.hold(Game.LEFT);
    Game.step(3);
    Game.release(Game.LEFT);
    assertEquals(-6, player.x - x);
    Game.hold('4');
    // The single step after holding '4' is left out of the measurement, so three running frames
    // give 3 * 3 = 9 pixels.
    Game.step(1);
    x = player.x;
    Game.step(3);
    assertEquals(2, player.state);
    assertEquals(-9, player.x - x);
    Game.release('4');
    // a wall stops the player: the room's right wall is at column 47
    Game.place(45, 30);
    Game.hold(Game.RIGHT);
    Game.step(10);
    Game.release(Game.RIGHT);
    // the body stops at the room's right wall, column 47
    assertEquals(47 * 8 - 6, player.x);
  }

  @Test
  public void slopeSlidesThePlayerDownAndUpClimbsIt() throws Exception
  {
    Game.playLevel(1);
    SpriteActor player = Game.place(22, 17);
    Game.hold(Game.DOWN);
    Game.step(1);
    Game.release(Game.DOWN);
    Game.step(1);
    assertEquals(3, player.state);
    for (int i = 0; i < 30 && player.state == 3; i++)
      Game.step(1);
    // slid without a key until the point half a body below left the slope's last row
    assertEquals(0, player.state);
    // 24 * 8 - 8 = 184: the point 8 pixels below y is at 192, the top of row 24, just past the
    // slope.
    assertEquals(24 * 8 - 8, player.y);
    Game.hold(Game.UP);
    int y = player.y;
    Game.step(20);
    assertTrue(player.y < y - 10);
    assertTrue(GameProgress.isSolid(player.x, player.y));
    Game.release(Game.UP);
  }

  @Test
  public void waterSlowsTheStartAndLetsThePlayerDrift() throws Exception
  {
    Game.playLevel(1);
    Player player = (Player) Game.place(6, 13);
    Game.hold(Game.RIGHT);
    Game.step(3);
    // 192 then 384 then the full 512 in 8.8 fixed point: 1 + 2 + 2 pixels
    assertEquals(6 * 8 + 4 + 5, player.x);
    Game.release(Game.RIGHT);
    int x = player.x;
    Game.step(5);
    // After release the velocity runs down to 0 within five frames, carrying the player 2 more
    // pixels.
    assertEquals(x + 2, player.x);
    assertEquals(0, player.velocityX);
  }

  @Test
  public void spikesSlowThePlayerAndThinIceBreaks() throws Exception
  {
    Game.playLevel(1);
    SpriteActor player = Game.place(5, 27);
    Game.hold(Game.RIGHT);
    Game.step(1);
    assertEquals(5, player.state);
    Game.step(2);
    Game.release(Game.RIGHT);
    // On spikes the speed builds up as in water, 1 + 2 + 2 pixels over three frames, and three
    // frames later the player is in state 8 with all 6 lives kept.
    assertEquals(5 * 8 + 4 + 1 + 2 + 2, player.x);
    Game.step(3);
    assertEquals(8, player.state);
    assertEquals(6, GameProgress.lives);

    Game.place(32, 29);
    assertTrue(GameProgress.isTrap(32, 29));
    // One frame on the thin ice at column 32, row 29 turns that cell from trap to water.
    Game.step(1);
    assertTrue(GameProgress.isWater(32, 29));
  }

  @Test
  public void theOneThrowStunsAWalker() throws Exception
  {
    Game.playLevel(1);
    SpriteActor walker = Game.actor(2);
    // The player stands three tiles left of the walker, on its row, so the throw can reach it
    // within ten frames.
    SpriteActor player = Game.place(walker.x / 8 - 3, walker.y / 8);
    Game.press(Game.SELECT);
    assertEquals(4, player.state);
    for (int i = 0; i < 10 && walker.state != 6; i++)
      Game.step(1);
    assertEquals(6, walker.state);
    assertEquals(27, walker.animation);
    assertTrue(GameProgress.guard.spent);
    Game.paint();
    // one throw only
    Game.step(20);
    assertFalse(GameProgress.guard.active);
    assertEquals(0, player.state);
    Game.press(Game.SELECT);
    assertEquals(0, player.state);
  }

  @Test
  public void itemsCountAndEveryHundredCoinsGiveALife() throws Exception
  {
    Game.playLevel(1);
    GameProgress.coins = 90;
    int lives = GameProgress.lives;
    // a big coin is worth 25
    Game.place(6, 35);
    Game.step(2);
    // 90 + 25 = 115: the hundred becomes one life and 15 coins remain, while collectedTotal shows
    // the coin's whole 25.
    assertEquals(15, GameProgress.coins);
    assertEquals(lives + 1, GameProgress.lives);
    assertEquals(25, GameProgress.collectedTotal);

    GameEngine.progressFlags = 0;
    Game.place(42, 35);
    Game.step(2);
    assertEquals(1, GameEngine.progressFlags);
    assertEquals(GameEngine.getText(570360105), messageShown());
    Game.paint();
  }

  private static String messageShown() throws Exception
  {
    java.lang.reflect.Field field = GameProgress.class.getDeclaredField("message");
    field.setAccessible(true);
    // A message counts as shown only while cooldown is above 0; otherwise null is returned
    // whatever the field holds.
    return GameEngine.cooldown > 0 ? (String) field.get(null) : null;
  }
}
