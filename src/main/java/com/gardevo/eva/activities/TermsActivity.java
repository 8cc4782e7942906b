/*
 * Sets up a terms screen whose action bar shows only a cancel button, which calls onFinishRequired
 * when tapped, and gives empty or fixed answers to the menu-parent callbacks. getExtras returns
 * namespace, which the subclass fills from the launch intent before this onCreate runs.
 */
package com.gardevo.eva.activities;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.interfaces.IMenuParent;

public abstract class TermsActivity extends BaseActivity implements IMenuParent {

    /**
     * Stays null unless set from outside. The subclass sets it from the "namespace" intent extra.
     */
    public String namespace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar views come from BaseActivity and must already exist after super.onCreate.
        mActionBarMenuRight.setVisibility(View.VISIBLE);
        mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
        mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_cancel));
        mActionBarTitle.setText(getString(R.string.terms_title));

        mActionBarMenuRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFinishRequired();
            }
        });
    }

    @Override
    public String getExtras() {
        return namespace;
    }

    @Override
    public void setUserObject(DbUser user) {
    }

    @Override
    public void doLogout() {
    }

    @Override
    public boolean isMenuActivity() {
        return false;
    }

    @Override
    public void openVisitorScanMenu() {

    }
}
