/*
 * Abstract ORM entity that adds an indexed server string id and a sort key to the generated local
 * _id. Equality and hashing use only id, sortKey and the exact runtime class, never _id, so two
 * rows with the same id and sort key compare equal.
 */
package com.gardevo.eva.database;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * An entity carrying an _id and an id field.
 */
public abstract class EvaDbEntity extends EvaDbBaseObject implements Serializable {

    // column names
    public static final String SORT_KEY_CN = "sort_key";
    public static final String ID_CN = "id";
    public static final String TIMESTAMP_CN = "timestamp";

    /**
     * uniqueCombo makes the id unique together with any other uniqueCombo fields of the table.
     */
    @DatabaseField(columnName = EvaDbEntity.ID_CN, index = true, uniqueCombo = true)
    public String id;

    @DatabaseField(columnName = EvaDbEntity.SORT_KEY_CN)
    public int sortKey;

    public abstract Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> other);

    public Object getLinkingId() {
        // Links use the local generated _id, not the server id.
        return _id;
    }

    public String getUniqueId() {
        // E.g. a class named Item with _id 7 gives "Item7".
        return this.getClass().getSimpleName() + _id;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
        sb.append("{");

        sb.append("id='").append(id).append('\'');

        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof EvaDbEntity)) {
            return false;
        }
        // do not allow for modified subclasses to compare themselves
        if (!getClass().equals(o.getClass())) {
            return false;
        }

        EvaDbEntity that = (EvaDbEntity) o;

        if (sortKey != that.sortKey) {
            return false;
        }
        // Compares ids in a null-safe way: two null ids are equal, and a null id never equals a
        // set one.
        return !(id != null ? !id.equals(that.id) : that.id != null);
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        // Matches equals: e.g. a null id with sortKey 3 hashes to 3.
        result = 31 * result + sortKey;
        return result;
    }
}
