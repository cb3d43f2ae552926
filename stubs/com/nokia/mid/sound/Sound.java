// Stand-in for Nokia's UI API Sound, which no registry serves: a phone speaker that a desktop host
// does not have. It plays nothing but keeps the Nokia states and tells its listener of each change.
package com.nokia.mid.sound;

public class Sound {
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;

  private int state = SOUND_STOPPED;
  private SoundListener listener;

  public Sound(byte[] data, int type) {}

  public void setSoundListener(SoundListener listener) {
    this.listener = listener;
  }

  public int getState() {
    return state;
  }

  public void setGain(int gain) {}

  public void play(int loop) {
    setState(SOUND_PLAYING);
  }

  public void stop() {
    setState(SOUND_STOPPED);
  }

  private void setState(int newState) {
    if (state != newState) {
      state = newState;
      if (listener != null) {
        listener.soundStateChanged(this, newState);
      }
    }
  }
}
