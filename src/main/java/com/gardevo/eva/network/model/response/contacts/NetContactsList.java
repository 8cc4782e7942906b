package com.gardevo.eva.network.model.response.contacts;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

/**
 * Список контактов
 */
public class NetContactsList extends EvaNetBaseListWrapper<NetContact> {

    /** уникальный идентификатор списка */
    public String id;
    /** имя списка */
    @SerializedName("name")
    public String name;
    /** описание списков */
    @SerializedName("descr")
    public String descr;
    /** ключ сортировки, целое число, характеризует принадлежность списка
     * к группе списков */
    @SerializedName("sort_key")
    public int sortKey;
    /** номер страницы текущей выборки */
    public int page;
    /** суммарный размер списка */
    @SerializedName("contacts_count")
    public int contactsCount;
    /** массив контактов списка */
    @SerializedName("contacts")
    public List<NetContact> items;

    /** список пользователей */
    @SerializedName("users")
    public List<NetContact> users;

    /** список сотрудников-инсайдеров */
    @SerializedName("sector_insiders")
    public List<NetContact> sectorInsider;

    /** количество пользователей в списке */
    @SerializedName("users_count")
    public int usersCount;

    /** количество сотрудников-инсайдеров в списке */
    @SerializedName("sector_insiders_count")
    public int insiderCount;

    /**
     * Only the "contacts" array is exposed as the wrapper's items. The "users" and
     * "sector_insiders" arrays stay in their own fields and are never included here, so code that
     * walks getItemsList sees none of them.
     */
    @Override
    public List<NetContact> getItemsList() {
        return items;
    }
}
