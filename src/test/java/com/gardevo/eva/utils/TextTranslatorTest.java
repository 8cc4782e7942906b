/*
 * Opens an alarm's details as the admin and checks the translate button of each answer cell. The
 * server location gets the machine_translation module and setting, and alarm alm-3 gets one info
 * item with four answers: German, English, French and a bare number. The test checks the phone
 * layout first. It then checks that the German answer translates and reverts, that English and the
 * number get no button, and that the refused French pair shows the service's message in a toast
 * and hides its button. LanguageIdModule is installed as a shadow through @Config.
 */
package com.gardevo.eva.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.gardevo.eva.activities.AlarmDetailsActivity;
import com.gardevo.eva.activities.AlarmDetailsActivity_;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.LanguageIdModule;
import com.gardevo.eva.host.Screen;
import com.gardevo.eva.host.SignIn;
import com.gardevo.eva.widgets.InfoItemCell;
import com.google.gson.JsonParser;
import com.telrinix.evalarm.prod.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** Answers on an alarm translated into the device language through the translation service. */
@RunWith(AppTestRunner.class)
@Config(shadows = LanguageIdModule.class, qualifiers = "w411dp-h891dp-xxhdpi")
public class TextTranslatorTest {

    /**
     * Collects every InfoItemCell depth-first, whether visible or not.
     */
    private static void cells(View v, List<InfoItemCell> out) {
        if (v instanceof InfoItemCell) out.add((InfoItemCell) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cells(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Matches on originalAnswer, so a cell is still found after its text is translated; get throws
     * when no cell has that answer.
     */
    private static InfoItemCell cell(List<InfoItemCell> cells, String answer) {
        return cells.stream().filter(c -> answer.equals(c.originalAnswer)).findFirst().get();
    }

    @Test
    public void anAnswerInAnotherLanguageIsTranslatedAndRevertedOthersAreNot() throws Exception {
        StandInServer server = Host.startServer();
        try {
            server.state().update(null, "location", l -> {
                l.getAsJsonObject("licenses").getAsJsonArray("modules").add("machine_translation");
                l.getAsJsonObject("settings").addProperty("machine_translation", true);
            });
            server.state().update("alarms", "alm-3", a -> a.add("info_items", JsonParser.parseString("[{\"id\":\"ii-1\",\"answers\":["
                    + "{\"user_id\":\"usr-user\",\"answer\":\"Feuer im Keller\",\"timestamp\":1767225600},"
                    + "{\"user_id\":\"usr-admin\",\"answer\":\"Yes, in the hall\",\"timestamp\":1767225700},"
                    + "{\"user_id\":\"usr-user\",\"answer\":\"Oui, dans la halle\",\"timestamp\":1767225800},"
                    + "{\"user_id\":\"usr-user\",\"answer\":\"42\",\"timestamp\":1767225900}]}]")));
            SignIn.as("demo", "admin@example.com", "secret");
            // The sync downloads alm-3 with the added answers before its screen opens.
            Host.runRequestedSyncs();
            AlarmDetailsActivity a = Robolectric.buildActivity(AlarmDetailsActivity_.class,
                    AlarmDetailsActivity_.intent(RuntimeEnvironment.getApplication()).alarmId("alm-3").get()).setup().get();
            List<InfoItemCell> cells = new ArrayList<>();
            // Cells are collected afresh on each poll; the wait ends once all four exist and the
            // German one shows its button.
            assertTrue(Host.waitFor(() -> {
                cells.clear();
                cells(a.getWindow().getDecorView(), cells);
                return cells.size() == 4 && cell(cells, "Feuer im Keller").translateButton.getVisibility() == View.VISIBLE;
            }, 10000));
            InfoItemCell german = cell(cells, "Feuer im Keller");
            // a phone's screen shows each answer in the full width, under the question
            View question = ((View) german.getParent().getParent()).findViewById(R.id.question);
            int[] top = new int[2];
            question.getLocationInWindow(top);
            for (InfoItemCell c : cells) {
                int[] at = new int[2];
                c.getLocationInWindow(at);
                // Each cell must start at or below the question's bottom edge and match its width,
                // on the w411dp phone screen set in @Config.
                assertTrue(at[1] >= top[1] + question.getHeight() && c.getWidth() == question.getWidth());
                for (View v : List.of(question, c.answer, c.dateInitiator, c.userName)) assertTrue(Screen.hasRoom(v));
            }
            assertTrue(Screen.hasRoom(german.translateButton));

            german.translateButton.performClick();
            String revert = a.getString(R.string.translate_revert);
            // The translated text and the revert label must both appear.
            assertTrue(Host.waitFor(() -> german.answer.getText().toString().equals("Fire in the basement")
                    && revert.equals(german.translateButton.getText().toString()), 10000));
            german.translateButton.performClick();
            // The second click restores the original text at once, with no wait.
            assertEquals("Feuer im Keller", german.answer.getText().toString());

            // the device's language needs no translation; nothing identified: no button either
            assertEquals(View.GONE, cell(cells, "Yes, in the hall").translateButton.getVisibility());
            assertEquals(View.GONE, cell(cells, "42").translateButton.getVisibility());

            // a pair the service refuses: its message is shown and the button goes away
            InfoItemCell french = cell(cells, "Oui, dans la halle");
            french.translateButton.performClick();
            // the button and the message are posted apart from the answer's thread: wait for both
            assertTrue(Host.waitFor(() -> french.translateButton.getVisibility() == View.INVISIBLE
                    && ShadowToast.getTextOfLatestToast() != null, 10000));
            assertEquals("The language pair fr-en is not supported.", ShadowToast.getTextOfLatestToast());
            // A refused translation leaves the original text in place.
            assertEquals("Oui, dans la halle", french.answer.getText().toString());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
