package unnamed;

import game.Gamelet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game in MicroEmulator's headless host (a fresh in-memory record store, so behind the
 * trial as on a new install), stops its frame loop, and then runs frames one at a time, keeping the
 * text that each frame draws. Each test class runs in a JVM of its own.
 */
public class Phone extends Graphics {
  public static final int LEFT_SOFT = -6;
  public static final int RIGHT_SOFT = -7;
  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT = -3;
  public static final int RIGHT = -4;

  public final GameCanvas canvas;
  public final GameScreen game;
  private final StringBuffer text = new StringBuffer();

  public Phone() throws Exception {
    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "game.Gamelet"});
    while (Gamelet.instance == null || Gamelet.instance.canvas == null) {
      Thread.sleep(20);
    }
    canvas = Gamelet.instance.canvas;
    java.lang.reflect.Field scene = GameCanvas.class.getDeclaredField("scene");
    scene.setAccessible(true);
    game = (GameScreen) scene.get(canvas);
    // The loading frame may still be on its way from the host: give it time to end. The loop's end
    // has the host destroy the MIDlet, which is then registered again, as a running one.
    org.microemu.MIDletContext context = org.microemu.MIDletBridge.getMIDletContext(Gamelet.instance);
    canvas.stop();
    long until = System.currentTimeMillis() + 3000;
    while (loopRunning() || (game.startDelay >= 0 && System.currentTimeMillis() < until)) {
      Thread.sleep(20);
    }
    org.microemu.MIDletBridge.registerMIDletContext(context);
    // The game wraps the Graphics of its first frame, the host's, in a DirectGraphics: wrap this one.
    java.lang.reflect.Field direct = GameScreen.class.getDeclaredField("directGraphics");
    direct.setAccessible(true);
    direct.set(game, null);
    while (game.startDelay >= 0) {
      frames(1);
    }
  }

  /** Whether another thread is still in the canvas: its loop, or a paint that the host asked for. */
  private static boolean loopRunning() {
    for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement frame : thread.getValue()) {
        if (thread.getKey() != Thread.currentThread() && frame.getClassName().equals(GameCanvas.class.getName())) {
          return true;
        }
      }
    }
    return false;
  }

  public MapScreen map() {
    return game.mapScreen;
  }

  public void frames(int count) {
    for (int i = 0; i < count; i++) {
      text.setLength(0);
      canvas.paint(this);
    }
  }

  public void press(int... keys) {
    for (int key : keys) {
      canvas.keyPressed(key);
      frames(1);
    }
  }

  /** The text that the last frame drew, each string followed by '|'. */
  public String screen() {
    return text.toString();
  }

  /** Back on the main menu, with no message box up. */
  public void menu() {
    game.inSubScreen = false;
    game.setState(1);
  }

  /** From the main menu: a new game, its story skipped, on the map. */
  public void newGame() {
    menu();
    press('5', RIGHT_SOFT);
    frames(1);
  }

  /** Confirms each message box that is up. */
  public void confirmAll() {
    while (game.inSubScreen) {
      press('5');
    }
  }

  /** Walks the keys' path from the walker and waits until the walk is over. */
  public void walk(int... keys) {
    press(keys);
    press('5');
    while (map().pathIndex >= 0 && !game.inSubScreen) {
      frames(1);
    }
  }

  /** Puts the walker on a tile with a full day's stamina. */
  public void standAt(int x, int y) {
    map().cursorX = x;
    map().cursorY = y;
    map().moveSteps = game.playerHero.getStat(5);
    map().restartTurn();
  }

  public void drawString(String s, int x, int y, int anchor) {
    text.append(s).append('|');
  }

  public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
    drawString(s.substring(offset, offset + len), x, y, anchor);
  }

  public void setFont(Font font) {}

  public void setColor(int rgb) {}

  private final int[] clip = new int[4];

  public void setClip(int x, int y, int width, int height) {
    clip[0] = x;
    clip[1] = y;
    clip[2] = width;
    clip[3] = height;
  }

  public int getClipX() {
    return clip[0];
  }

  public int getClipY() {
    return clip[1];
  }

  public int getClipWidth() {
    return clip[2];
  }

  public int getClipHeight() {
    return clip[3];
  }

  public void drawImage(Image img, int x, int y, int anchor) {}

  public void drawRegion(Image img, int xs, int ys, int w, int h, int transform, int x, int y, int anchor) {}

  /** Refuses a region past the screen, as the host does. */
  public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
    if (x < 0 || y < 0 || x + w > GameCanvas.screenWidth || y + h > GameCanvas.screenHeight) {
      throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
    }
  }

  public void fillRect(int x, int y, int width, int height) {}

  public void drawRect(int x, int y, int width, int height) {}

  public void drawLine(int x1, int y1, int x2, int y2) {}

  public void fillArc(int x, int y, int width, int height, int start, int arc) {}

  public void drawRoundRect(int x, int y, int width, int height, int aw, int ah) {}
}
