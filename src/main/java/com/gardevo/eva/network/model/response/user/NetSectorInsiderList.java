/*
 * Response wrapper whose sector_insiders array Gson parses into items; getItemsList returns that
 * list as is, so it is null when the key is missing.
 */
package com.gardevo.eva.network.model.response.user;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetSectorInsiderList extends EvaNetBaseListWrapper<NetSectorInsider> {

    @SerializedName("sector_insiders")
    public List<NetSectorInsider> items;

    @Override
    public List<NetSectorInsider> getItemsList() {
        return items;
    }
}
