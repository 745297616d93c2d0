package com.ralnevel.android.eventedge.gamification.quiz;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * SQLite access for gamification quizzes. A quiz is a task whose questions are rows of
 * event_survey_questions with type 'T' and fk_survey_id = the task id; their options are rows of
 * event_survey_answers.
 */
public class QuizDAO {

	/**
	 * Event setting holding how many sessions of the event the user must have checked in to
	 * before a quiz can be completed. Missing or 0 means no minimum.
	 */
	public static final String SETTING_MIN_CHECK_IN = "quiz_minimum_check_in";

	private static final String GET_QUESTIONS_LIST = "SELECT survey_question_id, question, question_instructions, page, "
			+ "sort_order, visible, required, default_value, minimum_value, maximum_value, type_name, "
			+ "type_description, type_code FROM event_survey_questions "
			+ "LEFT JOIN question_type_masters ON fk_question_type_id = question_type_id "
			+ "WHERE event_survey_questions.status = 'A' AND type = 'T' AND fk_survey_id = ? ORDER BY sort_order";

	private static final String GET_ANSWERS = "SELECT survey_answers_id, label, parameter_1 FROM event_survey_answers "
			+ "WHERE fk_survey_question_id = ? AND status = 'A' ORDER BY sort_order";

	/**
	 * Sessions of the event the user checked in to, on this device (checked_in flag) or as the
	 * server reported (event_check_in).
	 */
	private static final String GET_CHECK_IN_COUNT = "SELECT COUNT(agenda_id) FROM event_agendas "
			+ "WHERE fk_event_id = ? AND (checked_in = 1 OR agenda_id IN (SELECT agenda_checkIn_id FROM event_check_in))";

	/**
	 * Active questions of the quiz task in sort order, each with its active answers. Empty, never
	 * null, when there are none or on error.
	 */
	public static ArrayList<QuestionsVO> getQuestionList(String taskID) {
		ArrayList<QuestionsVO> list = new ArrayList<QuestionsVO>();
		Cursor cursor = null, answers = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_QUESTIONS_LIST, new String[]{taskID});
			while (cursor.moveToNext()) {
				QuestionsVO question = new QuestionsVO();
				question.setSurvey_question_id(cursor.getString(cursor.getColumnIndex("survey_question_id")));
				question.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
				question.setQuestion_instructions(cursor.getString(cursor.getColumnIndex("question_instructions")));
				question.setPage(cursor.getInt(cursor.getColumnIndex("page")));
				question.setOrder(cursor.getInt(cursor.getColumnIndex("sort_order")));
				question.setVisible(cursor.getInt(cursor.getColumnIndex("visible")));
				question.setRequiered(cursor.getInt(cursor.getColumnIndex("required")));
				question.setDefault_value(cursor.getString(cursor.getColumnIndex("default_value")));
				question.setMinimum_value(cursor.getInt(cursor.getColumnIndex("minimum_value")));
				question.setMaximum_value(cursor.getInt(cursor.getColumnIndex("maximum_value")));
				question.setType_name(cursor.getString(cursor.getColumnIndex("type_name")));
				question.setType_description(cursor.getString(cursor.getColumnIndex("type_description")));
				question.setType_code(cursor.getString(cursor.getColumnIndex("type_code")));

				ArrayList<AnswersVO> answerList = new ArrayList<AnswersVO>();
				answers = db.rawQuery(GET_ANSWERS, new String[]{question.getSurvey_question_id()});
				while (answers.moveToNext()) {
					AnswersVO answer = new AnswersVO();
					answer.setSurvey_answer_id(answers.getString(0));
					answer.setLabel(answers.getString(1));
					answer.setParameter_1(answers.getString(2));
					answerList.add(answer);
				}
				DatabaseUtil.closeResource(null, answers);
				answers = null;
				question.setAnswers(answerList);
				list.add(question);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, answers);
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	/**
	 * True when the user has checked in to at least as many sessions of the current event as the
	 * event's quiz minimum ({@link #SETTING_MIN_CHECK_IN}); the minimum applies to every quiz task
	 * of the event. False on error.
	 */
	public static boolean isMinimunCheckInPerformed(String taskID) {
		int minimum = EventSettings.getInt(SETTING_MIN_CHECK_IN, EventEdgeApplication.EVENT_ID, 0);
		if (minimum <= 0) {
			return true;
		}
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_CHECK_IN_COUNT, new String[]{EventEdgeApplication.EVENT_ID});
			return cursor.moveToFirst() && cursor.getInt(0) >= minimum;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
	}
}
