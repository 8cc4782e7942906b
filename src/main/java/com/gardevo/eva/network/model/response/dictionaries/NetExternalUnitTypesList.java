/*
 * Gson model of the server reply listing external unit types, exposed through the base list
 * accessor.
 */
package com.gardevo.eva.network.model.response.dictionaries;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

/**
 * Список типов внешних подразделений - ответ сервера на запрос этих типов
 */
public class NetExternalUnitTypesList extends EvaNetBaseListWrapper<NetExternalUnitType> {
    /**
     * Read from the "external_unit_types" key; null if the reply omits it.
     */
    @SerializedName("external_unit_types")
    public List<NetExternalUnitType> items;

    @Override
    public List<NetExternalUnitType> getItemsList() {
        return items;
    }
}
