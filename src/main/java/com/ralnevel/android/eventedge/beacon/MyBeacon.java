package com.ralnevel.android.eventedge.beacon;

/**
 * A beacon configured for the event (event_beacons) with its ranging state: entered when nearer
 * than minDistance, exited when farther than maxDistance after entering (metres), and when its
 * message was last shown.
 */
public class MyBeacon {

	public int id;
	public int major;
	public double minDistance;
	public double maxDistance;
	public boolean entered;
	public boolean exited;
	public boolean notified;
	public long lastNotified;

	@Override
	public String toString() {
		return "Beacon " + id + " (major " + major + ", " + minDistance + "-" + maxDistance + " m"
				+ (entered ? ", entered" : "") + (exited ? ", exited" : "") + ")";
	}
}
