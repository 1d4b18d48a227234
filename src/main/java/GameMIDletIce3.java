/*
 * Runs the MIDlet lifecycle for the game. The constructor registers itself in GameEngine.midlet
 * and keeps the canvas that GameEngine creates. startApp puts that canvas back on the display and
 * resumes play, and pauseApp pauses it. run loads sprites while it is counted in
 * GameEngine.activeTasks.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDletIce3 extends MIDlet
  implements Runnable
{
  private static GameCanvas gameCanvas;
  private static Displayable currentDisplay;

  public GameMIDletIce3()
  {
    GameEngine.midlet = this;

    currentDisplay = gameCanvas = GameEngine.createCanvas();
  }

  public void destroyApp(boolean unconditional)
  {
  }

  public void pauseApp()
  {
    GameEngine.setPaused(true);
  }

  public void startApp()
  {
    if (currentDisplay != null)
    {
      if (GameEngine.display.getCurrent() != currentDisplay)
        GameEngine.display.setCurrent(currentDisplay);
    }

    if (currentDisplay == gameCanvas)
      GameEngine.resumeGame();
  }

  public void run()
  {
    GameEngine.activeTasks += 1;
    try
    {
      GameController.loadSprites();
    }
    catch (Exception ex)
    {
    }
    // An Exception from loading is swallowed, so the task counter still drops back and threads[0]
    // is still cleared.
    GameEngine.activeTasks -= 1;

    GameEngine.threads[0] = null;
  }

  public final String getPropertyOrDefault(String key, String defaultValue)
  {
    String str = getAppProperty(key);
    if (str == null)
      return defaultValue;
    return str.trim();
  }
}
