/*
 * Holds the permission flags for one alarm type as an ORMLite row: whether alarms may be created,
 * updated or stopped, and whether showFDP, route maps and recipients may be viewed. Both
 * constructors start every flag as false, so a permission holds only after it is set to true
 * explicitly.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbRBAC extends EvaDbEntity {

    /**
     * The alarm type id is stored under the column alarm_type, not alarm_type_id.
     */
    public static final String CN_ALARM_TYPE_ID = "alarm_type";

    public static final String CN_ALARM_CREATE = "create";
    public static final String CN_ALARM_STOP = "stop";
    public static final String CN_ALARM_UPDATE = "update";

    public static final String CN_SHOW_FDP = "view_fdp";
    public static final String CN_SHOW_RM = "view_route_maps";
    public static final String CN_VIEW_RECIPIENTS = "view_recipients";

    //Attributes
    @DatabaseField(columnName = CN_ALARM_CREATE)
    public boolean create;

    @DatabaseField(columnName = CN_ALARM_UPDATE)
    public boolean update;

    @DatabaseField(columnName = CN_ALARM_STOP)
    public boolean stop;

    @DatabaseField(columnName = CN_SHOW_FDP)
    public boolean showFDP;

    @DatabaseField(columnName = CN_SHOW_RM)
    public boolean showRM;

    @DatabaseField(columnName = CN_VIEW_RECIPIENTS)
    public boolean viewRecipients;

    @DatabaseField(columnName = CN_ALARM_TYPE_ID)
    public String alarmTypeId;

    /**
     * Binds the permission set to one alarm type; the id is stored as given, including null.
     */
    public DbRBAC(String alarmTypeID) {
        alarmTypeId = alarmTypeID;
        this.create = false;
        this.update = false;
        this.stop = false;
        this.showFDP = false;
        this.showRM = false;
        this.viewRecipients = false;
    }

    /**
     * No-argument form for the ORM; alarmTypeId stays null until loaded or set.
     */
    public DbRBAC() {
        this.create = false;
        this.update = false;
        this.stop = false;
        this.showFDP = false;
        this.showRM = false;
        this.viewRecipients = false;
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> other) {
        return null;
    }
}
