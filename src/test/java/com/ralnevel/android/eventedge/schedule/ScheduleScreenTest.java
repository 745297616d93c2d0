/*
 * Drives the schedule screens under Robolectric against an EventServer, after a full SyncTask has
 * loaded event 12 into the local database. Each test builds activities from intents and then polls
 * with await, which idles the main looper between tries so that background loaders and thread-pool
 * work can post their results. Outcomes are read back through shadows of started activities,
 * dialogs, toasts, alarms and notifications, through count on the local database, and through the
 * server's store. The date test stands apart: it runs ScheduleDateUtil.getDBDate on two threads at
 * once and counts any result that differs from a single-threaded parse.
 */
package com.ralnevel.android.eventedge.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.syncutility.SyncTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import server.EventServer;

/** Agenda, my schedule, a session's page and its reminder on the sample event synced from the stub server. */
@RunWith(HttpClientRunner.class)
public class ScheduleScreenTest {

    /**
     * Started fresh in each test and stopped in tearDown; tests also read and write its store
     * directly.
     */
    private EventServer server;
    /**
     * Robolectric's application, used for system services and, through its shadow, for reading the
     * activities each action starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started with 0 as the port; its baseUrl goes into the static UrlUtil.EE_BASE_URL so that
        // app requests made in the test reach this server.
        server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        EventEdgeApplication.setCurrentEvent("12");
        // run() is called directly, so the sync finishes on this thread and event 12's data is
        // stored before any test body starts.
        new SyncTask(null).run();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 150 times, about 3 seconds of sleep plus the work itself, idling the main looper
     * before each try. Any non-null value other than Boolean.FALSE ends the wait and is returned;
     * a timeout returns null instead of failing, so callers assert on the result or let a null
     * throw.
     */
    public static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            ShadowLooper.idleMainLooper();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20); // loaders and the thread pool work in the background
        }
        return null;
    }

    /**
     * Depth-first search for the first TextView whose text contains the given text as a substring,
     * checking the view before its children; returns null when none matches. Subclasses of
     * TextView, such as buttons and edit fields, can match too.
     */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Opens ScheduleActivity with the given extras and waits until a list found under the pager
     * has an adapter with at least one row; returns null if that never happens within await's
     * limit.
     */
    private ListView firstPage(Intent intent) throws Exception {
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        final ViewPager pager = activity.findViewById(R.id.pager);
        return await(() -> {
            ListView list = pager.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null;
        });
    }

    /**
     * Returns the first column of the first row; it reads without checking moveToFirst, which is
     * fine for COUNT(*) because that always yields one row.
     */
    private static int count(String sql) throws Exception {
        Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    // SC.1, SC.3
    @Test
    public void agendaListsTheSessionsAndOpensOne() throws Exception {
        ListView list = firstPage(new Intent().putExtra("agenda", true).putExtra("sortmode", 0));
        // getView builds a new row for position 1 outside the list; the test uses it both for its
        // text and as the clicked view.
        View row = list.getAdapter().getView(1, null, list); // by start time: the all-day stream, then the keynote
        assertNotNull(findText(row, "Opening keynote"));

        // SC.4: "yes and share" from a long press opens one composer, though the next page is resumed too
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, list.getAdapter().getItemId(1));
        // Idling lets the long-press dialog show before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // Drains every started activity, since other starts can be queued beside the composer;
        // exactly one of them must be the post composer.
        int composers = 0;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            composers += next.getComponent().getClassName().endsWith("SocialStreamNewPostActivity") ? 1 : 0;
        }
        assertEquals(1, composers);

        // The draining loop above left the queue empty, so the next started activity read below
        // comes from this click.
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ScheduleDetailsActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric records the start without running it, so the captured intent is built into a
        // real activity here.
        ScheduleDetailsActivity detail = Robolectric.buildActivity(ScheduleDetailsActivity.class, open).setup().get();
        assertNotNull(await(() -> findText(detail.getWindow().getDecorView(), "Opening keynote: Feeding ten billion")));
    }

    // SC.4, SC.2, AL.1
    @Test
    public void addingASessionSetsItsReminderAndRemovingItCancelsIt() throws Exception {
        // Reminder settings are stored per event; with the value 3 the test expects the alarm 15
        // minutes before the session's start.
        EventPreferenceUtil.savePreference("mySchedule_reminder", 3, "12");
        EventPreferenceUtil.savePreference("myscheduleReminderChceked", true, "12");
        ScheduleDetailsActivity detail = Robolectric.buildActivity(ScheduleDetailsActivity.class,
                ScheduleDetailsActivity.getIntent(app, "105", false)).setup().get();
        // The first right action button opens a dialog for session 105; its positive button adds
        // the session.
        detail.onRightActionButton1Click();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(ScheduleDAO.isInMySchedule("105"));
        // The add is queued in t_http_request_queue for the server rather than checked on the
        // server; exactly one addMySchedule row must exist.
        assertEquals(1, count("SELECT COUNT(*) FROM t_http_request_queue WHERE method='addMySchedule'"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm can be set after the click returns, so it is polled for.
        ShadowAlarmManager.ScheduledAlarm alarm = await(alarms::peekNextScheduledAlarm);
        assertNotNull(alarm);
        // The PendingIntent's saved intent targets Receivers; the same intent is replayed below to
        // stand for the alarm going off.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Receivers.class.getName(), fired.getComponent().getClassName());
        // The stored start time is parsed back through ScheduleDateUtil, so a start at 10:00 must
        // give a trigger at 09:45, both in epoch milliseconds.
        assertEquals(ScheduleDateUtil.getDBDate("" + ScheduleDAO.getScheduleTime("105")[0]).getTime() - 15 * 60000, alarm.triggerAtTime);

        // Two receptions are compared: with another app's activity on top, and then with no task
        // at all; both must post notification 105 with the session's title.
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName("com.android.launcher", "Home"); // another app is in front
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));
        new Receivers().onReceive(app, fired);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications)
                .getNotification(105).extras.getCharSequence("android.text").toString().contains("The future of fermentation"));
        // Cleared between the two receptions so that the second check sees only the notification
        // from the second one.
        notifications.cancelAll();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList()); // the app has no task left
        new Receivers().onReceive(app, fired);
        assertNotNull(shadowOf(notifications).getNotification(105));

        // Only session 105 is in my schedule, so the my-schedule list holds exactly one row.
        ListView mine = firstPage(new Intent().putExtra("myschedule", true).putExtra("sortmode", 0));
        assertEquals(1, mine.getAdapter().getCount());

        // Removing the reminder must cancel the alarm set above, leaving no scheduled alarm.
        ScheduleDAO.removeAlertNotification(app, "105");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    // SC.6
    @Test
    public void questionOnASessionHappeningNowReachesTheServerWithThePickedSpeakers() throws Exception {
        // Two speaker links for session 103 are added to the server's content, and the second sync
        // pulls them in, so the picker has exactly two entries.
        for (int speaker : new int[]{202, 203}) { // the all-day stream 103 gets two speakers
            server.store.putContent("12", "event_agenda_people", new JSONObject().put("fk_agenda_id", 103).put("fk_person_id", speaker).put("status", "A"));
        }
        new SyncTask(null).run();
        ScheduleDetailsActivity detail = Robolectric.buildActivity(ScheduleDetailsActivity.class,
                ScheduleDetailsActivity.getIntent(app, "103", false)).setup().get();
        // await returns the found view, so the click runs only once the button has rendered; a
        // timeout would throw here on null.
        await(() -> findText(detail.getWindow().getDecorView(), "Ask a question")).performClick();
        LiveQuestionActivity live = Robolectric.buildActivity(LiveQuestionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        View submit = live.findViewById(R.id.img_right_1);

        // Validation order is checked: an empty question is refused first, then a question with no
        // speaker, each with its own toast.
        submit.performClick();
        assertEquals(live.getString(R.string.errmsg_que_blank), ShadowToast.getTextOfLatestToast());
        ((EditText) live.findViewById(R.id.et_msg)).setText("Which oil keeps the crunch?");
        submit.performClick();
        assertEquals(live.getString(R.string.errmsg_speaker_blank), ShadowToast.getTextOfLatestToast());

        live.findViewById(R.id.btn_speakerlist).performClick();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = pick.getListView();
        assertEquals(2, names.getAdapter().getCount());
        // The list order is not assumed; the index of the row whose text contains the wanted name
        // is used.
        int kenji = names.getAdapter().getItem(0).toString().contains("Kenji Sato") ? 0 : 1;
        names.performItemClick(names.getAdapter().getView(kenji, null, names), kenji, kenji);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1 speaker selected", ((TextView) live.findViewById(R.id.btn_speakerlist)).getText().toString());
        submit.performClick();

        // The post goes out in the background; the success toast marks the point after which the
        // server's store holds the question.
        assertNotNull(await(() -> live.getString(R.string.successmsg_que_post).equals(ShadowToast.getTextOfLatestToast())));
        JSONObject asked = server.store.records("live_questions").get(0);
        assertEquals("103", asked.getString("agenda_id"));
        assertEquals("Which oil keeps the crunch?", asked.getString("question_text"));
        // Only speaker 202 was picked, so the array holds just that id.
        assertEquals("[202]", asked.getJSONArray("speakers").toString());
    }

    // AL.1: the reminders parse session times on the thread pool while the agenda parses on the main thread
    @Test
    public void sessionTimesParseRightOnTwoThreadsAtOnce() throws Exception {
        // 400 timestamps varying month, day, hour and minute; for i = 13 the format gives
        // 2017-02-14 13:13:00.
        final String[] times = new String[400];
        final long[] expected = new long[times.length];
        for (int i = 0; i < times.length; i++) {
            times[i] = String.format("2017-%02d-%02d %02d:%02d:00", 1 + i % 12, 1 + i % 28, i % 24, i % 60);
            // Expected values come from single-threaded parses done before any concurrency starts.
            expected[i] = ScheduleDateUtil.getDBDate(times[i]).getTime();
        }
        // Counts wrong results and exceptions from both threads alike; any nonzero count fails the
        // test.
        final AtomicInteger wrong = new AtomicInteger();
        // Both threads wait here so that their parsing loops overlap instead of running one after
        // the other.
        final CyclicBarrier together = new CyclicBarrier(2);
        class Parse implements Runnable {
            final int offset;
            Parse(int offset) { this.offset = offset; }
            public void run() {
                try {
                    together.await();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                // Each thread does 200 passes, 80,000 parses; the offset keeps the two on
                // different strings at the same moment, e.g. at n = 0 one parses times[0] and the
                // other times[200].
                for (int n = 0; n < 200 * times.length; n++) {
                    int i = (n + offset) % times.length;
                    try {
                        if (ScheduleDateUtil.getDBDate(times[i]).getTime() != expected[i]) wrong.incrementAndGet();
                    } catch (Exception e) {
                        wrong.incrementAndGet();
                    }
                }
            }
        }
        Thread background = new Thread(new Parse(times.length / 2));
        background.start();
        // The test thread runs the second Parse itself, then joins so that the count is final
        // before the assertion.
        new Parse(0).run();
        background.join();
        assertEquals(0, wrong.get());
    }

    // SC.7: a session's note is saved and shared as plain text
    @Test
    public void noteIsSavedAndSharedAsText() throws Exception {
        ScheduleNotesActivity notes = Robolectric.buildActivity(ScheduleNotesActivity.class,
                new Intent().putExtra("scheduleid", "101")).setup().get();
        // A filled title is taken as the sign that loading finished, so the typed note is not
        // overwritten by the load.
        await(() -> ((TextView) notes.findViewById(R.id.txt_title)).length() > 0); // the stored note is loaded
        ((EditText) notes.findViewById(R.id.et_notes)).setText("Ask about cold chains");
        // The second right image opens a list dialog of share choices.
        notes.findViewById(R.id.img_right_2).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(choices).performItemClick(1); // this note
        // The started intent is a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(notes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // endsWith allows other text before the note in the shared body.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Ask about cold chains"));
    }
}
