// Stand-in server (for the app's tenant server): task items, task lists, and the per-alarm task
// process data (which task of which list is done).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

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
}
