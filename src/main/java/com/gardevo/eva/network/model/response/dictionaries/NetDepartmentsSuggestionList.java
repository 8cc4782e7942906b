package com.gardevo.eva.network.model.response.dictionaries;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

/**
 * Обертка для списка подразделений - то что возвращает сервер при запросе подразделений.
 */
public class NetDepartmentsSuggestionList extends EvaNetBaseListWrapper<String> {
    /**
     * Elements are plain strings read from the "departments" array; null if the key is absent.
     */
    @SerializedName("departments")
    public List<String> items;

    @Override
    public List<String> getItemsList() {
        return items;
    }
}
