/*
 * Runs one query-log sync for the current event: it reads the last applied log id, downloads newer
 * entries through SyncQuerylogRequest, stores them through SyncDAO, and reports each stage to an
 * optional SyncListener. A static running flag, claimed in tryStart and cleared in run's finally,
 * lets only one SyncTask run at a time across all instances; a second run just returns. interrupt
 * forwards cancellation to the request in progress, which ends run with STATE_DOWNLOAD_CANCELED.
 */
package com.ralnevel.android.syncutility;

import android.text.TextUtils;
import android.util.Log;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sync will 1. Check for new querylogs 2. Parse and upate DB
 */
public class SyncTask implements Runnable {

    private static final String TAG = SyncTask.class.getSimpleName();

    private SyncListener syncListener = null;
    private String eventId;

    /**
     * Shared by all instances; volatile so reads see writes from other threads, while claiming it
     * goes through the synchronized tryStart.
     */
    public static volatile boolean running = false;

    public static final int STATE_DOWNLOAD_NO_UPDATES = 1;
    public static final int STATE_DOWNLOAD_FAIL = 6;
    public static final int STATE_DOWNLOAD_STARTED = 2;

    public static final int STATE_INSTALL_STARTED = 4;
    public static final int STATE_INSTALL_FINISHED = 5;

    static final int NONE = 0;
    /**
     * With this state the second listener argument is the percent done; every other state passes
     * NONE.
     */
    public static final int STATE_PROGRESS = 3;

    private static final int STATE_DOWNLOAD_CANCELED = 7;
    private SyncQuerylogRequest syncRequest;

    /**
     * Instantiates a new sync Task
     *
     * @param syncListener the sync listener
     */
    public SyncTask(SyncListener syncListener) {
        this.syncListener = syncListener;
        // The event id is fixed when the task is built, so a later change to EVENT_ID does not
        // affect a task already created.
        eventId = EventEdgeApplication.EVENT_ID;
    }

    @Override
    public void run() {

        if (tryStart()) {
            // A log id of "0", the default when none is stored, marks a first sync and triggers
            // the full profile fetch below.
            String logID = EventPreferenceUtil.getString("log_id", eventId, "0");
            if (EventEdgeApplication.isInDebug) {
                Log.d(TAG, "Sync Initiated:" + logID);
            }

            String latestLogId = null;

            String body;

            try {

                // Already claimed by tryStart; the finally clears it on every exit, including
                // cancellation.
                running = true;

                syncRequest = new SyncQuerylogRequest();
                body = syncRequest.doGet(syncListener, logID);

                if (TextUtils.isEmpty(body)) {
                    changeState(STATE_DOWNLOAD_FAIL);
                } else {
                    try {

                        JSONArray json = new JSONArray(body);

                        if (json.length() > 0) {

                            if (EventEdgeApplication.isInDebug) {
                                Log.d(TAG, "No of updates:" + json.length());
                            }

                            changeState(STATE_INSTALL_STARTED);

                            SyncDAO.initSync();
                            // saveData returns the latest log id, which finishInstall in the
                            // finally receives; if parsing or saving throws first, finishInstall
                            // still runs, with null.
                            latestLogId = SyncDAO.saveData(json);

                            if (logID.equals("0")) {
                                try {
                                    new ProfileSync(eventId, EventEdgeApplication.PROFILE_ID, true).fetchAll(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            changeState(STATE_INSTALL_FINISHED);

                        } else {
                            changeState(STATE_DOWNLOAD_NO_UPDATES);
                        }

                    } catch (JSONException je) {
                        changeState(STATE_DOWNLOAD_FAIL);
                    } catch (Exception e) {
                        changeState(STATE_DOWNLOAD_FAIL);
                        Log.e(TAG, "" + e.getMessage());
                    } finally {
                        SyncDAO.finishInstall(latestLogId, eventId);
                    }
                }

            } catch (InterruptedException e) {
                Log.w(TAG, "111***** Sync canceled. *****");
                // Listeners receive 7 here, a value whose constant is private to this class.
                changeState(STATE_DOWNLOAD_CANCELED);
            } finally {
                running = false;
            }
        }
    }

    private void changeState(int state) {
        if (syncListener != null)
            syncListener.stateChange(state, NONE);
    }

    /**
     * Synchronized on the class so the check and the set happen as one step; of two threads
     * calling at once, exactly one gets true.
     */
    private static synchronized boolean tryStart() {
        if (running) {
            return false;
        }
        running = true;
        return true;
    }

    /**
     * Takes effect only once run has created the request; called earlier, it changes nothing and
     * the download runs to completion.
     */
    public void interrupt() {
        if(syncRequest!=null)syncRequest.interrupted = true;
    }
}
