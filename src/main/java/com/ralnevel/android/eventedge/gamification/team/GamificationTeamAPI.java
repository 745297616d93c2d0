/*
 * Builds JSON request bodies for team operations and sends them through AccountsAPI, returning the
 * service's JSON reply. Each method starts from AccountsAPI.getEERequestJSONObject, adds its own
 * fields and names an endpoint. A JSONException while adding fields is only printed, and the
 * request still goes out with the fields added so far. The list calls share a paging rule: "next"
 * carries a date cursor for bottom loads, and "q" is added only for non-empty search text.
 * updateRequestStatus may queue its request instead of sending it.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GamificationTeamAPI {

    /**
     * Add and edit share the manageTeam endpoint: an empty or null teamId sends action "a" with no
     * team_id, while any other value sends action "e" plus team_id, e.g. teamId "12" gives
     * {team_id:"12", action:"e"}.
     */
    static JSONObject addEditTeam(String teamId, String teamName, String description, String colorcode) {
        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
        try {
            jsonObj.put("team_nm", teamName).put("team_desc", description).put("color_code", colorcode);

            if (TextUtils.isEmpty(teamId)) {
                jsonObj.put("action", "a");
            } else {
                jsonObj.put("team_id", teamId).put("action", "e");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("manageTeam", jsonObj);

    }

    static JSONObject deleteTeam(String teamId) {

        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
        try {
            // Delete uses the same manageTeam endpoint, distinguished only by action "d".
            jsonObj.put("action", "d").put("team_id", teamId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("manageTeam", jsonObj);
    }

    static JSONObject requestJoinTeam(String teamId) {

        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
        try {
            jsonObj.put("team_id", teamId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("joinTeamRequest", jsonObj);
    }

    static JSONObject leaveTeam(String teamId) {

        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
        try {
            jsonObj.put("team_id", teamId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("leaveTeam", jsonObj);
    }

    static JSONObject getTeamList(Constants.Load load, String date, String query) {
        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();

        try {

            // Loads other than Bottom send no "next" key at all, and a null or empty query sends
            // no "q" key.
            if (load == Constants.Load.Bottom) {
                jsonObj.put("next", date);
            }

            if (!TextUtils.isEmpty(query)) {
                jsonObj.put("q", query);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("syncTeamInfo", jsonObj);
    }

    static JSONObject getLeadersList(Constants.Load load, String date, String query) {
        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
        try {

            if (load == Constants.Load.Bottom) {
                jsonObj.put("next", date);
            }

            if (!TextUtils.isEmpty(query)) {
                jsonObj.put("q", query);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("getTeamLeaderBoard", jsonObj);
    }

    static JSONObject getMembersList(String team_id) {

        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
        try {
            jsonObj.put("team_id", team_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("syncTeamMembers", jsonObj);
    }

    static JSONObject getTeamActivityList(Constants.Load load, String team_id, String date, String query) {
        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();

        try {
            jsonObj.put("team_id", team_id);
            // Unlike the team and leader lists, this call always sends "next": bottom loads pass
            // the given date, and every other load passes Constants.EMPTY_DATE_STR.
            if (load == Constants.Load.Bottom) {
                jsonObj.put("next", date);
            } else {
                jsonObj.put("next", Constants.EMPTY_DATE_STR);
            }

            if (!TextUtils.isEmpty(query)) {
                jsonObj.put("q", query);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = null;

        // A team id selects that team's activities; otherwise all activities are fetched.
        if (!TextUtils.isEmpty(team_id)) {
            json = AccountsAPI.getResponseFromWebservice("getTeamMembersActivity", jsonObj);
        } else {
            json = AccountsAPI.getResponseFromWebservice("getAllActivities", jsonObj);
        }


        return json;
    }

    /**
     * A status of "0" puts the reply in QueueDAO under "joinTeamReply" and returns null, while any
     * other status is sent at once and its response returned. Callers must therefore accept null,
     * and status must not be null because equals is called on it.
     */
    public static JSONObject updateRequestStatus(String req_id, String status) {

        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
        try {
            jsonObj.put("req_id", req_id).put("req_sts", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonObject = null;

        if(status.equals("0")) {
            QueueDAO.addToQueue(jsonObj, "", "joinTeamReply");
        } else {
            jsonObject = AccountsAPI.getResponseFromWebservice("joinTeamReply", jsonObj);
        }


        return jsonObject;
    }
}
