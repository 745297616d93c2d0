/*
 * Runs the app's SyncTask twice against EventServer with encryption on. The first run must fill
 * agendas, active home-page rows and profiles for event 12. Then a sponsor row is added to the
 * server's store, and the second run must insert it and move the stored log id to that of the last
 * entry in the server's log.
 */
package server;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.DatabaseConfig;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.syncutility.SyncTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's SyncTask fills its tables from the stub's query log (encrypted), then picks up a later change. */
@RunWith(HttpClientRunner.class)
@Config(application = android.app.Application.class)
public class StubSyncTest {

    /**
     * Runs a query that yields one number, such as COUNT(*), and returns its first column as a
     * long. Try-with-resources closes the cursor.
     */
    static long count(String sql) throws Exception {
        try (Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void firstSyncFillsTablesAndLaterSyncAddsNewRow() throws Exception {
        EventServer server = EventServer.start(0);
        try {
            DatabaseUtil.init(RuntimeEnvironment.getApplication(), "stubsync.db", 1, new DatabaseConfig() {
                public void onCreate(SQLiteDatabase db) {
                }

                public void onUpgrade(SQLiteDatabase db) {
                }
            });
            UrlUtil.EE_BASE_URL = server.baseUrl;
            EventEdgeApplication.EVENT_ID = "12";
            EventEdgeApplication.encrptd = true;

            // A null listener: the sync runs on the test thread with no progress callbacks.
            new SyncTask(null).run();
            assertEquals(7, count("SELECT COUNT(*) FROM event_agendas WHERE fk_event_id = '12'"));
            assertEquals(30, count("SELECT COUNT(*) FROM event_home_page WHERE status = 'A'"));
            assertEquals(3, count("SELECT COUNT(*) FROM acnt_profiles"));
            String logId = EventPreferenceUtil.getPreference("log_id", "12");

            server.store.putContent("12", "event_sponsors", new JSONObject().put("sponsor_id", 303).put("sponsor_name", "Late Sponsor")
                    .put("fk_event_id", "12").put("status", "A").put("sponsor_section", 1));
            new SyncTask(null).run();
            assertEquals(1, count("SELECT COUNT(*) FROM event_sponsors WHERE sponsor_name = 'Late Sponsor'"));
            String newLogId = EventPreferenceUtil.getPreference("log_id", "12");
            assertEquals(server.store.log.get(server.store.log.size() - 1).getString("log_id"), newLogId);
            // Compared as numbers, not strings, so "10" counts as later than "9".
            assertEquals(true, Long.parseLong(newLogId) > Long.parseLong(logId));
        } finally {
            // encrptd is static, so it is reset even on failure, keeping other tests off the
            // encrypted path.
            EventEdgeApplication.encrptd = false;
            server.stop();
        }
    }
}
