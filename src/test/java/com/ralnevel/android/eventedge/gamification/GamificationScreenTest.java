/*
 * Robolectric tests for the gamification screens of event 12, run on top of LoggedInTest. Small
 * helpers build the screens and wait for them. tile opens GamificationActivity with chosen extras,
 * page waits for a fragment of a given class, list waits for a non-empty ListView in it, and text
 * reads a row by building it through the adapter. click taps a row by its title and returns the
 * screen it started. redeemWithPin drives the PIN dialog, and shows searches a view tree for a
 * text. The tests cover browsing groups and tasks, redeeming by PIN or QR code, the leaderboard
 * and the profile built from the synced and posted data.
 */
package com.ralnevel.android.eventedge.gamification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.dispatcher.DispatcherService;
import com.ralnevel.android.eventedge.world_food2017.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Gamification of event 12 for Ana (profile 1), synced from the stub server. */
@RunWith(HttpClientRunner.class)
public class GamificationScreenTest extends com.ralnevel.android.eventedge.LoggedInTest {

    /**
     * Calls value before each wait and stops at the first non-null result, which also makes
     * Boolean.FALSE count as ready. Callers therefore return null to mean "not yet". After 200
     * null results, about 4 seconds, it returns null instead of failing.
     */
    protected static <T> T await(Callable<T> value) throws Exception {
        T v = null;
        for (int i = 0; i < 200 && (v = value.call()) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return v;
    }

    /**
     * The fragment's getView is null until its view is created. The list is returned only once its
     * adapter has at least one row, otherwise null on timeout.
     */
    static ListView list(Fragment f, int id) throws Exception {
        return await(() -> {
            ListView l = f.getView() == null ? null : (ListView) f.getView().findViewById(id);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0 ? l : null;
        });
    }

    /**
     * Passes the TabsInfo value and feature id as the extras GamificationActivity reads, then runs
     * it through setup.
     */
    private GamificationActivity tile(GamificationActivity.TabsInfo tabs, int feature) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamificationActivity.class)
                .putExtra(GamificationActivity.ARG_TABS_INFO, tabs)
                .putExtra(GamificationActivity.ARG_FEATURE_ID, feature);
        return Robolectric.buildActivity(GamificationActivity.class, intent).setup().get();
    }

    /**
     * Fragments are added after setup, so this polls the fragment manager and returns the first
     * one of the requested class.
     */
    static Fragment page(android.support.v4.app.FragmentActivity activity, Class<?> type) throws Exception {
        return await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    return f;
                }
            }
            return null;
        });
    }

    /**
     * Builds a fresh row view with no recycled view, so any position can be read even if it is off
     * screen. It returns "" when that row has no view with the id, for example a footer row.
     */
    private static String text(ListView list, int position, int id) {
        TextView view = list.getAdapter().getView(position, null, list).findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Depth-first search for a TextView whose text matches exactly. Dialog messages can then be
     * found without knowing the dialog's layout.
     */
    static boolean shows(android.view.View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // The instanceof check sits in the loop condition, so leaf views skip the loop.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clicking redeem on this task shows the code dialog fragment. Idling the main looper lets the
     * fragment commit, so findFragmentByTag("Dialog") can find it. The PIN is then typed and the
     * positive button pressed.
     */
    private GamificationDetailActivity redeemWithPin(long task, String pin) throws Exception {
        GamificationDetailActivity detail = Robolectric.buildActivity(GamificationDetailActivity.class,
                GamificationDetailActivity.getIntent(RuntimeEnvironment.getApplication(), task)).setup().get();
        detail.findViewById(R.id.lytRedeem).performClick();
        ShadowLooper.idleMainLooper();
        GamificationDetailActivity.RedeemViaCodeDialogFragment code = (GamificationDetailActivity.RedeemViaCodeDialogFragment)
                detail.getSupportFragmentManager().findFragmentByTag("Dialog");
        code.editCode.setText(pin);
        AlertDialog dialog = (AlertDialog) code.getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return detail;
    }

    /**
     * Clicks the first row whose txtTitle equals the title and returns the activity the click
     * started. Returns null if no row matches.
     */
    private static Intent click(android.app.Activity activity, ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list, i, R.id.txtTitle).equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        return null;
    }

    // GA.1, GA.3: the tasks come in their groups; a group opens its tasks, a task its detail
    @Test
    public void earnPointsListsGroupsThenTheirTasks() throws Exception {
        GamificationActivity activity = tile(GamificationActivity.TabsInfo.Both, 25);
        ListView groups = list(page(activity, EarnPoinListFragment.class), android.R.id.list);
        // The sample data has two task groups.
        assertEquals(2, groups.getAdapter().getCount());
        Intent group = click(activity, groups, "Explorer");
        assertEquals(GamificationSubTaskActivity.class.getName(), group.getComponent().getClassName());

        GamificationSubTaskActivity sub = Robolectric.buildActivity(GamificationSubTaskActivity.class, group).setup().get();
        ListView tasks = list(page(sub, EarnPoinListFragment.class), android.R.id.list);
        assertEquals(2, tasks.getAdapter().getCount()); // Visit Olive Grove, Stamp hunter
        Intent task = click(sub, tasks, "Visit Olive Grove");
        // The detail intent carries the task id as "taskID". A result of 0 would mean the extra
        // was missing.
        assertEquals(1101L, task.getLongExtra("taskID", 0));

        // turned (recreated), the screen shows its list again, and a search filters the list shown
        ActivityController<GamificationActivity> turned = Robolectric.buildActivity(GamificationActivity.class, activity.getIntent()).setup().recreate();
        // After recreate, the fragment and list must be looked up again on the new activity
        // instance.
        ListView shown = list(page(turned.get(), EarnPoinListFragment.class), android.R.id.list);
        assertTrue(shown.isShown());
        turned.get().getSearchView().setText("Explorer");
        // The search filters asynchronously, so this waits until exactly one row remains.
        await(() -> shown.getAdapter().getCount() == 1 ? shown : null);
        assertEquals(1, shown.getAdapter().getCount());
    }

    // GA.4, GA.2, GA.6: a task redeemed with its PIN is posted through the queue; the leaderboard shows the points
    @Test
    public void taskRedeemedWithPinEarnsPointsOnTheLeaderboard() throws Exception {
        // 4711 is the PIN that task 1102 accepts in the sample data, so the detail shows the "you
        // earned" tag.
        GamificationDetailActivity detail = redeemWithPin(1102, "4711");
        assertEquals(detail.getString(R.string.gamification_tag_you_earned),
                ((TextView) detail.findViewById(R.id.txtPointTag)).getText().toString());
        // Runs the dispatcher once so the locally queued redemption is posted to the server before
        // the leaderboard is read.
        Robolectric.buildIntentService(DispatcherService.class, new Intent()).create().handleIntent();

        GamificationActivity board = tile(GamificationActivity.TabsInfo.LeaderBoard, 34);
        ListView leaders = list(page(board, LeaderBoardFragment.class), R.id.listView);
        // The leaderboard pages its rows, so this polls until a row for Ana Lima appears.
        await(() -> {   // the first rows may still be the paging footer
            for (int i = 0; i < leaders.getAdapter().getCount(); i++)
                if (text(leaders, i, R.id.txt_title).equals("Ana Lima")) return leaders;
            return null;
        });
        boolean me = false;
        // Collects every row as title=points, so a failed check below prints the whole board.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < leaders.getAdapter().getCount(); i++) {
            rows.append(text(leaders, i, R.id.txt_title)).append('=').append(text(leaders, i, R.id.txtPointNumber)).append(' ');
            if (text(leaders, i, R.id.txt_title).equals("Ana Lima")) {
                // Ana has the 30 points from task 1102.
                assertEquals("30", text(leaders, i, R.id.txtPointNumber));
                me = true;
            }
        }
        assertTrue(rows.toString(), me);

        // GA.6: "Me" on the task shows my points, rank (Chloé has 30 too) and completed tasks
        detail.findViewById(R.id.customButton).performClick();
        GamificationProfileActivity profile = Robolectric.buildActivity(GamificationProfileActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        TextView total = profile.findViewById(R.id.totalPoint).findViewById(R.id.txtPoint);
        // The total is filled in after a load, so this waits until it reads 30.
        await(() -> "30".contentEquals(total.getText()) ? total : null);
        assertEquals("30", total.getText().toString());
        assertEquals("#2", ((TextView) profile.findViewById(R.id.rankingPoint).findViewById(R.id.txtPoint)).getText().toString());
        // One completed task, the one just redeemed.
        assertEquals("1", ((TextView) profile.findViewById(R.id.taskPoint).findViewById(R.id.txtPoint)).getText().toString());

        // back from editing my profile, the completed tasks are listed once
        profile.findViewById(R.id.iv_userPic).performClick();
        // The picture click starts a screen for a result. Delivering RESULT_OK makes the profile
        // refresh, and the count below checks that no second CompletedListFragment was added.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, profile.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CompletedListFragment).count());
    }

    // GA.4: a wrong PIN earns nothing and says so
    @Test
    public void wrongPinIsRefused() throws Exception {
        GamificationDetailActivity detail = redeemWithPin(1102, "0000");
        // Advances 400 ms of looper time so the delayed refusal alert is shown.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(shows(alert.getWindow().getDecorView(), detail.getString(R.string.gamification_incorrect_code)));
        // The refused task stays not completed in the local store.
        assertFalse(GamificationDAO.getGamificationVO("1102").isFromCompleted());
    }

    // GA.5, GA.4: the booth's QR code (as the scanner reads it) earns the task's points; another code is refused
    @Test
    public void scannedQrCodeRedeemsTheTask() throws Exception {
        // Grants the camera permission first. The redeem click for task 1101 then starts
        // EarnPointsQrActivity for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        GamificationDetailActivity detail = Robolectric.buildActivity(GamificationDetailActivity.class,
                GamificationDetailActivity.getIntent(RuntimeEnvironment.getApplication(), 1101)).setup().get();
        detail.findViewById(R.id.lytRedeem).performClick();
        Intent scan = shadowOf(detail).getNextStartedActivityForResult().intent;
        EarnPointsQrActivity scanner = Robolectric.buildActivity(EarnPointsQrActivity.class, scan).setup().get();
        // A code that does not match keeps the scanner open and shows the failure message.
        scanner.handleResult(new Result("PRESS-B2", null, null, BarcodeFormat.QR_CODE));
        assertFalse(scanner.isFinishing());
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), scanner.getString(R.string.scan_qr_points_fail_message)));

        // The matching code finishes the scanner. Its result code and intent are then handed to
        // the detail screen by hand, since separately built activities do not pass results to each
        // other.
        scanner.handleResult(new Result("OLIVE-A1", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());
        shadowOf(detail).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Task 1101 is worth 50 points in the sample data.
        assertEquals("50", ((TextView) detail.findViewById(R.id.txtPoint)).getText().toString());
        assertTrue(GamificationDAO.getGamificationVO("1101").isFromCompleted());
    }
}
