/*
 * Persists one answer to an alarm info item: the answering user, their full name, initiator JSON,
 * the answer text and a timestamp stored as epoch milliseconds through DATE_LONG.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable
public class DbInfoItemAnswer extends EvaDbEntity implements Serializable {

    public static final String CN_ALARM_INFO_ITEM = "alarm_info_item";

    @DatabaseField(columnName = CN_ALARM_INFO_ITEM, foreign = true)
    public DbAlarmInfoItem alarmInfoItem;

    @DatabaseField
    public String userId;

    @DatabaseField
    public String userFullName;

    @DatabaseField
    public String jsonInitiatorInfo;

    @DatabaseField
    public String answer;

    @DatabaseField(columnName = "timestamp", dataType = DataType.DATE_LONG)
    public Date timestamp;

    @Override
    public int hashCode() {
        // The hash folds together id, answer and timestamp with factor 31; a null id counts as 0,
        // so the result is then 31 * 0 + answer.hashCode(), folded again with the timestamp.
        // answer and timestamp must not be null.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + answer.hashCode();
        result = 31 * result + timestamp.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return answer;
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> otherClass) {
        return null;
    }

}
