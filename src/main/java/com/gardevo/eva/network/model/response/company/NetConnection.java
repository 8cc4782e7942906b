/*
 * Connection settings of a location: a type string, an API key read from tas_api_key, and a list
 * of servers, each given as a host and a port.
 */
package com.gardevo.eva.network.model.response.company;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.List;

public class NetConnection extends EvaNetBaseObject
{
    // -----------------------------
    // Public items
    // -----------------------------
    public String type;
    @SerializedName("tas_api_key")
    public String tasApiKey;
    @SerializedName( "servers" )
    public List<NetServer> serversList;
}
