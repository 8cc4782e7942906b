package com.gardevo.eva.network.model.response.contacts;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

/**
 * Обертка списка дескрипторов пользовательских списков контактов
 */
public class NetContactListDescriptorsList extends EvaNetBaseListWrapper<NetContactsListDescriptor> {
    /** Список пользовательских списков контактов с метаинформацией
     */
    @SerializedName("contact_lists")
    public List<NetContactsListDescriptor> items;

    /**
     * Returns the same list Gson filled from "contact_lists"; it is null when the response has no
     * such key.
     */
    @Override
    public List<NetContactsListDescriptor> getItemsList() {
        return items;
    }
}
