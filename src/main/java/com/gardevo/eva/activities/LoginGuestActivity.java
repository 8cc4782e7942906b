/*
 * Base for guest-login screens: it hides the action bar when there is one and makes Back return to
 * LoginMainActivity_ with slide animations, finishing this screen so it is not left on the stack.
 */
package com.gardevo.eva.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.telrinix.evalarm.prod.R;

public abstract class LoginGuestActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar mActionBar = this.mActionBar;
        if (mActionBar != null)
            mActionBar.hide();
    }


    @Override
    public void onBackPressed() {
        LoginMainActivity_.intent(this).start();
        // Called right after the start call so the animations apply to this switch.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        finish();
    }
}
