/*
 * Holds a named contact list with a shared flag and cached counts of contacts, users and insiders.
 * It links to DbContact many-to-many through LnkContact_ContactsListDescriptor. That link is
 * registered in a static map, and getLinkingClassFor answers from this map. Lists sort by sortKey,
 * then name.
 */
package com.gardevo.eva.database.model.contacts;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.relation.LnkContact_ContactsListDescriptor;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;

@DatabaseTable
public class DbContactsListDescriptor extends EvaDbEntity implements Comparable<DbContactsListDescriptor> {
    public static final String CN_NAME = "name";

    @DatabaseField
    public String name;

    @DatabaseField
    public String description;

    @DatabaseField
    public boolean shared;

    @DatabaseField
    public int contactsCount;

    @DatabaseField
    public int usersCount;

    @DatabaseField
    public int insidersCount;


    /**
     * Filled once in the static initializer and shared by all instances. DbContact is its only
     * key.
     */
    public static final transient Map<Class<? extends EvaDbEntity>, Class<? extends EvaDbRelation>> manyToMany =
            new HashMap<>();

    static {
        manyToMany.put(DbContact.class, LnkContact_ContactsListDescriptor.class);
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> clazz) {
        // Returns LnkContact_ContactsListDescriptor for DbContact and null for any other class.
        return manyToMany.get(clazz);
    }

    @Override
    public int compareTo(DbContactsListDescriptor another) {
        // For example, sortKeys 2 and 2 tie, so names decide: "A" sorts before "B". A null name on
        // this object throws on a tie.
        int ret = this.sortKey - another.sortKey;
        if(ret == 0) {
            ret = this.name.compareTo(another.name);
        }

        return ret;
    }
}
