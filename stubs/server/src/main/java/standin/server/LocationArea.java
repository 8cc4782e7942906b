// Stand-in server (for the app's tenant server): the session's location (settings, licence
// modules) and its building, alarm and room sectors.
package standin.server;

import com.google.gson.JsonObject;

final class LocationArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        r.get("/me/location", c -> {
            JsonObject location = State.view(location(c));
            // the external telco API is served here too
            location.getAsJsonObject("settings").addProperty("conference_system_url", c.state.host + TelcoArea.PATH);
            return Reply.ok(Call.wrap("location", location));
        });
        r.get("/locations/current/rfid_key", c -> {
            JsonObject key = new JsonObject();
            key.add("rfid_key", location(c).get("_rfid_key"));
            return Reply.ok(key);
        });
        r.get("/locations/current/external_alarms_support", c -> {
            JsonObject support = new JsonObject();
            support.addProperty("external_alarms_support", location(c).has("_external_alarms_support")
                    && location(c).get("_external_alarms_support").getAsBoolean());
            return Reply.ok(support);
        });
        r.list("/building_sectors", "building_sectors", "building_sectors", true, Routes.PLAIN);
        r.list("/alarm_sectors", "alarm_sectors", "alarm_sectors", true, Routes.PLAIN);
        r.list("/room_sectors", "room_sectors", "room_sectors", true, Routes.PLAIN);
    }

    private static JsonObject location(Call c) {
        return c.state.object("location");
    }
}
