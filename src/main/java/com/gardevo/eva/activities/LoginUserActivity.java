/*
 * Base for the user login screen: hides the action bar when present and sends Back to the main
 * login screen.
 */
package com.gardevo.eva.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.telrinix.evalarm.prod.R;

@SuppressLint("Registered")
public abstract class LoginUserActivity extends BaseActivity {

    public View bottomAnchor;

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        // Hide ActionBar
        if (mActionBar != null) {
            mActionBar.hide();
        }
    }

    @Override
    public void onBackPressed() {
        // Navigate back to the main login screen
        LoginMainActivity_.intent(this).start();
        // Placed after start() so the slide animation replaces the default for that launch;
        // finish() then drops this screen.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        finish();
    }
}
