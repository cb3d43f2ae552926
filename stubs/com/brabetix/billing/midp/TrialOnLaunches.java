// Stand-in for the billing SDK's TrialOnLaunches, which no registry serves. The trial stays in
// force: it counts the launches of this install in a record store, and once MasUrl's launches are
// used, or its expiry date has passed, it shows MasUrl.DISPLAY_MESSAGE and reports expiry.
package com.brabetix.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {
  private static final String STORE = "mas_trial";

  public static boolean expirationOnLaunches(MIDlet midlet) {
    boolean expired = launches() >= MasUrl.MAS_EXPIRATION_LAUNCHES
        || (MasUrl.MAS_EXPIRATION_DATE != -1 && System.currentTimeMillis() > MasUrl.MAS_EXPIRATION_DATE);
    if (expired) {
      Form message = new Form("");
      message.append(MasUrl.DISPLAY_MESSAGE);
      Display.getDisplay(midlet).setCurrent(message);
    }
    return expired;
  }

  /** Counts this launch, once the check has let it run: one record a launch. */
  public static void setIsCheckedExpiration() {
    try {
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      store.addRecord(new byte[1], 0, 1);
      store.closeRecordStore();
    } catch (Exception ignored) {
    }
  }

  /** A store that can't be read counts as used up. */
  private static int launches() {
    try {
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      int count = store.getNumRecords();
      store.closeRecordStore();
      return count;
    } catch (Exception e) {
      return Integer.MAX_VALUE;
    }
  }
}
