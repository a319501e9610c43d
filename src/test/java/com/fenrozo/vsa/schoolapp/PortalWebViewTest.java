/*
 * Drives the Portal's WebView hooks directly: URLs go through its WebViewClient, file choosers
 * through its WebChromeClient, downloads through its DownloadListener, and calls through the
 * AndroidPdfBridge JavaScript interface. Back presses and resume are covered too. Results of
 * started activities are handed back with receiveResult and download completion arrives by
 * broadcast, so each step's effect is read from the shadows right after it.
 */
package com.fenrozo.vsa.schoolapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fenrozo.vsa.schoolapp.stubs.Phone;
import com.rajat.pdfviewer.PdfViewerActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PortalWebViewTest extends PortalTestBase {
    /**
     * The state a log-out leaves: finishing with result 1, which LoginActivity turns into an empty
     * form, and nothing left in the preferences.
     */
    private static boolean signedOut(PortalViewActivity portal) {
        return portal.isFinishing() && shadowOf(portal).getResultCode() == 1
                && prefers().getAll().isEmpty();
    }

    @Test
    public void logoutLinkAsksFirstAndTheAccountChooserSignsOutAtOnce() throws Exception {
        PortalViewActivity portal = open("student").get();
        // The logout link is taken over and only asks; the Portal keeps running until the positive
        // button is pressed.
        assertTrue(route(portal, PORTAL + "/login/logout.php"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(portal.getString(R.string.logout_msg), shadowOf(confirm).getMessage());
        assertFalse(portal.isFinishing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.waitFor(() -> signedOut(portal)));

        ShadowAlertDialog.reset();
        PortalViewActivity sso = open("parent").get();
        // The account chooser link signs out without a dialog and before route returns.
        route(sso, PORTAL + "/login/ssoNewPortal.php?google_hd=school.example&show=account_chooser");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(signedOut(sso));
    }

    @Test
    public void outsideLinksLeaveTheWebViewAndPortalPagesStay() throws Exception {
        PortalViewActivity portal = open("staff").get();
        String[][] outside = {
                {"https://play.google.com/store/apps/details?id=com.fenrozo.vsa.app", "market://details?id=com.fenrozo.vsa.app"},
                {"https://proc.school.example/form", null}, {"https://zoom.school.example/j/1", null},
                {"https://managebac.school.example/student", null}, {"https://news.example/story", null},
                {"intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fscanner.example;end", "https://scanner.example"},
                {"intent://news.example/#Intent;scheme=https;S.browser_fallback_url=https%3A%2F%2Fnews.example%2Fstory;end", "https://news.example/story"}};
        for (String[] link : outside) {
            assertTrue(link[0], route(portal, link[0]));
            Intent opened = shadowOf(portal).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1] != null ? link[1] : link[0], opened.getDataString());
        }
        installApp(Intent.ACTION_VIEW, "zxing", null);
        assertTrue(route(portal, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fscanner.example;end"));
        assertEquals("zxing://scan/", shadowOf(portal).getNextStartedActivity().getDataString());
        // A fallback on the portal host is loaded in the WebView, not handed to another app.
        assertTrue(route(portal, "intent://portal.school.example/#Intent;scheme=https;S.browser_fallback_url=https%3A%2F%2Fportal.school.example%2Fnews;end"));
        assertEquals(PORTAL + "/news", shadowOf(webView(portal)).getLastLoadedUrl());

        // The two payment gateway pages and portal pages return false, so the WebView loads them
        // and no activity starts.
        for (String stay : List.of("https://migs.mastercard.com.au/pay", "https://ap-gateway.mastercard.com/pay", PORTAL + "/myportal/index.php")) {
            assertFalse(stay, route(portal, stay));
        }
        assertNull(shadowOf(portal).getNextStartedActivity());
    }

    @Test
    public void uploadAndAbsencePagesAskForTheMissingPermissions() {
        PortalViewActivity portal = open("staff").get();
        // The upload page still loads, while camera and storage permissions are asked for.
        assertFalse(route(portal, PORTAL + "/myportal/staff/upload/index.php"));
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(portal).getLastRequestedPermission().requestedPermissions));

        // Once both are granted, the absence page finds nothing to ask for.
        shadowOf(portal).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PortalViewActivity granted = open("student").get();
        route(granted, PORTAL + "/myportal/student/student_absence_notification.php");
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    /**
     * Only the mode and accept types vary between calls; the other answers are null or false.
     */
    private static WebChromeClient.FileChooserParams chooser(int mode, String... acceptTypes) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return acceptTypes; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserOffersTheAcceptedTypesAndTheCameraAndHandsBackTheChoice() throws Exception {
        // Camera permission and an image capture app put a camera intent first among
        // EXTRA_INITIAL_INTENTS.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        installApp(MediaStore.ACTION_IMAGE_CAPTURE, null, null);
        PortalViewActivity portal = open("student").get();
        WebView webView = webView(portal);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A one-element array lets the callback lambda record what the page receives; null means
        // the chooser was cancelled.
        Uri[][] handedBack = new Uri[1][];
        ValueCallback<Uri[]> page = files -> handedBack[0] = files;

        assertTrue(chrome.onShowFileChooser(webView, page, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".pdf", "image/png")));
        ShadowActivity.IntentForResult chosen = shadowOf(portal).getNextStartedActivityForResult();
        Intent content = chosen.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", content.getType());
        assertArrayEquals(new String[]{"application/pdf", "image/png"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent camera = (Intent) chosen.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to a FileProvider URI of the app.
        assertEquals("com.fenrozo.vsa.schoolapp.provider", photo.getAuthority());
        ClipData several = ClipData.newRawUri("", Uri.parse("content://docs/1"));
        several.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        Intent multiple = new Intent();
        multiple.setClipData(several);
        // Several picks arrive as ClipData and reach the page in their order.
        shadowOf(portal).receiveResult(chosen.intent, Activity.RESULT_OK, multiple);
        assertEquals(List.of(Uri.parse("content://docs/1"), Uri.parse("content://docs/2")), Arrays.asList(handedBack[0]));

        chrome.onShowFileChooser(webView, page, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/png"));
        chosen = shadowOf(portal).getNextStartedActivityForResult();
        assertEquals("image/png", ((Intent) chosen.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A single pick arrives as the result's data URI.
        shadowOf(portal).receiveResult(chosen.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/3")));
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/3")}, handedBack[0]);

        // With no accept types and no data in the result, the page gets the photo file the camera
        // intent named in PhotoPath.
        chrome.onShowFileChooser(webView, page, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        chosen = shadowOf(portal).getNextStartedActivityForResult();
        String photoPath = ((Intent) chosen.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getStringExtra("PhotoPath");
        shadowOf(portal).receiveResult(chosen.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.parse(photoPath)}, handedBack[0]);

        chrome.onShowFileChooser(webView, page, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        // A cancelled chooser still answers the page, with null.
        shadowOf(portal).receiveResult(shadowOf(portal).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(handedBack[0]);
    }

    @Test
    public void imageDownloadIsQueuedWithTheSessionAndShownWhenComplete() {
        PortalViewActivity portal = open("parent").get();
        CookieManager.getInstance().setCookie(PORTAL, "session=abc");
        // An image goes to DownloadManager with the WebView's cookie and the listener's user agent
        // as request headers.
        shadowOf(webView(portal)).getDownloadListener().onDownloadStart(PORTAL + "/photos/class.png", "UA", null, "image/png", 10);
        DownloadManager downloads = (DownloadManager) portal.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        // The queued row's local URI is the file the completion later shows.
        String file = queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        assertTrue(file.endsWith("class.png"));
        List<Pair<String, String>> headers = shadowOf(shadowOf(downloads).getRequest(id)).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("cookie", "session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "UA")));

        // A completion for another id is ignored, so no page is loaded.
        portal.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(portal.getMainLooper()).idle();
        assertNull(shadowOf(webView(portal)).getLastLoadDataWithBaseURL());
        // The matching completion shows the saved file in an img tag loaded as data into the
        // WebView.
        portal.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(portal.getMainLooper()).idle();
        assertTrue(shadowOf(webView(portal)).getLastLoadDataWithBaseURL().data.contains("<img src=\"" + file + "\">"));
    }

    @Test
    public void pdfFormBridgeIsInjectedAndHandlesStartResultAndError() throws Exception {
        installApp(Intent.ACTION_VIEW, "content", "*/*");
        PortalViewActivity portal = open("student").get();
        WebView webView = webView(portal);
        // Finishing a portal page injects script that reports back through
        // AndroidPdfBridge.onPdfFormResult.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PORTAL + "/myportal/index.php");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("AndroidPdfBridge.onPdfFormResult"));

        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidPdfBridge");
        Method start = bridge.getClass().getMethod("onPdfFormStart", String.class);
        Method result = bridge.getClass().getMethod("onPdfFormResult", String.class, String.class, String.class, String.class);
        Method error = bridge.getClass().getMethod("onPdfFormError", String.class, String.class);
        start.setAccessible(true);
        result.setAccessible(true);
        error.setAccessible(true);
        // Start shows the loading overlay; a base64 PDF result opens the viewer and removes it.
        start.invoke(bridge, PORTAL + "/report_pdf.php");
        assertTrue(loadingShown(portal));
        result.invoke(bridge, Base64.encodeToString("%PDF-1.4 form".getBytes(), Base64.DEFAULT), "application/pdf", "", PORTAL + "/report_pdf.php");
        Intent viewer = shadowOf(portal).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertFalse(loadingShown(portal));

        // A non-PDF result is saved under the filename from its Content-Disposition and opened
        // with its own type.
        result.invoke(bridge, Base64.encodeToString("a,b".getBytes(), Base64.DEFAULT), "text/csv",
                "attachment; filename=\"marks.csv\"", PORTAL + "/marks_pdf.php");
        Intent opened = shadowOf(portal).getNextStartedActivity();
        assertEquals("text/csv", opened.getType());
        assertTrue(opened.getData().getPath().endsWith("marks.csv"));

        // Errors are posted to the main thread, so the looper must idle before the dialog exists.
        error.invoke(bridge, "TypeError", PORTAL + "/report_pdf.php");
        shadowOf(portal.getMainLooper()).idle();
        assertEquals(portal.getString(R.string.error_pdf_load_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void backGoesBackInTheWebViewAndResumeDeletesTheTemporaryPdf() throws Exception {
        ActivityController<PortalViewActivity> controller = open("staff");
        PortalViewActivity portal = controller.get();
        // With history, back goes back inside the WebView instead of closing the Portal.
        shadowOf(webView(portal)).setCanGoBack(true);
        portal.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView(portal)).getGoBackInvocations());

        // A resume deletes the file named under temp_pdf_path and removes the key.
        File temp = new File(portal.getCacheDir(), "temp_pdf_1.pdf");
        Files.write(temp.toPath(), new byte[]{1});
        prefers().edit().putString("temp_pdf_path", temp.getPath()).apply();
        controller.pause().resume();
        assertFalse(temp.exists());
        assertFalse(prefers().contains("temp_pdf_path"));

        // Without history, back finishes the Portal and goBack is not called again.
        shadowOf(webView(portal)).setCanGoBack(false);
        portal.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView(portal)).getGoBackInvocations());
        assertTrue(portal.isFinishing());
    }
}
