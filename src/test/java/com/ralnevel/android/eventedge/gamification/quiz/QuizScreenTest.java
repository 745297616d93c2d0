package com.ralnevel.android.eventedge.gamification.quiz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.dispatcher.DispatcherService;
import com.ralnevel.android.eventedge.gamification.GamificationDetailActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The quiz task 1103 of event 12 (redeem type 5), taken by Ana from the task's detail screen. */
@RunWith(HttpClientRunner.class)
public class QuizScreenTest extends com.ralnevel.android.eventedge.LoggedInTest {

    /** Opens the quiz from the task detail, picks the answer, turns the screen and completes; returns the points shown. */
    private String answer(int choice) throws Exception {
        GamificationDetailActivity detail = Robolectric.buildActivity(GamificationDetailActivity.class,
                GamificationDetailActivity.getIntent(RuntimeEnvironment.getApplication(), 1103)).setup().get();
        detail.findViewById(R.id.lytRedeem).performClick();
        Intent quizIntent = shadowOf(detail).getNextStartedActivity();
        ActivityController<QuizQuestionActivity> screen = Robolectric.buildActivity(QuizQuestionActivity.class, quizIntent).setup();
        QuizQuestionActivity quiz = screen.get();
        ViewPager pager = quiz.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount()); // the task's one 'T' question
        ShadowLooper.idleMainLooper();
        RadioGroup answers = (RadioGroup) ((ViewGroup) pager.findViewById(R.id.answer_layout)).getChildAt(0);
        ((RadioButton) answers.getChildAt(choice)).setChecked(true);
        quiz = screen.recreate().get(); // the screen turns: the answer stays
        quiz.onNext(null);
        View result = quiz.findViewById(R.id.layoutQuizResult);
        assertEquals(View.VISIBLE, result.getVisibility());
        return ((TextView) result.findViewById(R.id.txtPoint)).getText().toString();
    }

    // GA.8: the right answer earns the CORRECT code's points, posted through the queue
    @Test
    public void rightAnswerEarnsThePoints() throws Exception {
        assertEquals("20", answer(1)); // Austria (the kipferl)
        Robolectric.buildIntentService(DispatcherService.class, new Intent()).create().handleIntent();
        JSONObject read = AccountsAPI.getEERequestJSONObject().put("regular_completed_task", "");
        JSONObject done = AccountsAPI.getResponseFromWebservice("getUpdates", read).getJSONArray("regular_completed_task").getJSONObject(0);
        assertEquals("1103", done.getString("task"));
        assertEquals(20, done.getInt("pnts"));
    }

    // GA.8: a wrong answer earns the WRONG code's points
    @Test
    public void wrongAnswerEarnsNothing() throws Exception {
        assertEquals("0", answer(0)); // France
    }

    // GA.8: the server keeps the points the app posts, here a WRONG code worth 5
    @Test
    public void theServerStoresThePointsTheQuizShows() throws Exception {
        DatabaseUtil.getDatabaseInstance().execSQL("UPDATE gmfn_redeem_code SET point_value = 5 WHERE redeem_value = 'WRONG'");
        assertEquals("5", answer(0));
        Robolectric.buildIntentService(DispatcherService.class, new Intent()).create().handleIntent();
        JSONObject read = AccountsAPI.getEERequestJSONObject().put("regular_completed_task", "");
        JSONObject done = AccountsAPI.getResponseFromWebservice("getUpdates", read).getJSONArray("regular_completed_task").getJSONObject(0);
        assertEquals(5, done.getInt("pnts"));
    }
}
