/*
 * Runs LoginActivity under Robolectric with the preferences of PortalTestBase and follows each
 * started intent into the next activity by hand. It checks what sign-in stores, when the Portal
 * opens, and how a log-out started in Settings travels back to an empty form.
 */
package com.fenrozo.vsa.schoolapp;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.fenrozo.vsa.schoolapp.stubs.Phone;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends PortalTestBase {
    @Test
    public void signInStoresTheUserAndOpensThePortal() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Nothing is stored yet, so creating the activity opens no Portal until the form is
        // submitted.
        assertNull(shadowOf(login).getNextStartedActivity());
        Phone.signIn(login, "bob@school.example", R.id.parent, "77");
        assertEquals("bob@school.example", prefers().getString("user_email", null));
        assertEquals("parent", prefers().getString("user_type", null));
        assertEquals("77", prefers().getString("child1_id", null));
        Intent portal = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(PortalViewActivity.class.getName(), portal.getComponent().getClassName());
        PortalViewActivity opened = Robolectric.buildActivity(PortalViewActivity.class, portal).setup().get();
        // The Portal built from that intent loads a login URL whose s parameter is the stored
        // e-mail.
        assertEquals("bob@school.example", Uri.parse(shadowOf(webView(opened)).getLastLoadedUrl()).getQueryParameter("s"));
    }

    @Test
    public void anEmptyEmailIsRefusedAndNothingStored() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A single space trims to empty, so the chosen role and id never reach the preferences.
        Phone.signIn(login, " ", R.id.staff, "");
        assertEquals(login.getString(R.string.error_email), ShadowToast.getTextOfLatestToast());
        assertTrue(prefers().getAll().isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signedInAlreadyOpensThePortalAtOnce() {
        // Preferences written before the activity exists make onCreate start the Portal with no
        // click.
        signIn("ann@school.example", "staff", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(PortalViewActivity.class.getName(),
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void logOutFromSettingsBringsBackAnEmptySignIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Phone.signIn(login, "bob@school.example", R.id.student, "77");
        ShadowActivity.IntentForResult toPortal = shadowOf(login).getNextStartedActivityForResult();
        PortalViewActivity portal = Robolectric.buildActivity(PortalViewActivity.class, toPortal.intent).setup().get();
        ((BottomNavigationView) portal.findViewById(R.id.navBar)).setSelectedItemId(8);
        ShadowActivity.IntentForResult toSettings = shadowOf(portal).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings.intent).setup().get();
        settings.findViewById(R.id.logout).performClick();
        assertTrue(settings.isFinishing());

        // Activities built separately do not deliver results to each other here, so each result
        // code is handed back with receiveResult. Settings' 1 makes the Portal empty the
        // preferences and finish.
        shadowOf(portal).receiveResult(toSettings.intent, shadowOf(settings).getResultCode(), null);
        assertTrue(portal.isFinishing());
        assertTrue(prefers().getAll().isEmpty());
        // The Portal's own result then reaches the login screen, which clears both fields.
        shadowOf(login).receiveResult(toPortal.intent, shadowOf(portal).getResultCode(), null);
        assertEquals("", ((EditText) login.findViewById(R.id.email)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.studentId)).getText().toString());
    }
}
