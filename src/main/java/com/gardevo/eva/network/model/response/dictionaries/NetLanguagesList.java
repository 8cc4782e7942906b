package com.gardevo.eva.network.model.response.dictionaries;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

/**
 * Обертка для списка языков - то что возвращает сервер при запросе языков
 */
public class NetLanguagesList extends EvaNetBaseListWrapper<NetLanguage>{
    /**
     * The server key is "langs", not "languages"; changing the annotation breaks parsing.
     */
    @SerializedName("langs")
    public List<NetLanguage> items;

    @Override
    public List<NetLanguage> getItemsList() {
        return items;
    }

}
