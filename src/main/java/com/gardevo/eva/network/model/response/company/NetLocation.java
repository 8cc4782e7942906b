/*
 * Describes one location by its identity and owning company, with its admin user, address,
 * settings, contact, licensed modules, connection and coordinates. It shares the address and
 * settings types with NetExternalUnit.
 */
package com.gardevo.eva.network.model.response.company;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.response.contacts.NetContact;
import com.gardevo.eva.network.model.response.user.NetUser;

public class NetLocation extends EvaNetBaseObject
{
    // --------------------------
    // Public items
    // --------------------------
    public String id;
    public String namespace;
    public String company;
    public String name;
    @SerializedName( "admin_user" )
    public NetUser adminUser;
    public NetAddress address;
    public NetLocationSettings settings;
    public NetContact contact;
    public NetLocationLicenses licenses;
    public NetConnection connection;
    public NetCoordinates coordinates;
}
