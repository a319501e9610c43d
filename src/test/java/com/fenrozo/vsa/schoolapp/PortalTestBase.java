/*
 * Before each test Phone.setUp runs and FileProvider's root cache is emptied; after each, the
 * Portal's log is polled until its background requests have answered. The static helpers sign a
 * user in through the preferences, open the Portal, hand URLs to its WebViewClient, detect the PDF
 * overlay and register handler apps.
 */
package com.fenrozo.vsa.schoolapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fenrozo.vsa.schoolapp.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

// The phone for the tests: the stand-in servers running, and the Portal as the app opens it
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {
    static final String PORTAL = "https://portal.school.example";

    @Before
    public void startPhone() throws Exception {
        Phone.setUp();
        // Robolectric gives each test new storage folders, while FileProvider keeps the roots it found first
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    // The Portal's session refresh and update check answer in the background: let them answer within their
    // own test, not in the next one's phone
    @After
    public void letRequestsAnswer() throws Exception {
        // The wait ends once every logged GET has a response, a failure or a failed version check,
        // e.g. three requests against two responses and one failure. The short sleep and idle then
        // run callbacks posted by those answers.
        Phone.waitFor(() -> count("Request: GET ") <= count("Response: ") + count("Request failed: ") + count("Version check failed"));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long count(String prefix) {
        return ShadowLog.getLogsForTag("PortalViewActivity").stream().filter(log -> log.msg.startsWith(prefix)).count();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // The preferences the app keeps the user in
    static SharedPreferences prefers() {
        return app().getSharedPreferences("vsaprefer", Context.MODE_PRIVATE);
    }

    /**
     * Writes the same three keys LoginActivity writes, so the Portal sees a normal sign-in.
     */
    static void signIn(String email, String role, String studentId) {
        prefers().edit()
                .putString("user_email", email).putString("user_type", role).putString("child1_id", studentId).apply();
    }

    static ActivityController<PortalViewActivity> open(String role) {
        // Every role gets the same e-mail and child id 1234; staff logins leave the id out.
        signIn("ann@school.example", role, "1234");
        return Robolectric.buildActivity(PortalViewActivity.class).setup();
    }

    static WebView webView(PortalViewActivity portal) {
        return portal.findViewById(R.id.webview);
    }

    // A navigation of the WebView to url, as the WebView hands it to the Portal's client
    static boolean route(PortalViewActivity portal, String url) {
        // A main-frame GET with a user gesture and no headers, like a tapped link.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // True when the Portal handles the URL itself, false when the WebView may load it.
        return shadowOf(webView(portal)).getWebViewClient().shouldOverrideUrlLoading(webView(portal), request);
    }

    static boolean loadingShown(PortalViewActivity portal) {
        ViewGroup content = portal.findViewById(android.R.id.content);
        // The overlay is the newest child of the content view: a LinearLayout whose second child
        // reads Loading PDF.... Any other last view counts as not shown.
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof LinearLayout && ((LinearLayout) last).getChildAt(1) instanceof TextView
                && ((TextView) ((LinearLayout) last).getChildAt(1)).getText().toString().equals("Loading PDF...");
    }

    static boolean logged(String text) {
        // Unlike count, matches the text anywhere in a message under the Portal's log tag.
        return ShadowLog.getLogsForTag("PortalViewActivity").stream().anyMatch(log -> log.msg.contains(text));
    }

    // An app on the phone that handles the action, for the scheme and type when given
    static void installApp(String action, String scheme, String type) throws Exception {
        // The class name comes from the action's hash, so each action gets one activity, and
        // installing it again only adds a filter.
        ComponentName app = new ComponentName("org.example.handler", "org.example.handler." + action.hashCode());
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // An implicit start only resolves to filters with DEFAULT, and BROWSABLE lets intents that
        // carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        // A null scheme or type adds no data rule, as for the camera capture app.
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        packages.addIntentFilterForActivity(app, filter);
    }
}
