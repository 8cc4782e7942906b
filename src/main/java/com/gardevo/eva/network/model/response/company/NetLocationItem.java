/*
 * Envelope for a single location response; the object under the location key ends up in item.
 */
package com.gardevo.eva.network.model.response.company;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetLocationItem extends EvaNetBaseObject
{
    // ------------------------
    // Public items
    // ------------------------
    @SerializedName("location")
    public NetLocation item;
}
