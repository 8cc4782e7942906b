// Stand-in server (for the app's tenant server): contacts and contact lists; a list's members
// (contacts, users, sector insiders) are kept as its "_contacts", "_users", "_sector_insiders".
package standin.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class ContactsArea implements Routes.Area {
    /** Member key of a list -> the collection the ids point into, and the answer's count key. */
    private static final String[][] MEMBERS = {
            {"_contacts", "contacts", "contacts_count"}, {"_users", "users", "users_count"},
            {"_sector_insiders", "sector_insiders", "sector_insiders_count"}};

    @Override
    public void register(Routes r) {
        r.list("/contacts", "contacts", "contacts", false, Routes.PLAIN);
        r.list("/contact_lists", "contact_lists", "contact_lists", false, (c, list) -> descriptor(c.state, list));
        for (String[] m : MEMBERS) {
            r.get("/contact_lists/{id}/" + m[1] + ".ids", c -> {
                JsonObject list = c.state.find("contact_lists", c.param("id"));
                return list == null ? Reply.notFound("contact_list") : Reply.ok(State.array(members(c.state, list, m)));
            });
        }
    }

    /** NetContactsListDescriptor: the list with its member counts. */
    static JsonObject descriptor(State s, JsonObject list) {
        JsonObject v = State.view(list);
        for (String[] m : MEMBERS) v.addProperty(m[2], members(s, list, m).size());
        return v;
    }

    /** NetContactsList: the descriptor with its members inlined, as alarms carry it. */
    static JsonObject withMembers(State s, JsonObject list) {
        JsonObject v = descriptor(s, list);
        for (String[] m : MEMBERS) v.add(m[1], AlarmsArea.views(s, m[1], members(s, list, m)));
        return v;
    }

    private static List<String> members(State s, JsonObject list, String[] m) {
        List<String> out = new ArrayList<>();
        for (String id : State.strings(list, m[0])) if (s.find(m[1], id) != null) out.add(id);
        return out;
    }
}
