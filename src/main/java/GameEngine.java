import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The static engine: MIDlet, display and canvas, screen metrics, input, timers, texts and
 * languages, resources and their cache, records, menus, text area, soft keys, sound, and the
 * collision and path helpers over the level map. An instance is a drawable image, or a region of
 * one.
 *
 * A resource id is (kind << 24) | (pack << 16) | index; each resource is the file named by its
 * index. Kinds: 0x02 image, 0x03 data, 0x0B and 0x0D sound, 0x21 text, 0x25 int array.
 */
public final class GameEngine
{
  static final int CONFIRM = 1 << 24;
  static final int BACK = 1 << 23;
  private static final int KEY_UP = 1;
  private static final int KEY_RIGHT = 2;
  private static final int KEY_DOWN = 4;
  private static final int KEY_LEFT = 8;
  /** Any key that has no bit of its own. */
  private static final int KEY_OTHER = 1 << 30;
  private static final int UP_KEYS = KEY_UP | 1 << 12;
  private static final int DOWN_KEYS = KEY_DOWN | 1 << 18;
  /** A sheet's data and placeholder image: index plus the sheet. */
  private static final int SHEET_DATA = 0x03000200;
  private static final int SHEET_IMAGE = 0x02000210;
  /** Soft key labels: Select, Back, Change. */
  private static final int TEXT_SELECT = 0x21FF01D1;
  private static final int TEXT_BACK = 0x21FF01D2;
  private static final int TEXT_CHANGE = 0x21FF01D3;
  private static final int MUSIC = 0x0B0001B5;
  private static final int TIMER_PERIOD = 200;

  static GameMIDletIce3 midlet;
  static Display display;
  static GameCanvas canvas;
  static boolean paused;
  static Thread[] threads = new Thread[1];
  static int activeTasks;
  private static boolean loaderStarted;

  static int screenWidth;
  static int screenHeight;
  static int screenBottom;
  static int centerX;
  static int centerY;
  static int marginX;
  static int marginY;
  static int displayMode;

  static int anyKeyPressed;
  private static int keysHeld;
  private static int keysLatched;
  private static int repeatTime;
  static boolean blockInput;

  static int[] timers = new int[4];
  private static int[] timerLengths = new int[4];
  static int currentTime;
  static int cooldown;

  static Hashtable cache = new Hashtable();
  static boolean loading;
  static String statusMessage;
  private static Object[][] tiles = new Object[16][];

  static String version;
  static String variantId = "";
  static boolean[] features = new boolean[3];
  static boolean secretInputEnabled;
  static int secretStep;
  static int playCount;
  static int restartCount;
  static int resetCount;

  static int[] languageIds = {0, 0};
  static String[] languageNames = {"English", "Deutsch"};
  static String[] languageCodes = {"en", "de"};
  /** -1 until a language is chosen. */
  static int languageIndex = -1;
  private static Hashtable texts = new Hashtable();

  static boolean soundEnabled;
  static boolean musicEnabled;
  private static Hashtable players = new Hashtable();
  static int progressFlags;

  static BitmapFont currentFont;
  static BitmapFont menuFont;
  static GameEngine logoImage;
  static Collidable selectButton = new Collidable();
  static int selection;
  static int lastSelection;
  private static Object[] activeMenu;
  private static int menuOwner;

  static boolean softKeysShown = true;
  private static int softKeys;
  static boolean stateChanged;
  static boolean needsRepaint;
  static boolean centerText;
  static int textPage;
  /** First body line shown. */
  static int textScroll;
  private static int[] textArea = new int[5];
  private static String bodyText;
  private static String caption;
  private static GameEngine picture;
  private static int textOwner;
  static int[] creditsData = {};
  static int creditsCount;

  static int pieces;
  static boolean pendingExit;

  private final Image image;
  private final int regionX;
  private final int regionY;
  private final int regionWidth;
  private final int regionHeight;

  GameEngine(Object image)
  {
    this.image = (Image) image;
    regionWidth = this.image.getWidth();
    regionHeight = this.image.getHeight();
    regionX = 0;
    regionY = 0;
  }

