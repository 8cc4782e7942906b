/*
 * Persists in table "dbinfoitem" an item with a name and hint answers, the hints being a
 * Java-serialized array in one column.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = DbInfoItem.TABLE_NAME)
public class DbInfoItem extends EvaDbEntity implements Serializable {

    public final static String TABLE_NAME = "dbinfoitem";

    public final static String CN_HINT_ANSWERS = "hintAnswers";

    @DatabaseField
    public String name;

    @DatabaseField(columnName = CN_HINT_ANSWERS, dataType = DataType.SERIALIZABLE)
    public String[] hintAnswers;

    @Override
    public String toString() {
        // Prints the name field under the label "question".
        return "id='" + id + '\'' +
                ", question='" + name + '\'';
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> otherClass) {
        return null;
    }

}
