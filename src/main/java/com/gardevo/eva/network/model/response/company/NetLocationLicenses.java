/*
 * Lists the module names licensed for a location, read from the modules key.
 */
package com.gardevo.eva.network.model.response.company;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.List;

public class NetLocationLicenses extends EvaNetBaseObject
{
    // -----------------------------
    // Public Fields
    // -----------------------------
    @SerializedName( "modules" )
    public List<String> modules;
}
