// Stand-in server (for the app's tenant server): documents and document groups (metadata only).
package standin.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class DocumentsArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        r.list("/document_groups", "document_groups", "document_groups", true, Routes.PLAIN);
        r.list("/documents", "documents", "documents", false, Routes.PLAIN);
        // NetDocumentFilesList for the ids in id_in; ids not found are listed under "missed"
        r.get("/documents", c -> {
            List<String> ids = c.query("id_in");
            List<JsonObject> found = new ArrayList<>();
            List<String> missed = new ArrayList<>();
            for (String id : ids) {
                JsonObject d = c.state.find("documents", id);
                if (d != null) found.add(d);
                else missed.add(id);
            }
            JsonObject out = c.list("documents", ids.isEmpty() ? c.state.all("documents") : found, Routes.PLAIN);
            out.add("missed", State.array(missed));
            return Reply.ok(out);
        });
        r.get("/documents/{id}", c -> {
            JsonObject d = c.state.find("documents", c.param("id"));
            return d == null ? Reply.notFound("document") : Reply.ok(Call.wrap("document", State.view(d)));
        });
    }
}
