/*
 * Checks the background requests of the Portal against PortalServer: the signed session refresh on
 * each resume, the version check and its dialogs, and file fetches that reuse the WebView's
 * session. Server settings are rewritten through Phone.settings and served files are written under
 * Phone.files before the Portal opens.
 */
package com.fenrozo.vsa.schoolapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.CookieManager;

import com.fenrozo.vsa.schoolapp.stubs.Phone;
import com.fenrozo.vsa.schoolapp.stubs.PortalServer;
import com.rajat.pdfviewer.PdfViewerActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PortalRequestsTest extends PortalTestBase {
    /**
     * Begins with the %PDF- signature, so a body of these bytes reads as a PDF whatever its URL or
     * declared type.
     */
    private static final byte[] PDF = "%PDF-1.4 report".getBytes();

    private static File downloads(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /**
     * Copies the template settings with both version lines replaced. If the template's lines
     * differ from the 1.0.0 text, replace changes nothing and the server keeps 1.0.0.
     */
    private static void versions(String minimum, String latest) throws Exception {
        Files.writeString(Phone.settings, Files.readString(Paths.get("stubs/portal.properties"))
                .replace("android_minimum_required_version=1.0.0", "android_minimum_required_version=" + minimum)
                .replace("android_latest_version=1.0.0", "android_latest_version=" + latest));
    }

    @Test
    public void sessionRefreshKeepsTheUserEvenWhenTheServerCannotBeReached() throws Exception {
        ActivityController<PortalViewActivity> controller = open("student");
        assertTrue(Phone.waitFor(() -> logged("proxy_login_fenrozo_v2.php") && logged("-> HTTP 200")));
        // With a different salt the server rejects the next signed refresh with 403, which must
        // neither show a dialog nor drop the stored user.
        Files.writeString(Phone.settings, "salt=another");
        controller.pause().resume();
        assertTrue(Phone.waitFor(() -> logged("-> HTTP 403")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefers().contains("user_type"));

        // Only an unreachable server shows the login error here. The finally block restarts the
        // servers so the rest of the test and the @After wait still have one, and even then the
        // stored e-mail stays.
        PortalServer.stop();
        try {
            controller.pause().resume();
            assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        } finally {
            Phone.setUp();
        }
        assertEquals(controller.get().getString(R.string.error_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("ann@school.example", prefers().getString("user_email", ""));
    }

    @Test
    public void updateCheckAsksForTheUpdateByTheServersVersions() throws Exception {
        // Both versions are above the app's 1.0.0, which forces a required update: a dialog that
        // cannot be cancelled, whose button opens the market link and finishes the Portal.
        versions("1.0.1", "1.0.1");
        PortalViewActivity portal = open("staff").get();
        assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(portal.getString(R.string.update_required_message), shadowOf(required).getMessage());
        assertFalse(shadowOf(required).isCancelable());
        required.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.waitFor(portal::isFinishing));
        assertEquals("market://details?id=com.fenrozo.vsa.app", shadowOf(portal).getNextStartedActivity().getDataString());

        ShadowAlertDialog.reset();
        versions("0.9", "1.0.0.1");
        portal = open("staff").get();
        assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(portal.getString(R.string.update_available_message), shadowOf(optional).getMessage());
        assertEquals(portal.getString(R.string.not_now), optional.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        ShadowAlertDialog.reset();
        // 1.0 against 1.0.0 is not newer, so after the check answers no dialog may appear.
        versions("0.9", "1.0");
        open("staff");
        assertTrue(Phone.waitFor(() -> logged("version-checker -> HTTP 200")));
        // A condition that never holds lets the wait run to its end, giving a late dialog time to
        // show before the null check.
        Phone.waitFor(() -> false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pdfLinkIsFetchedWithTheWebViewsSessionAndOpenedInTheViewer() throws Exception {
        Files.createDirectories(Phone.files.resolve("docs"));
        Files.write(Phone.files.resolve("docs/report.pdf"), PDF);
        PortalViewActivity portal = open("student").get();
        CookieManager.getInstance().setCookie(PORTAL, "session=abc");
        // True means the Portal takes the navigation over and shows its loading overlay instead of
        // letting the WebView load the URL.
        assertTrue(route(portal, PORTAL + "/docs/report.pdf"));
        assertTrue(loadingShown(portal));

        assertTrue(Phone.waitFor(() -> shadowOf(portal).peekNextStartedActivity() != null));
        Intent viewer = shadowOf(portal).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        File saved = new File(viewer.getStringExtra(PdfViewerActivity.EXTRA_PATH));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), saved.getParentFile());
        assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));
        // A second copy is recorded under temp_pdf_path, the file that a later resume deletes.
        String cached = prefers().getString("temp_pdf_path", "");
        assertArrayEquals(PDF, Files.readAllBytes(Paths.get(cached)));
        assertFalse(loadingShown(portal));
        assertEquals("session=abc", PortalServer.lastRequest.getFirst("Cookie"));
        assertEquals(webView(portal).getSettings().getUserAgentString(), PortalServer.lastRequest.getFirst("User-Agent"));
        // The fetch repeats the WebView's user agent and sends the page being shown as Referer.
        assertEquals(webView(portal).getUrl(), PortalServer.lastRequest.getFirst("Referer"));
    }

    @Test
    public void pdfLinkWithAnotherBodyOpensItAsAFileAndAnErrorOffersTheBrowser() throws Exception {
        // A viewer for content URIs of any type, so opening the saved file has an app to resolve
        // to.
        installApp(Intent.ACTION_VIEW, "content", "*/*");
        Files.writeString(Phone.files.resolve("pdf_help.html"), "<html>help</html>");
        PortalViewActivity portal = open("student").get();
        // This PDF-style link has an HTML body, so it is saved to Downloads and opened as
        // text/html through the app's FileProvider rather than in the PDF viewer.
        route(portal, PORTAL + "/pdf_help.html");
        assertTrue(Phone.waitFor(() -> shadowOf(portal).peekNextStartedActivity() != null));
        Intent opened = shadowOf(portal).getNextStartedActivity();
        assertEquals("text/html", opened.getType());
        assertEquals("com.fenrozo.vsa.schoolapp.provider", opened.getData().getAuthority());
        assertEquals("<html>help</html>", Files.readString(downloads("pdf_help.html").toPath()));

        // A file the server does not have fails the fetch: the overlay goes, and the error
        // dialog's positive button hands the original URL to an outside app.
        route(portal, PORTAL + "/docs/missing.pdf");
        assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(portal.getString(R.string.error_pdf_load_failed), shadowOf(failed).getMessage());
        assertFalse(loadingShown(portal));
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.waitFor(() -> shadowOf(portal).peekNextStartedActivity() != null));
        assertEquals(PORTAL + "/docs/missing.pdf", shadowOf(portal).getNextStartedActivity().getDataString());
    }

    @Test
    public void genericDownloadsAreSniffed() throws Exception {
        installApp(Intent.ACTION_VIEW, "content", "*/*");
        Files.write(Phone.files.resolve("report"), PDF);
        Files.writeString(Phone.files.resolve("notes.txt"), "notes");
        PortalViewActivity portal = open("staff").get();
        // A generic download declared as octet-stream still opens in the PDF viewer because of its
        // bytes.
        shadowOf(webView(portal)).getDownloadListener().onDownloadStart(PORTAL + "/report", "UA", null, "application/octet-stream", PDF.length);
        assertTrue(Phone.waitFor(() -> shadowOf(portal).peekNextStartedActivity() != null));
        assertEquals(PdfViewerActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());

        // With no declared type the text file opens as text/plain, and the request carries the
        // user agent passed to the listener.
        shadowOf(webView(portal)).getDownloadListener().onDownloadStart(PORTAL + "/notes.txt", "UA", null, null, 5);
        assertTrue(Phone.waitFor(() -> shadowOf(portal).peekNextStartedActivity() != null));
        Intent opened = shadowOf(portal).getNextStartedActivity();
        assertEquals("text/plain", opened.getType());
        assertTrue(opened.getData().toString().startsWith("content://com.fenrozo.vsa.schoolapp.provider/"));
        assertEquals("notes", Files.readString(downloads("notes.txt").toPath()));
        assertEquals("UA", PortalServer.lastRequest.getFirst("User-Agent"));
    }
}
