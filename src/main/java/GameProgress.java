import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The game itself, screen states 100 and up. A level loads in steps while the stage title (27)
 * shows the bar; 100 starts it and 101 plays it. A level is a plain text file: a header line
 * (player class, 1 for an auto-scrolling level or 0, frame divisor, columns, rows, start column,
 * start row), one line of cells per row, then one line per actor (type, column, row, animation and
 * optionally an item's value). Cells are 8 pixels; see the cell kinds below.
 */
public final class GameProgress
{
  static final char WALL = '#';
  /** The player slides down a slope, or climbs it with up. */
  static final char SLOPE = '/';
  static final char WATER = '~';
  static final char SPIKES = '^';
  /** Thin ice: it breaks into water under the player. */
  static final char TRAP = 'x';
  static final char DEADLY = '!';
  /** Floor at height 1 and 2; '.' is floor at height 0, '2' and '3' are push tiles. */
  private static final String CELLS = "#/~^x!23-=";
  private static final int[] CELL_COLOURS = {0x4A5E6A, 0x9FB8C8, 0x2A70C0, 0x707070, 0xB8E4F4, 0xD03020, 0xC09040, 0xC09040, 0xD8E4EC, 0xB0C0CC};
  static final int HUD_HEIGHT = 16;
  private static final int LEVELS = 6;
  private static final int LEVEL_DATA = 0x03000300;
  private static final int TEXT_LIVES = 0x21FF01BE;
  private static final int TEXT_COINS = 0x21FF01AC;
  private static final int TEXT_GAME_OVER = 0x21FF01CB;
  private static final int TEXT_LEVEL_DONE = 0x21FF0170;

  static int state;
  static int level = 1;
  static int levelReached;
  static int lives = 6;
  static int savedLives = 6;
  static int shownLives;
  static int coins;
  /** Item values collected in this level; the gate opens at 10. */
  static int collectedTotal;
  static int followerCoins;
  static int checkpoint;
  static int savedCheckpoint;
  static int lastCheckpoint;
  static int pendingStart;
  static int startIndex;
  static boolean resetPending;
  static boolean playFanfare;
  static boolean hudChanged;
  static boolean playerTransformed;

  static boolean loadingDone;
  static int loadPercent;
  private static int loadStep;
  private static String[] levelLines;
  /** Player class, scrolling, frame divisor, columns, rows, start column, start row. */
  private static String[] header;
  static int frameWidth;
  static int frameHeight;
  static int barWidth;
  static int barHeight;

  static int mapWidth;
  static int mapHeight;
  private static char[][] map = new char[0][];
  static int viewX;
  static int viewY;
  static int viewWidth;
  static int viewHeight;
  static boolean scrolling;
  static int frameDivisor = 1;
  static boolean cameraLocked;
  static boolean clampBounds;
  static int minX;
  static int minY;
  static int maxX;
  static int maxY;

  static SpriteActor player;
  static SpriteActor guard;
  static SpriteActor contactSprite;
  static SpriteActor[] actors = new SpriteActor[0];
  static int guardTimer;
  static int projectileDistance;
  static int freezeTime;
  static boolean gameWon;
  /** Time left before the level is left after it is won or lost. */
  private static int endTime;
  private static String message;

  static int[] waypointRows;
  static int[] waypointColumns;
  static int[] waypointAnimations;
  static int[] waypointSpeeds;
  static int waypointCount;
  static int waypointIndex;

  /** Until the level is loaded each call is one loading step; then it sets the state. */
  static void setState(int newState)
  {
    if (!loadingDone)
    {
      load();
      return;
    }
    state = newState;
    GameEngine.setSoftKeys(0);
  }

  private static void load()
  {
    switch (loadStep++)
    {
    case 0:
    {
      levelLines = GameEngine.split(new String((byte[]) GameEngine.loadResource(LEVEL_DATA + level)), '\n');
      GameEngine.unloadResource(LEVEL_DATA + level);
      header = GameEngine.split(levelLines[0], ' ');
      scrolling = "1".equals(header[1]);
      frameDivisor = Integer.parseInt(header[2]);
      mapWidth = Integer.parseInt(header[3]);
      mapHeight = Integer.parseInt(header[4]);
      break;
    }
    case 1:
      map = new char[mapHeight][];
      for (int row = 0; row < mapHeight; row++)
        map[row] = levelLines[1 + row].toCharArray();
      break;
    case 2:
    {
      Vector list = new Vector();
      for (int i = 1 + mapHeight; i < levelLines.length; i++)
      {
        String[] fields = GameEngine.split(levelLines[i], ' ');
        if (fields.length < 4)
          continue;
        int type = Integer.parseInt(fields[0]);
        SpriteActor actor = new SpriteActor(type);
        GameEngine.loadTile(type, 0);
        actor.setSheet(type, 0);
        actor.setPosition(Integer.parseInt(fields[1]) * 8 + 4, Integer.parseInt(fields[2]) * 8 + 4);
        actor.baseY = actor.y;
        actor.setAnimation(Integer.parseInt(fields[3]), true, 0);
        actor.state = 0;
        if (fields.length > 4)
          actor.scoreValue = Integer.parseInt(fields[4]);
        if (type == 2)
        {
          actor.idleDuration = 1200;
        }
        else if (type == 3)
        {
          actor.idleDuration = 600;
          actor.chaseDuration = 1500;
          actor.moveDivisor = 25;
          actor.verticalDivisor = 10;
        }
        else if (type == 6)
        {
          actor.idleDuration = 1500;
        }
        list.addElement(actor);
      }
      actors = new SpriteActor[list.size()];
      list.copyInto(actors);
      break;
    }
    default:
    {
      player = "SidescrollPlayer".equals(header[0]) ? (SpriteActor) new SidescrollPlayer() : new Player();
      player.setPosition(Integer.parseInt(header[5]) * 8 + 4, Integer.parseInt(header[6]) * 8 + 4);
      player.state = 0;
      if (scrolling && player instanceof Player)
      {
        player.state = 11;
        player.setAnimation(22, true, 0);
      }
      else if (scrolling)
      {
        player.state = 7;
      }
      contactSprite = new SpriteActor();
      levelLines = null;
      viewWidth = GameEngine.screenWidth;
      viewHeight = GameEngine.screenHeight - HUD_HEIGHT;
      clampBounds = true;
      minX = 4;
      minY = 4;
      maxX = mapWidth * 8 - 4;
      maxY = mapHeight * 8 - 4;
      viewX = 0;
      centerView(player.x, player.y);
      loadingDone = true;
    }
    }
    loadPercent = Math.min(100, loadStep * 25);
  }

  /** Leaves the level: the player's sheet is released and the next setState loads anew. */
  static void reset()
  {
    resetPending = false;
    if (player instanceof Player)
      ((Player) player).stopMoving();
    else if (player instanceof SidescrollPlayer)
      ((SidescrollPlayer) player).reset();
    player = null;
    guard = null;
    actors = new SpriteActor[0];
    loadingDone = false;
    loadStep = 0;
    loadPercent = 0;
    gameWon = false;
    endTime = 0;
    collectedTotal = 0;
    freezeTime = 0;
    projectileDistance = 0;
    scrolling = false;
    cameraLocked = false;
    GameEngine.cooldown = 0;
    GameEngine.blockInput = false;
    GameEngine.pendingExit = false;
    GameEngine.pieces = 0;
    // after a game over the next game starts with a full set of lives
    if (lives <= 0)
    {
      lives = 6;
      savedLives = 6;
    }
  }

  /** One frame of play; returns the next screen state, or 0 to stay. */
  static int update(int deltaTime)
  {
    GameEngine.needsRepaint = true;
    if (state == 100)
    {
      savedLives = lives;
      savedCheckpoint = checkpoint;
      shownLives = lives;
      return 101;
    }
    if (GameEngine.isKeyPressed(GameEngine.BACK))
      return 29;
    if (endTime > 0 && (endTime -= deltaTime) <= 0)
      return finish();
    if (lives <= 0)
      return 0;
    if (freezeTime > 0)
      freezeTime -= deltaTime;
    if (scrolling && !cameraLocked && !gameWon)
      shiftView(deltaTime / frameDivisor, 0);
    player.updateState(deltaTime);
    for (int i = 0; i < actors.length; i++)
    {
      SpriteActor actor = actors[i];
      actor.updateState(deltaTime);
      // the open gate wins the level
      if (actor.type == 10 && actor.animation == 1 && !gameWon
          && actor.overlap(player.x + player.boxX, player.y + player.boxY, player.boxWidth, player.boxHeight) > 0)
        win();
    }
    if (guard != null && guard.spent)
      guard.updateState(deltaTime);
    // the push hint stands over the player
    contactSprite.setPosition(player.x, player.y - 12);
    return 0;
  }

  private static void win()
  {
    gameWon = true;
    player.state = player instanceof Player ? 9 : 12;
    player.setAnimation(20, false, player.direction == 3 ? 2 : 0);
    if (level > levelReached)
      levelReached = level;
    save();
    showMessage(TEXT_LEVEL_DONE);
    endTime = 2500;
    // the enemies stand still while the player celebrates
    freezeTime = endTime;
  }

  /** After a win the next level's title, or 46 after the last; after a game over the main menu. */
  private static int finish()
  {
    boolean over = lives <= 0;
    int next = level + 1;
    reset();
    if (over)
    {
      save();
      return 18;
    }
    if (next > LEVELS)
    {
      playFanfare = true;
      return 46;
    }
    level = next;
    return 27;
  }

  /** The record GameController reads at start-up: {levelReached, flags high, flags low, lives, checkpoint}. */
  private static void save()
  {
    lastCheckpoint = checkpoint;
    GameEngine.writeRecord(1, 1, new byte[] {(byte) levelReached, (byte) (GameEngine.progressFlags >> 8),
        (byte) GameEngine.progressFlags, (byte) lives, (byte) checkpoint});
  }

  static void paint(Graphics g)
  {
    GameEngine.fillBackground(g, 0xEEF6FA);
    int top = HUD_HEIGHT;
    for (int row = viewY >> 3; row <= viewY + viewHeight >> 3; row++)
    {
      for (int column = viewX >> 3; column <= viewX + viewWidth >> 3; column++)
      {
        int kind = CELLS.indexOf(cellAt(column, row));
        if (kind >= 0)
        {
          g.setColor(CELL_COLOURS[kind]);
          g.fillRect((column << 3) - viewX, (row << 3) - viewY + top, 8, 8);
        }
      }
    }
    for (int i = 0; i < actors.length; i++)
      actors[i].draw(g, viewX, viewY - top);
    if (guard != null && guard.spent)
      guard.draw(g, viewX, viewY - top);
    player.draw(g, viewX, viewY - top);
    contactSprite.draw(g, viewX, viewY - top);
    g.setColor(0x203060);
    g.fillRect(0, 0, GameEngine.screenWidth, top);
    BitmapFont font = GameEngine.currentFont;
    font.drawString(g, GameEngine.getText(TEXT_LIVES) + " " + lives, 4, top / 2, Graphics.VCENTER | Graphics.LEFT);
    font.drawString(g, GameEngine.getText(TEXT_COINS) + " " + coins, GameEngine.screenWidth - 4, top / 2, Graphics.VCENTER | Graphics.RIGHT);
    if (GameEngine.cooldown > 0 && message != null)
      font.drawString(g, message, GameEngine.centerX, top + 8, Graphics.TOP | Graphics.HCENTER);
    hudChanged = false;
  }

  static void drawFrame(Graphics g, int x, int y)
  {
    g.setColor(0x203060);
    g.drawRect(x, y, frameWidth, frameHeight);
  }

  static void drawBar(Graphics g, int length, int height, int x, int y)
  {
    g.setColor(0xF0A020);
    g.fillRect(x + 1, y + 1, length, height);
  }

  // ---- the view ----

  /** Centres the view on a point, inside the map; an auto-scrolling view keeps its own x. */
  static void centerView(int x, int y)
  {
    if (!scrolling)
      viewX = x - viewWidth / 2;
    viewY = y - viewHeight / 2;
    shiftView(0, 0);
  }

  static void shiftView(int dx, int dy)
  {
    viewX = Math.max(0, Math.min(viewX + dx, mapWidth * 8 - viewWidth));
    viewY = Math.max(0, Math.min(viewY + dy, mapHeight * 8 - viewHeight));
  }

  // ---- the map's cells ----

  /** The cell's kind; outside the map everything is wall. */
  static char cellAt(int column, int row)
  {
    return column < 0 || row < 0 || row >= mapHeight || column >= map[row].length ? WALL : map[row][column];
  }

  private static void setCell(int column, int row, char kind)
  {
    if (row >= 0 && row < mapHeight && column >= 0 && column < map[row].length)
      map[row][column] = kind;
  }

  /** A slope at the pixel. */
  static boolean isSolid(int x, int y)
  {
    return cellAt(x >> 3, y >> 3) == SLOPE;
  }

  static boolean isWater(int column, int row)
  {
    return cellAt(column, row) == WATER;
  }

  static boolean isSpikes(int column, int row)
  {
    return cellAt(column, row) == SPIKES;
  }

  static boolean isTrap(int column, int row)
  {
    return cellAt(column, row) == TRAP;
  }

  static boolean isDeadly(int column, int row)
  {
    return cellAt(column, row) == DEADLY;
  }

  /** The push tile at the pixel: 2 is pushed facing right, 3 facing left; 0 for any other cell. */
  static int tileAt(int x, int y)
  {
    char kind = cellAt(x >> 3, y >> 3);
    return kind == '2' ? 2 : kind == '3' ? 3 : 0;
  }

  /** Height of the floor: 0, 1 or 2. */
  static int tileLevel(int column, int row)
  {
    char kind = cellAt(column, row);
    return kind == '=' ? 2 : kind == '-' ? 1 : 0;
  }

  /**
   * One step of a push: clears the push tile under the player, or else the first wall cell in the
   * column ahead of it, from the row above it to the row below.
   */
  static void clearPushCell()
  {
    int column = player.x >> 3;
    int row = player.y >> 3;
    if (tileAt(player.x, player.y) != 0)
    {
      setCell(column, row, '.');
      return;
    }
    column += player.direction == 3 ? -1 : 1;
    for (int r = row - 1; r <= row + 1; r++)
    {
      if (cellAt(column, r) == WALL && column > 0 && column < mapWidth - 1 && r > 0 && r < mapHeight - 1)
      {
        setCell(column, r, '.');
        return;
      }
    }
  }

  // ---- events the actors raise ----

  /** Takes a life unless the player's hit cooldown runs; with none left the game is over. */
  static void hitPlayer()
  {
    if (player.hitCooldown > 0 || gameWon || lives <= 0)
      return;
    lives -= 1;
    shownLives = lives;
    hudChanged = true;
    player.hitCooldown = 40;
    player.timer = 40;
    // an auto-scrolling player keeps steering
    if (!scrolling)
    {
      player.state = 6;
      player.setAnimation(15, false, player.direction == 3 ? 2 : 0);
    }
    if (lives == 0)
    {
      showMessage(TEXT_GAME_OVER);
      endTime = 2500;
    }
  }

  static void crushPlayer()
  {
    hitPlayer();
  }

  /** The thin ice under the player breaks into water. */
  static void breakTile()
  {
    setCell(player.x >> 3, player.y >> 3, WATER);
  }

  /** Shows a text over the level for three seconds of play. */
  static void showMessage(int textId)
  {
    message = GameEngine.getText(textId);
    GameEngine.cooldown = 6;
    hudChanged = true;
  }

  /** A caught player waits for the exit to tick five pieces. */
  static void catchPlayer()
  {
    GameEngine.pieces = 0;
    GameEngine.pendingExit = true;
  }

  static void tickExit()
  {
    GameEngine.pieces += 1;
  }

  static void playSound(int id)
  {
    GameEngine.playSound(id, false);
  }
}
