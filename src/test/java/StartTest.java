/*
 * Walks the first start in order: NAME_ASCENDING makes test1 to test5 run by name, and each
 * continues from the state the previous one left, with the game started once and never reset. The
 * path runs from the start states through the language menu (4) and the sound question (30) to the
 * intro screens and the main menu (18). It then restarts from state 3 to check that the saved
 * language skips the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first start, stage by stage, as a new player sees it; no keys but where a screen waits for one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
  @BeforeClass
  public static void startMidlet() throws Exception
  {
    Game.start();
  }

  @Test
  public void test1StartShowsTheCanvasPaintsAndLoads() throws Exception
  {
    assertSame(GameEngine.canvas, GameEngine.display.getCurrent());
    // state 2's frame led to 3, which paints its background before its update sets up the screen
    assertEquals(3, Game.state());
    Image image = Image.createImage(240, 320);
    GameEngine.canvas.paint(image.getGraphics());
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
    // Only the low 24 bits are compared, so the alpha byte of the painted pixel does not matter.
    assertEquals(13099502, pixel[0] & 0xFFFFFF);
    Game.step(1);
    assertEquals(4, Game.state());
    assertEquals(240, GameEngine.screenWidth);
    assertEquals(320, GameEngine.screenHeight);

    // pauseApp stops the frame loop, startApp runs it again
    int time = GameEngine.currentTime;
    GameEngine.midlet.startApp();
    // Waits up to 100 sleeps of 20 ms for the loop to advance currentTime; after pauseApp the
    // first 100 ms let a frame already running finish before the time is sampled.
    for (int i = 0; i < 100 && GameEngine.currentTime == time; i++)
      Thread.sleep(20);
    assertTrue(GameEngine.currentTime > time);
    GameEngine.midlet.pauseApp();
    Thread.sleep(100);
    time = GameEngine.currentTime;
    Thread.sleep(200);
    assertEquals(time, GameEngine.currentTime);
  }

  @Test
  public void test2LanguageMenuSwitchesEveryTextAndRemembersIt() throws Exception
  {
    assertEquals(4, Game.state());
    assertArrayEquals(new String[] {"English", "Deutsch"}, (String[]) Game.menu()[2]);
    assertEquals("Play", GameEngine.getText(570360147));
    Game.choose("Deutsch");
    assertEquals("Spielen", GameEngine.getText(570360147));
    // Deutsch is entry 1 of the list, and that index is saved in byte 0 of record slot 0.
    assertEquals(1, GameEngine.readRecord(0, 1)[0]);
  }

  @Test
  public void test3SoundQuestionYesTurnsSoundOnAndNoOff() throws Exception
  {
    Game.until(30, 3);
    String[] title = (String[]) Game.menu()[4];
    assertEquals("Ton", title[0]);
    assertEquals("Mit Ton spielen?", title[1]);
    Game.choose("Ja");
    Game.step(1);
    assertTrue(GameEngine.soundEnabled);
    assertEquals(9, Game.state());
    // asked again, No turns it off
    GameController.setState(6);
    Game.choose("Nein");
    Game.step(1);
    assertFalse(GameEngine.soundEnabled);
    assertEquals(9, Game.state());
  }

  @Test
  public void test4IntroRunsOnItsTimersToTheMainMenu() throws Exception
  {
    Game.until(10, 40);
    Game.until(11, 20);
    Game.until(12, 25);
    assertEquals("Lädt...", caption());
    Game.awaitLoader();
    Game.until(13, 2);
    assertEquals("Bereit", GameEngine.statusMessage);
    Game.until(44, 30);
    Game.paint();
    Game.until(14, 70);
    // each picture waits for a key
    Game.step(10);
    assertEquals(14, Game.state());
    Game.press(Game.SELECT);
    Game.press(Game.SELECT);
    Game.until(18, 2);
    Game.paint();
    assertEquals("Spielen", Game.label());
  }

  @Test
  public void test5NextStartSkipsTheLanguageMenu() throws Exception
  {
    GameEngine.languageIndex = -1;
    GameController.screenState = 3;
    Game.step(1);
    // With languageIndex -1 in memory, state 3 reads the saved index 1 from the record and goes to
    // 5 instead of the language menu at 4, yet the sound question still follows.
    assertEquals(5, Game.state());
    assertEquals(1, GameEngine.languageIndex);
    assertEquals("Spielen", GameEngine.getText(570360147));
    Game.until(30, 3);
  }

  private static String caption() throws Exception
  {
    Field field = GameEngine.class.getDeclaredField("caption");
    field.setAccessible(true);
    return (String) field.get(null);
  }
}
