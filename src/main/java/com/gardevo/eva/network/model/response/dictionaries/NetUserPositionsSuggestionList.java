package com.gardevo.eva.network.model.response.dictionaries;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

/**
 * Обертка для списка должностей - то что возвращает сервер при запросе должностей.
 */
public class NetUserPositionsSuggestionList extends EvaNetBaseListWrapper<String> {
    /**
     * Positions arrive as plain strings under "positions"; null if the key is absent.
     */
    @SerializedName("positions")
    public List<String> items;

    @Override
    public List<String> getItemsList() {
        return items;
    }
}
