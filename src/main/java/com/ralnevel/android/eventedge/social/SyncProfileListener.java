package com.ralnevel.android.eventedge.social;

/**
 * Told of every change of state of a profile sync, so a screen can reload what it shows.
 */
public interface SyncProfileListener {
	void stateChange(int state, String value);
}
