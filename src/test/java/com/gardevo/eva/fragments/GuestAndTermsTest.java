/*
 * Covers guest registration, the terms of use page and the terms agreement on home. register()
 * walks from the login screen to the guest form, fills and submits it, and returns the form so
 * tests can wait for its result layout. The successful path then signs in with the password the
 * server stored and checks what the first sync brought. The other tests open the terms page from
 * the sign-in screen's link. They also check that home asks with a non-cancelable dialog whenever
 * the agreement flag is off.
 */
package com.gardevo.eva.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.gardevo.eva.activities.HomeActivity_;
import com.gardevo.eva.activities.LoginGuestActivity_;
import com.gardevo.eva.activities.LoginMainActivity_;
import com.gardevo.eva.activities.LoginUserActivity_;
import com.gardevo.eva.activities.TermsActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.Screen;
import com.gardevo.eva.host.SignIn;
import com.telrinix.evalarm.prod.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * Each test gets its own server, started before it and stopped after it.
 */
@RunWith(AppTestRunner.class)
public class GuestAndTermsTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Activity register(String email) {
        // A fresh login screen is built on each call, so register can run twice in one test.
        Activity main = Robolectric.buildActivity(LoginMainActivity_.class).setup().get();
        main.findViewById(R.id.btn_register).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Tapping register must lead to the guest form; the same intent then builds that form as
        // the system would.
        assertEquals(LoginGuestActivity_.class.getName(), next.getComponent().getClassName());
        Activity guest = Robolectric.buildActivity(LoginGuestActivity_.class, next).setup().get();
        ((EditText) guest.findViewById(R.id.login_code_input)).setText("demo");
        ((EditText) guest.findViewById(R.id.login_email_input)).setText(email);
        ((EditText) guest.findViewById(R.id.login_firstname_input)).setText("Gina");
        ((EditText) guest.findViewById(R.id.login_lastname_input)).setText("Guest");
        ((EditText) guest.findViewById(R.id.login_phone_input)).setText("+49 30 123");
        ((CheckBox) guest.findViewById(R.id.terms_agree)).setChecked(true);
        // Submitting returns at once; callers wait on the form's layouts or read field errors
        // themselves.
        guest.findViewById(R.id.login_login_guest_button).performClick();
        return guest;
    }

    @Test
    public void guestRegistersAndThenSignsIn() throws Exception {
        Activity guest = register("gina@example.com");
        // The done layout appears for both success and refusal, so the subtitle below tells the
        // two apart.
        assertTrue(Host.waitFor(() -> guest.findViewById(R.id.register_done_layout).getVisibility() == View.VISIBLE, 20000));
        assertEquals(guest.getString(R.string.guest_registration_successful_subtitle),
                ((TextView) guest.findViewById(R.id.register_sub_title)).getText().toString());

        // The guest's password is read from the server's record, since the form never asks for
        // one.
        String password = server.state().userByEmail("gina@example.com").get("_password").getAsString();
        Activity home = HomeTest.home("gina@example.com", password);
        EVApplication app = (EVApplication) RuntimeEnvironment.getApplication();
        // The session's role shows the account signed in as a guest.
        assertEquals("GUEST", app.getConnection().getSession().userSettings.role);
        // the guest's record reaches the app with the location's users and alarms
        assertFalse(Screen.texts(home).contains(home.getString(R.string.alarm_list_sync_failed)));
        // Equal counts mean every server user reached the app, and at least one local alarm shows
        // that alarms synced too.
        assertEquals(server.state().all("users").size(), app.getDatabaseHelper().getDao(DbUser.class).countOf());
        assertTrue(app.getDatabaseHelper().getDao(DbAlarm.class).countOf() > 0);
    }

    @Test
    public void registrationRefusesAUsedAddressAndAnEmptyOne() throws Exception {
        // An address the server already has still reaches the done layout, this time with the
        // not-unique subtitle.
        Activity used = register("user@example.com");
        assertTrue(Host.waitFor(() -> used.findViewById(R.id.register_done_layout).getVisibility() == View.VISIBLE, 20000));
        assertEquals(used.getString(R.string.guest_registration_email_not_unique),
                ((TextView) used.findViewById(R.id.register_sub_title)).getText().toString());

        // An empty address is caught on the form itself: the field error is read right after the
        // click, with no wait.
        Activity empty = register("");
        assertEquals(empty.getString(R.string.login_hint_required_field),
                String.valueOf(((EditText) empty.findViewById(R.id.login_email_input)).getError()));
    }

    @Test
    public void termsOpenFromTheLoginScreenWithTheBundledPage() throws Exception {
        Activity main = Robolectric.buildActivity(LoginMainActivity_.class).setup().get();
        main.findViewById(R.id.btn_sign_in).performClick();
        Activity login = Robolectric.buildActivity(LoginUserActivity_.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.login_namespace_input)).setText("demo");
        TextView terms = login.findViewById(R.id.terms_msg);
        // The first clickable span in the terms text is the link; calling onClick directly
        // replaces a tap.
        ClickableSpan[] link = ((Spannable) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        link[0].onClick(terms);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(TermsActivity_.class.getName(), next.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(TermsActivity_.class, next).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        // The page is loaded from data with a base URL rather than fetched, and its content must
        // contain "Terms of use".
        assertNotNull(shadowOf(web).getLastLoadDataWithBaseURL());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
    }

    @Test
    public void homeAsksUntilTheTermsAreAccepted() throws Exception {
        Activity login = SignIn.as("demo", "user@example.com", "secret");
        EVApplication app = (EVApplication) RuntimeEnvironment.getApplication();
        // Signing in records the agreement, so the first home shows no terms dialog.
        assertTrue(app.userAgreeDataPolicy());
        Intent toHome = shadowOf(login).getNextStartedActivity();
        HomeActivity_ shown = Robolectric.buildActivity(HomeActivity_.class, toHome).setup().get();
        assertNull(shown.dialogTermsOfUse);

        // With the agreement withdrawn, home opened again asks before anything else.
        app.setUserAgreeDataPolicy(false);
        // Home is rebuilt from the same intent after the flag is cleared, so only the flag differs
        // from the first build.
        HomeActivity_ home = Robolectric.buildActivity(HomeActivity_.class, toHome).setup().get();
        android.app.Dialog dialog = home.dialogTermsOfUse;
        assertTrue(dialog.isShowing());
        // Not cancelable, so back or outside taps cannot skip it; agree both sets the flag again
        // and closes the dialog.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.agree).performClick();
        assertTrue(app.userAgreeDataPolicy());
        assertFalse(dialog.isShowing());
    }
}
