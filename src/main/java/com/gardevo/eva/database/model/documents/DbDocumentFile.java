/*
 * Describes a document that is either an external URL or a stored file. It keeps the file bytes,
 * MIME type, name, description and access key, along with group ids, languages, a location id, a
 * downloaded flag and creation and update times. Public CN_* constants name the columns so queries
 * can refer to them without repeating literals. The DOCUMENT_TYPE_* constants supply the "url",
 * "file" and "empty" labels for documentType.
 */
package com.gardevo.eva.database.model.documents;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbDocumentFile extends EvaDbEntity {
    public static final String CN_NAME = "name";
    public static final String CN_DESCRIPTION = "description";
    public static final String CN_MIMETYPE = "mimetype";
    public static final String CN_FILE_DATA = "file_data";
    public static final String CN_KEY = "key";

    @DatabaseField(columnName = CN_MIMETYPE)
    public String mimetype;

    @DatabaseField(columnName = CN_NAME)
    public String name;

    @DatabaseField(columnName = CN_DESCRIPTION)
    public String descr;

    /**
     * The column name is a literal "url" with no CN_ constant.
     */
    @DatabaseField(columnName = "url")
    public String url;

    /**
     * Uses the literal "key", which matches CN_KEY. Changing only CN_KEY would not rename this
     * column.
     */
    @DatabaseField(columnName = "key")
    public String key;

    /**
     * BYTE_ARRAY stores the raw file content directly in the row.
     */
    @DatabaseField(columnName = CN_FILE_DATA, dataType = DataType.BYTE_ARRAY)
    public byte[] fileData;

    public static final String CN_CREATED_AT = "createdAt";
    public static final String CN_DOCUMENT_GROUPS_ID = "document_groups_id";
    public static final String CN_IS_DOWNLOADED = "is_downloaded";
    public static final String CN_DOCUMENT_TYPE = "document_type";
    public static final String CN_LOCATION_ID = "location_id";
    public static final String CN_DOCUMENT_LANGUAGES = "document_languages";
    public static final String CN_UPDATED_AT = "updatedAt";

    public static final String DOCUMENT_TYPE_URL = "url";
    public static final String DOCUMENT_TYPE_FILE = "file";
    public static final String DOCUMENT_TYPE_EMPTY = "empty";

    /**
     * Dates are stored as text through DATE_STRING, the same as updatedAt.
     */
    @DatabaseField(columnName = CN_CREATED_AT, dataType = DataType.DATE_STRING)
    public Date createdAt;

    /**
     * Serialized as one value, so a document's groups cannot be matched by column query. Group
     * membership is also recorded from the other side in DbDocumentGroup.documentIds.
     */
    @DatabaseField(columnName = CN_DOCUMENT_GROUPS_ID, dataType = DataType.SERIALIZABLE)
    public String[] documentGroupsId;

    /**
     * Starts false on a new object until code sets it.
     */
    @DatabaseField(columnName = CN_IS_DOWNLOADED)
    public boolean isDownloaded;

    @DatabaseField(columnName = CN_DOCUMENT_TYPE)
    public String documentType;

    @DatabaseField(columnName = CN_LOCATION_ID)
    public String locationId;

    /**
     * Serialized as a single value, just like documentGroupsId.
     */
    @DatabaseField(columnName = CN_DOCUMENT_LANGUAGES, dataType = DataType.SERIALIZABLE)
    public String[] documentLanguages;

    @DatabaseField(columnName = CN_UPDATED_AT, dataType = DataType.DATE_STRING)
    public Date updatedAt;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> clazz) {
        // Returns null for every class because no linking relation is defined.
        return null;
    }
}
