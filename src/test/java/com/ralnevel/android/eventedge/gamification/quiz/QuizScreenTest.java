package com.ralnevel.android.eventedge.gamification.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A quiz task's questions (event_survey_questions of type 'T') become the pages of the quiz screen. */
@RunWith(HttpClientRunner.class)
public class QuizScreenTest {

    @Test
    public void quizScreenPagesTheTaskQuestions() throws Exception {
        EventEdgeApplication.EVENT_ID = "12";
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        db.execSQL("INSERT INTO question_type_masters (question_type_id, type_name, type_code) VALUES (3, 'Single choice', 'single_choice')");
        db.execSQL("INSERT INTO event_survey_questions (survey_question_id, fk_survey_id, type, question, sort_order, required, fk_question_type_id, status) VALUES (501, 77, 'T', 'Capital of France?', 1, 1, 3, 'A')");
        db.execSQL("INSERT INTO event_survey_questions (survey_question_id, fk_survey_id, type, question, sort_order, required, fk_question_type_id, status) VALUES (502, 77, 'S', 'A survey question', 2, 1, 3, 'A')");
        db.execSQL("INSERT INTO event_survey_answers (survey_answers_id, fk_survey_question_id, label, parameter_1, sort_order, status) VALUES (9001, 501, 'Paris', '1', 1, 'A')");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizQuestionActivity.class)
                .putExtra(QuizQuestionActivity.ARG_TASK_ID, "77");
        QuizQuestionActivity activity = Robolectric.buildActivity(QuizQuestionActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertNotNull(activity.findViewById(R.id.indicator));
        assertEquals(1, pager.getAdapter().getCount()); // only the task's own ('T') question
        assertNotNull(activity.findViewById(R.id.answer_layout));
    }
}
