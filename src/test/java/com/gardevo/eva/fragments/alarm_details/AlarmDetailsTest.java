/*
 * Exercises the alarm details screen, from what it shows to the replies that reach the server.
 * open signs in, runs the requested syncs and builds AlarmDetailsActivity_ for one alarm id, then
 * waits for its content. Most tests act on the screen and then poll the server's state through
 * reply and levels. The helpers dialog and addLevels find and drive dialog fragments, fix feeds
 * GPS positions, and attach pushes a camera or picker result through the upload and the next sync.
 * The fixed screen qualifiers give Screen.hasRoom a known size to check layouts against.
 */
package com.gardevo.eva.fragments.alarm_details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gardevo.eva.activities.AlarmDetailsActivity;
import com.gardevo.eva.activities.AlarmDetailsActivity_;
import com.gardevo.eva.activities.MyAttachmentActivity_;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.Screen;
import com.gardevo.eva.host.SignIn;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.widgets.SectorListCell;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrinix.evalarm.prod.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import standin.server.StandInServer;

/** An alarm's details: what it shows, and the user's replies that reach the server. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AlarmDetailsTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in and opens the alarm's details as the alarm list does. */
    static AlarmDetailsActivity open(String email, String alarmId) throws Exception {
        // Runs the sign-in's syncs before the activity is built, so the alarm is already stored
        // locally.
        SignIn.as("demo", email, "secret");
        Host.runRequestedSyncs();
        // The intent comes from the generated builder with the alarmId extra, as the alarm list
        // creates it. setup drives the activity to resumed.
        AlarmDetailsActivity a = Robolectric.buildActivity(AlarmDetailsActivity_.class,
                AlarmDetailsActivity_.intent(RuntimeEnvironment.getApplication()).alarmId(alarmId).get()).setup().get();
        // the details tab shows its content once the alarm's details are loaded
        assertTrue(Host.waitFor(() -> a.findViewById(R.id.content) != null && a.findViewById(R.id.content).isShown(), 10000));
        return a;
    }

    /**
     * Tab tags are the tab title strings, so the tab is chosen by its localized title.
     */
    static void showTab(AlarmDetailsActivity a, int title) {
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(a.getString(title));
    }

    /**
     * Reply ids join alarm and user ids, such as "alm-3/usr-admin". When no reply exists yet,
     * find's result is passed back unchanged, so waits can poll on it.
     */
    private JsonObject reply(String id) {
        return server.state().find("alarm_replies", id);
    }

    @Test
    public void showsTheAlarmAndSendsReadConfirmationAndParticipation() throws Exception {
        AlarmDetailsActivity a = open("admin@example.com", "alm-3");
        assertTrue(Screen.texts(a).containsAll(List.of("Fire alarm", "Brandmeldung aus Halle A, Lager.", "Level 1", "Halle A, EG")));

        // opening it marks it read; the sync sends that
        Host.runRequestedSyncs();
        // Opening the alarm sets alarm_read, which the sync sends to the server.
        assertTrue(reply("alm-3/usr-admin").get("alarm_read").getAsBoolean());

        // participate: the options dialog, then a long press on "accept"
        a.findViewById(R.id.accept_participate).performClick();
        // The latest dialog is the participation options dialog. Accepting takes a long press on
        // its accept button.
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performLongClick();
        assertTrue(Host.waitFor(() -> Screen.texts(a).contains(a.getString(R.string.alarm_accepted)), 10000));
        // The server stores participate as the string "true".
        assertEquals("true", reply("alm-3/usr-admin").get("participate").getAsString());

        // the receivers tab lists both users' replies, a second user's answer as the server has it
        JsonObject other = new JsonObject();
        // A second user's reply is written straight into the server's state. Its "false" must show
        // as rejected in the receivers tab.
        other.addProperty("id", "alm-3/usr-user");
        other.addProperty("participate", "false");
        server.state().add("alarm_replies", other);
        // Switching tabs makes the receivers tab load the replies, so the wait allows up to 15
        // seconds.
        showTab(a, R.string.alarm_tab_user);
        assertTrue(Host.waitFor(() -> Screen.texts(a).containsAll(List.of("Admin, Anna", "User, Ulf",
                a.getString(R.string.alarm_accepted), a.getString(R.string.alarm_rejected))), 15000));
    }

    /** The fragment's dialog shown under tag (the fragment's own or its parent's manager). */
    static DialogFragment dialog(AlarmDetailsActivity a, String tag) throws InterruptedException {
        // Looks in each added fragment's child manager for the tag, then in the activity's own
        // manager. getChildFragmentManager is only called on added fragments. A match counts only
        // once its view exists, and a later match overwrites an earlier one. The wait's result is
        // ignored, so null comes back after 5 seconds without a match.
        DialogFragment[] found = new DialogFragment[1];
        Host.waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                Fragment d = f.isAdded() ? f.getChildFragmentManager().findFragmentByTag(tag) : null;
                if (d == null) d = a.getSupportFragmentManager().findFragmentByTag(tag);
                if (d != null && d.getView() != null) found[0] = (DialogFragment) d;
            }
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    /** Ticks the levels named in the level dialog and applies it. */
    private static void addLevels(AlarmDetailsActivity a, String... names) throws InterruptedException {
        // Opens the level dialog. Host.idle after the list is found lets its rows be laid out
        // before they are read.
        a.findViewById(R.id.cell_level_edit).performClick();
        ListView list = dialog(a, "level_dialog").getView().findViewById(R.id.list);
        Host.idle();
        // Only rows currently laid out are children of the list, so a name not among them is not
        // ticked.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            if (List.of(names).contains(text.getText().toString())) text.performClick();
        }
        // The dialog is looked up again before its button_bar_search button applies the ticked
        // levels.
        dialog(a, "level_dialog").getView().findViewById(R.id.button_bar_search).performClick();
    }

    @Test
    public void participationWithAnOptionThenOnTheWayAndOnSite() throws Exception {
        // an AM/WIN alarm: a participant's way there is reported through its levels and to the server
        server.state().add("participation_options", JsonParser.parseString("{\"id\": \"po-3\", \"alarm_type\": \"1000000000\","
                + " \"sort_key\": 3, \"name\": {\"de\": \"Komme in 10 Minuten\", \"en\": \"Coming in 10 minutes\"}}").getAsJsonObject());
        AlarmDetailsActivity a = open("admin@example.com", "alm-4");
        a.findViewById(R.id.accept_participate).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        ViewGroup list = options.findViewById(R.id.options_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView option = list.getChildAt(i).findViewById(R.id.name_label);
            if (option.getText().toString().equals("I am coming")) option.performLongClick();
        }
        assertTrue(Host.waitFor(() -> reply("alm-4/usr-admin") != null, 10000));
        assertEquals("po-1", reply("alm-4/usr-admin").get("participation_option").getAsString());
        // The chosen option is shown as the information label, a colon, and the option's name.
        assertTrue(Host.waitFor(() -> Screen.texts(a).contains(a.getString(R.string.information) + ": I am coming"), 5000));
        // answered: the dialog opened again from the answer shows every option, "Decline" and its title
        a.findViewById(R.id.participation_answer).performClick();
        // Lets the dialog that opens from the answer show before it is read.
        Host.idle();
        Dialog again = ShadowDialog.getLatestDialog();
        ViewGroup rows = again.findViewById(R.id.options_list);
        assertEquals(3, rows.getChildCount());
        List<View> shown = new java.util.ArrayList<>(List.of(again.findViewById(R.id.title), again.findViewById(R.id.accept), again.findViewById(R.id.reject)));
        for (int i = 0; i < rows.getChildCount(); i++) shown.add(rows.getChildAt(i).findViewById(R.id.name_label));
        // Every title, button and option label must fit on the configured screen.
        for (View v : shown) assertTrue(Screen.hasRoom(v));
        again.findViewById(R.id.button_bar_close).performClick();

        addLevels(a, "On the way");
        // "On the way" must set on_way_at on the reply and make the alarm's levels exactly al-3.
        assertTrue(Host.waitFor(() -> reply("alm-4/usr-admin").has("on_way_at") && levels("alm-4").equals(List.of("al-3")), 10000));

        addLevels(a, "On site");
        // levels sorts, so adding "On site" must give al-3 then al-4 whatever order the server
        // keeps.
        assertTrue(Host.waitFor(() -> reply("alm-4/usr-admin").has("on_site_at") && levels("alm-4").equals(List.of("al-3", "al-4")), 10000));
        // the next sync brings the alarm's levels back to the screen
        SyncAdapter.forceSync(a, "", "test");
        Host.runRequestedSyncs();
        assertTrue(Host.waitFor(() -> Screen.texts(a).containsAll(List.of("On the way", "On site")), 10000));

        // on site, the user aborts the alarm: done stays covered until the title and the report hold text
        a.findViewById(R.id.action_bar_abort).performClick();
        Host.idle();
        Dialog abort = ShadowDialog.getLatestDialog();
        EditText title = abort.findViewById(R.id.input_title);
        EditText report = abort.findViewById(R.id.input_report);
        // deactivate_done covers the done button. It must hide only once both the title and the
        // report hold text.
        View cover = abort.findViewById(R.id.deactivate_done);
        for (View v : List.of(abort.findViewById(R.id.title), title, report, cover)) assertTrue(Screen.hasRoom(v));
        title.setText("Tor 2");
        // A title alone leaves the cover visible. The report's text hides it.
        assertEquals(View.VISIBLE, cover.getVisibility());
        report.setText("Kein Einsatz");
        assertEquals(View.GONE, cover.getVisibility());
        abort.findViewById(R.id.button_bar_search).performClick();
        // Aborting sets the alarm's current_status to 3 on the server.
        assertTrue(Host.waitFor(() -> server.state().find("alarms", "alm-4").get("current_status").getAsInt() == 3, 10000));
        JsonObject status = server.state().find("alarms", "alm-4").getAsJsonArray("statuses").get(0).getAsJsonObject();
        // The status note joins title, report and user as "title: report (name)".
        assertEquals("Tor 2: Kein Einsatz (Admin Anna)", status.get("note").getAsString());
    }

    /** A position fix from the device's GPS a minute after the last, as the location service asks for them. */
    private static void fix(double latitude, double longitude) {
        // Advances the main looper by 61 seconds first, so each fix arrives more than a minute
        // after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(10f);
        l.setTime(System.currentTimeMillis());
        // Stamps both wall-clock and elapsed-realtime time from the current clocks, with 10 m
        // accuracy.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners registered with the LocationManager.
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    @Test
    public void anInterventionAlarmMovesOnTheWayAndOnSiteWithThePositions() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Fine location permission and an enabled GPS provider let the location service listen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // Adds intervention_service to the location's licensed modules and sets alm-3's status to
        // 2 before sign-in, so the first sync brings both.
        server.state().update(null, "location", l -> l.getAsJsonObject("licenses").getAsJsonArray("modules").add("intervention_service"));
        server.state().update("alarms", "alm-3", x -> x.addProperty("current_status", 2));
        AlarmDetailsActivity a = open("admin@example.com", "alm-3");
        // the service already runs: a fix while no intervention alarm is open stops its listening
        org.robolectric.android.controller.ServiceController<com.gardevo.eva.service.LocationUpdateService> service =
                Robolectric.buildService(com.gardevo.eva.service.LocationUpdateService.class,
                        new Intent(app, com.gardevo.eva.service.LocationUpdateService.class).setAction("START_SERVICE")).create().startCommand(0, 1);
        fix(52.5400, 13.4047);
        // A fix while no intervention alarm is accepted must leave baseLocationStrategy null.
        assertTrue(Host.waitFor(() -> service.get().baseLocationStrategy == null, 10000));
        a.findViewById(R.id.accept_participate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performLongClick();
        assertTrue(Host.waitFor(() -> Screen.texts(a).contains(a.getString(R.string.alarm_accepted)), 10000));
        Host.runRequestedSyncs();
        Intent start = null;
        // Drains the services the app started and keeps the last intent that targets
        // LocationUpdateService.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(com.gardevo.eva.service.LocationUpdateService.class.getName())) start = i;
        }
        assertTrue("location service started", start != null);
        // Delivers that intent to the same service instance with start id 2. The service must keep
        // running.
        service.withIntent(start).startCommand(0, 2);
        assertTrue(!shadowOf(service.get()).isStoppedBySelf());

        // about 2 km north of Halle A, then 1 km on, then 80 m from it
        fix(52.5383, 13.4047);
        // The fix taken before acceptance is not reported: after this one the server holds exactly
        // one coordinate.
        assertTrue(Host.waitFor(() -> server.state().all("user_coordinates").size() == 1, 10000));
        fix(52.5293, 13.4047);
        // The second fix must add al-1 to al-3 on the server.
        assertTrue(Host.waitFor(() -> levels("alm-3").equals(List.of("al-1", "al-3")), 10000));
        // the next sync brings the level to the app
        SyncAdapter.forceSync(a, "", "test");
        Host.runRequestedSyncs();
        // After the forced sync, the third fix must add al-4.
        fix(52.5210, 13.4047);
        assertTrue(Host.waitFor(() -> levels("alm-3").equals(List.of("al-1", "al-3", "al-4")), 10000));
        List<JsonObject> reported = server.state().all("user_coordinates");
        // The reports are read in order. The third one carries the user, the last latitude and
        // action_at.
        assertEquals(3, reported.size());
        JsonObject last = reported.get(2);
        assertEquals("usr-admin", last.get("user").getAsString());
        // Latitudes are compared within 1e-6.
        assertEquals(52.5210, last.getAsJsonObject("coordinates").get("latitude").getAsDouble(), 1e-6);
        assertTrue(last.has("action_at"));
    }

    /**
     * A sorted copy of the alarm's alarm_levels ids, so assertions do not depend on server order.
     * It throws when the alarm or the array is missing.
     */
    private List<String> levels(String alarmId) {
        List<String> out = new java.util.ArrayList<>();
        server.state().find("alarms", alarmId).getAsJsonArray("alarm_levels").forEach(e -> out.add(e.getAsString()));
        java.util.Collections.sort(out);
        return out;
    }

    @Test
    public void stopsTheAlarmAndShowsTheMessageWhenItIsStoppedAlready() throws Exception {
        AlarmDetailsActivity first = open("admin@example.com", "alm-3");
        // the same alarm open a second time, as from its notification
        AlarmDetailsActivity second = Robolectric.buildActivity(AlarmDetailsActivity_.class, first.getIntent()).setup().get();
        Host.waitFor(() -> second.findViewById(R.id.content) != null && second.findViewById(R.id.content).isShown(), 10000);

        for (AlarmDetailsActivity a : List.of(first, second)) {
            // The right action-bar button opens the input_note dialog. The same steps run for both
            // activities.
            a.findViewById(R.id.action_bar_menu_right).performClick();
            DialogFragment note = dialog(a, "input_note");
            ((EditText) note.getView().findViewById(R.id.editor)).setText("Fehlalarm");
            note.getView().findViewById(R.id.done).performClick();
            // the first stops it on the server, the second is answered that it is stopped already
            assertTrue(Host.waitFor(() -> a == first ? server.state().find("alarms", "alm-3").get("current_status").getAsInt() == 4
                    : ShadowToast.getTextOfLatestToast() != null, 10000));
        }
        JsonObject alarm = server.state().find("alarms", "alm-3");
        assertEquals(4, alarm.get("current_status").getAsInt());
        // A single status entry proves the second stop added nothing on the server.
        assertEquals(1, alarm.getAsJsonArray("statuses").size());
        assertEquals("Fehlalarm", alarm.getAsJsonArray("statuses").get(0).getAsJsonObject().get("note").getAsString());
        // The toast text must be the not_available_witout_internet string.
        assertEquals(second.getString(R.string.not_available_witout_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRoomFoundBySearchInTheLocationDialogIsAddedToTheAlarm() throws Exception {
        AlarmDetailsActivity a = open("admin@example.com", "alm-3");
        a.findViewById(R.id.cell_location_edit).performClick();
        View dialog = dialog(a, "location_dialog").getView();
        // This button opens the search field inside the location dialog.
        dialog.findViewById(R.id.button_bar_search).performClick();
        EditText search = dialog.findViewById(R.id.search_text);
        search.setText("Kantine");
        // "Kantine" matches nothing, so the no-result view shows.
        assertTrue(Host.waitFor(() -> dialog.findViewById(R.id.list_no_result).isShown(), 10000));
        // part of a room's name lists the room with its type
        search.setText("Lag");
        ViewGroup results = dialog.findViewById(R.id.search_list_result);
        SectorListCell[] room = new SectorListCell[1];
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; i < results.getChildCount(); i++) {
                SectorListCell cell = (SectorListCell) results.getChildAt(i);
                // The room's name "Lager" is in the cell's subtitle, and the room type title is in
                // its name.
                if (cell.subtitle.getText().toString().equals("Lager") && cell.name.getText().toString().equals(a.getString(R.string.sector_title_room))) room[0] = cell;
            }
            return room[0] != null;
        }, 10000));
        assertTrue(Screen.hasRoom(room[0].subtitle));
        room[0].performClick();
        dialog.findViewById(R.id.apply).performClick();
        // Applying must add "rs-1" to the alarm's room_sectors on the server.
        assertTrue(Host.waitFor(() -> server.state().find("alarms", "alm-3").getAsJsonArray("room_sectors").toString().contains("rs-1"), 10000));
    }

    /**
     * Adds a file through the details' "+" with the dialog's choice kind: the camera's picture or
     * the picked file (name) holds bytes; returns the attachment's cell once the sync lists it.
     */
    private static View attach(AlarmDetailsActivity a, int kind, String name, byte[] bytes) throws Exception {
        // The "+" opens a dialog. Each Host.idle lets the next dialog or activity request appear
        // before it is used.
        a.findViewById(R.id.cell_attach_add).performClick();
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        Host.idle();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // the camera writes the picture where the app asked; the picker hands back the file chosen
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera case maps the URI path onto the external files dir: "/files/a.jpg" becomes
        // that dir's "a.jpg". The picker case writes to the cache dir under name.
        File file = output != null ? new File(a.getExternalFilesDir(null), output.getPath().substring("/files/".length()))
                : new File(a.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        // The camera result carries no data. The picker result carries the file's URI.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, output != null ? null : new Intent().setData(Uri.fromFile(file)));
        // the upload is done, the sync 3 s later brings the attachment to the list
        assertTrue(Host.waitFor(() -> a.findViewById(R.id.attachment_upload).getVisibility() != View.VISIBLE, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.runRequestedSyncs();
        ViewGroup list = a.findViewById(R.id.cell_attachment_list);
        View[] cell = new View[1];
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView value = list.getChildAt(i).findViewById(R.id.cell_attach_value);
                // the cell shortens long names to their first 25 letters
                if (value != null && value.getText().toString().startsWith(file.getName().substring(0, Math.min(25, file.getName().length())))) cell[0] = value;
            }
            return cell[0] != null;
        }, 10000));
        // Returns the name text view. Callers click it to open the attachment.
        return cell[0];
    }

    @Test
    public void opensAnAttachedPhotoInTheViewerAndATextFileThroughTheDownload() throws Exception {
        AlarmDetailsActivity a = open("admin@example.com", "alm-3");
        // the device has a camera app and the user allows the camera and the picker
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so the photo choice finds one.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40×30 bitmap compressed as JPEG at quality 90. The same bytes must come back from the
        // server.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        attach(a, R.id.llPhotoAttachment, null, jpeg.toByteArray()).performClick();
        // Clicking the photo starts MyAttachmentActivity_, which is built from that intent.
        MyAttachmentActivity_ viewer = Robolectric.buildActivity(MyAttachmentActivity_.class, shadowOf(a).getNextStartedActivity()).setup().get();
        WebView web = viewer.findViewById(R.id.web_view);
        assertTrue(Host.waitFor(web::isShown, 10000));
        // the page it loads, with the user's session, is the photo
        String url = shadowOf(web).getLastLoadedUrl();
        // Repeats the web view's last request with its extra headers, so the download carries the
        // user's session. Type and bytes must equal the upload.
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).headers(okhttp3.Headers.of(shadowOf(web).getLastAdditionalHttpHeaders())).build();
        try (okhttp3.Response photo = new okhttp3.OkHttpClient().newCall(request).execute()) {
            assertEquals("image/jpeg", photo.header("Content-Type"));
            assertArrayEquals(jpeg.toByteArray(), photo.body().bytes());
        }

        // a text file is downloaded and handed to the app that shows text
        attach(a, R.id.llFileAttachment, "notes.txt", "Tor 2 offen".getBytes()).performClick();
        Intent[] view = new Intent[1];
        assertTrue(Host.waitFor(() -> {
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) view[0] = next;
            return view[0] != null;
        }, 10000));
        // The text file is handed to another app as text/plain. Its URI path is mapped onto the
        // external files dir as in attach.
        assertEquals("text/plain", view[0].getType());
        File downloaded = new File(a.getExternalFilesDir(null), view[0].getData().getPath().substring("/files/".length()));
        assertEquals("Tor 2 offen", Files.readString(downloaded.toPath()));

        // a PDF opens in the viewer, which shows its progress while the file loads
        byte[] pdf;
        // The PDF is read from the server class's resources, so the upload holds real PDF bytes.
        try (java.io.InputStream in = standin.server.StandInServer.class.getResourceAsStream("/files/documents/doc-1/de.pdf")) {
            pdf = in.readAllBytes();
        }
        attach(a, R.id.llFileAttachment, "plan.pdf", pdf).performClick();
        MyAttachmentActivity_ reader = Robolectric.buildActivity(MyAttachmentActivity_.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Right after setup the progress view shows. pdf_view appears only once the file has
        // loaded.
        assertTrue(reader.findViewById(R.id.load_progress).isShown());
        assertTrue(Host.waitFor(() -> reader.findViewById(R.id.pdf_view).isShown(), 10000));
        // The loaded document must have at least one page.
        assertTrue(reader.m_doc.GetPageCount() > 0);
    }
}
