package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory store of the stub backend: per event the content tables (the source of the query log
 * the app's SyncDAO applies), the server-side records of the JSON-RPC calls, and the files it serves.
 */
public class Store {

    static final String EMPTY = "0000-00-00 00:00:00";
    final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /** event id -> table -> rows (the app's column names). */
    final Map<String, Map<String, List<JSONObject>>> content = new LinkedHashMap<>();
    /** Server-side records by name (events, errors, profiles, board, chats, teams, ...). */
    final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();
    /** Query log: {log_id, event, query, args}. */
    final List<JSONObject> log = new ArrayList<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, String> pins = new ConcurrentHashMap<>();
    final List<String> analytics = Collections.synchronizedList(new ArrayList<>());
    final String base;
    long lastSec, nextId = 10000;

    Store(String base) throws Exception {
        this.base = base;
        String json = SampleData.JSON.replace("{M}", "{D-1} 12:00:00").replace("{BASE}", base)
                .replace("{TZ}", TimeZone.getDefault().getID());
        Matcher m = Pattern.compile("\\{D(-?\\d+)}").matcher(json);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, LocalDate.now().plusDays(Integer.parseInt(m.group(1))).toString());
        m.appendTail(sb);
        JSONObject d = new JSONObject(sb.toString());
        records.put("events", rows(d.optJSONArray("events")));
        records.put("errors", rows(d.optJSONArray("errors")));
        JSONObject people = d.optJSONObject("people");
        for (Iterator<String> i = people.keys(); i.hasNext(); ) {
            String k = i.next();
            records.put(k, rows(people.optJSONArray(k)));
        }
        for (JSONObject g : records.get("groups")) g.put("members", new JSONArray(g.optString("members")));
        JSONObject c = d.optJSONObject("content");
        for (Iterator<String> e = c.keys(); e.hasNext(); ) {
            String ev = e.next();
            JSONObject tables = c.optJSONObject(ev);
            for (Iterator<String> i = tables.keys(); i.hasNext(); ) {
                String table = i.next();
                for (JSONObject r : rows(tables.optJSONArray(table))) putContent(ev, table, r);
            }
        }
        makeFiles(sb.toString());
    }

    /** ["a,b,c", [1,2,3], ...] -> [{a:1,b:2,c:3}, ...] */
    static List<JSONObject> rows(JSONArray spec) throws Exception {
        String[] cols = spec.optString(0).split(",");
        List<JSONObject> out = Collections.synchronizedList(new ArrayList<>());
        for (int i = 1; i < spec.length(); i++) {
            JSONArray r = spec.optJSONArray(i);
            JSONObject o = new JSONObject();
            for (int j = 0; j < cols.length; j++) o.put(cols[j], r.get(j));
            out.add(o);
        }
        return out;
    }

    static boolean has(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(v)) return true;
        return false;
    }

    public List<JSONObject> records(String name) {
        return records.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    List<JSONObject> content(String event, String table) {
        return content.computeIfAbsent(event, k -> new LinkedHashMap<>()).computeIfAbsent(table, k -> new ArrayList<>());
    }

    /** Adds a content row and logs it as INSERT OR REPLACE with bound values. */
    public synchronized void putContent(String event, String table, JSONObject row) throws Exception {
        content(event, table).add(row);
        StringBuilder cols = new StringBuilder(), qs = new StringBuilder();
        JSONArray args = new JSONArray();
        for (Iterator<String> i = row.keys(); i.hasNext(); ) {
            String k = i.next();
            cols.append(cols.length() > 0 ? ", " : "").append(k);
            qs.append(qs.length() > 0 ? ", " : "").append('?');
            args.put(row.get(k));
        }
        log.add(new JSONObject().put("log_id", log.size() + 101).put("event", event)
                .put("query", "INSERT OR REPLACE INTO " + table + " (" + cols + ") VALUES (" + qs + ")").put("args", args));
    }

    /** The log entries of the event newer than logId, ascending. */
    synchronized JSONArray logSince(String event, long logId) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject e : log)
            if (e.optLong("log_id") > logId && e.optString("event").equals(event))
                a.put(new JSONObject().put("log_id", e.get("log_id")).put("query", e.get("query")).put("args", e.get("args")));
        return a;
    }

    /** A server time, strictly increasing, so "modified > cursor" never misses a write. */
    synchronized String stamp() {
        long s = Math.max(System.currentTimeMillis() / 1000, lastSec + 1);
        lastSec = s;
        return fmt.format(new Date(s * 1000));
    }

    synchronized String id() {
        return String.valueOf(++nextId);
    }

    public JSONObject find(String table, String key, Object value) {
        synchronized (records(table)) {
            for (JSONObject o : records(table)) if (o.optString(key).equals(String.valueOf(value))) return o;
        }
        return null;
    }

    JSONObject contentRow(String table, String key, String value) {
        for (Map<String, List<JSONObject>> ev : content.values())
            for (JSONObject o : ev.getOrDefault(table, List.of())) if (o.optString(key).equals(value)) return o;
        return null;
    }

    boolean isLive(String agendaId) throws Exception {
        JSONObject a = contentRow("event_agendas", "agenda_id", agendaId);
        String now = fmt.format(new Date());
        return a != null && a.optString("start_time").compareTo(now) <= 0 && a.optString("end_time").compareTo(now) >= 0;
    }

    String livePage(String agendaId) throws Exception {
        JSONObject a = contentRow("event_agendas", "agenda_id", agendaId);
        StringBuilder b = new StringBuilder("<html><body><h2>" + (a == null ? "Unknown session" : a.optString("agenda_title")) + "</h2><ul>");
        for (JSONObject q : records("live_questions")) if (q.optString("agenda_id").equals(agendaId)) b.append("<li>").append(q.optString("question_text")).append("</li>");
        return b.append("</ul></body></html>").toString();
    }

    /** Live questions posted as [{"method":"new_live_question", agenda_id, question_text, ...}]. */
    JSONArray liveQuestion(JSONArray req) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < req.length(); i++) {
            JSONObject q = req.optJSONObject(i);
            boolean ok = q != null && "new_live_question".equals(q.optString("method"))
                    && contentRow("event_agendas", "agenda_id", q.optString("agenda_id")) != null && !q.optString("question_text").isBlank();
            if (ok) records("live_questions").add(q.put("posted", stamp()));
            out.put(new JSONObject().put("req_id", q == null ? "" : q.optString("req_id")).put("stat", ok ? "1" : "0"));
        }
        return out;
    }

    // ---- files: placeholder images for every image name in the data, the floor map, PDFs, RSS ----

    void makeFiles(String json) throws Exception {
        Matcher m = Pattern.compile("\"([\\w.-]+\\.(png|jpg|pdf))\"").matcher(json);
        while (m.find()) {
            String n = m.group(1);
            files.put(n, n.endsWith(".pdf") ? pdf(n.replace(".pdf", "").replace('-', ' ')) : image(n, 96, 96));
        }
        files.put("floormap12.png", image("floormap12.png", 300, 240));
        files.put("venue401.png", image("venue401.png", 300, 240));
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>World Food news</title>");
        for (JSONObject e : content("12", "event_agendas"))
            rss.append("<item><title>").append(e.optString("agenda_title")).append("</title><description>Starts ")
                    .append(e.optString("start_time")).append("</description><link>").append(base).append("news/")
                    .append(e.get("agenda_id")).append("</link><pubDate>").append(rfc822.format(fmt.parse(e.optString("modified")))).append("</pubDate></item>");
        files.put("news.xml", rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A solid image in a colour of its name; the floor map gets its booth rectangles. */
    byte[] image(String name, int w, int h) throws Exception {
        try {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.DARK_GRAY);
            for (Map<String, List<JSONObject>> ev : content.values())
                for (JSONObject c : ev.getOrDefault("event_exhibitor_mapping_coordinates", List.of())) {
                    JSONObject map = contentRow("event_exhibitor_maps", "exhibitor_map_id", c.optString("fk_exhibitor_map_id"));
                    if (map == null || !map.optString("image_name").equals(name)) continue;
                    String[] p = c.optString("coordinates").split(",");
                    int x = Integer.parseInt(p[0]), y = Integer.parseInt(p[1]);
                    g.drawRect(x, y, Integer.parseInt(p[2]) - x, Integer.parseInt(p[3]) - y);
                    g.drawString(c.optString("booth_name"), x + 4, y + 14);
                }
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            return b.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-page PDF showing the title. */
    static byte[] pdf(String title) throws Exception {
        String text = "BT /F1 24 Tf 72 720 Td (" + title + ") Tj ET";
        String[] obj = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offs = new ArrayList<>();
        for (int i = 0; i < obj.length; i++) {
            offs.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
        }
        int x = b.length();
        b.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offs) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(obj.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(x).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    Map<String, Integer> points(String event) throws Exception {
        Map<String, Integer> p = new HashMap<>();
        synchronized (records("completed")) {
            for (JSONObject c : records("completed"))
                if (c.optString("fk_event_id").equals(event) && "A".equals(c.optString("status")))
                    p.merge(c.optString("owner"), c.optInt("pnts"), Integer::sum);
        }
        return p;
    }
}
