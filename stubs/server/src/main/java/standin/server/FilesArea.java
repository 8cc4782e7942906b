// Stand-in server (for the app's tenant server): files under /files. The location's logo (kept
// base64 in the seed's "_logo"), and files attached to alarms: each is stored in the state's file
// store and listed in the alarm's "attachments" as NetAttachment.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;

final class FilesArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        r.get("/files/locations/{id}/logo", c -> {
            JsonObject location = c.state.object("location");
            String logo = State.str(location, "_logo");
            if (logo == null || !c.param("id").equals(State.str(location, "id"))) return Reply.notFound("logo");
            return Reply.file(Base64.getDecoder().decode(logo), "image/png");
        });
        // multipart: each file part is one attachment; answers EvaNetIdResponse {"id"} of the last
        r.post("/files/alarms/{alarm_id}/file", c -> {
            JsonObject alarm = c.state.find("alarms", c.param("alarm_id"));
            if (alarm == null) return Reply.notFound("alarm");
            if (c.multipart == null || c.multipart.isEmpty()) return Reply.error(422, "file", "missing");
            String id = null;
            for (Multipart.Part p : c.multipart) {
                id = attach(c, alarm, p.filename() != null ? p.filename() : p.name(), p.type(), p.bytes());
            }
            c.state.touch(alarm);
            JsonObject out = new JsonObject();
            out.addProperty("id", id);
            return Reply.created(out);
        });
    }

    /** Stores the file and lists it on the alarm (the caller stamps the alarm's change time). */
    static String attach(Call c, JsonObject alarm, String filename, String mimetype, byte[] bytes) {
        JsonObject a = new JsonObject();
        String id = c.state.newId();
        a.addProperty("id", id);
        a.addProperty("filename", filename);
        a.addProperty("mimetype", mimetype == null ? "application/octet-stream" : mimetype);
        a.addProperty("kind", "custom");
        a.addProperty("size", bytes.length);
        a.add("updated_by", AlarmsArea.userInfo(c.state, c.userId()));
        a.addProperty("created_at", State.now());
        a.addProperty("updated_at", State.now());
        if (!alarm.has("attachments")) alarm.add("attachments", new JsonArray());
        alarm.getAsJsonArray("attachments").add(a);
        c.state.putFile(State.str(alarm, "id") + "/" + id, bytes);
        return id;
    }
}