  GameEngine(GameEngine source, int x, int y, int width, int height)
  {
    image = source.image;
    regionX = source.regionX + x;
    regionY = source.regionY + y;
    regionWidth = width;
    regionHeight = height;
  }

  int getWidth()
  {
    return regionWidth;
  }

  int getHeight()
  {
    return regionHeight;
  }

  void draw(Graphics g, int x, int y)
  {
    drawRegion(g, 0, 0, regionWidth, regionHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
  }

  void drawAnchored(Graphics g, int x, int y, int anchor, int transform)
  {
    drawRegion(g, 0, 0, regionWidth, regionHeight, transform, x, y, anchor);
  }

  void drawRegion(Graphics g, int sourceX, int sourceY, int width, int height, int transform, int x, int y, int anchor)
  {
    g.drawRegion(image, regionX + sourceX, regionY + sourceY, width, height, transform, x, y, anchor);
  }

  // ---- MIDlet, display and frame loop ----

  static GameCanvas createCanvas()
  {
    display = Display.getDisplay(midlet);
    canvas = new GameCanvas();
    setScreenSize(canvas.getWidth(), canvas.getHeight());
    initDisplay();
    return canvas;
  }

  static void setPaused(boolean pause)
  {
    paused = pause;
  }

  static void resumeGame()
  {
    paused = false;
    canvas.start();
  }

  static void delay(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
    }
  }

  /** End of every update: time, the select button, the sprite loader in state 12, the exit in 39. */
  static void tick(int deltaTime)
  {
    currentTime += deltaTime;
    selectButton.update(deltaTime);
    if (textOwner == -1)
      textOwner = GameController.screenState;
    if (GameController.screenState == 12 && !loaderStarted)
    {
      loaderStarted = true;
      (threads[0] = new Thread(midlet)).start();
    }
    if (GameController.screenState == 39)
    {
      canvas.stop();
      midlet.notifyDestroyed();
    }
  }

  static void initEngine()
  {
    loadTile(1, 0);
    selectButton.setSheet(1, 0);
    logoImage = new GameEngine(loadResource(0x020001A0));
    resetTimers();
  }

  static void setScreenSize(int width, int height)
  {
    screenWidth = width;
    screenHeight = height;
  }

  static void initDisplay()
  {
    centerX = screenWidth / 2;
    centerY = screenHeight / 2;
    marginX = screenWidth / 12;
    marginY = screenHeight / 8;
    displayMode = screenWidth >= 240 ? 2 : screenWidth >= 176 ? 1 : 0;
    screenBottom = screenHeight - GameProgress.HUD_HEIGHT;
  }

  /** Font 0 is the menu font; there is no other. */
  static void selectFont(int index)
  {
    if (index == 0)
      currentFont = menuFont;
  }

  // ---- input ----

  private static int keyBits(int keyCode)
  {
    switch (keyCode)
    {
    case -1:
      return KEY_UP;
    case -2:
      return KEY_DOWN;
    case -3:
      return KEY_LEFT;
    case -4:
      return KEY_RIGHT;
    case -5:
    case -6:
      return CONFIRM;
    case -7:
    case -8:
      return BACK;
    default:
      if (keyCode >= '0' && keyCode <= '9')
        return 1 << keyCode - '0' + 10 | (keyCode == '5' ? CONFIRM : 0);
      return KEY_OTHER;
    }
  }

  static synchronized void keyPressed(int keyCode)
  {
    keysHeld |= keyBits(keyCode);
    keysLatched |= keyBits(keyCode);
  }

  static synchronized void keyReleased(int keyCode)
  {
    keysHeld &= ~keyBits(keyCode);
  }

  /** Start of every frame: the keys pressed since the last frame count as pressed for this one. */
  static synchronized void pollKeys()
  {
    anyKeyPressed = keysLatched;
    keysLatched = 0;
  }

  static boolean isKeyPressed(int mask)
  {
    return (anyKeyPressed & mask) != 0;
  }

  static synchronized void clearKeys()
  {
    anyKeyPressed = 0;
    keysHeld = 0;
    keysLatched = 0;
  }

