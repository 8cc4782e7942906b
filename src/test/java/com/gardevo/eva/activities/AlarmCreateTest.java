/*
 * Robolectric tests that walk the alarm wizard page by page as the admin user and check what a
 * StandInServer receives. openWizard, chooseType, next and trigger drive the screen. views and
 * page collect the current page's views so a test can find cells by class or id, and created looks
 * the resulting alarm up on the server. One test fills every page of a fire alarm, photo included,
 * and follows the alarm back into the local database. The other checks how the page count and the
 * location rule follow the chosen type.
 */
package com.gardevo.eva.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.fragments.HomeTest;
import com.gardevo.eva.fragments.alarm_create.AdditionalInfoListFragment;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.widgets.LevelQuestionnaireCell;
import com.gardevo.eva.widgets.SectorRecyclerListCell;
import com.google.gson.JsonObject;
import com.telrinix.evalarm.prod.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(AppTestRunner.class)
public class AlarmCreateTest {

    /**
     * Set for each test in startServer and stopped after it.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The wizard as the home screen's alarm button opens it. */
    private static AlarmCreateActivity openWizard() throws Exception {
        Activity home = HomeTest.home("admin@example.com");
        home.findViewById(R.id.btn_alarm).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        AlarmCreateActivity wizard = Robolectric.buildActivity(AlarmCreateActivity.class, next).setup().get();
        // Waits for the type grid to have cells, since the wizard fills it after loading its data.
        assertTrue(Host.waitFor(() -> wizard.findViewById(R.id.type_grid) != null
                && ((ViewGroup) wizard.findViewById(R.id.type_grid)).getChildCount() > 0, 5000));
        return wizard;
    }

    private static List<View> views(View view) {
        // Depth-first, parent before children and the view itself included, so a page's whole tree
        // can be filtered with one stream.
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The visible views of the wizard's current page. */
    private static List<View> page(AlarmCreateActivity wizard) {
        // Uses the fragment at the pager's current index, so it sees only the page the user is on.
        return views(wizard.mPagerAdapter.getItem(wizard.mViewPager.getCurrentItem()).getView());
    }

    private static void chooseType(AlarmCreateActivity wizard, String name) {
        AdapterView<?> grid = wizard.findViewById(R.id.type_grid);
        // Clicks every matching cell, then idles once before the caller reads the page count.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.type_name)).getText().toString().equals(name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        Host.idle();
    }

    private static void next(AlarmCreateActivity wizard) {
        wizard.findViewById(R.id.button_bar_forward).performClick();
        Host.idle();
    }

    /** Long press on the last page and "yes": the alarm is stored and the sync sends it. */
    private static void trigger(AlarmCreateActivity wizard) throws Exception {
        wizard.findViewById(R.id.button_bar_forward).performLongClick();
        Host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(wizard::isFinishing, 5000));
        Host.runRequestedSyncs();
    }

    private JsonObject created(String type) {
        // The first alarm of the type whose id does not start with alm-, or null when there is
        // none.
        return server.state().all("alarms").stream().filter(a -> type.equals(a.get("alarm_type").getAsString()) && !a.get("id").getAsString().startsWith("alm-"))
                .findFirst().orElse(null);
    }

