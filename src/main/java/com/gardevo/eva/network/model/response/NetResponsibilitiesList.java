/*
 * Wraps the responsibilities array from JSON as the wrapper's item list.
 */
package com.gardevo.eva.network.model.response;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetResponsibilitiesList extends EvaNetBaseListWrapper<NetResponsibility> {
    @SerializedName("responsibilities")
    public List<NetResponsibility> items;

    /**
     * Returns the live field, so edits to the result change this wrapper. The field is null if the
     * key was absent.
     */
    @Override
    public List<NetResponsibility> getItemsList() {
        return items;
    }
}
