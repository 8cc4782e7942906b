package com.gardevo.eva.network.model.response.contacts;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

/**
 * Метаинформация о контактном листе (без списка собственно контактов) для обработки клиентом на
 * предмет обновления собственно списков контактов при изменении хотя бы одного в
 * {@link NetContactListDescriptorsList}
 */
public class NetContactsListDescriptor extends EvaNetBaseObject {
    /** уникальный идентификатор списка */
    public String id;
    /** имя списка */
    public String name;
    /** описание списков */
    @SerializedName("descr")
    public String description;
    /** ключ сортировки, целое число, характеризует принадлежность списка
     * к группе списков */
    @SerializedName("sort_key")
    public int sortKey;
    /** количество контактов в списке: напрямую добавленных пользователем */
    @SerializedName("contacts_count")
    public int contactsCount;
    /** количество контактов в списке: добавленных из списка сотрудников его организации */
    @SerializedName("users_count")
    public int usersCount;
    /** количество контактов из списока инсайдеров */
    @SerializedName("sector_insiders_count")
    public int insiderCount;

    /** признак того, что список общий ("Рабочий") */
    public boolean shared;

    /**
     * @return имеются ли контакты в данном списке или список пустой
     */
    public boolean hasContacts() {
        // A list is non-empty if any one of the three counters is non-zero. For example,
        // contactsCount 0, usersCount 0 and insiderCount 2 gives true. Counters absent from the
        // JSON stay 0, so a descriptor with none of them reports an empty list.
        return usersCount != 0 || contactsCount!=0 || insiderCount!=0;
    }
}
