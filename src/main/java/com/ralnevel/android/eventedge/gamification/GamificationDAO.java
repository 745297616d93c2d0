/*
 * Stores and reads gamification data in the local SQLite database: tasks and task groups,
 * completed tasks, redeem codes and types, bonus log entries, bonus rule redemptions and master
 * rule counters. Server sync methods take a JSONArray and write each row with one INSERT OR
 * REPLACE statement, compiled once per batch and rebound per row. Local actions record completions
 * and bonus rule redemptions with the same statements. Screen lists come back as
 * SQLiteCursorLoader instances built on the fixed SQL constants, and lookups return maps or a
 * GamificationVO read from a raw query cursor. The database methods get the shared database from
 * DatabaseUtil, release statements and cursors through DatabaseUtil.closeResource, and mostly
 * print caught exceptions instead of throwing them.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and keeps no instance state. The list queries share column aliases
 * (_id, Type, Count, point_value, featured) so that one screen can read task, group and bonus rows
 * alike.
 */
public class GamificationDAO {

	/**
	 * Column names that are also the keys of the maps built by getTypeList, getPointValueList and
	 * getPointsByTask. GMFN_POINT_VALUE is also the sort column for SORT_BY_POINT.
	 */
	public static final String GMFN_TASK_ID = "gmfn_task_id";
	public static final String GMFN_TYPE_NAME = "type_name";
	public static final String GMFN_TYPE_DESCRIPTION = "type_description";
	public static final String GMFN_REDEEM_CODE_ID = "gmfn_code_id";
	public static final String GMFN_REDEEM_TYPE_ID = "gmfn_redeem_type_id";
	public static final String GMFN_REDEEM_VALUE = "redeem_value";
	public static final String GMFN_POINT_VALUE = "point_value";
	public static final String GMFN_IS_WRONG_ANSWER = "gmfc_wrong_ans";

	/**
	 * Completed tasks of one group, tagged 'T' with Count 0. It binds the event id, then the group
	 * id. Deleted tasks (status 'D') are left out. The left join on the redeem code supplies the
	 * value of the code used at completion, which is NULL when that code row is missing. GROUP BY
	 * _id collapses the repeats that the comma join with gmfn_group_tasks produces.
	 */
	private static final String SUB_COMPLETED_LIST = "SELECT gmfn_task_id as _id , task_name,task_description ,image,start_time, "
			+ "point_value AS point_value, gmfn_completed_tasks.complete_time, 'T' as Type,  0 AS Count "
					+ ",a.featured as featured,a.popular as popular "
					+ "FROM gmfn_task_master a , gmfn_group_tasks b JOIN gmfn_completed_tasks ON (gmfn_task_id = "
					+ "gmfn_completed_tasks.fk_gmfn_task_id) LEFT JOIN gmfn_redeem_code ON (gmfn_redeem_code.gmfn_code_id = "
					+ "gmfn_completed_tasks.fk_gmfn_code_id ) WHERE a.fk_event_id=? AND a.status != 'D' "
					+ "AND _id IN (select fk_gmfn_task_id from gmfn_group_tasks) " + "AND b.fk_gmfn_group_id = ? "
					+ "AND a.gmfn_task_id = b.fk_gmfn_task_id GROUP BY _id ORDER BY complete_time,task_name ";

