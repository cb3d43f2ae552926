/*
 * Runs the game loop on its own thread. Each pass advances the light pattern, then repaints and
 * waits for the paint. Painting drives tick, which steps the scene and uses up the latched key.
 * The pass then restarts any finished sound and yields until the frame time is used up.
 * Construction loads a 92-byte save buffer from the record store, and saveRecord writes it back.
 * The packed-descriptor accessors read and write little-endian fields inside that buffer. The
 * light and vibration helpers are static and keep their state in static fields, so every canvas
 * shares them.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
  public static int screenWidth;
  public static int screenHeight;
  public int lastKey;

  /**
   * Frame period in milliseconds. It counts from the start of the frame, so time spent painting
   * uses up part of it rather than adding to it.
   */
  private long frameDelay = 70;
  private boolean exiting;
  private GameScreen scene;

  private static long lightStartTime;
  private static long lightEndTime;
  private static boolean lightsOn;
  private static int lightMode;

  public static boolean vibrationEnabled = true;

  private int recordIndex;
  public boolean firstRun;
  private byte[] saveData;

  /**
   * GameScreen is built before the screen size is set, so it must not read screenWidth or screenHeight
   * in its constructor.
   */
  public GameCanvas() {
    scene = new GameScreen(this);
    // Screen size is fixed at 128 by 128 here, after the scene already exists.
    screenWidth = 128;
    screenHeight = 128;
    // loadRecord may replace this buffer with the stored record or a fresh zeroed one.
    saveData = new byte[92];
    recordIndex = 1;
    firstRun = false;
    loadRecord();

    // 0xfffffff is the no-key value. applyKey passes it to handleKey on frames without a press and
    // resets lastKey to it, so each press is handled once.
    lastKey = 0xfffffff;
    exiting = false;
  }

  public void stop() {
    exiting = true;
  }

  public void run() {
    try {
      while (!exiting) {
        updateLights();
        long nextFrame = System.currentTimeMillis() + frameDelay;
        repaint();
        // serviceRepaints blocks until the pending paint has run, so the tick it drives finishes
        // before the frame wait starts.
        serviceRepaints();
        SoundPlayer.resumeActive();
        // Busy-waits with yield instead of sleeping. nextFrame was taken before the repaint.
        while (nextFrame > System.currentTimeMillis()) {
          Thread.yield();
        }
      }
    } catch (Exception ignored) {
    }
    // After destroyApp the host has already destroyed the MIDlet.
    if (Gamelet.instance != null) {
      Gamelet.instance.notifyDestroyed();
    }
  }

  private void tick() {
    // A non-negative startDelay means the game is still loading. loadGame runs each frame instead
    // of update and keys, and paint draws nothing until startDelay goes negative.
    if (scene.startDelay < 0) {
      scene.update();
      applyKey();
      scene.checkPending();
    } else {
      scene.loadGame();
    }
    System.gc();
  }

  private void applyKey() {
    scene.handleKey(lastKey);
    lastKey = 0xfffffff;
  }

  public void paint(Graphics g) {
    if (scene == null) {
      return;
    }
    tick();
    // Clips to the fixed 128 by 128 area.
    g.setClip(0, 0, screenWidth, screenHeight);
    if (scene.startDelay < 0) {
      scene.paint(g);
    }
  }

  public void keyPressed(int keyCode) {
    lastKey = keyCode;
  }

  /**
   * Stores the phase start and end so updateLights can tell when the phase is over. The difference
   * between them keeps the phase length for the next toggle.
   */
  public static void lightsOnFor(long duration) {
    lightStartTime = System.currentTimeMillis();
    lightEndTime = lightStartTime + duration;
    lightsOn = true;
    DeviceControl.setLights(0, 100);
  }

  public static void lightsOffFor(long duration) {
    lightStartTime = System.currentTimeMillis();
    lightEndTime = lightStartTime + duration;
    lightsOn = false;
    DeviceControl.setLights(0, 0);
  }

  public static void updateLights() {
    // Mode 1 alternates on and off phases of equal length, for example startLightFlash(500) gives
    // 500 ms on, then 500 ms off, and so on. Mode 2 re-arms a one-second on phase each time one
    // ends. Any other mode, including the initial 0, does nothing.
    switch (lightMode) {
      case 1:
        if (lightEndTime <= System.currentTimeMillis()) {
          if (lightsOn) {
            lightsOffFor(lightEndTime - lightStartTime);
          } else {
            lightsOnFor(lightEndTime - lightStartTime);
          }
        }
        break;
      case 2:
        if (lightEndTime <= System.currentTimeMillis()) {
          lightsOnFor(1000);
        }
        break;
      default:
        break;
    }
  }

  public static void startLightFlash(long duration) {
    lightMode = 1;
    lightsOnFor(duration);
  }

  public static void startLightPulse() {
    lightMode = 2;
    lightsOnFor(1000);
  }

  /**
   * The first call that throws turns vibration off for all later calls, since vibrationEnabled is
   * static and nothing here sets it back.
   */
  public static void vibrate(int intensity, int duration) {
    if (vibrationEnabled) {
      try {
        DeviceControl.startVibra(intensity, duration);
      } catch (Exception ignored) {
        vibrationEnabled = false;
      }
    }
  }

  /**
   * Overwrites record recordIndex with the whole buffer. Any failure is ignored, which leaves the
   * stored record as it was.
   */
  public void saveRecord() {
    RecordStore record = null;
    try {
      record = RecordStore.openRecordStore("ba_v1", true);
    } catch (Exception ignored) {
    }
    if (record == null) {
      return;
    }
    try {
      record.setRecord(recordIndex, saveData, 0, saveData.length);
    } catch (Exception ignored) {
    }
    try {
      if (record != null) {
        record.closeRecordStore();
      }
    } catch (Exception ignored) {
    }
  }

  private void loadRecord() {
    RecordStore record = null;
    try {
      record = RecordStore.openRecordStore("ba_v1", true);
    } catch (Exception ignored) {
    }
    if (record == null) {
      return;
    }
    try {
      // An empty store means a first run. A zeroed 92-byte record is added, and as the first
      // record in the store it gets id 1, which matches recordIndex.
      if (record.getNumRecords() == 0) {
        firstRun = true;
        saveData = new byte[92];
        record.addRecord(saveData, 0, 92);
      } else {
        saveData = record.getRecord(recordIndex);
        firstRun = false;
      }
    } catch (Exception ignored) {
    }
    try {
      if (record != null) {
        record.closeRecordStore();
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns bits 16-27, the entry count of an indexed key. For example, 0x0ABC0010 gives 0xABC =
   * 2748.
   */
  public int unpackCount(int packed) {
    return packed >> 0x10 & 0xfff;
  }

  /**
   * The offset is the low 16 bits of packed. Offsets past the buffer read as 0.
   */
  public byte readSaveByte(int packed) {
    int offset = packed & 0xffff;
    if (offset < saveData.length) {
      return saveData[offset];
    }
    return 0;
  }

  // packed: byte count in bits 28-30, base offset in the low 16 bits; value is little-endian
  public int readSaveValue(int packed, int index) {
    int value = 0;
    // For example, with packed 0x20000010 and index 3: count 2, offset 16 + 6 = 22, so the
    // value is read from bytes 22 and 23. A count of 0 returns 0.
    int byteCount = packed >> 0x1c & 7;
    // index times byteCount picks the index-th element of an array of fixed-width values.
    int offset = (packed & 0xffff) + index * byteCount;
    if (offset >= 92) {
      return 0;
    }
    int shift = 0;
    // Stops at byte 92, so a value that runs past the end keeps only its bytes inside the buffer.
    for (int i = offset; i < 92 && shift < byteCount; i++) {
      int byteValue = saveData[i] & 0xff;
      // Little-endian: byte k of the value is shifted left by 8k bits.
      value += byteValue << (shift << 3);
      shift++;
    }
    return value;
  }

  /**
   * Offsets of 92 or more are ignored silently.
   */
  public void writeSaveByte(byte value, int packed) {
    int offset = packed & 0xffff;
    if (offset < 92) {
      saveData[offset] = value;
    }
  }

  /**
   * Mirrors readSaveValue and stores the low byte first. Bits above byteCount bytes are dropped,
   * for example 0x1234 with a count of 1 stores 0x34.
   */
  public void writeSaveValue(int value, int packed, int index) {
    int byteCount = packed >> 0x1c & 7;
    int offset = (packed & 0xffff) + index * byteCount;
    if (offset >= 92) {
      return;
    }
    int shift = 0;
    for (int i = offset; i < 92 && shift < byteCount; i++) {
      saveData[i] = (byte) (value & 0xff);
      value >>= 8;
      shift++;
    }
  }
}
