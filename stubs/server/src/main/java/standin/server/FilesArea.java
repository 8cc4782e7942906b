// Stand-in server (for the app's tenant server): files under /files. The location's logo (kept
// base64 in the seed's "_logo"); files attached to alarms: each is stored in the state's file
// store and listed in the alarm's "attachments" as NetAttachment, and served back with its
// mimetype (external alarms' too); and the files of documents, fire department plans, detailed
// maps and route maps, as the app downloads them. Those are the seed's
// files (stubs/server/files, on the class path under /files); a record without its file answers 404.
// The app asks for documents and route maps as "file.enc" (encrypted on the real server): the
// stand-in serves the same PDF, unencrypted.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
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
        r.get("/files/alarms/{alarm_id}/file/{file_id}", c -> attachment(c, "alarms"));
        r.get("/files/alarms/external/{alarm_id}/file/{file_id}", c -> attachment(c, "external_alarms"));
        for (String name : new String[]{"file", "file.enc"}) {
            r.get("/files/documents/{id}/{lang}/" + name, c -> {
                JsonObject doc = c.state.find("documents", c.param("id"));
                if (doc == null || !State.strings(doc, "files_in_langs").contains(c.param("lang"))) return Reply.notFound("file");
                return file("documents/" + c.param("id") + "/" + c.param("lang") + ".pdf");
            });
            r.get("/files/route_maps/{id}/front/" + name, c -> of(c, "route_maps", "route_maps/" + c.param("id") + "/front.pdf"));
            r.get("/files/route_maps/{id}/back/" + name, c -> of(c, "route_maps", "route_maps/" + c.param("id") + "/back.pdf"));
        }
        r.get("/files/fire_department_plans/{id}/file", c -> of(c, "fire_department_plans", "fire_department_plans/" + c.param("id") + ".pdf"));
        r.get("/files/detailed_maps/{id}/file", c -> of(c, "fdp_maps", "detailed_maps/" + c.param("id") + ".pdf"));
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

    /** An attachment's stored bytes, with the mimetype its alarm lists for it. */
    private static Reply attachment(Call c, String collection) {
        JsonObject alarm = c.state.find(collection, c.param("alarm_id"));
        byte[] bytes = c.state.file(c.param("alarm_id") + "/" + c.param("file_id"));
        if (alarm == null || bytes == null) return Reply.notFound("file");
        for (JsonElement e : alarm.getAsJsonArray("attachments")) {
            JsonObject a = e.getAsJsonObject();
            if (c.param("file_id").equals(State.str(a, "id"))) return Reply.file(bytes, State.str(a, "mimetype"));
        }
        return Reply.notFound("file");
    }

    private static Reply of(Call c, String collection, String path) {
        return c.state.find(collection, c.param("id")) == null ? Reply.notFound("file") : file(path);
    }

    private static Reply file(String path) {
        try (InputStream in = FilesArea.class.getResourceAsStream("/files/" + path)) {
            return in == null ? Reply.notFound("file") : Reply.file(in.readAllBytes(), "application/pdf");
        } catch (IOException e) {
            return Reply.error(500, "file", String.valueOf(e));
        }
    }
}
