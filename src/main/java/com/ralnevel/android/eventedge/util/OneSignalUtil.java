/*
 * Manages the device's OneSignal push tags for events, event profiles and attendee groups, using
 * the local SQLite tables to find which tags exist. Tag keys are built by prefixing an id: "event"
 * for event registration, "ec" for the profile in an event, and "group" for an attendee group.
 * Removal reads ids from the database, builds key lists and hands each list to
 * OneSignal.deleteTags. A one-time cleanup records completion in shared preferences. The push user
 * id is sent to the server per event, and the stored "onesignal_apid" preference prevents repeat
 * registrations.
 */
package com.ralnevel.android.eventedge.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

public class OneSignalUtil {

    //One signal releated
    public static final String GET_ALL_LOGGED_IN_PROFILES = "SELECT fk_event_id,pref_value FROM event_preferences WHERE pref_name =  ?";
    /**
     * Takes no bind arguments, so it is run with null selection args; only groups with status 'A'
     * are selected.
     */
    public static final String GET_ALL_LOGGED_IN_GROUPS = "SELECT fk_group_id FROM my_attendee_groups WHERE status ='A'  ";
    public static final String GET_ALL_REGISTERED_EVENTS = "SELECT fk_event_id FROM event_preferences WHERE pref_name = ?";

    /**
     * Removes the tags in three passes: profile tags ("ec" + event id), event tags ("event" +
     * event id from rows whose pref_name is "device_key"), then group tags ("group" + group id).
     */
    public static void deleteAllTags() {
        Cursor cursor = null;
        try {
            Collection<String> profileTagList = new ArrayList<>();
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_ALL_LOGGED_IN_PROFILES, new String[]{"profileid"});
            if (cursor.moveToFirst()) {
                do {
                    profileTagList.add("ec" + cursor.getString(0));
                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug)
                Log.d("OneSignal", "Deleting Profile TAG: " + Arrays.toString(profileTagList.toArray()));
            OneSignal.deleteTags(profileTagList);


            Collection<String> eventTagList = new ArrayList<>();
            // The earlier cursor is closed before the variable is reassigned, because the finally
            // block only closes whichever cursor was assigned last.
            DatabaseUtil.closeResource(null, cursor);
            db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_ALL_REGISTERED_EVENTS, new String[]{"device_key"});
            if (cursor.moveToFirst()) {
                do {
                    eventTagList.add("event" + cursor.getString(0));
                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug)
                Log.d("OneSignal", "Deleting event TAG: " + Arrays.toString(eventTagList.toArray()));
            OneSignal.deleteTags(eventTagList);

            Collection<String> groupTagList = new ArrayList<>();
            DatabaseUtil.closeResource(null, cursor);
            db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_ALL_LOGGED_IN_GROUPS, null);
            if (cursor.moveToFirst()) {
                do {
                    groupTagList.add("group" + cursor.getString(0));
                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug)
                Log.d("OneSignal", "Deleting Group TAG: " + Arrays.toString(groupTagList.toArray()));
            OneSignal.deleteTags(groupTagList);


        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Clears both keys for one event, the registration tag and the profile tag; group tags are
     * left alone.
     */
    public static void deleteTag(String eventId) {
        try {
            OneSignal.deleteTag("event" + eventId);
            OneSignal.deleteTag("ec" + eventId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The value is the key itself, so event id "42" sends tag "event42" with value "event42".
     */
    public static void setEventTag(final String eventId) {
        String keyVal = "event" + eventId;
        OneSignal.sendTag(keyVal, keyVal);
    }

    /**
     * The key is per event and the value is the profile, so ("42", "7") sends tag "ec42" = "7".
     */
    public static void setProfileTag(final String eventId, String profileId) {
        String keyvalue = "ec" + eventId;
        OneSignal.sendTag(keyvalue, profileId);
    }

    /**
     * Synchronized so that overlapping calls cannot run the cleanup twice at once; it runs only
     * when "userIdPush" is stored and the cleared flag is absent.
     */
    public static synchronized void deleteAllPreviousTagsIfAny() {
        if (SharedPreferenceUtil.contains("userIdPush") && !SharedPreferenceUtil.contains("key_one_signal_tag_cleared")) {
            boolean done = false;
            Cursor cursor = null;
            try {
                Collection<String> profileTagList = new ArrayList<>();
                Collection<String> eventTagList = new ArrayList<>();
                SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
                cursor = db.rawQuery("SELECT event_id FROM event_master", null);
                if (cursor.moveToFirst()) {
                    do {
                        String eventId = cursor.getString(0);
                        profileTagList.add("ec" + eventId);
                        eventTagList.add("event" + eventId);
                        // Each tag is first set to "0", then all collected keys are deleted
                        // together once the loop ends.
                        OneSignal.sendTag("ec" + eventId, "0");
                        OneSignal.sendTag("event" + eventId, "0");
                        done = true;
                    } while (cursor.moveToNext());
                }
                if (EventEdgeApplication.isInDebug)
                    Log.d("OneSignal", "Deleting Profile TAG: " + Arrays.toString(profileTagList.toArray()));
                OneSignal.deleteTags(profileTagList);
                OneSignal.deleteTags(eventTagList);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(null, cursor);
            }
            // The flag is written only if event_master had at least one row, so an empty table
            // leaves the cleanup pending for the next call.
            if (done) {
                SharedPreferenceUtil.putValue("key_one_signal_tag_cleared", true);
                SharedPreferenceUtil.save();
            }
        }
    }

    /**
     * Waits for OneSignal to supply the push user id, then registers it with the server for the
     * given event unless the same id is already stored for that event.
     */
    public static void registerAPIDtoEE(final String eventId) {
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(final String userId, String registrationId) {
                String apid = EventPreferenceUtil.getPreference("onesignal_apid", eventId);
                if (!TextUtils.isEmpty(apid) && apid.equals(userId))
                    return;
                // The server call runs on the shared thread pool, not on the OneSignal callback.
                EventEdgeApplication.threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject response = AccountsAPI.registerApID(userId, eventId);
                            // The id is saved only when the response has code 200 and echoes the
                            // same apid; otherwise nothing is stored, and the next call tries
                            // again.
                            if (response.optInt("code") == 200) {
                                String _apid = response.optString("apid");
                                if (_apid.equals(userId)) {
                                    EventPreferenceUtil.savePreference("onesignal_apid", userId, eventId);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
