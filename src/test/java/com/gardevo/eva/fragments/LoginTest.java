/*
 * Covers signing in and out through the real login screens. Each test gets a server from
 * Host.startServer and reads the app's connection, whose session id is checked against the
 * server's session table. loginForm walks from LoginMainActivity_ to LoginUserActivity_ and fills
 * the form without submitting it. started drains an activity's started intents to find a given
 * screen. Further cases are wrong input, a central server that goes down after a first attempt, a
 * session the server closes, a relaunch with stored credentials, and the forgot-password page.
 */
package com.gardevo.eva.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gardevo.eva.activities.HomeActivity_;
import com.gardevo.eva.activities.LoginMainActivity_;
import com.gardevo.eva.activities.LoginUserActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.SignIn;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.telrinix.evalarm.prod.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

@RunWith(AppTestRunner.class)
public class LoginTest {

    /**
     * Started anew before each test and stopped after it.
     */
    private StandInServer server;
    /**
     * The running EVApplication. getConnection gives the stored session, and isUserLoggedIn gives
     * the login flag.
     */
    private EVApplication app;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        // The cast is needed for the app-specific getConnection and isUserLoggedIn.
        app = (EVApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Opens the launcher, taps sign in, asserts that the user login screen follows, and builds it
     * from that intent. It then fills the namespace, email and password and ticks the terms box.
     * Callers press the login button themselves.
     */
    private Activity loginForm(String namespace, String email, String password) {
        Activity main = Robolectric.buildActivity(LoginMainActivity_.class).setup().get();
        main.findViewById(R.id.btn_sign_in).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginUserActivity_.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginUserActivity_.class, next).setup().get();
        ((EditText) login.findViewById(R.id.login_namespace_input)).setText(namespace);
        ((EditText) login.findViewById(R.id.login_login_input)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(password);
        ((CheckBox) login.findViewById(R.id.terms_agree)).setChecked(true);
        return login;
    }

    /**
     * Consumes the from-activity's queued started intents until one targets screen. Consumed
     * intents are gone, so a later call only sees screens started after this one. Intents without
     * a component are skipped.
     */
    private static boolean started(Activity from, Class<?> screen) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) return true;
        }
        return false;
    }

    @Test
    public void signsInAndOut() throws Exception {
        Activity login = SignIn.as("demo", "user@example.com", "secret");
        // The session id the app stored after sign-in. It must also exist in the server's state.
        String sessionId = app.getConnection().getSession().id;
        assertNotNull(server.state().session(sessionId));
        // A successful sign-in must start the home screen.
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity_.class.getName(), home.getComponent().getClassName());

        // The menu's logout entry on the home screen; the user keeps the downloaded maps.
        HomeActivity_ screen = Robolectric.buildActivity(HomeActivity_.class, home).setup().get();
        // Opens the logout dialog held in mDialog. Host.idle lets it show before its no button is
        // pressed.
        screen.onLogoutClick(false);
        Host.idle();
        screen.mDialog.findViewById(R.id.btn_no).performClick();
        // The logout takes three observable steps: the server drops the session, the app clears
        // its own session and login flag, and the launcher is started.
        assertTrue(Host.waitFor(() -> server.state().session(sessionId) == null, 10000));
        assertTrue(Host.waitFor(() -> app.getConnection().getSession() == null && !app.isUserLoggedIn(), 10000));
        assertTrue(Host.waitFor(() -> started(screen, LoginMainActivity_.class), 5000));
    }

    @Test
    public void rejectsMissingAndWrongInput() throws Exception {
        Activity login = loginForm("demo", "", "secret");
        login.findViewById(R.id.login_login_button).performClick();
        EditText email = login.findViewById(R.id.login_login_input);
        // An empty email is refused before any request, so the required-field error is already set
        // without waiting.
        assertEquals(app.getString(R.string.login_hint_required_field), String.valueOf(email.getError()));

        // A second, fresh form so the first one's error does not affect this case.
        Activity second = loginForm("demo", "user@example.com", "wrong");
        second.findViewById(R.id.login_login_button).performClick();
        EditText password = second.findViewById(R.id.login_password_input);
        // A wrong password is rejected by the server, so the error appears only after the request.
        // The wait allows up to 15 seconds.
        assertTrue(Host.waitFor(() -> password.getError() != null, 15000));
        assertEquals(app.getString(R.string.error_general_unauthorized), password.getError().toString());
        // A refused sign-in must not leave a session behind.
        assertNull(app.getConnection().getSession());
    }

    @Test
    public void logsInAtTheLastTenantServerWhileTheCentralServerIsDown() throws Exception {
        // A rejected attempt comes first, so the app has already talked to the servers before the
        // central one goes down.
        Activity login = loginForm("demo", "user@example.com", "wrong");
        login.findViewById(R.id.login_login_button).performClick();
        EditText password = login.findViewById(R.id.login_password_input);
        assertTrue(Host.waitFor(() -> password.getError() != null, 15000));
        // the central server goes down; the tenant server it named stays
        String tenant = server.url();
        server.stop();
        // The replacement is started while standin.tls.port holds the old URL's port. The assert
        // below checks that it answers at the same URL, and clearing the property keeps later
        // starts unaffected.
        System.setProperty("standin.tls.port", String.valueOf(java.net.URI.create(tenant).getPort()));
        server = StandInServer.start(0);
        System.clearProperty("standin.tls.port");
        assertEquals(tenant, server.url());
        // The same form is retried with the right password and must get a session within 20
        // seconds.
        password.setText("secret");
        login.findViewById(R.id.login_login_button).performClick();
        assertTrue(Host.waitFor(() -> app.getConnection().getSession() != null, 20000));
    }

    @Test
    public void logsInAgainWhenTheServerDropsTheSession() throws Exception {
        SignIn.as("demo", "user@example.com", "secret");
        String first = app.getConnection().getSession().id;
        // Closes the session only on the server, so the app still holds the old id.
        server.state().closeSession(first);

        // The next tenant call gets 401; the proxy signs in again and repeats it.
        assertNotNull(WebServicesFactory.getInstance().getWsTas().getMyLocationItem());
        // Afterwards the app must hold a session whose id differs from the closed one.
        assertTrue(Host.waitFor(() -> app.getConnection().getSession() != null
                && !first.equals(app.getConnection().getSession().id), 15000));
    }

    @Test
    public void relaunchLogsInByItself() throws Exception {
        SignIn.as("demo", "user@example.com", "secret");
        // The session is gone, the stored credentials stay, as after a restart with an expired session.
        app.getConnection().removeSession();
        // Building the launcher alone must sign in again, then start the home screen.
        Activity launcher = Robolectric.buildActivity(LoginMainActivity_.class).setup().get();
        assertTrue(Host.waitFor(() -> app.getConnection().getSession() != null, 20000));
        assertTrue(Host.waitFor(() -> started(launcher, HomeActivity_.class), 5000));
    }

    @Test
    public void forgotPasswordOpensTheServersPage() throws Exception {
        // The password stays empty because the forgot-password link needs only the namespace and
        // email.
        Activity login = loginForm("demo", "user@example.com", "");
        login.findViewById(R.id.forgot_password).performClick();
        // A one-slot array so the lambda can hand the found intent out.
        Intent[] browser = new Intent[1];
        assertTrue(Host.waitFor(() -> {
            // The browser intent is started from the application, so the application's queue is
            // drained and the last ACTION_VIEW intent is kept.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) browser[0] = next;
            }
            return browser[0] != null;
        }, 10000));
        // The URL carries the namespace and the URL-encoded email, with "@" written as "%40".
        assertEquals(server.url() + "/change_password?namespace=demo&email=user%40example.com", browser[0].getDataString());
    }
}
