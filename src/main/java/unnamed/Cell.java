package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of 16x16 frames, read from the next entry of the open archive: the sheet's key colour
 * (an int), the PNG's length (an int), then the PNG, its frames left to right and top to bottom.
 */
public class Cell {
  /** The colour that setFill makes transparent. */
  public int value;
  private Image[] frames;

  public Cell() {
    DataInputStream input = GameScreen.resourceStream;
    try {
      value = input.readInt();
      byte[] png = new byte[input.readInt()];
      input.readFully(png);
      Image sheet = Image.createImage(png, 0, png.length);
      int columns = sheet.getWidth() >> 4;
      frames = new Image[columns * (sheet.getHeight() >> 4)];
      for (int i = 0; i < frames.length; i++) {
        frames[i] = Image.createImage(sheet, (i % columns) << 4, (i / columns) << 4, 16, 16, 0);
      }
    } catch (Exception ignored) {
    }
  }

  /** Makes the pixels of the given colour transparent in each of this sheet's own frames. */
  public void setFill(int color) {
    int[] rgb = new int[256];
    for (int i = 0; i < frames.length; i++) {
      frames[i].getRGB(rgb, 0, 16, 0, 0, 16, 16);
      for (int p = 0; p < 256; p++) {
        if ((rgb[p] & 0xffffff) == (color & 0xffffff)) {
          rgb[p] = 0;
        }
      }
      frames[i] = Image.createRGBImage(rgb, 16, 16, true);
    }
  }

  /** transform is a Nokia DirectGraphics manipulation: 0, 8192 and 16384 flip, 90 and 270 turn. */
  public void drawSprite(Graphics g, int x, int y, int transform, int frame) {
    DirectUtils.getDirectGraphics(g).drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT, transform);
  }
}
