/*
 * Shows one contact as a list row. The title line holds title, last name and first name, the sub
 * line holds the company and is hidden when empty, and the text line holds position and
 * department. A title or department equal to "undefined" is dropped. setData fills the views only
 * once afterViews has marked them bound.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.utils.LogWrapper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.cell_info_item_title)
public class ContactListCell extends RelativeLayout {

    @ViewById
    public TextView title;
    @ViewById
    public TextView text;
    @ViewById
    public TextView subText;
    @ViewById
    public View arrow;


    public DbContact contact;
    public boolean afterViews = false;
    /**
     * Placeholder value that joinThreeStrings drops for the first part and joinTwoStrings drops
     * for the department.
     */
    public final String UNDEFINED = "undefined";

    public ContactListCell(Context context) {
        super(context);
    }

    public void setData(DbContact contact) {
        this.contact = contact;
        tryApplyDataToUI();
    }

    @AfterViews
    public void afterViews() {
        // Only sets the flag; data passed to setData before this point is not shown by it.
        afterViews = true;
    }

    private void tryApplyDataToUI() {
        try {
            if (afterViews && contact != null) {

                StringBuilder extendedPersonInfo = joinThreeStrings(contact.title, contact.lastName, contact.firstName);

                title.setText(extendedPersonInfo.toString());
                if (!TextUtils.isEmpty(contact.company)) {
                    subText.setText(contact.company);
                    subText.setVisibility(VISIBLE);
                } else {
                    subText.setVisibility(GONE);
                }


                StringBuilder contactInfo = joinTwoStrings(contact.position, contact.department);
                text.setText(contactInfo.toString());

            }
        } catch (Throwable t) {
            LogWrapper.e(getClass().getSimpleName(), "AfterViews", t);
        }
    }


    /**
     * Null or empty parts are skipped; the first two parts join with a space and the third follows
     * ", ". For example, ("T", "L", "F") gives "T L, F", ("undefined", "L", "F") gives "L, F", and
     * ("T", "", "F") gives "T, F".
     */
    public final StringBuilder joinThreeStrings(String first, String second, String third) {
        StringBuilder result = new StringBuilder();

        // isEmpty runs first, so equals is never called on null.
        if (!TextUtils.isEmpty(first) && !first.equals(UNDEFINED)) {
            result.append(first);
        }

        if (!TextUtils.isEmpty(second)) {
            if (result.length() > 0) {
                result.append(" ");
            }
            result.append(second);
        }

        if (!TextUtils.isEmpty(third)) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(third);
        }

        return result;
    }

    /**
     * For example, ("P", "D") gives "P, D", ("P", "undefined") gives "P", and ("", "D") gives "D".
     */
    public final StringBuilder joinTwoStrings(String position, String department) {
        StringBuilder result = new StringBuilder();

        if (!TextUtils.isEmpty(position)) {
            result.append(position);
        }

        if (!TextUtils.isEmpty(department) && !department.equals(UNDEFINED)) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(department);
        }

        return result;
    }
}
