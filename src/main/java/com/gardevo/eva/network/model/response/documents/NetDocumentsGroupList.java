/*
 * Gson model of the server reply with document groups under "document_groups", plus the update
 * timestamps for the lists.
 */
package com.gardevo.eva.network.model.response.documents;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;
import com.gardevo.eva.network.model.response.alarm.NetTimestamps;

import java.util.List;

/**
 * Список групп файлов для загрузки
 */
public class NetDocumentsGroupList extends EvaNetBaseListWrapper<NetDocumentGroup> {

    /** timestamp для списков*/
    @SuppressWarnings("CanBeFinal")
    public NetTimestamps timestamps;

    @SerializedName("document_groups")
    public List<NetDocumentGroup> items;

    @Override
    public List<NetDocumentGroup> getItemsList() {
        // Returns the parsed field itself, so callers see null when the reply carries no groups
        // key.
        return items;
    }
}
