/*
 * Gson model of the server reply with countries, read from the "countries" key and handed out
 * through the base list accessor.
 */
package com.gardevo.eva.network.model.response.dictionaries;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

/**
 * Список стран - ответ сервера на запрос списка стран
 */
public class NetCountriesList extends EvaNetBaseListWrapper<NetCountry> {
    @SerializedName("countries")
    public List<NetCountry> items;

    @Override
    public List<NetCountry> getItemsList() {
        // Returns the parsed list itself; null when the reply omits the key.
        return items;
    }
}
