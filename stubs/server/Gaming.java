/*
 * Answers the app's gamification, team and activity calls from the Store's records, and passes any
 * other method name on to Social.dispatch. Finished tasks and bonus grants both go into the
 * completed records. Teams live in teams, each team's memberships in members, and join requests in
 * team_requests. ranked and teams build their rankings from s.points(ev) on each call, and teams
 * writes points and rank back onto the stored team objects. Admin rights are kept as the team's
 * admin field; leaveTeam hands them to the first remaining member.
 */
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The live JSON-RPC calls with no local table: gamification, teams, social stream, group chat, photos. */
final class Gaming {
    private Gaming() throws Exception {
    }

    static Object dispatch(Rpc r, String m, JSONObject p, String ev, String me) throws Exception {
        Store s = r.s;
        switch (m) {
            case "completeTask": {
                String task = p.optString("task"), q = p.optString("question_id", "0");
                if (s.records("completed").stream().anyMatch(o -> o.optString("owner").equals(me) && o.optString("task").equals(task)
                        && o.optString("question_id").equals(q) && o.optString("fk_event_id").equals(ev))) return Rpc.ok();
                int pnts = p.optInt("pnts");
                JSONObject code = s.contentRow("gmfn_redeem_code", "redeem_value", p.optString("code"));
                // a quiz answer keeps the points the app posts (its CORRECT or WRONG code's)
                if (code != null && p.optString("answer_id").isEmpty()) pnts = code.optInt("point_value");
                s.records("completed").add(new JSONObject().put("owner", me).put("task", task).put("code", p.optString("code")).put("pnts", pnts)
                        .put("completedOn", p.optString("completedOn")).put("question_id", q).put("modified", s.stamp()).put("status", "A").put("fk_event_id", ev));
                return Rpc.ok();
            }
            case "postBonusActivity": {
                JSONObject rule = s.contentRow("gmfn_event_bonus_rules", "bonus_rule_id", p.optString("bonus_rule_id"));
                long done = s.records("completed").stream().filter(o -> o.optString("owner").equals(me) && o.optString("bonus_rule").equals(p.optString("bonus_rule_id"))).count();
                String id = s.id();
                JSONObject out = new JSONObject().put("bonus_rule_redeem_log_id", id);
                if (rule == null || done >= rule.optInt("max_limit", 1)) return out.put("msg", "This bonus was already given");
                s.records("completed").add(new JSONObject().put("owner", me).put("bonus_rule", rule.get("bonus_rule_id")).put("pnts", rule.optInt("point_value"))
                        .put("bonus_rule_redeem_log_id", id).put("fk_bonus_rule_id", rule.get("bonus_rule_id")).put("fk_profile_id", me)
                        .put("completedOn", p.optString("completedOn")).put("modified", s.stamp()).put("status", "A").put("fk_event_id", ev));
                return out;
            }
            case "getLeaderboard": {
                List<JSONObject> l = ranked(r, ev);
                String q = p.optString("q").toLowerCase();
                l = l.stream().filter(o -> o.optString("name").toLowerCase().contains(q)).collect(Collectors.toList());
                int from = p.optInt("next"), n = p.optInt("prf_cnt", 20);
                JSONArray a = new JSONArray();
                for (JSONObject o : l.subList(Math.min(from, l.size()), Math.min(from + n, l.size())))
                    a.put(new JSONObject(o.toString()).put("prf_id", o.optString("prf_id").equals(me) ? "me" : o.optString("prf_id")));
                return Rpc.ok().put("lead", a).put("next", from + n < l.size() ? String.valueOf(from + n) : "");
            }
            case "getPopularTasks": {
                Map<String, Long> c = s.records("completed").stream().filter(o -> o.optString("fk_event_id").equals(ev) && o.has("task"))
                        .collect(Collectors.groupingBy(o -> o.optString("task"), Collectors.counting()));
                return Rpc.ok().put("popular_tasks", new JSONArray(c.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                        .limit(3).map(e -> Integer.parseInt(e.getKey())).collect(Collectors.toList())));
            }
            case "getProfileAttributes": {
                JSONObject mine = ranked(r, ev).stream().filter(o -> o.optString("prf_id").equals(me)).findFirst().orElse(null);
                long tasks = s.records("completed").stream().filter(o -> o.optString("owner").equals(me) && o.has("task") && o.optString("fk_event_id").equals(ev)).count();
                int pnts = mine == null ? 0 : mine.optInt("pnts");
                return Rpc.ok().put("pnts_earned", pnts).put("rank", pnts == 0 ? "-1" : mine.optString("rank")).put("task_completed", tasks);
            }
            // ---- teams ----
            case "manageTeam": {
                String a = p.optString("action");
                JSONObject team = s.find("teams", "id", p.optString("team_id", "-"));
                if (a.equals("a")) {
                    if (teamOf(s, me, ev) != null) return r.err(1008, "You are already in a team");
                    team = new JSONObject().put("id", s.id()).put("admin", me).put("fk_event_id", ev);
                    s.records("teams").add(team);
                    s.records("members").add(new JSONObject().put("team_id", team.get("id")).put("profile_id", me).put("is_admin", 1));
                } else if (team == null || !team.optString("admin").equals(me)) {
                    return r.err(1009, "Only the team admin can do this");
                } else if (a.equals("d")) {
                    String id = team.optString("id");
                    s.records("teams").remove(team);
                    s.records("members").removeIf(o -> o.optString("team_id").equals(id));
                    return Rpc.ok();
                }
                team.put("nm", p.optString("team_nm", team.optString("nm"))).put("desc", p.optString("team_desc", team.optString("desc")))
                        .put("color", p.optString("color_code", team.optString("color")));
                return Rpc.ok().put("team_id", team.get("id"));
            }
            case "syncTeamInfo":
            case "getTeamLeaderBoard": {
                JSONArray a = new JSONArray();
                String q = p.optString("q").toLowerCase();
                int size = r.teamSize(ev);
                for (JSONObject t : teams(r, ev)) {
                    if (!t.optString("nm").toLowerCase().contains(q)) continue;
                    List<String> mem = members(s, t.optString("id"));
                    JSONObject o = new JSONObject().put("id", t.get("id")).put("nm", t.get("nm")).put("rank", t.get("rank"))
                            .put("points", t.get("points")).put("my_team", mem.contains(me) ? 1 : 0);
                    if (m.equals("getTeamLeaderBoard")) {
                        JSONArray pics = new JSONArray();
                        for (String id : mem) pics.put(r.profile(id) == null ? "" : r.profile(id).optString("pic"));
                        a.put(o.put("pics", pics));
                    } else {
                        boolean req = s.records("team_requests").stream().anyMatch(x -> x.optString("team_id").equals(t.optString("id"))
                                && x.optString("fk_profile_id").equals(me) && x.optInt("accepted") == 0);
                        a.put(o.put("desc", t.opt("desc")).put("color", t.opt("color")).put("is_req", req ? 1 : 0)
                                .put("is_admin", t.optString("admin").equals(me) ? 1 : 0).put("members", Math.max(0, size - mem.size())));
                    }
                }
                return Rpc.ok().put("team", a).put("next", "");
            }
            case "syncTeamMembers": {
                Map<String, Integer> pts = s.points(ev);
                JSONArray a = new JSONArray();
                for (JSONObject o : s.records("members"))
                    if (o.optString("team_id").equals(p.optString("team_id"))) {
                        String id = o.optString("profile_id");
                        a.put(new JSONObject().put("id", id).put("nm", r.name(id)).put("pic", r.profile(id) == null ? "" : r.profile(id).optString("pic"))
                                .put("points", pts.getOrDefault(id, 0)).put("is_admin", o.optInt("is_admin")));
                    }
                return Rpc.ok().put("members", a);
            }
            case "getTeamMembersActivity":
            case "getAllActivities": {
                List<String> who = p.has("team_id") ? members(s, p.optString("team_id")) : null;
                String next = p.optString("next"), q = p.optString("q").toLowerCase();
                List<JSONObject> l = s.records("completed").stream().filter(o -> o.optString("fk_event_id").equals(ev) && o.has("task")
                                && (who == null || who.contains(o.optString("owner"))) && (next.isEmpty() || next.equals(Store.EMPTY) || o.optString("modified").compareTo(next) < 0))
                        .sorted(Comparator.comparing((JSONObject o) -> o.optString("modified")).reversed()).collect(Collectors.toList());
                JSONArray a = new JSONArray();
                for (JSONObject o : l) {
                    JSONObject task = s.contentRow("gmfn_task_master", "gmfn_task_id", o.optString("task"));
                    String tn = task == null ? "" : task.optString("task_name");
                    if (!tn.toLowerCase().contains(q) && !r.name(o.optString("owner")).toLowerCase().contains(q)) continue;
                    if (a.length() == 20) break;
                    a.put(new JSONObject().put("id", o.optString("owner")).put("task_name", tn).put("ts", o.optString("modified")).put("points", o.optInt("pnts"))
                            .put("pic", r.profile(o.optString("owner")) == null ? "" : r.profile(o.optString("owner")).optString("pic")));
                }
                return Rpc.ok().put("activity", a);
            }
            case "joinTeamRequest": {
                JSONObject team = s.find("teams", "id", p.optString("team_id"));
                if (team == null || members(s, team.optString("id")).size() >= r.teamSize(ev)) return r.err(1005, "Team full");
                if (teamOf(s, me, ev) != null) return r.err(1008, "Already in a team");
                r.upsert("team_requests", "team_id", team.get("id"), "fk_profile_id", me).put("team_request_id", s.id()).put("accepted", 0).put("modified", s.stamp());
                return r.err(2054, "Request sent");
            }
            case "joinTeamReply": {
                JSONObject req = s.find("team_requests", "team_request_id", p.optString("req_id"));
                if (req == null) return r.err(404, "No such request");
                boolean yes = p.optString("req_sts").equals("1");
                req.put("accepted", yes ? 1 : 2).put("modified", s.stamp());
                if (!yes) return Rpc.ok();
                if (members(s, req.optString("team_id")).size() >= r.teamSize(ev)) return r.err(1005, "Team full");
                s.records("members").add(new JSONObject().put("team_id", req.get("team_id")).put("profile_id", req.get("fk_profile_id")).put("is_admin", 0));
                return r.err(2051, "Accepted");
            }
            case "leaveTeam": {
                JSONObject team = s.find("teams", "id", p.optString("team_id"));
                s.records("members").removeIf(o -> o.optString("team_id").equals(p.optString("team_id")) && o.optString("profile_id").equals(me));
                List<String> left = team == null ? List.of() : members(s, team.optString("id"));
                if (team != null && team.optString("admin").equals(me)) {
                    if (left.isEmpty()) s.records("teams").remove(team);
                    else team.put("admin", left.get(0));
                }
                return Rpc.ok().put("message", "You left the team.");
            }
            default:
                return Social.dispatch(r, m, p, ev, me);
        }
    }

