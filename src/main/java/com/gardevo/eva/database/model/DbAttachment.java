/*
 * Persists a file attached to an alarm through ORMLite: file name, kind, mime type, size,
 * timestamp and uploader details. Fields without @DatabaseField hold download state only in
 * memory. Attachments sort by id. Equality compares ids, or timestamps when the other side's kind
 * is "custom". isDownloaded checks for the local file through AttachmentController.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbAttachment extends EvaDbEntity
        implements Comparable<DbAttachment> {

    public static final String CN_ALARM_ID = "alarm_id";

    @DatabaseField(columnName = CN_ALARM_ID, foreign = true)
    public DbAlarm alarm;

    @DatabaseField
    public String filename;

    @DatabaseField
    public String kind;

    @DatabaseField
    public String userId;

    @DatabaseField
    public String firstName;

    @DatabaseField
    public String lastName;

    @DatabaseField
    public String mimetype;

    @DatabaseField
    public int size;

    /**
     * Download state while the details screen fetches the file; not stored. An external alarm's
     * attachment is fetched from its source alarm (alarmId).
     */
    public String sourceAlarmId;
    public String alarmId;
    public boolean isAvailable;
    public boolean show;

    public boolean isDownloaded() {
        // The controller may return null; the exists check also treats a local file deleted after
        // download as not downloaded.
        java.io.File file = com.gardevo.eva.controllers.AttachmentController.getDownloadedAttachmentFile(this);
        return file != null && file.exists();
    }

    @DatabaseField(dataType = DataType.DATE_STRING)
    public Date timestamp;

    @DatabaseField
    public String userJSON;

    @DatabaseField
    public String userLocationName;

    @DatabaseField
    public String userCompanyName;

    @Override
    public int compareTo(DbAttachment o) {

        // Null ids sort first: two null ids are equal, and a null id on this side is smaller.
        if (id == null && o.id == null)
            return 0;

        if (id == null)
            return -1;

        return id.compareTo(o.id);
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> otherClass) {
        return null;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;

        if (!(object instanceof DbAttachment))
            return false;

        DbAttachment other = (DbAttachment) object;

        // The other object's kind picks the rule: any kind but "custom" compares ids, with null
        // equal to null; "custom" compares timestamps in milliseconds, so two custom entries with
        // the same timestamp are equal even with different ids.
        if (!other.kind.equals("custom"))
            return id == null ? other.id == null : id.equals(other.id);

        return this.timestamp.getTime() == other.timestamp.getTime();
    }

    public String getUploadedBy() {

        if (firstName == null)
            return null;
        // Joins the two names with one space; null comes back only when firstName is null.
        return firstName + " " + lastName;

    }

}
