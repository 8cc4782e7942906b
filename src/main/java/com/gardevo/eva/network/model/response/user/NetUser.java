/*
 * Gson model of a user account, including nested NetUserSettings and keys such as ext_id, lang and
 * company_name mapped by annotation. fromJson rebuilds an instance from its JSON text with the
 * shared GsonHolder instance.
 */
package com.gardevo.eva.network.model.response.user;

import com.gardevo.eva.network.GsonHolder;
import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetUser extends EvaNetBaseObject {

    public String id;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("ext_id")
    public String externalId;

    public String title;

    public String password;

    public String cell;

    public String phone;

    public String email;

    public String position;

    public String company;

    public String department;

    @SerializedName("company_name")
    public String companyName;

    @SerializedName("additional_info")
    public String additionalInfo;

    @SerializedName("location_name")
    public String locationName;

    @SerializedName("lang")
    public String language;

    public NetUserSettings settings;

    public String role;

    /**
     * Any failure while parsing, of any Throwable type, is printed and swallowed, so malformed
     * text yields null and callers must check for it.
     */
    public static NetUser fromJson(String serializedInstance) {
        NetUser user = null;
        try {
            user = GsonHolder.GSON.fromJson(serializedInstance, NetUser.class);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return user;
    }
}
