package com.gardevo.eva.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.server.StandInServer;

/**
 * The README's start command: Android's part of starting the app and no more. The stand-in
 * server runs, the Application comes from the manifest, the launcher activity is built from the
 * manifest's launch intent, the main looper runs; the screen's texts are printed and a picture is
 * written to target/start-screen.png. Not part of the test run.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = Host.startServer();
        try {
            android.content.Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            Host.waitFor(() -> false, 1500);
            System.out.println("Started " + app.getClass().getName() + " -> " + activity.getClass().getName());
            for (String text : Screen.texts(activity)) {
                System.out.println("  | " + text);
            }
            File png = Screen.screenshot(activity, new File("target/start-screen.png"));
            System.out.println("Screenshot: " + png.getPath());
        } finally {
            server.stop();
        }
    }
}
