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
