package server;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Social stream, group chat and photo stream calls. */
final class Social {
    private Social() throws Exception {
    }

    static Object dispatch(Rpc r, String m, JSONObject p, String ev, String me) throws Exception {
        Store s = r.s;
        switch (m) {
            case "getSocialFeed": {
                String type = p.optString("type"), q = p.optString("q").toLowerCase(), usr = p.optString("usr_id");
                List<JSONObject> l = feeds(s, ev, p).stream().filter(f -> f.optInt("p_id") == 0
                                && (!type.equals("fav") || marked(s, f, me, "fav")) && (!type.equals("anc") || f.optString("usr_id").equals("0"))
                                && (usr.isEmpty() || f.optString("usr_id").equals(usr)) && f.optString("feed").toLowerCase().contains(q))
                        .sorted(Comparator.comparing((JSONObject f) -> -f.optLong("ts"))).limit(20).collect(Collectors.toList());
                return Rpc.ok().put("feeds", out(r, l, me));
            }
            case "getFeedDetail": {
                int root = p.optInt("p_id") != 0 ? p.optInt("p_id") : p.optInt("id");
                List<JSONObject> l = s.records("feeds").stream().filter(f -> !f.has("deleted") && (f.optInt("id") == root || f.optInt("p_id") == root)
                        && window(f, p)).sorted(Comparator.comparing((JSONObject f) -> f.optInt("p_id")).thenComparing(f -> f.optLong("ts"))).collect(Collectors.toList());
                return Rpc.ok().put("feeds", out(r, l, me));
            }
            case "manageFeed": {
                String a = p.optString("action");
                int id = p.optInt("id");
                if (a.equals("ADD") || a.equals("REPLY")) {
                    if (p.optString("feed").isBlank() && p.optString("media").isEmpty()) return r.err(1010, "Empty post");
                    JSONObject f = new JSONObject().put("id", Integer.parseInt(s.id())).put("p_id", a.equals("REPLY") ? id : 0).put("usr_id", me)
                            .put("admin_nm", "").put("feed", p.optString("feed")).put("media", p.optString("media")).put("ts", System.currentTimeMillis() / 1000)
                            .put("fk_event_id", ev).put("row_id", p.optString("row_id")).put("group_type", p.optString("group_type"));
                    s.records("feeds").add(f);
                    return Rpc.ok().put("id", f.get("id"));
                }
                JSONObject f = s.find("feeds", "id", id);
                if (f == null || !f.optString("usr_id").equals(me)) return r.err(1009, "Not your post");
                if (a.equals("DELETE")) f.put("deleted", 1);
                else f.put("feed", p.optString("feed")).put("media", p.optString("media", f.optString("media")));
                return Rpc.ok().put("id", id);
            }
            case "markFavoriteOrReport": {
                JSONObject mark = r.upsert("marks", "feed", p.optString("id"), "profile", me, "action", p.optString("action"));
                mark.put("on", p.optInt("flag"));
                return Rpc.ok();
            }
            case "uploadMedia":
                return Rpc.ok().put("name", r.saveImage(p.optString("media"), "sm"));
            // ---- group chat ----
            case "getGroupList": {
                String type = p.optString("type", "U"), q = p.optString("q").toLowerCase();
                List<JSONObject> l = s.records("groups").stream().filter(g -> g.optString("fk_event_id").equals(ev) && g.optString("type").equals(type)
                        && g.optString("group_name").toLowerCase().contains(q)
                        && (type.equals("A") || g.optString("owner").equals(me) || Store.has(g.optJSONArray("members"), me) || "0".equals(g.optString("visibility"))))
                        .collect(Collectors.toList());
                JSONArray a = new JSONArray();
                int from = p.optInt("next");
                for (JSONObject g : l.subList(Math.min(from, l.size()), Math.min(from + 20, l.size())))
                    a.put(new JSONObject().put("group_id", g.get("group_id")).put("group_name", g.get("group_name")).put("visibility", g.get("visibility")));
                return Rpc.ok().put("groups", a).put("next", from + 20 < l.size() ? String.valueOf(from + 20) : "");
            }
            case "getAdminTopicList": {
                String q = p.optString("q").toLowerCase();
                JSONArray a = new JSONArray();
                for (JSONObject t : s.records("topics"))
                    if (t.optString("group_id").equals(p.optString("group_id")) && t.optString("title").toLowerCase().contains(q)) a.put(t);
                return Rpc.ok().put("topics", a).put("next", "");
            }
            case "addTopic": {
                if (s.find("groups", "group_id", p.optString("group_id")) == null || p.optString("title").isBlank()) return r.err(1011, "No such group");
                s.records("topics").add(new JSONObject().put("topic_id", s.id()).put("title", p.optString("title")).put("description", p.optString("description"))
                        .put("group_id", p.optString("group_id")).put("profile_name", r.name(me)).put("fk_event_id", ev));
                return Rpc.ok().put("group_id", p.optString("group_id"));
            }
            case "addUserGroup": {
                JSONObject g = s.find("groups", "group_id", p.optString("group_id", "-"));
                if (g == null) {
                    if (p.optString("group_name").isBlank()) return r.err(1012, "Name the group");
                    s.records("groups").add(g = new JSONObject().put("group_id", Integer.parseInt(s.id())).put("type", "U").put("owner", me)
                            .put("members", new JSONArray().put(me)).put("fk_event_id", ev));
                }
                if (p.has("group_name")) g.put("group_name", p.optString("group_name"));
                g.put("visibility", p.optString("visibility", "0"));
                JSONArray mem = p.optJSONArray("members");
                for (int i = 0; mem != null && i < mem.length(); i++)
                    if (!Store.has(g.optJSONArray("members"), mem.optString(i))) g.optJSONArray("members").put(mem.optString(i));
                return Rpc.ok().put("group_id", g.get("group_id"));
            }
            case "getGroupDetail": {
                JSONObject g = s.find("groups", "group_id", p.optString("group_id"));
                if (g == null) return r.err(1011, "No such group");
                return Rpc.ok().put("members", g.optJSONArray("members")).put("group_name", g.get("group_name")).put("visibility", g.get("visibility"));
            }
            // ---- photo stream ----
            case "getAllPhotos": {
                String cur = p.optString("modified");
                boolean first = cur.isEmpty() || cur.equals(Store.EMPTY);
                List<JSONObject> l = s.records("photos").stream().filter(o -> o.optString("fk_event_id").equals(ev) && (p.optInt("type") != 1 || o.optString("profile_id").equals(me))
                                && (first || o.optString("modified").compareTo(cur) < 0))
                        .sorted(Comparator.comparing((JSONObject o) -> o.optString("modified")).reversed()).limit(20).collect(Collectors.toList());
                JSONArray a = new JSONArray();
                for (JSONObject o : l) {
                    long likes = s.records("photo_likes").stream().filter(x -> x.optString("photo_id").equals(o.optString("photo_id"))).count();
                    boolean mine = s.records("photo_likes").stream().anyMatch(x -> x.optString("photo_id").equals(o.optString("photo_id")) && x.optString("profile").equals(me));
                    a.put(new JSONObject(o.toString()).put("likes", likes).put("is_like", mine));
                }
                return Rpc.ok().put("photos", a);
            }
            case "addPhoto": {
                String name = r.saveImage(p.optString("photo_image"), "ph");
                JSONObject o = new JSONObject().put("photo_id", Integer.parseInt(s.id())).put("profile_id", me).put("image", name)
                        .put("caption", p.optString("caption")).put("modified", s.stamp()).put("fk_event_id", ev);
                s.records("photos").add(o);
                return Rpc.ok().put("photo_id", o.get("photo_id")).put("image", name);
            }
            case "likePhoto": {
                String id = p.optString("photo_id");
                s.records("photo_likes").removeIf(x -> x.optString("photo_id").equals(id) && x.optString("profile").equals(me));
                if ("1".equals(p.optString("is_like")) || p.optBoolean("is_like")) s.records("photo_likes").add(new JSONObject().put("photo_id", id).put("profile", me));
                return Rpc.ok().put("likes", s.records("photo_likes").stream().filter(x -> x.optString("photo_id").equals(id)).count());
            }
            case "deleteMyPhoto":
                return s.records("photos").removeIf(o -> o.optString("photo_id").equals(p.optString("photo_id")) && o.optString("profile_id").equals(me))
                        ? Rpc.ok() : r.err(1009, "Not your photo");
            default:
                return null;
        }
    }

