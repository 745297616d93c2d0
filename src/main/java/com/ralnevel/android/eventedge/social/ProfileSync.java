/*
 * Pulls profile-related sync payloads from the accounts web service and writes them into local
 * SQLite tables, preferences and push-notification tags. Each fetch method calls one AccountsAPI
 * endpoint and passes the JSON to saveProfile, which looks for known keys and dispatches each one
 * to an insert, delete or preference helper. Instance helpers share the database handle opened in
 * the constructor, plus eventId and profileId, which fill columns the payload may leave out;
 * static helpers get their own handle. Most writes use INSERT OR REPLACE, so a resent row whose
 * key conflicts with a stored one replaces it. Errors are printed and swallowed rather than
 * returned to the caller.
 */
package com.ralnevel.android.eventedge.social;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSync {

    /**
     * Placeholder order in each statement below must match the bind indices used by its helper;
     * for example, index 13 of INSERT_PROFILE is status and index 14 is fk_event_id.
     */
    private static final String INSERT_CONTACTS = "INSERT OR REPLACE INTO acnt_profile_contacts (contact_id, fk_field_type_id,contact_type,value,public,sort_order, modified, fk_profile_id,status) VALUES (?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_PROFILE = "INSERT OR REPLACE INTO acnt_profiles (profile_id, salutation,first_name,last_name,nick_name,picture,birth_date,company,designation, modified, searchable, pin, status,fk_event_id, lock_status) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_ADMIN_DATA = "INSERT OR REPLACE INTO acnt_profile_admin_fields_data (data_id, fk_field_id ,value,public,sort_order,modified, fk_profile_id,status) VALUES (?,?,?,?,?,?,?,?)";
    private static final String INSERT_USER_DATA = "INSERT OR REPLACE INTO acnt_profile_user_fields (field_id, fk_field_type_id,lable,value,public,sort_order, modified, fk_profile_id,status) VALUES (?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_ADMIN_FIELDS = "INSERT OR REPLACE INTO acnt_profile_admin_fields (field_id, fk_field_type_id, label, sort_order, is_req, modified, editable, fk_event_id, status, show_label, show_value,only_for_admin) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_ADMIN_FIELDS_OPTIONS = "INSERT OR REPLACE INTO acnt_profile_admin_fields_options (field_options_id,fk_admin_field_id,option_text,sort_order,modified,status)VALUES (?,?,?,?,?,?)";
    private static final String INSERT_PROFILE_PERMISSION = "INSERT OR REPLACE INTO acnt_profile_permissions(fk_permission_id,from_profile_id,acnt_profile_permission_id,for_profile_id,status,modified)VALUES (?,?,?,?,?,?) ";
    private static final String INSERT_PROFILE_FIELDS_SETTINGS = "INSERT OR REPLACE INTO acnt_profile_fields_settings(field_id,fk_event_id,field_ref_id,field_label,is_req,show_on_device,allow_add_more,min_values,sort_order,show_value,show_label,fk_field_type_id,only_for_admin,status,modified) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Fourteen placeholders, bound by insertEventchatMessage; columns udid, user_id and sync are
     * filled with fixed values there, not from the payload.
     */
    private static String INSER_CHAT_MESSAGE_QUERY = "INSERT OR REPLACE INTO event_chat_messages "
            + "(message_id,nick_name,udid,post_time,message_text,modified,user_id,source,sync, fk_event_id,"
            + "status,scheduled_on, img,is_private) values " + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Stays null if getDatabaseInstance throws in the constructor, in which case every instance
     * helper that compiles on it fails inside its own catch and writes nothing.
     */
    private SQLiteDatabase db = null;
    private String eventId;
    private String profileId;
    /**
     * When true, a force-logout permission in the payload is ignored, so a first sync cannot
     * immediately log the user out.
     */
    private final boolean initialSync;

    /**
     * No profileId, so contact and admin-data rows without their own fk_profile_id have nothing to
     * fall back on.
     */
    public ProfileSync(String eventId) {
        this(eventId, null);
    }

    public ProfileSync(String eventId, String profileId) {
        this(eventId, profileId, false);
    }

    /**
     * Opens the shared database handle once; all instance insert helpers except insertBasic reuse
     * it.
     */
    public ProfileSync(String eventId, String profileId, boolean initialSync) {
        this.eventId = eventId;
        this.profileId = profileId;
        this.initialSync = initialSync;

        try {
            db = DatabaseUtil.getDatabaseInstance();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Static, so it takes the handle from the caller (saveProfile passes the instance field). Each
     * permission object becomes one row keyed by its fields; missing keys bind as empty strings
     * through optString.
     */
    private static void insertProfilePermision(JSONArray permission, SQLiteDatabase db) {

        if (permission == null || permission.length() <= 0) {
            return;
        }
        SQLiteStatement statement = null;
        try {
            statement = db.compileStatement(INSERT_PROFILE_PERMISSION);
            for (int i = 0; i < permission.length(); i++) {
                JSONObject obj = permission.optJSONObject(i);
                // Clears the previous row's values before rebinding, since the compiled statement
                // is reused for every element.
                statement.clearBindings();

                statement.bindString(1, obj.optString("fk_permission_id"));
                statement.bindString(2, obj.optString("from_profile_id"));
                statement.bindString(3, obj.optString("acnt_profile_permission_id"));
                statement.bindString(4, obj.optString("for_profile_id"));
                statement.bindString(5, obj.optString("status"));
                statement.bindString(6, obj.optString("modified"));
                statement.execute();

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released in finally so the compiled statement is closed even when a row fails
            // midway.
            DatabaseUtil.closeResource(statement, null);
        }


    }

    /**
     * Hard-deletes every row whose fieldName column equals one of the array's values. Table and
     * column names are concatenated into the SQL, so callers pass literal names; only the values
     * go through the placeholder. For ["7","9"] on contacts this runs DELETE FROM
     * acnt_profile_contacts WHERE contact_id = ? twice.
     */
    private static void deleteData(String tablename, String fieldName, JSONArray jsonArray) {
        StringBuffer buffer = new StringBuffer();
        SQLiteStatement stmt = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            buffer.append("DELETE FROM ").append(tablename).append(" WHERE ").append(fieldName).append(" = ").append("? ");
            stmt = db.compileStatement(buffer.toString());
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // A value that cannot be read as a string throws JSONException here; only
                        // that element is skipped and the loop continues with the next id.
                        stmt.bindString(1, jsonArray.getString(i));
                        stmt.execute();
                        stmt.clearBindings();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(stmt, null);
        }

    }


    /**
     * Applies server-side admin blocks to local preferences. Only rows sent from profile "-1" and
     * aimed at EventEdgeApplication.PROFILE_ID count. fk_permission_id 1 to 4 each set one block
     * flag to true when status is 1 and false otherwise; 5 requests a forced logout. Example: from
     * "-1", for the current id, fk 3, status 1 sets block_chat_admin to true.
     */
    private static void checkAdminBlockPermision(JSONArray permissionArr, String eventId, boolean initialSync) {

        if (permissionArr == null || permissionArr.length() <= 0) {
            return;
        }

        boolean status;

        for (int i = 0; i < permissionArr.length(); i++) {

            JSONObject obj = permissionArr.optJSONObject(i);

            if (obj.optString("from_profile_id").equals("-1")) {
                if (obj.optString("for_profile_id").equals(EventEdgeApplication.PROFILE_ID)) {
                    // A non-numeric fk_permission_id throws NumberFormatException, which is not
                    // caught here and ends the whole saveProfile pass at its outer catch.
                    int permission = Integer.parseInt(obj.optString("fk_permission_id"));
                    if (obj.optInt("status") == 1) {
                        status = true;
                    } else {
                        status = false;
                    }
                    switch (permission) {
                        case 1:
                            SharedPreferenceUtil.putValue("block_gamification_admin", status);
                            SharedPreferenceUtil.save();
                            break;
                        case 2:
                            SharedPreferenceUtil.putValue("block_connection_admin", status);
                            SharedPreferenceUtil.save();
                            break;
                        case 3:
                            SharedPreferenceUtil.putValue("block_chat_admin", status);
                            SharedPreferenceUtil.save();
                            break;
                        case 4:
                            SharedPreferenceUtil.putValue("block_meeting_admin", status);
                            SharedPreferenceUtil.save();
                            break;
                        case 5:
                            // Stored per event through EventPreferenceUtil rather than
                            // SharedPreferenceUtil, and skipped entirely during an initial sync.
                            if (!initialSync) {
                                EventPreferenceUtil.savePreference("force_logout", "1", eventId);
                            }
                    }
                    // Runs for every matching row, including ids outside 1 to 5 that stored
                    // nothing.
                    SharedPreferenceUtil.save();
                }

            }
        }


    }

    /**
     * Writes field-setting rows with each of the 15 columns taken from the JSON key of the same
     * name; an absent key binds an empty string. Public and static, so it can run without a
     * ProfileSync instance.
     */
    public static void insertProfileSettingFileds(JSONArray fields) {
        if (fields == null || fields.length() <= 0) {
            return;
        }
        SQLiteStatement statement = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            statement = db.compileStatement(INSERT_PROFILE_FIELDS_SETTINGS);
            for (int i = 0; i < fields.length(); i++) {
                JSONObject obj = fields.optJSONObject(i);
                statement.clearBindings();
                statement.bindString(1, obj.optString("field_id"));
                statement.bindString(2, obj.optString("fk_event_id"));
                statement.bindString(3, obj.optString("field_ref_id"));
                statement.bindString(4, obj.optString("field_label"));
                statement.bindString(5, obj.optString("is_req"));
                statement.bindString(6, obj.optString("show_on_device"));
                statement.bindString(7, obj.optString("allow_add_more"));
                statement.bindString(8, obj.optString("min_values"));
                statement.bindString(9, obj.optString("sort_order"));
                statement.bindString(10, obj.optString("show_value"));
                statement.bindString(11, obj.optString("show_label"));
                statement.bindString(12, obj.optString("fk_field_type_id"));
                statement.bindString(13, obj.optString("only_for_admin"));
                statement.bindString(14, obj.optString("status"));
                statement.bindString(15, obj.optString("modified"));

                statement.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }

    }


    /**
     * Requests the full profile set for the event and saves it; updateChangeDate decides whether
     * the per-table last-modified stamps are advanced.
     */
    public void fetchAll(boolean updateChangeDate) {

        try {
            JSONObject res = AccountsAPI.syncAllProfile(eventId);
            saveProfile(res, updateChangeDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the stored last-modified values of the field-settings and admin-options tables with
     * the request, then saves the reply with stamps always updated.
     */
    void syncAndSaveProfileFieldSettings() {
        try {

            JSONObject requestJson = AccountsAPI.getEERequestJSONObject();
            requestJson.put("acnt_profile_fields_settings", CommonsDAO.getModified("acnt_profile_fields_settings", eventId))
                    .put("acnt_profile_admin_fields_options", CommonsDAO.getModified("acnt_profile_admin_fields_options", eventId));
            JSONObject responseObject = AccountsAPI.getResponseFromWebservice("syncAllProfileInfo", requestJson);
            saveProfile(responseObject, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Fetches chat messages for the event; saveProfile picks them up from the event_chat_messages
     * key.
     */
    public void fetchMessages() {

        try {
            JSONObject res = AccountsAPI.syncMessages(eventId);
            saveProfile(res, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches private records; saveProfile stores them from the private_records key.
     */
    public void fetchPrivateRecords() {

        try {
            JSONObject res = AccountsAPI.syncPrivateRecords(eventId);
            saveProfile(res, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Processes each known key in a fixed order; keys absent from the response are skipped. All
     * steps share one try, so an exception that escapes a step, such as a bad permission id or
     * attendee-group element, skips every step after it. Null input does nothing.
     */
    public void saveProfile(JSONObject profile, boolean updateChangeDate) {
        if (profile != null) {

            try {
                // A "profile" array is a bulk list and advances the stamp; a single "profile"
                // object goes through insertBasic and leaves the stamp unchanged.
                JSONArray basics = profile.optJSONArray("profile");
                if (basics != null) {
                    insertBasics(basics);
                    if (updateChangeDate)
                        CommonsDAO.updateLastModified("acnt_profiles", eventId);
                } else {
                    JSONObject basic = profile.optJSONObject("profile");
                    if (basic != null) {
                        insertBasic(basic);
                    }
                }

                JSONArray contacts = profile.optJSONArray("contacts");
                if (contacts != null) {
                    insertContacts(contacts);
                    if (updateChangeDate)
                        CommonsDAO.updateLastModified("acnt_profile_contacts", eventId);
                }

                // Deletions run after inserts, so an id present both in contacts and
                // contacts_deleted ends up removed.
                JSONArray deletedContacts = profile.optJSONArray("contacts_deleted");
                if (deletedContacts != null && deletedContacts.length() > 0) {
                    deleteData("acnt_profile_contacts", "contact_id", deletedContacts);
                }

                JSONArray adminFieldsData = profile.optJSONArray("admin_fields_data");
                if (adminFieldsData != null) {
                    insertAdminFieldsData(adminFieldsData);
                    if (updateChangeDate)
                        CommonsDAO.updateLastModified("acnt_profile_admin_fields_data", eventId);
                }

                JSONArray deletedAdminFieldData = profile.optJSONArray("admin_fields_data_deleted");
                if (deletedAdminFieldData != null && deletedAdminFieldData.length() > 0) {
                    deleteData("acnt_profile_admin_fields_data", "data_id", deletedAdminFieldData);
                }

                JSONArray adminFieldsoptions = profile.optJSONArray("acnt_profile_admin_fields_options");
                if (adminFieldsoptions != null) {
                    insertAdminFieldsOptions(adminFieldsoptions);
                    // Unlike the neighbouring blocks, this stamp is advanced even when
                    // updateChangeDate is false.
                    CommonsDAO.updateLastModified("acnt_profile_admin_fields_options", eventId);
                }


                JSONArray pofile_permision = profile.optJSONArray("permissions");
                if (pofile_permision != null) {
                    // Rows are stored first, then the same array is scanned for admin blocks that
                    // apply to the current user.
                    insertProfilePermision(pofile_permision, db);
                    checkAdminBlockPermision(pofile_permision, eventId, initialSync);
                    if (updateChangeDate)
                        CommonsDAO.updateLastModified("acnt_profile_permissions", eventId);
                }


                JSONArray event_chat_msg = profile.optJSONArray("event_chat_messages");
                if (event_chat_msg != null) {
                    insertEventchatMessage(event_chat_msg);
                    if (updateChangeDate)
                        CommonsDAO.updateLastModified("event_chat_messages", eventId);
                }


                // Geofence and beacon payloads are objects rather than arrays; their messages go
                // to the message board and their modified value is kept as a per-event preference.
                JSONObject event_geofencing_users = profile.optJSONObject("event_geofencing_users");

                if (event_geofencing_users != null) {
                    if (event_geofencing_users.has("messages")) {
                        JSONArray arr = event_geofencing_users.optJSONArray("messages");
                        MsgBoardDAO.updateGeofecneMessage(arr);
                    }
                    if (event_geofencing_users.has("modified")) {
                        EventPreferenceUtil.savePreference("event_geofencing_users",
                                event_geofencing_users.optString("modified"), eventId);
                    }
                }

                JSONObject beacon_users = profile.optJSONObject("beacon_users");
                if (beacon_users != null) {
                    if (beacon_users.has("messages")) {
                        JSONArray arr = beacon_users.optJSONArray("messages");
                        MsgBoardDAO.updateGeofecneMessage(arr);
                    }
                    if (beacon_users.has("modified")) {
                        EventPreferenceUtil.savePreference("beacon_users",
                                beacon_users.optString("modified"), eventId);
                    }
                }

                JSONArray privateRecordsArray = profile.optJSONArray("private_records");
                // Unlike most blocks, an empty array is ignored here, and the stamp is advanced
                // whenever records arrive, regardless of updateChangeDate.
                if (privateRecordsArray != null && privateRecordsArray.length() > 0) {
                    CommonsDAO.insertAppUsersData(privateRecordsArray, eventId);
                    CommonsDAO.updateLastModified("app_user", eventId);
                }

                // Groups are saved locally and then mirrored as OneSignal tags named "group" plus
                // the group id, with the name also used as the value. Example: fk_group_id 12 with
                // status "A" sends group12=group12; with status "D" the tag group12 is deleted.
                JSONArray my_attendee_groups = profile.optJSONArray("my_attendee_groups");
                if (my_attendee_groups != null && my_attendee_groups.length() > 0) {
                    ArrayList<String> deleteTagsList = new ArrayList<>();
                    JSONObject sendTags = new JSONObject();

                    CommonsDAO.saveAttendeeGroup(my_attendee_groups);
                    for (int i = 0; i < my_attendee_groups.length(); i++) {
                        // The cast fails for a non-object element and getString fails when
                        // fk_group_id is absent; either escapes to the outer catch and skips the
                        // remaining steps, including field settings.
                        JSONObject jsonObj = (JSONObject) my_attendee_groups.get(i);
                        String group_id = jsonObj.getString("fk_group_id");
                        String keyValueGroup = "group" + group_id;
                        if (jsonObj.optString("status").equals("D")) {
                            deleteTagsList.add(keyValueGroup);
                        } else {
                            sendTags.put(keyValueGroup, keyValueGroup);
                        }
                    }

                    // Each call is made only when it has something to send, so no empty tag
                    // request reaches OneSignal.
                    if (sendTags.length() > 0) {
                        //Send update
                        OneSignal.sendTags(sendTags);
                    }

                    if (deleteTagsList.size() > 0) {
                        //Send delete
                        OneSignal.deleteTags(deleteTagsList);
                    }

                    CommonsDAO.updateLastModified("my_attendee_groups", eventId);

                }


                JSONArray profileFields = profile.optJSONArray("acnt_profile_fields_settings");
                if (profileFields != null && profileFields.length() > 0) {
                    insertProfileSettingFileds(profileFields);
                    CommonsDAO.updateLastModified("acnt_profile_fields_settings", eventId);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Maps the server's short keys (salut, fname, lname, nname, pic, bd, title, search) to profile
     * columns. Every one of the 15 placeholders is rebound for each row, so no value carries over
     * between rows despite no clearBindings call. Status defaults to "A" when the key is missing.
     */
    private void insertBasics(JSONArray basics) {
        if (basics == null || basics.length() <= 0) {
            return;
        }
        SQLiteStatement stmt = null;
        try {
            if (basics != null) {
                stmt = db.compileStatement(INSERT_PROFILE);
                for (int i = 0; i < basics.length(); i++) {
                    JSONObject basic = basics.optJSONObject(i);
                    stmt.bindString(1, basic.optString("profile_id"));
                    stmt.bindString(2, basic.optString("salut"));
                    stmt.bindString(3, basic.optString("fname"));
                    stmt.bindString(4, basic.optString("lname"));
                    stmt.bindString(5, basic.optString("nname"));
                    stmt.bindString(6, basic.optString("pic"));
                    stmt.bindString(7, basic.optString("bd"));
                    stmt.bindString(8, basic.optString("company"));
                    stmt.bindString(9, basic.optString("title"));
                    stmt.bindString(10, basic.optString("modified"));
                    stmt.bindString(11, basic.optString("search"));
                    stmt.bindString(12, basic.optString("pin"));
                    stmt.bindString(13, basic.optString("status", "A"));
                    stmt.bindString(14, basic.optString("fk_event_id"));
                    stmt.bindString(15, basic.optString("lock_status"));
                    stmt.execute();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(stmt, null);
        }

    }


    /**
     * Single-profile variant: modified is set to Constants.EMPTY_DATE_STR instead of the payload
     * value, and fk_event_id comes from this instance rather than the JSON. It gets its own
     * handle, and the outer catch covers failure to open it.
     */
    public void insertBasic(JSONObject basic) {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            SQLiteStatement statement = null;
            try {
                if (basic != null) {
                    statement = db.compileStatement(INSERT_PROFILE);
                    statement.bindString(1, basic.optString("profile_id"));
                    statement.bindString(2, basic.optString("salut"));
                    statement.bindString(3, basic.optString("fname"));
                    statement.bindString(4, basic.optString("lname"));
                    statement.bindString(5, basic.optString("nname"));
                    statement.bindString(6, basic.optString("pic"));
                    statement.bindString(7, basic.optString("bd"));
                    statement.bindString(8, basic.optString("company"));
                    statement.bindString(9, basic.optString("title"));
                    statement.bindString(10, Constants.EMPTY_DATE_STR);
                    statement.bindString(11, basic.optString("search"));
                    statement.bindString(12, basic.optString("pin"));
                    statement.bindString(13, basic.optString("status", "A"));
                    statement.bindString(14, eventId);
                    statement.bindString(15, basic.optString("lock_status"));
                    statement.execute();

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(statement, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores server chat messages with sync fixed at "1", udid and user_id empty, and the instance
     * event id. message_id is bound as a number; optLong gives 0 when it is missing or not
     * numeric. is_private defaults to "0".
     */
    private void insertEventchatMessage(JSONArray fields) {
        if (fields == null || fields.length() <= 0) {
            return;
        }
        SQLiteStatement stmt = null;
        try {
            stmt = db.compileStatement(INSER_CHAT_MESSAGE_QUERY);
            for (int i = 0; i < fields.length(); i++) {
                stmt.clearBindings();
                JSONObject object = fields.optJSONObject(i);
                stmt.bindLong(1, object.optLong("message_id"));
                stmt.bindString(2, object.optString("nick_name"));
                stmt.bindString(3, "");
                stmt.bindString(4, object.optString("post_time"));
                stmt.bindString(5, object.optString("message_text"));
                stmt.bindString(6, object.optString("modified"));
                stmt.bindString(7, "");
                stmt.bindString(8, object.optString("source"));
                stmt.bindString(9, "1");
                stmt.bindString(10, eventId);
                stmt.bindString(11, object.optString("status"));
                stmt.bindString(12, object.optString("scheduled_on"));
                stmt.bindString(13, object.optString("img"));
                stmt.bindString(14, object.optString("is_private", "0"));
                stmt.executeInsert();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(stmt, null);
        }
    }

    /**
     * Public entry that adds the optional last-modified update around the private insert; null
     * input returns before anything is written.
     */
    public void insertAdminFieldsOptions(JSONArray adminFieldsoptions, boolean updateChangeDate) {
        if (adminFieldsoptions == null) {
            return;
        }
        try {
            insertAdminFieldsOptions(adminFieldsoptions);
            if (updateChangeDate)
                CommonsDAO.updateLastModified("acnt_profile_admin_fields_options", eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes each option row keyed by field_options_id. getJSONObject throws on a non-object
     * element, which ends the loop and leaves later elements unwritten.
     */
    private void insertAdminFieldsOptions(JSONArray fields) {
        if (fields == null || fields.length() <= 0) {
            return;
        }
        SQLiteStatement statement = null;
        SQLiteStatement deleteStmt = null;
        try {
            statement = db.compileStatement(INSERT_ADMIN_FIELDS_OPTIONS);
            for (int i = 0; i < fields.length(); i++) {
                JSONObject obj = fields.getJSONObject(i);
                statement.clearBindings();
                statement.bindString(1, obj.optString("field_options_id"));
                statement.bindString(2, obj.optString("fk_admin_field_id"));
                statement.bindString(3, obj.optString("option_text"));
                statement.bindString(4, obj.optString("sort_order"));
                statement.bindString(5, obj.optString("modified"));
                statement.bindString(6, obj.optString("status"));
                statement.execute();

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
            DatabaseUtil.closeResource(deleteStmt, null);
        }

    }

    /**
     * Maps admin field definitions from short keys (id, type, label, order, required) and binds
     * the instance event id. show_label and show_value default to "Y" when absent.
     */
    private void insertAdminFields(JSONArray fields) {
        if (fields == null || fields.length() <= 0) {
            return;
        }
        SQLiteStatement statement = null;
        SQLiteStatement deleteStmt = null;
        try {
            statement = db.compileStatement(INSERT_ADMIN_FIELDS);
            for (int i = 0; i < fields.length(); i++) {
                JSONObject obj = fields.getJSONObject(i);
                statement.clearBindings();
                statement.bindString(1, obj.optString("id"));
                statement.bindString(2, obj.optString("type"));
                statement.bindString(3, obj.optString("label"));
                statement.bindString(4, obj.optString("order"));
                statement.bindString(5, obj.optString("required"));
                statement.bindString(6, obj.optString("modified"));
                statement.bindString(7, obj.optString("editable"));
                statement.bindString(8, eventId);
                statement.bindString(9, obj.optString("status"));
                statement.bindString(10, obj.optString("show_label", "Y"));
                statement.bindString(11, obj.optString("show_value", "Y"));
                statement.bindString(12, obj.optString("only_for_admin"));
                statement.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
            DatabaseUtil.closeResource(deleteStmt, null);
        }
    }

    /**
     * Each value row names its field under "field", or under "field_id" when "field" is absent.
     * The owning profile comes from the row's fk_profile_id, falling back to the instance
     * profileId.
     */
    public void insertAdminFieldsData(JSONArray adminFields) {
        if (adminFields == null || adminFields.length() <= 0) {
            return;
        }
        SQLiteStatement statement = null;
        SQLiteStatement deleteStmt = null;
        try {
            statement = db.compileStatement(INSERT_ADMIN_DATA);
            for (int i = 0; i < adminFields.length(); i++) {
                JSONObject obj = adminFields.optJSONObject(i);
                statement.clearBindings();
                statement.bindString(1, obj.optString("id"));

                if (obj.has("field")) {
                    statement.bindString(2, obj.optString("field"));
                } else {
                    statement.bindString(2, obj.optString("field_id"));
                }

                statement.bindString(3, obj.optString("val"));
                statement.bindString(4, obj.optString("pub"));
                statement.bindString(5, obj.optString("order"));
                statement.bindString(6, obj.optString("modified"));
                String id = obj.optString("fk_profile_id");
                // If both are empty, as with the one-argument constructor, bindString receives
                // null and Android throws IllegalArgumentException, which ends the loop and leaves
                // the remaining rows unwritten.
                if (!TextUtils.isEmpty(id)) {
                    statement.bindString(7, id);
                } else {
                    statement.bindString(7, profileId);
                }
                statement.bindString(8, obj.optString("status"));
                statement.execute();

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
            DatabaseUtil.closeResource(deleteStmt, null);
        }

    }

    /**
     * Contact rows use short keys ftype, ctype, val, pub and order. The owning profile is resolved
     * the same way as in insertAdminFieldsData, falling back to the instance profileId.
     */
    public void insertContacts(JSONArray contacts) {
        if (contacts == null || contacts.length() <= 0) {
            return;
        }
        SQLiteStatement statement = null;
        SQLiteStatement deleteStmt = null;
        try {
            statement = db.compileStatement(INSERT_CONTACTS);
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject obj = contacts.optJSONObject(i);
                statement.clearBindings();
                statement.bindString(1, obj.optString("id"));
                statement.bindString(2, obj.optString("ftype"));
                statement.bindString(3, obj.optString("ctype"));
                statement.bindString(4, obj.optString("val"));
                statement.bindString(5, obj.optString("pub"));
                statement.bindString(6, obj.optString("order"));
                statement.bindString(7, obj.optString("modified"));
                String id = obj.optString("fk_profile_id");
                if (!TextUtils.isEmpty(id)) {
                    statement.bindString(8, id);
                } else {
                    statement.bindString(8, profileId);
                }
                statement.bindString(9, obj.optString("status"));
                statement.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
            DatabaseUtil.closeResource(deleteStmt, null);
        }

    }

    /**
     * Soft delete: writes a row with the given key, status 'D' and the element's modified value.
     * Because it is INSERT OR REPLACE, a conflicting stored row is replaced entirely, so its other
     * columns take their defaults. A null array throws NullPointerException, which only
     * DbException is not, so it escapes this method.
     */
    private void markAsDeleted(String tablename, String fieldName, JSONArray jsonArray){
        StringBuffer buffer = new StringBuffer();

        SQLiteStatement stmt = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            buffer
                    .append("INSERT OR REPLACE INTO ").append(tablename)
                    .append("(").append(fieldName).append(",status,")
                    .append(" modified) VALUES(?,'D',?)");

            stmt = db.compileStatement(buffer.toString());
           for (int i=0; i<jsonArray.length(); i++) {
               JSONObject jsonObject=jsonArray.optJSONObject(i);
               try {
                         // An element missing id or modified throws JSONException; only that
                         // element is skipped.
                         stmt.bindString(1, jsonObject.getString("id"));
                         stmt.bindString(2, jsonObject.getString("modified"));

                         stmt.execute();
                         stmt.clearBindings();
             } catch (JSONException e) {
                  e.printStackTrace();
              }
           }
        }catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(stmt, null);
        }
    }
}
