/*
 * Checks that DowloadFileToSD, run on the test thread, copies a 5000-byte body from a local HTTP
 * server into a temp file and reports success with its own id through onDowload. It then checks
 * that an empty URL is reported as a failure. The server is stopped in the finally block whether
 * or not the assertions pass.
 */
package com.ralnevel.android.localbitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevel.android.eventedge.HttpClientRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(HttpClientRunner.class)
@Config(application = android.app.Application.class)
public class DowloadFileToSDTest {

    @Test
    public void downloadsTheFileAndReportsSuccess() throws Exception {
        byte[] body = new byte[5000];
        // The cast wraps every 256 bytes, so the body repeats 0..255; a chunk written at the wrong
        // offset would no longer match.
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.pdf", ex -> {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        server.start();
        try {
            File out = File.createTempFile("material", ".pdf");
            // An array is used because the anonymous callbacks can only capture effectively final
            // locals: slot 0 records that onDowload ran, slot 1 that it reported success for id 7.
            boolean[] done = new boolean[2];
            new DowloadFileToSD(7, "http://127.0.0.1:" + server.getAddress().getPort() + "/a.pdf", out.getPath(),
                    new DowloadFileToSD.Callback() {
                        public void onProgress(int id, int progress) { }
                        public void onDowload(boolean success, int id, String url, String path) {
                            done[0] = true; done[1] = success && id == 7;
                        }
                    }).run();
            // run() is called directly, so the callback must already have fired by the time it
            // returns.
            assertTrue(done[0] && done[1]);
            assertArrayEquals(body, Files.readAllBytes(out.toPath()));

            // The slot is set to true first, so the assertFalse below can only pass if the
            // callback wrote false.
            done[1] = true;
            new DowloadFileToSD(8, "", out.getPath(), new DowloadFileToSD.Callback() {
                public void onProgress(int id, int progress) { }
                public void onDowload(boolean success, int id, String url, String path) { done[1] = success; }
            }).run();
            assertFalse(done[1]);
        } finally {
            server.stop(0);
        }
    }
}
