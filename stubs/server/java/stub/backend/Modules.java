/*
 * Part of the backend STAND-IN (see BackendServer): course modules from the data file and the user's
 * runs through them. GET module_categories, modules/{m}, modules/{m}/steps/{s}, .../components/{c},
 * .../steps/{s}/summary, modules/{m}/worksheet; POST modules/{m}/progresses and
 * modules/{m}/progresses/{p}/components/{c}. Steps and components open one after the other.
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import static stub.backend.BackendServer.ApiError;
import static stub.backend.BackendServer.Req;
import static stub.backend.BackendServer.arr;
import static stub.backend.BackendServer.bool;
import static stub.backend.BackendServer.byId;
import static stub.backend.BackendServer.notFound;
import static stub.backend.BackendServer.obj;
import static stub.backend.BackendServer.str;

final class Modules implements BackendServer.Handler {
    /** One run of a module: its title and the progress saved per component. */
    static final class Run {
        String id;
        String userId;
        String moduleId;
        String title;
        final Map<String, JsonObject> components = new LinkedHashMap<>();
    }

    private final BackendServer server;
    private final Map<String, Run> runs = new LinkedHashMap<>();

    Modules(BackendServer server) {
        this.server = server;
    }

    @Override
    public Object handle(Req r) {
        if (r.is("GET", "module_categories")) return categories(r.user);
        JsonObject module = module(r.user, r.seg(1));
        if (r.is("POST", "modules", "*", "progresses")) {
            JsonObject body = r.obj();
            Run run = new Run();
            run.id = "p" + (runs.size() + 1);
            run.userId = r.user.id;
            run.moduleId = str(module, "id");
            // ApiClient sends the run's title under step_id.
            run.title = str(body, "title") != null ? str(body, "title") : str(body, "step_id");
            runs.put(run.id, run);
            return progress(module, run);
        }
        if (r.is("POST", "modules", "*", "progresses", "*", "components", "*")) {
            Run run = runs.get(r.seg(3));
            if (run == null || !run.userId.equals(r.user.id) || !run.moduleId.equals(str(module, "id"))) throw notFound("progress");
            if (component(module, r.seg(5)) == null) throw notFound("component");
            run.components.put(r.seg(5), r.obj().deepCopy());
            return progress(module, run);
        }
        Run run = run(r, module);
        if (r.is("GET", "modules", "*")) {
            JsonObject m = module.deepCopy();
            JsonArray steps = new JsonArray();
            boolean open = true;
            for (JsonElement s : arr(module, "steps")) {
                JsonObject step = summary(s.getAsJsonObject());
                boolean done = done(s.getAsJsonObject(), run);
                step.addProperty("done", done);
                step.addProperty("completed", done);
                step.addProperty("locked", !open);
                open &= done;
                steps.add(step);
            }
            m.add("steps", steps);
            JsonObject card = new JsonObject();
            card.add("first_item", m);
            if (run != null) card.add("second_item", progress(module, run));
            return card;
        }
        if (r.is("GET", "modules", "*", "worksheet")) return worksheet(module, run);
        JsonObject step = r.seg(3) == null ? null : byId(arr(module, "steps"), r.seg(3));
        if (step == null) throw notFound("step");
        if (r.is("GET", "modules", "*", "steps", "*")) {
            JsonObject s = step.deepCopy();
            s.remove("summary");
            s.addProperty("module_id", str(module, "id"));
            s.addProperty("done", done(step, run));
            s.addProperty("completed", done(step, run));
            JsonArray components = new JsonArray();
            boolean open = true;
            for (JsonElement c : arr(step, "components")) {
                JsonObject component = withProgress(c.getAsJsonObject(), run);
                component.addProperty("locked", !open);
                open &= bool(component, "completed");
                components.add(component);
            }
            s.add("components", components);
            return s;
        }
        if (r.is("GET", "modules", "*", "steps", "*", "summary")) {
            JsonObject s = obj(step, "summary") == null ? new JsonObject() : obj(step, "summary").deepCopy();
            s.addProperty("step_title", str(step, "title"));
            s.addProperty("step_kind", str(step, "step_kind"));
            s.addProperty("done", done(step, run));
            return s;
        }
        if (r.is("GET", "modules", "*", "steps", "*", "components", "*")) {
            JsonObject c = byId(arr(step, "components"), r.seg(5));
            if (c == null) throw notFound("component");
            return withProgress(c, run);
        }
        throw notFound("endpoint");
    }

    private JsonObject module(Accounts.User u, String id) {
        JsonObject module = id == null ? null : byId(server.content.getAsJsonArray("modules"), id);
        if (module == null) throw notFound("module");
        if (locked(u, module)) throw new ApiError(403, "BR009", "subscription required");
        return module;
    }

    private static boolean locked(Accounts.User u, JsonObject module) {
        return bool(module, "requires_subscription") && !u.subscribed;
    }

    /** The run named by ?progress=, else the user's latest run of the module, else none. */
    private Run run(Req r, JsonObject module) {
        String id = r.q("progress");
        if (id != null) {
            Run run = runs.get(id);
            if (run == null || !run.userId.equals(r.user.id)) throw notFound("progress");
            return run;
        }
        Run latest = null;
        for (Run run : runs.values()) {
            if (run.userId.equals(r.user.id) && run.moduleId.equals(str(module, "id"))) latest = run;
        }
        return latest;
    }

    private static JsonObject component(JsonObject module, String id) {
        for (JsonElement s : arr(module, "steps")) {
            JsonObject c = byId(arr(s.getAsJsonObject(), "components"), id);
            if (c != null) return c;
        }
        return null;
    }

    private static boolean done(JsonObject step, Run run) {
        for (JsonElement c : arr(step, "components")) {
            if (run == null || !run.components.containsKey(str(c.getAsJsonObject(), "id"))) return false;
        }
        return true;
    }

    private static JsonObject withProgress(JsonObject component, Run run) {
        JsonObject c = component.deepCopy();
        JsonObject saved = run == null ? null : run.components.get(str(component, "id"));
        c.addProperty("done", saved != null);
        c.addProperty("completed", saved != null);
        if (saved != null) c.add("content_item", saved.deepCopy());
        return c;
    }

    /** {module_id, title, media_list: [{title, description, groups: [{title, blocks: [{title, text}]}]}]}: a section a step, a group a component, a block an answer. */
    private static JsonObject worksheet(JsonObject module, Run run) {
        JsonObject o = new JsonObject();
        o.addProperty("module_id", str(module, "id"));
        o.addProperty("title", run == null ? str(module, "title") : run.title);
        JsonArray groups = new JsonArray();
        for (JsonElement s : arr(module, "steps")) {
            JsonArray sectionGroups = new JsonArray();
            for (JsonElement c : arr(s.getAsJsonObject(), "components")) {
                JsonObject saved = run == null ? null : run.components.get(str(c.getAsJsonObject(), "id"));
                JsonElement value = saved == null ? null : saved.get("value");
                if (value == null || value.isJsonNull()) continue;
                JsonArray blocks = new JsonArray();
                for (JsonElement answer : value.isJsonArray() ? value.getAsJsonArray() : single(value)) {
                    // A text input's answer {key, text} is titled by its input; a choice shows its item's text.
                    JsonObject block = new JsonObject();
                    if (answer.isJsonObject()) {
                        JsonObject input = byKey(arr(obj(c.getAsJsonObject(), "message"), "children"), str(answer.getAsJsonObject(), "key"));
                        block.addProperty("title", str(input, "title"));
                        block.addProperty("text", str(answer.getAsJsonObject(), "text"));
                    } else {
                        String id = answer.isJsonPrimitive() ? answer.getAsString() : answer.toString();
                        JsonObject item = choice(c.getAsJsonObject(), id);
                        block.addProperty("text", item == null ? id : str(item, "text"));
                    }
                    blocks.add(block);
                }
                JsonObject group = new JsonObject();
                group.addProperty("title", str(c.getAsJsonObject(), "title"));
                group.add("blocks", blocks);
                sectionGroups.add(group);
            }
            if (sectionGroups.size() == 0) continue;
            JsonObject section = new JsonObject();
            section.addProperty("title", str(s.getAsJsonObject(), "title"));
            section.addProperty("description", str(s.getAsJsonObject(), "description"));
            section.add("groups", sectionGroups);
            groups.add(section);
        }
        o.add("media_list", groups);
        return o;
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    /** The item of that id among the component's root.content_items[].children, or null. */
    private static JsonObject choice(JsonObject component, String id) {
        for (JsonElement group : arr(obj(component, "root"), "content_items")) {
            JsonObject item = BackendServer.byId(arr(group.getAsJsonObject(), "children"), id);
            if (item != null) return item;
        }
        return null;
    }

    private static JsonObject byKey(JsonArray items, String key) {
        for (JsonElement e : items) {
            if (e.isJsonObject() && key != null && key.equals(str(e.getAsJsonObject(), "key"))) return e.getAsJsonObject();
        }
        return null;
    }

    /** A step or module without its nested content. */
    private static JsonObject summary(JsonObject item) {
        JsonObject o = item.deepCopy();
        o.remove("steps");
        o.remove("components");
        o.remove("summary");
        return o;
    }

    /** {id, progress_id, module_id, title, done, completed, percent}: percent of the module's components saved in this run. */
    private static JsonObject progress(JsonObject module, Run run) {
        int all = 0;
        int saved = 0;
        for (JsonElement s : arr(module, "steps")) {
            for (JsonElement c : arr(s.getAsJsonObject(), "components")) {
                all++;
                if (run.components.containsKey(str(c.getAsJsonObject(), "id"))) saved++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", run.id);
        o.addProperty("progress_id", run.id);
        o.addProperty("module_id", run.moduleId);
        o.addProperty("title", run.title);
        o.addProperty("done", all > 0 && saved == all);
        o.addProperty("completed", all > 0 && saved == all);
        o.addProperty("percent", all == 0 ? 0 : saved * 100 / all);
        return o;
    }

    /** [{category_key, title, media_list: [{first_item: module, second_item: latest run}]}]. */
    private JsonArray categories(Accounts.User u) {
        JsonArray out = new JsonArray();
        for (JsonElement e : server.content.getAsJsonArray("module_categories")) {
            JsonObject category = e.getAsJsonObject();
            JsonArray cards = new JsonArray();
            for (JsonElement id : arr(category, "modules")) {
                JsonObject module = byId(server.content.getAsJsonArray("modules"), id.getAsString());
                JsonObject card = new JsonObject();
                JsonObject m = summary(module);
                m.addProperty("locked", locked(u, module));
                card.add("first_item", m);
                Run latest = null;
                for (Run run : runs.values()) {
                    if (run.userId.equals(u.id) && run.moduleId.equals(str(module, "id"))) latest = run;
                }
                if (latest != null) card.add("second_item", progress(module, latest));
                cards.add(card);
            }
            JsonObject c = new JsonObject();
            c.addProperty("category_key", str(category, "category_key"));
            c.addProperty("title", str(category, "category_title"));
            c.add("media_list", cards);
            out.add(c);
        }
        return out;
    }
}
