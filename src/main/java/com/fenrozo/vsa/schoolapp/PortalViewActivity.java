/*
 * Hosts the logged-in school portal in a WebView and keeps most portal tasks inside the app.
 * onCreate builds a signed login URL from saved preferences, then sets up the WebView's chrome
 * client (file uploads and camera capture), its navigation client (logout, external apps, PDF
 * routing) and its download listener, and fills the bottom bar according to the user type. PDF
 * links, PDF-bound form submits caught by the injected script through the AndroidPdfBridge
 * interface, and downloads with a vague MIME type are all fetched with OkHttp using the WebView's
 * cookies. Their bytes are checked for a PDF header, saved, and opened in the in-app viewer or
 * with the system handler for the file type. Shared state: the preferences store (logout clears
 * it, and onResume deletes the temp PDF recorded there), mFilePathCallback, which the chooser sets
 * and onActivityResult answers once, and a single loading overlay that is added and removed only
 * on the UI thread.
 */
package com.fenrozo.vsa.schoolapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fenrozo.vsa.schoolapp.contactus.ContactUsActivity;
import com.fenrozo.vsa.schoolapp.utils.Constants;
import com.fenrozo.vsa.schoolapp.utils.VSAUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rajat.pdfviewer.PdfViewerActivity;
import com.rajat.pdfviewer.util.CacheStrategy;
import com.rajat.pdfviewer.util.saveTo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Acts as its own bottom-bar listener, set in onCreate, so tab taps arrive in
 * onNavigationItemSelected; runtime permission requests use PERMISSION_REQUEST.
 */
