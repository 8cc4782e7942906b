/*
 * Response wrapper whose persons array fills items, which getItemsList hands to
 * EvaNetBaseListWrapper users.
 */
package com.gardevo.eva.network.model.response.evacuation_process;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetEvacuationList extends EvaNetBaseListWrapper<NetEvacuation> {
    @SerializedName("persons")
    public List<NetEvacuation> items;

    @Override
    public List<NetEvacuation> getItemsList() {
        // Returns the field itself, null when persons was absent from the JSON.
        return items;
    }
}
