// Stand-in server (for the app's tenant server): task items, task lists, and the per-alarm task
// process data (which task of which list is done); administrators create and change tasks
// (checkpoints) and link them to lists (patrol rounds).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class TasksArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        r.list("/tasks", "tasks", "tasks", false, (c, task) -> {
            JsonObject v = State.view(task);
            int lists = 0;
            for (JsonObject l : c.state.all("task_lists")) if (State.strings(l, "task_ids").contains(State.str(task, "id"))) lists++;
            v.addProperty("task_lists_count", lists);
            return v;
        });
        r.list("/task_lists", "task_lists", "task_lists", false, (c, list) -> {
            JsonObject v = State.view(list);
            v.addProperty("task_count", State.strings(list, "task_ids").size());
            return v;
        });
        r.post("/tasks", c -> {
            JsonObject task = new JsonObject();
            task.addProperty("location", State.str(c.state.object("location"), "id"));
            task.add("document_ids", new JsonArray());
            Reply invalid = apply(c.body("task"), task);
            if (invalid != null) return invalid;
            return Reply.created(Call.wrap("id", c.state.add("tasks", task).get("id")));
        });
        // External tasks (those of external alarms) live in the same collection.
        for (String path : new String[]{"/tasks/{id}", "/tasks/external/{id}"}) {
            r.patch(path, c -> {
                JsonObject task = c.state.find("tasks", c.param("id"));
                if (task == null) return Reply.notFound("task");
                JsonObject changed = task.deepCopy();
                Reply invalid = apply(c.body("task"), changed);
                if (invalid != null) return invalid;
                c.state.update("tasks", c.param("id"), t -> changed.entrySet().forEach(e -> t.add(e.getKey(), e.getValue())));
                return Reply.empty();
            });
        }
        // NetIDListModify: [[task ids to add], [task ids to remove]]
        r.patch("/task_lists/{id}/tasks.ids", c -> {
            JsonObject list = c.state.find("task_lists", c.param("id"));
            if (list == null) return Reply.notFound("task_list");
            JsonArray change = c.body.getAsJsonArray();
            Set<String> ids = new LinkedHashSet<>(State.strings(list, "task_ids"));
            Set<String> touched = new LinkedHashSet<>();
            for (JsonElement id : change.get(0).getAsJsonArray()) {
                if (c.state.find("tasks", id.getAsString()) == null) return Reply.notFound("task");
                if (ids.add(id.getAsString())) touched.add(id.getAsString());
            }
            for (JsonElement id : change.get(1).getAsJsonArray()) if (ids.remove(id.getAsString())) touched.add(id.getAsString());
            c.state.update("task_lists", c.param("id"), l -> l.add("task_ids", State.array(ids)));
            // their task_lists_count changed
            for (String id : touched) c.state.update("tasks", id, t -> { });
            return Reply.empty();
        });
        r.get("/alarms/{id}/tasks_process_data/after/{unix_timestamp}", c -> process(c, "alarms", c.after()));
        r.get("/alarms/external/{id}/tasks_process_data/after/{unix_timestamp}", c -> process(c, "external_alarms", c.after()));
        r.get("/alarms_archive/{id}/tasks_process_data", c -> process(c, "alarms", -1));
        for (String[] v : new String[][]{{"", "alarms"}, {"/external", "external_alarms"}}) {
            for (String action : new String[]{"complete", "uncomplete"}) {
                r.patch("/alarms" + v[0] + "/{id}/task_lists/{list}/{task}/" + action, c -> mark(c, v[1], action.equals("complete")));
            }
        }
    }

    /**
     * Completes or un-completes a task of one of the alarm's task lists; NetMessage {"message",
     * "action_at"}. Each change is kept under "statuses" ("done" or "undone", with the message:
     * an un-complete with a message is how the app sends a comment).
     */
    private static Reply mark(Call c, String collection, boolean done) {
        JsonObject alarm = c.state.find(collection, c.param("id"));
        if (alarm == null) return Reply.notFound("alarm");
        String list = c.param("list"), task = c.param("task");
        if (!State.strings(alarm, "task_lists").contains(list) || !State.strings(c.state.find("task_lists", list), "task_ids").contains(task)) {
            return Reply.notFound("task");
        }
        JsonObject message = c.body == null ? new JsonObject() : c.body(null);
        long at = message.has("action_at") && !message.get("action_at").isJsonNull() ? message.get("action_at").getAsLong() : State.now();
        String id = State.str(alarm, "id") + "/" + list + "/" + task;
        if (c.state.find("task_process", id) == null) {
            JsonObject p = new JsonObject();
            p.addProperty("id", id);
            p.add("statuses", new JsonArray());
            c.state.add("task_process", p);
        }
        c.state.update("task_process", id, p -> {
            JsonObject status = new JsonObject();
            status.addProperty("action", done ? "done" : "undone");
            status.add("message", message.get("message"));
            status.addProperty("created_at", State.now());
            status.addProperty("done_at", at);
            status.addProperty("initiator", c.userId());
            status.add("initiator_info", AlarmsArea.userInfo(c.state, c.userId()));
            p.getAsJsonArray("statuses").add(status);
            p.addProperty("done", done);
            if (done) p.addProperty("done_at", at);
            else p.remove("done_at");
        });
        return Reply.empty();
    }

    /** NetTaskItemsList: the list with its tasks under "tasks", as alarms carry it. */
    static JsonObject withTasks(State s, JsonObject list) {
        JsonObject v = State.view(list);
        v.add("tasks", AlarmsArea.views(s, "tasks", State.strings(list, "task_ids")));
        v.addProperty("task_count", State.strings(list, "task_ids").size());
        return v;
    }

    /**
     * NetTaskStatusList: one entry per task of the alarm's task lists, from the "task_process"
     * records (id "alarm/list/task"); a task nobody worked on yet is open since the alarm began.
     */
    private static Reply process(Call c, String collection, long after) {
        JsonObject alarm = c.state.find(collection, c.param("id"));
        if (alarm == null) return Reply.notFound("alarm");
        List<JsonObject> out = new ArrayList<>();
        for (String listId : State.strings(alarm, "task_lists")) {
            for (String taskId : State.strings(c.state.find("task_lists", listId), "task_ids")) {
                JsonObject done = c.state.find("task_process", State.str(alarm, "id") + "/" + listId + "/" + taskId);
                JsonObject st = done != null ? State.view(done) : new JsonObject();
                if (done == null) {
                    st.addProperty("done", false);
                    st.add("statuses", new JsonArray());
                    st.add("updated_at", alarm.get("created_at"));
                }
                st.addProperty("id", taskId);
                st.addProperty("task_list", listId);
                if (st.get("updated_at").getAsLong() > after) out.add(st);
            }
        }
        return Reply.ok(c.list("tasks", out, Routes.PLAIN));
    }

    /** NetTaskItemCreate onto a task record: only the "de" texts are sent; a name is required, and a scan id when a scan is. */
    private static Reply apply(JsonObject in, JsonObject task) {
        for (String key : new String[]{"title", "descr"}) {
            JsonObject text = task.has(key) ? task.getAsJsonObject(key) : new JsonObject();
            if (in.has(key)) in.getAsJsonObject(key).entrySet().forEach(e -> text.add(e.getKey(), e.getValue()));
            task.add(key, text);
        }
        String title = State.str(task.getAsJsonObject("title"), "de");
        if (title == null || title.isBlank()) return Reply.error(422, "title", "blank");
        for (String key : new String[]{"type", "sort_key", "scan_type", "scan_id", "scan_required"}) {
            if (in.has(key)) task.add(key, in.get(key));
        }
        boolean scan = task.has("scan_required") && task.get("scan_required").getAsBoolean();
        if (scan && (State.str(task, "scan_id") == null || State.str(task, "scan_id").isBlank())) return Reply.error(422, "scan_id", "blank");
        return null;
    }
}
