/*
 * Link row joining a DbContactsListDescriptor (entity_id) to a DbContact (related_id), so one
 * descriptor can list many contacts. Both columns are indexed foreign keys marked uniqueCombo, so
 * each descriptor and contact pair makes up the row's uniqueness rule.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.contacts.DbContactsListDescriptor;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkContact_ContactsListDescriptor extends
        EvaDbRelation<DbContactsListDescriptor, DbContact> {

    @DatabaseField(columnName = "entity_id", uniqueCombo = true, foreign = true, index = true)
    protected DbContactsListDescriptor contactsListDescriptor;

    @DatabaseField(columnName = "related_id", uniqueCombo = true, foreign = true, index = true)
    protected DbContact contact;

    /**
     * Getters read the annotated fields the ORM fills on load; a loaded contact has only its id
     * filled until refreshed.
     */
    public DbContact getRelatedEntity() {
        return contact;
    }

    public DbContactsListDescriptor getMainEntity() {
        return contactsListDescriptor;
    }

    /**
     * Setters update the superclass and then the persisted field.
     */
    public void setMainEntity(DbContactsListDescriptor contactsListDescriptor) {
        super.setMainEntity(contactsListDescriptor);
        this.contactsListDescriptor = contactsListDescriptor;
    }

    public void setRelatedEntity(DbContact contact) {
        super.setRelatedEntity(contact);
        this.contact = contact;
    }
}
