package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON-RPC 2.0 methods of webservices/post/index.php and webservices/account/imageupload.php,
 * each computed from the Store. Replies are {"code":200,...}; failures carry the error code whose
 * text the app looks up in event_error_messages.
 */
final class Rpc {
    final Store s;
    final SecureRandom rnd = new SecureRandom();

    Rpc(Store s) throws Exception {
        this.s = s;
        long now = System.currentTimeMillis() / 1000;
        for (JSONObject f : s.records("feeds")) f.put("ts", now - 3600 * (4 - f.optInt("id")));
    }

    String call(String body) throws Exception {
        JSONObject req = new JSONObject(body);
        JSONArray params = req.optJSONArray("params");
        JSONObject p = params != null && params.optJSONObject(0) != null ? params.optJSONObject(0) : new JSONObject();
        Object result;
        try {
            synchronized (s) {
                result = dispatch(req.optString("method"), p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = err(500, String.valueOf(e));
        }
        return new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id")).put("result", result).toString();
    }

    // ---- helpers ----

    static JSONObject ok() throws Exception {
        return new JSONObject().put("code", 200);
    }

    JSONObject err(int code, String msg) throws Exception {
        JSONObject e = s.find("errors", "error_code", code);
        return new JSONObject().put("code", code).put("message", e != null ? e.optString("error_msg") : msg);
    }

    static String ev(JSONObject p) {
        return p.optString("event_id");
    }

    JSONObject device(JSONObject p) {
        return s.find("devices", "app_device_id", p.optString("app_device_id", "-"));
    }

    /** The caller's profile id: sent, or the one the device is linked to; "" when none. */
    String me(JSONObject p) {
        if (!p.optString("profile_id").isEmpty()) return p.optString("profile_id");
        JSONObject d = device(p);
        return d == null ? "" : d.optString("profile_id");
    }

    /** Who personal rows belong to: the profile, else the device. */
    String owner(JSONObject p) {
        String me = me(p);
        return !me.isEmpty() ? me : "d" + p.optString("app_device_id");
    }

    /** Rows of the list matching the filter whose modified (or ts) is newer than the cursor. */
    JSONArray since(String list, String cursor, String key, Predicate<JSONObject> f) throws Exception {
        JSONArray a = new JSONArray();
        synchronized (s.records(list)) {
            for (JSONObject o : s.records(list))
                if (f.test(o) && (cursor == null || cursor.isEmpty() || o.optString(key).compareTo(cursor) > 0)) a.put(o);
        }
        return a;
    }

    static JSONObject put(JSONObject o, String k, JSONArray a) throws Exception {
        if (a.length() > 0) o.put(k, a);
        return o;
    }

    JSONObject profile(String id) {
        return s.find("profiles", "profile_id", id);
    }

    String name(String profileId) {
        JSONObject p = profile(profileId);
        return p == null ? "" : (p.optString("fname") + " " + p.optString("lname")).trim();
    }

    /** A profile as the app reads it (no e-mail). */
    static JSONObject pub(JSONObject p) throws Exception {
        JSONObject o = new JSONObject(p.toString());
        o.remove("email");
        return o;
    }

    String hex(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(Integer.toHexString(rnd.nextInt(16)));
        return b.toString();
    }

    /** Finds by keys=values in a list, or adds a new row with them. */
    JSONObject upsert(String list, Object... kv) throws Exception {
        synchronized (s.records(list)) {
            outer:
            for (JSONObject o : s.records(list)) {
                for (int i = 0; i < kv.length; i += 2) if (!o.optString((String) kv[i]).equals(String.valueOf(kv[i + 1]))) continue outer;
                return o;
            }
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            s.records(list).add(o);
            return o;
        }
    }

    String saveImage(String base64, String prefix) throws Exception {
        byte[] b = Base64.getMimeDecoder().decode(base64);
        String name = prefix + s.id() + (b.length > 1 && b[0] == (byte) 0x89 && b[1] == 'P' ? ".png" : ".jpg");
        s.files.put(name, b);
        return name;
    }

    int teamSize(String event) throws Exception {
        for (JSONObject o : s.content(event, "event_settings"))
            if (o.optString("setting_name").equals("team_size")) return Integer.parseInt(o.optString("setting_value"));
        return 5;
    }

    // ---- methods ----

    Object dispatch(String m, JSONObject p) throws Exception {
        String ev = ev(p), me = me(p), own = owner(p);
        switch (m) {
            case "getUpdatesBeforeAppStarts": {
                JSONObject r = ok();
                put(r, "event_master", since("events", p.optString("event_master"), "modified", o -> true));
                put(r, "event_error_messages", since("errors", p.optString("event_error_messages"), "modified", o -> true));
                String email = p.optString("email").toLowerCase();
                r.put("access_event_ids", s.records("profiles").stream().filter(o -> !email.isEmpty() && o.optString("email").equals(email))
                        .map(o -> o.optString("fk_event_id")).distinct().collect(Collectors.joining(",")));
                return r;
            }
            case "registerDeviceMultiple": {
                JSONObject d = upsert("devices", "udid", p.optString("udid"), "event_id", ev);
                if (!d.has("app_device_id")) d.put("app_device_id", s.id()).put("device_key", hex(32));
                d.put("apid", p.optString("apid")).put("name", p.optString("name"));
                JSONObject r = ok().put("device_key", d.get("device_key")).put("app_device_id", d.get("app_device_id"));
                String email = p.optString("email").toLowerCase();
                JSONObject prof = email.isEmpty() ? null : profileOf(email, ev);
                if (prof != null) {
                    d.put("email", email).put("profile_id", prof.get("profile_id"));
                    r.put("profile_status", 2).put("profile", pub(prof)).put("profile_id", prof.get("profile_id"));
                } else if (s.find("tokens", "email", email) != null) {
                    d.put("email", email);
                    r.put("profile_status", 0); // signed in, no profile yet: the app opens the form to create one
                }
                return r;
            }
            case "signUp": {
                String email = p.optString("email").trim().toLowerCase();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(1001, "Invalid e-mail");
                String pin = String.format("%04d", rnd.nextInt(10000));
                s.pins.put(email, pin);
                System.out.println("[mail] PIN for " + email + ": " + pin);
                return ok().put("hide_resend_email_btn", p.has("resend_email") ? 1 : 0).put("message", "We sent a PIN to " + email);
            }
            case "signIn": {
                String email = p.optString("email").trim().toLowerCase();
                if (s.pins.get(email) == null || !s.pins.get(email).equals(p.optString("pin"))) return err(1002, "Wrong PIN");
                String token = hex(40);
                upsert("tokens", "email", email).put("access_token", token);
                JSONObject prof = profileOf(email, ev), d = device(p);
                if (d != null) d.put("email", email);
                JSONObject r = ok().put("access_token", token);
                if (prof == null) return r.put("profile", new JSONObject().put("profile_status", 0));
                if (d != null) d.put("profile_id", prof.get("profile_id"));
                return r.put("profile", pub(prof).put("profile_status", 2));
            }
            case "registerAPID": {
                JSONObject d = device(p);
                if (d != null) d.put("apid", p.optString("apid"));
                return ok().put("apid", p.optString("apid"));
            }
            case "addEmail": {
                String email = p.optString("email").trim().toLowerCase();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(1001, "Invalid e-mail");
                if (s.find("emails", "emails", email) != null) return err(1003, "Already added");
                s.records("emails").add(new JSONObject().put("id", s.id()).put("emails", email).put("primary", p.optString("primary_email").toLowerCase()).put("verified", 0));
                String pin = String.format("%04d", rnd.nextInt(10000));
                s.pins.put(email, pin);
                System.out.println("[mail] PIN for " + email + ": " + pin);
                return ok();
            }
            case "verifyEmail": {
                JSONObject e = s.find("emails", "emails", p.optString("email").toLowerCase());
                if (e == null || !p.optString("code").equals(s.pins.get(e.optString("emails")))) return err(1002, "Wrong PIN");
                e.put("verified", 1);
                return ok();
            }
            case "getEmails":
                return ok().put("acnt_emails", since("emails", null, "", o -> o.optString("primary").equals(p.optString("primary_email").toLowerCase())));
            case "deleteEmail":
                s.records("emails").removeIf(o -> o.optString("id").equals(p.optString("id")));
                return ok();
            case "postHelp":
            case "trackBeaconAttendee":
            case "notifyBeacon":
            case "notifyGeofence":
                s.records(m).add(p.put("received", s.stamp()));
                return ok();
            case "syncAllProfileInfo":
            case "syncProfileFields":
                return profileInfo(p, ev, me);
            case "manageProfile":
                return manageProfile(p, ev);
            case "imageUpload": {
                String name = saveImage(p.optString("pic"), "pf");
                JSONObject prof = profile(p.optString("profile_id"));
                if (prof != null) prof.put("pic", name).put("modified", s.stamp());
                return name;
            }
            case "setPermission": {
                JSONObject r = upsert("permissions", "from_profile_id", me, "for_profile_id", p.optString("for_profile_id"),
                        "fk_permission_id", p.optString("fk_permission_id"));
                if (!r.has("acnt_profile_permission_id")) r.put("acnt_profile_permission_id", s.id());
                r.put("status", p.optInt("block")).put("modified", s.stamp());
                return ok().put("acnt_profile_permission_id", r.get("acnt_profile_permission_id"));
            }
            case "connectionRequest": {
                String friend = p.optString("friend_profile_id");
                if (p.has("code")) {
                    String code = p.optString("code");
                    JSONObject f = s.records("profiles").stream().filter(o -> o.optString("fk_event_id").equals(ev)
                            && (code.equalsIgnoreCase(o.optString("pin")) || code.equals(o.optString("snowshoe")))).findFirst().orElse(null);
                    if (f == null || f.optString("profile_id").equals(me)) return err(1004, "Unknown code");
                    friend = f.optString("profile_id");
                }
                if (blocked(friend, me, "2")) return err(1006, "Blocked");
                String st = p.has("code") ? "C" : "P";
                connect(me, friend, st, p.optString("method"), ev);
                return p.has("code") ? err(2053, "Connected").put("friend_profile_id", friend).put("method", p.optString("method")) : ok();
            }
            case "connectionReply": {
                connect(p.optString("friend_profile_id"), me, p.optString("status"), "I", ev);
                return ok();
            }
            case "snowshowRegister": {
                String serial = p.optString("snow_show_id");
                if (s.find("stamps", "serial", serial) == null && !serial.matches("[0-9A-Fa-f-]{6,}")) return err(2018, "Unknown stamp");
                JSONObject prof = profile(me);
                if (prof != null) prof.put("snowshoe", serial);
                return err(2021, "Stamp registered");
            }
            case "getUpdates":
                return updates(p, ev, me, own);
            case "addMySchedule":
            case "removeMySchedule":
            case "addCheckIn": {
                boolean sched = !m.equals("addCheckIn");
                JSONArray a = p.optJSONArray("sessions");
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject r = upsert(sched ? "myschedule" : "checkins", "owner", own, "fk_agenda_id", a.optString(i), "fk_event_id", ev);
                    r.put("status", m.startsWith("remove") ? "D" : "A").put("modified", s.stamp());
                    if (sched) r.put("fk_app_group_id", "-1").put("add_by", "D");
                    else r.put("check_in_type", "1");
                }
                return ok();
            }
            case "favorite":
                upsert("favorites", "owner", own, "fk_feature_id", p.optString("feature_id"), "fk_row_id", p.optString("row_id"), "fk_event_id", ev)
                        .put("status", p.optInt("fav_sts") == 1 ? "A" : "D").put("modified", s.stamp());
                return ok();
            case "postSurvey":
                upsert("surveys", "owner", own, "survey", p.optString("survey"), "row", p.optString("row"), "feature", p.optString("feature"), "fk_event_id", ev)
                        .put("completedOn", p.optString("completedOn")).put("details", p.optJSONArray("details")).put("modified", s.stamp());
                return ok();
            case "postMessage": {
                String id = s.id();
                s.records("board").add(new JSONObject().put("message_id", Long.parseLong(id)).put("nick_name", p.optString("nname"))
                        .put("post_time", p.optString("pst_time")).put("message_text", p.optString("msg_txt")).put("modified", s.stamp())
                        .put("source", p.optString("source", "D")).put("status", "A").put("scheduled_on", "").put("img", "")
                        .put("is_private", "0").put("fk_event_id", ev));
                return Long.parseLong(id);
            }
            case "syncChatInfo":
                return ok().put("conversations", since("chats", p.optString("modified"), "modified",
                        o -> o.optString("fk_event_id").equals(ev) && (o.optString("from_profile_id").equals(me) || o.optString("to_profile_id").equals(me))));
            case "sendChat": {
                String to = p.optString("to_profile_id");
                if (profile(to) == null || blocked(to, me, "3")) return err(1006, "Blocked");
                JSONObject c = new JSONObject().put("pk_chat_id", s.id()).put("from_profile_id", me).put("to_profile_id", to)
                        .put("msg", p.optString("msg")).put("modified", s.stamp()).put("status", "A").put("read", 0).put("fk_event_id", ev);
                s.records("chats").add(c);
                return ok().put("pk_chat_id", c.get("pk_chat_id")).put("modified", c.get("modified"));
            }
            default:
                Object r = Gaming.dispatch(this, m, p, ev, me);
                return r != null ? r : err(404, "Unknown method " + m);
        }
    }

    JSONObject profileOf(String email, String ev) {
        return s.records("profiles").stream().filter(o -> o.optString("email").equals(email) && (ev.isEmpty() || o.optString("fk_event_id").equals(ev)))
                .findFirst().orElse(null);
    }

    /** Whether target blocks permission perm for who (own block, or the admin's block of who). */
    boolean blocked(String target, String who, String perm) {
        return s.records("permissions").stream().anyMatch(o -> o.optInt("status") == 1 && o.optString("fk_permission_id").equals(perm)
                && ((o.optString("from_profile_id").equals(target) && o.optString("for_profile_id").equals(who))
                || (o.optString("from_profile_id").equals("-1") && o.optString("for_profile_id").equals(who))));
    }

    void connect(String from, String to, String st, String method, String ev) throws Exception {
        JSONObject c = s.records("connections").stream().filter(o -> (o.optString("my_profile_id").equals(from) && o.optString("friend_profile_id").equals(to))
                || (o.optString("my_profile_id").equals(to) && o.optString("friend_profile_id").equals(from))).findFirst().orElse(null);
        if (c == null) s.records("connections").add(c = new JSONObject().put("my_profile_id", from).put("friend_profile_id", to).put("fk_event_id", ev));
        c.put("st", st).put("ts", s.stamp()).put("method", method).put("hide_notification", 0);
    }

    JSONObject profileInfo(JSONObject p, String ev, String me) throws Exception {
        JSONObject r = ok();
        Set<String> inEvent = s.records("profiles").stream().filter(o -> o.optString("fk_event_id").equals(ev)).map(o -> o.optString("profile_id")).collect(Collectors.toSet());
        if (p.has("profile")) {
            JSONArray a = new JSONArray();
            JSONArray all = since("profiles", p.optString("profile"), "modified", o -> inEvent.contains(o.optString("profile_id")));
            for (int i = 0; i < all.length(); i++) a.put(pub(all.optJSONObject(i)));
            put(r, "profile", a);
        }
        if (p.has("contacts")) put(r, "contacts", since("contacts", p.optString("contacts"), "modified", o -> inEvent.contains(o.optString("fk_profile_id"))));
        if (p.has("admin_fields_data"))
            put(r, "admin_fields_data", since("admin_fields_data", p.optString("admin_fields_data"), "modified", o -> inEvent.contains(o.optString("fk_profile_id"))));
        if (p.has("acnt_profile_admin_fields_options"))
            put(r, "acnt_profile_admin_fields_options", since("options", p.optString("acnt_profile_admin_fields_options"), "modified", o -> true));
        if (p.has("acnt_profile_fields_settings"))
            put(r, "acnt_profile_fields_settings", since("fields", p.optString("acnt_profile_fields_settings"), "modified", o -> o.optString("fk_event_id").equals(ev)));
        if (p.has("my_attendee_groups"))
            put(r, "my_attendee_groups", since("attendee_groups", p.optString("my_attendee_groups"), "modified", o -> o.optString("owner").equals(me)));
        if (p.has("event_chat_messages"))
            put(r, "event_chat_messages", since("board", p.optString("event_chat_messages"), "modified", o -> o.optString("fk_event_id").equals(ev)));
        if (p.has("permissions") && !me.isEmpty())
            put(r, "permissions", since("permissions", p.optString("permissions"), "modified",
                    o -> o.optString("for_profile_id").equals(me) || o.optString("from_profile_id").equals(me)));
        if (p.has("private_records") && !me.isEmpty())
            put(r, "private_records", since("private_records", p.optString("private_records"), "modified", o -> o.optString("owner").equals(me)));
        return r;
    }

    JSONObject manageProfile(JSONObject p, String ev) throws Exception {
        JSONObject in = p.optJSONObject("profile") == null ? new JSONObject() : p.optJSONObject("profile");
        JSONObject prof = profile(p.optString("profile_id"));
        JSONObject d = device(p);
        String email = d == null ? "" : d.optString("email");
        JSONObject tok = s.find("tokens", "access_token", p.optString("access_token", "-"));
        if (tok != null) email = tok.optString("email");
        if (prof == null) {
            if (in.optString("fname").isBlank()) return err(1007, "First name is required");
            prof = new JSONObject().put("profile_id", s.id()).put("email", email).put("pin", String.format("%04d", rnd.nextInt(10000)))
                    .put("status", "A").put("fk_event_id", ev).put("lock_status", "0").put("bd", "").put("pic", "");
            s.records("profiles").add(prof);
            if (d != null) d.put("profile_id", prof.get("profile_id"));
        }
        for (String k : new String[]{"salut", "fname", "lname", "nname", "company", "title", "search", "pic"})
            if (in.has(k)) prof.put(k, in.get(k));
        prof.put("modified", s.stamp());
        String pid = prof.optString("profile_id");
        for (String[] sec : new String[][]{{"contacts", "contacts"}, {"admin_fields", "admin_fields_data"}}) {
            JSONObject c = p.optJSONObject(sec[0]);
            if (c == null) continue;
            JSONArray data = c.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject e = data.optJSONObject(i);
                JSONObject row = e.optString("id").isEmpty() ? null : s.find(sec[1], "id", e.optString("id"));
                if (row == null) s.records(sec[1]).add(row = new JSONObject().put("id", s.id()).put("fk_profile_id", pid));
                for (String k : e.keySet()) if (!k.equals("id")) row.put(k, e.get(k));
                row.put("status", "A").put("modified", s.stamp());
            }
            JSONArray del = c.optJSONArray("deleted");
            for (int i = 0; del != null && i < del.length(); i++) {
                JSONObject row = s.find(sec[1], "id", del.optString(i));
                if (row != null) row.put("status", "D").put("modified", s.stamp());
            }
        }
        return profileInfo(new JSONObject().put("contacts", Store.EMPTY).put("admin_fields_data", Store.EMPTY).put("profile_id", pid), ev, pid)
                .put("profile", pub(prof)).put("profile_id", pid);
    }