    @Test
    public void aFireAlarmWithLevelLocationAnswerAndPhotoReachesTheServer() throws Exception {
        AlarmCreateActivity wizard = openWizard();
        chooseType(wizard, "Fire alarm");
        // A fire alarm gives five pages: type, level, location, additional info and summary.
        assertEquals(5, wizard.mPagerAdapter.getCount());
        next(wizard);

        for (View v : page(wizard)) {
            // Ticks the level cell labelled Level 2, which the server later shows as al-2.
            if (v instanceof LevelQuestionnaireCell && ((LevelQuestionnaireCell) v).text.getText().toString().equals("Level 2")) ((LevelQuestionnaireCell) v).check.performClick();
        }
        next(wizard);

        for (View v : page(wizard)) {
            // Picks the sector named Halle A, which the server later shows as bs-1.
            if (v instanceof SectorRecyclerListCell && ((SectorRecyclerListCell) v).name.getText().toString().equals("Halle A")) v.performClick();
        }
        next(wizard);

        // an answer to "Where exactly?"
        ListView infos = ((AdditionalInfoListFragment) wizard.mPagerAdapter.getItem(wizard.mViewPager.getCurrentItem())).list;
        // Clicks the info row that contains a text view reading the question, searching the row's
        // whole subtree.
        for (int i = 0; i < infos.getChildCount(); i++) {
            if (views(infos.getChildAt(i)).stream().anyMatch(v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Where exactly?"))) {
                infos.performItemClick(infos.getChildAt(i), i, i);
            }
        }
        Host.idle();
        // The answer editor is a DialogFragment held by a page fragment's child manager, so the
        // search goes one level into each fragment's children.
        DialogFragment answer = (DialogFragment) wizard.getSupportFragmentManager().getFragments().stream()
                .flatMap(f -> f.getChildFragmentManager().getFragments().stream()).filter(f -> f instanceof DialogFragment).findFirst().get();
        ((EditText) answer.getDialog().findViewById(R.id.editor)).setText("Gate 2");
        answer.getDialog().findViewById(R.id.done).performClick();
        Host.idle();

        // a photo: the device has a camera app, the user allows the camera and takes the picture
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        // Registering a camera activity makes the capture intent resolve, and granting the
        // permission lets the wizard start it without asking.
        shadowOf(wizard.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(wizard.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The add cell opens a dialog of attachment kinds, and its photo entry starts the capture
        // for a result.
        page(wizard).stream().filter(v -> v.getId() == R.id.cell_attach_add).findFirst().get().performClick();
        Host.idle();
        Dialog kinds = ShadowDialog.getLatestDialog();
        kinds.findViewById(R.id.llPhotoAttachment).performClick();
        Host.idle();
        ShadowActivity.IntentForResult capture = shadowOf(wizard).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri's path starts with /files/ and the rest is relative to the external files
        // folder, so /files/Pictures/a.jpg maps to Pictures/a.jpg inside that folder. The test
        // writes a small JPEG there, doing what a camera app would.
        File photo = new File(wizard.getExternalFilesDir(null), output.getPath().substring("/files/".length()));
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data, since the picture already sits at the output uri.
        shadowOf(wizard).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Host.idle();
        next(wizard);

        trigger(wizard);
        JsonObject alarm = created("1000000000");
        assertNotNull(alarm);
        // The chosen level and sector arrive as one-element id arrays.
        assertEquals("[\"al-2\"]", alarm.get("alarm_levels").toString());
        assertEquals("[\"bs-1\"]", alarm.get("building_sectors").toString());
        assertEquals("Gate 2", alarm.getAsJsonArray("info_items").get(0).getAsJsonObject().getAsJsonArray("answers").get(0).getAsJsonObject().get("answer").getAsString());
        JsonObject file = alarm.getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals(photo.getName(), file.get("filename").getAsString());
        // The bytes the server stored under the alarm id and attachment id must match the file
        // written above.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.state().file(alarm.get("id").getAsString() + "/" + file.get("id").getAsString()));
        // the sync that sent it brings it back
        assertNotNull(EVApplication.mInstance.getDatabaseHelper().getDao(DbAlarm.class).queryBuilder().where().eq("id", alarm.get("id").getAsString()).queryForFirst());
    }

    @Test
    public void pagesFollowTheTypeAnEvacuationNeedsABuildingAndAnInfoTakesAMessage() throws Exception {
        AlarmCreateActivity wizard = openWizard();

        // an evacuation asks for the location and won't go on without a building
        chooseType(wizard, "Evacuation");
        assertEquals(4, wizard.mPagerAdapter.getCount());
        next(wizard);
        // For an evacuation, the page after the type is the location page, recognised by its
        // topPanel.
        assertTrue(wizard.mPagerAdapter.getItem(wizard.mViewPager.getCurrentItem()).getView().findViewById(R.id.topPanel) != null);
        next(wizard);
        // With no building chosen, the forward button stays on index 1 and shows the toast asking
        // for one.
        assertEquals(1, wizard.mViewPager.getCurrentItem());
        assertEquals(wizard.getString(R.string.alarm_create_location_sectors_list_requires), ShadowToast.getTextOfLatestToast());

        // an info: type, message and summary
        wizard.findViewById(R.id.button_bar_back).performClick();
        Host.idle();
        // After the back button returns to the type page, choosing Information leaves three pages.
        chooseType(wizard, "Information");
        assertEquals(3, wizard.mPagerAdapter.getCount());
        next(wizard);
        ((EditText) page(wizard).stream().filter(v -> v.getId() == R.id.message_text).findFirst().get()).setText("Canteen closed today");
        next(wizard);
        trigger(wizard);
        assertEquals("Canteen closed today", created("2000000000").get("message").getAsString());
    }
}
