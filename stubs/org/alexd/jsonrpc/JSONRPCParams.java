// Stand-in for android-json-rpc (org.alexd.jsonrpc; not served by any registry here).
package org.alexd.jsonrpc;

public class JSONRPCParams {

    /** Protocol version a client speaks: 2.0 adds the "jsonrpc":"2.0" member to each request. */
    public enum Versions {
        VERSION_1, VERSION_2
    }
}
