import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Enemies and lives, the pause menu, and the way to the last level's end. */
public class EnemyTest
{
  @BeforeClass
  public static void startMidlet() throws Exception
  {
    Game.start();
    Game.toMainMenu();
  }

  @Test
  public void walkerTakesOneLifeAndTheCooldownProtectsThePlayer() throws Exception
  {
    Game.playLevel(1);
    SpriteActor walker = Game.actor(2);
    SpriteActor player = Game.place(walker.x / 8, walker.y / 8);
    Game.step(1);
    assertEquals(4, walker.state);
    for (int i = 0; i < 8 && GameProgress.lives == 6; i++)
      Game.step(1);
    assertEquals(5, GameProgress.lives);
    assertEquals(6, player.state);
    assertTrue(player.hitCooldown > 0);
    Game.paint();
    // the walker attacks again at once, but only after the cooldown does it take a life
    Game.step(30);
    assertEquals(5, GameProgress.lives);
    for (int i = 0; i < 30 && GameProgress.lives == 5; i++)
    {
      Game.place(walker.x / 8, walker.y / 8);
      Game.step(1);
    }
    assertEquals(4, GameProgress.lives);
  }

  @Test
  public void flyerHitsWhereItLands() throws Exception
  {
    Game.playLevel(5);
    SpriteActor flyer = Game.actor(3);
    for (int i = 0; i < 100 && flyer.state != 3; i++)
      Game.step(1);
    assertEquals(3, flyer.state);
    // it dropped from its height; nothing raised lay below, so the drop ran to 28 pixels or more
    assertTrue(flyer.y - flyer.baseY >= 28);
    int lives = GameProgress.lives;
    Game.place(flyer.x / 8, flyer.y / 8);
    Game.step(1);
    assertEquals(lives - 1, GameProgress.lives);
    // the landing's 3 frames of 100 ms take six of the game's 55 ms frames
    Game.step(4);
    assertEquals(3, flyer.state);
    // then it rises back to its height
    Game.step(40);
    assertEquals(flyer.baseY, flyer.y);
  }

  @Test
  public void periodicAttackerHitsOnlyWhileItAttacks() throws Exception
  {
    Game.playLevel(5);
    SpriteActor attacker = Game.actor(6);
    Game.place(attacker.x / 8 + 1, attacker.y / 8);
    int lives = GameProgress.lives;
    Game.step(20);
    assertEquals(0, attacker.state);
    assertEquals(lives, GameProgress.lives);
    Game.step(10);
    assertEquals(lives - 1, GameProgress.lives);
  }

  @Test
  public void withoutLivesTheGameIsOverAndTheMainMenuFollows() throws Exception
  {
    GameEngine.clearSlot(1);
    Game.playLevel(1);
    int reached = GameProgress.levelReached;
    GameProgress.lives = 1;
    SpriteActor walker = Game.actor(2);
    Game.place(walker.x / 8, walker.y / 8);
    Game.step(8);
    assertEquals(0, GameProgress.lives);
    Game.paint();
    Game.until(18, 60);
    // progress kept and saved, with a full set of lives for the next game
    assertEquals(6, GameProgress.lives);
    assertEquals(reached, GameProgress.levelReached);
    byte[] saved = GameEngine.readRecord(1, 1);
    assertEquals(reached, saved[0]);
    assertEquals(6, saved[3]);
  }

  @Test
  public void pauseMenuResumesRestartsAndLeaves() throws Exception
  {
    Game.playLevel(1);
    int startLives = GameProgress.lives;
    Game.press(Game.SOFT_RIGHT);
    assertEquals(29, Game.state());
    Game.paint();
    assertArrayEquals(new String[] {"Paused", ""}, (String[]) Game.menu()[4]);
    Game.choose("Resume");
    assertEquals(101, Game.state());
    // the first coins of the corridor
    Game.hold('6');
    for (int i = 0; i < 100 && GameProgress.collectedTotal == 0; i++)
      Game.step(1);
    Game.release('6');
    assertTrue(GameProgress.collectedTotal > 0);

    // restart: No returns to the pause menu, Yes loads the level again with the lives it began with
    Game.press(Game.SOFT_RIGHT);
    Game.choose("Restart level");
    Game.choose("No");
    assertEquals(29, Game.state());
    GameProgress.lives = 1;
    Game.choose("Restart level");
    Game.choose("Yes");
    assertEquals(27, Game.state());
    assertEquals(startLives, GameProgress.lives);
    assertEquals(1, GameProgress.level);
    Game.step(5);
    Game.press(Game.SELECT);
    Game.until(101, 2);
    assertEquals(0, GameProgress.collectedTotal);

    // options and help come back to the pause menu
    Game.press(Game.SOFT_RIGHT);
    Game.choose("Options");
    assertEquals(23, Game.state());
    Game.press(Game.SOFT_RIGHT);
    assertEquals(29, Game.state());
    assertEquals("Options", Game.label());
    Game.choose("Help");
    assertEquals(25, Game.state());
    Game.press(Game.SOFT_RIGHT);
    assertEquals(29, Game.state());
    Game.choose("Main menu");
    Game.choose("Yes");
    assertEquals(18, Game.state());
    assertFalse(GameProgress.loadingDone);
  }

  @Test
  public void closedGateDoesNotWin() throws Exception
  {
    Game.playLevel(1);
    SpriteActor gate = Game.actor(10);
    Game.place(gate.x / 8, gate.y / 8);
    Game.step(5);
    assertEquals(0, gate.animation);
    assertFalse(GameProgress.gameWon);
  }

  @Test
  public void finishingTheLastLevelWritesFlags63AndOpensTheBonusRow() throws Exception
  {
    Game.playLevel(6);
    assertEquals(6, GameProgress.level);
    GameProgress.collectedTotal = 10;
    SpriteActor gate = Game.actor(10);
    Game.step(1);
    Game.place(gate.x / 8, gate.y / 8);
    Game.step(1);
    assertTrue(GameProgress.gameWon);
    Game.until(46, 60);
    Game.paint();
    assertEquals(63, GameEngine.readRecord(1, 1)[2]);
    Game.press(Game.SOFT_RIGHT);
    assertEquals(18, Game.state());
    Game.choose("Bonus");
    Game.until(42, 8);
  }
}
