/*
 * Part of the backend STAND-IN (see BackendServer): app settings, the gym and the program's days.
 * GET app/settings, GET gym, GET programs/days, programs/days/schedule/{month}, programs/days/{day},
 * POST programs/days/{day}/focus/progress, /reflection/progress, /challenges/{id}/progress,
 * /progress/caught_ups. The day of the program is the days since the user's group_program_start_day,
 * its content the data file's program_days (repeated); the server's decisions are its error codes
 * (days ahead are served too, so that a locked day's lock_date can always be fetched).
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static stub.backend.BackendServer.ApiError;
import static stub.backend.BackendServer.Req;
import static stub.backend.BackendServer.arr;
import static stub.backend.BackendServer.badRequest;
import static stub.backend.BackendServer.byId;
import static stub.backend.BackendServer.notFound;
import static stub.backend.BackendServer.num;
import static stub.backend.BackendServer.obj;
import static stub.backend.BackendServer.str;

/**
 * Each request is dispatched by its method and path segments, and every per-day route first runs
 * check before anything is read or recorded. check raises the first error that applies, in this
 * order: BR005, BR009, BR023, BR008, then BR006 (BR023 also stamps saboteur_selection_triggered_at
 * on the profile the first time it fires, and BR008 scans every day from the start up to the
 * requested one). Content for a date is picked by taking its day count since the start modulo the
 * length of program_days. Progress lives only in memory, keyed by user id and then by date string,
 * and reads such as check and day create empty entries as a side effect. Posted start and end
 * times only ever rise through Math.max, and day overlays that progress onto a deep copy of the
 * content, so the data file itself is never changed.
 */
final class Program implements BackendServer.Handler {
    /** What a user has done on one date. */
    static final class DayProgress {
        long focusStarted;
        long focusCompleted;
        long reflectionCompleted;
        final Map<String, long[]> challenges = new HashMap<>();
        final Map<String, JsonElement> answers = new HashMap<>();
        final JsonArray caughtUps = new JsonArray();
    }

    private final BackendServer server;
    /** User id → date → progress. */
    private final Map<String, Map<String, DayProgress>> progress = new HashMap<>();

    Program(BackendServer server) {
        this.server = server;
    }

