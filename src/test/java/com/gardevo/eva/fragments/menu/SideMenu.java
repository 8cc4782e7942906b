package com.gardevo.eva.fragments.menu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.gardevo.eva.activities.MenuActivity;
import com.gardevo.eva.adapters.MenuListAdapter;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.SignIn;
import com.telrinix.evalarm.prod.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The home screen's side menu: sign in, reach home, and open an entry as a user taps it. */
public final class SideMenu {

    private SideMenu() {
    }

    /** Signs in (namespace demo, password secret) and returns the home screen after the first syncs. */
    public static Activity home(String email) throws Exception {
        Activity login = SignIn.as("demo", email, "secret");
        Host.waitFor(() -> false, 500);
        Intent next = shadowOf(login).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        while (Host.runRequestedSyncs() > 0) Host.waitFor(() -> false, 300);
        return home;
    }

    public static List<String> entries(Activity home) {
        ListView menu = home.findViewById(R.id.menu_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) out.add(((MenuListAdapter.MenuItem) menu.getAdapter().getItem(i)).getText());
        return out;
    }

    /** Taps the entry titled title and starts the MenuActivity the tap asks for. */
    public static ActivityController<MenuActivity> open(Activity home, String title) {
        ListView menu = home.findViewById(R.id.menu_list);
        int position = entries(home).indexOf(title);
        if (position < 0) throw new AssertionError("no menu entry " + title + " in " + entries(home));
        shadowOf(home).clearNextStartedActivities();
        menu.performItemClick(menu.getChildAt(position), position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<MenuActivity> activity = Robolectric.buildActivity(MenuActivity.class, intent).setup();
        Host.idle();
        return activity;
    }

    /** Whether a dialog on screen shows message (alert dialogs of both kinds put it in android.R.id.message). */
    public static boolean dialogShows(String message) {
        return dialog(message) != null;
    }

    /** Taps "yes" (the positive button) of the alert dialog on screen that asks message. */
    public static void yes(String message) {
        android.app.Dialog dialog = dialog(message);
        if (dialog == null) throw new AssertionError("no dialog asks \"" + message + "\"");
        dialog.findViewById(android.R.id.button1).performClick();
        Host.idle();
    }

    private static android.app.Dialog dialog(String message) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView text = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (text != null && message.equals(text.getText().toString())) return dialog;
        }
        return null;
    }
}
