// Stand-in server (for the app's tenant server): fire department plans with their detailed maps
// ("fdp_maps") and route maps (metadata only).
package standin.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class MapsArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        r.get("/fire_department_plans", c -> Reply.ok(c.list("fire_department_plans", c.state.all("fire_department_plans"), (cc, plan) -> {
            JsonObject v = State.view(plan);
            String id = State.str(plan, "id");
            long last = plan.get("updated_at").getAsLong();
            for (JsonObject m : cc.state.changedAfter("fdp_maps", 0)) {
                if (id.equals(State.str(m, "fire_department_plan"))) last = Math.max(last, m.get("updated_at").getAsLong());
            }
            v.addProperty("maps_count", ofPlan(cc.state.all("fdp_maps"), id).size());
            v.addProperty("maps_last_updated_at", last);
            return v;
        })));
        r.get("/fire_department_plans/{id}/maps/after/{unix_timestamp}", c -> Reply.ok(c.list("maps",
                ofPlan(c.state.changedAfter("fdp_maps", c.after()), c.param("id")), Routes.PLAIN)));
        r.list("/route_maps", "route_maps", "route_maps", false, Routes.PLAIN);
    }

    /** Whether a route map lies in one of the alarm's rooms, alarm sectors or buildings (NetAlarmGet "has_route_maps"). */
    static boolean hasRouteMaps(State s, JsonObject alarm) {
        for (JsonObject m : s.all("route_maps")) {
            for (String[] k : new String[][]{{"room_sector", "room_sectors"}, {"alarm_sector", "alarm_sectors"}, {"building_sector", "building_sectors"}}) {
                if (State.strings(alarm, k[1]).contains(State.str(m, k[0]))) return true;
            }
        }
        return false;
    }

    private static List<JsonObject> ofPlan(List<JsonObject> maps, String planId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : maps) if (planId.equals(State.str(m, "fire_department_plan"))) out.add(m);
        return out;
    }
}
