// Stand-in for the Estimote SDK (com.estimote.sdk; not served by any registry here).
// One advertisement seen from a beacon.
package com.estimote.sdk;

public class Beacon {

    private final String proximityUUID;
    private final String name;
    private final String macAddress;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;

    public Beacon(String proximityUUID, String name, String macAddress, int major, int minor,
                  int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.name = name;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /** Signal strength in dBm expected at one metre. */
    public int getMeasuredPower() {
        return measuredPower;
    }

    /** Signal strength in dBm as received. */
    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "Beacon[" + proximityUUID + ", " + major + ", " + minor + ", rssi " + rssi + "]";
    }
}
