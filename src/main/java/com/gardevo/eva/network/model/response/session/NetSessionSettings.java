/*
 * User settings read by Gson, with snake_case members such as first_name and
 * active_heartbeat_timer mapped onto fields; toString omits the names and the heartbeat.
 */
package com.gardevo.eva.network.model.response.session;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.response.heartbeat.NetHeartbeat;

public class NetSessionSettings extends EvaNetBaseObject {
    public String id;

    public String location;

    public String lang;

    @SerializedName("active_heartbeat_timer")
    public NetHeartbeat heartbeat;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("first_name")
    public String firstName;

    public String role;

    /**
     * Joins the two names with one space and no null check, so a missing part shows as the text
     * "null", e.g. first name Sam with no last name gives "Sam null".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    @Override
    public String toString() {
        return "UserSettings [id=" + id + ", location=" + location + ", lang=" + lang + ", role=" + role + "]";
    }
}
