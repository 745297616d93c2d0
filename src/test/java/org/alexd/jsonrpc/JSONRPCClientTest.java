/*
 * Runs JSONRPCClient against a local HttpServer at /rpc that reads the request's jsonrpc, id,
 * method and first params object and answers by method. add returns a result object with the sum,
 * nothing returns a JSON null result, refuse returns an error member, and any other method gets
 * HTTP 500. Each test builds a new version-2 client with a connection timeout of 5000. The tests
 * check that a result is returned, that a null result becomes Java null, and that both an error
 * member and a failing status raise JSONRPCException.
 */
package org.alexd.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ralnevel.android.eventedge.HttpClientRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The JSON-RPC stand-in against a tiny server: result, error object, null result, HTTP failure. */
@RunWith(HttpClientRunner.class)
@Config(application = android.app.Application.class)
public class JSONRPCClientTest {

    private HttpServer server;
    private String url;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rpc", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // transferTo needs Java 9 or later.
            in.transferTo(body);
            String reply;
            int status = 200;
            try {
                JSONObject request = new JSONObject(body.toString("UTF-8"));
                // params must be an array whose first element is an object. Otherwise getJSONArray
                // or getJSONObject throws, and the reply becomes a 400.
                JSONObject param = request.getJSONArray("params").getJSONObject(0);
                // jsonrpc and id are echoed from the request, so the reply matches the call that
                // made it.
                JSONObject answer = new JSONObject().put("jsonrpc", request.getString("jsonrpc")).put("id", request.get("id"));
                switch (request.getString("method")) {
                    case "add":
                        answer.put("result", new JSONObject().put("code", 1).put("sum", param.getInt("a") + param.getInt("b")));
                        break;
                    case "nothing":
                        answer.put("result", JSONObject.NULL);
                        break;
                    case "refuse":
                        answer.put("error", new JSONObject().put("code", 2049).put("message", "no " + param.getString("who")));
                        break;
                    default:
                        // An unknown method still gets the jsonrpc and id answer, but with status
                        // 500; httpFailureIsThrown relies on this case.
                        status = 500;
                }
                reply = answer.toString();
            } catch (Exception e) {
                // A body that cannot be read as such a request gets its exception text back with
                // status 400.
                reply = e.toString();
                status = 400;
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rpc";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private JSONRPCClient client() {
        JSONRPCClient client = JSONRPCClient.create(url, JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(5000);
        return client;
    }

    @Test
    public void callReturnsTheResultComputedFromTheParams() throws Exception {
        JSONObject result = (JSONObject) client().call("add", new JSONObject().put("a", 2).put("b", 40));
        assertEquals(42, result.getInt("sum"));
        // A JSON null result comes back as Java null, not JSONObject.NULL.
        assertNull(client().call("nothing", new JSONObject()));
    }

    @Test
    public void errorMemberIsThrownWithItsJson() throws Exception {
        try {
            client().call("refuse", new JSONObject().put("who", "pin"));
            fail("no exception");
        } catch (JSONRPCException e) {
            // The exception message carries the error object as JSON text, so its code and message
            // can be parsed back out.
            JSONObject error = new JSONObject(e.getMessage());
            assertEquals(2049, error.getInt("code"));
            assertEquals("no pin", error.getString("message"));
        }
    }

    @Test(expected = JSONRPCException.class)
    public void httpFailureIsThrown() throws Exception {
        client().call("unknown", new JSONObject());
    }
}
