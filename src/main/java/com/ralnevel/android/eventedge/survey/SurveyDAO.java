/*
 * Reads and writes survey data in the local SQLite database: survey lists, survey details,
 * questions with their answer options, and completion records. List queries are assembled from
 * shared SQL fragments, and each fragment with ? placeholders is matched by values appended in the
 * same order. Most queries limit surveys to the current event, an active status and a time window
 * checked against ScheduleDAO.getEventCurrentTime(). A survey either stands alone or is linked to
 * an agenda item, speaker or exhibitor through event_survey_connection, and a response points at
 * that link by its connection_id, which getConnectionSurveyID looks up when a response is stored.
 * Loader methods pass their SQL to SQLiteCursorLoader; the other methods query through
 * DatabaseUtil and close their own cursors.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyDAO {

	/**
	 * Joins the per-module SELECTs; it is appended only when the buffer already holds a part, so
	 * it never leads or trails the query.
	 */
	private static final String UNION_ALL = " UNION ALL ";

	/**
	 * Lists stand-alone surveys: any survey with an active row in event_survey_connection is
	 * excluded. Placeholders in order are event id, feature id and current time. is_attended is 1
	 * when a moduleType 0 response exists. A survey with both start_time and end_time NULL has no
	 * window; otherwise the current time must fall between them. Newest created first.
	 */
	private static final String GET_EVENT_SURVEY = "SELECT survey_id as _id,survey_title,survey_description,start_time,end_time,created, event_survey_responses.completed_on as modified, survey_response_id IS NOT NULL AS is_attended "
			+ " FROM event_survey_masters "
			+ "LEFT JOIN event_survey_responses ON survey_id = fk_survey_id AND event_survey_responses.moduleType = 0 "
			+ "WHERE event_survey_masters.fk_event_id=?"
			+ " AND event_survey_masters.fk_feature_id = ?"
			+ " AND event_survey_masters.status = 'A' "
			+ " AND _id NOT IN (SELECT fk_survey_id FROM event_survey_connection esc WHERE esc.status = 'A') "
			+ " AND show_in_section = 'Y'"
			+ " AND ((datetime(start_time) IS NULL AND datetime(end_time) IS NULL) "
			+ " OR datetime(?) BETWEEN datetime(start_time) AND datetime(end_time)) ORDER BY created DESC";

	public static SQLiteCursorLoader getEventSurvey(Context context,
			Bundle args) {
		SQLiteCursorLoader sQLiteCursorLoader = null;
		try {
			// Feature id 12 is used unless the bundle supplies "extra_feature_id".
			int featureId = 12;
			if (args != null && args.containsKey("extra_feature_id")) {
				featureId = args.getInt("extra_feature_id");
			}
			// Argument order must match the three placeholders of GET_EVENT_SURVEY: event id,
			// feature id as text, current event time.
			sQLiteCursorLoader = new SQLiteCursorLoader(context,
					DatabaseUtil.getmOpenHelper(), GET_EVENT_SURVEY,
					new String[] { EventEdgeApplication.EVENT_ID,
							featureId + "",ScheduleDAO.getEventCurrentTime()});
		} catch (Exception e) {
			// On any exception the method returns null, so callers must handle a missing loader.
			e.printStackTrace();
		}
		return sQLiteCursorLoader;
	}

	public static final int SORT_BY_ON_MY_SCHEDULE = 0;
	public static final int SORT_BY_CATEGORY = 1;

	/**
	 * Put in place of a NULL group_by by GET_ORDER_BY_CATEGORY, so surveys without a category
	 * share one sort key instead of sorting as NULLs.
	 */
	public static final String EMPTY_CATEGORY = "ZZ!@";
	public static final String EMPTY_CATEGORY_LABLE = "Other";

	/**
	 * Attaches a survey's "other category" for the same feature; both joins are LEFT, so a survey
	 * without a category stays in the result with a NULL category_name.
	 */
	private static final String JOIN_OTHER_CATEGORY = " LEFT JOIN "
			+ "event_other_category_connection AS EOC ON EOC.row_id = survey_id AND EOC.fk_feature_id=event_survey_masters.fk_feature_id AND EOC.status = 'A' "
			+ "LEFT JOIN event_other_categories "
			+ " ON (fk_other_category_id = other_category_id AND event_other_categories.status = 'A') ";

	/**
	 * An inner join, so only surveys linked to a module appear. moduleId and id are the columns
	 * selected by the GET_MY_SURVEY_BY_CATEGORY_* fragment, so this join must be used together
	 * with one of them.
	 */
	private static final String JOIN_SURVEY_CONNECTION = "JOIN event_survey_connection AS EC "
			+ "ON EC.fk_survey_id = survey_id AND EC.fk_feature_id = moduleId AND EC.row_id = id ";
	/**
	 * Matches responses by the connection row, so a survey linked to two modules carries a
	 * separate response state for each link.
	 */
	private static final String JOIN_SURVEY_RESPONSES = "LEFT JOIN event_survey_responses AS ER "
			+ "ON ER.fk_survey_id = survey_id AND fk_module_survey_id = EC.connection_id ";

	private static final String FROM_SURVEY_MASTER = "FROM event_survey_masters ";

	/**
	 * group_by in the schedule query is derived from whether this join finds a t_my_schedule row
	 * for the agenda.
	 */
	private static final String JOIN_MY_SCHEDULE = "LEFT JOIN t_my_schedule "
			+ "ON event_agendas.agenda_id = t_my_schedule.fk_agenda_id ";
	/**
	 * Restricts linked agendas to the same event and active status; a LEFT JOIN, so a non-matching
	 * agenda gives NULL columns rather than dropping the row.
	 */
	private static final String JOIN_AGENDA = "LEFT JOIN event_agendas "
			+ "ON EC.row_id = agenda_id AND event_agendas.fk_event_id = event_survey_masters.fk_event_id AND event_agendas.status = 'A' ";
	private static final String JOIN_SPEAKERS = "LEFT JOIN event_people ON EC.row_id = person_id AND event_people.fk_event_id  = event_survey_masters.fk_event_id AND event_people.status = 'A' ";
	private static final String JOIN_EXHIBITOR = "LEFT JOIN event_exhibitors "
			+ "ON EC.row_id = exhibitor_id AND event_exhibitors.fk_event_id = event_survey_masters.fk_event_id AND event_exhibitors.status = 'A' ";

	/**
	 * Takes three placeholders in this order: event id, feature id, current time. Each UNION part
	 * that uses it must append those three values again.
	 */
	private static final String GET_MY_SURVEY_WHERE = "WHERE event_survey_masters.fk_event_id=?"
			+ " AND event_survey_masters.fk_feature_id=?"
			+ " AND event_survey_masters.status = 'A'"
			+ " AND show_in_section = 'Y' "
			+ " AND ((datetime(event_survey_masters.start_time) IS NULL AND datetime(event_survey_masters.end_time) IS NULL) "
			+ " OR datetime(?)"
			+ " BETWEEN datetime(event_survey_masters.start_time)"
			+ " AND datetime(event_survey_masters.end_time)) ";
	/**
	 * Takes two placeholders, both filled with the same %text% pattern, matching either the module
	 * subtitle or the survey title.
	 */
	private static final String GET_MY_SURVEY_WHERE_SEARCH = " AND "
			+ " (subtitle LIKE ? OR survey_title LIKE ?)  ";
	/**
	 * group_by is 1 for agendas on the user's schedule and 0 otherwise, so DESC lists scheduled
	 * items first, then titles case-insensitively.
	 */
	private static final String GET_ORDER_BY_MY_SCHEDULE = "ORDER BY group_by COLLATE nocase DESC, survey_title COLLATE nocase";
	/**
	 * Example: a survey with category "Food" sorts by "Food"; one with no category sorts by
	 * EMPTY_CATEGORY; ties are broken by title, ignoring case.
	 */
	private static final String GET_ORDER_BY_CATEGORY = "ORDER BY CASE WHEN group_by IS NULL THEN '"
			+ EMPTY_CATEGORY
			+ "' ELSE group_by END COLLATE nocase, survey_title COLLATE nocase";
	/**
	 * Ends with ", " because a module fragment such as GET_MY_SURVEY_BY_CATEGORY_AGENDA must
	 * follow to supply moduleId, id and subtitle.
	 */
	private static final String GET_MY_SURVEY_BY_MY_SCHEDULE = "SELECT survey_id AS _id"
			+ ", survey_title"
			+ ", survey_response_id IS NOT NULL AS is_attended"
			+ ", survey_response_id"
			+ ", t_my_schedule.fk_agenda_id IS NOT NULL AS group_by"
			+ ", ";

	/**
	 * Appended directly after GET_MY_SURVEY_WHERE, so it extends that WHERE clause; it needs the
	 * app_user LEFT JOIN added earlier in the same part. An agenda passes if it has an app_user
	 * row or is_private is 0.
	 */
	private static final String JOIN_AGENDA_PRIVATE = " AND (app_user.connection_id IS NOT NULL OR is_private = 0)";

	private static final String GET_MY_SURVEY_BY_CATEGORY = "SELECT survey_id AS _id"
			+ ", survey_title"
			+ ", survey_response_id IS NOT NULL AS is_attended"
			+ ", survey_response_id"
			+ ", category_name AS group_by"
			+ ", ";
	/**
	 * The literals 1, 4 and 8 in these fragments are the same ids tested with
	 * CommonsDAO.hasFeature, and JOIN_SURVEY_CONNECTION compares them with EC.fk_feature_id.
	 */
	private static final String GET_MY_SURVEY_BY_CATEGORY_AGENDA = "1 AS moduleId, agenda_id AS id, agenda_title AS subtitle ";
	private static final String GET_MY_SURVEY_BY_CATEGORY_SPEAKER = "4 AS moduleId, person_id AS id, first_name || ' ' || last_name AS subtitle ";
	private static final String GET_MY_SURVEY_BY_CATEGORY_EXHIBITOR = "8 AS moduleId, exhibitor_id AS id, exhibitor_name AS subtitle ";

	/**
	 * Counts the rows of the category-mode union used by getMySurvey, without search text. Each
	 * enabled module adds one SELECT part and three arguments.
	 */
	public static int getMySurveyCount() {
		int mySurveyCount = 0;
		int featureId = 12;
		StringBuffer bfr = new StringBuffer();
		ArrayList<String> vectorArgs = new ArrayList<String>();
		String currentTime = ScheduleDAO.getEventCurrentTime();
		if (CommonsDAO.hasFeature(1)) {
			// event-agenda
			bfr.append(GET_MY_SURVEY_BY_CATEGORY);
			bfr.append(GET_MY_SURVEY_BY_CATEGORY_AGENDA);
			bfr.append(FROM_SURVEY_MASTER);
			bfr.append(JOIN_SURVEY_CONNECTION);
			bfr.append(JOIN_AGENDA);
			bfr.append(" LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 ");
			bfr.append(" ");
			bfr.append(JOIN_OTHER_CATEGORY);
			bfr.append(JOIN_SURVEY_RESPONSES);
			bfr.append(GET_MY_SURVEY_WHERE);
			bfr.append(JOIN_AGENDA_PRIVATE);
			vectorArgs.add(EventEdgeApplication.EVENT_ID);
			vectorArgs.add(featureId + "");
			vectorArgs.add(currentTime);

		}
		if (CommonsDAO.hasFeature(4)) {
			// event-speaker

			if (bfr.length() > 0) {
				bfr.append(UNION_ALL);
			}

			bfr.append(GET_MY_SURVEY_BY_CATEGORY);
			bfr.append(GET_MY_SURVEY_BY_CATEGORY_SPEAKER);
			bfr.append(FROM_SURVEY_MASTER);
			bfr.append(JOIN_SURVEY_CONNECTION);
			bfr.append(JOIN_SPEAKERS);
			bfr.append(JOIN_OTHER_CATEGORY);
			bfr.append(JOIN_SURVEY_RESPONSES);
			bfr.append(GET_MY_SURVEY_WHERE);
			vectorArgs.add(EventEdgeApplication.EVENT_ID);
			vectorArgs.add(featureId + "");
			vectorArgs.add(currentTime);
		}
		if (CommonsDAO.hasFeature(8)) {
			// event-exhibitor
			if (bfr.length() > 0) {
				bfr.append(UNION_ALL);
			}

			bfr.append(GET_MY_SURVEY_BY_CATEGORY);
			bfr.append(GET_MY_SURVEY_BY_CATEGORY_EXHIBITOR);
			bfr.append(FROM_SURVEY_MASTER);
			bfr.append(JOIN_SURVEY_CONNECTION);
			bfr.append(JOIN_EXHIBITOR);
			bfr.append(JOIN_OTHER_CATEGORY);
			bfr.append(JOIN_SURVEY_RESPONSES);
			bfr.append(GET_MY_SURVEY_WHERE);
			vectorArgs.add(EventEdgeApplication.EVENT_ID);
			vectorArgs.add(featureId + "");
			vectorArgs.add(currentTime);
		}

		// Example: with agenda and exhibitor enabled, the query has two parts, one UNION ALL and
		// six arguments (event, feature, time, then the same three again). With no module enabled
		// the buffer stays empty and 0 is returned without querying.
		if (bfr.length() > 0) {
			bfr.insert(0, "SELECT COUNT(*) FROM (").append(")");
			final String[] selectionArgs = new String[vectorArgs.size()];
			for (int i = 0; i < vectorArgs.size(); i++) {
				selectionArgs[i] = vectorArgs.get(i);
			}
			SQLiteDatabase db;
			try {
				db = DatabaseUtil.getDatabaseInstance();
				// COUNT(*) always yields one row, so a successful query sets mySurveyCount.
				Cursor cursor = db.rawQuery(bfr.toString(), selectionArgs);
				if (cursor != null && cursor.moveToFirst()) {
					mySurveyCount = cursor.getInt(0);
				}
				// Passing null tells DatabaseUtil that only the cursor is to be closed here.
				DatabaseUtil.closeResource(null, cursor);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		return mySurveyCount;
	}

	/**
	 * Builds a loader in one of two modes chosen by the bundle's "sortFlag": the category union
	 * across agenda, speaker and exhibitor surveys, or an agenda-only list grouped by the user's
	 * schedule. The bundle may also carry "searchText" and "extra_feature_id".
	 */
	public static SQLiteCursorLoader getMySurvey(Context context,
			Bundle bundle) {
		SQLiteCursorLoader sqLiteCursorLoader = null;
		try {
			String SEARCH_TEXT = null;
			int SORT_FLAG = SORT_BY_ON_MY_SCHEDULE;
			int featureId = 12;
			if (bundle != null) {
				if (bundle.containsKey("searchText")) {
					// Wraps the text for a LIKE substring match; "wine" becomes "%wine%".
					SEARCH_TEXT = "%" + bundle.getString("searchText") + "%";
				}
				if (bundle.containsKey("sortFlag")) {
					SORT_FLAG = bundle.getInt("sortFlag");
				}
				if (bundle != null
						&& bundle.containsKey("extra_feature_id")) {
					featureId = bundle.getInt("extra_feature_id");
				}
			}
			StringBuffer bfr = new StringBuffer();
			ArrayList<String> vectorArgs = new ArrayList<String>();
			String currentTime = ScheduleDAO.getEventCurrentTime();
			// Any sortFlag other than SORT_BY_CATEGORY falls through to the schedule mode.
			if (SORT_FLAG == SORT_BY_CATEGORY) {
				if (CommonsDAO.hasFeature(1)) {
					bfr.append(GET_MY_SURVEY_BY_CATEGORY);
					bfr.append(GET_MY_SURVEY_BY_CATEGORY_AGENDA);
					bfr.append(FROM_SURVEY_MASTER);
					bfr.append(JOIN_SURVEY_CONNECTION);
					bfr.append(JOIN_AGENDA);
					bfr.append(" LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 ");
					bfr.append(" ");
					bfr.append(JOIN_OTHER_CATEGORY);
					bfr.append(JOIN_SURVEY_RESPONSES);
					bfr.append(GET_MY_SURVEY_WHERE);
					bfr.append(JOIN_AGENDA_PRIVATE);
					vectorArgs.add(EventEdgeApplication.EVENT_ID);
					vectorArgs.add(featureId + "");
					vectorArgs.add(currentTime);

				}
				if (CommonsDAO.hasFeature(4)) {
					if (bfr.length() > 0) {
						bfr.append(UNION_ALL);
					}
					bfr.append(GET_MY_SURVEY_BY_CATEGORY);
					bfr.append(GET_MY_SURVEY_BY_CATEGORY_SPEAKER);
					bfr.append(FROM_SURVEY_MASTER);
					bfr.append(JOIN_SURVEY_CONNECTION);
					bfr.append(JOIN_SPEAKERS);
					bfr.append(JOIN_OTHER_CATEGORY);
					bfr.append(JOIN_SURVEY_RESPONSES);
					bfr.append(GET_MY_SURVEY_WHERE);
					vectorArgs.add(EventEdgeApplication.EVENT_ID);
					vectorArgs.add(featureId + "");
					vectorArgs.add(currentTime);
				}
				if (CommonsDAO.hasFeature(8)) {
					if (bfr.length() > 0) {
						bfr.append(UNION_ALL);
					}
					bfr.append(GET_MY_SURVEY_BY_CATEGORY);
					bfr.append(GET_MY_SURVEY_BY_CATEGORY_EXHIBITOR);
					bfr.append(FROM_SURVEY_MASTER);
					bfr.append(JOIN_SURVEY_CONNECTION);
					bfr.append(JOIN_EXHIBITOR);
					bfr.append(JOIN_OTHER_CATEGORY);
					bfr.append(JOIN_SURVEY_RESPONSES);
					bfr.append(GET_MY_SURVEY_WHERE);
					vectorArgs.add(EventEdgeApplication.EVENT_ID);
					vectorArgs.add(featureId + "");
					vectorArgs.add(currentTime);
				}
				// Wrapping the union lets the search filter and ORDER BY apply to all parts at
				// once and refer to the aliases subtitle, survey_title and group_by.
				bfr.insert(0, "SELECT * FROM (").append(")");
				if (!TextUtils.isEmpty(SEARCH_TEXT)) {
					// "WHERE 1" is always true, so the search fragment, which begins with AND, can
					// follow it.
					bfr.append(" WHERE 1 ").append(GET_MY_SURVEY_WHERE_SEARCH);
					// The search values go last because their placeholders come after those of
					// every UNION part.
					vectorArgs.add(SEARCH_TEXT);
					vectorArgs.add(SEARCH_TEXT);
				}
				bfr.append(GET_ORDER_BY_CATEGORY);
				final String[] selectionArgs = new String[vectorArgs.size()];
				for (int i = 0; i < vectorArgs.size(); i++) {
					selectionArgs[i] = vectorArgs.get(i);
				}
				sqLiteCursorLoader = new SQLiteCursorLoader(context,
						DatabaseUtil.getmOpenHelper(), bfr.toString(),
						selectionArgs);
			} else {

				// Schedule mode lists only agenda-linked surveys; speaker and exhibitor surveys
				// are not queried here.
				bfr.append(GET_MY_SURVEY_BY_MY_SCHEDULE);
				bfr.append(GET_MY_SURVEY_BY_CATEGORY_AGENDA);
				bfr.append(FROM_SURVEY_MASTER);
				bfr.append(JOIN_SURVEY_CONNECTION);
				bfr.append(JOIN_SURVEY_RESPONSES);
				bfr.append(JOIN_AGENDA);
				bfr.append(JOIN_MY_SCHEDULE);
				bfr.append(" LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 ");
				bfr.append(" ");
				bfr.append(GET_MY_SURVEY_WHERE);
				bfr.append(JOIN_AGENDA_PRIVATE);
				String[] selectionArgs;
				// Arguments are either three (event, feature, time) or five when search text is
				// present, matching the placeholders appended above.
				if (!TextUtils.isEmpty(SEARCH_TEXT)) {
					bfr.append(GET_MY_SURVEY_WHERE_SEARCH);
					selectionArgs = new String[] { EventEdgeApplication.EVENT_ID,
							featureId + "", currentTime, SEARCH_TEXT,
							SEARCH_TEXT };
				} else {
					selectionArgs = new String[] { EventEdgeApplication.EVENT_ID,
							featureId + "",currentTime };
				}
				bfr.append(GET_ORDER_BY_MY_SCHEDULE);
				sqLiteCursorLoader = new SQLiteCursorLoader(context,
						DatabaseUtil.getmOpenHelper(), bfr.toString(),
						selectionArgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Returns null on failure, the same as getEventSurvey.
			return null;
		}
		return sqLiteCursorLoader;
	}

	/**
	 * count() with no GROUP BY makes SQLite return exactly one row, so moveToFirst succeeds even
	 * for an unknown survey id; the text columns are then NULL and noofque is 0. Only moduleType 0
	 * responses count here.
	 */
	private static final String GET_SURVEY_DETAIL = "SELECT survey_id ,count(survey_question_id) as noofque,"
			+ " survey_title, survey_description, special_instructions,survey_response_id IS NOT NULL AS is_attended, completed_on, event_survey_masters.fk_feature_id "
			+ " FROM event_survey_masters "
			+ "LEFT JOIN event_survey_questions Q ON survey_id = Q.fk_survey_id "
			+ "LEFT JOIN event_survey_responses ESR ON survey_id = ESR.fk_survey_id AND ESR.moduleType = 0 "
			+ "WHERE survey_id = ?";

	/**
	 * Placeholders in order: feature id, row id, survey id. The response is found through the
	 * matching connection row.
	 */
	private static final String GET_CONNECTED_SURVEY_DETAIL = "SELECT survey_id ,count(survey_question_id) as noofque,"
			+ " survey_title, survey_description, special_instructions,survey_response_id IS NOT NULL AS is_attended, completed_on,event_survey_masters.fk_feature_id "
			+ " FROM event_survey_masters "
			+ "LEFT JOIN event_survey_questions Q ON survey_id = Q.fk_survey_id "
			+ "LEFT JOIN event_survey_connection C ON C.fk_survey_id = survey_id AND C.fk_feature_id=? AND row_id=? "
			+ "LEFT JOIN event_survey_responses ESR ON fk_module_survey_id = connection_id "
			+ "WHERE survey_id=?";

	// Detail of a survey that is not connected to a module
	public static SurveyVO getSurveyDetail(long surveyID) {
		// Feature 0 and row 0 make the overload below pick the stand-alone query.
		return getSurveyDetail(surveyID, 0, 0L);
	}

	public static SurveyVO getSurveyDetail(long surveyID, int featureId,
			long rowId) {
		SurveyVO surveyDetails = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// Both ids must be positive to use the connected query; otherwise the survey is
			// treated as stand-alone.
			if (featureId > 0 && rowId > 0) {
				cursor = db.rawQuery(GET_CONNECTED_SURVEY_DETAIL,
						new String[] { String.valueOf(featureId),
								String.valueOf(rowId), String.valueOf(surveyID) });
			}else {
				cursor = db.rawQuery(GET_SURVEY_DETAIL,
						new String[] { String.valueOf(surveyID) });
			}
			// Returns null if no row is read or any exception occurs.
			if (cursor.moveToFirst()) {
				surveyDetails = new SurveyVO();
				surveyDetails.setSurvey_title(cursor.getString(cursor
						.getColumnIndex("survey_title")));
				surveyDetails.setSurvey_description(cursor.getString(cursor
						.getColumnIndex("survey_description")));
				surveyDetails.setSpecial_instructions(cursor.getString(cursor
						.getColumnIndex("special_instructions")));
				surveyDetails.setNoofque(cursor.getString(cursor
						.getColumnIndex("noofque")));
				surveyDetails.setCompletedOn(cursor.getString(cursor
						.getColumnIndex("completed_on")));
				surveyDetails.setAttended(CommonUtil
						.toBoolean(cursor.getString(cursor
								.getColumnIndex("is_attended"))));
				surveyDetails.setFeaturedId(cursor.getInt(cursor
						.getColumnIndex("fk_feature_id")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return surveyDetails;
	}

	/**
	 * Values of type_code or type_name compared by callers to choose how a question is shown.
	 */
	public static final String TYPE_SINGLE_LINE = "single_line_text";
	public static final String TYPE_MULTI_LINE = "multi_line_text";
	public static final String TYPE_SINGLE_CHOICE = "single_choice";
	public static final String TYPE_MULTI_CHOICE = "multiple_choice";
	public static final String TYPE_DROPDOWN_LIST = "drop_down_list";

	/**
	 * Only active questions of one survey, in sort_order; the LEFT JOIN keeps a question whose
	 * type row is missing.
	 */
	private static final String GET_QUESTIONS_LIST = "SELECT survey_question_id, question, question_instructions, page,"
			+ "sort_order, visible, required, default_value, minimum_value," +
			" maximum_value, type_name, type_description, type_code FROM event_survey_questions "
			+ "LEFT JOIN question_type_masters ON fk_question_type_id = question_type_id WHERE (event_survey_questions.status = 'A' ) AND "
			+ "fk_survey_id =? ORDER BY sort_order";

	/**
	 * Returns an empty list, never null, when the survey has no active questions or a query fails.
	 * Each question runs its own GET_ANSWERS query, so a survey with n questions costs n + 1
	 * queries.
	 */
	public static ArrayList<QuestionsVO> getQuestionList(long survey_id) {
		ArrayList<QuestionsVO> questionVector = new ArrayList<QuestionsVO>();
		Cursor cursor = null, cursor2 = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_QUESTIONS_LIST,
					new String[] { String.valueOf(survey_id) });
			// The count drives both loops, so each row is read once after moveToFirst and advanced
			// with moveToNext.
			int totalQuestions = cursor.getCount();
			if (totalQuestions > 0) {
				questionVector = new ArrayList<QuestionsVO>();
				cursor.moveToFirst();
				for (int i = 0; i < totalQuestions; i++) {
					QuestionsVO question_vec = new QuestionsVO();
					question_vec.setDefault_value(cursor.getString(cursor
							.getColumnIndex("default_value")));
					question_vec.setMaximum_value(cursor.getInt(cursor
							.getColumnIndex("maximum_value")));
					question_vec.setMinimum_value(cursor.getInt(cursor
							.getColumnIndex("minimum_value")));
					question_vec.setOrder(cursor.getInt(cursor
							.getColumnIndex("sort_order")));
					question_vec.setPage(cursor.getInt(cursor
							.getColumnIndex("page")));
					question_vec.setQuestion(cursor.getString(cursor
							.getColumnIndex("question")));
					question_vec.setQuestion_instructions(cursor.getString(cursor
							.getColumnIndex("question_instructions")));
					question_vec.setRequiered(cursor.getInt(cursor
							.getColumnIndex("required")));
					question_vec.setSurvey_question_id(cursor.getString(cursor
							.getColumnIndex("survey_question_id")));
					question_vec.setType_description(cursor.getString(cursor
							.getColumnIndex("type_description")));
					question_vec.setType_code(cursor.getString(cursor
							.getColumnIndex("type_code")));
					question_vec.setType_name(cursor.getString(cursor
							.getColumnIndex("type_name")));
					question_vec.setVisible(cursor.getInt(cursor
							.getColumnIndex("visible")));
					// Loads the active answer options of this question in sort_order; a question
					// without options keeps no answers list set.
					cursor2 = db.rawQuery(GET_ANSWERS,
							new String[] { cursor.getString(cursor
									.getColumnIndex("survey_question_id")) });
					int ansCount = cursor2.getCount();
					if (ansCount > 0) {
						cursor2.moveToFirst();
						ArrayList<AnswersVO> ansVector = new ArrayList<AnswersVO>();
						for (int j = 0; j < ansCount; j++) {
							AnswersVO answers_vec = new AnswersVO();
							answers_vec.setSurvey_answer_id(cursor2
									.getString(cursor2
											.getColumnIndex("survey_answers_id")));
							answers_vec.setLabel(cursor2.getString(cursor2
									.getColumnIndex("label")));
							answers_vec.setOrder(cursor2.getString(cursor2
									.getColumnIndex("sort_order")));
							answers_vec.setParameter_1(cursor2.getString(cursor2
									.getColumnIndex("parameter_1")));
							answers_vec.setParameter_2(cursor2.getString(cursor2
									.getColumnIndex("parameter_2")));
							answers_vec.setValue(cursor2.getString(cursor2
									.getColumnIndex("value")));
							ansVector.add(answers_vec);
							cursor2.moveToNext();
						}
						question_vec.setAnswers(ansVector);
					}
					questionVector.add(question_vec);
					// Closed on every iteration so only one answer cursor is open at a time.
					DatabaseUtil.closeResource(null, cursor2);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor2);
			DatabaseUtil.closeResource(null, cursor);
		}
		return questionVector;
	}

	/**
	 * A compile-time constant, so using it in getQuestionList above is valid despite its position.
	 */
	private static final String GET_ANSWERS = "SELECT * FROM event_survey_answers WHERE "
			+ "fk_survey_question_id = ? AND status = 'A' ORDER BY sort_order";

	/**
	 * Inserts one local completion row and returns the new row id, or -1 when the insert fails or
	 * throws.
	 */
	public static long saveSurveyResponse(String surveyID, long moduleId,
			int moduleTypeId, String completedTime) {
		long result = -1;
		try {
			// The connection id is looked up first; for a survey with no link for this module and
			// type, "-1" is stored as fk_module_survey_id.
			String user_survey_id = getConnectionSurveyID(surveyID, moduleId
					+ "", moduleTypeId + "");

			SQLiteDatabase db = DatabaseUtil
					.getDatabaseInstance();
			ContentValues values = new ContentValues();
			values.put("fk_survey_id", surveyID);
			values.put("fk_module_id",moduleId);
			values.put("fk_module_survey_id",user_survey_id);
			values.put("moduleType",moduleTypeId);
			// modified is written as an empty string rather than left unset.
			values.put("modified", "");
			values.put("completed_on",completedTime);
			values.put("fk_event_id",EventEdgeApplication.EVENT_ID);
			result = db.insert(
					"event_survey_responses", null,
					values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the connection_id as text for the given row, survey and feature, or "-1" when none
	 * matches or the query throws.
	 */
	public static String getConnectionSurveyID(String surveyID, String moduleID, String moduleTypeId) {
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String query = "SELECT connection_id FROM event_survey_connection "
					+ "WHERE row_id = ? AND fk_survey_id = ? AND event_survey_connection.fk_feature_id = ?";
			cursor = db.rawQuery(query, new String[] { moduleID + "",
					surveyID, moduleTypeId });
			if (cursor.moveToFirst())
				return cursor.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return "-1";
	}

	/**
	 * Stores the response locally, then passes the same JSON to QueueDAO.addToQueue under
	 * "event_survey_responses" and "postSurvey". saveSurveyResponse catches its own errors, so the
	 * queue call runs even if the local insert fails.
	 */
	static void saveResponse(JSONObject responseObject, long moduleId,
			int moduleTypeId) {
		try {
			// Reads "survey" and "completedOn" with optString, which gives an empty string instead
			// of throwing when a key is absent.
			saveSurveyResponse(responseObject.optString("survey"), moduleId, moduleTypeId,
					responseObject
							.optString("completedOn"));
			QueueDAO.addToQueue(responseObject, "event_survey_responses",
					"postSurvey");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * moduleType is spliced into the SQL text between this string and GET_SURVEY_CONNECTED_2. It
	 * is an int, so only digits go in. The created column shows completed_on only when exactly one
	 * response exists for this survey, module type and connection.
	 */
	private static String GET_SURVEY_CONNECTED_1 = "SELECT DISTINCT "
			+ "survey_title, "
			+ " CASE WHEN"
			+ " (select COUNT(survey_response_id) "
			+ "FROM event_survey_responses WHERE "
			+ " moduleType = ? AND event_survey_responses.fk_survey_id=survey_id"
			+ " AND event_survey_responses.fk_module_survey_id = event_survey_connection.connection_id) =1"
			+ " THEN event_survey_responses.completed_on "
			+ " ELSE created END AS created, "
			+ " CASE WHEN  event_survey_responses.fk_module_id=? AND moduleType = ? THEN 1 ELSE 0 END AS is_attended"
			+ ", survey_id, event_survey_responses.completed_on as modified "
			+ "FROM event_survey_masters "
			+ "LEFT JOIN event_survey_connection on  event_survey_connection.fk_feature_id = ";

	/**
	 * Placeholders here: moduleType for the response join, row id, current time. Surveys with
	 * status 'I' are excluded; ordering is by title, then creation time.
	 */
	private static String GET_SURVEY_CONNECTED_2 = " AND survey_id = "
			+ "event_survey_connection.fk_survey_id "
			+ " LEFT JOIN event_survey_responses ON "
			+ "(connection_id = event_survey_responses.fk_module_survey_id "
			+ " AND moduleType = ?) "
			+ "WHERE event_survey_connection.row_id = ? AND event_survey_masters.status<>'I'"
			+ " AND ((datetime(start_time) IS NULL AND datetime(end_time) IS NULL) "
			+ " OR datetime(?)"
			+ " BETWEEN datetime(start_time)"
			+ " AND datetime(end_time)) "
			+ "ORDER BY survey_title,event_survey_masters.created";

	/**
	 * Returns null, not an empty list, when no survey is linked to the module or a query fails.
	 * The created text becomes "completed on" or "added on" plus a display date, depending on
	 * is_attended.
	 */
	public static List<SurveyVO> getSurveyListForModule(Context context,long id, int moduleType) {
		List<SurveyVO> surveyList = null;
		final StringBuffer query = new StringBuffer(GET_SURVEY_CONNECTED_1);
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// The int goes into the SQL text as the connection's fk_feature_id, so only digits are
			// inserted.
			query.append(moduleType);
			query.append(GET_SURVEY_CONNECTED_2);
			// Six values in placeholder order: moduleType for the subquery, id and moduleType for
			// is_attended, moduleType for the response join, id for row_id, and the current time.
			cursor = db.rawQuery(
					query.toString(),
					new String[] { moduleType + "", id + "", moduleType + "",
							moduleType + "", id + "" ,ScheduleDAO.getEventCurrentTime()});
			if (cursor.moveToFirst()) {
				final int size = cursor.getCount();
				surveyList = new ArrayList<SurveyVO>(size);
				cursor.moveToFirst();
				SurveyVO survey;
				String date;
				Date dateNew;
				do {
					survey = new SurveyVO();
					// Column positions follow the SELECT list: 0 title, 1 created, 2 is_attended,
					// 3 survey_id, 4 modified.
					date = cursor.getString(1);
					survey.setAttended(cursor.getInt(2) != 0);
					try {
						if (!TextUtils.isEmpty(date)) {
							dateNew = ScheduleDateUtil.getDBDate(date);
							date = ScheduleDateUtil
									.getSurveyDisplayDate(dateNew);
							String msg = context
									.getString(R.string.addedon);
							if (survey.isAttended())
								msg = context
										.getString(R.string.completedon);
							survey.setCreated(msg + date);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					survey.setSurvey_title(cursor.getString(0));
					survey.setSurvey_id(cursor.getString(3));
					survey.setModified(cursor.getString(4));
					surveyList.add(survey);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return surveyList;
	}

	/**
	 * Counts linked surveys for one module row and feature, skipping inactive surveys and those
	 * outside their time window.
	 */
	private static String GET_SURVEY_COUNT_FOR_SESSION = "SELECT COUNT(connection_id) "
			+ "FROM event_survey_connection eps,event_survey_masters esm "
			+ "WHERE eps.row_id = ? "
			+ "AND eps.fk_feature_id = ? "
			+ "AND eps.fk_survey_id = esm.survey_id "
			+ "AND esm.status <> 'I'"
			+ " AND ((datetime(start_time) IS NULL AND datetime(end_time) IS NULL) "
			+ "OR datetime(?) "
			+ "BETWEEN datetime(start_time) "
			+ "AND datetime(end_time))";

	/**
	 * True only when at least one linked survey qualifies; any error or zero count gives false.
	 */
	public static boolean isSurveyAvailableForModule(long id,int featureId) {
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			final String query = GET_SURVEY_COUNT_FOR_SESSION;
			cursor = db.rawQuery(query, new String[] { id + "", featureId + "" ,ScheduleDAO.getEventCurrentTime()});
			if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return false;
	}

	/**
	 * Inserts one completion row per JSON object, reading survey, row, feature, completedOn and
	 * modified. The connection id is looked up for each element, and "-1" is stored when no link
	 * exists.
	 */
	public static void insertCompletedSurvey(JSONArray completedSurveyJArray) {
		try {
			final SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			for (int i = 0; i < completedSurveyJArray.length(); i++) {
				// An element that is not a JSON object gives null, and the exception that follows
				// ends the loop; rows inserted before it are kept.
				final JSONObject survey = completedSurveyJArray
						.optJSONObject(i);
				final ContentValues values = new ContentValues();
				values.put("fk_survey_id",
						survey.optString("survey"));
				values.put("fk_module_id",
						survey.optString("row"));
				// The arguments are passed as surveyID, moduleID, moduleTypeId, matching
				// getConnectionSurveyID's own parameter order.
				values.put("fk_module_survey_id", getConnectionSurveyID(survey.optString("survey")
						,survey.optString("row"),
						survey.optString("feature")));
				values.put("moduleType",
						survey.optString("feature"));
				values.put("completed_on",
						survey.optString("completedOn"));
				values.put("modified",
						survey.optString("modified"));
				db.insert("event_survey_responses", null,
						values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
