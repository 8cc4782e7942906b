/*
 * Defines the shared personal and contact columns as an ORMLite entity: title, first and last
 * name, phone, cell, location, company and two integer type fields. The shown subclasses DbUser
 * and DbSectorInsider extend it and add their own columns.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class DbPersonData extends EvaDbEntity implements Serializable {

    //Column names
    public static final String CN_FIRST_NAME = "first_name";
    public static final String CN_LAST_NAME = "last_name";
    public static final String CN_PHONE = "phone";
    public static final String CN_CELL = "cell";
    public static final String CN_LOCATION_NAME = "location_name";
    public static final String CN_COMPANY_NAME = "company_name";


    @DatabaseField
    public String title;

    @DatabaseField(columnName = CN_FIRST_NAME)
    public String firstName;

    @DatabaseField(columnName = CN_LAST_NAME)
    public String lastName;

    @DatabaseField(columnName = CN_PHONE)
    public String phone;

    @DatabaseField(columnName = CN_CELL)
    public String cell;

    /**
     * Uses the field name as the column name. DbUser declares separate callType and smsType
     * fields, so these snake_case columns are different from those.
     */
    @DatabaseField
    public int call_type;

    @DatabaseField
    public int sms_type;

    @DatabaseField(columnName = CN_LOCATION_NAME)
    public String locationName;

    @DatabaseField(columnName = CN_COMPANY_NAME)
    public String companyName;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> other) {
        return null;
    }
}
