package game;

import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.SoundPlayer;

public class Gamelet extends MIDlet {
  public static Gamelet instance;
  public GameCanvas canvas;

  private static boolean isMasTrialStarted = false;

  /**
   * The trial check runs only on the first startApp. Later resumes skip straight to starting the
   * game.
   */
  protected void startApp() throws MIDletStateChangeException {
    if (!isMasTrialStarted) {
      isMasTrialStarted = true;
      // If the trial check reports expiry, return before any game object is created.
      if (TrialOnLaunches.expirationOnLaunches(this)) {
        return;
      }
      TrialOnLaunches.setIsCheckedExpiration();
    }

    mas_startAppienwpkdoz();
  }

  public void destroyApp(boolean unconditional) {
    if (canvas != null) {
      canvas.stop();
    }
    instance = null;
  }

  public void pauseApp() {}

  /**
   * This runs on every startApp that passes the check, including each resume after pauseApp. The
   * first call builds the GameCanvas and starts its thread; a resume shows the same canvas again.
   */
  public void mas_startAppienwpkdoz() {
    instance = this;
    if (canvas != null) {
      Display.getDisplay(this).setCurrent(canvas);
      return;
    }
    SoundPlayer.volume = SoundPlayer.defaultVolume;

    canvas = new GameCanvas();
    Display.getDisplay(this).setCurrent(canvas);
    new Thread(canvas).start();
  }
}
