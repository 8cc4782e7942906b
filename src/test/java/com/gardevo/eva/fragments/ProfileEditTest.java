/*
 * Checks that a phone number the server refuses keeps the profile form open. ComposeTree.install
 * runs in setup before any screen is built, and the form is driven through ComposeTree's
 * text-based typing and clicking. The test then checks three things: the server's error dialog,
 * the unchanged phone on the server, and the typed text still on screen.
 */
package com.gardevo.eva.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardevo.eva.activities.MenuActivity;
import com.gardevo.eva.fragments.menu.ComposeTree;
import com.gardevo.eva.fragments.menu.SideMenu;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.telrinix.evalarm.prod.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class ProfileEditTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        ComposeTree.install();
        server = Host.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aPhoneNumberTheServerRefusesKeepsTheFormOpenWithTheError() throws Exception {
        MenuActivity menu = SideMenu.open(SideMenu.home("user@example.com"), "Profile").get();
        // This action-bar button opens the form that the next line types into.
        menu.mActionBarMenuLeftRight.performClick();
        ComposeTree.type(menu.getString(R.string.login_guest_phone_hint), "call me");
        ComposeTree.click(menu.getString(R.string.done));

        assertTrue(Host.waitFor(() -> SideMenu.dialogShows(menu.getString(R.string.error_server_unavailable)), 10000));
        // The refused number is never stored, so the server keeps the user's earlier phone.
        assertEquals("+49 30 1234561", server.state().find("users", "usr-user").get("phone").getAsString());
        // Compose texts join a field's hint and its value with a space, so this finds the phone
        // field still holding "call me".
        assertTrue(ComposeTree.texts().contains(menu.getString(R.string.login_guest_phone_hint) + " call me"));
    }
}
