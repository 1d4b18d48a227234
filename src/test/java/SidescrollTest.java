import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 3, played with SidescrollPlayer: moves, the push, hazards and the attack. */
public class SidescrollTest
{
  @BeforeClass
  public static void startMidlet() throws Exception
  {
    Game.start();
    Game.toMainMenu();
  }

  private static SidescrollPlayer start() throws Exception
  {
    Game.playLevel(3);
    assertTrue(GameProgress.player instanceof SidescrollPlayer);
    return (SidescrollPlayer) GameProgress.player;
  }

  @Test
  public void movesEightWaysAndWaterSlowsIt() throws Exception
  {
    SpriteActor player = start();
    Game.place(24, 20);
    Game.assertMovesEightWays(player);
    // in water the speed builds up by 192 a frame and runs out the same way
    Game.place(32, 26);
    Game.hold(Game.RIGHT);
    Game.step(3);
    assertEquals(32 * 8 + 4 + 5, player.x);
    Game.release(Game.RIGHT);
    Game.step(5);
    assertEquals(32 * 8 + 4 + 7, player.x);
    assertEquals(0, player.state);
  }

  @Test
  public void pushOnATileOpensTheWallAheadAndOnlyFacingItsWay() throws Exception
  {
    SpriteActor player = start();
    // walking right along the corridor ends on the push tile, where only the push goes on
    Game.hold(Game.RIGHT);
    Game.step(60);
    assertEquals(2, GameProgress.tileAt(player.x, player.y));
    assertTrue(GameEngine.blockInput);
    int x = player.x;
    Game.step(5);
    assertEquals(x, player.x);
    Game.release(Game.RIGHT);
    // progress saved before; facing left the tile does nothing
    byte[] saved = {2, 0, 5, 4, 0};
    GameEngine.writeRecord(1, 1, saved);
    player.direction = 3;
    Game.press(Game.SELECT);
    assertEquals(2, GameProgress.tileAt(player.x, player.y));
    assertEquals(GameProgress.WALL, GameProgress.cellAt(16, 5));
    // the push slides the player on for a frame, then the tile and the wall go
    player.direction = 1;
    Game.press(Game.SELECT);
    assertEquals(2, player.state);
    Game.step(1);
    assertEquals(0, GameProgress.tileAt(player.x, player.y));
    for (int row = 4; row <= 6; row++)
      assertEquals('.', GameProgress.cellAt(16, row));
    Game.hold(Game.RIGHT);
    Game.step(10);
    Game.release(Game.RIGHT);
    assertTrue(player.x > 17 * 8);
    // saved progress is untouched by a push
    assertArrayEquals(saved, GameEngine.readRecord(1, 1));

    // tile 3 is pushed facing left
    Game.place(12, 33);
    player.direction = 3;
    Game.press(Game.SELECT);
    Game.step(1);
    assertEquals('.', GameProgress.cellAt(11, 33));
  }

  @Test
  public void spikesAndDeadlyCellsTakeALife() throws Exception
  {
    SpriteActor player = start();
    int lives = GameProgress.lives;
    Game.place(22, 13);
    Game.step(1);
    assertEquals(lives - 1, GameProgress.lives);
    player.hitCooldown = 0;
    Game.place(9, 20);
    Game.step(1);
    assertEquals(lives - 2, GameProgress.lives);
  }

  @Test
  public void attackStunsTheWalkersItOverlaps() throws Exception
  {
    SpriteActor player = start();
    SpriteActor walker = Game.actor(2);
    Game.place(walker.x / 8 - 1, walker.y / 8);
    Game.press(Game.SELECT);
    assertEquals(6, walker.state);
    assertEquals(27, walker.animation);
    // it faces the player, who stands to its left; the strike lasts a frame
    assertEquals(3, walker.direction);
    assertEquals(4, player.state);
    Game.step(1);
    assertEquals(0, player.state);
    // a walker already stunned keeps its time
    walker.stateTime = 1000;
    Game.press(Game.SELECT);
    assertTrue(walker.stateTime > 1000);
  }
}
