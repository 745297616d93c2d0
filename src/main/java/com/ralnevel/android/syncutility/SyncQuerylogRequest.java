/*
 * Downloads the query-log entries that follow a given log id for the current event and returns the
 * response body as a string, decrypting it first when the application's encryption flag is set.
 * doGet streams the body into memory in 1000-byte chunks and reports start, percent progress and
 * failure to an optional SyncListener. The public interrupted flag is the only shared state:
 * another thread sets it, and doGet checks it before reporting the start and before handling each
 * chunk, ending with an InterruptedException.
 */
package com.ralnevel.android.syncutility;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.http.AES256Cipher;
import com.ralnevel.android.http.HttpURLConnectionUtility;
import com.ralnevel.android.http.RSAEncryption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Utility to get new querylogs
 */
public class SyncQuerylogRequest {

    /**
     * Volatile so a write from another thread is seen by the download loop without locking;
     * nothing here resets it, so once true it stays true for this instance.
     */
    public volatile boolean interrupted;

    /**
     * Returns null on any failure other than interruption, after sending STATE_DOWNLOAD_FAIL; an
     * interruption is rethrown to the caller instead of being reported.
     */
    public String doGet(SyncListener listener, String logID) throws InterruptedException {

        int total = 0, prev = -1;
        InputStream inputStream = null;
        ByteArrayOutputStream bo = null;
        long contentLength;
        String finalString = null;

        StringBuilder url = new StringBuilder(UrlUtil.EE_BASE_URL + UrlUtil.QUERY_LOG_COMPRESSED)
                .append("?log_id=").append(logID)
                .append("&event_id=").append(EventEdgeApplication.EVENT_ID);
        try {
            HttpURLConnection connection = HttpURLConnectionUtility.createConnection(new URL(url.toString()));
            connection.setRequestMethod("GET");
            connection.addRequestProperty("Content-Type", "application/json");
            if (EventEdgeApplication.encrptd) {
                connection.addRequestProperty("pub-key", RSAEncryption.MY_PUBLIC_KEY);
                connection.addRequestProperty("semm-key", AES256Cipher.mySecrectKey);
            }

            HttpResponse response = HttpURLConnectionUtility.getHttpResponse(connection);
            inputStream = response.getEntity().getContent();
            contentLength = response.getEntity().getContentLength();

            byte[] buffer = new byte[1000];
            int bytesRead;
            bo = new ByteArrayOutputStream((int) contentLength);

            if (interrupted) throw new InterruptedException();

            if (listener != null)
                listener.stateChange(SyncTask.STATE_DOWNLOAD_STARTED, SyncTask.NONE);

            while ((bytesRead = inputStream.read(buffer)) != -1) {

                if (interrupted) throw new InterruptedException();

                if (listener != null) {
                    total += bytesRead;
                    // Multiplying by 100L does the math in long, so total*100 cannot overflow an
                    // int on large bodies. Example: with contentLength 5000, the first 1000-byte
                    // read gives 20, which is only recorded because prev is -1; the second read
                    // gives 40 and is reported.
                    int progress = (int) ((total * 100L) / contentLength);

                    if (progress > prev) {
                        if (prev != -1)
                            listener.stateChange(SyncTask.STATE_PROGRESS, progress);

                        prev = progress;
                    }
                }

                bo.write(buffer, 0, bytesRead);
            }

            // The response key arrives in the Semm-key header; only its first value is used,
            // passed through RSAEncryption.decryptKey, and the result serves as the key for
            // AES256Cipher.decrypt of the whole body.
            if (EventEdgeApplication.encrptd) {
                String secrectKey = null;
                Header[] headers = response.getHeaders("Semm-key");
                if (headers != null && headers.length > 0) {
                    secrectKey = headers[0].getValue();
                }
                secrectKey = RSAEncryption.decryptKey(secrectKey);
                finalString = AES256Cipher.decrypt(bo.toByteArray(), secrectKey);
            } else {
                finalString = new String(bo.toByteArray());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.stateChange(SyncTask.STATE_DOWNLOAD_FAIL, SyncTask.NONE);
        } finally {
            // Both streams are closed on every exit path; a close failure is only logged and does
            // not change the returned value.
            try {
                if (inputStream != null)
                    inputStream.close();

                if (bo != null)
                    bo.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return finalString;
    }
}
