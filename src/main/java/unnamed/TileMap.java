package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The map's terrain: 128x128 tiles, of which the shipped map fills the top left corner, and an
 * 8x8 view of it. Tile ids below 64 pick both the terrain frame and the cost in Roster.tileCosts.
 */
public class TileMap {
  public static short[] data;
  private static final int SIZE = 128;
  private static final int VIEW = 8;

  private Cell sheet;
  private short[] shipped;
  private int width;
  private int height;
  /** The head of the planned path. */
  public int scrollX;
  public int scrollY;
  /** The view's top left tile. */
  public int centerX;
  public int centerY;

  /**
   * Reads the map from the open archive: its width and height (a byte each), then one byte a tile,
   * row by row. Tiles outside it stay 0.
   */
  public TileMap(Cell sheet) {
    this.sheet = sheet;
    DataInputStream input = GameScreen.resourceStream;
    try {
      width = input.readUnsignedByte();
      height = input.readUnsignedByte();
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          data[y * SIZE + x] = (short) input.readUnsignedByte();
        }
      }
    } catch (Exception ignored) {
    }
    shipped = new short[data.length];
    System.arraycopy(data, 0, shipped, 0, data.length);
  }

  /** Puts back the shipped terrain from (x, y) on: (0, 0) restores the whole map. */
  public void setTile(int x, int y) {
    int from = y * SIZE + x;
    System.arraycopy(shipped, from, data, from, data.length - from);
  }

  public void setTile(int x, int y, int id) {
    data[y * SIZE + x] = (short) id;
  }

  public int tileAt(int x, int y) {
    if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) {
      return 0;
    }
    return data[y * SIZE + x];
  }

  /** Moves the view's corner there, kept inside the shipped map. */
  public void setCenter(int x, int y) {
    centerX = Math.max(0, Math.min(x, width - VIEW));
    centerY = Math.max(0, Math.min(y, height - VIEW));
  }

  public void moveHorizontal(int delta) {
    setCenter(centerX + delta, centerY);
  }

  public void moveVertical(int delta) {
    setCenter(centerX, centerY + delta);
  }

  /** Keys 2, 4, 6 and 8 move the path head a tile; the view follows it. */
  public void scrollBy(int key) {
    switch (key) {
      case Canvas.KEY_NUM2:
        scrollY--;
        break;
      case Canvas.KEY_NUM8:
        scrollY++;
        break;
      case Canvas.KEY_NUM4:
        scrollX--;
        break;
      case Canvas.KEY_NUM6:
        scrollX++;
        break;
    }
    scrollX = Math.max(0, Math.min(scrollX, width - 1));
    scrollY = Math.max(0, Math.min(scrollY, height - 1));
    if (!contains(scrollX, scrollY)) {
      setCenter(Math.max(Math.min(centerX, scrollX), scrollX - VIEW + 1), Math.max(Math.min(centerY, scrollY), scrollY - VIEW + 1));
    }
  }

  public int screenX(int tileX) {
    return (tileX - centerX) << 4;
  }

  public int screenY(int tileY) {
    return (tileY - centerY) << 4;
  }

  public int centerScreenX() {
    return screenX(scrollX);
  }

  public int centerScreenY() {
    return screenY(scrollY);
  }

  public boolean contains(int x, int y) {
    return x >= centerX && x < centerX + VIEW && y >= centerY && y < centerY + VIEW;
  }

  public void drawTerrain(Graphics g) {
    for (int y = 0; y < VIEW; y++) {
      for (int x = 0; x < VIEW; x++) {
        sheet.drawSprite(g, x << 4, y << 4, 0, tileAt(centerX + x, centerY + y) & 63);
      }
    }
  }
}
