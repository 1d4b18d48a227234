import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. Its thread runs the frame loop (GameController.update, then repaint)
 * while the game is not paused; it paints GameController.paint plus the engine's text area and
 * soft keys, and hands the keys to the engine.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{
  /** Target time of one frame, in milliseconds. */
  static final int FRAME = 55;
  private Thread loop;
  /** Set once the MIDlet ends: nothing is painted any more. */
  private boolean ended;

  GameCanvas()
  {
    setFullScreenMode(true);
  }

  void start()
  {
    if (loop == null)
      (loop = new Thread(this)).start();
  }

  void stop()
  {
    loop = null;
    ended = true;
  }

  public void run()
  {
    long last = System.currentTimeMillis();
    while (loop == Thread.currentThread())
    {
      long now = System.currentTimeMillis();
      if (!GameEngine.paused)
        step((int) Math.min(now - last, 200));
      last = now;
      GameEngine.delay(Math.max(10, FRAME - (System.currentTimeMillis() - now)));
    }
  }

  /** One frame: the keys pressed since the last one, the update, the paint. */
  void step(int deltaTime)
  {
    GameEngine.pollKeys();
    GameController.update(deltaTime);
    if (!ended)
    {
      repaint();
      serviceRepaints();
    }
  }

  protected void paint(Graphics g)
  {
    GameController.paint(g);
    GameEngine.paintOverlay(g);
  }

  protected void keyPressed(int keyCode)
  {
    GameEngine.keyPressed(keyCode);
  }

  protected void keyReleased(int keyCode)
  {
    GameEngine.keyReleased(keyCode);
  }
}
