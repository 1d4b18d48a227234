import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a glyph image. Its long packs two resource ids: the high 32 bits the glyph
 * image, one row of glyphs, and the low 32 bits its metrics: the height, then for each glyph its
 * character code, x in the image and width.
 */
public final class BitmapFont
{
  private final Image glyphs;
  private final int height;
  /** For each character code below 256, its glyph's x and width; width 0 where it has none. */
  private final int[] glyphX = new int[256];
  private final int[] glyphWidth = new int[256];

  BitmapFont(long ids)
  {
    glyphs = (Image) GameEngine.loadResource((int) (ids >>> 32));
    int[] metrics = GameEngine.loadIntArray((int) ids);
    height = metrics[0];
    for (int i = 1; i + 2 < metrics.length; i += 3)
    {
      glyphX[metrics[i]] = metrics[i + 1];
      glyphWidth[metrics[i]] = metrics[i + 2];
    }
  }

  int getHeight()
  {
    return height;
  }

  private int width(char c)
  {
    return c < 256 ? glyphWidth[c] : 0;
  }

  int stringWidth(String text)
  {
    int width = 0;
    for (int i = 0; i < text.length(); i++)
      width += width(text.charAt(i));
    return width;
  }

  /** Anchors as in Graphics: HCENTER or RIGHT, VCENTER or BOTTOM; otherwise LEFT and TOP. */
  void drawString(Graphics g, String text, int x, int y, int anchor)
  {
    if ((anchor & Graphics.HCENTER) != 0)
      x -= stringWidth(text) / 2;
    else if ((anchor & Graphics.RIGHT) != 0)
      x -= stringWidth(text);
    if ((anchor & Graphics.VCENTER) != 0)
      y -= height / 2;
    else if ((anchor & Graphics.BOTTOM) != 0)
      y -= height;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (width(c) > 0)
        g.drawRegion(glyphs, glyphX[c], 0, width(c), height, 0, x, y, Graphics.TOP | Graphics.LEFT);
      x += width(c);
    }
  }
}
