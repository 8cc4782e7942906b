// Stand-in server (for the app's tenant server): users, guest registration, password reset
// requests, sector insiders and the roles dictionary.
package standin.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Locale;

final class UsersArea implements Routes.Area {
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(Routes r) {
        r.list("/users", "users", "users", true, Routes.PLAIN);
        r.open("POST", "/users/guests", UsersArea::registerGuest);
        // NetBasicCredential: the request is kept (the reset mail itself is not this server's part).
        r.open("POST", "/users/password/reset", c -> {
            JsonObject credential = c.body(null);
            JsonObject user = c.state.userByEmail(State.str(credential, "email"));
            if (!c.state.namespace.equalsIgnoreCase(State.str(credential, "namespace")) || user == null) return Reply.notFound("user");
            c.state.update("users", State.str(user, "id"), u -> u.addProperty("_password_reset_requested_at", State.now()));
            return Reply.empty();
        });
        r.list("/sector_insiders", "sector_insiders", "sector_insiders", true, Routes.PLAIN);
        r.get("/dictionaries/roles", c -> Reply.ok(c.list("roles", c.state.all("roles"), Routes.PLAIN)));
    }

    /**
     * NetGuestRegisterCredentials under "user". The sign-up form asks for no password, so the
     * server makes one (as if mailed to the guest): it is printed on stdout and kept as the
     * user's "_password" in the state.
     */
    private static Reply registerGuest(Call c) {
        JsonObject g = c.body("user");
        JsonObject location = c.state.object("location");
        if (!c.state.namespace.equalsIgnoreCase(State.str(g, "namespace"))) return Reply.notFound("namespace");
        if (!location.has("_guests") || !location.get("_guests").getAsBoolean()) return Reply.error(403, "location", "prohibited");
        String email = String.valueOf(State.str(g, "email")).trim().toLowerCase(Locale.ENGLISH);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.error(422, "email", "invalid_format");
        var domains = State.strings(location, "_guest_email_domains");
        if (!domains.isEmpty() && !domains.contains(email.substring(email.indexOf('@') + 1))) {
            return Reply.error(422, "email", "non_conforming");
        }
        if (c.state.userByEmail(email) != null) return Reply.error(422, "email", "used");

        StringBuilder password = new StringBuilder();
        String chars = "abcdefghkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 10; i++) password.append(chars.charAt(RANDOM.nextInt(chars.length())));
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        for (String key : new String[]{"first_name", "last_name", "phone"}) {
            if (g.has(key)) user.add(key, g.get(key));
        }
        // the settings every seeded user carries: the form's one number, defaults for the rest
        JsonObject settings = new JsonObject();
        settings.add("cell", g.get("phone"));
        settings.add("phone", g.get("phone"));
        settings.addProperty("sms_type", 0);
        settings.addProperty("call_type", 1);
        settings.addProperty("additional_information", "");
        user.add("settings", settings);
        user.addProperty("role", "GUEST");
        user.add("lang", location.getAsJsonObject("settings").get("default_locale"));
        user.addProperty("_password", password.toString());
        c.state.add("users", user);
        System.out.println("stand-in server: guest " + email + " registered, password: " + password);
        return Reply.created(Call.wrap("user", State.view(user)));
    }
}
