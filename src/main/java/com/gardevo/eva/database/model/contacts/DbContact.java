/*
 * Holds a contact person, extending DbPersonData with company details, a free-text note and a
 * fromUser flag. Contacts sort by sortKey, then last name, then first name.
 */
package com.gardevo.eva.database.model.contacts;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.DbPersonData;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = DbContact.TABLE_NAME)
public class DbContact extends DbPersonData implements Comparable<DbContact>, Serializable {
    public static final String TABLE_NAME = "dbcontact";

    @DatabaseField
    public String additionalInformation;

    @DatabaseField
    public boolean fromUser;

    @DatabaseField
    public String company;

    @DatabaseField
    public String department;

    @DatabaseField
    public String position;

    @DatabaseField
    public String email;


    /**
     * Required by ORMLite to build objects when loading rows.
     */
    public DbContact() {

    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> clazz) {
        return null;
    }

    @Override
    public int compareTo(DbContact another) {
        // A lower sortKey sorts first. For example, 1 against 3 gives -2.
        int ret = this.sortKey - another.sortKey;
        if (ret == 0) {
            // When sortKeys tie, lastName must be non-null on this object, or compareTo throws.
            ret = this.lastName.compareTo(another.lastName);
        }

        if (ret == 0) {
            // firstName is reached only when both sortKey and lastName tie. It then needs a
            // non-null value on this object.
            ret = this.firstName.compareTo(another.firstName);
        }

        return ret;
    }
}
