/*
 * Builds HttpURLConnections and returns their replies as Apache HttpResponse objects. A caller
 * gets a connection from createConnection, may write a body with setPostEntity or setStringEntity,
 * then calls getHttpResponse. The order matters: getResponseCode sends the request, so any body
 * must already be written. The body writers only flush, and the stream of a reply with a known
 * length stays open inside the entity.
 */
package com.ralnevel.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * HttpURLConnection helpers that hand the reply over as an Apache HttpResponse.
 */
public class HttpURLConnectionUtility {

    /**
     * Milliseconds: 15 s to connect and 60 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    public static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }

    /** Writes the entity as the request body, with its content type. */
    public static void setPostEntity(HttpURLConnection connection, HttpEntity entity) throws IOException {
        // setDoOutput has to come before getOutputStream; on HttpURLConnection it also turns the
        // default GET into a POST.
        connection.setDoOutput(true);
        Header contentType = entity.getContentType();
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType.getValue());
        }
        OutputStream out = connection.getOutputStream();
        entity.writeTo(out);
        // The stream is only flushed, not closed; the reply is read later through getHttpResponse.
        out.flush();
    }

    /** Writes the string, UTF-8 encoded, as the request body. */
    public static void setStringEntity(HttpURLConnection connection, String body) throws IOException {
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        // Always UTF-8; no Content-Type is set here, so the caller sets it if the server needs
        // one.
        out.write(body.getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Sends the request and wraps the reply: status, headers and body (the error body for an
     * error status). A body of unknown length is read here so the entity always has a length.
     */
    public static HttpResponse getHttpResponse(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        String message = connection.getResponseMessage();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, message == null ? "" : message);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection reports the status line under a null key; it is skipped so that
            // only real headers are copied.
            if (header.getKey() == null) {
                continue;
            }
            for (String value : header.getValue()) {
                // A repeated header is added once per value, so two Set-Cookie lines become two
                // headers.
                response.addHeader(header.getKey(), value);
            }
        }
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // -1 when the reply has no Content-Length, as with chunked transfer.
        long length = connection.getContentLength();
        if (in == null) {
            in = new java.io.ByteArrayInputStream(new byte[0]);
            length = 0;
        } else if (length < 0) {
            // With an unknown length the whole body is buffered and the connection stream is
            // closed. A chunked 10 KB reply then becomes an entity of length 10240.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            byte[] body = out.toByteArray();
            in = new java.io.ByteArrayInputStream(body);
            length = body.length;
        }
        BasicHttpEntity entity = new BasicHttpEntity();
        // With a known length the live connection stream is handed over, so the caller has to read
        // and close it.
        entity.setContent(in);
        entity.setContentLength(length);
        String contentType = connection.getContentType();
        if (contentType != null) {
            entity.setContentType(contentType);
        }
        response.setEntity(entity);
        return response;
    }
}
