import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless device, stops its frame loop, and then drives
 * it frame by frame (GameCanvas.FRAME each) with keys handed to the canvas, so every run is the same.
 */
final class Game
{
  static final int SELECT = -5;
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;

  static void start() throws Exception
  {
    // While the test holds the engine's lock the frame loop cannot read its keys: a first frame
    // that began before the pause waits and runs once; else the test runs it. One frame either way.
    Thread loop;
    synchronized (GameEngine.class)
    {
      Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "GameMIDletIce3"});
      GameEngine.setPaused(true);
      Field field = GameCanvas.class.getDeclaredField("loop");
      field.setAccessible(true);
      loop = (Thread) field.get(GameEngine.canvas);
      field.set(GameEngine.canvas, null);
    }
    loop.join();
    // the host shows the canvas from its event thread
    while (GameEngine.display.getCurrent() != GameEngine.canvas)
      Thread.sleep(10);
    if (state() == 2)
      step(1);
  }

  static void step(int frames)
  {
    for (int i = 0; i < frames; i++)
      GameEngine.canvas.step(GameCanvas.FRAME);
  }

  static void press(int key)
  {
    GameEngine.canvas.keyPressed(key);
    GameEngine.canvas.keyReleased(key);
    step(1);
  }

  static void hold(int key)
  {
    GameEngine.canvas.keyPressed(key);
  }

  static void release(int key)
  {
    GameEngine.canvas.keyReleased(key);
  }

  static int state()
  {
    return GameController.screenState;
  }

  /** Steps until the screen state is reached, at most the given frames. */
  static void until(int wanted, int frames)
  {
    for (int i = 0; i < frames && state() != wanted; i++)
      step(1);
    assertEquals(wanted, state());
  }

  /** Paints a frame into an image, so a failing paint fails the test. */
  static void paint()
  {
    GameEngine.canvas.paint(Image.createImage(240, 320).getGraphics());
  }

  /** The menu GameController shows: {row ids, {enabled, visible, type, highlighted}, labels, ...}. */
  static Object[] menu() throws Exception
  {
    Field field = GameController.class.getDeclaredField("menuData");
    field.setAccessible(true);
    return (Object[]) field.get(null);
  }

  static int highlighted() throws Exception
  {
    return ((int[]) menu()[1])[3];
  }

  static String label() throws Exception
  {
    return ((String[]) menu()[2])[highlighted()];
  }

  /** Moves the highlight down to the row with the label, then confirms it. */
  static void choose(String label) throws Exception
  {
    for (int i = 0; i < 12 && !label.equals(label()); i++)
      press(DOWN);
    assertEquals(label, label());
    press(SELECT);
  }

  /** From the start: English, sound off, the intro skipped, to the main menu. */
  static void toMainMenu() throws Exception
  {
    until(4, 5);
    press(SELECT);
    until(30, 5);
    choose("No");
    until(9, 5);
    press(SELECT);
    until(12, 5);
    awaitLoader();
    until(13, 2);
    while (state() != 18)
      press(SELECT);
  }

  /** Waits for the sprite loader that state 12 started, if it still runs. */
  static void awaitLoader() throws InterruptedException
  {
    Thread loader = GameEngine.threads[0];
    if (loader != null)
      loader.join();
  }

  /** The level's first actor of the type. */
  static SpriteActor actor(int type)
  {
    for (int i = 0; i < GameProgress.actors.length; i++)
      if (GameProgress.actors[i].type == type)
        return GameProgress.actors[i];
    throw new AssertionError("no actor of type " + type);
  }

  /** Puts the player in the middle of a cell of the level, facing right. */
  static SpriteActor place(int column, int row)
  {
    SpriteActor player = GameProgress.player;
    player.setPosition(column * 8 + 4, row * 8 + 4);
    player.direction = 1;
    return player;
  }

  /** Each key, held a few frames, moves the player its way and lets it stop again. */
  static void assertMovesEightWays(SpriteActor player)
  {
    int[][] moves = {{UP, 0, -1}, {RIGHT, 1, 0}, {DOWN, 0, 1}, {LEFT, -1, 0}, {'1', -1, -1}, {'3', 1, -1}, {'7', -1, 1}, {'9', 1, 1}};
    for (int i = 0; i < moves.length; i++)
    {
      int x = player.x;
      int y = player.y;
      hold(moves[i][0]);
      step(4);
      release(moves[i][0]);
      step(2);
      assertEquals("dx of key " + moves[i][0], moves[i][1], Integer.signum(player.x - x));
      assertEquals("dy of key " + moves[i][0], moves[i][2], Integer.signum(player.y - y));
      assertEquals(0, player.state);
    }
  }

  /** From the main menu, through level select, to playing the level. */
  static void playLevel(int level) throws Exception
  {
    GameProgress.levelReached = Math.max(GameProgress.levelReached, Math.max(1, level - 1));
    GameProgress.reset();
    GameController.setState(18);
    choose("Select level");
    until(41, 10);
    for (int i = 1; i < level; i++)
      press(DOWN);
    press(SELECT);
    until(27, 2);
    step(5);
    press(SELECT);
    until(101, 3);
  }
}
