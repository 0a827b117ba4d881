/*
 * Tests WebClient.Builder's settings and the URL handling of the WebViewClient it installs, each
 * on a WebView built on a plain Robolectric Activity. The first test rebuilds one WebView twice to
 * show that a later option overrides an earlier one. The second test checks that non-http schemes
 * start an outside activity, that http loads in place, and the asset and SD-card load helpers.
 */
package com.zero.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {

    @Test
    public void builderOptionsSetTheWebView() {
        WebView webView = new WebView(Robolectric.setupActivity(Activity.class));
        new WebClient.Builder().webView(webView).enableJS(false).enableZoom(true).build();
        WebSettings settings = webView.getSettings();
        assertFalse(settings.getJavaScriptEnabled());
        assertTrue(settings.getBuiltInZoomControls());

        // Adding a JavaScript interface turns JavaScript on even though enableJS(false) was asked,
        // and this build also leaves mixed content never allowed.
        new WebClient.Builder().webView(webView).enableJS(false).addJsInterface("bridge", new Object()).build();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Building without a WebView fails with a RuntimeException.
        assertThrows(RuntimeException.class, () -> new WebClient.Builder().enableJS(true).build());
    }

    @Test
    public void withoutHelperOtherSchemesOpenAnAppAndHttpLoadsInPlace() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WebView webView = new WebView(activity);
        WebClient client = new WebClient.Builder().webView(webView).build();
        WebViewClient viewClient = shadowOf(webView).getWebViewClient();

        // A tel: link is consumed, returning true, and handed to an ACTION_VIEW intent carrying
        // the same URI.
        assertTrue(viewClient.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:10086", view.getDataString());
        // An http link returns false and is loaded in the same WebView.
        assertFalse(viewClient.shouldOverrideUrlLoading(webView, "http://app-front.example/a"));
        assertEquals("http://app-front.example/a", shadowOf(webView).getLastLoadedUrl());

        client.loadAssetsHtml("index.html");
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        client.loadSdHtml("index.html");
        assertEquals("content://com.android.htmlfileprovider/sdcard/index.html", shadowOf(webView).getLastLoadedUrl());
        client.clearCache();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
    }
}