    static List<JSONObject> feeds(Store s, String ev, JSONObject p) throws Exception {
        return s.records("feeds").stream().filter(f -> !f.has("deleted") && f.optString("fk_event_id").equals(ev) && window(f, p)
                && f.optString("row_id").equals(p.optString("row_id")) && f.optString("group_type").equals(p.optString("group_type"))).collect(Collectors.toList());
    }

    static boolean window(JSONObject f, JSONObject p) {
        return (p.optString("after").isEmpty() || f.optLong("ts") > p.optLong("after")) && (p.optString("before").isEmpty() || f.optLong("ts") < p.optLong("before"));
    }

    static boolean marked(Store s, JSONObject f, String who, String action) {
        return s.records("marks").stream().anyMatch(x -> x.optString("feed").equals(f.optString("id")) && x.optString("action").equals(action)
                && (who == null || x.optString("profile").equals(who)) && x.optInt("on") == 1);
    }

    static JSONArray out(Rpc r, List<JSONObject> l, String me) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject f : l) {
            JSONObject u = r.profile(f.optString("usr_id")), parent = r.s.find("feeds", "id", f.optInt("p_id"));
            a.put(new JSONObject().put("id", f.get("id")).put("p_id", f.get("p_id")).put("usr_id", f.get("usr_id"))
                    .put("usr_nm", u == null ? "" : r.name(f.optString("usr_id"))).put("pic", u == null ? "" : u.optString("pic"))
                    .put("company", u == null ? "" : u.optString("company")).put("job_title", u == null ? "" : u.optString("title"))
                    .put("admin_nm", f.optString("admin_nm")).put("feed", f.optString("feed")).put("media", f.optString("media")).put("ts", f.get("ts"))
                    .put("cnt", r.s.records("feeds").stream().filter(x -> !x.has("deleted") && x.optInt("p_id") == f.optInt("id")).count())
                    .put("fav", marked(r.s, f, me, "fav") ? 1 : 0).put("rptd", marked(r.s, f, me, "rpt") ? 1 : 0)
                    .put("p_profile_id", parent == null ? -1 : parent.optInt("usr_id"))); // -1: a root post (0 = a reply to the organisers)
        }
        return a;
    }
}
