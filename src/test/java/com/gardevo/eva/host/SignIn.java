/*
 * Signs in the way a user would under Robolectric: the sign-in click on the launcher screen starts
 * the login activity, which is built from that recorded intent, filled in, its terms box ticked
 * and its login button clicked. Success means the application's connection holds a session within
 * 20 seconds; otherwise an AssertionError names the email.
 */
package com.gardevo.eva.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gardevo.eva.activities.LoginMainActivity_;
import com.gardevo.eva.application.EVApplication;
import com.telrinix.evalarm.prod.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A user signs in as on the device: launcher, "Sign in", the form, the button. */
public final class SignIn {

    private SignIn() {
    }

    /** Returns the login screen after the session arrived (its next started activity is home). */
    public static Activity as(String namespace, String email, String password) throws Exception {
        Activity main = Robolectric.buildActivity(LoginMainActivity_.class).setup().get();
        main.findViewById(R.id.btn_sign_in).performClick();
        // Robolectric only records the start rather than running it, so the login activity is
        // built here from that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ((EditText) login.findViewById(R.id.login_namespace_input)).setText(namespace);
        ((EditText) login.findViewById(R.id.login_login_input)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(password);
        ((CheckBox) login.findViewById(R.id.terms_agree)).setChecked(true);
        login.findViewById(R.id.login_login_button).performClick();
        EVApplication app = (EVApplication) RuntimeEnvironment.getApplication();
        // Polls the connection, because the session arrives asynchronously after the click.
        if (!Host.waitFor(() -> app.getConnection().getSession() != null, 20000)) {
            throw new AssertionError("no session after signing in as " + email);
        }
        return login;
    }
}
