import javax.microedition.lcdui.Graphics;

/**
 * The base of every actor: position (the centre of its frame), type, sheet and animation playback,
 * body box, attack box, overlap tests and drawing. A sheet loaded with GameEngine.loadTile gives
 * the frame size, both boxes and the frames and frame time of each animation. Without a sheet, or
 * with an animation the sheet lacks, nothing is drawn and the animation has no length: unless it
 * loops, it counts as done from the first update after it was set. The boxes then keep their
 * defaults.
 */
public class Collidable
{
  int type = -1;
  boolean active = true;
  int x;
  int y;
  /** Resting height, where a type 3 actor rises back to. */
  int baseY;
  /** Frame size. */
  int width = 16;
  int height = 16;
  /** Body box, relative to x and y. */
  int boxX = -6;
  int boxY = -6;
  int boxWidth = 12;
  int boxHeight = 12;
  /** Attack box, relative to x and y. */
  int attackX = -12;
  int attackY = -12;
  int attackWidth = 24;
  int attackHeight = 24;
  /** 0 up, 1 right, 2 down, 3 left. */
  int direction;
  int animation = -1;
  /** 0, or 2 for the mirrored frames (Sprite.TRANS_MIRROR). */
  int flip;
  /** Frame of the current animation. */
  int frame;
  boolean spent;
  boolean triggered;
  /** While above 0 the actor flashes; counts down once per update. */
  int timer;
  int hitCooldown;

  /** {frame width, height, body box x y w h, attack box x y w h, then frames and time per animation}. */
  private int[] sheet;
  private GameEngine image;
  private boolean loop;
  private int animTime;
  /** An update has played the current animation since it was set. */
  private boolean played;
  /** Animation speed in thirds: 3 plays at the sheet's frame time. */
  private int animRate = 3;

  Collidable()
  {
  }

  Collidable(int type, int direction)
  {
    this.type = type;
    this.direction = direction;
  }

  /** Takes the sheet's frames and boxes; a sheet that is not loaded leaves the actor without one. */
  final void setSheet(int index, int variant)
  {
    Object[] tile = GameEngine.getTile(index);
    sheet = tile == null ? null : (int[]) tile[0];
    image = tile == null ? null : (GameEngine) tile[1];
    if (sheet != null)
    {
      width = sheet[0];
      height = sheet[1];
      setAnimation(animation, loop, flip);
    }
  }

  /** Starts an animation from its first frame; flip 2 mirrors the frames and both boxes. */
  public final void setAnimation(int id, boolean loop, int flip)
  {
    animation = id;
    this.loop = loop;
    this.flip = flip;
    animTime = 0;
    frame = 0;
    played = false;
    if (sheet != null)
    {
      boxX = flip == 2 ? -sheet[2] - sheet[4] : sheet[2];
      boxY = sheet[3];
      boxWidth = sheet[4];
      boxHeight = sheet[5];
      attackX = flip == 2 ? -sheet[6] - sheet[8] : sheet[6];
      attackY = sheet[7];
      attackWidth = sheet[8];
      attackHeight = sheet[9];
    }
  }

  private int frames()
  {
    int at = 10 + animation * 2;
    return sheet == null || animation < 0 || at + 1 >= sheet.length ? 0 : sheet[at];
  }

  /** Done once an update has carried it to its end; a looping animation never ends. */
  public final boolean isAnimationDone()
  {
    int frames = frames();
    return played && !loop && (frames == 0 || animTime >= frames * sheet[11 + animation * 2]);
  }

  final void setAnimSpeed(int rate)
  {
    animRate = rate;
  }

  public void update(int deltaTime)
  {
    if (timer > 0)
      timer -= 1;
    played = true;
    int frames = frames();
    if (frames == 0)
      return;
    int time = Math.max(1, sheet[11 + animation * 2]);
    animTime += deltaTime * animRate / 3;
    frame = loop ? animTime / time % frames : Math.min(animTime / time, frames - 1);
  }

  final void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  /** Area shared by the body box and the given rectangle; 0 when they do not overlap. */
  final int overlap(int left, int top, int w, int h)
  {
    int across = Math.min(x + boxX + boxWidth, left + w) - Math.max(x + boxX, left);
    int down = Math.min(y + boxY + boxHeight, top + h) - Math.max(y + boxY, top);
    return across > 0 && down > 0 ? across * down : 0;
  }

  /** An active actor is hit where the rectangle overlaps its body. */
  final boolean hits(int left, int top, int w, int h)
  {
    return active && overlap(left, top, w, h) > 0;
  }

  /** Like overlap, but edges that only meet count too. */
  final boolean touches(int left, int top, int w, int h)
  {
    return x + boxX <= left + w && left <= x + boxX + boxWidth && y + boxY <= top + h && top <= y + boxY + boxHeight;
  }

  /** Draws the current frame, centred on the position less the view's origin. */
  final void draw(Graphics g, int viewX, int viewY)
  {
    if (!active || frames() == 0 || (timer & 2) != 0)
      return;
    image.drawRegion(g, frame * width, animation * height, width, height, flip, x - viewX, y - viewY, Graphics.HCENTER | Graphics.VCENTER);
  }
}
