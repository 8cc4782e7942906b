/*
 * Starts the application the way the runner sets it up from the manifest and checks that start-up
 * finished. It checks that the generated subclass is in place, initialisation is done, the
 * database's completion event is posted as sticky, and the tables exist and are empty. It then
 * resolves the launcher intent and checks that the screen it opens shows the sign-in and register
 * buttons.
 */
package com.gardevo.eva.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.gardevo.eva.activities.LoginMainActivity_;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.relation.LnkTaskItem_TaskList;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.telrinix.evalarm.prod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The program starts as Android starts it: the manifest's Application, then the launcher. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void startsIntoTheLauncherScreen() throws Exception {
        EVApplication app = (EVApplication) RuntimeEnvironment.getApplication();
        assertTrue(app instanceof EVApplication_);
        assertTrue(app.isInitComplete());
        assertNotNull(app.getEventBus().getStickyEvent(Event.DatabaseInitCompleted.class));
        // The database holds its entity and relation tables.
        assertEquals(0, app.getDatabaseHelper().getDao(DbAlarm.class).countOf());
        assertEquals(0, app.getDatabaseHelper().getDao(LnkTaskItem_TaskList.class).countOf());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginMainActivity_.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(LoginMainActivity_.class, launch).setup().get();
        // Idling lets the screen's posted work finish before its views are checked.
        Host.idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sign_in).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_register).getVisibility());
    }
}
