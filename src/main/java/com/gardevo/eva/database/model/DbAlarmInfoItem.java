/*
 * Maps one question attached to an alarm through the foreign "alarm" column, which DbAlarm loads
 * as its info item collection. equals and hashCode compare the same fields, the alarm, question
 * and id, on top of the superclass result.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbAlarmInfoItem extends EvaDbEntity {

    public static final String CN_ALARM_ID = "alarm_id";
    public static final String CN_QUESTION = "question";

    @DatabaseField(columnName = CN_ALARM_ID ,foreign = true)
    public DbAlarm alarm;

    @DatabaseField(columnName = CN_QUESTION)
    public String question;

    public DbAlarmInfoItem(){

    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> clazz) {
        return null;
    }

    /**
     * Equal only when the superclass check passes and alarm, question and id all match, with two
     * nulls counting as equal; alarm is compared with DbAlarm's own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DbAlarmInfoItem)) return false;
        if (!super.equals(o)) return false;

        DbAlarmInfoItem that = (DbAlarmInfoItem) o;

        if (alarm != null ? !alarm.equals(that.alarm) : that.alarm != null) return false;
        if (question != null ? !question.equals(that.question) : that.question != null)
            return false;
        return id != null ? id.equals(that.id) : that.id == null;

    }

    /**
     * Uses the same fields as equals, combined with the usual 31 multiplier, so equal items hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (alarm != null ? alarm.hashCode() : 0);
        result = 31 * result + (question != null ? question.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }
}
