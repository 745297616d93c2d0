/*
 * Builds request JSON for the gamification web service and either sends it at once or queues it
 * for later posting. Every method starts from AccountsAPI's base request object. The read methods
 * add paging, search or last-modified fields and return the response from
 * getResponseFromWebservice. The write methods add task or bonus-rule fields and pass the object
 * to QueueDAO.addToQueue with a table name and a service name instead of posting it. Except in
 * updateGamificationProfileAttribute, a failed put is only printed and the partly built request is
 * still sent or queued.
 */
package com.ralnevel.android.eventedge.gamification;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GamificationAPI {

    static JSONObject getLeaderboardList(Constants.Load load, String lastDate, String keyword) {
        JSONObject paramJson = AccountsAPI.getEERequestJSONObject();
        try {
            // Page size is sent as the string "20" on every call, whatever the load type or
            // keyword.
            paramJson.put("prf_cnt", "20");

            // Only a Bottom load, which fetches the next page, sends lastDate as the "next"
            // cursor; for any other load lastDate is ignored and the list starts from the
            // beginning.
            if (load == Constants.Load.Bottom) {
                paramJson.put("next", lastDate);
            }

            // A null or empty keyword leaves "q" out, so the request is unfiltered.
            if (!TextUtils.isEmpty(keyword)) {
                paramJson.put("q", keyword);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } //put count as 20 always
        return AccountsAPI.getResponseFromWebservice("getLeaderboard", paramJson);
    }

    static JSONObject getCompletedTaskList(String refId) {
        JSONObject paramJson = AccountsAPI.getEERequestJSONObject(refId);
        try {
            // Each field holds CommonsDAO.getModified for one local table and this refId, so a
            // single getUpdates call covers completed tasks, bonus redemptions, bonus-rule
            // redemptions and master-rule counts.
            paramJson
                    .put("regular_completed_task",
                            CommonsDAO.getModified("gmfn_completed_tasks", refId))
                    .put("bonus_completed_task",
                            CommonsDAO.getModified("gmfn_bonus_redeem_log", refId))
                    .put("bonus_rule_redeem_log",
                            CommonsDAO.getModified("gmfn_bonus_rule_redeem_log", refId))
                    .put("gmfn_bonus_rule_master_count",
                            CommonsDAO.getModified("gmfn_bonus_rule_master_count", refId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("getUpdates", paramJson);
    }

    static JSONObject getPopularTaskList() {

        JSONObject paramJson = AccountsAPI.getEERequestJSONObject();

        return AccountsAPI.getResponseFromWebservice("getPopularTasks", paramJson);
    }

    /**
     * Nothing is sent here: the request is queued under gmfn_completed_tasks with service
     * completeTask, and completedOn comes from ScheduleDAO's server time rather than from the
     * device clock.
     */
    static void postCompletedData(String taskId, String codeStr, String pointStr) {
        JSONObject paramJson = AccountsAPI.getEERequestJSONObject();
        try {
            paramJson
                    .put("task", taskId)
                    .put("code", codeStr)
                    .put("pnts", pointStr)
                    .put("completedOn", ScheduleDAO.getServerCurrentTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        QueueDAO.addToQueue(paramJson, "gmfn_completed_tasks", "completeTask");
    }

    /**
     * Same as the three-argument overload but also carries question_id and answer_id; both
     * overloads queue to the same table and service.
     */
    public static void postCompletedData(String taskId, String codeStr, String pointStr, String questionId, String answerId) {
        JSONObject paramJson = AccountsAPI.getEERequestJSONObject();
        try {
            paramJson
                    .put("task", taskId)
                    .put("code", codeStr)
                    .put("pnts", pointStr)
                    .put("answer_id", answerId)
                    .put("question_id", questionId)
                    .put("completedOn", ScheduleDAO.getServerCurrentTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        QueueDAO.addToQueue(paramJson, "gmfn_completed_tasks", "completeTask");
    }

    public static void postBonusActivity(CroutonUtil.BonusRule br) {
        JSONObject paramJson = AccountsAPI.getEERequestJSONObject();
        // time and uid are read once so the queued request and the local bonus-rule row carry
        // identical values; uid is the current millisecond clock written as a string.
        String time = ScheduleDAO.getServerCurrentTime();
        String uid = String.valueOf(System.currentTimeMillis());
        try {
            paramJson
                    .put("bonus_rule_id", br.id)
                    .put("completedOn", time)
                    .put("_uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //Insert into table only when the rule gives points
        if (br.point > 0) {
            GamificationDAO.insertBonusRulePoint(br.id, time, uid);
        }

        //If its a part of master rule its master rule consume count has to increase
        if (br.masterRuleId != 0) {
            GamificationDAO.increaseMasterConsumeCount(String.valueOf(br.masterRuleId), EventEdgeApplication.EVENT_ID);
        }

        // The request is queued after the local updates, whatever br.point and br.masterRuleId
        // are.
        QueueDAO.addToQueue(paramJson, "gmfn_bonus_rule_redeem_log", "postBonusActivity");
    }

    /**
     * Asks for rank, points earned and tasks completed. Only a response whose code is 200 is
     * cached in preferences under getGamificationProfileData for the current event. Returns null
     * if building or sending the request throws.
     */
    static JSONObject updateGamificationProfileAttribute() {
        JSONObject paramJson, res = null;
        try {

            paramJson = AccountsAPI.getEERequestJSONObject();
            paramJson.put("rank", true)
                    .put("pnts_earned", true)
                    .put("task_completed", true);

            res = AccountsAPI.getResponseFromWebservice("getProfileAttributes", paramJson);

            if (res.optInt("code") == 200) {
                EventPreferenceUtil.savePreference("getGamificationProfileData", res.toString(), EventEdgeApplication.EVENT_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
