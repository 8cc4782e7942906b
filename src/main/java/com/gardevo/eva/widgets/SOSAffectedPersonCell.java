/*
 * Shows one affected person's details: full name, a combined position and department line, and
 * phone and mobile numbers. The four text views start unset and are bound by a subclass after its
 * layout is inflated, so setDataToUI works only once that binding has run.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbUser;

public class SOSAffectedPersonCell extends RelativeLayout {

    public TextView userName;

    public TextView userPositionDepartment;

    public TextView userMobile;

    public TextView userPhone;

    public SOSAffectedPersonCell(Context context) {
        super(context);
    }

    public SOSAffectedPersonCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null record returns at once and leaves whatever the cell showed before.
     */
    public void setDataToUI(DbUser dbUser) {

        if (dbUser == null) {
            return;
        }

        userName.setText(dbUser.firstName + " " + dbUser.lastName);

        // Stays null unless position or department holds real text. For position "Nurse" and
        // department "ICU" it ends as "Nurse, ICU"; with only department "ICU" it is "ICU".
        String positionDepartment = null;

        if (!TextUtils.isEmpty(dbUser.position) && !dbUser.position.equals("undefined")) {
            positionDepartment = dbUser.position;
        }

        if (!TextUtils.isEmpty(dbUser.department) && !dbUser.department.equals("undefined")) {
            if (positionDepartment == null) {
                positionDepartment = dbUser.department;
            }
            else {
                positionDepartment += ", " + dbUser.department;
            }
        }

        // GONE rather than empty text, so the line takes no space when neither value is usable.
        if (positionDepartment == null) {
            userPositionDepartment.setVisibility(GONE);
        }
        else {
            userPositionDepartment.setText(positionDepartment);
            userPositionDepartment.setVisibility(VISIBLE);
        }

        // An empty number shows the shared "not available" string instead of a blank field.
        if (!TextUtils.isEmpty(dbUser.phone)) {
            userPhone.setText(dbUser.phone);
        }
        else {
            userPhone.setText(R.string.not_available);
        }

        if (!TextUtils.isEmpty(dbUser.cell)) {
            userMobile.setText(dbUser.cell);
        }
        else {
            userMobile.setText(R.string.not_available);
        }
    }

}
