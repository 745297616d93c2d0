// Stand-in for android-json-rpc (org.alexd.jsonrpc; not served by any registry here).
package org.alexd.jsonrpc;

/**
 * A failed call: transport or parse error, or an "error" member in the reply (then the message
 * is that member's JSON text).
 */
public class JSONRPCException extends Exception {

    public JSONRPCException(String message) {
        super(message);
    }

    public JSONRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