	/**
	 * Standalone tasks still open: active, not completed, in no group, with a name matching the
	 * LIKE pattern, and inside the time window, where the all-zero placeholder timestamp means no
	 * bound. It binds the event id, the pattern, then the current time twice. The WHERE test on
	 * gmfn_task_redeem_codes keeps only tasks that have an active redeem code link. point_value is
	 * the highest value among those codes, and que is the count of active survey questions divided
	 * by 2 with integer division.
	 */
	private static final String GET_EARN_POINT_Part1 = "SELECT gmfn_task_id as _id, task_name, task_description, "
			+ "image,start_time, end_time,featured,MAX(point_value) AS point_value, 'T' as Type, "
			+ "popular, 0 AS Count ,a.sort_order as order1, "
			+ "count(survey_question_id)/2 AS que FROM gmfn_task_master a " + "LEFT JOIN event_survey_questions ON "
			+ "(fk_survey_id = gmfn_task_id AND type = 'T' AND "
			+ "event_survey_questions.status = 'A') LEFT JOIN gmfn_task_redeem_codes "
			+ "ON (gmfn_task_redeem_codes.fk_gmfn_task_id = a.gmfn_task_id " + "AND gmfn_task_redeem_codes.status = 'A' ) "
			+ "LEFT JOIN gmfn_redeem_code ON (gmfn_redeem_code.gmfn_code_id = gmfn_task_redeem_codes.fk_gmfn_code_id "
			+ " AND gmfn_redeem_code.status = 'A' ) WHERE a.fk_event_id=? AND task_name LIKE ? AND a.status = 'A' "
			+ "And _id NOT IN (select fk_gmfn_task_id from gmfn_completed_tasks) "
			+ "AND _id NOT IN (select fk_gmfn_task_id from gmfn_group_tasks) "
			+ "and gmfn_task_redeem_codes.fk_gmfn_task_id = a.gmfn_task_id "
			+ " AND (end_time >= ? OR end_time = '0000-00-00 00:00:00') "
			+ "AND (start_time <= ? OR start_time = '0000-00-00 00:00:00') GROUP BY _id";
	/**
	 * Joins the task rows and the group rows into one result. Both SELECTs must keep the same 13
	 * columns in the same order, or SQLite rejects the union.
	 */
	private static final String GET_EARN_POINT_Part2 = " UNION ALL ";
	/**
	 * One 'G' row per active group whose name matches the pattern, built from its open active
	 * tasks. Count is how many such tasks the group has, and start_time is the earliest start.
	 * end_time is the placeholder when the smallest end is the placeholder, otherwise the latest
	 * end. point_value sums each open task's highest active code value. Its subquery binds the
	 * current time twice before the outer event id, pattern and two times, because positional
	 * parameters follow text order.
	 */
	private static final String GET_EARN_POINT_Part3 = "SELECT gmfn_group_id AS _id , group_name AS task_name, "
			+ "group_description AS task_description, NULL AS image, MIN(start_time) AS start_time, "
			+ " CASE WHEN MIN(end_time) ='0000-00-00 00:00:00' THEN '0000-00-00 00:00:00' "
			+ " ELSE  MAX(end_time)  END AS end_time, a.featured AS featured "
			+ ", (SELECT SUM(point_value) FROM (SELECT MAX(point_value) AS point_value "
			+ "FROM gmfn_redeem_code LEFT JOIN gmfn_task_redeem_codes ON (gmfn_task_redeem_codes.fk_gmfn_code_id = "
			+ "gmfn_code_id "
			+ "AND gmfn_task_redeem_codes.status = 'A' ) "
			+ " LEFT JOIN gmfn_group_tasks ON (gmfn_task_redeem_codes.fk_gmfn_task_id = "
			+ "gmfn_group_tasks.fk_gmfn_task_id AND gmfn_group_tasks.status = 'A' ) "
			+ " LEFT JOIN gmfn_task_master ON (gmfn_task_redeem_codes.fk_gmfn_task_id = "
			+ "gmfn_task_id AND gmfn_task_master.status = 'A') "
			+ "WHERE gmfn_redeem_code.status = 'A' "
			+ "AND  fk_gmfn_group_id = a.gmfn_group_id AND gmfn_group_tasks.fk_gmfn_task_id  "
			+ "NOT IN (select fk_gmfn_task_id from gmfn_completed_tasks) AND "
			+ " (end_time >= ? OR end_time = '0000-00-00 00:00:00') AND "
			+ "(start_time <= ? OR start_time = '0000-00-00 00:00:00') " + " GROUP BY "
			+ "gmfn_task_redeem_codes.fk_gmfn_task_id)) AS point_value, "
			+ "'G' AS Type , a.popular, COUNT(fk_gmfn_task_id) AS Count , a.sort_order as order1, 0 AS que FROM gmfn_group_master a LEFT JOIN gmfn_group_tasks ON (gmfn_group_id = gmfn_group_tasks.fk_gmfn_group_id "
			+ "AND gmfn_group_tasks.status = 'A' ) "
			+ "LEFT JOIN gmfn_task_master ON (gmfn_task_id = gmfn_group_tasks.fk_gmfn_task_id AND gmfn_task_master.status = 'A' ) "
			+ "WHERE a.fk_event_id=? AND group_name LIKE ? AND a.status = 'A' And fk_gmfn_task_id NOT IN (select fk_gmfn_task_id from gmfn_completed_tasks)   AND "
			+ " (end_time >= ? OR end_time = '0000-00-00 00:00:00') AND (start_time <= ? OR start_time = '0000-00-00 00:00:00') "
			+ "GROUP BY fk_gmfn_group_id ";
	/**
	 * Open active tasks of one group, inside the time window, with their highest active code
	 * value. It binds the event id, the group id, then the current time twice. It has no search
	 * filter and no que column.
	 */
	private static final String GET_SUBTASK_POINT = "SELECT gmfn_task_id as _id , task_name,task_description ,image,start_time,end_time,featured, MAX(point_value) AS point_value, "
			+ "'T' as Type, popular, 0 AS Count , a.sort_order as order1 FROM gmfn_task_master a , gmfn_group_tasks" + " b "
			+ "\tLEFT JOIN gmfn_task_redeem_codes ON (gmfn_task_redeem_codes.fk_gmfn_task_id = a.gmfn_task_id  AND gmfn_task_redeem_codes.status = 'A') "
			+ "\tLEFT JOIN gmfn_redeem_code ON (gmfn_redeem_code.gmfn_code_id = "
			+ "gmfn_task_redeem_codes.fk_gmfn_code_id AND gmfn_redeem_code.status = 'A') "
			+ "WHERE a.fk_event_id=? AND a.status = 'A' And _id NOT IN (select fk_gmfn_task_id from "
			+ "gmfn_completed_tasks) AND _id IN (select fk_gmfn_task_id from gmfn_group_tasks) and "
			+ " b.fk_gmfn_group_id = ? AND a.gmfn_task_id = b.fk_gmfn_task_id   AND  (end_time >= ? OR end_time = '0000-00-00 00:00:00') "
			+ "  AND (start_time <= ? OR start_time = '0000-00-00 00:00:00') GROUP BY _id  ";
	/**
	 * Six positional parameters: task, code, completion time, question id, event id and modified.
	 * OR REPLACE overwrites any existing row that clashes on a unique key, so a repeated sync of
	 * the same completion does not fail.
	 */
	private static final String INSERT_COMPLETED = "INSERT OR REPLACE into gmfn_completed_tasks (fk_gmfn_task_id,fk_gmfn_code_id,complete_time,fk_question_id,fk_event_id,modified) values(?,?,?,?,?,?)";
	/**
	 * Rows come keyed by the server's log id, so a re-sent entry replaces the stored one.
	 */
	private static final String INSERT_BONUS = "INSERT OR REPLACE into gmfn_bonus_redeem_log (gmfn_log_id,fk_event_id,point_value,remark ,modified, status) values(?,?,?,?,?,?)";

