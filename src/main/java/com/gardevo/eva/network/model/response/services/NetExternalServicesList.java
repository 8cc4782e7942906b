/*
 * Wrapper that Gson fills from the "external_services" array and that hands those services to the
 * base list wrapper through getItemsList.
 */
package com.gardevo.eva.network.model.response.services;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetExternalServicesList extends EvaNetBaseListWrapper<NetExternalService> {

    @SerializedName("external_services")
    public List<NetExternalService> items;

    @Override
    public List<NetExternalService> getItemsList() {
        return items;
    }


}
