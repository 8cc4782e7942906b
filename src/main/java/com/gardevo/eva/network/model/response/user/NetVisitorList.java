/*
 * Wraps the visitors array of a response; getItemsList returns that list directly, so it is null
 * when the key is absent.
 */
package com.gardevo.eva.network.model.response.user;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetVisitorList extends EvaNetBaseListWrapper<NetVisitor> {

    @SerializedName("visitors")
    public List<NetVisitor> items;

    @Override
    public List<NetVisitor> getItemsList() {
        return items;
    }
}
