// Stand-in server (for the app's central and tenant servers): an answer, a status and an optional
// JSON body, or a file's bytes with their type. Errors use the body the app's ServerErrorMessage
// reads: {"errors":{"key":"value"}}.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

record Reply(int status, JsonElement body, byte[] bytes, String type) {

    Reply(int status, JsonElement body) {
        this(status, body, null, null);
    }

    static Reply file(byte[] bytes, String type) {
        return new Reply(200, null, bytes, type);
    }

    static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    static Reply created(JsonElement body) {
        return new Reply(201, body);
    }

    /** 204 without a body: the app's String-typed calls then read null. */
    static Reply empty() {
        return new Reply(204, null);
    }

    static Reply error(int status, String key, String value) {
        JsonObject errors = new JsonObject();
        errors.addProperty(key, value);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return new Reply(status, body);
    }

    static Reply notFound(String what) {
        return error(404, what, "notfound");
    }
}
