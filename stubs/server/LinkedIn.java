/*
 * Keeps tokens, members and shares in synchronized lists that handle reads and changes on every
 * request. Form-encoded POST fields and the OAuth Authorization header are merged into q before
 * the token lookup, so oauth_token may come from either.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A small replacement of LinkedIn's v1 API (served under linkedin/) as the app calls it through
 * linkedin-j and signpost: OAuth 1.0a (uas/oauth/requestToken; uas/oauth/authorize, a sign-in page
 * that sends the member back to the callback with a verifier; uas/oauth/accessToken), the signed-in
 * member's profile (v1/people/~) and a share (POST v1/people/~/shares), which it keeps in shares.
 */
public final class LinkedIn {
    /** Tokens given out: {token, secret, callback, verifier, member, access}. */
    final List<JSONObject> tokens = Collections.synchronizedList(new ArrayList<>());
    /** Members who signed in: {id, email}. */
    final List<JSONObject> members = Collections.synchronizedList(new ArrayList<>());
    /** Shares posted: {id, member, comment, visibility}. */
    public final List<JSONObject> shares = Collections.synchronizedList(new ArrayList<>());

    void handle(HttpExchange x, String p, Map<String, String> q, byte[] body) throws Exception {
        if ("POST".equals(x.getRequestMethod()) && String.valueOf(x.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded"))
            q.putAll(EventServer.query(EventServer.text(body)));
        // OAuth signatures are parsed but never verified here, whereas LinkedIn checked each
        // signed request against the consumer secret.
        q.putAll(Outside.oauth(x.getRequestHeaders().getFirst("Authorization")));
        JSONObject t = find(tokens, "token", q.get("oauth_token"));
        if (p.equals("uas/oauth/requestToken")) {
            t = token().put("callback", q.getOrDefault("oauth_callback", "oob"));
            form(x, t, "&oauth_callback_confirmed=true");
        } else if (p.equals("uas/oauth/authorize")) {
            String email = q.getOrDefault("session_key", "").trim().toLowerCase();
            if (t == null || t.has("access")) {
                send(x, 401, "text/plain", "unknown request token");
            } else if (email.isEmpty()) {
                // LinkedIn's sign-in page asked for a password as well; this form takes only an
                // e-mail and creates a member the first time an address is seen.
                send(x, 200, "text/html", "<html><body><form method=\"post\" action=\"authorize\"><input type=\"hidden\" name=\"oauth_token\" value=\""
                        + t.getString("token") + "\">E-mail <input name=\"session_key\"> <input type=\"submit\" value=\"Allow access\"></form></body></html>");
            } else {
                JSONObject m = find(members, "email", email);
                if (m == null) members.add(m = new JSONObject().put("id", "m" + (members.size() + 1)).put("email", email));
                t.put("member", m.getString("id")).put("verifier", Integer.toString(100000 + (int) (Math.random() * 900000)));
                String cb = t.getString("callback");
                x.getResponseHeaders().set("Location", cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + t.getString("token") + "&oauth_verifier=" + t.getString("verifier"));
                send(x, 302, "text/plain", "");
            }
        } else if (p.equals("uas/oauth/accessToken")) {
            if (t == null || t.has("access") || !t.optString("verifier", "-").equals(q.get("oauth_verifier"))) {
                send(x, 401, "text/plain", "oauth_problem=token_rejected");
            } else {
                tokens.remove(t);
                // The announced 60-day lifetime is never enforced here, so an access token stays
                // valid until the server stops.
                form(x, token().put("member", t.getString("member")).put("access", true), "&oauth_expires_in=5184000");
            }
        } else if (t == null || !t.has("access")) {
            send(x, 401, "text/xml", error(401, "[unauthorized]. The token used in the OAuth request is not valid."));
        } else if (p.equals("v1/people/~") && "GET".equals(x.getRequestMethod())) {
            JSONObject m = find(members, "id", t.getString("member"));
            // LinkedIn's default profile also carried last-name and headline; this gives only the
            // id and a first-name cut from the e-mail.
            send(x, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><person><id>" + m.getString("id") + "</id><first-name>"
                    + m.getString("email").replaceFirst("@.*", "") + "</first-name></person>");
        } else if (p.equals("v1/people/~/shares") && "POST".equals(x.getRequestMethod())) {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(EventServer.text(body))));
            String comment = d.getElementsByTagName("comment").getLength() > 0 ? d.getElementsByTagName("comment").item(0).getTextContent() : "";
            if (comment.trim().isEmpty()) {
                send(x, 400, "text/xml", error(400, "A share must have a comment."));
            } else {
                String id = String.valueOf(shares.size() + 1);
                String visibility = d.getElementsByTagName("code").getLength() > 0 ? d.getElementsByTagName("code").item(0).getTextContent() : "connections-only";
                shares.add(new JSONObject().put("id", id).put("member", t.getString("member")).put("comment", comment).put("visibility", visibility));
                send(x, 201, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><update><update-key>UPDATE-" + t.getString("member") + "-" + id + "</update-key></update>");
            }
        } else {
            send(x, 404, "text/xml", error(404, "Unknown resource."));
        }
    }

    JSONObject token() throws Exception {
        JSONObject t = new JSONObject().put("token", Long.toHexString(Double.doubleToLongBits(Math.random())))
                .put("secret", Long.toHexString(Double.doubleToLongBits(Math.random())));
        tokens.add(t);
        return t;
    }

    static JSONObject find(List<JSONObject> list, String key, String value) {
        synchronized (list) {
            for (JSONObject o : list) if (o.optString(key).equals(value)) return o;
        }
        return null;
    }

    static void form(HttpExchange x, JSONObject t, String extra) throws Exception {
        send(x, 200, "text/plain", "oauth_token=" + t.getString("token") + "&oauth_token_secret=" + t.getString("secret") + extra);
    }

    static String error(int status, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><status>" + status + "</status><timestamp>" + System.currentTimeMillis()
                + "</timestamp><error-code>0</error-code><message>" + message + "</message></error>";
    }

    static void send(HttpExchange x, int status, String ct, String text) throws IOException {
        EventServer.send(x, status, ct, EventServer.utf8(text));
    }
}
