/*
 * Holds one RFID key for a location, read from the rfid_key JSON key into key.
 */
package com.gardevo.eva.network.model.response.company;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetLocationKey extends EvaNetBaseObject
{
    // ------------------------
    // Public items
    // ------------------------
    @SerializedName( "rfid_key" )
    public String key;
}
