/*
 * Shows a single descriptor string in the title line of the info-item layout and hides the text
 * line beneath it. setData applies the string only after afterViews has set the bound flag. A null
 * descriptor leaves the views untouched.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.utils.LogWrapper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.cell_info_item_title)
public class ContactsListDescriptorCell extends RelativeLayout {

    @ViewById
    public TextView title;
    @ViewById
    public TextView text;

    public String descriptor;
    public boolean afterViews = false;

    public ContactsListDescriptorCell(Context context) {
        super(context);
    }

    public void setData(String descriptor) {
        this.descriptor = descriptor;
        tryApplyDataToUI();
    }

    @AfterViews
    public void afterViews() {
        // Only records that the views are bound; it does not apply a descriptor set earlier.
        afterViews = true;
    }

    private void tryApplyDataToUI() {
        try {
            if (afterViews && descriptor != null) {
                title.setText(descriptor);
                text.setVisibility(GONE);
            }
        } catch (Throwable t) {
            LogWrapper.e(getClass().getSimpleName(), "AfterViews", t);
        }
    }
}
