/*
 * Checks per role what the Portal builds from the stored user: the signed login URL it loads
 * first, and the bottom bar's items with the page or screen each opens. Also covers the error when
 * nobody is signed in, the push topics chosen from the Settings switches, and the contact screen's
 * links.
 */
package com.fenrozo.vsa.schoolapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.Switch;
import android.widget.TextView;

import com.fenrozo.vsa.schoolapp.contactus.ContactUsActivity;
import com.fenrozo.vsa.schoolapp.stubs.Phone;
import com.fenrozo.vsa.schoolapp.stubs.PortalServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PortalTest extends PortalTestBase {
    @Test
    public void eachRoleGetsItsBarAndTheSignedPortalLogin() throws Exception {
        // Item ids per role: 1, 7 and 8 are shared, and the middle ones differ.
        Map<String, List<Integer>> bars = Map.of("staff", List.of(1, 5, 6, 7, 8),
                "student", List.of(1, 2, 3, 7, 8), "parent", List.of(1, 4, 3, 7, 8));
        // These items load a fixed portal page. Item 1 goes back to the login URL, and 7 and 8
        // start ContactUs and Settings.
        Map<Integer, String> pages = Map.of(2, "/myportal/student/student_timetable.php",
                3, "/myportal/student/student_searching.php", 4, "/myportal/student/student_bookings.php",
                5, "/myportal/staff/classes/view/my_classes", 6, "/myportal/staff/staff_searching_v21.php");
        for (String role : bars.keySet()) {
            PortalViewActivity portal = open(role).get();
            Uri login = Uri.parse(shadowOf(webView(portal)).getLastLoadedUrl());
            assertEquals("/api/fenrozo/proxy_login_fenrozo_v2.php", login.getPath());
            assertEquals("ann@school.example", login.getQueryParameter("s"));
            assertEquals("1.0.0", login.getQueryParameter("v"));
            // Staff send no sid parameter and sign with an empty id; students and parents send the
            // stored child id 1234.
            String sid = role.equals("staff") ? "" : "1234";
            assertEquals(role.equals("staff") ? null : sid, login.getQueryParameter("sid"));
            String signed = "SALT_PLACEHOLDER" + login.getQueryParameter("t") + "ann@school.example" + sid;
            assertEquals(PortalServer.md5(signed), login.getQueryParameter("e"));

            BottomNavigationView navBar = portal.findViewById(R.id.navBar);
            Menu menu = navBar.getMenu();
            List<Integer> items = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i).getItemId());
            // The role is the failure message, naming which bar differed.
            assertEquals(role, bars.get(role), items);
            for (int item : items) {
                navBar.setSelectedItemId(item);
                String url = shadowOf(webView(portal)).getLastLoadedUrl();
                if (pages.containsKey(item)) assertEquals(PORTAL + pages.get(item), url);
                if (item == 1) assertEquals(login.getPath(), Uri.parse(url).getPath());
            }
            assertEquals(SettingsActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
            assertEquals(ContactUsActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void notSignedInShowsTheLoginErrorAndOkCloses() throws Exception {
        // Without open(), nothing is stored, so the login error shows as soon as the Portal is
        // created.
        PortalViewActivity portal = Robolectric.buildActivity(PortalViewActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(portal.getString(R.string.error_login), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.waitFor(portal::isFinishing));
    }

    @Test
    public void settingsSwitchesAreStoredAndDecideThePushTopics() {
        PortalViewActivity portal = open("student").get();
        // With both switches off by default, only vsaschool is subscribed and the two stage topics
        // are dropped.
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").stream().map(log -> log.msg).toList().containsAll(List.of(
                "subscribeToTopic vsaschool", "unsubscribeFromTopic vsaprimary", "unsubscribeFromTopic vsasecondary")));
        ((BottomNavigationView) portal.findViewById(R.id.navBar)).setSelectedItemId(8);
        Intent settings = shadowOf(portal).getNextStartedActivityForResult().intent;
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((Switch) screen.findViewById(R.id.primary)).setChecked(true);
        assertTrue(prefers().getBoolean("IP", false));
        assertFalse(prefers().getBoolean("IS", false));

        ShadowLog.clear();
        // A fresh Portal reads IP as true and now subscribes vsaprimary.
        Robolectric.buildActivity(PortalViewActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").stream().map(log -> log.msg).toList().containsAll(List.of(
                "subscribeToTopic vsaschool", "subscribeToTopic vsaprimary", "unsubscribeFromTopic vsasecondary")));
    }

    @Test
    public void contactUsShowsTheSchoolsDetailsWithLinks() {
        TextView details = Robolectric.buildActivity(ContactUsActivity.class).setup().get().findViewById(R.id.details);
        assertTrue(details.getText().toString().contains("office@school.example"));
        // The details text carries two link spans.
        assertEquals(2, details.getUrls().length);
    }
}
