/*
 * Adds user data such as email, role, language, external id and contact type codes to the shared
 * person columns, stored in the table dbuser. getFullName and getCallNumber build a display name
 * and dialable numbers from the stored fields. equals first defers to the parent's equals, then
 * compares every column this class adds.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("EqualsAndHashcode")
@DatabaseTable(tableName = DbUser.TABLE_NAME)
public class DbUser extends DbPersonData implements Serializable {

    //Role
    public static final String ROLE_UI = "UI";

    //Table names
    public static final String TABLE_NAME = "dbuser";

    //Column names
    public static final String CN_EXTERNAL_ID = "external_id";

    @DatabaseField
    public String email;

    @DatabaseField
    public String department;

    @DatabaseField
    public String additionalInformation;

    @DatabaseField
    public String position;

    /**
     * Free text; ROLE_UI is one value it can hold, but nothing here restricts it.
     */
    @DatabaseField
    public String role;

    @DatabaseField
    public String language;

    /**
     * A separate column from the parent's call_type. This field is the one that drives
     * hasCallNumber and getCallNumber.
     */
    @DatabaseField
    public int callType;

    @DatabaseField
    public int smsType;

    @DatabaseField(columnName = CN_EXTERNAL_ID)
    public String externalId;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> other) {
        return null;
    }

    /**
     * Joins the non-empty names with one space: Ann and Lee give "Ann Lee", Lee alone gives "Lee",
     * and both null or empty give an empty string.
     */
    public String getFullName() {
        String _tmpName = "";
        if (firstName != null && !firstName.isEmpty()) {
            _tmpName = firstName;
        }
        if (lastName != null && !lastName.isEmpty()) {
            _tmpName += _tmpName.isEmpty() ? lastName : " " + lastName;
        }
        return _tmpName;
    }

    //Number is available?
    public boolean hasCallNumber() {
        // Any positive code counts, including codes that getCallNumber has no case for.
        return callType > 0;
    }

    /**
     * For code 3 the two flags choose which numbers to include; codes 1 and 2 ignore the flags.
     * Any other code, or code 3 with both flags false, yields an empty list. Numbers are added as
     * stored, including null.
     */
    public List<String> getCallNumber(boolean userPhone, boolean userCell) {

        List<String> number = new ArrayList<>();

        switch (callType) {

            case 1: //phone call
                number.add(this.phone);
                break;

            case 2: //cell
                number.add(this.cell);
                break;

            case 3: //both
                if (userPhone) {
                    number.add(this.phone);
                }
                if (userCell) {
                    number.add(this.cell);
                }
                break;
        }
        return number;
    }


    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // instanceof also accepts subclasses of DbUser.
        if (!(o instanceof DbUser)) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        DbUser dbUser = (DbUser) o;

        if (callType != dbUser.callType) {
            return false;
        }
        if (smsType != dbUser.smsType) {
            return false;
        }

        // Objects.equals treats two nulls as equal, so unset strings match each other.
        if (!Objects.equals(email, dbUser.email)) {
            return false;
        }
        if (!Objects.equals(role, dbUser.role)) {
            return false;
        }
        if (!Objects.equals(language, dbUser.language)) {
            return false;
        }
        if (!Objects.equals(externalId, dbUser.externalId)) {
            return false;
        }
        if (!Objects.equals(position, dbUser.position)) {
            return false;
        }
        if (!Objects.equals(department, dbUser.department)) {
            return false;
        }

        return Objects.equals(additionalInformation, dbUser.additionalInformation);
    }
}
