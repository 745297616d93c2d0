/*
 * Exercises the survey screens against a stub event server. Before each test, setUp starts a fresh
 * server, saves a profile id and fully syncs event 12, and tearDown stops the server afterwards.
 * Activities are built with Robolectric, started intents are read from shadows rather than
 * launched, and idle pumps the main looper so background work can post its results. Submitted
 * answers and bonus awards go into a request queue. dispatchQueue sends that queue, and the tests
 * then read the stub's getUpdates to see what arrived.
 */
package com.ralnevel.android.eventedge.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.dispatcher.DispatcherService;
import com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.syncutility.SyncTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.EventServer;

/** Surveys of event 12 (synced from the stub server): list, take and submit, validation. */
@RunWith(HttpClientRunner.class)
public class SurveyScreenTest {

    /**
     * Started in setUp and stopped in tearDown for each test, so no server state crosses tests.
     */
    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        // Saved for event 12 before the sync and before any survey screen opens.
        EventPreferenceUtil.savePreference("profileid", "1", "12");
        EventEdgeApplication.setCurrentEvent("12");
        new SyncTask(null).run();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each pass runs the main looper's pending tasks, then sleeps 20 ms so work on other threads
     * can finish; idle(50) therefore sleeps at least one second in total.
     */
    static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Goes through the start screen as a user would: clicking the start button must start
     * SurveyQuestionActivity, and that exact intent builds the question screen. The controller is
     * returned rather than the activity, so a test can recreate it.
     */
    private ActivityController<SurveyQuestionActivity> questions(long surveyId) throws Exception {
        SurveyStartActivity start = Robolectric.buildActivity(SurveyStartActivity.class,
                SurveyStartActivity.getIntent(RuntimeEnvironment.getApplication(), surveyId)).setup().get();
        start.findViewById(R.id.btnStart).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(SurveyQuestionActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SurveyQuestionActivity.class, next).setup();
    }

