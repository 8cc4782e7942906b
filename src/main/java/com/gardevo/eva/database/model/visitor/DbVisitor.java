/*
 * ORMLite table entity that adds visit fields to the person data it inherits: external id, start
 * time, company and contact, sector id, number plate and extra notes.
 */
package com.gardevo.eva.database.model.visitor;

import com.gardevo.eva.database.model.DbPersonData;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * DbEntity for all the information regarding a visitor.
 */
@DatabaseTable
public class DbVisitor extends DbPersonData implements Serializable {
    @DatabaseField
    public String externalId;
    /**
     * DATE_LONG stores the Date as epoch milliseconds in a numeric column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date startTime;
    @DatabaseField
    public String company;
    @DatabaseField
    public String companyContact;
    @DatabaseField
    public String visitBuildingSectorID;
    @DatabaseField
    public String numberPlate;
    @DatabaseField
    public String additionalInformation;
}
