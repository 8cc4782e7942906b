/*
 * Holds a named document group with a description, an icon, a short key, the serialized ids of its
 * documents, a shared flag and timestamps. groupType is plain text that can be compared with the
 * GROUP_TYPE_* labels. The two helper checks test it for "info" and "maps" and treat null as
 * neither.
 */
package com.gardevo.eva.database.model.documents;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbDocumentGroup extends EvaDbEntity {

    public static final String CN_NAME = "name";
    public static final String CN_DESCRIPTION = "description";
    public static final String CN_DOCUMENT_IDS = "document_ids";
    public static final String CN_ICON = "icon";
    public static final String CN_SHORT_KEY = "short_key";

    @DatabaseField(columnName = CN_NAME)
    public String name;

    @DatabaseField(columnName = CN_DESCRIPTION)
    public String descr;

    /**
     * The whole id array is stored as one serialized value.
     */
    @DatabaseField(columnName = CN_DOCUMENT_IDS, dataType = DataType.SERIALIZABLE)
    public String[] documentIds;

    @DatabaseField(columnName = CN_ICON)
    public String icon;

    /**
     * Uses the literal "short_key", which matches CN_SHORT_KEY. Changing only the constant would
     * not rename the column.
     */
    @DatabaseField(columnName = "short_key")
    public String shortKey;

    /**
     * These are the labels that groupType is compared against. isInfoType and isMapsType test two
     * of them.
     */
    public static final String GROUP_TYPE_GENERAL = "general";
    public static final String GROUP_TYPE_INFO = "info";
    public static final String GROUP_TYPE_MAPS = "maps";

    public static final String CN_GROUP_TYPE = "group_type";
    /**
     * No field in this class is mapped to this column name.
     */
    public static final String CN_DOCUMENT_TYPE = "document_type";
    public static final String CN_CREATED_AT = "createdAt";
    public static final String CN_UPDATED_AT = "updatedAt";
    public static final String CN_SHARED = "shared";

    @DatabaseField(columnName = CN_GROUP_TYPE)
    public String groupType;

    @DatabaseField(columnName = CN_SHARED)
    public boolean shared;

    @DatabaseField(columnName = CN_CREATED_AT, dataType = DataType.DATE_STRING)
    public Date createdAt;

    @DatabaseField(columnName = CN_UPDATED_AT, dataType = DataType.DATE_STRING)
    public Date updatedAt;

    public boolean isInfoType() {
        // A null groupType returns false instead of throwing.
        if (groupType == null) return false;
        // equals is case-sensitive, so "info" gives true while "Info" gives false.
        return groupType.equals(GROUP_TYPE_INFO);
    }

    public boolean isMapsType() {
        // Example: a groupType of "maps" gives true, while null or "general" gives false.
        if (groupType == null) return false;
        return groupType.equals(GROUP_TYPE_MAPS);
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> clazz) {
        // Returns null for every class because no linking relation is defined.
        return null;
    }
}
