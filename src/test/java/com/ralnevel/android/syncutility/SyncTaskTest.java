/*
 * Serves a fixed query log from a local HttpServer and checks that SyncTask asks for it with the
 * stored log id, runs each entry's SQL on the local database and stores the last entry's id. setUp
 * points UrlUtil.EE_BASE_URL at the server and stores log id 4 for event 12. When the request
 * carries a pub-key header, the handler returns the log AES-encrypted and its key RSA-encrypted,
 * so the encrypted path is held to the same assertions in syncAndCheck. The last test calls
 * SyncDAO directly with an entry that cannot run and checks that neither the log id nor any table
 * changed.
 */
package com.ralnevel.android.syncutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.DatabaseConfig;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The query-log sync (SyncTask → SyncQuerylogRequest → SyncDAO) against a served log. */
@RunWith(HttpClientRunner.class)
@Config(application = android.app.Application.class)
public class SyncTaskTest {

    /**
     * Entry 5 inserts agenda 41 with bound args, and entry 6, which has no args, renames it. A
     * final title of 'Opening talk' therefore shows both entries ran, and in that order.
     */
    private static final String LOG = "[{\"log_id\":5,\"query\":\"INSERT OR REPLACE INTO event_agendas "
            + "(agenda_id, agenda_title, start_time, end_time, status, fk_event_id, is_private, modified) "
            + "VALUES (?,?,?,?,?,?,?,?)\",\"args\":[41,\"Opening\",\"2017-06-05 09:00:00\",\"2017-06-05 10:00:00\",\"A\",\"12\",0,\"2017-06-01 00:00:00\"]},"
            + "{\"log_id\":6,\"query\":\"UPDATE event_agendas SET agenda_title = 'Opening talk' WHERE agenda_id = 41\"}]";

    private HttpServer server;
    /**
     * Query strings of the requests the server receives, in arrival order.
     */
    private final List<String> queries = new ArrayList<>();
    /**
     * Every state the SyncTask callback reports, in order.
     */
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SharedPreferenceUtil.init(RuntimeEnvironment.getApplication());
        DatabaseUtil.init(RuntimeEnvironment.getApplication(), "sync.db", 1, new DatabaseConfig() {
            public void onCreate(SQLiteDatabase db) { }
            public void onUpgrade(SQLiteDatabase db) { }
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/webservices/sync/", ex -> {
            queries.add(ex.getRequestURI().getQuery());
            byte[] body = LOG.getBytes("UTF-8");
            // A pub-key header switches the reply to the encrypted form; without one, the plain
            // JSON is sent.
            String pub = ex.getRequestHeaders().getFirst("pub-key");
            if (pub != null) {
                try {
                    String key = ex.getRequestHeaders().getFirst("semm-key");
                    // The header holds a Base64 X.509-encoded RSA public key.
                    PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pub)));
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.ENCRYPT_MODE, pk);
                    // The client's semm-key goes back RSA-encrypted in the Semm-key header and is
                    // also used as the AES key. Its UTF-8 bytes must therefore be 16, 24 or 32
                    // long, or init throws.
                    ex.getResponseHeaders().add("Semm-key", Base64.getEncoder().encodeToString(rsa.doFinal(key.getBytes("UTF-8"))));
                    byte[] iv = new byte[16];
                    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
                    byte[] enc = aes.doFinal(body);
                    // The reply is the 16 IV bytes followed by the ciphertext. Those first 16
                    // bytes stay as the new array's zeros, which equal iv.
                    body = new byte[16 + enc.length];
                    System.arraycopy(enc, 0, body, 16, enc.length);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        server.start();
        // The server was created on port 0, so the system picks a free port; the URL uses the port
        // actually bound.
        UrlUtil.EE_BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        EventEdgeApplication.EVENT_ID = "12";
        // Log id 4 for event 12 must come back in the first request as log_id=4.
        EventPreferenceUtil.savePreference("log_id", "4", "12");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // encrptd is a static flag, so it is reset after each test to keep the encrypted run from
        // leaking into the next.
        EventEdgeApplication.encrptd = false;
    }

    private void syncAndCheck() throws Exception {
        // run is called directly on the test thread, so the checks below follow the work it does
        // there.
        new SyncTask((state, progress) -> states.add(state)).run();

        assertEquals("log_id=4&event_id=12", queries.get(0));
        assertTrue(states.contains(SyncTask.STATE_INSTALL_FINISHED));
        // The stored id moves from 4 to 6, the id of the last entry applied.
        assertEquals("6", EventPreferenceUtil.getString("log_id", "12"));
        Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT agenda_title FROM event_agendas WHERE agenda_id = 41", null);
        assertTrue(c.moveToFirst());
        assertEquals("Opening talk", c.getString(0));
        c.close();
    }

    @Test
    public void appliesTheLogAndMovesTheLogId() throws Exception {
        syncAndCheck();
    }

    @Test
    public void decryptsAnEncryptedLog() throws Exception {
        EventEdgeApplication.encrptd = true;
        syncAndCheck();
    }

    @Test
    public void aFailingEntryKeepsTheOldLogIdAndNothingOfTheReply() throws Exception {
        // The served log plus a seventh entry naming a table that does not exist, so saveData
        // fails at that entry.
        org.json.JSONArray bad = new org.json.JSONArray(LOG).put(new org.json.JSONObject()
                .put("log_id", 7).put("query", "INSERT INTO no_such_table VALUES (1)"));
        SyncDAO.initSync();
        String latest = null;
        // saveData is expected to throw, which leaves latest null. finishInstall still runs in
        // finally with that null.
        try {
            latest = SyncDAO.saveData(bad);
        } catch (Exception expected) {
        } finally {
            SyncDAO.finishInstall(latest, "12");
        }
        // With latest null the log id stays 4, and an agenda count of 0 shows that entries 5 and 6
        // were not kept either, so nothing from the failed batch remains.
        assertEquals("4", EventPreferenceUtil.getString("log_id", "12"));
        Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT COUNT(*) FROM event_agendas", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }
}
