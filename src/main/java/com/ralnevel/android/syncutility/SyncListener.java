/*
 * Callback that receives a sync state code plus a value, such as progress percent.
 */
package com.ralnevel.android.syncutility;

/**
 * The Interface SyncListener.
 */
public interface SyncListener {

    public void stateChange(int state, int total);

}
