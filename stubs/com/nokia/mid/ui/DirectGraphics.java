// Stand-in for Nokia's UI API DirectGraphics, which no registry serves: the calls the game makes,
// done with MIDP 2.0's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 8192;
  public static final int FLIP_VERTICAL = 16384;
  public static final int ROTATE_90 = 90;
  public static final int ROTATE_270 = 270;

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  /** Nokia rotations turn counter-clockwise, MIDP's Sprite transforms clockwise. */
  public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
    int transform;
    switch (manipulation) {
      case FLIP_HORIZONTAL:
        transform = Sprite.TRANS_MIRROR;
        break;
      case FLIP_VERTICAL:
        transform = Sprite.TRANS_MIRROR_ROT180;
        break;
      case FLIP_HORIZONTAL | FLIP_VERTICAL:
        transform = Sprite.TRANS_ROT180;
        break;
      case ROTATE_90:
        transform = Sprite.TRANS_ROT270;
        break;
      case ROTATE_270:
        transform = Sprite.TRANS_ROT90;
        break;
      default:
        transform = Sprite.TRANS_NONE;
    }
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
  }

  /** Fills the polygon with argb's colour, blended by its alpha byte over what is drawn. */
  public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
    int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
    for (int i = 0; i < n; i++) {
      left = Math.min(left, xs[xOffset + i]);
      right = Math.max(right, xs[xOffset + i]);
      top = Math.min(top, ys[yOffset + i]);
      bottom = Math.max(bottom, ys[yOffset + i]);
    }
    // Only what lies in the clip: the host's drawRGB throws for a region past the screen.
    left = Math.max(left, g.getClipX());
    top = Math.max(top, g.getClipY());
    int width = Math.min(right + 1, g.getClipX() + g.getClipWidth()) - left;
    int height = Math.min(bottom + 1, g.getClipY() + g.getClipHeight()) - top;
    if (width <= 0 || height <= 0) {
      return;
    }
    // A translucent image of the polygon's bounds, with the points outside the polygon left clear.
    int[] rgb = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        if (inside(xs, xOffset, ys, yOffset, n, left + x, top + y)) {
          rgb[y * width + x] = argb;
        }
      }
    }
    g.drawRGB(rgb, 0, width, left, top, width, height, true);
  }

  private static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int n, int px, int py) {
    boolean in = false;
    for (int i = 0, j = n - 1; i < n; j = i++) {
      int xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
      if ((yi > py) != (yj > py) && px < (long) (xj - xi) * (py - yi) / (double) (yj - yi) + xi) {
        in = !in;
      }
    }
    return in;
  }
}