  /** 0 up, 1 right, 2 down, 3 left, 4 up-left, 5 up-right, 6 down-left, 7 down-right, -1 none. */
  static int getDirection()
  {
    int k = keysHeld;
    boolean up = (k & UP_KEYS) != 0;
    boolean down = (k & DOWN_KEYS) != 0;
    boolean left = (k & (KEY_LEFT | 1 << 14)) != 0;
    boolean right = (k & (KEY_RIGHT | 1 << 16)) != 0;
    if (blockInput)
      return -1;
    if ((k & 1 << 11) != 0 || up && left)
      return 4;
    if ((k & 1 << 13) != 0 || up && right)
      return 5;
    if ((k & 1 << 17) != 0 || down && left)
      return 6;
    if ((k & 1 << 19) != 0 || down && right)
      return 7;
    return up ? 0 : right ? 1 : down ? 2 : left ? 3 : -1;
  }

  /** The run keys: 2, 6, 8 and 4 only, giving 0, 1, 2 and 3. */
  static int getAimDirection()
  {
    int k = blockInput ? 0 : keysHeld;
    return (k & 1 << 12) != 0 ? 0 : (k & 1 << 16) != 0 ? 1 : (k & 1 << 18) != 0 ? 2 : (k & 1 << 14) != 0 ? 3 : -1;
  }

  static boolean isGrounded()
  {
    return getDirection() != -1;
  }

  static boolean isFirePressed()
  {
    return isKeyPressed(CONFIRM);
  }

  static boolean anyTrue(boolean a, boolean b, boolean c, boolean d)
  {
    return a || b || c || d;
  }

  static int toMask(boolean[] bits)
  {
    int mask = 0;
    for (int i = 0; i < bits.length; i++)
      if (bits[i])
        mask |= 1 << i;
    return mask;
  }

  static int firstBitsMask(int count)
  {
    return (1 << count) - 1;
  }

  // ---- timers ----

  static void startTimer(int index, int millis)
  {
    timers[index] = 0;
    timerLengths[index] = millis;
  }

  /** Adds the frame time; true once the timer's length is reached, and it starts again. */
  static boolean timerExpired(int index, int deltaTime)
  {
    timers[index] += deltaTime;
    if (timers[index] < timerLengths[index])
      return false;
    timers[index] = 0;
    return true;
  }

  static void resetTimers()
  {
    for (int i = 0; i < timers.length; i++)
      startTimer(i, TIMER_PERIOD);
  }

  // ---- resources ----