	/**
	 * Unlike INSERT_BONUS_RULES below, this variant also writes uid. Locally created redemptions
	 * can then be found again by updateBonusRuleId and deleteBonusRuleId.
	 */
	private static final String INSERT_BONUS_RULE = "INSERT OR REPLACE into gmfn_bonus_rule_redeem_log (bonus_rule_redeem_log_id,fk_event_id,fk_bonus_rule_id,completed,modified,status,fk_profile_id,uid) values(?,?,?,?,?,?,?,?)";
	private static final String INSERT_BONUS_RULES = "INSERT OR REPLACE into gmfn_bonus_rule_redeem_log (bonus_rule_redeem_log_id,fk_event_id,fk_bonus_rule_id,completed,modified,status,fk_profile_id) values(?,?,?,?,?,?,?)";
	private final static String INSERT_BONUS_RULE_MASTER_COUNT = "INSERT OR REPLACE INTO gmfn_bonus_rule_master_count (count_id,fk_event_id,fk_bonus_rule_master_id,count,modified,status) values(?,?,?,?,?,?)";
	private static final String UPDATE_BONUS_RULE_LOG_ID = "UPDATE gmfn_bonus_rule_redeem_log SET bonus_rule_redeem_log_id = ? WHERE uid=?";
	/**
	 * The two-argument SQLite MAX is a scalar maximum, so this update can raise the counter but
	 * never lower it.
	 */
	private static final String UPDATE_MASTER_RULE_COUNTER = "UPDATE gmfn_bonus_rule_master_count SET count=MAX(count, ?) WHERE fk_bonus_rule_master_id=? AND fk_event_id=?";
	private static final String INCREASE_MASTER_RULE_COUNTER = "UPDATE gmfn_bonus_rule_master_count SET count=count+1 WHERE fk_bonus_rule_master_id=? AND fk_event_id=?";
	/**
	 * Bonus rules of one master rule, ordered by min_limit. earned_count counts the profile's
	 * active redemptions of each rule. count comes from the master rule counter and is NULL when
	 * no counter row exists. The binds are: event and profile for the subquery, event for the
	 * counter join, then the master rule id and the event.
	 */
	public static final String GET_BONUS_RULE_DETAIL = "SELECT bonus_rule_id,point_value,max_limit,min_limit, fk_rule_master_id, count, "
			+ "(SELECT COUNT(bonus_rule_redeem_log_id) FROM gmfn_bonus_rule_redeem_log WHERE fk_bonus_rule_id = bonus_rule_id AND fk_event_id = ? AND fk_profile_id = ? AND status = 'A') AS earned_count"
			+ ",attribute FROM gmfn_event_bonus_rules "
			+ "a LEFT JOIN gmfn_bonus_rule_master_count counter ON counter.fk_bonus_rule_master_id = fk_rule_master_id AND counter.status = 'A' AND counter.fk_event_id=? WHERE a.fk_rule_master_id=? AND a.status='A' AND a.fk_event_id=? ORDER BY min_limit";

	/**
	 * Distinct active redeem types that a task's active codes use, ordered by type id. Binds the
	 * task id.
	 */
	private static final String GET_REDEEM_TYPE = "SELECT DISTINCT gmfn_redeem_type_id , type_name , type_description "
			+ "FROM gmfn_task_redeem_codes trc  LEFT JOIN gmfn_redeem_code rc "
			+ "ON (trc.fk_gmfn_code_id = rc.gmfn_code_id AND rc.status = 'A' ) " + "JOIN gmfn_redeem_type_master rtm "
			+ "ON (rc.fk_gmfn_redeem_type_id = rtm.gmfn_redeem_type_id AND rtm.status = 'A') "
			+ "WHERE trc.fk_gmfn_task_id = ? ORDER BY gmfn_redeem_type_id  ";

	/**
	 * One task with its highest active code value and completion data. Both parameters take the
	 * same task id. When a completion row exists, only the code used for that completion is kept,
	 * so point_value becomes that code's value. is_completed is 1 or 0.
	 */
	private static final String GET_DETAIL = "SELECT gmfn_task_id,task_name,task_description,image,start_time,end_time,featured,MAX(point_value) AS point_value, completed_task_id IS NOT NULL AS  is_completed,complete_time FROM gmfn_task_master a"+
			" LEFT JOIN gmfn_task_redeem_codes ON (gmfn_task_redeem_codes.fk_gmfn_task_id = a.gmfn_task_id AND gmfn_task_redeem_codes.status = 'A' ) "+
			" LEFT JOIN gmfn_redeem_code ON (gmfn_redeem_code.gmfn_code_id = gmfn_task_redeem_codes.fk_gmfn_code_id  AND gmfn_redeem_code.status = 'A' )"+
			" LEFT JOIN gmfn_completed_tasks AS gct ON gct.fk_gmfn_task_id = a.gmfn_task_id WHERE  CASE WHEN complete_time IS NOT NULL THEN gmfn_task_id=? AND gct.fk_gmfn_code_id = gmfn_code_id ELSE gmfn_task_id=? END ";

	/**
	 * The caller upper-cases the entered value and UPPER is applied to the stored value, so the
	 * code match ignores case. Binds the value, the task id and the redeem type id, in that order.
	 */
	private static final String GET_REDEEM_VALUE = "SELECT gmfn_code_id, point_value FROM gmfn_redeem_code "
			+ "JOIN gmfn_task_redeem_codes ON (fk_gmfn_code_id = gmfn_code_id) "
			+ "WHERE UPPER(redeem_value) = ? AND fk_gmfn_task_id = ? AND fk_gmfn_redeem_type_id = ? COLLATE NOCASE";

	/**
	 * Unlike GET_REDEEM_VALUE, this compares redeem_value exactly. It binds the type id before the
	 * task id.
	 */
	private static final String GET_POINTS = "SELECT gmfn_code_id, point_value FROM gmfn_redeem_code "
			+ "JOIN gmfn_task_redeem_codes ON (fk_gmfn_code_id = gmfn_code_id) "
			+ "WHERE fk_gmfn_redeem_type_id = ? AND fk_gmfn_task_id = ? AND redeem_value=?";

	/**
	 * Marks one task popular. Clearing earlier flags is done for a whole event by
	 * UPDATE_POPULAR_ZERO.
	 */
	private final static String UPDATE_POPULAR = "UPDATE gmfn_task_master SET popular=1 WHERE gmfn_task_id=?";
	private final static String UPDATE_POPULAR_ZERO = "UPDATE gmfn_task_master SET popular=0 WHERE fk_event_id=?";

	/**
	 * Values read from the "sortFlag" bundle key in getEarnPointList. Any value other than 0 or 1
	 * sorts by start time.
	 */
	public static final int SORT_BY_ON_TASKNAME = 0;
	public static final int SORT_BY_POINT = 1;
	public static final int SORT_BY_DATE = 2;
	/**
	 * Four unioned parts, each with 11 columns in the same order. The first part lists standalone
	 * completions not tied to a question (fk_question_id = 0), with the used code's value. The
	 * second lists groups that have at least one completed task, with the summed values. The third
	 * and fourth list bonus log and bonus rule entries as 'B' rows with _id -1 and featured 'N'.
	 * The event id is bound three times, because the fourth part has no event filter.
	 */
	private static final String SELECT_COMPLETED = "SELECT gc.fk_gmfn_task_id  as _id,a.task_name as task_name ,"
			+ "a.task_description as task_description,a.image as image ,a.start_time ,"
			+ "point_value,complete_time,'T' AS Type , 0 AS Count,a.featured as featured,a.popular as popular "
			+ "  FROM gmfn_completed_tasks gc,gmfn_task_master a "
			+ "JOIN gmfn_redeem_code grc ON (grc.gmfn_code_id = gc.fk_gmfn_code_id) "
			+ "WHERE a.fk_event_id=? AND a.status != 'D' AND a.gmfn_task_id =gc.fk_gmfn_task_id "
			+ "AND _id NOT IN (SELECT fk_gmfn_task_id FROM gmfn_group_tasks) AND fk_question_id = 0"