public class PortalViewActivity extends AppCompatActivity implements Constants, NavigationBarView.OnItemSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback{
    private static final String TAG = "PortalViewActivity";
    private WebView webView;
    private SharedPreferences prefers;
    /**
     * Id of the most recent image handed to DownloadManager, or -1 before any; the completion
     * receiver acts only on a broadcast carrying this id, so an older download that finishes after
     * a newer enqueue is ignored.
     */
    private long downloadID = -1;
    /**
     * Item ids for the bottom bar: onCreate adds tabs with them and onNavigationItemSelected
     * switches on them, so each must stay distinct; SEARCH is shared by the student and parent
     * tabs.
     */
    private final int HOME = 1, STUDENT_TIMETABLE = 2, SEARCH = 3, PARENT_BOOKINGS = 4, STAFF_CLASSES = 5, STAFF_SEARCH = 6, CONTACTUS = 7, SETTINGS = 8;
    /**
     * LOGOUT tags the settings screen launch, whose result code 1 triggers logout;
     * PERMISSION_REQUEST tags the combined camera and storage request.
     */
    private static final int LOGOUT = 1003, PERMISSION_REQUEST = 1004;
    /**
     * Tags the chooser launched from onShowFileChooser so onActivityResult can hand its result to
     * mFilePathCallback.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1005;
    /**
     * Pending answer for the page's file input: it must get exactly one onReceiveValue call (null
     * means cancelled) and is then set back to null.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Camera target kept as a "file:" URI string, returned to the page when the camera finishes
     * without result data.
     */
    private String mCameraPhotoPath;
    /**
     * The spinner card currently attached to the content view, or null; it is read and changed
     * only inside UI-thread code.
     */
    private View pdfLoadingOverlayView;
    /**
     * Shows a finished image download by replacing the WebView content with a page holding just
     * that image.
     */
    BroadcastReceiver onDownloaded=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // The default -1000 never equals the initial downloadID of -1, so a broadcast without
            // the extra matches nothing.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1000);
            if (referenceId == downloadID) {
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Looks the finished download up by its id to read where DownloadManager stored
                // it.
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(referenceId));
                if (cursor.moveToFirst()) {
                    // The local URI is a file URI; it goes straight into the img src of a small
                    // page whose style scales the image to the full screen width.
                    String filepath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    String html="<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style>img{height: auto; width: 100%;}</style></head><body> <img src=\""+filepath+"\"> </body></html>";
                    // The file base URL gives the generated page a local origin for the local
                    // image source.
                    webView.loadDataWithBaseURL("file:///storage", html, "text/html", "utf-8", "");
                }
                // Closed whether or not a row was found, so the query cursor never stays open.
                cursor.close();
            }
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The "vsaprefer" store holds everything this screen reads: user_type, user_email,
        // child1_id, the IP and IS topic flags, temp_pdf_path and vsa_portal_expiry; clearing it
        // is how every logout path here signs out.
        prefers = getApplicationContext().getSharedPreferences("vsaprefer", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal_view);
        Window window = this.getWindow();
        window.setBackgroundDrawableResource(R.color.colorPrimary);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(0);
        // Hide the action bar for an edge-to-edge design
        if(getSupportActionBar() != null)
            getSupportActionBar().hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The flagged overload exists from API 26; the receiver is registered whether or not a
            // user is logged in, which keeps the unconditional unregister in onDestroy valid.
            registerReceiver(onDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(onDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        // A saved user_type is the login marker: without it the WebView is never set up, webView
        // stays null and an error dialog finishes the activity once the user taps OK.
        if(prefers.contains("user_type")){
            webView = findViewById(R.id.webview);
            // Enable JavaScript
            webView.getSettings().setJavaScriptEnabled(true);
            // Pinch zoom without on-screen buttons, and wide-viewport plus overview mode so
            // desktop-width portal pages start zoomed out to fit the screen.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            // Enable file/image upload from WebView
            webView.getSettings().setAllowFileAccess(true);

            // Bridge used by PDF_FORM_INTERCEPT_JS to surface intercepted form submits/results/diagnostics
            webView.addJavascriptInterface(new PdfFormBridge(), "AndroidPdfBridge");
            // Handles <input type="file"> by opening a system chooser of files and, when
            // permitted, the camera.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                                 WebChromeClient.FileChooserParams fileChooserParams) {
                    // Logs what the page asked for, to help trace upload problems.
                    Log.d(TAG, "onShowFileChooser: mode=" + fileChooserParams.getMode()
                            + " acceptTypes=" + Arrays.toString(fileChooserParams.getAcceptTypes())
                            + " captureEnabled=" + fileChooserParams.isCaptureEnabled());

                    // A chooser still waiting is resolved as cancelled before its callback is
                    // replaced, so no earlier request is left without an answer.
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = filePathCallback;
                    Intent takePictureIntent = null;
                    // In multiple mode the picker may return several files as ClipData, which
                    // onActivityResult reads item by item.
                    boolean allowMultiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

                    // Build the file chooser (gallery/files) intent, filtered by the accepted MIME types
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Maps the input's accept list onto the picker's MIME filter; see
                    // applyAcceptTypes.
                    applyAcceptTypes(contentSelectionIntent, fileChooserParams.getAcceptTypes());
                    if (allowMultiple) {
                        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    // Only offer the camera option when the permission is already granted; a missing/denied
                    // camera permission must never block the other options, and we avoid
                    // crashing if a camera intent can't be prepared.
                    if (ActivityCompat.checkSelfPermission(PortalViewActivity.this, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        try {
                            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // With no app to handle image capture the camera option is dropped
                            // rather than offered and failing.
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                // Only a File path is prepared here; createImageFile may throw
                                // IOException, which the catch below turns into "no camera
                                // option".
                                File photoFile = createImageFile();
                                // The "file:" form is what goes back to the page, while the camera
                                // app gets a content URI from FileProvider under the package name
                                // plus ".provider"; getUriForFile throws if no provider path
                                // covers the file, and the catch handles that.
                                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                                Uri photoURI = FileProvider.getUriForFile(PortalViewActivity.this,
                                        getPackageName() + ".provider", photoFile);

                                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                // The grants let the camera app write the photo through the
                                // content URI.
                                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } else {
                                takePictureIntent = null;
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Unable to prepare camera capture intent, skipping camera option", ex);
                            takePictureIntent = null;
                        }
                    } else if (fileChooserParams.isCaptureEnabled()) {
                        requestPermissions();
                    }

                    // EXTRA_INITIAL_INTENTS needs an array, so an empty one stands for "no camera
                    // entry".
                    Intent[] intentArray = (takePictureIntent != null)
                            ? new Intent[]{takePictureIntent}
                            : new Intent[0];

                    // The picker is the chooser's main intent and the camera, if present, an extra
                    // entry beside it.
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image/File Chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    // The result comes back through onActivityResult with INPUT_FILE_REQUEST_CODE,
                    // where mFilePathCallback is answered.
                    try {
                        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
                    } catch (Exception ex) {
                        // Never let an unhandled exception from launching the chooser crash the app; report
                        // the cancellation back to the page instead.
                        Log.e(TAG, "Failed to launch file chooser", ex);
                        // The callback is answered and cleared before returning false, so the page
                        // sees a cancel and the next upload starts clean.
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                        return false;
                    }

                    // True tells the WebView this app now owns the callback and will answer it.
                    return true;
                }
            });

            // Logs page traffic and decides per URL whether to stay in the WebView, hand off to
            // another app, log out or fetch a PDF natively.
            webView.setWebViewClient(new WebViewClient() {
                // Log every resource request (main page, scripts, XHR/fetch...) for diagnostics
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Returns what the base class returns, so every request still loads normally;
                    // this hook only logs, and the WebView calls it off the UI thread.
                    Log.d(TAG, "Request: " + request.getMethod() + " " + request.getUrl());
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d(TAG, "Page started: " + url);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The injected script sets a window flag on its first run, so reinjecting it
                    // on the same page does nothing, while each new page gets a fresh window and
                    // is hooked again.
                    Log.d(TAG, "Page finished: " + url);
                    // Inject the PDF form interceptor so PDF form submits are handled by the app
                    view.evaluateJavascript(PDF_FORM_INTERCEPT_JS, null);
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    Log.w(TAG, "HTTP error " + errorResponse.getStatusCode() + " for " + request.getUrl());
                    super.onReceivedHttpError(view, request, errorResponse);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    Log.e(TAG, "Error " + error.getErrorCode() + " (" + error.getDescription() + ") for " + request.getUrl());
                    super.onReceivedError(view, request, error);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Log.d(TAG, "shouldOverrideUrlLoading: " + request.getUrl());
                    // URL and path are taken once; the path alone decides the PDF check, so query
                    // strings never trigger it.
                    String url = request.getUrl().toString();
                    String path = request.getUrl().getPath();
                    // A null path becomes "", which never matches, so such URLs skip the PDF
                    // branch.
                    String normalizedPath = path != null ? path.toLowerCase(Locale.ROOT) : "";
                    // A plain substring test: "/reports/print_PDF.php" lowercases to
                    // "/reports/print_pdf.php" and matches, as does any page path containing
                    // "pdf", not only .pdf files.
                    boolean isPdfLikeUrl = normalizedPath.contains("pdf");

                    if (isPdfLikeUrl) {
                        // Only GETs can be repeated without a body; a non-GET falls through to the
                        // prefix checks below.
                        if ("GET".equalsIgnoreCase(request.getMethod())) {
                            // Plain GET navigation to a PDF URL - fetch it natively
                            showPdfLoadingOverlay();
                            // The fetch runs asynchronously; returning true cancels the WebView's
                            // own navigation, so the current page stays under the spinner.
                            handlePdfUrl(url);
                            return true;
                        } else {
                            // Non-GET navigation to a PDF-like URL: the request body isn't available here,
                            // so it can't be refetched; let the WebView navigate normally.
                            Log.w(TAG, "PDF-like POST navigation reached shouldOverrideUrlLoading "
                                    + "(PDF_FORM_INTERCEPT_JS should normally have already handled this via "
                                    + "form submit) - letting WebView navigate normally: " + url);
                        }
                    }
                    // Handle specific URL prefixes
                    if (request.getUrl().toString().startsWith("https://portal.school.example/login/ssoNewPortal.php?google_hd=school.example&show=account_chooser")) {
                        // Clear saved credentials
                        SharedPreferences.Editor ed = prefers.edit();
                        // Checked before the general login prefix below, which also matches this
                        // URL; here preferences are cleared and the activity closes with result 1
                        // at once, without the confirmation dialog.
                        ed.clear();
                        ed.apply();
                        setResult(1);
                        finish();
                    } else if (request.getUrl().toString().startsWith("https://portal.school.example/login/")) {
                        // Any other login page means leaving the portal, so the user is asked
                        // first; the return below blocks the navigation whichever button is
                        // pressed, and Cancel leaves the current page showing.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PortalViewActivity.this);
                        alertDialog.setTitle(getResources().getString(R.string.logout));
                        alertDialog.setMessage(getResources().getString(R.string.logout_msg));
                        alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                // Clear saved credentials
                                SharedPreferences.Editor ed = prefers.edit();
                                ed.clear();
                                ed.apply();
                                // Result 1 is the logout signal this file also uses for the
                                // settings screen's result.
                                setResult(1);
                                finish();
                            }
                        });
                        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {}
                        });
                        AlertDialog alert = alertDialog.create();
                        alert.show();
                        // Buttons exist only after show(), so they are coloured afterwards;
                        // getButton would return null before.
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.design_default_color_primary));
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.design_default_color_primary));
                        return true;
                    } else if (request.getUrl().toString().startsWith("https://play.google.com/store/apps/details?id=com.fenrozo.vsa.app")) {
                        // Open Google Play
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenrozo.vsa.app"));
                        startActivity(intent);
                        return true;
                    } else if (request.getUrl().toString().startsWith("https://portal.school.example/myportal/student/student_absence_notification.php")) {
                        // For absence notification and upload pages, camera and storage are
                        // requested together if either is denied; there is no return, so the page
                        // still loads while the permission prompt is up.
                        if (!checkRequestPermissions()) {
                            requestPermissions();
                        }
                    } else if (request.getUrl().toString().startsWith("https://portal.school.example/myportal/staff/staff_view_student_absence_notification.php")) {
                        if (!checkRequestPermissions())
                            requestPermissions();
                    } else if (request.getUrl().toString().startsWith("https://portal.school.example/myportal/staff/user/")) {
                        if (!checkRequestPermissions())
                            requestPermissions();
                    } else if (request.getUrl().toString().startsWith("https://portal.school.example/myportal/staff/upload/")) {
                        if (!checkRequestPermissions())
                            requestPermissions();
                    } else if (request.getUrl().toString().startsWith("https://portal.school.example/myportal/student/upload/")) {
                        if (!checkRequestPermissions())
                            requestPermissions();
                    } else if (request.getUrl().toString().startsWith("intent://")) { // Android intent URI
                        try {
                            Context context = webView.getContext();
                            Intent intent = Intent.parseUri(request.getUrl().toString(), Intent.URI_INTENT_SCHEME);
                            if (intent != null) {
                                // Launch only browsable activities chosen by the system from action and data
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                PackageManager packageManager = context.getPackageManager();
                                // Used only when the intent's scheme is not http or https, to
                                // check that some browsable app can take it.
                                ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                // For web schemes the browser_fallback_url extra decides: a
                                // fallback on the portal host loads inside the WebView, anything
                                // else goes to an external browser.
                                if (intent.getScheme().equals("https") || intent.getScheme().equals("http")) {
                                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                    if (fallbackUrl.startsWith("https://portal.school.example/")) {
                                        webView.loadUrl(fallbackUrl);
                                    } else {
                                        // Other webpages open in the external browser
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
                                    }
                                }
                                else if (info != null) {
                                    context.startActivity(intent);
                                }
                                else {
                                    // No app matched, so the fallback URL is opened in a browser
                                    // instead.
                                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                                    context.startActivity(browserIntent);
                                }

                                // The link has been handed off, so the WebView must not load it as
                                // well.
                                return true;
                            }

                        } catch (Exception e) {
                            // Any exception while parsing or launching returns false, letting the
                            // WebView try the URL itself.
                            return false;
                        }
                        // Reached when parseUri returns null; false leaves the link to the
                        // WebView.
                        return false;
                    } else if(request.getUrl().toString().startsWith("https://proc.school.example")) {
                        // Open in external browser
                        Intent externalWebpage = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        // Pages on these separate school hosts open in an outside app instead of
                        // the WebView.
                        PortalViewActivity.this.startActivity(externalWebpage);
                        return true;
                    } else if(request.getUrl().toString().startsWith("https://zoom.school.example")) {
                        // Zoom
                        Intent externalWebpage = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        PortalViewActivity.this.startActivity(externalWebpage);
                        return true;
                    } else if(request.getUrl().toString().startsWith("https://managebac.school.example")) {
                        // ManageBac
                        Intent externalWebpage = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        PortalViewActivity.this.startActivity(externalWebpage);
                        return true;
                    } else if(request.getUrl().toString().startsWith("https://migs.mastercard.com.au")) {
                        // MasterCard payment gateway
                        return false;
                    } else if(request.getUrl().toString().startsWith("https://ap-gateway.mastercard.com")) {
                        // MasterCard payment gateway
                        return false;
                    } else if(!request.getUrl().toString().startsWith("https://portal.school.example")){
                        // Other external webpage
                        Intent externalWebpage = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        // Everything not on the portal host leaves the app; the two payment
                        // gateway checks above come first so checkout pages stay in the WebView.
                        PortalViewActivity.this.startActivity(externalWebpage);
                        return true;
                    }
                    // Portal URLs with no special handling load normally; the base class returns
                    // false.
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });

            // Routes file downloads by MIME type: PDFs and generic types are fetched natively, and
            // a few image types go to DownloadManager.
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    Log.d(TAG, "Download requested: " + url + " mimetype=" + mimetype
                            + " contentLength=" + contentLength);
                    // PDFs (by MIME type or URL extension) are fetched natively; generic or missing MIME types
                    // are fetched and sniffed to decide how to open them.
                    String path = Uri.parse(url).getPath();
                    // PDF by declared type or by a ".pdf" path ending; a file served as
                    // application/octet-stream at "/files/Report.PDF" counts as PDF because this
                    // test runs first.
                    boolean isPdf = "application/pdf".equals(mimetype)
                            || (path != null && path.toLowerCase(Locale.ROOT).endsWith(".pdf"));
                    // Types that say nothing about the content, including a missing one; these are
                    // fetched and sniffed in handleUnknownDownload.
                    boolean isGenericDownload = mimetype == null
                            || mimetype.isEmpty()
                            || "application/octet-stream".equals(mimetype)
                            || "binary/octet-stream".equals(mimetype)
                            || "application/force-download".equals(mimetype);
                    // Order matters: the PDF test wins over the generic test, and the image branch
                    // is reached only with a non-empty, specific type, so the equals calls below
                    // never see null.
                    if (isPdf) {
                        showPdfLoadingOverlay();
                        handlePdfUrl(url);
                        return;
                    } else if (isGenericDownload) {
                        showPdfLoadingOverlay();
                        // Passes the page's own User-Agent and Content-Disposition so the request
                        // and the saved file name match what the WebView would have used.
                        handleUnknownDownload(url, userAgent, contentDisposition);
                        return;
                    } else if (mimetype.equals("image/jpeg") || mimetype.equals("image/png") || mimetype.equals("image/gif")) {
                        // Download images with the system DownloadManager
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        // Images go through DownloadManager; its completion broadcast is what
                        // onDownloaded waits for.
                        request.setMimeType(mimetype); // Set MIME type

                        // Retrieve cookies from CookieManager
                        String cookies = CookieManager.getInstance().getCookie(url);
                        // The WebView's cookies for this URL are copied so DownloadManager's
                        // request carries the same session as the page.
                        request.addRequestHeader("cookie", cookies); // Add cookies
                        request.addRequestHeader("User-Agent", userAgent); // Add user agent
                        request.setDescription("Downloading file..."); // Set description
                        // The same guessed name is used for the notification title and the file in
                        // Downloads.
                        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype)); // Set file name
                        request.allowScanningByMediaScanner(); // Allow MediaScanner to scan downloaded file
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); // Show notification when download completes
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype)); // Set destination

                        // Start download
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        // Only this latest id is kept; its completion replaces the WebView content
                        // with the image.
                        downloadID = downloadManager.enqueue(request);
                    }
                }
            });
            // First load uses a freshly signed login URL (see getPortalURL).
            webView.loadUrl(getPortalURL());

            // Tabs are created here rather than in a menu file: Home first, then two role tabs,
            // then Contact Us and Settings, all icons with empty titles; an unknown user_type gets
            // only Home, Contact Us and Settings.
            BottomNavigationView navBar = findViewById(R.id.navBar);
            navBar.setOnItemSelectedListener(this);
            Menu tabs = navBar.getMenu();
            tabs.add(0, HOME, 0, "").setIcon(R.drawable.home);
            switch (prefers.getString("user_type", "")) {
                case "staff":
                    // Add Staff menu items
                    tabs.add(0, STAFF_CLASSES, 0, "").setIcon(R.drawable.calendar);
                    tabs.add(0, STAFF_SEARCH, 0, "").setIcon(R.drawable.search);
                    break;
                case "student":
                    // Add Student menu items
                    tabs.add(0, STUDENT_TIMETABLE, 0, "").setIcon(R.drawable.reports);
                    tabs.add(0, SEARCH, 0, "").setIcon(R.drawable.search);
                    break;
                case "parent":
                    // Add Parent menu items
                    tabs.add(0, PARENT_BOOKINGS, 0, "").setIcon(R.drawable.reports);
                    tabs.add(0, SEARCH, 0, "").setIcon(R.drawable.search);
                    break;
            }

            tabs.add(0, CONTACTUS, 0, "").setIcon(R.drawable.contactus);
            tabs.add(0, SETTINGS, 0, "").setIcon(R.drawable.settings);
        } else {
            // Display dialog for error message
            showErrorDialog(getResources().getString(R.string.error_login));
        }
        // Subscribe Firebase Cloud Messaging
        FirebaseMessaging.getInstance().subscribeToTopic("vsaschool");
        // The IP and IS flags both subscribe and unsubscribe on every launch, so topic membership
        // always follows the saved settings; "vsaschool" is joined unconditionally.
        if(prefers.getBoolean("IP", false)){
            FirebaseMessaging.getInstance().subscribeToTopic("vsaprimary");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("vsaprimary");
        }
        if(prefers.getBoolean("IS", false)){
            FirebaseMessaging.getInstance().subscribeToTopic("vsasecondary");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("vsasecondary");
        }
        // Check app version
        checkAppVersion();
        // Handle back button with the new dispatcher API
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back walks the WebView history first and closes the activity at its start; webView
            // is null when no login was found, so back then just finishes.
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Each return to this screen, including coming back from the PDF viewer, deletes the temp PDF
     * copy recorded by savePdfBytesAndOpen and then refreshes the portal login.
     */
    protected void onResume(){
        super.onResume();
        // Get file path
        String filePath = prefers.getString("temp_pdf_path", "");
        if(!filePath.isEmpty()) {
            // Delete temporal PDF if exist
            File fileToDelete = new File(filePath);
            if (fileToDelete.exists()) {
                fileToDelete.delete();
            }
            // The key is removed even if the file was already gone, so the next resume skips this
            // step.
            prefers.edit().remove("temp_pdf_path").apply();
        }
        // Refresh VSA portal login
        refreshVSAPortalLogin();
    }

    /**
     * Paired with the registration in onCreate, which happens on every path, so this unregister
     * always has a registered receiver to remove.
     */
    protected void onDestroy(){
        super.onDestroy();
        unregisterReceiver(onDownloaded);
    }

    // Applies the <input type="file" accept="..."> values to the chooser intent as MIME types
    // (extensions such as ".pdf" are mapped to their MIME type).
    private void applyAcceptTypes(Intent intent, String[] acceptTypes) {
        List<String> mimeTypes = new ArrayList<>();
        if (acceptTypes != null) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            for (String acceptType : acceptTypes) {
                // Null or empty entries are skipped; an input with accept="" therefore ends with
                // no types and the picker allows everything.
                if (acceptType == null || acceptType.isEmpty()) continue;
                if (acceptType.startsWith(".")) {
                    // Extension only (e.g. ".pdf")
                    String extension = acceptType.substring(1).toLowerCase(Locale.ROOT);
                    String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                    // An extension unknown to MimeTypeMap, such as ".xyz", becomes
                    // application/octet-stream instead of being dropped.
                    mimeTypes.add(mimeType != null ? mimeType : "application/octet-stream");
                } else {
                    mimeTypes.add(acceptType);
                }
            }
        }
        if (mimeTypes.isEmpty()) {
            intent.setType("*/*");
        } else if (mimeTypes.size() == 1) {
            intent.setType(mimeTypes.get(0));
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
    }

    // Checking Permissions
    private boolean checkRequestPermissions() {
        int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storagePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // True only when neither permission is denied, meaning both camera and external storage
        // access are granted.
        return (cameraPermission != PackageManager.PERMISSION_DENIED) && (storagePermission != PackageManager.PERMISSION_DENIED);
    }

    private void requestPermissions() {
        // Both permissions are asked in one system prompt under PERMISSION_REQUEST.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case HOME:
                // Home rebuilds the login URL, so each tap sends a new timestamp and signature
                // rather than reusing the first URL.
                if(prefers.contains("user_type")){
                    webView.loadUrl(getPortalURL());
                } else {
                    // Display dialog for error message
                    showErrorDialog(getResources().getString(R.string.error_login));
                }
                break;
            case STUDENT_TIMETABLE:
                webView.loadUrl("https://portal.school.example/myportal/student/student_timetable.php");
                break;
            case SEARCH:
                webView.loadUrl("https://portal.school.example/myportal/student/student_searching.php");
                break;
            case PARENT_BOOKINGS:
                webView.loadUrl("https://portal.school.example/myportal/student/student_bookings.php");
                break;
            case STAFF_CLASSES:
                webView.loadUrl("https://portal.school.example/myportal/staff/classes/view/my_classes");
                break;
            case STAFF_SEARCH:
                webView.loadUrl("https://portal.school.example/myportal/staff/staff_searching_v21.php");
                break;
            case CONTACTUS:
                // Open Contact Us page
                Intent contactusIntent = new Intent(PortalViewActivity.this, ContactUsActivity.class);
                startActivity(contactusIntent);
                break;
            case SETTINGS:
                Intent settingsIntent = new Intent(PortalViewActivity.this, SettingsActivity.class);
                // Launched for a result so that Settings can ask for logout by returning code 1,
                // handled in onActivityResult.
                PortalViewActivity.this.startActivityForResult(settingsIntent, LOGOUT);
                break;
        }

        // Returning false means the bar does not mark the tapped tab as selected.
        return false;
    }

    @Override
    protected void onActivityResult (int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Settings asked for logout: clear the preferences, pass result 1 on to this activity's
        // caller and close.
        if (requestCode == LOGOUT && resultCode == 1) {
            // Clear saved credentials
            SharedPreferences.Editor ed = prefers.edit();
            ed.clear();
            ed.apply();
            setResult(1);
            finish();
        } else if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            // Stays null for a cancelled or failed pick, which the page receives as "no file
            // chosen".
            Uri[] results = null;

            // Check that the response is valid
            if (resultCode == RESULT_OK) {
                // The checks run in order: a single data URI first, then ClipData for several
                // files, then the prepared camera path, since a camera writing to EXTRA_OUTPUT
                // returns no data.
                if (data != null && data.getData() != null) {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                } else if (data != null && data.getClipData() != null) {
                    // Multiple files selected
                    final int numItems = data.getClipData().getItemCount();
                    results = new Uri[numItems];
                    for (int i = 0; i < numItems; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (mCameraPhotoPath != null) {
                    // No file data returned, so a photo may have been taken
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            }
            Log.d(TAG, "File chooser result: resultCode=" + resultCode + " files=" + (results != null ? results.length : 0));
            // Answered exactly once and then cleared, so the next file input can open a new
            // chooser.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    /**
     * Picks the directory for camera photos: the app's folder under external storage when it is
     * mounted, otherwise the internal cache, and creates it if it is missing.
     */
    private static String getTempDirectoryPath(Context ctx) {
        File cache;
        // SD Card Mounted
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Android/data/" + ctx.getPackageName() + "/cache/");
        } else {
            // Use internal storage
            cache = ctx.getCacheDir();
        }
        // Create the cache directory if it doesn't exist
        if (!cache.exists()) {
            // The result of mkdirs is not checked; a directory that cannot be created shows up
            // later when the camera writes the file.
            cache.mkdirs();
        }
        return cache.getAbsolutePath();
    }

    /**
     * Only the File object is made here; the camera app creates the file when it writes to the
     * granted URI.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        String path = getTempDirectoryPath(getApplicationContext());
        return new File(path, imageFileName + ".jpg");
    }

    /**
     * Builds the login link: s is the URL-encoded email, t the current time in seconds, sid the
     * first child id for non-staff users, and e an MD5 over a constant prefix plus t, the email
     * and, for non-staff only, the child id, in the same order as the parameters.
     */
    private String getPortalURL(){
        // Milliseconds divided by 1000, so t is whole seconds; for example 1500999 ms gives
        // t=1500.
        String timestamp =  Long.toString((new Date()).getTime()/1000L);
        String versionName;
        String signature;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, v is sent as "NA".
            versionName = pInfo.versionName;
        }catch (PackageManager.NameNotFoundException e){
            versionName = "NA";
        }
        // Only the email is URL-encoded, so "a+b@x" is sent as "a%2Bb%40x"; the other values are
        // appended as they are.
        String portalURL = "https://portal.school.example/api/fenrozo/proxy_login_fenrozo_v2.php?s=" + Uri.encode(prefers.getString("user_email", "")) + "&t=" + timestamp;
        // Every user_type except "staff", including a missing one, takes the child-id form of the
        // link and signature.
        if(!prefers.getString("user_type", "").equals("staff")){
            portalURL += "&sid=" + prefers.getString("child1_id", "");
            signature = VSAUtils.md5( "SALT_PLACEHOLDER" + timestamp + prefers.getString("user_email", "")  + prefers.getString("child1_id", ""));
        } else {
            signature = VSAUtils.md5( "SALT_PLACEHOLDER" + timestamp + prefers.getString("user_email", ""));
        }
        // v, x, y and z add the app version, the platform name, the SDK level and the device model
        // from VSAUtils.
        portalURL += "&e=" + signature + "&v=" + versionName + "&x=Android&y=" + Build.VERSION.SDK_INT + "&z=" + VSAUtils.getDeviceModel();

        return portalURL;
    }

    // Handle VSA Portal login
    private boolean isVSAPortalLoginExpired(){
        // The first call stores the current time and reports expired, so a brand-new install
        // refreshes at once.
        if(!prefers.contains("vsa_portal_expiry")){
            // Save current time to the key
            SharedPreferences.Editor ed = prefers.edit();
            ed.putLong("vsa_portal_expiry", (new Date()).getTime());
            ed.apply();

            //Return right now
            return true;
        } else{
            // Get current time
            long now = (new Date()).getTime();
            // Get saved time (expiry time is the saved time)
            long expiry = prefers.getLong("vsa_portal_expiry", 0);

            // Expired whenever the stored time lies before the current clock time: stored 1000 ms
            // against now 2000 ms gives true, and equal values give false.
            if(expiry < now) {
                return true;
            } else {
                return false;
            }
        }
    }

    private void refreshVSAPortalLogin(){
        // When expired, the signed login URL is requested again on OkHttp's background thread so
        // the portal session is renewed.
        if(isVSAPortalLoginExpired()){
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(getPortalURL())
                    .build();
            Log.d(TAG, "Request: GET " + request.url());

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Request failed (e.g., network error)
                    Log.e(TAG, "Request failed: " + call.request().url() + " - " + e.getMessage());

                    // Display dialog for error message
                    runOnUiThread(() -> showErrorDialog(getResources().getString(R.string.error_login)));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Log the HTTP response code and the requested URL for traceability
                    Log.d(TAG, "Response: " + call.request().url() + " -> HTTP " + response.code());
                    // Only the status is logged; the body is never read, and closing the response
                    // releases the connection.
                    response.close();
                }
            });
        }
    }

    /**
     * The only button finishes the activity, so this dialog ends the portal screen; it is used for
     * a missing login and for a failed refresh.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PortalViewActivity.this);
        alertDialog.setTitle(getResources().getString(R.string.error));
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
        // Coloured after show(), because the button does not exist before the dialog is shown.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.design_default_color_primary));
    }

    // JavaScript injected into every loaded page: intercepts form submits whose action (the form's own, or a
    // submit button's formaction override) contains "pdf", as well as programmatic form.submit() calls, and
    // fetches the response itself instead of letting the WebView navigate.
    // Reports back to the app via the AndroidPdfBridge JavascriptInterface:
    //   - onDiagnostic(msg) for state tracing
    //   - onPdfFormStart(actionUrl) when the fetch is about to begin
    //   - onPdfFormResult(base64, contentType, contentDisposition, actionUrl) with the fetched body base64-encoded
    //   - onPdfFormError(error, actionUrl) when the fetch fails or the interception throws
    private static final String PDF_FORM_INTERCEPT_JS =
            "(function(){" +
            "  if (window.__vsaPdfHookInstalled) return;" +
            "  window.__vsaPdfHookInstalled = true;" +
            "  function diag(msg) { if (window.AndroidPdfBridge && window.AndroidPdfBridge.onDiagnostic) { window.AndroidPdfBridge.onDiagnostic(String(msg)); } }" +
            "  function getFormAction(form) { return form.getAttribute('action') || ''; }" +
            "  function getFormMethod(form) { return form.getAttribute('method') || 'GET'; }" +
            "  function looksLikePdf(u) { return !!u && typeof u === 'string' && u.toLowerCase().indexOf('pdf') !== -1; }" +
            "  function doIntercept(form, overrideAction, overrideMethod) {" +
            "    try {" +
            "      var actionUrl = overrideAction || getFormAction(form);" +
            "      var method = (overrideMethod || getFormMethod(form)).toUpperCase();" +
            "      diag('Intercepting PDF form submit: ' + method + ' ' + actionUrl);" +
            "      if (window.AndroidPdfBridge) { window.AndroidPdfBridge.onPdfFormStart(actionUrl); }" +
            "      var formData = new FormData(form);" +
            "      var fetchOpts = { method: method, credentials: 'include' };" +
            "      if (method === 'POST') {" +
            "        fetchOpts.body = formData;" +
            "      } else {" +
            "        var params = new URLSearchParams();" +
            "        var entries = formData.entries(); var pair;" +
            "        while (!(pair = entries.next()).done) { params.append(pair.value[0], pair.value[1]); }" +
            "        var qs = params.toString();" +
            "        actionUrl = actionUrl + (actionUrl.indexOf('?') === -1 ? '?' : '&') + qs;" +
            "      }" +
            "      fetch(actionUrl, fetchOpts).then(function(resp){" +
            "        diag('Fetch response for ' + actionUrl + ': HTTP ' + resp.status + ' Content-Type=' + resp.headers.get('Content-Type'));" +
            "        var contentType = resp.headers.get('Content-Type') || '';" +
            "        var contentDisposition = resp.headers.get('Content-Disposition') || '';" +
            "        return resp.arrayBuffer().then(function(buf){" +
            "          var bytes = new Uint8Array(buf);" +
            "          var binary = '';" +
            "          var chunk = 0x8000;" +
            "          for (var i = 0; i < bytes.length; i += chunk) {" +
            "            binary += String.fromCharCode.apply(null, bytes.subarray(i, i + chunk));" +
            "          }" +
            "          var base64 = window.btoa(binary);" +
            "          if (window.AndroidPdfBridge) {" +
            "            window.AndroidPdfBridge.onPdfFormResult(base64, contentType, contentDisposition, actionUrl);" +
            "          }" +
            "        });" +
            "      }).catch(function(err){" +
            "        diag('Fetch failed for ' + actionUrl + ': ' + err);" +
            "        if (window.AndroidPdfBridge) { window.AndroidPdfBridge.onPdfFormError(String(err), actionUrl); }" +
            "      });" +
            "    } catch (ex) {" +
            "      diag('doIntercept threw: ' + ex);" +
            "      if (window.AndroidPdfBridge) { window.AndroidPdfBridge.onPdfFormError(String(ex), ''); }" +
            "    }" +
            "  }" +
            "  document.addEventListener('submit', function(e){" +
            "    var form = e.target;" +
            "    if (!form || form.tagName !== 'FORM') return;" +
            "    var submitter = e.submitter || null;" +
            "    var formactionOverride = submitter && submitter.getAttribute && submitter.getAttribute('formaction');" +
            "    var effectiveAction = formactionOverride || getFormAction(form);" +
            "    if (!looksLikePdf(effectiveAction)) return;" +
            "    e.preventDefault();" +
            "    e.stopPropagation();" +
            "    var methodOverride = submitter && submitter.getAttribute && submitter.getAttribute('formmethod');" +
            "    doIntercept(form, formactionOverride, methodOverride);" +
            "  }, true);" +
            "  var __origSubmit = HTMLFormElement.prototype.submit;" +
            "  HTMLFormElement.prototype.submit = function() {" +
            "    var action = getFormAction(this);" +
            "    if (looksLikePdf(action)) {" +
            "      doIntercept(this, null, null);" +
            "      return;" +
            "    }" +
            "    return __origSubmit.apply(this, arguments);" +
            "  };" +
            "})();";

    /**
     * Methods called by the injected script; they run on the WebView's JavaScript bridge thread,
     * which is why UI work here goes through runOnUiThread or the overlay helpers that post to the
     * UI thread.
     */
    private class PdfFormBridge {
        @JavascriptInterface
        public void onDiagnostic(String msg) {
            Log.d(TAG, "JS diag: " + msg);
        }

        @JavascriptInterface
        public void onPdfFormStart(String actionUrl) {
            Log.d(TAG, "JS form intercept starting fetch for " + actionUrl);
            // The submit has been suppressed, so show a spinner while the fetch runs.
            showPdfLoadingOverlay();
        }

        @JavascriptInterface
        public void onPdfFormResult(String base64, String contentType, String contentDisposition, String actionUrl) {
            Log.d(TAG, "JS form intercept result for " + actionUrl + " Content-Type=" + contentType
                    + " Content-Disposition=" + contentDisposition);
            try {
                // The script base64-encodes the body with btoa; decoding gives back the original
                // bytes, all held in memory.
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                Log.d(TAG, "JS form download for " + actionUrl + ": " + bytes.length + " bytes");
                // The first bytes decide the path: a real PDF opens in the viewer, while anything
                // else, such as an HTML error page, is saved under a name guessed from the action
                // URL and Content-Disposition and opened by type.
                if (isPdfContent(bytes)) {
                    savePdfBytesAndOpen(bytes);
                } else {
                    logNonPdfPreview(actionUrl, bytes);
                    // Forward the server's Content-Disposition so the intended file name can be used
                    saveGenericBytesAndOpen(bytes, actionUrl, contentDisposition, contentType);
                }
            } catch (Exception e) {
                // Bad base64 or any other failure while processing removes the spinner and offers
                // to open the action URL in a browser.
                hidePdfLoadingOverlay();
                Log.e(TAG, "Failed to process JS-intercepted form download for " + actionUrl + ": " + e.getMessage());
                runOnUiThread(() -> showPdfLoadFailedDialog(actionUrl));
            }
        }

        @JavascriptInterface
        public void onPdfFormError(String error, String actionUrl) {
            // Called when the script's fetch rejects or its interception throws; the same cleanup
            // and dialog as a processing failure.
            hidePdfLoadingOverlay();
            Log.e(TAG, "JS form intercept failed for " + actionUrl + ": " + error);
            runOnUiThread(() -> showPdfLoadFailedDialog(actionUrl));
        }
    }

    private void showPdfLoadFailedDialog(String url) {
        // Shows nothing once the activity is closing, because a dialog cannot be attached to a
        // finishing window.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.error))
                .setMessage(getResources().getString(R.string.error_pdf_load_failed))
                .setPositiveButton(getResources().getString(R.string.open_in_browser), (dialog, which) -> {
                    try {
                        // "Open in browser" sends the URL out as a view intent; for the empty URL
                        // the script passes after an exception the launch fails and is only
                        // logged.
                        Intent externalWebpage = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(externalWebpage);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to open PDF URL in browser: " + url, e);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Downloads a PDF-like URL outside the WebView with the WebView's identity, so the server sees
     * the same session.
     */
    private void handlePdfUrl(String url) {
        try {
            // Dedicated client with longer timeouts for file downloads
            OkHttpClient fileClient = buildDownloadHttpClient();

            // Send the WebView's own User-Agent, Referer and session cookies so the backend treats this
            // request like one made by the WebView itself
            Request.Builder pdfRequestBuilder = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", webView.getSettings().getUserAgentString())
                    .addHeader("Referer", refererForUrl());
            // The WebView's cookies for this exact URL carry the portal session; without any, the
            // request goes out without a Cookie header.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                pdfRequestBuilder.addHeader("Cookie", cookie);
            }

            // Callbacks run on an OkHttp worker thread, so reading the body and writing files
            // happen off the UI thread, while dialogs and the overlay are posted back to it.
            fileClient.newCall(pdfRequestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "PDF download failed for " + url + ": " + e.getMessage());
                    hidePdfLoadingOverlay();
                    runOnUiThread(() -> showPdfLoadFailedDialog(url));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d(TAG, "PDF request: " + url + " -> HTTP " + response.code()
                            + " Content-Type=" + response.header("Content-Type")
                            + " Content-Length=" + response.header("Content-Length"));
                    // Only a 2xx status with a body is read; any other status shows the failure
                    // dialog.
                    if (response.isSuccessful() && response.body() != null) {
                        byte[] bytes = response.body().bytes();
                        // Logs only; a short body is still processed below.
                        logSizeMismatchIfAny(url, response, bytes);

                        // Example: a lapsed session answering with a 200 HTML login page does not
                        // start with "%PDF", so it is saved as a file typed text/html and opened
                        // by whatever app handles that.
                        if (isPdfContent(bytes)) {
                            savePdfBytesAndOpen(bytes);
                        } else {
                            logNonPdfPreview(url, bytes);
                            // No Content-Disposition is passed here, so the file name comes from
                            // the URL and the response type.
                            saveGenericBytesAndOpen(bytes, url, null, response.header("Content-Type"));
                        }
                    } else {
                        Log.e(TAG, "PDF request failed: " + url + " -> HTTP " + response.code());
                        hidePdfLoadingOverlay();
                        runOnUiThread(() -> showPdfLoadFailedDialog(url));
                    }
                }
            });

        } catch (Exception e) {
            // Catches errors raised before the request is queued, such as Request.Builder
            // rejecting a malformed URL.
            Log.e(TAG, "Failed to handle PDF URL " + url + ": " + e.getMessage(), e);
            hidePdfLoadingOverlay();
            runOnUiThread(() -> showPdfLoadFailedDialog(url));
        }
    }

    /**
     * A fresh client per download: 30 s to connect and 60 s for reads and writes, following
     * redirects including those that switch between http and https.
     */
    private OkHttpClient buildDownloadHttpClient() {
        return new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * The Referer is the page the WebView is showing; if it has none, a newly signed login URL
     * stands in. The callers here run on the UI thread, where WebView.getUrl must be called.
     */
    private String refererForUrl() {
        // Use the page currently shown in the WebView, falling back to the portal login URL
        String currentPage = webView != null ? webView.getUrl() : null;
        return currentPage != null ? currentPage : getPortalURL();
    }

    /**
     * Any card already showing is removed first, so at most one spinner exists however many loads
     * start.
     */
    private void showPdfLoadingOverlay() {
        runOnUiThread(() -> {
            hidePdfLoadingOverlayInternal();
            // Sizes are in dp scaled by density: at density 2.0 the card is at least 280 by 220 px
            // with 32 px side padding.
            float density = getResources().getDisplayMetrics().density;

            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            int cardMinWidth = (int) (140 * density);
            int cardMinHeight = (int) (110 * density);
            card.setMinimumWidth(cardMinWidth);
            card.setMinimumHeight(cardMinHeight);
            int padding = (int) (16 * density);
            int topPadding = (int) (12 * density);
            card.setPadding(padding, topPadding, padding, topPadding);

            // Semi-transparent dark rounded rectangle background
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xBF000000); // ~75% opaque black
            background.setCornerRadius(14 * density);
            card.setBackground(background);

            ProgressBar spinner = new ProgressBar(this);
            spinner.setIndeterminate(true);
            if (spinner.getIndeterminateDrawable() != null) {
                // Tints the spinner white so it shows against the dark card.
                spinner.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            }

            TextView label = new TextView(this);
            label.setText("Loading PDF...");
            label.setTextColor(0xFFFFFFFF);
            label.setTextSize(14);
            label.setTypeface(label.getTypeface(), Typeface.BOLD);
            label.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = topPadding;

            card.addView(spinner);
            card.addView(label, labelParams);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            ViewGroup contentView = findViewById(android.R.id.content);
            // Added to the activity's root content frame, centred above the WebView and the bottom
            // bar.
            contentView.addView(card, params);
            pdfLoadingOverlayView = card;
        });
    }

    /**
     * Safe to call from any thread because the removal is posted to the UI thread; use the
     * internal version when already on it.
     */
    private void hidePdfLoadingOverlay() {
        runOnUiThread(this::hidePdfLoadingOverlayInternal);
    }

    /**
     * Calling it with nothing showing does nothing, and the field is always null afterwards.
     */
    private void hidePdfLoadingOverlayInternal() {
        if (pdfLoadingOverlayView != null) {
            ViewGroup parent = (ViewGroup) pdfLoadingOverlayView.getParent();
            if (parent != null) {
                parent.removeView(pdfLoadingOverlayView);
            }
            pdfLoadingOverlayView = null;
        }
    }

    /**
     * Warns when the body size differs from the declared Content-Length, for example a declared
     * 50000 against 48000 bytes received; a non-numeric header is ignored.
     */
    private void logSizeMismatchIfAny(String url, Response response, byte[] bytes) {
        String contentLength = response.header("Content-Length");
        if (contentLength != null) {
            try {
                long expected = Long.parseLong(contentLength);
                if (expected != bytes.length) {
                    Log.w(TAG, "Download size mismatch for " + url
                            + ": declared=" + expected + " actual=" + bytes.length
                            + " (possible truncated/incomplete download)");
                }
            } catch (NumberFormatException ignored) {}
        } else {
            Log.d(TAG, "Download for " + url + " had no Content-Length header; received "
                    + bytes.length + " bytes");
        }
    }

    /**
     * Helps identify what came back instead of a PDF, for example a login page.
     */
    private void logNonPdfPreview(String url, byte[] bytes) {
        // Log a short, whitespace-collapsed preview of a non-PDF body (e.g. an error or login page)
        int previewLength = Math.min(bytes.length, 300);
        // Up to 300 bytes are decoded as UTF-8, so a character cut at the boundary shows as a
        // replacement character; runs of whitespace become single spaces.
        String preview = new String(bytes, 0, previewLength, StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
        Log.w(TAG, "Expected PDF but got non-PDF content (" + bytes.length + " bytes) for " + url + ". Preview: " + preview);
    }

    // Fetches a download with a generic or missing MIME type and sniffs the bytes: PDFs open in the in-app
    // viewer, anything else is saved to Downloads and opened with the system handler for its type.
    private void handleUnknownDownload(String url, String userAgent, String contentDisposition) {
        OkHttpClient client = buildDownloadHttpClient();
        // The listener's User-Agent is used when given; a null one falls back to the WebView's own
        // string.
        if (userAgent == null) {
            userAgent = webView.getSettings().getUserAgentString();
        }
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", userAgent);
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            requestBuilder.addHeader("Cookie", cookie);
        }
        // Referer is added last, after the optional Cookie header.
        Request request = requestBuilder
                .addHeader("Referer", refererForUrl())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Unlike handlePdfUrl, failures here only remove the spinner and log; no dialog is
                // shown.
                hidePdfLoadingOverlay();
                Log.e(TAG, "Download failed for " + url + ": " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "Download request: " + url + " -> HTTP " + response.code()
                        + " Content-Type=" + response.header("Content-Type")
                        + " Content-Length=" + response.header("Content-Length"));
                if (response.isSuccessful() && response.body() != null) {
                    byte[] bytes = response.body().bytes();
                    logSizeMismatchIfAny(url, response, bytes);
                    // The server's generic type is ignored in favour of the content itself, so a
                    // PDF sent as octet-stream still opens in the viewer.
                    if (isPdfContent(bytes)) {
                        Log.d(TAG, "Sniffed content as PDF (server reported generic mimetype): " + url);
                        savePdfBytesAndOpen(bytes);
                    } else {
                        logNonPdfPreview(url, bytes);
                        // The Content-Disposition from the WebView's download event lets the saved
                        // file keep the server's intended name.
                        saveGenericBytesAndOpen(bytes, url, contentDisposition, response.header("Content-Type"));
                    }
                } else {
                    hidePdfLoadingOverlay();
                    Log.e(TAG, "Download failed: " + url + " -> HTTP " + response.code());
                }
            }
        });
    }

    /**
     * Writes two copies: a temp file in the app cache named with milliseconds, and a Downloads
     * copy named PDF_yyyyMMdd_HHmmss.pdf; the viewer opens the Downloads copy, and onResume later
     * deletes the temp one.
     */
    private void savePdfBytesAndOpen(byte[] bytes) {
        File tempFile = new File(getCacheDir(), "temp_pdf_" + System.currentTimeMillis() + ".pdf");
        // Save a copy to the public Downloads folder so the user can find/share the file later
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File permanentFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "PDF_" + timestamp + ".pdf");
        try {
            // An IOException at either write skips everything after it: no path is recorded and
            // the viewer does not open, and the catch still removes the spinner.
            FileOutputStream tempStream = new FileOutputStream(tempFile);
            tempStream.write(bytes);
            tempStream.close();
            // Save a second copy to the public Downloads folder
            FileOutputStream permanentStream = new FileOutputStream(permanentFile);
            permanentStream.write(bytes);
            permanentStream.close();
            SharedPreferences.Editor ed = prefers.edit();
            // Only the newest temp path is kept, since each save overwrites this key.
            ed.putString("temp_pdf_path", tempFile.getAbsolutePath());
            ed.apply();
            runOnUiThread(() -> {
                // Runs on the UI thread because the caller is an OkHttp or bridge thread; the
                // spinner is removed before the viewer starts.
                hidePdfLoadingOverlayInternal();
                // Open the PDF in the in-app viewer
                Intent intent = PdfViewerActivity.Companion.launchPdfFromPath(
                        PortalViewActivity.this,
                        permanentFile.getAbsolutePath(),
                        "PDF Document",
                        saveTo.ASK_EVERYTIME,
                        false,
                        true,
                        null,
                        CacheStrategy.MAXIMIZE_PERFORMANCE
                );
                // Let user download the PDF file
                intent.putExtra("enable_download", true);
                // The enable_download extra is added to the viewer intent before launch so the
                // viewer offers saving the document.
                startActivity(intent);
            });
        } catch (IOException e) {
            runOnUiThread(() -> {
                hidePdfLoadingOverlayInternal();
                Log.e(TAG, "Failed to save PDF file: " + e.getMessage());
            });
        }
    }

    /**
     * Saves non-PDF bytes to the public Downloads folder under a name guessed from the URL,
     * Content-Disposition and type, for example attachment; filename="marks.xlsx" gives
     * marks.xlsx; a file already there with that name is overwritten.
     */
    private void saveGenericBytesAndOpen(byte[] bytes, String url, String contentDisposition, String mimeType) {
        String fileName = URLUtil.guessFileName(url, contentDisposition,
                mimeType != null ? mimeType : "application/octet-stream");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        } catch (IOException e) {
            // If the write fails, the spinner is removed and nothing is opened.
            hidePdfLoadingOverlay();
            Log.e(TAG, "Failed to save downloaded file '" + fileName + "': " + e.getMessage());
            return;
        }

        Log.d(TAG, "Saved downloaded file to " + file.getAbsolutePath());

        String openMimeType = mimeType;
        if (openMimeType == null || openMimeType.isEmpty() || "application/octet-stream".equals(openMimeType)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            openMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (openMimeType == null) openMimeType = "*/*";
        }
        // Copied into a final variable so the lambda below can capture it.
        String resolvedMimeType = openMimeType;

        runOnUiThread(() -> {
            hidePdfLoadingOverlayInternal();
            try {
                // Other apps receive a content URI with a read grant instead of a raw file path; a
                // file outside the provider's configured paths makes getUriForFile throw, which is
                // caught and logged.
                Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setDataAndType(fileUri, resolvedMimeType);
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // With no app for the type the file stays in Downloads and only a warning is
                // logged.
                if (openIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(openIntent);
                } else {
                    // Saved to Downloads, but no installed app can open this file type
                    Log.w(TAG, "No app found to open downloaded file of type " + resolvedMimeType
                            + "; file saved to Downloads: " + file.getAbsolutePath());
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to open downloaded file: " + e.getMessage());
            }
        });
    }

    /**
     * Sniffs the first four bytes for "%PDF"; an empty or 3-byte body, or one starting with
     * whitespace, is not treated as a PDF.
     */
    private boolean isPdfContent(byte[] bytes) {
        // Check for the "%PDF" header at the start of the file
        return bytes.length >= 4 && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F';
    }

    /**
     * Fetches the version JSON on every onCreate, logged in or not; failures and parse errors are
     * only logged, and the app runs on unchanged.
     */
    private void checkAppVersion() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://admin.vendor.example/app_api/version-checker")
                .build();
        Log.d(TAG, "Request: GET " + request.url());

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Version check failed for " + call.request().url() + ": " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "Response: " + call.request().url() + " -> HTTP " + response.code());
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String jsonData = response.body().string();
                        JSONObject versionInfo = new JSONObject(jsonData);
                        
                        // Missing keys read as "" and that check is skipped; a missing update URL
                        // falls back to the store's market link.
                        String minVersion = versionInfo.optString("android_minimum_required_version", "");
                        String latestVersion = versionInfo.optString("android_latest_version", "");
                        String updateUrl = versionInfo.optString("android_update_url", "market://details?id=com.fenrozo.vsa.app");
                        
                        String currentVersion = getAppVersionName();
                        
                        // Check if app version is below minimum required (blocking)
                        if (!minVersion.isEmpty() && compareVersions(currentVersion, minVersion) < 0) {
                            runOnUiThread(() -> showUpdateAlert(true, updateUrl));
                        }
                        // Check if app version is below latest (optional, non-blocking)
                        else if (!latestVersion.isEmpty() && compareVersions(currentVersion, latestVersion) < 0) {
                            runOnUiThread(() -> showUpdateAlert(false, updateUrl));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing version info: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * The installed versionName, or "0.0.0" when the lookup fails, which is lower than any version
     * with a non-zero part.
     */
    private String getAppVersionName() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0.0.0";
        }
    }

    /**
     * Compares dot-separated parts as numbers, padding the shorter version with zeros, so "1.2"
     * equals "1.2.0" and "1.10" is above "1.9"; only the sign of the result matters.
     */
    private int compareVersions(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int v1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
            int v2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;
            
            if (v1 != v2) {
                // The difference of the first unequal parts: 2.3 against 2.10 returns 3 - 10 = -7,
                // meaning older.
                return v1 - v2;
            }
        }
        return 0;
    }

    /**
     * Reads the leading digits of one version part and treats anything unreadable as 0.
     */
    private int parseVersionPart(String part) {
        try {
            // Keep only the leading digits (e.g. "3-beta" -> 3)
            return Integer.parseInt(part.replaceAll("[^0-9].*", ""));
        } catch (NumberFormatException e) {
            // Reached for a part with no leading digits, such as "beta" or the empty part in
            // "1..2", and for digit runs too long for an int.
            return 0;
        }
    }

    /**
     * Mandatory updates cannot be dismissed by back or outside taps and have no "Not now"; Update
     * opens the store or URL and then closes this activity. Since an AlertDialog button also
     * dismisses the dialog, the mandatory dialog is gone even when opening the URL fails.
     */
    private void showUpdateAlert(boolean isMandatory, String updateUrl) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PortalViewActivity.this);
        alertDialog.setTitle(getResources().getString(R.string.update_required_title));
        
        if (isMandatory) {
            alertDialog.setMessage(getResources().getString(R.string.update_required_message));
            alertDialog.setCancelable(false);
        } else {
            alertDialog.setMessage(getResources().getString(R.string.update_available_message));
        }
        
        alertDialog.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                    startActivity(intent);
                    
                    // Finish the app for mandatory updates
                    if (isMandatory) {
                        finish();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to open update URL: " + e.getMessage());
                }
            }
        });
        
        if (!isMandatory) {
            alertDialog.setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        
        AlertDialog alert = alertDialog.create();
        alert.show();
        // Colours are set after show(), the first point at which the buttons exist; the negative
        // one exists only in the optional dialog.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.design_default_color_primary));
        if (!isMandatory) {
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.design_default_color_primary));
        }
    }
}
