/*
 * Drives AccountsAPI against EventServer. A malformed address is refused with code 1001, a valid
 * one gets 200, and a wrong PIN gets 1002. The PIN read back through server.pin signs in as
 * profile 1 with profile_status 2. Profile 1 then posts a board message for event 12, and a
 * syncAllProfileInfo call for profile 2, with the zero date as the chat timestamp, must return it
 * as the third chat message.
 */
package server;

import static org.junit.Assert.assertEquals;

import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.UrlUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Sign-up sends a PIN that sign-in checks; a posted board message reaches another attendee's sync. */
@RunWith(HttpClientRunner.class)
@Config(application = android.app.Application.class)
public class StubRpcTest {

    @Test
    public void pinLoginAndBoardMessageRoundTrip() throws Exception {
        EventServer server = EventServer.start(0);
        try {
            // EE_BASE_URL is static, so every later AccountsAPI call in the process goes to this
            // stub.
            UrlUtil.EE_BASE_URL = server.baseUrl;
            assertEquals(1001, AccountsAPI.signUp("not-an-email", null, false).optInt("code"));
            assertEquals(200, AccountsAPI.signUp("ana@example.com", null, false).optInt("code"));
            assertEquals(1002, AccountsAPI.verifyPin("ana@example.com", "99999", null, null).optInt("code"));
            JSONObject ok = AccountsAPI.verifyPin("ana@example.com", server.pin("ana@example.com"), null, null);
            assertEquals(200, ok.optInt("code"));
            assertEquals("1", ok.getJSONObject("profile").getString("profile_id"));
            assertEquals(2, ok.getJSONObject("profile").getInt("profile_status"));

            JSONObject post = new JSONObject().put("event_id", "12").put("profile_id", "1").put("msg_txt", "See you at A1").put("nname", "Ana");
            AccountsAPI.getJSONRPCClient().call("postMessage", post);
            JSONObject sync = AccountsAPI.getResponseFromWebservice("syncAllProfileInfo",
                    new JSONObject().put("event_id", "12").put("profile_id", "2").put("event_chat_messages", "0000-00-00 00:00:00"));
            assertEquals("See you at A1", sync.getJSONArray("event_chat_messages").getJSONObject(2).getString("message_text"));
        } finally {
            server.stop();
        }
    }
}
