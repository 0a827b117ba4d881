/*
 * Robolectric tests drive WebActivity through its lifecycle, its WebView clients and its
 * JavaScript bridge, checking which URL or script the WebView receives and which Android effects
 * follow, such as toasts, started intents, finishing and process kill. Each test starts an
 * activity with Page.launch and reads its WebView, bridge and last script through Page's static
 * helpers. Several tests launch a second activity in the same test to check that state written by
 * the first, the first-open flag or a saved session, is seen by the next launch.
 */
package com.zero.credit;

import static com.zero.credit.Page.bridge;
import static com.zero.credit.Page.lastJs;
import static com.zero.credit.Page.launch;
import static com.zero.credit.Page.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String FRONT_END = "https://app-front.example";

    @Test
    public void startLoadsFrontEndWithBridge() {
        WebActivity activity = launch().get();
        WebView webView = webView(activity);
        // A fresh launch keeps the toolbar and the progress bar hidden and goes straight to the
        // front-end URL with JavaScript on, zoom controls off and file access on.
        assertEquals(View.GONE, activity.findViewById(R.id.tool_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(FRONT_END, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge(activity));
        assertNotNull(shadowOf(webView).getWebChromeClient());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getBuiltInZoomControls());
        assertTrue(settings.getAllowFileAccess());
    }

    @Test
    public void progressAndFirstFinishRestoreSessionThenLaterLaunchOpensApp() {
        WebActivity activity = launch().get();
        WebView webView = webView(activity);
        // The chrome client forwards page progress to the progress bar, so 40 reported here must
        // show up as 40 on the bar.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());

        // The first finished load with the first-open flag still set injects a script that writes
        // the stored token into sessionStorage under loginSession.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, FRONT_END);
        assertTrue(lastJs(activity).contains("sessionStorage.setItem('loginSession',token)"));
        // The default of true means this assertion passes only if the first finish stored false,
        // not if the key is simply absent.
        assertFalse(PreferencesUtils.getBoolean(PreferencesUtils.IS_FIRST_OPEN, true));

        // A second launch sees the cleared flag, so its finished load calls openApp('1') instead
        // of restoring the session.
        WebActivity later = launch().get();
        shadowOf(webView(later)).getWebViewClient().onPageFinished(webView(later), FRONT_END);
        assertEquals("javascript:openApp('1')", lastJs(later));
    }

    @Test
    public void localImageLinksAreServedAndMissingOrOtherOnesAreNot() throws Exception {
        WebActivity activity = launch().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        File image = new File(activity.getCacheDir(), "local.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writing a real 4x4 PNG gives the cache file content whose bytes the intercepted
            // response must return unchanged.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A request to host creditimg followed by an absolute file path is answered from that
        // file; the response says image/jpg even though the file is a PNG.
        WebResourceResponse response = client.shouldInterceptRequest(webView, "https://creditimg" + image.getPath());
        assertEquals("image/jpg", response.getMimeType());
        try (InputStream in = response.getData(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
            assertArrayEquals(Files.readAllBytes(image.toPath()), bytes.toByteArray());
        }
        // A path with no file behind it and the same path on another host both give null, leaving
        // the WebView to fetch them itself.
        assertNull(client.shouldInterceptRequest(webView, "https://creditimg/missing.png"));
        assertNull(client.shouldInterceptRequest(webView, "https://other.example" + image.getPath()));
    }

    @Test
    public void backRunsRouteScriptAndExitNeedsTwoCalls() {
        WebActivity activity = launch().get();
        // Back does not finish the activity; it runs a script that steps the page's history back
        // one entry.
        activity.onBackPressed();
        assertTrue(lastJs(activity).contains("window.history.go(-1)"));

        // The first exit call only warns with a toast and leaves the activity running; the second
        // call finishes it.
        bridge(activity).exit();
        assertEquals("再点一次退出!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        bridge(activity).exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callPhoneDials() {
        WebActivity activity = launch().get();
        bridge(activity).callPhone("10086");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number goes into a tel: URI on an ACTION_DIAL intent.
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void safeExitFinishesAndKillsProcess() {
        WebActivity activity = launch().get();
        bridge(activity).safeExit();
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill of the test process's own pid without ending the test
        // JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void sessionIsKeptAcrossLaunchesAndResumeOpensApp() {
        ActivityController<WebActivity> controller = launch();
        WebActivity activity = controller.get();
        bridge(activity).saveDomStorageToSp("loginSession", "token-1");
        // Stopping the activity injects a script that hands the sessionStorage login value back
        // through interfacePhone.saveDomStorageToSp.
        controller.pause().stop();
        assertTrue(lastJs(activity).contains("window.interfacePhone.saveDomStorageToSp('loginSession',token)"));
        controller.restart().resume();
        // Restarting and resuming the same activity must not call openApp.
        assertFalse(lastJs(activity).contains("openApp"));

        WebActivity later = launch().get();
        // The token saved by the first activity is read back by a fresh launch, so it outlives the
        // activity.
        assertEquals("token-1", bridge(later).getSpToDomStorage("loginSession"));
        shadowOf(webView(later)).getWebViewClient().onPageFinished(webView(later), FRONT_END);
        ActivityController<WebActivity> laterController = launch();
        laterController.pause().resume();
        // Pausing and resuming a launch that follows a stored session calls openApp('0'), unlike
        // the openApp('1') sent on a finished load after first open.
        assertEquals("javascript:openApp('0')", lastJs(laterController.get()));
    }

    @Test
    public void toolbarMenuClearsCacheAndSetsUrl() {
        WebActivity activity = launch().get();
        WebView webView = webView(activity);
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        // The clear action both clears the WebView cache and loads the takePhotos(2) script.
        toolbar.getMenu().performIdentifierAction(R.id.action_clear, 0);
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals("javascript:window.interfacePhone.takePhotos(2)", shadowOf(webView).getLastLoadedUrl());

        toolbar.getMenu().performIdentifierAction(R.id.action_set_url, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's negative button applies the entered URL; with the text left unedited the
        // WebView keeps its last loaded URL.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        lastJs(activity);
        assertEquals("javascript:window.interfacePhone.takePhotos(2)", shadowOf(webView).getLastLoadedUrl());

        toolbar.getMenu().performIdentifierAction(R.id.action_set_url, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Page.find(dialog.getWindow().getDecorView(), EditText.class).setText("https://other.example");
        // After the field is edited, the same button loads the typed URL.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        lastJs(activity);
        assertEquals("https://other.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void closeClearsCacheAndDestroysWebView() {
        ActivityController<WebActivity> controller = launch();
        WebView webView = webView(controller.get());
        // Destroying the activity clears the cache, detaches the WebView from its parent and
        // destroys it.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
