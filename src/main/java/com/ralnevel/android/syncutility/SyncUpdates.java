/*
 * A TimerTask that brings the local database for the current event and profile in line with the
 * server. Each run first applies new query-log entries, refreshes the profile and, if query logs
 * changed, event settings; then it sends a getUpdates request carrying the local last-modified
 * value of each synced table and writes every non-empty section of the reply through the matching
 * DAO, stamping that table's last-modified. Progress goes to an optional UpdateListener as STATE_
 * constants. A static running flag, separate from SyncTask's, makes a run that starts while
 * another is in progress return at once.
 */
package com.ralnevel.android.syncutility;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.NotificationDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.survey.SurveyDAO;
import com.ralnevel.android.eventedge.travel.TravelDAO;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.SplashScreen2;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUpdates extends TimerTask {

    private final Context context;
    private String eventId;
    private String profileId;
    private boolean silent;

    /**
     * The one-argument form carries run's stages; the two-argument form is called from
     * insertMyConnection for a connection row with status C, with the other party's profile id.
     */
    public interface UpdateListener {
        void onStateChange(int state);

        void onStateChange(int state, String profileId);
    }

    /**
     * Shared by every instance; it is cleared in run's finally, before STATE_QUERYLOG_UPDATED and
     * STATE_DONE are delivered, so another run can start while the listener still handles those.
     */
    private static boolean running = false;
    private UpdateListener listener = null;

    /**
     * Five placeholders, bound in order in insertMyConnection. The REPLACE form overwrites any row
     * that clashes with a unique constraint on the table instead of failing.
     */
    private static final String INSERT_UPDATE_MY_CONNECTION = "INSERT OR REPLACE INTO acnt_my_connections" +
            "(fk_friend_id, status, modified, response_needed, fk_event_id)" +
            " VALUES(?,?,?,?,?)";

    public static final String BROADCAST_ACTION = "com.ralnevel.android.eventedge.SyncUpdates";
    public static final int STATE_START = 1;
    public static final int STATE_NO_UPDATE = 2;
    public static final int STATE_UPDATED = 3;
    public static final int STATE_FAIL = 4;
    public static final int STATE_QUERYLOG_UPDATED = 6;
    public static final int STATE_DONE = 7;

    /**
     * Event and profile ids are read once here; silent suppresses only STATE_START, and all later
     * states are still sent.
     */
    public SyncUpdates(Context context, UpdateListener listener, boolean silent) {
        this.context = context;
        this.listener = listener;
        this.silent = silent;
        eventId = EventEdgeApplication.EVENT_ID;
        profileId = EventEdgeApplication.PROFILE_ID;
    }

    /**
     * Listener order on a run that proceeds: STATE_START unless silent, then STATE_UPDATED,
     * STATE_NO_UPDATE or STATE_FAIL from the getUpdates call, then STATE_QUERYLOG_UPDATED if query
     * logs changed, and STATE_DONE last. A reply code other than 200 or -1 sends no result state,
     * only STATE_DONE.
     */
    @Override
    public void run() {

        if (!running) {

            running = true;
            boolean isQuerlogUpdated = false;

            try {

                // Only when the listener is a DashBoardActivity is it also used as the Context for
                // reloading the base URL.
                if (listener instanceof DashBoardActivity) {
                    SplashScreen2.loadBaseUrlIfChanged((Context) listener, true);
                }

                if (!silent && listener != null)
                    listener.onStateChange(STATE_START);

                isQuerlogUpdated = syncQuerylogs();

                // A profile fetch failure is logged and does not stop the rest of the run.
                try {
                    new ProfileSync(eventId, profileId).fetchAll(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (isQuerlogUpdated) {
                    try {
                        //Initiate Settings if changed
                        String modified = CommonsDAO.getModified("event_settings", eventId);
                        String changeDate = CommonsDAO.getChangeDate("event_settings", eventId);

                        // Settings are re-initialized only when the two stored values for
                        // event_settings differ; any error here, such as a null modified value, is
                        // logged and skipped.
                        if (!modified.equals(changeDate)) {
                            AppUtil.initSettings();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Each entry below sends the local last-modified value of one table under the key
                // the reply uses for that table's rows; entries behind CommonsDAO feature checks
                // are sent only when the check passes.
                JSONObject requestJson = AccountsAPI.getEERequestJSONObject(eventId);
                requestJson.put("event_error_messages", CommonsDAO.getModified("event_error_messages", eventId));

                if (CommonsDAO.hasFeature(2)) {
                    requestJson.put("event_agenda_myschedules", CommonsDAO.getModified("t_my_schedule", eventId));
                }

                if (CommonsDAO.hasFeatureOrExtra(12, eventId, true)) {
                    requestJson.put("event_survey_responses", CommonsDAO.getModified("event_survey_responses", eventId));
                }

                requestJson.put("event_favorites", CommonsDAO.getModified("event_favorites", eventId));

                // Profile-scoped keys are added only for a non-empty profile id. A JSONException
                // here stops adding the remaining profile keys, but the request is still sent.
                if (!TextUtils.isEmpty(profileId)) {

                    try {
                        requestJson.put("profile_id", profileId);

                        if (CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
                            requestJson.put("connection_ts", CommonsDAO.getModified("acnt_my_connections", eventId));
                        }

                        if (CommonsDAO.hasFeatureOrExtra(25, eventId, true)) {
                            requestJson.put("regular_completed_task", CommonsDAO.getModified("gmfn_completed_tasks", eventId))
                                    .put("bonus_completed_task", CommonsDAO.getModified("gmfn_bonus_redeem_log", eventId))
                                    .put("bonus_rule_redeem_log", CommonsDAO.getModified("gmfn_bonus_rule_redeem_log", eventId))
                                    .put("gmfn_bonus_rule_master_count", CommonsDAO.getModified("gmfn_bonus_rule_master_count", eventId));
                        }

                        if (CommonsDAO.hasFeatureOrExtra(38, eventId, true)) {
                            requestJson.put("travel_aux_fields_data", CommonsDAO.getModified("travel_aux_fields_data", eventId));
                        }

                        if (CommonsDAO.hasFeatureOrExtra(31, eventId, true)) {
                            // team_request is a stored preference rather than a table timestamp;
                            // insertTeamRequest saves it from the reply, and the default is sent
                            // until then.
                            requestJson.put("team_request", EventPreferenceUtil.getString("team_request", eventId, Constants.EMPTY_DATE_STR));
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                JSONObject response = AccountsAPI.getResponseFromWebservice("getUpdates", requestJson);

                // A 200 reply is parsed and then classed by key count: {"code":200} alone has
                // length 1 and gives STATE_NO_UPDATE, while {"code":200,"connection":[...]} has
                // length 2 and gives STATE_UPDATED.
                if (response.optInt("code") == 200) {
                    parseSyncResponse(response);
                    if (listener != null) {
                        if (response.length() > 1)
                            listener.onStateChange(STATE_UPDATED);
                        else
                            listener.onStateChange(STATE_NO_UPDATE);
                    }

                } else if (response.optInt("code") == -1) {
                    if (listener != null) {
                        listener.onStateChange(STATE_FAIL);
                    }
                }


            } catch (Exception e) {
                // Any failure outside the inner handlers, including a null reply, ends the sync
                // phase with STATE_FAIL; STATE_DONE still follows.
                e.printStackTrace();
                if (listener != null) {
                    listener.onStateChange(STATE_FAIL);
                }
            } finally {
                running = false;
            }

            if (isQuerlogUpdated && listener != null) {
                listener.onStateChange(STATE_QUERYLOG_UPDATED);
            }

            if (listener != null) {
                listener.onStateChange(STATE_DONE);
            }
        }
    }

    /**
     * Applies new query-log entries with no progress listener and returns true only when the
     * downloaded array was non-empty. updated is set before saving, so it stays true even if
     * saving then throws; an interruption or download failure is caught below and gives false.
     */
    private boolean syncQuerylogs() {
        String logID = EventPreferenceUtil.getPreference("log_id", EventEdgeApplication.EVENT_ID);

        SyncQuerylogRequest syncRequest = new SyncQuerylogRequest();
        String latestLogId = null;
        boolean updated = false;
        try {
            String body = syncRequest.doGet(null, logID);
            if (!TextUtils.isEmpty(body)) {
                try {

                    JSONArray json = new JSONArray(body);

                    if (json.length() > 0) {
                        updated = true;
                        //Used for logging updates
                        if (EventEdgeApplication.isInDebug) {
                            Log.d("Sync", "No of updates:" + json.length());
                            Log.d("QuerySync", json.toString());
                        }
                        SyncDAO.initSync();
                        latestLogId = SyncDAO.saveData(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // finishInstall runs whenever a body arrived, with latestLogId still null if
                    // parsing or saving failed before it was set.
                    SyncDAO.finishInstall(latestLogId, EventEdgeApplication.EVENT_ID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return updated;
    }

    /**
     * Each section is handled only when present and non-empty, after which that table's
     * last-modified is stamped so the next request sends the new value. All sections share one
     * try, so an exception in one skips every later section. team_request is an object rather than
     * an array and records its timestamp as a preference inside insertTeamRequest.
     */
    private void parseSyncResponse(JSONObject response) {

        try {

            JSONArray jsonConnection = response.optJSONArray("connection");
            if (jsonConnection != null && jsonConnection.length() > 0) {
                insertMyConnection(jsonConnection);
            }

            JSONArray jsonMySchedule = response.optJSONArray("event_agenda_myschedules");
            if (jsonMySchedule != null && jsonMySchedule.length() > 0) {
                ScheduleDAO.insertMySchedules(context, jsonMySchedule);
                CommonsDAO.updateLastModified("t_my_schedule", eventId);
            }

            JSONArray jsonErrorCodes = response.optJSONArray("event_error_messages");
            if (jsonErrorCodes != null && jsonErrorCodes.length() > 0) {
                CommonsDAO.insertErrorCode(jsonErrorCodes);
                CommonsDAO.updateLastModified("event_error_messages", eventId);
            }

            // Check-ins are applied whenever present, although run sends no timestamp key for
            // them.
            JSONArray jsonCheckedInSessions = response.optJSONArray("event_agenda_mycheckin");
            if (jsonCheckedInSessions != null && jsonCheckedInSessions.length() > 0) {
                ScheduleDAO.insertCheckIn(jsonCheckedInSessions);
                CommonsDAO.updateLastModified("event_check_in", eventId);
            }

            JSONArray jsonRegularPoints = response.optJSONArray("regular_completed_task");
            if (jsonRegularPoints != null && jsonRegularPoints.length() > 0) {
                GamificationDAO.insertCompletedTask(jsonRegularPoints, eventId);
                CommonsDAO.updateLastModified("gmfn_completed_tasks", eventId);
            }

            JSONObject jsonObjTeamRequest = response.optJSONObject("team_request");
            if (jsonObjTeamRequest != null && jsonObjTeamRequest.length() > 0) {
                insertTeamRequest(jsonObjTeamRequest);
            }

            JSONArray jsonBonusPoints = response.optJSONArray("bonus_completed_task");
            if (jsonBonusPoints != null && jsonBonusPoints.length() > 0) {
                GamificationDAO.insertBonusPoints(jsonBonusPoints, eventId);
                CommonsDAO.updateLastModified("gmfn_bonus_redeem_log", eventId);
            }

            JSONArray jsonBonusRulePoints = response.optJSONArray("bonus_rule_redeem_log");
            if (jsonBonusRulePoints != null && jsonBonusRulePoints.length() > 0) {
                GamificationDAO.insertBonusRulePoints(jsonBonusRulePoints, eventId);
                CommonsDAO.updateLastModified("gmfn_bonus_rule_redeem_log", eventId);
            }

            JSONArray jsonSurvey = response.optJSONArray("event_survey_responses");
            if (jsonSurvey != null && jsonSurvey.length() > 0) {
                SurveyDAO.insertCompletedSurvey(jsonSurvey);
                CommonsDAO.updateLastModified("event_survey_responses", eventId);
            }

            JSONArray jsonTravel = response.optJSONArray("travel_aux_fields_data");
            if (jsonTravel != null && jsonTravel.length() > 0) {
                TravelDAO.saveMyTravelInfo(jsonTravel, profileId, eventId);
                CommonsDAO.updateLastModified("travel_aux_fields_data", eventId);
            }

            JSONArray jsonBonusRule = response.optJSONArray("gmfn_bonus_rule_master_count");
            if (jsonBonusRule != null && jsonBonusRule.length() > 0) {
                GamificationDAO.saveBonusRuleMasterCount(jsonBonusRule);
                CommonsDAO.updateLastModified("gmfn_bonus_rule_master_count", eventId);
            }

            JSONArray jsonFavs = response.optJSONArray("event_favorites");
            if (jsonFavs != null && jsonFavs.length() > 0) {
                CommonsDAO.saveFavorites(jsonFavs);
                CommonsDAO.updateLastModified("event_favorites", eventId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry of the data array with accepted 0 adds a team request notification under the team
     * name from nm and logs an analytics event with the current profile id; any other value hides
     * the notification tied to that request id. modified ends as the last entry's value, which is
     * saved as the team_request preference sent on the next run.
     */
    private void insertTeamRequest(JSONObject requesterObj) {
        JSONArray requestArray = requesterObj.optJSONArray("data");
        if (requestArray != null && requestArray.length() > 0) {
            String teamName = requesterObj.optString("nm");
            String modified = null;
            for (int i = 0; i < requestArray.length(); i++) {
                JSONObject team = requestArray.optJSONObject(i);
                String requesterProfileId = team.optString("fk_profile_id");
                String teamRequestId = team.optString("team_request_id");
                int accepted = team.optInt("accepted");
                modified = team.optString("modified");

                if (accepted == 0) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("ConnectionNotificationDetail", profileId);
                    FlurryAgent.logEvent("ConnectionNotificationNum", map);
                    AnalyticsUtil.logEvent("ConnectionNotificationNum", map);

                    NotificationDAO.addTeamRequestNotification(requesterProfileId, teamName, teamRequestId, true);
                } else {
                    NotificationDAO.changeNotificationVisibilityByExtra2(teamRequestId, NotificationDAO.TEAM_JOIN_REQUEST);
                }
            }


            EventPreferenceUtil.savePreference("team_request", modified, eventId);
        }
    }

    /**
     * Compiles the statement once and rebinds it for each row. The row stores the other party's
     * profile id: when my_profile_id matches the current profile that is friend_profile_id and no
     * notification changes; otherwise it is my_profile_id.
     */
    private void insertMyConnection(JSONArray jsonConnection) {

        try {
            SQLiteStatement statement1 = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_UPDATE_MY_CONNECTION);

            if (jsonConnection != null && jsonConnection.length() > 0) {

                for (int i = 0; i < jsonConnection.length(); i++) {
                    JSONObject object = jsonConnection.optJSONObject(i);
                    String from = object.optString("my_profile_id");
                    String to = object.optString("friend_profile_id");
                    String connectionStatus = object.optString("st");
                    String modified = object.optString("ts");
                    int hideNotification = object.optInt("hide_notification");
                    boolean responseNeeded = false;

                    String profileId;

                    if (from.equals(SyncUpdates.this.profileId))
                        profileId = to;
                    else {

                        profileId = from;

                        if (connectionStatus.equals("P")) {

                            NotificationDAO.addNewContactRequestNotification(profileId, (hideNotification == 0));
                            HashMap<String, String> map = new HashMap<>();
                            map.put("ConnectionNotificationDetail", SyncUpdates.this.profileId);
                            FlurryAgent.logEvent("ConnectionNotificationNum", map);
                            AnalyticsUtil.logEvent("ConnectionNotificationNum", map);
                            responseNeeded = true;

                        } else {
                            NotificationDAO.changeNotificationVisibility(profileId, "1");

                            if (listener != null && !object.optString("method").equals("I")) {
                                if (connectionStatus.equals("C"))
                                    listener.onStateChange(STATE_UPDATED, profileId);
                            }
                        }
                    }


                    statement1.bindString(1, profileId);
                    statement1.bindString(2, connectionStatus);
                    statement1.bindString(3, modified);
                    statement1.bindString(4, (responseNeeded ? "1" : "0"));
                    statement1.bindString(5, eventId);
                    statement1.execute();
                }
            }


            // The last-modified stamp and the statement close are reached only when every row
            // succeeds; a DbException skips both, and other exceptions pass up to the catch in
            // parseSyncResponse.
            CommonsDAO.updateLastModified("acnt_my_connections", eventId);
            DatabaseUtil.closeResource(statement1, null);

        } catch (DbException e) {
            e.printStackTrace();
        }

    }
}
