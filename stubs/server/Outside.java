/*
 * handle strips an optional service prefix, merges form-encoded bodies into q and parses the
 * Authorization header. It then routes by path: Instagram, Flickr services, Yelp search and
 * SnowShoe stamps each have a branch, and every other path goes to Twitter. The constructor
 * creates images in s.files for the stored Flickr and Instagram records and for the two Twitter
 * avatars, resets each tweet's favourites and retweet count, and gives every stored stamp the
 * signature of one fixed five-point shape. Twitter and Flickr sign-in both use grant, which keeps
 * its tokens in the grants records.
 */
package server;

import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small replacements of the outside services the app calls, answered from the Store: Twitter's
 * REST 1.1 and OAuth as twitter4j 4.0.7 calls them (sign-in is a plain token grant for user
 * "eventguest"), Flickr's REST/upload/OAuth as flickrj-android calls them, Instagram's v1 (tag
 * media, media, likes, comments, OAuth), Yelp's v2 search and SnowShoe's v2 stamp check. Paths are
 * served with or without a twitter/, flickr/, instagram/, yelp/ or snowshoe/ prefix.
 */
final class Outside {
    static final Pattern PREFIX = Pattern.compile("^(twitter|flickr|instagram|yelp|snowshoe)/");
    final Store s;
    final String base;
    final SimpleDateFormat twDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

    Outside(Store s, String base) throws Exception {
        this.s = s;
        this.base = base;
        twDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (JSONObject f : s.records("flickr")) s.files.put("f" + f.optString("id") + ".png", s.image(f.optString("title"), 240, 180));
        for (JSONObject i : s.records("insta")) s.files.put("ig" + i.optString("id") + ".png", s.image(i.optString("caption"), 240, 240));
        for (String n : new String[]{"tw_normal.png", "tw_bigger.png"}) s.files.put(n, s.image(n, 73, 73));
        for (JSONObject t : s.records("tweets")) t.put("id", t.optLong("id")).put("fav", new JSONArray()).put("rt", 0);
        for (JSONObject st : s.records("stamps")) st.put("sig", sig(new double[]{0, 100, 0, 100, 50}, new double[]{0, 0, 100, 100, 50}));
    }

    static boolean handles(String path) {
        String p = PREFIX.matcher(path).replaceFirst("");
        return path.matches("^(twitter|flickr|instagram|yelp|snowshoe)/.*") || p.matches("^(1\\.1|oauth2?|services|v1|v2|api/v2)/.*");
    }

