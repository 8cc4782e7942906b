// Stand-in server (for the app's tenant server): alarms shared in from other locations
// (NetExternalAlarmGet), kept in the state as the app reads them. Answered only where the location
// supports external alarms; the app asks for them only then.
package standin.server;

import com.google.gson.JsonObject;

final class ExternalAlarmsArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        r.list("/alarms/external", "external_alarms", "external_alarms", true, Routes.PLAIN);
        r.get("/alarms_archive/external/mobile/after/{unix_timestamp}", c -> Reply.ok(c.list("external_alarms",
                AlarmsArea.archived(c.state.changedAfter("external_alarms", c.after())), Routes.PLAIN)));
        r.get("/alarms/external/short_statuses", c -> AlarmsArea.shortStatuses(c, "external_alarms"));
        r.get("/alarms/external/{id}", c -> {
            JsonObject a = c.state.find("external_alarms", c.param("id"));
            return a == null ? Reply.notFound("alarm") : Reply.ok(Call.wrap("external_alarm", State.view(a)));
        });
    }
}