			+ " UNION ALL "
			+ "SELECT gmfn_group_id AS _id , group_name AS task_name, task_description ,image,start_time,"
			+ "(SELECT SUM(point_value) FROM (SELECT point_value AS point_value  FROM gmfn_redeem_code  "
			+ "JOIN gmfn_completed_tasks ON (gmfn_code_id  = gmfn_completed_tasks.fk_gmfn_code_id  )"
			+ "\t JOIN gmfn_task_master ON (gmfn_task_id = gmfn_completed_tasks.fk_gmfn_task_id  ) "
			+ " LEFT JOIN gmfn_group_tasks ON (gmfn_completed_tasks .fk_gmfn_task_id = gmfn_group_tasks.fk_gmfn_task_id)"
			+ " WHERE gmfn_redeem_code.status != 'D' AND fk_gmfn_group_id = a.gmfn_group_id " + " GROUP BY "
			+ "gmfn_completed_tasks.fk_gmfn_task_id)) AS point_value, "
			+ "(SELECT MAX(complete_time) FROM gmfn_completed_tasks JOIN gmfn_task_master ON (gmfn_task_id = gmfn_completed_tasks.fk_gmfn_task_id )) AS complete_time,"
			+ "'G' AS Type , COUNT(fk_gmfn_task_id) AS Count,a.featured as featured,a.popular AS popular "
			+ "FROM gmfn_group_master a LEFT JOIN gmfn_group_tasks ON (gmfn_group_id = gmfn_group_tasks.fk_gmfn_group_id  )"
			+ "\tLEFT JOIN gmfn_task_master ON (gmfn_task_id = gmfn_group_tasks.fk_gmfn_task_id )"
			+ "\tWHERE a.fk_event_id=? AND a.status != 'D' AND fk_gmfn_task_id IN (SELECT fk_gmfn_task_id "
			+ "FROM gmfn_completed_tasks) GROUP BY fk_gmfn_group_id "

			+ " UNION ALL " + "SELECT -1 AS _id, remark AS task_name, '' AS task_desciption, "
			+ "'' AS image, '' AS start_time, point_value, modified AS complete_time, 'B' AS Type,"
			+ " 0 AS Count, 'N' AS featured, 0 AS popular FROM "
			+ "gmfn_bonus_redeem_log WHERE gmfn_bonus_redeem_log.status='A'  AND fk_event_id = ?"

			// Bonus Rules
			+ " UNION ALL " + "SELECT -1 AS _id, CASE WHEN attribute = '' THEN rule_name ELSE rule_name END "
			+ "AS task_name, '' AS task_desciption, '' AS image, '' AS start_time, "
			+ "point_value, gmfn_bonus_rule_redeem_log.modified AS complete_time, 'B' AS Type, "
			+ "0 AS Count, 'N' AS featured, 0 AS popular FROM gmfn_bonus_rule_redeem_log "
			+ "JOIN gmfn_event_bonus_rules ON fk_bonus_rule_id = bonus_rule_id AND "
			+ "gmfn_bonus_rule_redeem_log.status='A'"

			+ " ORDER BY "
			+ "featured DESC, complete_time DESC, task_name";

