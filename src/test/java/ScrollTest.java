import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The auto-scrolling levels: 2 with Player, 4 with SidescrollPlayer. */
public class ScrollTest
{
  @BeforeClass
  public static void startMidlet() throws Exception
  {
    Game.start();
    Game.toMainMenu();
  }

  @Test
  public void playerIsPushedAlongAndSteersWithinTheView() throws Exception
  {
    Game.playLevel(2);
    SpriteActor player = GameProgress.player;
    assertTrue(GameProgress.scrolling);
    assertEquals(11, player.state);
    int x = player.x;
    Game.step(10);
    // the view and the player move by the frame time / frame divisor: 55 / 20 = 2 pixels a frame
    assertEquals(20, GameProgress.viewX);
    assertEquals(x + 20, player.x);
    // steering left runs at 60 % of the push, and the view's left edge holds the player back
    Game.hold(Game.LEFT);
    Game.step(5);
    assertEquals(x + 25, player.x);
    Game.step(60);
    Game.release(Game.LEFT);
    assertTrue(player.x > GameProgress.viewX && player.x <= GameProgress.viewX + 2);
  }

  @Test
  public void playersActionPlaysOnceAndReturnsToTheScroll() throws Exception
  {
    Game.playLevel(2);
    SpriteActor player = GameProgress.player;
    Game.press(Game.SELECT);
    assertEquals(12, player.state);
    Game.step(7);
    assertEquals(11, player.state);
  }

  @Test
  public void blockHoldsTheViewUntilSteeredRoundAndTheGateWinsLevelTwo() throws Exception
  {
    Game.playLevel(2);
    SpriteActor player = GameProgress.player;
    // the block at column 64 stops the player, and the view waits for it
    for (int i = 0; i < 400 && !GameProgress.cameraLocked; i++)
      Game.step(1);
    assertTrue(GameProgress.cameraLocked);
    int view = GameProgress.viewX;
    Game.step(3);
    assertEquals(view, GameProgress.viewX);
    Game.hold(Game.UP);
    Game.step(30);
    Game.release(Game.UP);
    Game.step(20);
    assertTrue(GameProgress.viewX > view);
    Game.hold(Game.DOWN);
    Game.step(30);
    Game.release(Game.DOWN);
    for (int i = 0; i < 600 && !GameProgress.gameWon; i++)
      Game.step(1);
    assertTrue(GameProgress.collectedTotal >= 10);
    assertEquals(9, player.state);
    Game.until(27, 60);
    assertEquals(3, GameProgress.level);
  }

  @Test
  public void sidescrollPlayerDivesLandsByTheFloorsHeightAndRises() throws Exception
  {
    Game.playLevel(4);
    SpriteActor player = GameProgress.player;
    assertEquals(7, player.state);
    Game.step(2);
    // over a high floe ('=') it lands after 12 pixels, over a low one ('-') after 20, else after 28
    int[][] dives = {{18, 12}, {14, 20}, {20, 28}};
    for (int i = 0; i < dives.length; i++)
    {
      player.x = dives[i][0] * 8;
      int y = player.y;
      Game.press(Game.SELECT);
      assertEquals(8, player.state);
      for (int j = 0; j < 10 && player.state == 8; j++)
        Game.step(1);
      assertEquals(9, player.state);
      assertEquals(dives[i][1], player.y - y);
      Game.step(1);
      assertEquals(10, player.state);
      Game.step(10);
      assertEquals(7, player.state);
      assertEquals(y, player.y);
    }
    // landing on a walker stuns it
    SpriteActor walker = Game.actor(2);
    while (GameProgress.viewX < 100)
      Game.step(1);
    player.x = walker.x - 14;
    Game.press(Game.SELECT);
    for (int j = 0; j < 10 && player.state == 8; j++)
      Game.step(1);
    assertEquals(6, walker.state);
    Game.paint();

    // pushed along, it picks up the coins on its line and wins at the gate
    for (int i = 0; i < 700 && !GameProgress.gameWon; i++)
      Game.step(1);
    assertTrue(GameProgress.collectedTotal >= 10);
    assertEquals(12, player.state);
    Game.until(27, 60);
    assertEquals(5, GameProgress.level);
  }
}