    /** Profiles of the event by points: {prf_id, name, img, rank, pnts}, equal points sharing a rank. */
    static List<JSONObject> ranked(Rpc r, String ev) throws Exception {
        Map<String, Integer> pts = r.s.points(ev);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : new ArrayList<>(r.s.records("profiles")))
            if (o.optString("fk_event_id").equals(ev) && "A".equals(o.optString("status")))
                l.add(new JSONObject().put("prf_id", o.optString("profile_id")).put("name", r.name(o.optString("profile_id")))
                        .put("img", o.optString("pic")).put("pnts", pts.getOrDefault(o.optString("profile_id"), 0)));
        l.sort(Comparator.comparing((JSONObject o) -> -o.optInt("pnts")).thenComparing(o -> o.optString("name")));
        for (int i = 0; i < l.size(); i++)
            l.get(i).put("rank", String.valueOf(i > 0 && l.get(i).optInt("pnts") == l.get(i - 1).optInt("pnts") ? l.get(i - 1).optInt("rank") : i + 1));
        return l;
    }

    static List<String> members(Store s, String team) {
        return s.records("members").stream().filter(o -> o.optString("team_id").equals(team)).map(o -> o.optString("profile_id")).collect(Collectors.toList());
    }

    static JSONObject teamOf(Store s, String me, String ev) throws Exception {
        for (JSONObject t : s.records("teams"))
            if (t.optString("fk_event_id").equals(ev) && members(s, t.optString("id")).contains(me)) return t;
        return null;
    }

    /** Teams of the event with points (sum of the members') and rank. */
    static List<JSONObject> teams(Rpc r, String ev) throws Exception {
        Map<String, Integer> pts = r.s.points(ev);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : r.s.records("teams"))
            if (t.optString("fk_event_id").equals(ev))
                l.add(t.put("points", members(r.s, t.optString("id")).stream().mapToInt(id -> pts.getOrDefault(id, 0)).sum()));
        l.sort(Comparator.comparing((JSONObject o) -> -o.optInt("points")).thenComparing(o -> o.optString("nm")));
        for (int i = 0; i < l.size(); i++) l.get(i).put("rank", i + 1);
        return l;
    }
}
