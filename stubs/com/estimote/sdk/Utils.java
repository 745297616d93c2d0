// Stand-in for the Estimote SDK (com.estimote.sdk; not served by any registry here).
package com.estimote.sdk;

public class Utils {

    private Utils() {
    }

    /**
     * Estimated distance in metres from the drop between the power at one metre and the received
     * power (free-space path loss: 20 dB per tenfold distance).
     */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) {
            return -1.0;
        }
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
    }
}
