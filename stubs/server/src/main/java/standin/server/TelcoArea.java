// Stand-in server (for the app's tenant server and the external telco API): an alarm's conference
// call. POST /alarms/{id}/telco/add (NetMemberToCallList) calls its members in; the telco API, at
// the location setting conference_system_url (this server's /telco), answers
// GET|DELETE {url}/{account}/Conference/{alarm} with Basic auth of the settings' account id and
// API key. The conference is kept on the alarm as "_conference" {started, members}.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

final class TelcoArea implements Routes.Area {
    static final String PATH = "/telco";

    @Override
    public void register(Routes r) {
        r.post("/alarms/{id}/telco/add", TelcoArea::add);
        r.central("GET", PATH + "/{account}/Conference/{alarm}", c -> conference(c, false));
        r.central("DELETE", PATH + "/{account}/Conference/{alarm}", c -> conference(c, true));
    }

    private static Reply add(Call c) {
        JsonObject alarm = c.state.find("alarms", c.param("id"));
        if (alarm == null) return Reply.notFound("alarm");
        JsonObject telco = alarm.getAsJsonObject("telco");
        if (telco == null || !telco.get("active").getAsBoolean()) return Reply.error(422, "telco", "inactive");
        List<String> numbers = State.strings(c.body(null), "msisdns");
        if (numbers.isEmpty()) return Reply.error(422, "msisdns", "blank");
        JsonObject conference = alarm.getAsJsonObject("_conference");
        if (conference == null) {
            conference = new JsonObject();
            conference.addProperty("started", State.now());
            alarm.add("_conference", conference);
        }
        List<String> members = State.strings(conference, "members");
        for (String n : numbers) if (!members.contains(n)) members.add(n);
        conference.add("members", State.array(members));
        return Reply.empty();
    }

    /** The running conference (its run time in seconds, a member per called number), or its end. */
    private static Reply conference(Call c, boolean end) {
        JsonObject settings = c.state.object("location").getAsJsonObject("settings");
        String account = State.str(settings, "conference_system_account_id");
        String basic = "Basic " + Base64.getEncoder().encodeToString(
                (account + ":" + State.str(settings, "conference_system_api_key")).getBytes(StandardCharsets.UTF_8));
        if (!c.param("account").equals(account) || !basic.equals(c.header("Authorization"))) {
            return Reply.error(401, "authorization", "invalid");
        }
        JsonObject alarm = c.state.find("alarms", c.param("alarm"));
        if (alarm == null || !alarm.has("_conference")) return Reply.notFound("conference");
        if (end) {
            alarm.remove("_conference");
            return Reply.empty();
        }
        JsonObject conference = alarm.getAsJsonObject("_conference");
        JsonArray members = new JsonArray();
        for (String n : State.strings(conference, "members")) {
            JsonObject m = new JsonObject();
            m.addProperty("to", n);
            members.add(m);
        }
        JsonObject out = new JsonObject();
        out.addProperty("conference_name", State.str(alarm, "id"));
        out.addProperty("conference_run_time", String.valueOf(State.now() - conference.get("started").getAsLong()));
        out.add("members", members);
        return Reply.ok(out);
    }
}
