/*
 * Describes one task or reminder item as a table row: its title, description, location, attached
 * document ids, whether and how it must be scanned, and how many task lists it belongs to. The
 * public CN_ constants hold the column names, so queries can use the same strings as the field
 * mappings. The isExternal flag has no @DatabaseField and lives only in memory.
 */
package com.gardevo.eva.database.model.tasks;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbTaskItem extends EvaDbEntity {

    public enum ItemType {
        TASK, REMINDER
    }

    public enum ScanType {
        NFC, BARCODE, QR_CODE
    }

    //========== DATABASE COLUMN NAMES ==========
    public static final String CN_TITLE = "name";

    public static final String CN_DESCRIPTION = "description";

    public static final String CN_ITEM_TYPE = "item_type";

    public static final String CN_LOCATION = "location";

    public static final String CN_DOCUMENT_IDS = "document_ids";

    public static final String CN_SCAN_REQUIRED = "scan_required";

    public static final String CN_FROM_ALARM = "from_alarm";

    public static final String CN_SCAN_TYPE = "scan_type";

    public static final String CN_SCAN_ID = "scan_id";

    public static final String CN_TASK_LISTS_COUNT = "tasks_lists_count";

    //========== NON-DATABASE FIELDS ==========
    public boolean isExternal = false;

    //========== DATABASE FIELDS ==========
    @DatabaseField(columnName = CN_DOCUMENT_IDS, dataType = DataType.SERIALIZABLE)
    public String[] documentIds;

    @DatabaseField(columnName = CN_DESCRIPTION)
    public String description;

    @DatabaseField(columnName = CN_LOCATION)
    public String location;

    /**
     * defaultValue makes the column default to false in the table definition, for rows inserted
     * without a value.
     */
    @DatabaseField(columnName = CN_SCAN_REQUIRED, defaultValue = "false")
    public boolean scanRequired;

    @DatabaseField(columnName = CN_TASK_LISTS_COUNT)
    public int taskListsCount;

    @DatabaseField(columnName = CN_SCAN_ID)
    public String scanID;

    @DatabaseField(columnName = CN_SCAN_TYPE)
    public ScanType scanType;

    @DatabaseField(columnName = CN_FROM_ALARM, defaultValue = "false")
    public boolean fromAlarm;

    /**
     * ENUM_STRING stores the constant's name, TASK or REMINDER, so renaming a constant stops it
     * matching rows already stored.
     */
    @DatabaseField(columnName = CN_ITEM_TYPE, dataType = DataType.ENUM_STRING)
    public ItemType itemType;

    /**
     * CN_TITLE maps this field to the column called name, so the title and the field share that
     * name.
     */
    @DatabaseField(columnName = CN_TITLE)
    public String name;

    /**
     * Returns null for every class, so items declare no linking relation class here; list
     * membership is registered on DbTaskList's side.
     */
    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> cls) {
        return null;
    }
}