	/**
	 * Save a completed task that is not linked to a question.
	 * 
	 * @param taskID
	 * @param codeID
	 * @param date
	 * @param eventId
	 */
	public static void saveCompletedTask(String taskID, String codeID, String date, String eventId) {
		// Binds question id "0", so the row is picked up by the first part of SELECT_COMPLETED.
		// modified stays NULL, unlike the rows that insertCompletedTask copies from the server.
		SQLiteStatement stmt = null;
		try {
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_COMPLETED);
			stmt.bindString(1, taskID);
			stmt.bindString(2, codeID);
			stmt.bindString(3, date);
			stmt.bindString(4, "0");
			stmt.bindString(5, eventId);
			stmt.bindNull(6);
			stmt.execute();
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	/**
	 * Same insert with a real question id. Rows whose question id is not 0 are left out of the
	 * standalone part of SELECT_COMPLETED.
	 */
	public static void saveCompletedTask(String taskID, String codeID, String date, String questionId, String eventId) {
		SQLiteStatement stmt = null;
		try {
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_COMPLETED);
			stmt.bindString(1, taskID);
			stmt.bindString(2, codeID);
			stmt.bindString(3, date);
			stmt.bindString(4, questionId);
			stmt.bindString(5, eventId);
			stmt.bindNull(6);
			stmt.execute();
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	/**
	 * Insert the completed tasks in DB from server
	 * 
	 * @param result
	 * @param eventId
	 */
	public static void insertCompletedTask(JSONArray result, String eventId) {
		JSONObject obj = null;
		Cursor cur = null;
		SQLiteStatement stmt = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			if (result != null && result.length() > 0) {
				// Compiled once and rebound for each row. The statement is created only when the
				// array has rows, so an empty or null array writes nothing.
				stmt = db.compileStatement(INSERT_COMPLETED);
				for (int i = 0; i < result.length(); i++) {
					obj = result.optJSONObject(i);
					// A row with status "D" removes every completion of that task in this event
					// instead of inserting one.
					if (obj.optString("status").equalsIgnoreCase("D")) {
						db.delete("gmfn_completed_tasks", "fk_event_id=? AND fk_gmfn_task_id=?",
								new String[]{eventId, obj.optString("task")});
					} else {
						stmt.bindString(1, obj.optString("task"));
						stmt.bindString(2, obj.optString("code"));
						stmt.bindString(3, obj.optString("completedOn"));
						// Server rows without question_id default to "0", which keeps them in the
						// standalone completed list.
						stmt.bindString(4, obj.optString("question_id", "0"));
						stmt.bindString(5, eventId);
						stmt.bindString(6, obj.optString("modified"));
						stmt.execute();
						// Clears the bound values so the next row starts from a blank statement.
						stmt.clearBindings();
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, cur);
		}
	}

	/**
	 * Each array element is a task id to flag as popular. A JSONException on one element is
	 * printed and that element is skipped, so the rest still get flagged. This only sets flags, so
	 * replacing the popular set needs resetPopularWithZero first.
	 */
	static void updatePopular(JSONArray jsonArray) {
		SQLiteStatement stmt = null;
		if (null != jsonArray && jsonArray.length() != 0) {
			try {
				stmt = DatabaseUtil.getDatabaseInstance().compileStatement(UPDATE_POPULAR);
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						stmt.bindString(1, jsonArray.getString(i));
						stmt.execute();
						stmt.clearBindings();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			} finally {
				DatabaseUtil.closeResource(stmt, null);
			}
		}
	}

	/**
	 * Clears the popular flag of every task in the current event.
	 */
	public static void resetPopularWithZero() {
		SQLiteStatement stmt = null;
		try {
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(UPDATE_POPULAR_ZERO);
			stmt.bindString(1, EventEdgeApplication.EVENT_ID);
			stmt.execute();
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	/**
	 * Get the Cursor Loader of Earn Point Screen
	 */
	public static SQLiteCursorLoader getEarnPointList(Context context, Bundle args) {
		// The trailing comma lets the chosen sort field follow as the last key. For SORT_BY_POINT
		// the result is "ORDER BY  featured DESC,order1, point_value DESC".
		String SORT_FIELD_NAME = "ORDER BY  featured DESC,order1,";
		StringBuffer buffer = new StringBuffer();
		StringBuffer bufferQuery = new StringBuffer();
		// "%%" matches any non-null name, so leaving out searchText lists everything. An entry of
		// "quiz" becomes "%quiz%", which is a substring match.
		String searchText = "%%";
		if (args != null) {
			if (args.containsKey("searchText")) {
				searchText = "%" + args.getString("searchText") + "%";
			}
			// Without sortFlag no ORDER BY is appended, and rows come back in whatever order
			// SQLite returns them.
			if (args.containsKey("sortFlag")) {
				final int SORT_BY = args.getInt("sortFlag");
				if (SORT_BY == SORT_BY_ON_TASKNAME) {
					buffer.append(SORT_FIELD_NAME).append(" task_name COLLATE NOCASE");
				} else if (SORT_BY == SORT_BY_POINT) {
					buffer.append(SORT_FIELD_NAME).append(" " + GamificationDAO.GMFN_POINT_VALUE + " DESC");
				} else {
					buffer.append(SORT_FIELD_NAME).append(" start_time DESC");
				}
			}
		}
		SQLiteCursorLoader loader;

		// Bundle.getLong yields 0 for a missing key, so only a positive arg_parent_id switches to
		// the subtasks of that group. That query ignores searchText.
		if (args != null && args.getLong("arg_parent_id") > 0L) {
			long groupID = args.getLong("arg_parent_id");
			loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
					GET_SUBTASK_POINT + buffer.toString(), new String[]{EventEdgeApplication.EVENT_ID, "" + groupID,
							ScheduleDAO.getEventCurrentTime(), ScheduleDAO.getEventCurrentTime()});
		}
		else {
			// The sort clause goes after the whole union, so it orders task and group rows
			// together by the aliases both SELECTs share.
			bufferQuery.append(GET_EARN_POINT_Part1).append(GET_EARN_POINT_Part2).append(GET_EARN_POINT_Part3)
					.append(buffer);
			// Ten values in text order: Part1 takes the event, pattern, time and time; Part3's
			// subquery takes time and time; Part3's outer WHERE takes the event, pattern, time and
			// time.
			loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), bufferQuery.toString(),
					new String[]{EventEdgeApplication.EVENT_ID, searchText, ScheduleDAO.getEventCurrentTime(),
							ScheduleDAO.getEventCurrentTime(), ScheduleDAO.getEventCurrentTime(),
							ScheduleDAO.getEventCurrentTime(), EventEdgeApplication.EVENT_ID, searchText,
							ScheduleDAO.getEventCurrentTime(), ScheduleDAO.getEventCurrentTime()});
		}

		return loader;
	}

	/**
	 * Get the Cursor Loader of Completed Point Screen
	 */
	public static SQLiteCursorLoader getCompletedList(Context context, Bundle args) {
		SQLiteCursorLoader loader;
		// A positive arg_parent_id selects one group's completed tasks. Otherwise the combined
		// completed and bonus list is used.
		if (args != null && args.getLong("arg_parent_id") > 0L) {
			long groupID = args.getLong("arg_parent_id");
			loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), SUB_COMPLETED_LIST,
					new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(groupID)});
		} else {
			// SELECT_COMPLETED has three placeholders, all filled with the current event id.
			loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), SELECT_COMPLETED,
					new String[]{EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID,
							EventEdgeApplication.EVENT_ID});
		}

		return loader;
	}

	/**
	 * Get Redeem type List
	 */
	public static List<HashMap<String, String>> getTypeList(int taskID) {
		// 3 is only the starting capacity; the list grows with the rows.
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>(3);

		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_REDEEM_TYPE, new String[]{"" + taskID});

			// Get if SnowShow Feature is available or not.
			int isSnowShowFeatureAvailable = EventSettings.getInt("snow_shoe_for_gamification",
					EventEdgeApplication.EVENT_ID);

			if (cursor.moveToFirst()) {

				do {
					HashMap<String, String> hmap = new HashMap<String, String>();
					hmap.put(GMFN_REDEEM_TYPE_ID, "" + cursor.getInt(cursor.getColumnIndex(GMFN_REDEEM_TYPE_ID)));
					hmap.put(GMFN_TYPE_NAME, cursor.getString(cursor.getColumnIndex(GMFN_TYPE_NAME)));
					hmap.put(GMFN_TYPE_DESCRIPTION,
							cursor.getString(cursor.getColumnIndex(GMFN_TYPE_DESCRIPTION)));

					// Redeem type 3 is only offered when the SnowShoe feature is enabled.
					if (isSnowShowFeatureAvailable == 0) {
						if (String.valueOf(cursor.getInt(cursor.getColumnIndex(GMFN_REDEEM_TYPE_ID)))
								.equalsIgnoreCase("3")) {
							// Inside a do-while, continue jumps to the moveToNext() condition, so
							// the cursor still advances and only this row is left out.
							continue;
						}
					}
					list.add(hmap);
				} while (cursor.moveToNext());

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	/**
	 * To get the Point value List
	 */
	public static HashMap<String, String> getPointValueList(String redeemTypeid, String qrValue, int taskID) {
		HashMap<String, String> hmap = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// A null qrValue throws inside the try, lands in the catch, and yields null.
			cursor = db.rawQuery(GET_REDEEM_VALUE,
					new String[]{qrValue.toUpperCase(), "" + taskID, redeemTypeid});
			if (cursor.moveToFirst()) {
				hmap.put(GMFN_REDEEM_CODE_ID, "" + cursor.getInt(cursor.getColumnIndex(GMFN_REDEEM_CODE_ID)));
				hmap.put(GMFN_POINT_VALUE, cursor.getString(cursor.getColumnIndex(GMFN_POINT_VALUE)));
			} else {
				// Returns null when no code matches; the finally block still closes the cursor.
				// Callers must handle null here, whereas getPointsByTask returns an empty map
				// instead.
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return hmap;
	}

	/**
	 * Get the point value for the selected Redeem ID
	 */
	public static HashMap<String, Integer> getPointsByTask(String redeemTypeId, String taskID, String redeemValue) {
		// On no match or on error the map stays empty, so callers test for keys rather than null.
		// Values come back as Integer.
		HashMap<String, Integer> map = new HashMap<String, Integer>(2);
		Cursor cur = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String[] params = {redeemTypeId, taskID, redeemValue};
			cur = db.rawQuery(GET_POINTS, params);
			if (cur.moveToFirst()) {
				map.put(GMFN_REDEEM_CODE_ID, cur.getInt(cur.getColumnIndex(GMFN_REDEEM_CODE_ID)));
				map.put(GMFN_POINT_VALUE, cur.getInt(cur.getColumnIndex(GMFN_POINT_VALUE)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cur);
		}
		return map;
	}

	/**
	 * Delete all completed tasks of the given event.
	 * 
	 * @param eventId
	 */
	public static void clearCompletedTask(String eventId) {
		// Removes every completed task row of the event, including rows saved locally.
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.delete("gmfn_completed_tasks", "fk_event_id=?",
					new String[]{eventId});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Delete all bonus points of the given event.
	 * 
	 * @param eventId
	 */
	public static void clearBonuses(String eventId) {
		// Removes every bonus log row of the event. Bonus rule redemptions live in another table
		// and are kept.
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.delete("gmfn_bonus_redeem_log", "fk_event_id=?",
					new String[]{eventId});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Insert bonus points in DB from server
	 * 
	 * @param bonusPoints
	 * @param eventId
	 */
	public static void insertBonusPoints(JSONArray bonusPoints, String eventId) {
		if (null != bonusPoints && bonusPoints.length() > 0) {
			SQLiteStatement stmt = null;
			Cursor cur = null;
			try {
				// fk_event_id is taken from each JSON row, as are all the other bound values.
				stmt = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_BONUS);
				JSONObject obj;
				for (int i = 0; i < bonusPoints.length(); i++) {
					try {
						obj = bonusPoints.optJSONObject(i);
						stmt.bindString(1, obj.optString("gmfn_log_id"));
						stmt.bindString(2, obj.optString("fk_event_id"));
						stmt.bindString(3, obj.optString("point_value"));
						stmt.bindString(4, obj.optString("remark"));
						stmt.bindString(5, obj.optString("modified"));
						stmt.bindString(6, obj.optString("status"));
						stmt.execute();
					} catch (Exception e) {
					}
					// Runs even after a failed row, so stale values never carry over to the next
					// row.
					stmt.clearBindings();
				}
			} catch (DbException e) {
				e.printStackTrace();
			} finally {
				DatabaseUtil.closeResource(stmt, cur);
			}

		}
	}

	/**
	 * Insert bonus rule points in DB from server
	 * 
	 * @param bonusRulePoints
	 * @param eventId
	 */
	public static void insertBonusRulePoints(JSONArray bonusRulePoints, String eventId) {
		if (null != bonusRulePoints && bonusRulePoints.length() > 0) {
			SQLiteStatement stmt = null;
			Cursor cur = null;
			try {
				stmt = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_BONUS_RULES);
				JSONObject obj;
				for (int i = 0; i < bonusRulePoints.length(); i++) {
					try {
						obj = bonusRulePoints.optJSONObject(i);
						// Server rows carry no uid, so they cannot be matched by updateBonusRuleId
						// or deleteBonusRuleId.
						stmt.bindString(1, obj.optString("bonus_rule_redeem_log_id"));
						stmt.bindString(2, obj.optString("fk_event_id"));
						stmt.bindString(3, obj.optString("fk_bonus_rule_id"));
						// The completed column is filled from the server's "completedOn" field.
						stmt.bindString(4, obj.optString("completedOn"));
						stmt.bindString(5, obj.optString("modified"));
						stmt.bindString(6, obj.optString("status"));
						stmt.bindString(7, obj.optString("fk_profile_id"));
						stmt.execute();
					} catch (Exception e) {
					}
					stmt.clearBindings();
				}
			} catch (DbException e) {
				e.printStackTrace();
			} finally {
				DatabaseUtil.closeResource(stmt, cur);
			}

		}
	}

	/**
	 * Insert bonus rule points in DB from local
	 * 
	 * @param bonusRuleId
	 * @param time
	 * @param uid
	 */
	public static void insertBonusRulePoint(String bonusRuleId, String time, String uid) {
		SQLiteStatement stmt = null;
		Cursor cur = null;
		try {
			// The uid serves as the row id until updateBonusRuleId swaps in another id. The same
			// time value fills both completed and modified. Status "A" makes the row count toward
			// earned_count in GET_BONUS_RULE_DETAIL.
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_BONUS_RULE);
			try {
				stmt.bindString(1, uid);
				stmt.bindString(2, EventEdgeApplication.EVENT_ID);
				stmt.bindString(3, bonusRuleId);
				stmt.bindString(4, time);
				stmt.bindString(5, time);
				stmt.bindString(6, "A");
				stmt.bindString(7, EventEdgeApplication.PROFILE_ID);
				stmt.bindString(8, uid);
				stmt.execute();
			} catch (Exception e) {
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, cur);
		}

	}

	/**
	 * Return list of Bonus Points which user has achieved based on specific rule.
	 * 
	 * @param bonusRule
	 * @param attribute
	 * @param bonusList
	 *            This can be earned in multiple iterations.
	 */
	public static ArrayList<CroutonUtil.BonusRule> getEarnedBonusByRule(int bonusRule, String attribute, CroutonUtil.RuleMatch match,
			ArrayList<CroutonUtil.BonusRule> bonusList) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// The five values follow the placeholder order in GET_BONUS_RULE_DETAIL: event,
			// profile, event, master rule id, event.
			cursor = db.rawQuery(GET_BONUS_RULE_DETAIL, new String[]{EventEdgeApplication.EVENT_ID,
					EventEdgeApplication.PROFILE_ID, EventEdgeApplication.EVENT_ID, String.valueOf(bonusRule),
					EventEdgeApplication.EVENT_ID});

			if (cursor.moveToFirst()) {
				// A null list is created sized to the rows. A list passed in is appended to, so
				// results can build up across several calls.
				if (bonusList == null) {
					bonusList = new ArrayList<CroutonUtil.BonusRule>(cursor.getCount());
				}
				boolean isAdded;
				cursor.moveToFirst();
				// With no attribute given, every rule still under its limit qualifies.
				final boolean CHECK_ATTRIBUTE = !TextUtils.isEmpty(attribute);

				final int COLUMN_ATTRIBUTE = cursor.getColumnIndex("attribute");
				final int COLUMN_MAX_COUNT = cursor.getColumnIndex("max_limit");
				final int COLUMN_EARNED_COUNT = cursor.getColumnIndex("earned_count");
				final int COLUMN_ID = cursor.getColumnIndex("bonus_rule_id");
				final int COLUMN_POINT = cursor.getColumnIndex("point_value");
				final int COLUMN_MIN_COUNT = cursor.getColumnIndex("min_limit");
				final int COLUMN_COUNT = cursor.getColumnIndex("count");
				final int COLUMN_MASTER_RULE_ID = cursor
						.getColumnIndex("fk_rule_master_id");

				do {
					isAdded = false;
					final int maxCount = cursor.getInt(COLUMN_MAX_COUNT);

					int earnedCount = cursor.getInt(COLUMN_EARNED_COUNT);

					final int minCount = cursor.getInt(COLUMN_MIN_COUNT);

					final int masterCount = cursor.getInt(COLUMN_COUNT);

					// Rules with a minimum count are tracked by the master rule counter.
					if (minCount > 0) {
						earnedCount = masterCount;
					}

					// A max_limit of -1 means no limit. With max 3 and 2 earned, 3-2=1>0 and the
					// rule can qualify; with 3 earned it cannot.
					if (maxCount == -1
							|| (maxCount - earnedCount) > 0) {
						if (CHECK_ATTRIBUTE) {
							final String BONUS_ATTRIBUTE = cursor.getString(COLUMN_ATTRIBUTE);

							// A rule with an empty attribute accepts any attribute.
							if (!TextUtils.isEmpty(BONUS_ATTRIBUTE)) {
								// Contains matching looks for the rule's words as a run inside the
								// input; any other match mode needs the two strings to be equal.
								final boolean DIRECT_USE_ATTR = match == CroutonUtil.RuleMatch.Contains;
								if (DIRECT_USE_ATTR) {
									if (attributeMatch(attribute, BONUS_ATTRIBUTE)) {
										isAdded = true;
									}
								} else {
									if (BONUS_ATTRIBUTE.equals(attribute)) {
										isAdded = true;
									}
								}
							} else {
								isAdded = true;
							}
						} else {
							isAdded = true;
						}
					}

					if (isAdded) {
						CroutonUtil.BonusRule rule = new CroutonUtil.BonusRule();
						rule.id = cursor.getString(COLUMN_ID);
						rule.masterRuleId = cursor.getInt(COLUMN_MASTER_RULE_ID);
						// A rule below its minimum is kept with 0 points. With min 5 and counter
						// 3, 3+1=4<5 gives 0; with counter 4, 5 is not below 5, so it earns its
						// full points.
						if (minCount != 0 && (masterCount + 1) < minCount) {
							rule.point = 0;
						} else {
							rule.point = cursor.getInt(COLUMN_POINT);
						}

						// With both a minimum and a finite maximum, the rule is added only if the
						// next count stays within the maximum. With max 5 and counter 5, 6>5 skips
						// it.
						if (minCount > 0 && maxCount != -1) {
							if ((masterCount + 1) <= maxCount) {
								bonusList.add(rule);
							}
						} else {
							bonusList.add(rule);
						}
						// For master rule 9, the loop stops at the first added rule. Rows are
						// ordered by min_limit, so that is the qualifying rule with the lowest
						// minimum. The size check also counts entries already in a list passed in.
						if (bonusRule == 9 && bonusList.size() == 1) {
							break;
						}
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}

		return bonusList;
	}

	/**
	 * Check if attribute matches any of the input attributes
	 * 
	 * @param inputString
	 * @param expectedString
	 * @return
	 */
	private static boolean attributeMatch(String inputString, String expectedString) {
		// Returns true when the words of expectedString appear as a consecutive run in
		// inputString, ignoring case. Before splitting on spaces, newlines become spaces and the
		// listed punctuation is removed. For "Great talk, thanks!" the words are [great, talk,
		// thanks], so the expected string "talk thanks" matches.
		boolean accept = false;
		String allWords[] = inputString.replaceAll("\n", " ").replaceAll("[.!,'\";:]", "").toLowerCase()
				.split(" ");
		List<String> list = Arrays.asList(allWords);
		String keys[] = expectedString.trim().split(" ");
		int j = 0;
		for (int i = 0; i < list.size(); i++) {
			if (j < keys.length) {
				if (list.get(i).trim().equalsIgnoreCase(keys[j])) {
					j++;
					if (j == keys.length) {
						accept = true;
					}
				} else if (j != 0) {
					// On a mismatch after a partial run, the same word is tried again as the start
					// of a new run. For input "a a b" and keys "a b": the second "a" breaks the
					// run, is retried with j=0, and then "b" completes the match.
					i--;
					j = 0;
				}
			}
		}
		return accept;
	}

	/**
	 * Finds the locally inserted redemption by uid and replaces its bonus_rule_redeem_log_id with
	 * the given value.
	 */
	public static void updateBonusRuleId(String uid, String bonusRuleId) {
		SQLiteStatement st = null;
		try {

			st = DatabaseUtil.getDatabaseInstance().compileStatement(UPDATE_BONUS_RULE_LOG_ID);
			st.bindString(1, bonusRuleId);
			st.bindString(2, uid);
			st.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(st, null);
		}
	}

	/**
	 * Removes the locally inserted redemption that has this uid.
	 */
	public static void deleteBonusRuleId(String uid) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.delete("gmfn_bonus_rule_redeem_log",
					"uid=?", new String[]{uid});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static GamificationVO getGamificationVO(String id) {
		GamificationVO result = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// Both placeholders of GET_DETAIL take the same task id.
			cursor = db.rawQuery(GET_DETAIL, new String[]{id,id});
			if (cursor.moveToFirst()) {
				
				result = new GamificationVO();
				// Columns are read by position, so the SELECT order in GET_DETAIL (id, name,
				// description, image, start, end, featured, point_value, is_completed,
				// complete_time) must not change.
				result.setGmfn_task_id(cursor.getInt(0));
				result.setTask_name(cursor.getString(1));
				result.setTask_description(cursor.getString(2));
				result.setImage(cursor.getString(3));
				result.setStart_time(cursor.getString(4));
				result.setEnd_time(cursor.getString(5));
				result.setFeatured(cursor.getString(6));
				result.setPoint_value(cursor.getString(7));
				// is_completed arrives as "1" or "0" and is turned into the fromCompleted flag.
				result.setFromCompleted(CommonUtil.toBoolean(cursor.getString(8)));
				result.setCompletedOn(cursor.getString(9));
				

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Closes the cursor after both the success and the exception path. result stays null when
		// the task id has no row.
		DatabaseUtil.closeResource(null, cursor);
		return result;

	}

	/**
	 * Save the bonus rule master counters received from server, keeping the higher of the local and server count.
	 * 
	 * @param bonusRuleMasterCount
	 */
	public static void saveBonusRuleMasterCount(JSONArray bonusRuleMasterCount) {
		SQLiteStatement stmt = null;
		JSONObject obj;
		int currentCount, serverCount;
		try {
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(
					INSERT_BONUS_RULE_MASTER_COUNT);
			for (int i = 0; i < bonusRuleMasterCount.length(); i++) {
				obj = bonusRuleMasterCount.optJSONObject(i);
				if (obj != null) {
					// The local counter is looked up by master rule id alone, without the event.
					currentCount = getMasterRuleCount(obj
							.optString("fk_bonus_rule_master_id"));
					serverCount = obj.optInt("count");
					// A server count of 0 resets the counter instead of keeping the local value.
					// Local 4 with server 2 stores 4; local 4 with server 0 stores 0.
					if (serverCount == 0) {
						currentCount = 0;
					}
					stmt.bindString(1, obj.optString("count_id"));
					stmt.bindString(2, obj.optString("fk_event_id"));
					stmt.bindString(3,
							obj.optString("fk_bonus_rule_master_id"));
					// Stores the higher of the two counts, so an ordinary sync never lowers a
					// count that was raised locally.
					stmt.bindLong(4, Math.max(currentCount, serverCount));
					stmt.bindString(5, obj.optString("modified"));
					stmt.bindString(6, obj.optString("status"));

					stmt.execute();
					stmt.clearBindings();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}

	}

	/**
	 * Return the stored counter of the given master rule, 0 if none.
	 * 
	 * @param masterRuleId
	 */
	private static int getMasterRuleCount(String masterRuleId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// Stays 0 when no counter row exists or the query fails.
		int currentCount = 0;
		try {
			db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery("SELECT count FROM gmfn_bonus_rule_master_count WHERE fk_bonus_rule_master_id=?",
					new String[]{String.valueOf(masterRuleId)});
			if (cursor.moveToFirst()) {
				currentCount = cursor.getInt(0);
				System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~>Current Count:" + cursor.getInt(0));
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return currentCount;
	}

	/**
	 * Increase the counter of the given master rule, creating it with 1 if it does not exist.
	 * 
	 * @param masterRuleId
	 * @param eventId
	 */
	public static void increaseMasterConsumeCount(String masterRuleId, String eventId) {
		SQLiteStatement st = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			Cursor cursor = db.rawQuery(
					"SELECT count FROM gmfn_bonus_rule_master_count WHERE fk_bonus_rule_master_id=? AND fk_event_id=?",
					new String[]{masterRuleId,eventId});
			// An existing counter is incremented in SQL. Otherwise a new row starts at 1, with a
			// NULL id, the empty-date constant as modified, and status "A".
			if (cursor.moveToFirst()) {
				st = db.compileStatement(INCREASE_MASTER_RULE_COUNTER);
				st.bindString(1, String.valueOf(masterRuleId));
				st.bindString(2, eventId);
				st.execute();
				// Prints the value read before the increment.
				System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~>Increased Count:" + cursor.getInt(0));
			} else {
				st = db.compileStatement(INSERT_BONUS_RULE_MASTER_COUNT);
				st.bindNull(1);
				st.bindString(2, EventEdgeApplication.EVENT_ID);
				st.bindString(3, masterRuleId);
				st.bindString(4, "1");
				st.bindString(5, Constants.EMPTY_DATE_STR);
				st.bindString(6, "A");
				st.execute();
			}
			// Closed here because the finally block only passes the statement to closeResource.
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(st, null);
		}

	}

	/**
	 * Raise the counter of the given master rule to the server count when the server count is higher.
	 * 
	 * @param masterRuleId
	 * @param serverCount
	 * @param eventId
	 */
	public static void updateMasterConsumeCount(String masterRuleId, int serverCount, String eventId) {
		SQLiteStatement st = null;
		int currentCount;
		Cursor cursor = null;
		System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~>Server Count:" + serverCount);
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			currentCount = getMasterRuleCount(String.valueOf(masterRuleId));
			// Only a higher server count triggers an update. Local 3 with server 5 becomes 5; with
			// server 2 nothing is written, and UPDATE_MASTER_RULE_COUNTER's MAX also keeps the
			// counter from dropping.
			if (serverCount > currentCount) {
				st = db.compileStatement(UPDATE_MASTER_RULE_COUNTER);
				st.bindString(1, String.valueOf(serverCount));
				st.bindString(2, masterRuleId);
				st.bindString(3, eventId);
				st.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(st, cursor);
		}
	}
}
