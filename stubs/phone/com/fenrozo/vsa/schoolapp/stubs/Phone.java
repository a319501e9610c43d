// Plays the phone for the README's start command, in Robolectric: starts the stand-in servers, launches the
// launcher as a phone would, signs in with -Demail, -Drole and -Did when given, and prints each screen.
// Its name keeps it out of surefire's test patterns: it runs only when named (-Dtest=Phone).
package com.fenrozo.vsa.schoolapp.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenrozo.vsa.schoolapp.LoginActivity;
import com.fenrozo.vsa.schoolapp.PortalViewActivity;
import com.fenrozo.vsa.schoolapp.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static Path files, settings;

    // The servers the app talks to, and the shared storage of a phone, with its Downloads folder
    public static void setUp() throws Exception {
        if (files == null) {
            files = Files.createTempDirectory("portal-files");
            settings = files.resolveSibling(files.getFileName() + ".properties");
        }
        Files.copy(Paths.get("stubs/portal.properties"), settings, StandardCopyOption.REPLACE_EXISTING);
        PortalServer.start(files, settings);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads.mkdirs();
    }

    // Runs the main thread until the condition holds, for what the app does in the background
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Robolectric's main looper runs only when idled, unlike a phone's, which runs by itself;
        // so each round idles it and then sleeps, for at most 200 rounds of 25 ms, about five
        // seconds, before giving up with false.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    // Fills the sign-in screen and presses sign-in, as a user would
    public static void signIn(Activity login, String email, int role, String studentId) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((RadioButton) login.findViewById(role)).setChecked(true);
        ((EditText) login.findViewById(R.id.studentId)).setText(studentId);
        login.findViewById(R.id.signIn).performClick();
    }

    @Test
    public void start() throws Exception {
        setUp();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        show(login);
        String email = System.getProperty("email");
        if (email == null) return;
        String role = System.getProperty("role", "student");
        signIn(login, email, role.equals("staff") ? R.id.staff : role.equals("parent") ? R.id.parent : R.id.student,
                System.getProperty("id", ""));
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            show(login);
            return;
        }
        Activity portal = Robolectric.buildActivity(PortalViewActivity.class, next).setup().get();
        waitFor(() -> false); // let the session refresh and the update check answer
        show(portal);
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("PortalViewActivity")) {
            if (log.msg.startsWith("Response: ") || log.msg.contains("failed")) System.out.println("server: " + log.msg);
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        show(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("message: " + ShadowToast.getTextOfLatestToast());
        }
        if (activity.isFinishing()) {
            System.out.println("(closed)");
        }
    }

    private static void show(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println("web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof BottomNavigationView) {
            StringBuilder items = new StringBuilder("bottom bar:");
            for (int i = 0; i < ((BottomNavigationView) view).getMenu().size(); i++) {
                MenuItem item = ((BottomNavigationView) view).getMenu().getItem(i);
                items.append(' ').append(view.getResources().getResourceEntryName(
                        shadowOf(item.getIcon()).getCreatedFromResId()));
            }
            System.out.println(items);
            return;
        } else if (view instanceof EditText) {
            System.out.println("field " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            boolean checkable = view instanceof CompoundButton;
            System.out.println((checkable ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "")
                    + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
        }
    }
}
