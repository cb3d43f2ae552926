/*
 * Plays sound clips read in turn from the shared resource stream. Listener callbacks keep a static
 * record of the clip now playing, and another static field holds the player last started with
 * play. Starting any clip first stops the one playing. The game loop calls resumeActive each
 * frame, so a clip started with play restarts once it stops, until stopActive clears activePlayer.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

public class SoundPlayer implements SoundListener {
  private Sound sound;
  /**
   * Set by soundStateChanged to the clip reported as playing, and null once it stops. All players
   * share it.
   */
  private static Sound playingSound;
  public static int defaultVolume = 80;
  public static int volume = 80;
  /**
   * Only play sets this, not playLoop, so resumeActive restarts only play clips.
   */
  public static SoundPlayer activePlayer = null;

  /**
   * Reads the next length-prefixed block from the shared GameScreen.resourceStream. Players must be
   * constructed in the stream's order. On failure sound stays null, and play or playLoop then does
   * nothing.
   */
  public SoundPlayer(int index) {
    DataInputStream input = GameScreen.resourceStream;
    try {
      byte[] soundData = new byte[input.readInt()];
      input.readFully(soundData);
      sound = new Sound(soundData, 1);
      sound.setSoundListener(this);
    } catch (Exception ignored) {
      sound = null;
    }
  }

  public static void resumeActive() {
    if (activePlayer != null && playingSound == null) {
      activePlayer.play();
    }
  }

  public static void stopActive() {
    if (playingSound == null) {
      return;
    }
    if (playingSound.getState() == Sound.SOUND_PLAYING) {
      try {
        // Cleared before stopping so that resumeActive will not restart the clip. If stop throws,
        // the record of the playing clip is dropped instead.
        activePlayer = null;
        playingSound.stop();
      } catch (Exception ignored) {
        playingSound = null;
      }
    }
  }

  private boolean applyVolume() {
    if (sound == null) {
      return false;
    }
    // Only a stopped clip can start. Volume is capped at 255, and zero or less prevents playback.
    if (sound.getState() != Sound.SOUND_STOPPED) {
      return false;
    }
    if (volume > 0xff) {
      volume = 0xff;
    }
    if (volume <= 0) {
      return false;
    }
    stopActive();
    sound.setGain(volume);
    return true;
  }

  public void play() {
    if (!applyVolume()) {
      return;
    }
    try {
      activePlayer = this;
      sound.play(0);
    } catch (Exception ignored) {
    }
  }

  public void playLoop() {
    if (!applyVolume()) {
      return;
    }
    try {
      sound.play(1);
    } catch (Exception ignored) {
    }
  }

  public void soundStateChanged(Sound sound, int state) {
    switch (state) {
      case Sound.SOUND_PLAYING:
        playingSound = sound;
        break;
      case Sound.SOUND_STOPPED:
        playingSound = null;
        break;
      default:
        break;
    }
  }
}