  private static byte[] readFile(String name)
  {
    try
    {
      InputStream in = GameEngine.class.getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) > 0; )
        out.write(buffer, 0, n);
      in.close();
      return out.toByteArray();
    }
    catch (Exception e)
    {
      throw new RuntimeException("missing resource " + name);
    }
  }

  /** The pieces of the text between the separators, trimmed, leaving out empty ones. */
  static String[] split(String text, char separator)
  {
    Vector pieces = new Vector();
    for (int start = 0, end; start < text.length(); start = end + 1)
    {
      end = text.indexOf(separator, start);
      if (end < 0)
        end = text.length();
      String piece = text.substring(start, end).trim();
      if (piece.length() > 0)
        pieces.addElement(piece);
    }
    String[] result = new String[pieces.size()];
    pieces.copyInto(result);
    return result;
  }

  /** An image for kind 0x02, the file's bytes for every other kind; kept in the cache. */
  static Object loadResource(int id)
  {
    Integer key = new Integer(id);
    Object resource = cache.get(key);
    if (resource == null)
    {
      byte[] data = readFile("/" + (id & 0xFFFF));
      resource = id >>> 24 == 2 ? (Object) Image.createImage(data, 0, data.length) : data;
      cache.put(key, resource);
    }
    return resource;
  }

  static void unloadResource(int id)
  {
    cache.remove(new Integer(id));
  }

  static void preload(int[] ids)
  {
    for (int i = 0; i < ids.length; i++)
      loadResource(ids[i]);
  }

  /** The whitespace-separated decimal numbers of a resource. */
  static int[] loadIntArray(int id)
  {
    byte[] data = (byte[]) loadResource(id);
    int[] values = new int[data.length / 2 + 1];
    int count = 0;
    for (int i = 0; i < data.length; i++)
    {
      if (data[i] == '-' || data[i] >= '0' && data[i] <= '9')
      {
        int sign = data[i] == '-' ? -1 : 1;
        int value = 0;
        for (i += sign < 0 ? 1 : 0; i < data.length && data[i] >= '0' && data[i] <= '9'; i++)
          value = value * 10 + data[i] - '0';
        values[count++] = sign * value;
      }
    }
    int[] result = new int[count];
    System.arraycopy(values, 0, result, 0, count);
    return result;
  }

  /** Loads a sprite sheet: its data and placeholder image. Negative indices load nothing. */
  static void loadTile(int index, int variant)
  {
    if (index >= 0)
      tiles[index] = new Object[] {loadIntArray(SHEET_DATA + index), new GameEngine(loadResource(SHEET_IMAGE + index + variant))};
  }

  static void unloadTile(int index, int variant)
  {
    if (index >= 0)
      tiles[index] = null;
  }

  static Object[] getTile(int index)
  {
    return index < 0 ? null : tiles[index];
  }

  /** The version, the texts of the saved language (English until one is chosen), sound and music. */
  static void initResources()
  {
    version = midlet.getPropertyOrDefault("MIDlet-Version", "1.0.0");
    byte[] settings = readRecord(0, 1);
    if (settings != null)
    {
      languageIndex = settings[0];
      soundEnabled = settings[1] != 0;
      musicEnabled = settings[2] != 0;
    }
    loadTexts(languageCodes[Math.max(languageIndex, 0)]);
  }

  // ---- texts ----

  /** One "index=text" line per text; "\n" in a text starts a new line. */
  private static void loadTexts(String code)
  {
    String all;
    try
    {
      all = new String(readFile("/" + code + ".txt"), "UTF-8");
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      throw new RuntimeException(e.toString());
    }
    texts = new Hashtable();
    String[] lines = split(all, '\n');
    for (int i = 0; i < lines.length; i++)
    {
      int equals = lines[i].indexOf('=');
      if (equals > 0)
        texts.put(Integer.valueOf(lines[i].substring(0, equals).trim()), replace(lines[i].substring(equals + 1).trim(), "\\n", "\n"));
    }
  }

  private static String replace(String text, String from, String to)
  {
    StringBuffer result = new StringBuffer();
    int start = 0;
    for (int at; (at = text.indexOf(from, start)) >= 0; start = at + from.length())
      result.append(text.substring(start, at)).append(to);
    return result.append(text.substring(start)).toString();
  }

  /** The text of a 0x21 id in the chosen language; "" for any other id. */
  static String getText(int id)
  {
    String text = id >>> 24 == 0x21 ? (String) texts.get(new Integer(id & 0xFFFF)) : null;
    return text == null ? "" : text;
  }

  /** Puts args[i] in place of each {i}. */
  static String format(String text, String[] args)
  {
    for (int i = 0; i < args.length; i++)
      text = replace(text, "{" + i + "}", args[i]);
    return text;
  }

  /** Switches every text to the language and remembers the choice. */
  static void setLanguage(String code)
  {
    for (int i = 0; i < languageCodes.length; i++)
      if (languageCodes[i].equals(code))
        languageIndex = i;
    loadTexts(code);
    closeOptions();
  }

  // ---- records ----

  static byte[] readRecord(int slot, int id)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("slot" + slot, false);
      try
      {
        return store.getRecord(id);
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      return null;
    }
  }

  static void writeRecord(int slot, int id, byte[] data)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("slot" + slot, true);
      while (store.getNextRecordID() <= id)
        store.addRecord(null, 0, 0);
      store.setRecord(id, data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /** Deletes the stored data of a slot: 0 holds the settings, 1 the progress. */
  static void clearSlot(int slot)
  {
    try
    {
      RecordStore.deleteRecordStore("slot" + slot);
    }
    catch (Exception e)
    {
    }
  }

  /** One step of a push: clears the next cell of what the player pushes (see GameProgress.clearPushCell). */
  static void clearSlot()
  {
    GameProgress.clearPushCell();
  }

  /** Writes a fresh progress record and the current settings. */
  static void resetRecords()
  {
    writeRecord(1, 1, new byte[] {0, 0, 0, 6, 0});
    closeOptions();
  }

  /** Saves language, sound and music. */
  static void closeOptions()
  {
    writeRecord(0, 1, new byte[] {(byte) languageIndex, (byte) (soundEnabled ? 1 : 0), (byte) (musicEnabled ? 1 : 0)});
  }

  // ---- sound ----

  /**
   * Plays a sound once, or looping, unless sound is off. This host closes a player when its sound
   * ends or stops, so each request takes a new one; a loop that runs goes on.
   */
  static void playSound(int id, boolean loop)
  {
    if (!soundEnabled)
      return;
    try
    {
      Integer key = new Integer(id);
      if (loop && players.containsKey(key))
        return;
      javax.microedition.media.Player player = Manager.createPlayer(new ByteArrayInputStream((byte[]) loadResource(id)), "audio/x-wav");
      if (loop)
        player.setLoopCount(-1);
      player.start();
      players.put(key, player);
    }
    catch (Exception e)
    {
      // no audio device: the game goes on silently
    }
  }

  static void stopAllSounds()
  {
    for (Enumeration e = players.elements(); e.hasMoreElements(); )
    {
      try
      {
        ((javax.microedition.media.Player) e.nextElement()).stop();
      }
      catch (Exception ex)
      {
      }
    }
    players.clear();
  }

  static void startMusic()
  {
    if (musicEnabled)
      playSound(MUSIC, true);
  }

  // ---- menus ----

  /**
   * request 0 builds a menu from {row ids, {enabled rows mask, visible rows mask, type, highlighted
   * row}, title pair or null} and returns it as {row ids, that int[], labels, region, title, title
   * pair}; 1 places it ({x, y, width, height, flags}, see layout); 2 paints it; 3 takes up and down
   * with the frame time. A menu is painted and takes keys only on the screen that built it.
   */
  static Object[] menuCommand(int menuId, int request, Object[] args, Object[] menu)
  {
    if (request == 0)
    {
      menu = new Object[] {args[0], args[1], null, new int[] {centerX, centerY, 0, 0, 48}, null, args[2]};
      menu[2] = GameController.resolveStrings(menuId, 0, menu);
      menu[4] = GameController.resolveStrings(menuId, 1, menu);
      int[] rows = (int[]) args[1];
      if ((rows[0] & rows[1] & 1 << rows[3]) == 0)
        rows[3] = nextRow(rows, rows[3], 1, ((int[]) args[0]).length);
      activeMenu = menu;
      menuOwner = -1;
      return menu;
    }
    if (request == 1)
    {
      menu[3] = args[0];
      return menu;
    }
    if (menu != activeMenu)
      return menu;
    if (menuOwner == -1)
      menuOwner = GameController.screenState;
    if (menuOwner != GameController.screenState)
      return menu;
    if (request == 2)
    {
      paintMenu((Graphics) args[0], menu);
    }
    else if (request == 3)
    {
      int[] rows = (int[]) menu[1];
      int step = isKeyPressed(UP_KEYS) ? -1 : isKeyPressed(DOWN_KEYS) ? 1 : 0;
      // a held key repeats after 400 ms, every 150 ms
      if (step == 0 && (keysHeld & (UP_KEYS | DOWN_KEYS)) != 0)
      {
        repeatTime += ((int[]) args[0])[0];
        if (repeatTime > 400)
        {
          repeatTime -= 150;
          step = (keysHeld & UP_KEYS) != 0 ? -1 : 1;
        }
      }
      else
      {
        repeatTime = 0;
      }
      if (step != 0)
        rows[3] = nextRow(rows, rows[3], step, ((int[]) menu[0]).length);
      selection = rows[3];
    }
    return menu;
  }

  /** The next enabled and visible row in the step's direction, wrapping round. */
  private static int nextRow(int[] rows, int from, int step, int count)
  {
    for (int i = 1; i <= count; i++)
    {
      int row = ((from + step * i) % count + count) % count;
      if ((rows[0] & rows[1] & 1 << row) != 0)
        return row;
    }
    return from;
  }

  /**
   * Places a box from {x, y, width, height, flags} and its content size. Flags: 16 x is the
   * centre, 32 y is the centre, 512 y is the bottom edge, 128 or 256 a panel behind, and with
   * 256 a width of 0 spans the screen. The box is at least as large as its content.
   */
  private static int[] layout(int[] area, int contentWidth, int contentHeight)
  {
    int flags = area[4];
    int w = area[2] == 0 && (flags & 256) != 0 ? screenWidth : Math.max(area[2], contentWidth);
    int h = Math.max(area[3], contentHeight);
    int x = (flags & 16) != 0 ? area[0] - w / 2 : area[0];
    int y = (flags & 512) != 0 ? area[1] - h : (flags & 32) != 0 ? area[1] - h / 2 : area[1];
    return new int[] {x, y, w, h};
  }

  private static void panel(Graphics g, int[] box)
  {
    g.setColor(0x203060);
    g.fillRect(box[0], box[1], box[2], box[3]);
    g.setColor(0xFFFFFF);
    g.drawRect(box[0], box[1], box[2] - 1, box[3] - 1);
  }

  private static void paintMenu(Graphics g, Object[] menu)
  {
    BitmapFont font = menuFont;
    int lineHeight = font.getHeight() + 4;
    int[] rows = (int[]) menu[1];
    String[] labels = (String[]) menu[2];
    String[] title = (String[]) menu[4];
    int[] area = (int[]) menu[3];
    Vector lines = new Vector();
    int titleLines = 0;
    if (title != null)
    {
      if (title[0] != null && title[0].length() > 0)
        lines.addElement(title[0]);
      if (title[1] != null && title[1].length() > 0)
        wrap(lines, title[1], font, screenWidth - 16);
      titleLines = lines.size();
    }
    int width = 0;
    for (int i = 0; i < labels.length; i++)
      if ((rows[1] & 1 << i) != 0)
        lines.addElement(new Integer(i));
    for (int i = 0; i < lines.size(); i++)
    {
      Object line = lines.elementAt(i);
      width = Math.max(width, font.stringWidth(line instanceof String ? (String) line : labels[((Integer) line).intValue()]));
    }
    int[] box = layout(area, width + 24, lines.size() * lineHeight + 8);
    if ((area[4] & 384) != 0)
      panel(g, box);
    int y = box[1] + 4 + (box[3] - 8 - lines.size() * lineHeight) / 2;
    for (int i = 0; i < lines.size(); i++, y += lineHeight)
    {
      Object line = lines.elementAt(i);
      if (line instanceof String)
      {
        font.drawString(g, (String) line, box[0] + box[2] / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
        continue;
      }
      int row = ((Integer) line).intValue();
      if (row == rows[3])
      {
        g.setColor(0xF0A020);
        g.fillRect(box[0] + 4, y, box[2] - 8, lineHeight);
      }
      else if ((rows[0] & 1 << row) == 0)
      {
        g.setColor(0x808080);
        g.fillRect(box[0] + 4, y + lineHeight / 2, box[2] - 8, 1);
      }
      font.drawString(g, labels[row], box[0] + box[2] / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /** Adds the text's lines, broken at spaces to fit the width and at each "\n". */
  private static void wrap(Vector lines, String text, BitmapFont font, int width)
  {
    for (int start = 0, end; start <= text.length(); start = end + 1)
    {
      end = text.indexOf('\n', start);
      if (end < 0)
        end = text.length();
      String line = "";
      int from = start;
      while (from < end)
      {
        int space = text.indexOf(' ', from);
        if (space < 0 || space > end)
          space = end;
        String word = text.substring(from, space);
        if (line.length() > 0 && font.stringWidth(line + " " + word) > width)
        {
          lines.addElement(line);
          line = word;
        }
        else
        {
          line = line.length() > 0 ? line + " " + word : word;
        }
        from = space + 1;
      }
      lines.addElement(line);
    }
  }

  // ---- text area and soft keys ----

  static void setTextArea(int x, int y, int width, int height, int flags)
  {
    textArea = new int[] {x, y, width, height, flags};
  }

  /** The first text set on a screen replaces what an earlier screen left. */
  private static void claimText()
  {
    if (textOwner != -1)
    {
      bodyText = null;
      caption = null;
      picture = null;
    }
    textOwner = -1;
  }

  static void setBodyText(String text)
  {
    claimText();
    bodyText = text;
    centerText = false;
    textScroll = 0;
  }

  static void setCaption(String text)
  {
    claimText();
    caption = text;
  }

  static void setPicture(GameEngine image)
  {
    claimText();
    picture = image;
  }

  static void setStatusText(String text)
  {
    statusMessage = text;
  }

  /** Clears the status line and what an earlier screen left; a text this screen set stays. */
  static void resetText()
  {
    claimText();
    statusMessage = null;
  }

  static void showCredits(int[] ids, int count)
  {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < count; i++)
      text.append(getText(ids[i])).append('\n');
    setBodyText(text.toString());
  }

  static void setSoftKeys(int keys)
  {
    softKeys = keys;
  }

  /** The main menu comes: soft keys show again and the select button waits in its idle loop. */
  static void onMainMenu()
  {
    softKeysShown = true;
    selectButton.setAnimation(2, true, 0);
    startMusic();
  }

  static void fillBackground(Graphics g, int color)
  {
    g.setColor(color);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  static void clearScreen(Graphics g)
  {
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /** Drawn over every screen: the text area (picture, caption, body, status) and the soft keys. */
  static void paintOverlay(Graphics g)
  {
    BitmapFont font = currentFont;
    if (font == null)
      return;
    Vector lines = new Vector();
    boolean own = textOwner == GameController.screenState;
    int[] area = textArea;
    int wrapWidth = (area[2] != 0 ? area[2] : screenWidth) - 16;
    if (own && caption != null)
      wrap(lines, caption, font, wrapWidth);
    if (own && bodyText != null)
      wrap(lines, bodyText, font, wrapWidth);
    for (int i = 0; i < textScroll && lines.size() > 0; i++)
      lines.removeElementAt(0);
    if (statusMessage != null && statusMessage.length() > 0)
      lines.addElement(statusMessage);
    GameEngine image = own ? picture : null;
    if (image != null || lines.size() > 0)
    {
      int lineHeight = font.getHeight() + 2;
      int width = image == null ? 0 : image.getWidth();
      for (int i = 0; i < lines.size(); i++)
        width = Math.max(width, font.stringWidth((String) lines.elementAt(i)));
      int[] box = layout(area, width + 16, (image == null ? 0 : image.getHeight() + 4) + lines.size() * lineHeight + 8);
      if ((area[4] & 384) != 0)
        panel(g, box);
      int y = box[1] + 4;
      if (image != null)
      {
        image.drawAnchored(g, box[0] + box[2] / 2, y, Graphics.TOP | Graphics.HCENTER, 0);
        y += image.getHeight() + 4;
      }
      boolean centre = centerText || (area[4] & 16) != 0;
      for (int i = 0; i < lines.size(); i++, y += lineHeight)
        font.drawString(g, (String) lines.elementAt(i), centre ? box[0] + box[2] / 2 : box[0] + 8, y,
            Graphics.TOP | (centre ? Graphics.HCENTER : Graphics.LEFT));
    }
    if (softKeysShown && menuFont != null)
    {
      int y = screenHeight - 2;
      if ((softKeys & 1) != 0)
      {
        selectButton.setPosition(30, screenHeight - 8);
        selectButton.draw(g, 0, 0);
      }
      if ((softKeys & 5) != 0)
        menuFont.drawString(g, getText((softKeys & 1) != 0 ? TEXT_SELECT : TEXT_CHANGE), 4, y, Graphics.BOTTOM | Graphics.LEFT);
      if ((softKeys & 2) != 0)
        menuFont.drawString(g, getText(TEXT_BACK), screenWidth - 4, y, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  // ---- collision and path helpers over the level map ----

  /** The actor's body lies on no wall and inside the map. */
  static boolean isClear(Collidable actor)
  {
    return isRegionFree(-1, actor.x + actor.boxX, actor.y + actor.boxY, actor.boxWidth, actor.boxHeight);
  }

  static boolean isBlocked(Collidable actor)
  {
    return !isClear(actor);
  }

  /** No wall in the region; moving left (3) or right (1) only its leading column counts. */
  static boolean isRegionFree(int direction, int x, int y, int width, int height)
  {
    int left = x >> 3;
    int right = x + width - 1 >> 3;
    if (direction == 3)
      right = left;
    else if (direction == 1)
      left = right;
    for (int row = y >> 3; row <= y + height - 1 >> 3; row++)
      for (int column = left; column <= right; column++)
        if (GameProgress.cellAt(column, row) == GameProgress.WALL)
          return false;
    return true;
  }

  /**
   * An enemy walks on only while the cell ahead of it is plain floor, and only while its target is
   * within a screen of it.
   */
  static boolean isMoveAllowed(Collidable actor, Collidable target, int direction)
  {
    int column = (actor.x >> 3) + (direction == 1 ? 1 : direction == 3 ? -1 : 0);
    int row = (actor.y >> 3) + (direction == 2 ? 1 : direction == 0 ? -1 : 0);
    return "~^x!/23".indexOf(GameProgress.cellAt(column, row)) < 0 && Math.abs(target.x - actor.x) < screenWidth;
  }

  /** The actor's body overlaps another active actor that is not an item. */
  static boolean collidesWith(Collidable actor)
  {
    SpriteActor[] actors = GameProgress.actors;
    for (int i = 0; i < actors.length; i++)
      if (actors[i] != actor && actors[i].active && actors[i].type != 7
          && actors[i].overlap(actor.x + actor.boxX, actor.y + actor.boxY, actor.boxWidth, actor.boxHeight) > 0)
        return true;
    return false;
  }

  /**
   * Shortest way round the walls from one cell to another, as {row, column} pairs from the next
   * cell to the goal; null when there is none or the goal is the start.
   */
  static int[] findPath(int fromRow, int fromColumn, int toRow, int toColumn, boolean diagonal)
  {
    int w = GameProgress.mapWidth;
    int cells = w * GameProgress.mapHeight;
    int start = fromRow * w + fromColumn;
    int goal = toRow * w + toColumn;
    if (GameProgress.cellAt(fromColumn, fromRow) == GameProgress.WALL || GameProgress.cellAt(toColumn, toRow) == GameProgress.WALL || start == goal)
      return null;
    int[] previous = new int[cells];
    for (int i = 0; i < cells; i++)
      previous[i] = -1;
    int[] queue = new int[cells];
    int head = 0;
    int tail = 0;
    queue[tail++] = start;
    previous[start] = start;
    while (head < tail && previous[goal] < 0)
    {
      int cell = queue[head++];
      for (int d = 0; d < (diagonal ? 8 : 4); d++)
      {
        int row = cell / w + (d == 0 || d == 4 || d == 5 ? -1 : d == 2 || d == 6 || d == 7 ? 1 : 0);
        int column = cell % w + (d == 3 || d == 4 || d == 6 ? -1 : d == 1 || d == 5 || d == 7 ? 1 : 0);
        if (GameProgress.cellAt(column, row) != GameProgress.WALL && previous[row * w + column] < 0)
        {
          previous[row * w + column] = cell;
          queue[tail++] = row * w + column;
        }
      }
    }
    if (previous[goal] < 0)
      return null;
    int steps = 0;
    for (int cell = goal; cell != start; cell = previous[cell])
      steps++;
    int[] path = new int[steps * 2];
    for (int cell = goal; cell != start; cell = previous[cell])
    {
      path[--steps * 2] = cell / w;
      path[steps * 2 + 1] = cell % w;
    }
    return path;
  }
}
