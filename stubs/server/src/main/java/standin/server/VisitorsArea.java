// Stand-in server (for the app's tenant server): the location's visitors, their check-in and
// check-out, and changes to a visit (planned end time).
package standin.server;

import com.google.gson.JsonObject;

final class VisitorsArea implements Routes.Area {
    /** What PATCH /visitors/{id} may change. */
    private static final String[] EDITABLE = {"checked_in", "planned_end_time", "building_sector", "number_plate", "card_number"};

    @Override
    public void register(Routes r) {
        r.list("/visitors", "visitors", "visitors", false, Routes.PLAIN);
        r.get("/visitors/ext/{ext_id}", c -> {
            for (JsonObject v : c.state.all("visitors")) {
                if (c.param("ext_id").equals(State.str(v, "ext_id"))) return Reply.ok(Call.wrap("visitor", State.view(v)));
            }
            return Reply.notFound("visitor");
        });
        // NetVisitorCheckIn (not wrapped): the building the visitor goes to and the planned end.
        r.patch("/visitors/{id}/checkin", c -> {
            JsonObject in = c.body(null);
            if (c.state.find("visitors", c.param("id")) == null) return Reply.notFound("visitor");
            if (c.state.find("building_sectors", State.str(in, "building_sector")) == null) return Reply.notFound("building_sector");
            if (!in.has("planned_end_time")) return Reply.error(422, "planned_end_time", "blank");
            c.state.update("visitors", c.param("id"), v -> {
                v.addProperty("checked_in", true);
                v.addProperty("start_time", State.now());
                v.add("building_sector", in.get("building_sector"));
                v.add("planned_end_time", in.get("planned_end_time"));
            });
            return Reply.empty();
        });
        r.patch("/visitors/{id}/checkout", c -> {
            JsonObject v = c.state.update("visitors", c.param("id"), x -> {
                x.addProperty("checked_in", false);
                x.remove("start_time");
            });
            return v == null ? Reply.notFound("visitor") : Reply.empty();
        });
        r.patch("/visitors/{id}", c -> {
            JsonObject in = c.body("visitor");
            JsonObject v = c.state.update("visitors", c.param("id"), x -> {
                for (String key : EDITABLE) if (in.has(key)) x.add(key, in.get(key));
            });
            return v == null ? Reply.notFound("visitor") : Reply.empty();
        });
    }
}
