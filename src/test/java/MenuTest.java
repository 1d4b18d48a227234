/*
 * Drives the main menu through the Game helper, starting each test from state 18 with no level
 * reached and no progress flags, then moving the highlight, choosing rows and checking labels,
 * states and saved records. The game's state is static and started once for the class, so the
 * per-test setup resets progress and the menu, and tests that change other shared values, such as
 * the sound setting, put them back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it leads to, from the main menu each time. */
public class MenuTest
{
  @BeforeClass
  public static void startMidlet() throws Exception
  {
    Game.start();
    Game.toMainMenu();
  }

  @Before
  public void atMainMenu()
  {
    // Zero level reached and zero flags give the five-row menu the first test expects; step(1)
    // then runs one menu frame after setState.
    GameProgress.levelReached = 0;
    GameEngine.progressFlags = 0;
    GameController.setState(18);
    Game.step(1);
  }

  private static String[] visibleRows() throws Exception
  {
    // Label i is kept only when bit i of menu[1][1] is set; the kept labels are joined with '|'
    // and split again, and split drops the trailing empty piece, so five kept labels give five
    // strings.
    Object[] menu = Game.menu();
    String[] labels = (String[]) menu[2];
    StringBuffer rows = new StringBuffer();
    for (int i = 0; i < labels.length; i++)
      if ((((int[]) menu[1])[1] & 1 << i) != 0)
        rows.append(labels[i]).append('|');
    return rows.toString().split("\\|");
  }

  private static String bodyText() throws Exception
  {
    Field field = GameEngine.class.getDeclaredField("bodyText");
    field.setAccessible(true);
    return (String) field.get(null);
  }

  @Test
  public void mainMenuShowsRowsByTheirMasksAndActsAfterTheButtonsPress() throws Exception
  {
    assertFalse(GameEngine.soundEnabled);
    assertArrayEquals(new String[] {"Play", "Options", "Help", "About", "Exit"}, visibleRows());
    assertEquals("Play", Game.label());
    // up wraps round to the last row, down skips the hidden ones
    Game.press(Game.UP);
    assertEquals("Exit", Game.label());
    // From Exit, the first DOWN wraps to Play and the second passes the hidden Select level row to
    // land on Options.
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    assertEquals("Options", Game.label());
    Game.press(Game.SELECT);
    assertEquals(3, GameEngine.selectButton.animation);
    assertEquals(18, Game.state());
    Game.until(23, 8);

    GameProgress.levelReached = 1;
    GameEngine.progressFlags = 63;
    GameController.setState(18);
    // No step runs before the rows are read, so setState itself rebuilds the mask; with
    // levelReached 1 and progressFlags 63, Select level and Bonus appear.
    assertArrayEquals(new String[] {"Play", "Select level", "Options", "Bonus", "Help", "About", "Exit"}, visibleRows());
  }

  @Test
  public void heldKeyRepeatsTheMove() throws Exception
  {
    Game.hold(Game.DOWN);
    Game.step(1);
    assertEquals("Options", Game.label());
    // after 400 ms, then every 150 ms
    Game.step(7);
    // If a step is 55 ms, as in the scroll test, the first repeat comes eight steps after the
    // press (440 ms ≥ 400), so seven leave Options and the eighth reaches Help; the next repeat
    // takes three (165 ms ≥ 150).
    assertEquals("Options", Game.label());
    Game.step(1);
    assertEquals("Help", Game.label());
    Game.step(3);
    assertEquals("About", Game.label());
    Game.release(Game.DOWN);
  }

  @Test
  public void optionsToggleSoundAndLeavingSavesIt() throws Exception
  {
    Game.choose("Options");
    Game.until(23, 8);
    assertEquals("Sound off", Game.label());
    Game.press(Game.SELECT);
    assertTrue(GameEngine.soundEnabled);
    assertEquals("Sound on", Game.label());
    Game.press(Game.SOFT_RIGHT);
    // back returns to the main menu with Options highlighted, and the setting is saved
    assertEquals(18, Game.state());
    assertEquals("Options", Game.label());
    // Byte 1 of readRecord(0, 1) holds the sound setting; soundEnabled is then reset because the
    // first test expects sound off.
    assertEquals(1, GameEngine.readRecord(0, 1)[1]);
    GameEngine.soundEnabled = false;
  }

  @Test
  public void helpAndAboutShowTheirTexts() throws Exception
  {
    Game.choose("Help");
    Game.until(25, 8);
    Game.paint();
    assertTrue(bodyText().startsWith("Collect ten items"));
    Game.press(Game.SOFT_RIGHT);
    Game.choose("About");
    Game.until(26, 8);
    Game.paint();
    String about = bodyText();
    assertTrue(about.contains("Version 1.0.0\n\nA MIDP 2.0 phone game.\nSix levels on ice.\nThank you for playing."));
    assertFalse(about.contains("{"));
  }

  @Test
  public void levelSelectOpensOneLevelBeyondTheOneReached() throws Exception
  {
    GameProgress.levelReached = 2;
    GameController.setState(18);
    Game.choose("Select level");
    Game.until(41, 8);
    int[] rows = (int[]) Game.menu()[1];
    // rows[0] is the level menu's row mask: two levels reached open levels 1 to 3, binary 111 = 7,
    // where PlayTest sees 3 for one level.
    assertEquals(7, rows[0]);
    Game.press(Game.UP);
    assertEquals("3: Thin Ice", Game.label());
    Game.press(Game.SOFT_RIGHT);
    assertEquals(18, Game.state());
  }

  @Test
  public void playWithProgressShowsTheContinueTextUntilBack() throws Exception
  {
    GameProgress.levelReached = 1;
    GameController.setState(18);
    Game.choose("Play");
    Game.until(43, 8);
    Game.step(50);
    assertEquals(43, Game.state());
    assertTrue(bodyText().startsWith("Your progress is saved."));
    Game.press(Game.SOFT_RIGHT);
    assertEquals(18, Game.state());
  }

  @Test
  public void savedRecordIsReadInItsFiveByteLayout() throws Exception
  {
    // Bytes in order: level reached, 0, progress flags, lives, checkpoint; 200 is stored as the
    // signed byte -56 and comes back as 200. Setting state 3 and stepping once makes the start
    // read the record again.
    GameEngine.writeRecord(1, 1, new byte[] {2, 0, (byte) 200, 4, 1});
    GameController.screenState = 3;
    Game.step(1);
    assertEquals(2, GameProgress.levelReached);
    assertEquals(200, GameEngine.progressFlags);
    assertEquals(4, GameProgress.lives);
    assertEquals(4, GameProgress.savedLives);
    assertEquals(1, GameProgress.checkpoint);
    // without a record the start falls back to the defaults
    GameEngine.clearSlot(1);
    GameController.screenState = 3;
    Game.step(1);
    assertEquals(0, GameProgress.levelReached);
    assertEquals(0, GameEngine.progressFlags);
    assertEquals(6, GameProgress.lives);
    assertEquals(6, GameProgress.savedLives);
    assertEquals(0, GameProgress.checkpoint);
  }

  @Test
  public void dialogTextWithoutTheBarIsAllTitle() throws Exception
  {
    Field texts = GameController.class.getDeclaredField("menuTexts");
    texts.setAccessible(true);
    ((String[]) texts.get(null))[0] = "Only a title";
    GameController.setState(30);
    assertArrayEquals(new String[] {"Only a title", null}, (String[]) Game.menu()[4]);
    Game.paint();
  }
}
