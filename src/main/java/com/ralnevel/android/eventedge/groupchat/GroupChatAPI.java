package com.ralnevel.android.eventedge.groupchat;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * JSON-RPC calls of the group chat module. Each starts from AccountsAPI.getEERequestJSONObject
 * and returns AccountsAPI.getResponseFromWebservice's reply, so it is never null and always
 * carries "code".
 */
public abstract class GroupChatAPI {

    /**
     * Admin ("A") groups or the user's own ("U") groups: {code, groups[]{group_id, group_name,
     * visibility}, next}. The "next" cursor is sent only for Bottom loads.
     */
    static JSONObject getGroupList(Constants.Load load, String next, String query, String type) {
        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
        try {
            jsonObj.put("type", type);
            if (load == Constants.Load.Bottom && !TextUtils.isEmpty(next)) {
                jsonObj.put("next", next);
            }
            if (!TextUtils.isEmpty(query)) {
                jsonObj.put("q", query);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("getGroupList", jsonObj);
    }

    /**
     * Topics of an admin group: {code, topics[]{topic_id, title, description, group_id,
     * profile_name}, next}.
     */
    static JSONObject getAdminTopicList(Constants.Load load, String next, String query, String groupId) {
        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
        try {
            jsonObj.put("group_id", groupId);
            if (load == Constants.Load.Bottom && !TextUtils.isEmpty(next)) {
                jsonObj.put("next", next);
            }
            if (!TextUtils.isEmpty(query)) {
                jsonObj.put("q", query);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("getAdminTopicList", jsonObj);
    }

    /**
     * Adds a topic with a title and a description to an admin group.
     */
    static JSONObject addTopic(String groupId, String title, String description) {
        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
        try {
            jsonObj.put("group_id", groupId).put("title", title).put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("addTopic", jsonObj);
    }

    /**
     * Creates a user group (groupId null or empty) or adds members to an existing one. members are
     * profile ids; visibility is "1" for a private group, "0" for an open one.
     */
    static JSONObject addUserGroup(String name, List<Integer> members, boolean isPrivate, String groupId) {
        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
        try {
            JSONArray array = new JSONArray();
            if (members != null) {
                for (Integer member : members) {
                    array.put(member);
                }
            }
            jsonObj.put("members", array).put("visibility", isPrivate ? "1" : "0");
            if (!TextUtils.isEmpty(name)) {
                jsonObj.put("group_name", name);
            }
            if (!TextUtils.isEmpty(groupId)) {
                jsonObj.put("group_id", groupId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("addUserGroup", jsonObj);
    }

    /**
     * Members of a group: {code, members[] (profile ids)}.
     */
    static JSONObject getGroupDetail(String groupId) {
        JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
        try {
            jsonObj.put("group_id", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("getGroupDetail", jsonObj);
    }
}
