package com.gardevo.eva.network.model.response.documents;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;
import com.gardevo.eva.network.model.response.alarm.NetTimestamps;

import java.util.ArrayList;
import java.util.List;

/**
 * Список файлов документов для загрузки
 */
public class NetDocumentFilesList extends EvaNetBaseListWrapper<NetDocumentFile>{
    /**
     * Initialized so addFile works on an instance built in code rather than parsed. Parsing
     * replaces it with the "documents" array.
     */
    @SerializedName("documents")
    public List<NetDocumentFile> items = new ArrayList<>();

    /** timestamp of document lists updates */
    @SuppressWarnings("all")
    public NetTimestamps timestamps;

    /** Список идентификаторов документов, которые не удалось найти на сервере. */
    @SerializedName("missed")
    public String[] missed;

    @Override
    public List<NetDocumentFile> getItemsList() {
        return items;
    }

    @SuppressWarnings("unused")
    public void addFile(NetDocumentFile file) {
        // Appends to whichever list items holds at the time, including one assigned by Gson.
        items.add(file);
    }
}
