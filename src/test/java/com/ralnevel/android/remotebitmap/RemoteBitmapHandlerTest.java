/*
 * Exercises RemoteBitmapHandler against a local HTTP server. The first test shows that a missing
 * image is fetched in the background and its id is reported through the descriptor callback. It is
 * then kept in the descriptor's directory under the URL's last path segment, so a fresh handler
 * can read it without a second request. The second test plants a truncated PNG in that directory
 * and checks that it gives null rather than an exception, and that the fetch replaces it with a
 * whole copy.
 */
package com.ralnevel.android.remotebitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ralnevel.android.eventedge.HttpClientRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(HttpClientRunner.class)
@Config(application = android.app.Application.class)
public class RemoteBitmapHandlerTest {

    @Test
    public void deliversAFetchedBitmapThenServesItFromStorage() throws Exception {
        Bitmap source = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // The fill colour does not matter to the checks below; only the 8x6 size is asserted.
        source.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so the decoded size must come back as
        // 8x6.
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] body = png.toByteArray();
        // This counts the requests the server receives, so the test can prove that the storage
        // read at the end made no request.
        int[] hits = new int[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/uploads/speakers/p1.png", ex -> {
            hits[0]++;
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/uploads/speakers/p1.png";
            List<Integer> done = new ArrayList<>();
            // done::add receives the id passed to getRemoteImage once the fetch finishes, which is
            // 4 here.
            RemoteBitmapDescriptor descriptor = new RemoteBitmapDescriptor(context, done::add, null, null, true, "speakers");
            RemoteBitmapHandler handler = new RemoteBitmapHandler();

            assertNull(handler.getRemoteImage(url, descriptor, 4)); // not there yet: fetch queued
            // Polls up to 200 times 20 ms, about 4 seconds, and idles the main looper each round
            // so that work posted to it, including the callback, can run.
            for (int i = 0; i < 200 && done.isEmpty(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The callback must have fired exactly once, with id 4.
            assertEquals(List.of(4), done);
            Bitmap fetched = handler.getRemoteImage(url, descriptor, 4);
            assertNotNull(fetched);
            assertEquals(8, fetched.getWidth());
            // The copy in storage is named after the last URL segment, p1.png.
            assertTrue(new File(descriptor.path, "p1.png").exists());
            handler.terminate();

            // A new handler (empty memory cache) takes it from storage without asking the server.
            Bitmap stored = new RemoteBitmapHandler().getImage(url, descriptor);
            assertNotNull(stored);
            assertEquals(6, stored.getHeight());
            // A single hit means that neither the second getRemoteImage nor the new handler's
            // getImage went to the server.
            assertEquals(1, hits[0]);
        } finally {
            server.stop(0);
        }
    }

    // VI.1: a storage copy cut short (as while it is being written) gives no image, not a crash;
    // the fetch then puts a whole copy in its place.
    @Test
    public void aCutShortStorageCopyIsRefetched() throws Exception {
        Bitmap source = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] body = png.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/uploads/videos/v1.png", ex -> {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/uploads/videos/v1.png";
            List<Integer> done = new ArrayList<>();
            RemoteBitmapDescriptor descriptor = new RemoteBitmapDescriptor(RuntimeEnvironment.getApplication(), done::add, null, null, true, "videos");
            File copy = new File(descriptor.path, "v1.png");
            // Only the first 40 bytes of the PNG are written, leaving a file that exists but
            // cannot be decoded.
            java.nio.file.Files.write(copy.toPath(), java.util.Arrays.copyOf(body, 40));
            RemoteBitmapHandler handler = new RemoteBitmapHandler();

            assertNull(handler.getImage(url, descriptor));
            assertNull(handler.getRemoteImage(url, descriptor, 1)); // fetch queued
            for (int i = 0; i < 200 && done.isEmpty(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(8, handler.getRemoteImage(url, descriptor, 1).getWidth());
            // A fresh handler reads from storage, so a height of 6 shows that the truncated file
            // was overwritten by the full download.
            assertEquals(6, new RemoteBitmapHandler().getImage(url, descriptor).getHeight()); // the whole copy
            // The directory must hold only v1.png, so the fetch left no extra file beside the
            // copy.
            assertEquals(List.of("v1.png"), List.of(new File(descriptor.path).list()));
            handler.terminate();
        } finally {
            server.stop(0);
        }
    }
}
