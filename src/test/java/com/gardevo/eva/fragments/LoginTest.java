package com.gardevo.eva.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signsInFromTheLauncherScreen() throws Exception {
        Activity main = Robolectric.buildActivity(LoginMainActivity_.class).setup().get();
        main.findViewById(R.id.btn_sign_in).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginUserActivity_.class.getName(), next.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginUserActivity_.class, next).setup().get();
        ((EditText) login.findViewById(R.id.login_namespace_input)).setText("demo");
        ((EditText) login.findViewById(R.id.login_login_input)).setText("user@example.com");
        ((EditText) login.findViewById(R.id.login_password_input)).setText("secret");
        ((CheckBox) login.findViewById(R.id.terms_agree)).setChecked(true);
        login.findViewById(R.id.login_login_button).performClick();

        EVApplication app = (EVApplication) RuntimeEnvironment.getApplication();
        assertTrue(Host.waitFor(() -> app.getConnection().getSession() != null, 20000));
        String sessionId = app.getConnection().getSession().id;
        assertNotNull(server.state().session(sessionId));
        Host.waitFor(() -> shadowOf(login).getNextStartedActivity() != null || login.isFinishing(), 5000);
    }
}
