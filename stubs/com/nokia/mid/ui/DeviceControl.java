// Stand-in for Nokia's UI API DeviceControl, which no registry serves: the phone's backlight and
// vibrator, which a desktop host does not have. Both calls are accepted and do nothing.
package com.nokia.mid.ui;

public class DeviceControl {
  public static void setLights(int num, int level) {}

  public static void startVibra(int freq, long duration) {}
}
