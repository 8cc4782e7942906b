/*
 * Describes an external unit by its id, namespace, name and type id, together with its admin user,
 * address, settings, contact and coordinates. It also holds the ids of the locations it is tied
 * to.
 */
package com.gardevo.eva.network.model.response.company;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.response.contacts.NetContact;
import com.gardevo.eva.network.model.response.user.NetUser;

import java.util.List;

public class NetExternalUnit extends EvaNetBaseObject
{
    // --------------------------
    // Public items
    // --------------------------
    public String id;
    public String namespace;
    public String name;
    /**
     * The JSON type key is stored in typeId.
     */
    @SerializedName( "type" )
    public String typeId;
    @SerializedName( "admin_user" )
    public NetUser adminUser;
    public NetAddress address;
    public NetLocationSettings settings;
    public NetContact contact;
    /**
     * location_ids holds plain string ids, not full location objects.
     */
    @SerializedName("location_ids")
    public List<String> locationIds;

    public NetCoordinates coordinates;
}
