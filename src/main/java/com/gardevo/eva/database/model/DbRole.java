/*
 * Persists a role with a name and a description as an ORMLite entity, and defines four role name
 * constants.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbRole extends EvaDbEntity {

    public static final String CN_NAME = "name";

    /**
     * Role name values; nothing in this class checks the stored name against them.
     */
    public static final String ROLE_CSI = "CSI";
    public static final String ROLE_UI = "UI";
    public static final String ROLE_AI = "AI";
    public static final String ROLE_GUEST = "GUEST";

    @DatabaseField(columnName = CN_NAME)
    public String name;

    @DatabaseField
    public String description;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> other) {
        return null;
    }
}