    JSONObject updates(JSONObject p, String ev, String me, String own) throws Exception {
        JSONObject r = ok();
        Predicate<JSONObject> mine = o -> o.optString("owner").equals(own) && o.optString("fk_event_id").equals(ev);
        if (p.has("event_error_messages")) put(r, "event_error_messages", since("errors", p.optString("event_error_messages"), "modified", o -> true));
        if (p.has("event_agenda_myschedules")) {
            put(r, "event_agenda_myschedules", since("myschedule", p.optString("event_agenda_myschedules"), "modified", mine));
            put(r, "event_agenda_mycheckin", since("checkins", p.optString("event_agenda_myschedules"), "modified", mine));
        }
        if (p.has("event_survey_responses")) put(r, "event_survey_responses", since("surveys", p.optString("event_survey_responses"), "modified", mine));
        if (p.has("event_favorites")) put(r, "event_favorites", since("favorites", p.optString("event_favorites"), "modified", mine));
        if (me.isEmpty()) return r;
        if (p.has("connection_ts"))
            put(r, "connection", since("connections", p.optString("connection_ts"), "ts", o -> o.optString("fk_event_id").equals(ev)
                    && (o.optString("my_profile_id").equals(me) || o.optString("friend_profile_id").equals(me))));
        Predicate<JSONObject> mineP = o -> o.optString("owner").equals(me) && o.optString("fk_event_id").equals(ev);
        if (p.has("regular_completed_task"))
            put(r, "regular_completed_task", since("completed", p.optString("regular_completed_task"), "modified", o -> mineP.test(o) && !o.has("bonus_rule")));
        if (p.has("bonus_completed_task")) put(r, "bonus_completed_task", since("bonus", p.optString("bonus_completed_task"), "modified", mineP));
        if (p.has("bonus_rule_redeem_log"))
            put(r, "bonus_rule_redeem_log", since("completed", p.optString("bonus_rule_redeem_log"), "modified", o -> mineP.test(o) && o.has("bonus_rule")));
        if (p.has("travel_aux_fields_data"))
            put(r, "travel_aux_fields_data", since("travel", p.optString("travel_aux_fields_data"), "modified",
                    o -> o.optString("fk_profile_id").equals(me) && o.optString("fk_event_id").equals(ev)));
        if (p.has("team_request")) {
            for (JSONObject team : s.records("teams")) {
                if (!team.optString("admin").equals(me) || !team.optString("fk_event_id").equals(ev)) continue;
                JSONArray a = since("team_requests", p.optString("team_request"), "modified", o -> o.optString("team_id").equals(team.optString("id")));
                if (a.length() > 0) r.put("team_request", new JSONObject().put("nm", team.optString("nm")).put("data", a));
            }
        }
        return r;
    }

    List<JSONObject> sorted(List<JSONObject> l, Comparator<JSONObject> c) {
        List<JSONObject> out = new ArrayList<>(l);
        out.sort(c);
        return out;
    }

    static Set<String> set(Map<String, Integer> m) {
        return new HashSet<>(m.keySet());
    }
}
