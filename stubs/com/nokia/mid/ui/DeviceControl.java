// Stand-in for the phone's Nokia UI API: there is no vibra motor here, so nothing runs.
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Unchecked; Nokia's rejects bad arguments.
     */
    public static void startVibra(int freq, long duration) {
    }
}
