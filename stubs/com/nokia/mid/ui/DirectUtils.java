// Stand-in for Nokia's UI API DirectUtils, which no registry serves: wraps a MIDP Graphics in a
// DirectGraphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }
}