    // SU.1
    @Test
    public void surveyTileListsTheEventSurveysAndOpensOne() throws Exception {
        // answered earlier, as the sync brings it back
        SurveyDAO.insertCompletedSurvey(new JSONArray("[{survey:'1001',row:'0',feature:'0',completedOn:'2017-03-01 10:00:00'}]"));
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class).putExtra("extra_feature_id", 12);
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, tile).setup().get();
        ListView list = null;
        // Polls up to 100 times and re-reads the list on each pass, because it can be null or
        // empty until its data is posted.
        for (int i = 0; i < 100 && (list == null || list.getCount() == 0); i++) {
            idle(1);
            list = activity.findViewById(android.R.id.list);
        }
        assertEquals(1, list.getCount()); // 1002 is connected to a session, so only 1001 is listed
        // Row 0 is the only row, survey 1001, and its label comes from the completed entry
        // inserted above.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Completed on Wednesday, March 01", ((TextView) row.findViewById(R.id.txt_label2)).getText().toString());
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(SurveyStartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(1001L, start.getLongExtra("extra_survey_id", 0));
    }

    /** Sends the request queue as the dashboard's timer does (DispatcherHelper.checkNow). */
    static void dispatchQueue() {
        // Creates the IntentService and handles one empty intent on the calling thread, so the
        // queue has been sent before the next line runs.
        Robolectric.buildIntentService(DispatcherService.class, new Intent()).create().handleIntent();
    }

    /**
     * Matches a pager fragment by its "num" argument; the -1 default means fragments without that
     * argument never match a page index. Returns null while the fragment for that page has not
     * been created yet, which is why the tests set the page and idle first.
     */
    private static View page(SurveyQuestionActivity activity, int position) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("num", -1) == position) {
                return f.getView();
            }
        }
        return null;
    }

    // SU.2
    @Test
    public void answeredSurveyIsPostedThroughTheQueue() throws Exception {
        ActivityController<SurveyQuestionActivity> screen = questions(1001);
        SurveyQuestionActivity activity = screen.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount()); // five questions, then the review page
        // Page 2 is made current and the looper is run, so its fragment and view exist before
        // page() reads them.
        pager.setCurrentItem(2);
        idle(5);
        // The first child of the page's answer layout is read as this question's radio group.
        RadioGroup choices = (RadioGroup) ((ViewGroup) page(activity, 2).findViewById(R.id.answer_layout)).getChildAt(0);
        ((RadioButton) choices.getChildAt(0)).setChecked(true); // "Would you come again?" Yes
        activity = screen.recreate().get(); // the screen turns: the answer stays
        idle(5);
        // Submits with a null view; the long idle lets the save finish before the check that the
        // screen closed.
        activity.onSurveyComplete(null);
        idle(50);
        assertTrue(activity.isFinishing());

        dispatchQueue();

        // The table name is put into the request with an empty value, and getUpdates returns that
        // table's rows from the stub.
        JSONObject read = AccountsAPI.getEERequestJSONObject().put("event_survey_responses", "");
        JSONObject posted = AccountsAPI.getResponseFromWebservice("getUpdates", read).getJSONArray("event_survey_responses").getJSONObject(0);
        assertEquals("1001", posted.getString("survey"));
        // details index 2 is the third question, the one answered on page 2.
        assertEquals("1", posted.getJSONArray("details").getJSONObject(2).getString("value"));
        // The local record now flags survey 1001 as attended.
        assertTrue(SurveyDAO.getSurveyDetail(1001).isAttended());
    }

    // GA.7, SU.1: a completed event survey earns its bonus once, posted through the queue
    @Test
    public void completedSurveyEarnsItsBonusOnce() throws Exception {
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class).putExtra("extra_feature_id", 12);
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, tile).setup().get();
        activity.openSurveyActivity(SurveyStartActivity.getIntent(activity, 1001));
        Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent done = new Intent().putExtra("extra_survey_id", 1001L);
        // The same RESULT_OK for survey 1001 is delivered twice; one queued item afterwards shows
        // that the second delivery added nothing.
        shadowOf(activity).receiveResult(start, android.app.Activity.RESULT_OK, done);
        shadowOf(activity).receiveResult(start, android.app.Activity.RESULT_OK, done);
        assertEquals(1, com.ralnevel.android.eventedge.dispatcher.QueueDAO.getQueuedData().length());
        dispatchQueue();

        JSONObject read = AccountsAPI.getEERequestJSONObject().put("bonus_rule_redeem_log", "");
        JSONArray bonus = AccountsAPI.getResponseFromWebservice("getUpdates", read).getJSONArray("bonus_rule_redeem_log");
        assertEquals(1, bonus.length());
        // The stub holds exactly one redeem entry, worth 15 points.
        assertEquals(15, bonus.getJSONObject(0).getInt("pnts"));
    }

    // SU.2: a required question left empty stops the submit with the rule's message
    @Test
    public void requiredQuestionBlocksTheSubmit() throws Exception {
        // No answer is set on any page, so the required question stays empty.
        SurveyQuestionActivity activity = questions(1001).get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        idle(5);
        activity.onSurveyComplete(null);
        idle(20);
        // The screen is still open after the submit, and the latest dialog carries the
        // compulsory-question text.
        assertFalse(activity.isFinishing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.question_compulsory),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; contentEquals
     * compares the CharSequence, so styled text also matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // SU.3: a session's detail lists its connected survey, which opens for that session
    @Test
    public void sessionDetailOpensItsConnectedSurvey() throws Exception {
        ScheduleDetailsActivity session = Robolectric.buildActivity(ScheduleDetailsActivity.class,
                ScheduleDetailsActivity.getIntent(RuntimeEnvironment.getApplication(), "101", false)).setup().get();
        View title = null;
        // Polls up to 100 idles for the survey title, since the detail rows fill in after loading.
        for (int i = 0; i < 100 && title == null; i++) {
            idle(1);
            title = find(session.getWindow().getDecorView(), "Session feedback");
        }
        View row = title;
        // Climbs from the title to the nearest ancestor with a click listener, which is the row
        // that opens the survey.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent start = shadowOf(session).getNextStartedActivity();
        assertEquals(SurveyStartActivity.class.getName(), start.getComponent().getClassName());
        // The started intent carries survey 1002, the session's row id 101 and module 1, which tie
        // the survey to this session.
        assertEquals(1002L, start.getLongExtra("extra_survey_id", 0));
        assertEquals(101L, start.getLongExtra("extra_row_id", 0));
        assertEquals(1, start.getIntExtra("module", 0));
    }
}
