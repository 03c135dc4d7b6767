/*
 * Part of the backend STAND-IN (see BackendServer): PQ rep logs, power-point logs and what follows
 * from them. GET/POST users/me/pq/logs, POST users/me/pq/atrophy, POST users/me/power_points/logs,
 * GET users/me/powers, GET users/me/saboteurs; the powers' audio tools (content.json's "tools").
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stub.backend.BackendServer.Req;
import static stub.backend.BackendServer.badRequest;
import static stub.backend.BackendServer.notFound;
import static stub.backend.BackendServer.num;
import static stub.backend.BackendServer.obj;
import static stub.backend.BackendServer.str;

final class Logs implements BackendServer.Handler {
    static final List<String> SAGE_POWERS = Arrays.asList("explore", "innovate", "activate", "empathize", "navigate");

    private final BackendServer server;
    /** User id → PQ logs by uuid, and power-point logs by uuid. */
    private final Map<String, Map<String, JsonObject>> pq = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> points = new HashMap<>();

    Logs(BackendServer server) {
        this.server = server;
    }

    private static Map<String, JsonObject> of(Map<String, Map<String, JsonObject>> all, Accounts.User u) {
        Map<String, JsonObject> m = all.get(u.id);
        if (m == null) all.put(u.id, m = new LinkedHashMap<>());
        return m;
    }

    @Override
    public Object handle(Req r) {
        if (r.is("GET", "users", "me", "pq", "logs")) {
            List<JsonObject> logs = new ArrayList<>();
            String from = r.q("fromDate");
            for (JsonObject log : sorted(of(pq, r.user))) {
                if (from == null || str(log, "date").compareTo(from.substring(0, Math.min(10, from.length()))) >= 0) logs.add(log);
            }
            return BackendServer.page(r, logs);
        }
        if (r.is("POST", "users", "me", "pq", "logs")) return store(of(pq, r.user), r.arr(), r.today);
        if (r.is("POST", "users", "me", "pq", "atrophy")) return atrophy(r);
        if (r.is("POST", "users", "me", "power_points", "logs")) {
            JsonArray stored = store(of(points, r.user), r.arr(), r.today);
            JsonObject earned = earned(r.user);
            for (JsonElement e : stored) e.getAsJsonObject().add("earned_points", earned.deepCopy());
            return stored;
        }
        if (r.is("GET", "users", "me", "powers")) return powers(r.user);
        if (r.is("GET", "users", "me", "saboteurs")) return server.content.getAsJsonArray("saboteurs").deepCopy();
        throw notFound("endpoint");
    }

    /** Keeps each log under its uuid (sending it again replaces it); the date follows from the timestamp (or today) when missing. */
    private static JsonArray store(Map<String, JsonObject> into, JsonArray logs, LocalDate today) {
        JsonArray out = new JsonArray();
        for (JsonElement e : logs) {
            JsonObject log = e.getAsJsonObject().deepCopy();
            String uuid = str(log, "uuid");
            if (uuid == null) throw badRequest("a log needs a uuid");
            if (str(log, "date") == null) {
                log.addProperty("date", (log.has("timestamp") ? day(num(log, "timestamp")) : today).toString());
            }
            into.put(uuid, log);
            out.add(log.deepCopy());
        }
        return out;
    }

    private static List<JsonObject> sorted(Map<String, JsonObject> logs) {
        List<JsonObject> l = new ArrayList<>(logs.values());
        l.sort((a, b) -> Long.compare(num(a, "timestamp"), num(b, "timestamp")));
        return l;
    }

    private static LocalDate day(long ms) {
        return java.time.Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Reps fade when none were done for longer than the settings' atrophy delay: one log of minus the
     * daily atrophy for each day after that, up to yesterday, while the total stays above zero.
     */
    private JsonArray atrophy(Req r) {
        Map<String, JsonObject> logs = of(pq, r.user);
        JsonObject growth = obj(obj(server.content.getAsJsonObject("app_settings"), "pq"), "pq_growth");
        long delay = num(growth, "atrophy_delay_days");
        long perDay = num(growth, "atrophy_pq_reps_per_day");
        LocalDate last = null;
        long total = 0;
        for (JsonObject log : logs.values()) {
            long reps = num(log, "rep_count");
            total += reps;
            LocalDate d = LocalDate.parse(str(log, "date"));
            if (reps > 0 && (last == null || d.isAfter(last))) last = d;
        }
        JsonArray created = new JsonArray();
        if (last == null) return created;
        for (LocalDate d = last.plusDays(delay + 1); d.isBefore(r.today) && total > 0; d = d.plusDays(1)) {
            String uuid = "atrophy-" + r.user.id + "-" + d;
            if (logs.containsKey(uuid)) continue;
            JsonObject log = new JsonObject();
            log.addProperty("uuid", uuid);
            log.addProperty("type", "atrophy");
            log.addProperty("date", d.toString());
            log.addProperty("timestamp", d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            log.addProperty("rep_count", -Math.min(perDay, total));
            total -= Math.min(perDay, total);
            logs.put(uuid, log);
            created.add(log.deepCopy());
        }
        return created;
    }

    private Map<String, Long> totals(Accounts.User u) {
        Map<String, Long> sum = new HashMap<>();
        for (JsonObject log : of(points, u).values()) {
            // The power a log credits: a tool log's tool's, with the tool's points (the log's "points" carry the tool's
            // cool-down, as the congratulations send it); else its "power", else its "type" (saboteur_buster, explore, ...).
            JsonObject tool = "tool".equals(str(log, "type")) ? BackendServer.byId(server.content.getAsJsonArray("tools"), str(log, "tool_id")) : null;
            String type = tool != null ? str(tool, "power") : str(log, "power") != null ? str(log, "power") : str(log, "type");
            Long old = sum.get(type);
            sum.put(type, (old == null ? 0 : old) + num(tool != null ? tool : log, tool != null ? "power_points" : "points"));
        }
        return sum;
    }

    private static long get(Map<String, Long> m, String key) {
        Long v = m.get(key);
        return v == null ? 0 : v;
    }

    /** {saboteur_buster_points, sage_powers: {explore_points, ...}}: the user's totals after the logs. */
    private JsonObject earned(Accounts.User u) {
        Map<String, Long> sum = totals(u);
        JsonObject o = new JsonObject();
        o.addProperty("saboteur_buster_points", get(sum, "saboteur_buster"));
        JsonObject sage = new JsonObject();
        for (String p : SAGE_POWERS) sage.addProperty(p + "_points", get(sum, p));
        o.add("sage_powers", sage);
        return o;
    }

    /**
     * {saboteur_buster: {points, level, level_title, level_progress, saboteurs: {judge, first_top_saboteur,
     * second_top_saboteur: {tools}}}, sage: {sage_powers: {explore: {..., content_items}, ...}}}, the levels from the
     * app settings' powers; the top saboteurs those of the profile.
     */
    private JsonObject powers(Accounts.User u) {
        Map<String, Long> sum = totals(u);
        JsonObject levels = obj(server.content.getAsJsonObject("app_settings"), "powers");
        JsonObject o = new JsonObject();
        JsonObject buster = points(get(sum, "saboteur_buster"), BackendServer.arr(obj(levels, "saboteur_buster"), "levels"));
        JsonObject saboteurs = new JsonObject();
        saboteurs.add("judge", tools(BackendServer.arr(saboteur("judge"), "tools")));
        for (String top : Arrays.asList("first_top_saboteur", "second_top_saboteur")) {
            JsonObject saboteur = saboteur(str(u.profile, top));
            if (saboteur != null) saboteurs.add(top, tools(BackendServer.arr(saboteur, "tools")));
        }
        buster.add("saboteurs", saboteurs);
        o.add("saboteur_buster", buster);
        JsonObject powers = new JsonObject();
        for (String p : SAGE_POWERS) {
            JsonObject power = points(get(sum, p), BackendServer.arr(obj(levels, "sage_powers"), "levels"));
            JsonArray items = new JsonArray();
            for (JsonElement t : server.content.getAsJsonArray("tools")) {
                if (p.equals(str(t.getAsJsonObject(), "power"))) items.add(tool(t.getAsJsonObject()));
            }
            power.add("content_items", items);
            powers.add(p, power);
        }
        JsonObject sage = new JsonObject();
        sage.add("sage_powers", powers);
        o.add("sage", sage);
        return o;
    }

    /** The data file's saboteur of that name, or null. */
    private JsonObject saboteur(String name) {
        for (JsonElement e : server.content.getAsJsonArray("saboteurs")) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject();
        }
        return null;
    }

    /** {tools: [tool]} of the tools that [keys] ({key}) name. */
    private JsonObject tools(JsonArray keys) {
        JsonArray tools = new JsonArray();
        for (JsonElement k : keys) tools.add(tool(BackendServer.byId(server.content.getAsJsonArray("tools"), str(k.getAsJsonObject(), "key"))));
        JsonObject o = new JsonObject();
        o.add("tools", tools);
        return o;
    }

    /** A tool as the sage power and the buster list it and the audio screen plays it: its power as subtitle, an audio card. */
    private static JsonObject tool(JsonObject t) {
        JsonObject o = t.deepCopy();
        for (String key : Arrays.asList("key", "tool_id")) o.addProperty(key, str(t, "id"));
        o.addProperty("subtitle", str(t, "power"));
        o.addProperty("content_type", "audio");
        o.addProperty("tool_description", str(t, "description"));
        return o;
    }

    /** The points, the highest level they reach and the share of the way to the next one (1 at the top). */
    private static JsonObject points(long n, JsonArray levels) {
        JsonObject o = new JsonObject();
        o.addProperty("points", n);
        int level = 0;
        for (int i = 0; i < levels.size(); i++) {
            if (num(levels.get(i).getAsJsonObject(), "points") <= n) level = i;
        }
        if (levels.size() > 0) {
            JsonObject current = levels.get(level).getAsJsonObject();
            o.addProperty("level", level);
            o.addProperty("level_title", str(current, "title"));
            long from = num(current, "points");
            long to = level + 1 < levels.size() ? num(levels.get(level + 1).getAsJsonObject(), "points") : from;
            o.addProperty("level_progress", to > from ? (float) (n - from) / (to - from) : 1f);
        }
        return o;
    }
}