    /** {content type, bytes} or {302, location}. */
    Object[] handle(String method, String path, Map<String, String> q, Headers h, byte[] body) throws Exception {
        String pre = path.contains("/") && PREFIX.matcher(path).find() ? path.substring(0, path.indexOf('/')) : "";
        String p = PREFIX.matcher(path).replaceFirst("");
        if (h.getFirst("Content-Type") != null && h.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"))
            q.putAll(EventServer.query(new String(body, StandardCharsets.UTF_8)));
        Map<String, String> auth = oauth(h.getFirst("Authorization"));
        if (pre.equals("instagram") || p.startsWith("v1/") || q.containsKey("client_id")) return instagram(method, p, q);
        if (p.startsWith("services/")) return flickr(p, q, h, body);
        if (p.startsWith("v2/search")) return json(yelp(q));
        if (p.startsWith("api/v2/stamp")) return json(stamp(q));
        return twitter(method, p, q, auth);
    }

    static Object[] json(Object o) throws Exception {
        return new Object[]{"application/json", EventServer.utf8(o.toString())};
    }

    static Object[] text(String t) throws Exception {
        return new Object[]{"text/plain", EventServer.utf8(t)};
    }

    static Map<String, String> oauth(String header) {
        Map<String, String> m = new java.util.HashMap<>();
        if (header == null) return m;
        if (header.startsWith("Bearer ")) m.put("bearer", header.substring(7));
        Matcher x = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (x.find()) m.put(x.group(1), EventServer.dec(x.group(2)));
        return m;
    }

    String hex() {
        return Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(System.nanoTime());
    }

    /** Request token -> authorize (redirect to the callback with a verifier) -> access token. */
    Object[] grant(String step, Map<String, String> a, String tokenPrefix, String extra) throws Exception {
        switch (step) {
            case "request_token": {
                String tok = "rq" + hex();
                s.records("grants").add(new JSONObject().put("token", tok).put("callback", a.getOrDefault("oauth_callback", "oob")).put("verifier", hex()));
                return text("oauth_token=" + tok + "&oauth_token_secret=" + hex() + "&oauth_callback_confirmed=true");
            }
            case "authorize":
            case "authenticate": {
                JSONObject g = s.find("grants", "token", a.get("oauth_token"));
                if (g == null) return text("unknown request token");
                if (g.optString("callback").equals("oob")) return new Object[]{"text/html", EventServer.utf8("<html><body>PIN: " + g.optString("verifier") + "</body></html>")};
                String cb = g.optString("callback");
                return new Object[]{302, cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + g.optString("token") + "&oauth_verifier=" + g.optString("verifier")};
            }
            default: {
                JSONObject g = s.find("grants", "token", a.get("oauth_token"));
                if (g == null || !g.optString("verifier").equals(a.get("oauth_verifier"))) return text("oauth_problem=token_rejected");
                String tok = tokenPrefix + hex();
                s.records("grants").add(new JSONObject().put("token", tok).put("access", true));
                return text("oauth_token=" + tok + "&oauth_token_secret=" + hex() + extra);
            }
        }
    }

    // ---- Twitter ----

    JSONObject user(String screen) throws Exception {
        return new JSONObject().put("id", screen.equals("eventguest") ? 9001 : Math.abs(screen.hashCode())).put("id_str", "" + Math.abs(screen.hashCode()))
                .put("name", screen).put("screen_name", screen).put("profile_image_url", base + "tw_normal.png").put("profile_image_url_https", base + "tw_normal.png")
                .put("created_at", "Mon Jan 02 10:00:00 +0000 2017").put("followers_count", 10).put("friends_count", 10).put("statuses_count", 1).put("lang", "en");
    }

    /**
     * hashtags, urls and user_mentions are always empty and retweeted is always false, unlike
     * Twitter, which fills entities from the text and marks tweets the user has retweeted.
     */
    JSONObject tweet(JSONObject t, String me) throws Exception {
        JSONObject o = new JSONObject().put("id", t.optLong("id")).put("id_str", t.get("id").toString()).put("text", t.optString("text"))
                .put("created_at", twDate.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t.optString("created"))))
                .put("user", user(t.optString("user"))).put("favorited", Store.has(t.optJSONArray("fav"), me)).put("favorite_count", t.optJSONArray("fav").length())
                .put("retweeted", false).put("retweet_count", t.optInt("rt")).put("source", "web").put("lang", "en")
                .put("entities", new JSONObject().put("hashtags", new JSONArray()).put("urls", new JSONArray()).put("user_mentions", new JSONArray()));
        JSONObject orig = t.has("of") ? s.find("tweets", "id", t.get("of")) : null;
        if (orig != null) o.put("retweeted_status", tweet(orig, me));
        return o;
    }

    Object[] twitter(String method, String p, Map<String, String> q, Map<String, String> a) throws Exception {
        // Any caller gets a bearer token here; Twitter issues one only to a request authenticated
        // with the consumer key and secret.
        if (p.startsWith("oauth2/token")) return json(new JSONObject().put("token_type", "bearer").put("access_token", "AAAA" + hex()));
        if (p.startsWith("oauth/")) {
            Map<String, String> all = new java.util.HashMap<>(q);
            all.putAll(a);
            return grant(p.substring(6), all, "9001-", "&user_id=9001&screen_name=eventguest");
        }
        String me = a.containsKey("oauth_token") && a.get("oauth_token").startsWith("9001-") ? "eventguest" : null;
        String op = p.replaceFirst("^1\\.1/", "").replaceFirst("\\.json$", "");
        if (op.equals("account/verify_credentials")) return me == null ? err401() : json(user(me));
        if (op.equals("search/tweets") || op.equals("statuses/user_timeline") || op.equals("statuses/retweets_of_me") || op.startsWith("statuses/retweets/")) {
            String[] words = q.getOrDefault("q", "").toLowerCase().split("\\s+");
            String who = op.endsWith("retweets_of_me") ? me : q.get("screen_name");
            String rtOf = op.startsWith("statuses/retweets/") ? op.substring(op.lastIndexOf('/') + 1) : null;
            long max = Long.parseLong(q.getOrDefault("max_id", "" + Long.MAX_VALUE)), since = Long.parseLong(q.getOrDefault("since_id", "0"));
            int count = Integer.parseInt(q.getOrDefault("count", q.getOrDefault("rpp", "20")));
            JSONArray out = new JSONArray();
            List<JSONObject> l = new ArrayList<>(s.records("tweets"));
            l.sort(Comparator.comparing((JSONObject t) -> -t.optLong("id")));
            for (JSONObject t : l) {
                if (out.length() >= count || t.optLong("id") > max || t.optLong("id") <= since) continue;
                if (who != null && !t.optString("user").equalsIgnoreCase(who.replace("@", ""))) continue;
                if (rtOf != null && !rtOf.equals(t.opt("of") == null ? "" : t.get("of").toString())) continue;
                if (op.endsWith("retweets_of_me") && !t.has("of")) continue;
                // Each space-separated word only has to appear as a substring, with only %23
                // decoded; Twitter's search understands operators and phrases and reaches only
                // recent tweets.
                if (op.equals("search/tweets") && !Arrays.stream(words).allMatch(w -> t.optString("text").toLowerCase().contains(w.replace("%23", "#")))) continue;
                out.put(tweet(t, me));
            }
            if (!op.equals("search/tweets")) return json(out);
            return json(new JSONObject().put("statuses", out).put("search_metadata", new JSONObject().put("query", q.get("q")).put("count", count)
                    .put("max_id", out.length() > 0 ? out.optJSONObject(0).optLong("id") : 0).put("since_id", since).put("completed_in", 0.01).put("refresh_url", "")));
        }
        String idPart = op.replaceAll("^.*/", "");
        JSONObject t = s.find("tweets", "id", op.startsWith("favorites/") || op.equals("statuses/show") ? q.get("id") : idPart);
        // statuses/show answers with no token at all, though Twitter requires authentication on
        // every 1.1 endpoint.
        if (op.startsWith("statuses/show")) return t == null ? err404() : json(tweet(t, me));
        if (me == null) return err401();
        if (op.equals("statuses/update")) {
            String text = q.getOrDefault("status", "");
            // Only an empty status or one over 280 characters is refused; Twitter also rejects a
            // recent duplicate.
            if (text.isEmpty() || text.length() > 280) return err403("Status is empty or too long");
            JSONObject n = new JSONObject().put("id", System.currentTimeMillis()).put("user", me).put("text", text).put("created", s.stamp()).put("fav", new JSONArray()).put("rt", 0);
            s.records("tweets").add(n);
            return json(tweet(n, me));
        }
        if (t == null) return err404();
        // Every repeat retweet is accepted and counted, whereas Twitter refuses a second retweet
        // of the same tweet by the same user.
        if (op.startsWith("statuses/retweet/")) {
            t.put("rt", t.optInt("rt") + 1);
            JSONObject n = new JSONObject().put("id", System.currentTimeMillis()).put("user", me).put("text", "RT @" + t.optString("user") + ": " + t.optString("text"))
                    .put("created", s.stamp()).put("fav", new JSONArray()).put("rt", 0).put("of", t.optLong("id"));
            s.records("tweets").add(n);
            return json(tweet(n, me));
        }
        if (op.startsWith("statuses/destroy/")) {
            if (!t.optString("user").equals(me)) return err403("Not your tweet");
            s.records("tweets").remove(t);
            JSONObject orig = t.has("of") ? s.find("tweets", "id", t.get("of")) : null;
            if (orig != null) orig.put("rt", Math.max(0, orig.optInt("rt") - 1));
            return json(tweet(t, me));
        }
        if (op.equals("favorites/create") || op.equals("favorites/destroy")) {
            JSONArray fav = t.optJSONArray("fav");
            // Favouriting an already favourited tweet succeeds silently here; Twitter answers it
            // with an error.
            for (int i = fav.length() - 1; i >= 0; i--) if (fav.optString(i).equals(me)) fav.remove(i);
            if (op.endsWith("create")) fav.put(me);
            return json(tweet(t, me));
        }
        return err404();
    }

    static Object[] err401() throws Exception {
        return json(new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", 89).put("message", "Invalid or expired token."))));
    }

    static Object[] err404() throws Exception {
        return json(new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", 144).put("message", "No status found with that ID."))));
    }

    static Object[] err403(String m) throws Exception {
        return json(new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", 170).put("message", m))));
    }

    // ---- Flickr ----

    JSONObject flickrPhoto(JSONObject f) throws Exception {
        String url = base + "flickr/img/f" + f.optString("id") + ".png";
        JSONObject o = new JSONObject().put("id", f.get("id")).put("owner", f.get("owner")).put("secret", f.get("secret")).put("server", f.get("server"))
                .put("farm", f.optInt("farm")).put("title", f.get("title")).put("dateupload", f.optLong("dateupload", 1797000000L)).put("ispublic", 1).put("isfriend", 0).put("isfamily", 0).put("ownername", f.get("owner"));
        // Every size points to the same 240 by 180 image, where Flickr serves different dimensions
        // for each size.
        for (String k : new String[]{"sq", "t", "s", "q", "m", "n", "z", "c", "l", "o"})
            o.put("url_" + k, url).put("height_" + k, 180).put("width_" + k, 240);
        return o;
    }

    Object[] flickr(String p, Map<String, String> q, Headers h, byte[] body) throws Exception {
        if (p.startsWith("services/oauth/")) return grant(p.substring(15).replace("/", ""), q, "fl",
                "&fullname=Event%20Guest&user_nsid=90010%40N01&username=eventguest");
        if (p.startsWith("services/upload")) {
            String ct = h.getFirst("Content-Type"), b = new String(body, StandardCharsets.ISO_8859_1), title = "Upload", img = null;
            String tags = "";
            String boundary = ct == null ? "" : ct.replaceFirst(".*boundary=", "");
            for (String part : b.split("--" + Pattern.quote(boundary))) {
                int i = part.indexOf("\r\n\r\n");
                if (i < 0) continue;
                String head = part.substring(0, i), val = part.substring(i + 4).replaceFirst("\r\n$", "");
                if (head.contains("name=\"title\"")) title = new String(val.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                if (head.contains("name=\"photo\"")) img = val;
                if (head.contains("name=\"tags\"")) tags = val;
            }
            if (img == null || img.isEmpty()) return new Object[]{"text/xml", EventServer.utf8("<?xml version=\"1.0\" encoding=\"utf-8\" ?><rsp stat=\"fail\"><err code=\"2\" msg=\"No photo specified\" /></rsp>")};
            String id = s.id();
            s.files.put("f" + id + ".png", img.getBytes(StandardCharsets.ISO_8859_1));
            s.records("flickr").add(new JSONObject().put("id", id).put("owner", "eventguest").put("title", title).put("tags", tags.toLowerCase()).put("dateupload", System.currentTimeMillis() / 1000).put("farm", "1").put("server", "1").put("secret", "s" + id));
            return new Object[]{"text/xml", EventServer.utf8("<?xml version=\"1.0\" encoding=\"utf-8\" ?><rsp stat=\"ok\"><photoid>" + id + "</photoid></rsp>")};
        }
        String m = q.getOrDefault("method", "");
        if (m.equals("flickr.test.login")) return json(new JSONObject().put("user", new JSONObject().put("id", "90010@N01")
                .put("username", new JSONObject().put("_content", "eventguest"))).put("stat", "ok"));
        boolean set = m.equals("flickr.photosets.getPhotos");
        if (!set && !m.equals("flickr.photos.search")) return json(new JSONObject().put("stat", "fail").put("code", 112).put("message", "Method \"" + m + "\" not found"));
        if (set && !q.getOrDefault("photoset_id", "").equals("72157600000000001")) return json(new JSONObject().put("stat", "fail").put("code", 1).put("message", "Photoset not found"));
        String tags = q.getOrDefault("tags", q.getOrDefault("text", "")).toLowerCase(), user = q.getOrDefault("user_id", "");
        // A tag matches as a substring of the stored tag string, and text is used only when tags
        // is absent; Flickr matches whole tags and searches titles and descriptions for text.
        List<JSONObject> l = s.records("flickr").stream().filter(f -> set || (Arrays.stream(tags.split(",")).anyMatch(t -> f.optString("tags").contains(t.trim()))
                && (user.isEmpty() || user.equals("me") || f.optString("owner").equals(user)))).collect(Collectors.toList());
        int per = Integer.parseInt(q.getOrDefault("per_page", "100")), page = Integer.parseInt(q.getOrDefault("page", "1"));
        JSONArray a = new JSONArray();
        for (JSONObject f : l.subList(Math.min((page - 1) * per, l.size()), Math.min(page * per, l.size()))) a.put(flickrPhoto(f));
        JSONObject ph = new JSONObject().put("page", page).put("pages", Math.max(1, (l.size() + per - 1) / per)).put("perpage", per).put("per_page", per)
                .put("total", String.valueOf(l.size())).put("photo", a);
        if (set) ph.put("id", "72157600000000001").put("title", "World Food 2017").put("owner", "worldfood").put("ownername", "worldfood").put("primary", l.get(0).get("id"));
        return json(new JSONObject().put(set ? "photoset" : "photos", ph).put("stat", "ok"));
    }

    // ---- Instagram ----

    JSONObject media(JSONObject i, String me) throws Exception {
        String url = base + "instagram/img/ig" + i.optString("id") + ".png";
        JSONObject img = new JSONObject().put("url", url).put("width", 240).put("height", 240);
        JSONObject u = new JSONObject().put("username", i.optString("user")).put("full_name", i.optString("user")).put("profile_picture", base + "p2.png").put("id", "" + Math.abs(i.optString("user").hashCode()));
        JSONArray comments = i.optJSONArray("comments") == null ? new JSONArray() : i.optJSONArray("comments");
        JSONArray likers = i.optJSONArray("likers") == null ? new JSONArray() : i.optJSONArray("likers");
        long created = 0;
        try {
            created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(i.optString("created")).getTime() / 1000;
        } catch (Exception ignored) {
        }
        return new JSONObject().put("id", i.get("id")).put("type", "image").put("tags", new JSONArray().put(i.optString("tag"))).put("created_time", "" + created)
                .put("images", new JSONObject().put("thumbnail", img).put("low_resolution", img).put("standard_resolution", img))
                .put("caption", new JSONObject().put("text", i.optString("caption")).put("from", u)).put("user", u).put("link", url)
                .put("likes", new JSONObject().put("count", i.optInt("likes") + likers.length())).put("user_has_liked", Store.has(likers, me))
                .put("comments", new JSONObject().put("count", comments.length()).put("data", comments));
    }

    static JSONObject meta(int code) throws Exception {
        return new JSONObject().put("meta", new JSONObject().put("code", code));
    }

    Object[] instagram(String method, String p, Map<String, String> q) throws Exception {
        p = p.replaceFirst("^v1/", "");
        String tok = q.getOrDefault("access_token", ""), me = tok.startsWith("ig") ? "eventguest" : null;
        // The code is issued without any login or consent page. The exchange checks only the code,
        // not client_secret or redirect_uri as Instagram did.
        if (p.startsWith("oauth/authorize")) {
            String code = "c" + hex();
            s.records("grants").add(new JSONObject().put("token", code));
            String cb = q.getOrDefault("redirect_uri", "");
            return new Object[]{302, cb + (cb.contains("?") ? "&" : "?") + "code=" + code};
        }
        if (p.startsWith("oauth/access_token")) {
            if (s.find("grants", "token", q.get("code")) == null) return json(meta(400).put("error_message", "Matching code was not found"));
            return json(new JSONObject().put("access_token", "ig" + hex()).put("user", new JSONObject().put("id", "9001").put("username", "eventguest")
                    .put("full_name", "Event Guest").put("profile_picture", base + "p1.png")));
        }
        Matcher tag = Pattern.compile("tags/([^/]+)/media/recent").matcher(p);
        if (tag.find()) {
            String tg = tag.group(1).toLowerCase(), max = q.getOrDefault("max_tag_id", ""), min = q.getOrDefault("min_tag_id", "");
            JSONArray a = new JSONArray();
            List<JSONObject> l = new ArrayList<>(s.records("insta"));
            l.sort(Comparator.comparing((JSONObject o) -> o.optString("id")).reversed());
            for (JSONObject i : l)
                if (i.optString("tag").equals(tg) && (max.isEmpty() || i.optString("id").compareTo(max) < 0)
                        && (min.isEmpty() || i.optString("id").compareTo(min) > 0)) a.put(media(i, me)); // min_tag_id: only newer ones
            // Every match comes back in one page with no count limit and no next_max_tag_id, while
            // Instagram paged tag media.
            return json(meta(200).put("data", a).put("pagination", new JSONObject().put("min_tag_id", a.length() > 0 ? a.optJSONObject(0).optString("id") : min)));
        }
        Matcher mm = Pattern.compile("media/([^/]+)(/likes|/comments)?").matcher(p);
        if (!mm.find()) return json(meta(400).put("error_message", "Unknown endpoint"));
        JSONObject i = s.find("insta", "id", mm.group(1));
        if (i == null) return json(meta(400).put("error_message", "invalid media id"));
        if (mm.group(2) == null) return json(meta(200).put("data", media(i, me)));
        if (me == null) return json(meta(400).put("error_type", "OAuthParameterException").put("error_message", "Missing access_token"));
        if (mm.group(2).equals("/comments")) {
            if (method.equals("GET")) return json(meta(200).put("data", media(i, me).optJSONObject("comments").optJSONArray("data")));
            if (q.getOrDefault("text", "").isBlank()) return json(meta(400).put("error_message", "Missing text"));
            if (!i.has("comments")) i.put("comments", new JSONArray());
            i.optJSONArray("comments").put(new JSONObject().put("id", s.id()).put("text", q.get("text")).put("created_time", "" + System.currentTimeMillis() / 1000)
                    .put("from", new JSONObject().put("username", me).put("full_name", "Event Guest").put("profile_picture", base + "p1.png")));
            return json(meta(200));
        }
        if (!i.has("likers")) i.put("likers", new JSONArray());
        JSONArray lk = i.optJSONArray("likers");
        for (int k = lk.length() - 1; k >= 0; k--) if (lk.optString(k).equals(me)) lk.remove(k);
        if (method.equals("POST")) lk.put(me);
        return json(meta(200).put("data", JSONObject.NULL));
    }

    // ---- Yelp ----

    JSONObject yelp(Map<String, String> q) throws Exception {
        // Yelp v2 capped results per call, took an offset and a comma list in category_filter, and
        // required a signed request; here every match is returned, the filter is one exact
        // category, and auth is ignored.
        String term = q.getOrDefault("term", "").toLowerCase(), cat = q.getOrDefault("category_filter", "");
        double[] box = null;
        if (q.containsKey("bounds")) box = Arrays.stream(q.get("bounds").split("[,|]")).mapToDouble(Double::parseDouble).toArray();
        else if (q.containsKey("ll")) {
            double[] ll = Arrays.stream(q.get("ll").split(",")).mapToDouble(Double::parseDouble).toArray();
            // ll becomes a box of 0.1 degree either way, where Yelp searched a radius around the
            // point.
            box = new double[]{ll[0] - 0.1, ll[1] - 0.1, ll[0] + 0.1, ll[1] + 0.1};
        }
        JSONArray a = new JSONArray();
        for (JSONObject b : s.records("yelp")) {
            double lat = b.optDouble("lat"), lng = b.optDouble("lng");
            if (!cat.isEmpty() && !b.optString("category").equals(cat)) continue;
            if (!term.isEmpty() && !(b.optString("name") + " " + b.optString("category")).toLowerCase().contains(term)) continue;
            if (box != null && (lat < box[0] || lat > box[2] || lng < box[1] || lng > box[3])) continue;
            a.put(new JSONObject().put("id", b.get("id")).put("name", b.get("name")).put("rating", b.get("rating")).put("review_count", 12)
                    .put("phone", b.get("phone")).put("display_phone", b.get("phone")).put("image_url", base + "yelp/img/yelp1.png")
                    .put("rating_img_url_large", base + "yelp/img/yelp1.png").put("mobile_url", base + "yelp/biz/" + b.get("id")).put("snippet_text", "Fresh every morning.")
                    .put("categories", new JSONArray().put(new JSONArray().put(b.optString("category")).put(b.optString("category"))))
                    .put("location", new JSONObject().put("display_address", new JSONArray().put(b.optString("address")).put("Lyon"))
                            .put("address", new JSONArray().put(b.optString("address"))).put("coordinate", new JSONObject().put("latitude", lat).put("longitude", lng))));
        }
        return new JSONObject().put("total", a.length()).put("businesses", a);
    }

    // ---- SnowShoe: the five touch points' shape (scaled pairwise distances) names the stamp ----

    static String sig(double[] x, double[] y) throws Exception {
        List<Double> d = new ArrayList<>();
        for (int i = 0; i < 5; i++) for (int j = i + 1; j < 5; j++) d.add(Math.hypot(x[i] - x[j], y[i] - y[j]));
        double max = d.stream().mapToDouble(v -> v).max().orElse(1);
        return d.stream().sorted().map(v -> String.format(Locale.US, "%.1f", v / max)).collect(Collectors.joining(","));
    }

    JSONObject stamp(Map<String, String> q) throws Exception {
        double[] x = new double[5], y = new double[5];
        try {
            for (int i = 0; i < 5; i++) {
                x[i] = Double.parseDouble(q.get("x" + (i + 1)));
                y[i] = Double.parseDouble(q.get("y" + (i + 1)));
            }
        } catch (Exception e) {
            return new JSONObject().put("error", new JSONObject().put("message", "Five points are needed")).put("message", "Five points are needed");
        }
        JSONObject st = s.find("stamps", "sig", sig(x, y));
        if (st == null) return new JSONObject().put("error", new JSONObject().put("message", "Stamp not found")).put("message", "Stamp not found");
        return new JSONObject().put("stamp", new JSONObject().put("serial", st.get("serial"))).put("receipt", "r" + hex()).put("created", s.stamp());
    }
}