    @Override
    public Object handle(Req r) {
        if (r.is("GET", "app", "settings")) return server.content.getAsJsonObject("app_settings").deepCopy();
        if (r.is("GET", "gym")) return server.content.getAsJsonArray("gym").deepCopy();
        if (r.is("GET", "programs", "days")) return days(r);
        if (r.is("GET", "programs", "days", "schedule", "*")) return schedule(r.user, r.seg(3));
        LocalDate date = r.seg.length > 2 && r.seg[0].equals("programs") ? date(r.seg[2]) : null;
        if (r.is("GET", "programs", "days", "*")) {
            check(r.user, date, true);
            return day(r.user, date);
        }
        if (r.is("POST", "programs", "days", "*", "progress", "caught_ups")) {
            check(r.user, date, false);
            if (!"pause_day".equals(str(template(r.user, date), "day_type"))) throw badRequest("not a pause day");
            JsonObject c = r.obj().deepCopy();
            c.addProperty("created_at", System.currentTimeMillis());
            progress(r.user, date).caughtUps.add(c);
            return null;
        }
        if (r.method.equals("POST") && r.seg.length >= 5 && r.seg[r.seg.length - 1].equals("progress")) {
            check(r.user, date, true);
            JsonObject body = r.obj();
            DayProgress p = progress(r.user, date);
            if (r.is("POST", "programs", "days", "*", "focus", "progress")) {
                p.focusStarted = Math.max(p.focusStarted, num(body, "start_time"));
                p.focusCompleted = Math.max(p.focusCompleted, num(body, "end_time"));
            } else if (r.is("POST", "programs", "days", "*", "reflection", "progress")) {
                for (String key : new String[]{"elements", "extra_elements"}) {
                    for (JsonElement e : arr(body, key)) {
                        p.answers.put(str(e.getAsJsonObject(), "key"), e.getAsJsonObject().get("value"));
                    }
                }
                p.reflectionCompleted = Math.max(p.reflectionCompleted, num(body, "end_time"));
            } else if (r.is("POST", "programs", "days", "*", "challenges", "*", "progress")) {
                if (byId(arr(template(r.user, date), "day_elements"), r.seg[4]) == null) throw notFound("challenge");
                long[] c = p.challenges.get(r.seg[4]);
                if (c == null) p.challenges.put(r.seg[4], c = new long[2]);
                c[0] = Math.max(c[0], num(body, "start_time"));
                c[1] = Math.max(c[1], num(body, "end_time"));
            } else {
                throw notFound("endpoint");
            }
            return day(r.user, date);
        }
        throw notFound("endpoint");
    }

    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s);
        } catch (DateTimeParseException e) {
            throw badRequest("a date is yyyy-MM-dd");
        }
    }

    private static LocalDate start(Accounts.User u) {
        return LocalDate.parse(str(u.profile, "group_program_start_day"));
    }

    private JsonObject template(Accounts.User u, LocalDate date) {
        JsonArray days = server.content.getAsJsonArray("program_days");
        long index = ChronoUnit.DAYS.between(start(u), date);
        return days.get((int) (index % days.size())).getAsJsonObject();
    }

    private DayProgress progress(Accounts.User u, LocalDate date) {
        Map<String, DayProgress> days = progress.get(u.id);
        if (days == null) progress.put(u.id, days = new HashMap<>());
        DayProgress p = days.get(date.toString());
        if (p == null) days.put(date.toString(), p = new DayProgress());
        return p;
    }

    int completedChallenges(Accounts.User u) {
        int n = 0;
        Map<String, DayProgress> days = progress.get(u.id);
        if (days != null) {
            for (DayProgress p : days.values()) {
                for (long[] c : p.challenges.values()) if (c[1] > 0) n++;
            }
        }
        return n;
    }

    /** From the data file's saboteur_selection_after_days on, a user without a top saboteur must pick one. */
    boolean saboteurSelectionRequired(Accounts.User u, LocalDate date) {
        return ChronoUnit.DAYS.between(start(u), date) >= num(server.content, "saboteur_selection_after_days")
                && str(u.profile, "first_top_saboteur") == null;
    }

    /** The server's decisions on a day, as its error codes (BR006 only where pauseDay is asked for). */
    private void check(Accounts.User u, LocalDate date, boolean pauseDay) {
        LocalDate start = start(u);
        if (date.isBefore(start)) {
            JsonObject data = new JsonObject();
            data.addProperty("group_program_start_day", start.toString());
            throw new ApiError(403, "BR005", "program not started", data);
        }
        if (ChronoUnit.DAYS.between(start, date) >= num(server.content, "free_days") && !u.subscribed) {
            throw new ApiError(403, "BR009", "subscription required");
        }
        if (saboteurSelectionRequired(u, date)) {
            if (!u.profile.has("saboteur_selection_triggered_at")) u.profile.addProperty("saboteur_selection_triggered_at", date.toString());
            throw new ApiError(403, "BR023", "saboteur selection required");
        }
        for (LocalDate d = start; d.isBefore(date); d = d.plusDays(1)) {
            if ("end_of_week".equals(str(template(u, d), "day_type")) && progress(u, d).reflectionCompleted == 0) {
                JsonObject data = new JsonObject();
                data.addProperty("lock_date", d.toString());
                throw new ApiError(403, "BR008", "day locked until the end-of-week reflection of " + d, data);
            }
        }
        if (pauseDay && "pause_day".equals(str(template(u, date), "day_type"))) {
            throw new ApiError(403, "BR006", "pause day", pauseDay(u, date));
        }
    }

    /**
     * A pause day. catch_up: {date, required: {items}, recommended}, the week's daily-focus days left
     * undone and the day's recommended boost (completed once a caught-up progress names its boost_key
     * as target); post: {message_text, previous_post, next_post}, the undone days before it and the
     * next daily-focus day after it, each as {date_string, day_id, day_title} in uncompleted_media_list.
     */
    private JsonObject pauseDay(Accounts.User u, LocalDate date) {
        JsonArray undone = new JsonArray();
        for (LocalDate d = date.minusDays(7); d.isBefore(date); d = d.plusDays(1)) {
            if (!d.isBefore(start(u)) && undone(u, d)) undone.add(item(u, d));
        }
        JsonObject recommended = obj(template(u, date), "recommended");
        recommended = recommended == null ? new JsonObject() : recommended.deepCopy();
        boolean boosted = false;
        for (JsonElement c : progress(u, date).caughtUps) {
            boosted |= String.valueOf(str(recommended, "boost_key")).equals(str(c.getAsJsonObject(), "target"));
        }
        recommended.addProperty("date_string", date.toString());
        recommended.addProperty("completed", boosted);

        JsonObject required = new JsonObject();
        required.add("items", undone);
        JsonObject catchUp = new JsonObject();
        catchUp.addProperty("date", date.toString());
        catchUp.add("required", required);
        catchUp.add("recommended", recommended);

        JsonObject previous = new JsonObject();
        previous.add("uncompleted_media_list", undone.deepCopy());
        JsonObject next = new JsonObject();
        JsonArray boost = new JsonArray();
        boost.add(recommended.deepCopy());
        next.add("media_list", boost);
        JsonArray nextUndone = new JsonArray();
        for (LocalDate d = date.plusDays(1); d.isBefore(date.plusDays(8)); d = d.plusDays(1)) {
            if ("daily_focus".equals(str(template(u, d), "day_type"))) {
                if (undone(u, d)) nextUndone.add(item(u, d));
                break;
            }
        }
        next.add("uncompleted_media_list", nextUndone);
        JsonObject post = new JsonObject();
        post.addProperty("message_text", str(recommended, "message_text"));
        post.add("previous_post", previous);
        post.add("next_post", next);

        JsonObject o = new JsonObject();
        o.addProperty("date", date.toString());
        o.addProperty("day_type", "pause_day");
        o.add("catch_up", catchUp);
        o.add("post", post);
        return o;
    }

    private boolean undone(Accounts.User u, LocalDate d) {
        return "daily_focus".equals(str(template(u, d), "day_type")) && progress(u, d).focusCompleted == 0;
    }

    private JsonObject item(Accounts.User u, LocalDate d) {
        JsonObject item = new JsonObject();
        item.addProperty("date_string", d.toString());
        item.addProperty("day_id", str(template(u, d), "id"));
        item.addProperty("day_title", str(template(u, d), "day_title"));
        return item;
    }

    /** The day's content with what the user has done: started/completed flags and the reflection's answers. */
    private JsonObject day(Accounts.User u, LocalDate date) {
        JsonObject day = template(u, date).deepCopy();
        DayProgress p = progress(u, date);
        day.addProperty("date", date.toString());
        // the day screens read the day's id and type under these keys
        day.addProperty("day_id", str(day, "id"));
        day.addProperty("type", str(day, "day_type"));
        JsonObject focus = obj(day, "day_focus");
        if (focus != null) {
            focus.addProperty("started", p.focusStarted > 0);
            focus.addProperty("completed", p.focusCompleted > 0);
            // the day's media card reads its text under this key
            focus.addProperty("message_text", str(focus, "title"));
        }
        for (JsonElement e : arr(day, "day_elements")) {
            long[] c = p.challenges.get(str(e.getAsJsonObject(), "id"));
            e.getAsJsonObject().addProperty("started", c != null && c[0] > 0);
            e.getAsJsonObject().addProperty("completed", c != null && c[1] > 0);
            // a challenge has no media: the card shows it as a task done with its submit (locked), one rep a challenge
            e.getAsJsonObject().addProperty("message_text", str(e.getAsJsonObject(), "text"));
            e.getAsJsonObject().addProperty("locked", true);
            e.getAsJsonObject().addProperty("target_reps", 1);
            e.getAsJsonObject().addProperty("reps_done", c != null && c[1] > 0 ? 1 : 0);
        }
        JsonObject reflection = obj(day, "day_reflection");
        if (reflection != null) {
            reflection.addProperty("completed", p.reflectionCompleted > 0);
            List<JsonElement> questions = BackendServer.list(arr(reflection, "children"));
            questions.addAll(BackendServer.list(arr(obj(reflection, "nested"), "children")));
            for (JsonElement q : questions) {
                for (JsonElement e : arr(q.getAsJsonObject(), "elements")) {
                    JsonElement answer = p.answers.get(str(e.getAsJsonObject(), "id"));
                    if (answer != null) e.getAsJsonObject().add("user_value", answer.deepCopy());
                }
            }
        }
        return day;
    }

    /** The days of one type from the start of the program to today, each as GET programs/days/{day} gives it and whether it is done. */
    private JsonArray days(Req r) {
        String type = r.q("type");
        List<JsonObject> out = new ArrayList<>();
        for (LocalDate d = start(r.user); !d.isAfter(r.today); d = d.plusDays(1)) {
            JsonObject t = template(r.user, d);
            if (type != null && !type.equals(str(t, "day_type"))) continue;
            DayProgress p = progress(r.user, d);
            JsonObject o = day(r.user, d);
            o.addProperty("completed", "end_of_week".equals(str(t, "day_type")) ? p.reflectionCompleted > 0 : p.focusCompleted > 0);
            out.add(o);
        }
        if ("desc".equals(r.q("sort_direction"))) Collections.reverse(out);
        JsonArray a = new JsonArray();
        for (JsonObject o : out) a.add(o);
        return a;
    }

    /** {date: {schedule_type, day_id}} for the month's days from the start of the program on. */
    private JsonObject schedule(Accounts.User u, String month) {
        YearMonth m;
        try {
            m = YearMonth.parse(month.length() > 7 ? month.substring(0, 7) : month);
        } catch (DateTimeParseException e) {
            throw badRequest("a month is yyyy-MM");
        }
        JsonObject o = new JsonObject();
        for (LocalDate d = m.atDay(1); !d.isAfter(m.atEndOfMonth()); d = d.plusDays(1)) {
            if (d.isBefore(start(u))) continue;
            JsonObject t = template(u, d);
            JsonObject entry = new JsonObject();
            entry.addProperty("schedule_type", str(t, "day_type"));
            entry.addProperty("day_id", str(t, "id"));
            o.add(d.toString(), entry);
        }
        return o;
    }
}
