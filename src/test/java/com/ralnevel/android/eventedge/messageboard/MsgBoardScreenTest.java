/*
 * Exercises the message board screen end to end under Robolectric: each test builds
 * MsgBoardListActivity through its full lifecycle, then waits for background work to land in the
 * list or on the server. messages() is the shared wait step: it pumps the main looper until the
 * adapter holds the expected count. text() reads one row's message text. The posting test follows
 * the composer intent and feeds its result back by hand. The Facebook test walks composer, social
 * settings and the SDK login screen in order, building each activity from the intent the previous
 * one started.
 */
package com.ralnevel.android.eventedge.messageboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The message board of event 12 (synced from the stub server): read, and post as Ana. */
@RunWith(HttpClientRunner.class)
public class MsgBoardScreenTest extends com.ralnevel.android.eventedge.LoggedInTest {

    /**
     * Tries at most 200 rounds of idling plus a 20 ms sleep, about 4 seconds in all. It returns
     * the list even if the count was never reached, so the caller's assertEquals reports the real
     * count instead of this helper throwing.
     */
    private static ListView messages(MsgBoardListActivity activity, int count) throws InterruptedException {
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < 200 && list.getAdapter().getCount() < count; i++) {
            // Runs the main-thread tasks queued so far, so results posted from background threads
            // reach the adapter; the sleep gives those threads time to post.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return list;
    }

    private static String text(ListView list, int position) {
        // getView with a null convertView inflates a fresh row, so the text can be read without
        // the ListView being laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_msg)).getText().toString();
    }

    // MB.1
    @Test
    public void boardShowsTheEventsMessages() throws Exception {
        MsgBoardListActivity activity = Robolectric.buildActivity(MsgBoardListActivity.class).setup().get();
        ListView list = messages(activity, 2);
        assertEquals(2, list.getAdapter().getCount());
        // The two rows are joined because their order is not asserted; each phrase only has to
        // appear in one of them.
        String all = text(list, 0) + text(list, 1);
        assertTrue(all.contains("Coffee is served in Hall A") && all.contains("street food tour"));
    }

    // MB.2: the composed message shows at once and reaches the server's board
    @Test
    public void postedMessageReachesTheServer() throws Exception {
        MsgBoardListActivity activity = Robolectric.buildActivity(MsgBoardListActivity.class).setup().get();
        // The right action button starts the composer for a result; the shadow hands back that
        // intent so the reply can be addressed to it.
        activity.onRightActionButton1Click();
        Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SocialStreamNewPostActivity.class.getName(), compose.getComponent().getClassName());
        // Stands in for the composer finishing: onActivityResult gets RESULT_OK with the text
        // under the "message" extra.
        shadowOf(activity).receiveResult(compose, Activity.RESULT_OK, new Intent().putExtra("message", "Lost a blue scarf in Hall B"));

        // The board must grow from the two seeded messages to three.
        assertEquals(3, messages(activity, 3).getAdapter().getCount());
        JSONArray board = null;
        // Polls the server up to 100 times at 50 ms, about 5 seconds, asking only for
        // event_chat_messages, until the board holds three entries.
        for (int i = 0; i < 100 && (board == null || board.length() < 3); i++) {
            Thread.sleep(50); // the post runs on a background thread
            board = AccountsAPI.getResponseFromWebservice("syncAllProfileInfo",
                    AccountsAPI.getEERequestJSONObject().put("event_chat_messages", "")).optJSONArray("event_chat_messages");
        }
        // Index 2 is the entry after the two seeded messages; its nick_name shows the post went
        // out as the signed-in user.
        assertEquals("Lost a blue scarf in Hall B", board.getJSONObject(2).getString("message_text"));
        assertEquals("Ana", board.getJSONObject(2).getString("nick_name"));
    }

    // MB.3 from the composer (ST.4): the Facebook tap opens the SDK's login screen; its login page
    // cannot be reached here, so the user backs out, and the cancel reaches the app's row
    @Test
    public void facebookLoginCancelledShowsTheRowUnconnected() throws Exception {
        MsgBoardListActivity board = Robolectric.buildActivity(MsgBoardListActivity.class).setup().get();
        board.onRightActionButton1Click();
        Intent compose = shadowOf(board).getNextStartedActivityForResult().intent;
        SocialStreamNewPostActivity post = Robolectric.buildActivity(SocialStreamNewPostActivity.class, compose).setup().get();
        post.findViewById(R.id.btnSocialSetting).performClick();
        Intent open = shadowOf(post).getNextStartedActivityForResult().intent;
        SocialSettingActivity settings = Robolectric.buildActivity(SocialSettingActivity.class, open).setup().get();
        settings.findViewById(R.id.lytFacebook).performClick();

        // The whole IntentForResult is kept so its intent can address the cancelled result sent
        // back to settings later.
        ShadowActivity.IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // As on a device: INTERNET is granted at install, and the login screen knows its caller.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // buildActivity creates the instance without running onCreate, so the calling activity can
        // be set on its shadow before setup runs the lifecycle.
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, login.intent);
        shadowOf(controller.get()).setCallingActivity(settings.getComponentName());
        FacebookActivity facebook = controller.setup().get();
        ShadowDialog.getLatestDialog().onBackPressed(); // the login page's dialog
        // Lets the finish triggered by the dialog's back press run before the result code is read.
        ShadowLooper.idleMainLooper();
        assertTrue(facebook.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(facebook).getResultCode());

        // Delivers the SDK's own result intent to settings, as the system would when the login
        // screen finishes.
        shadowOf(settings).receiveResult(login.intent, Activity.RESULT_CANCELED, shadowOf(facebook).getResultIntent());
        TextView label = settings.findViewById(R.id.lblFacebookConnected);
        assertEquals(settings.getString(R.string.social_setting_lbl_connect), label.getText().toString());
        assertNotNull(label.getAnimation()); // set by the app's callback, not by the first drawing
    }
}
