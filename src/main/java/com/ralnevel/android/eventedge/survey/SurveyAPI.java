package com.ralnevel.android.eventedge.survey;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.UrlUtil;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;

/**
 * This class interacts with the web service.
 */
public class SurveyAPI {

    public static final int ERROR_INTERNET = -1;
    public static final int ERROR_INCORRECT = 0;

    /**
     * Helper function to get an instance of JSONRPCClient.
     */
    public static JSONRPCClient getJSONRPCClient() {
        // The default endpoint is the base URL followed by the post script path.
        JSONRPCClient client = getJSONRPCClient(UrlUtil.EE_BASE_URL + "webservices/post/index.php");
        return client;
    }

    /**
     * Helper function to get an instance of JSONRPCClient.
     */
    public static JSONRPCClient getJSONRPCClient(String url) {
        // Uses JSON-RPC 2.0 and a 15000 ms (15 s) connection timeout. Debug output follows the
        // application's debug flag.
        JSONRPCClient client = JSONRPCClient.create(url, JSONRPCParams.Versions.VERSION_2);
        client.setDebug(EventEdgeApplication.isInDebug);
        client.setConnectionTimeout(15000);
        return client;
    }

}
