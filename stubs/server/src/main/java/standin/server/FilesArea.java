// Stand-in server (for the app's tenant server): the files of documents, fire department plans,
// detailed maps and route maps, as the app downloads them. They are the seed's files
// (stubs/server/files, on the class path under /files); a record without its file answers 404.
// The app asks for documents and route maps as "file.enc" (encrypted on the real server): the
// stand-in serves the same PDF, unencrypted.
package standin.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

final class FilesArea implements Routes.Area {

    @Override
    public void register(Routes r) {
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
