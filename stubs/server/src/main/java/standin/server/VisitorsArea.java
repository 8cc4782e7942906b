// Stand-in server (for the app's tenant server): the location's visitors.
package standin.server;

import com.google.gson.JsonObject;

final class VisitorsArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        r.list("/visitors", "visitors", "visitors", false, Routes.PLAIN);
        r.get("/visitors/ext/{ext_id}", c -> {
            for (JsonObject v : c.state.all("visitors")) {
                if (c.param("ext_id").equals(State.str(v, "ext_id"))) return Reply.ok(Call.wrap("visitor", State.view(v)));
            }
            return Reply.notFound("visitor");
        });
    }
}
