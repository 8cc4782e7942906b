/*
 * Gson model of the server reply listing roles, each with a localized name and description.
 */
package com.gardevo.eva.network.model.response.dictionaries;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

/**
 * Список ролей - ответ сервера на запрос ролей
 */
public class NetRolesList extends EvaNetBaseListWrapper<NetRole>  {
    @SerializedName("roles")
    public List<NetRole> items;

    @Override
    public List<NetRole> getItemsList() {
        // Returns the parsed list itself; null when "roles" is absent.
        return items;
    }
}
