/*
 * Wraps an Android WebView and configures its settings, page client, optional chrome client and
 * JavaScript bridge objects in one pass from a Builder. The Builder collects options and bridge
 * objects, then build() hands them to the private constructor, which checks the view, applies
 * settings, installs a WebViewClient that forwards its callbacks to an optional
 * WebViewClientHelper, adds the bridge objects and finally sets the chrome client. The view is
 * held only through a SoftReference, so every public load or cache call checks the reference again
 * first. Options are fixed once built; there are no setters on WebClient.
 */
package com.zero.credit;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Holds the configured view and the options it was built with; when a WebViewClientHelper is
 * supplied, its results replace the built-in URL handling and request interception.
 */
public class WebClient {
    private final WebViewClientHelper helper;
    private final WebChromeClient mWebChromeClient;
    private final boolean isHttpsSupport;
    /**
     * A soft reference, so the view can be cleared under memory pressure; checkRefExits() must run
     * before any get() that is dereferenced.
     */
    private SoftReference<WebView> mWebView;
    private final boolean isOptimizeImgEnable;
    private final boolean isMediaGestureEnable;
    private final boolean isZoomEnable;
    private final boolean isDebugEnable;
    private final boolean isJsEnable;
    private final boolean isAccess;

    /**
     * Maps the JavaScript-visible name to the bridge object; the Builder always passes its own
     * map, possibly empty, but the null check in addJavaInterfaces still covers null.
     */
    private HashMap<String, Object> interfaces;

    /**
     * Registers each map entry under its key as a global object in the page's JavaScript; an empty
     * map adds nothing, and a repeated key cannot occur because map keys are unique.
     */
    @SuppressLint("JavascriptInterface")
    private void addJavaInterfaces() {
        if (interfaces != null) {
            Set<String> nameSets = interfaces.keySet();
            for (String name : nameSets) {
                mWebView.get().addJavascriptInterface(interfaces.get(name), name);
            }
        }
    }

    /**
     * Order matters here: settings run first, so the removal of the built-in bridge names happens
     * before the caller's objects are added, and JavaScript is already switched on when the
     * bridges arrive.
     */
    private WebClient(WebView webView,
                      HashMap<String, Object> interfaces,
                      WebViewClientHelper helper,
                      WebChromeClient client,
                      boolean isHttpsSupport,
                      boolean isOptimizeImgEnable,
                      boolean isMediaGestureEnable,
                      boolean isZoomEnable,
                      boolean isDebugEnable,
                      boolean isJsEnable,
                      boolean isAccess) {
        mWebView = new SoftReference<>(webView);
        this.isJsEnable = isJsEnable;
        this.isDebugEnable = isDebugEnable;
        this.isZoomEnable = isZoomEnable;
        this.isMediaGestureEnable = isMediaGestureEnable;
        this.isOptimizeImgEnable = isOptimizeImgEnable;
        this.isHttpsSupport = isHttpsSupport;
        this.helper = helper;
        this.mWebChromeClient = client;
        this.interfaces = interfaces;
        this.isAccess = isAccess;
        // checkRefExits() either returns true or throws, so this branch always runs when the
        // constructor finishes.
        if (checkRefExits()) {
            initWebSettings();
            initWebViewClient();
            addJavaInterfaces();
            if (mWebChromeClient != null)
                initWebChromeClient();
        }
    }

    private void initWebChromeClient() {
        mWebView.get().setWebChromeClient(mWebChromeClient);
    }

    private void initWebViewClient() {
        // Installs an anonymous client that reads the final option fields and helper captured from
        // this instance.
        mWebView.get().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Undoes the image block set in onPageStarted; on API levels below KitKat,
                // initWebSettings turned automatic image loading off, so it is switched on here
                // once the page has finished.
                if (isOptimizeImgEnable) {
                    view.getSettings().setBlockNetworkImage(false);
                    if (!view.getSettings().getLoadsImagesAutomatically()) {
                        view.getSettings().setBlockNetworkImage(false);
                        view.getSettings().setLoadsImagesAutomatically(true);
                    }
                }

                if (helper != null) {
                    helper.onPageFinished(view, url);
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Holds back network images while the page loads, so text can render first;
                // onPageFinished releases them.
                if (isOptimizeImgEnable) {
                    view.getSettings().setBlockNetworkImage(true);
                }

                if (helper != null) {
                    helper.onPageStarted(view, url, favicon);
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean shouldOverrideUrlLoading;
                // A helper takes over the decision completely; the scheme handling below runs only
                // when no helper was given.
                if (helper != null) {
                    shouldOverrideUrlLoading = helper.shouldOverrideUrlLoading(view, url);
                } else {
                    // Non-HTTP schemes, such as "tel:" or "mailto:", are handed to the system as
                    // an ACTION_VIEW intent; a failed start, for example when no app handles the
                    // scheme, is only printed, and the URL is still reported as handled.
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            view.getContext().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        shouldOverrideUrlLoading = true;
                    } else {
                        // HTTP and HTTPS URLs are loaded in this same view and false is returned.
                        view.loadUrl(url);
                        shouldOverrideUrlLoading = false;
                    }
                }
                return shouldOverrideUrlLoading;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Invalid certificates are rejected
                super.onReceivedSslError(view, handler, error);
                // The helper is notified after the default handling, so it sees the error but the
                // super call has already answered the handler.
                if (helper != null) {
                    helper.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // && binds tighter than ?:, so the helper is used only when it exists and the
                // device runs Lollipop or later; for example, with a helper on API 19 the request
                // falls through to super. The helper receives only the URL string, not the headers
                // or method.
                return helper != null &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        helper.shouldInterceptRequest(view, request.getUrl().toString()) :
                        super.shouldInterceptRequest(view, request);
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // Legacy string overload, used by older WebView versions; here the helper wins
                // whenever it is present.
                return helper != null ?
                        helper.shouldInterceptRequest(view, url) :
                        super.shouldInterceptRequest(view, url);
            }
        });
    }

    /**
     * Never returns false: a missing or cleared reference throws a RuntimeException, so callers'
     * if checks only guard the happy path.
     */
    private boolean checkRefExits() {
        if (mWebView == null || mWebView.get() == null) {
            throw new RuntimeException("WebView由于内存不够被回收，请重新调用WebClient.Builder.webView()");
        }
        return true;
    }

    private void initWebSettings() {
        WebSettings settings = mWebView.get().getSettings();

        // Replaces the whole default user agent with the fixed string, so servers no longer see
        // the browser engine details.
        settings.setUserAgentString("Android");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Forces software rendering for this view on Honeycomb and later.
            mWebView.get().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Js相关
        if (isJsEnable) {
            settings.setJavaScriptEnabled(true);
            // Only clears built-in bridge names on affected API levels; it is called only when
            // JavaScript is on.
            removeJavascriptInterfaces();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(isDebugEnable);
        }

        // 屏幕适配
        adjustScreen(settings);

        // 缩放相关
        zoomEnable(settings, isZoomEnable);

        // 视频播放手势
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(isMediaGestureEnable);
        }

        // 图片显示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Images load automatically on KitKat and later; below that they start off and are
            // enabled in onPageFinished, but only when image optimization is on.
            settings.setLoadsImagesAutomatically(true);
        } else {
            settings.setLoadsImagesAutomatically(false);
        }
        // With HTTPS support, HTTP subresources on an HTTPS page are refused on Lollipop and
        // later; otherwise the WebView default mode stays.
        if (isHttpsSupport && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setDomStorageEnabled(true);

        // When file access is requested, file URLs may load local files but may not reach other
        // files or other origins from script; when not requested, the WebView defaults are left
        // unchanged.
        if (isAccess) {
            settings.setAllowFileAccess(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                settings.setAllowFileAccessFromFileURLs(false);
                settings.setAllowUniversalAccessFromFileURLs(false);
            }
        }

    }

    private void adjustScreen(WebSettings settings) {
        /**
         * 设置自适应屏幕
         */
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    /**
     * Zoom support is switched on in both branches; the flag decides only whether pinch zoom
     * through built-in controls works, and the on-screen zoom buttons are hidden either way.
     */
    private void zoomEnable(WebSettings settings, boolean isZoomEnable) {
        if (isZoomEnable) {
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        } else {
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
        }
    }

    /**
     * On API 11 to 16, removes three bridge objects the platform itself registers; outside that
     * range nothing happens, and any failure is only printed.
     */
    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    private void removeJavascriptInterfaces() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build
                    .VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mWebView.get().removeJavascriptInterface("searchBoxJavaBridge_");
                mWebView.get().removeJavascriptInterface("accessibility");
                mWebView.get().removeJavascriptInterface("accessibilityTraversal");
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public void loadUrl(String url) {
        if (checkRefExits()) mWebView.get().loadUrl(url);
    }

    public void loadAssetsHtml(String htmlName) {
        if (checkRefExits()) {
            String url = String.format(Locale.CHINA, "%s%s", "file:///android_asset/", htmlName);
            mWebView.get().loadUrl(url);
        }
    }

    public void loadSdHtml(String htmlName) {
        if (checkRefExits()) {
            // Prefixes the name with the fixed content provider path; the name is appended as
            // given, with no encoding.
            String url = String.format(Locale.CHINA, "%s%s", "content://com.android.htmlfileprovider/sdcard/", htmlName);
            mWebView.get().loadUrl(url);
        }
    }

    public void clearCache() {
        // The true argument also clears disk files, not just the in-memory cache.
        if (checkRefExits()) mWebView.get().clearCache(true);
    }

    /**
     * Defaults: JavaScript, zoom, media gesture, image optimization and HTTPS support on;
     * debugging and file access off.
     */
    public static final class Builder {
        private WebView mWebView;
        private WebViewClientHelper mHelper;
        private WebChromeClient mClient;
        private boolean isJsEnable = true;
        private boolean isDebugEnable = false;
        private boolean isZoomEnable = true;
        private boolean isMediaGestureEnable = true;
        private boolean isOptimizeImgEnable = true;
        private boolean isHttpsSupport = true;
        /**
         * Passed straight to WebClient by build(); registering a name twice keeps only the last
         * object.
         */
        private HashMap<String, Object> interfaceMap = new HashMap<>();
        private boolean isAccess = false;

        public WebClient.Builder webView(WebView webView) {
            this.mWebView = webView;
            return this;
        }

        public WebClient.Builder webViewClient(WebViewClientHelper helper) {
            this.mHelper = helper;
            return this;
        }

        public WebClient.Builder webChromeClient(WebChromeClient client) {
            this.mClient = client;
            return this;
        }

        public WebClient.Builder addJsInterface(String interfaceName, Object interfaceCls) {
            interfaceMap.put(interfaceName, interfaceCls);
            return this;
        }

        public WebClient.Builder setAllowFileAccess(boolean isAccess){
            this.isAccess = isAccess;
            return this;
        }

        public WebClient.Builder supportHttps(boolean isHttpsSupport) {
           this.isHttpsSupport = isHttpsSupport;
           return this;
        }

        public WebClient.Builder enableOptimizeImg(boolean isOptimizeImgEnable) {
            this.isOptimizeImgEnable = isOptimizeImgEnable;
            return this;
        }

        /**
         * The flag feeds setMediaPlaybackRequiresUserGesture directly, so true means playback
         * waits for a user gesture.
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        public WebClient.Builder enableMediaGesture(boolean isMediaGestureEnable) {
            this.isMediaGestureEnable = isMediaGestureEnable;
            return this;
        }

        public WebClient.Builder enableZoom(boolean isZoomEnable) {
            this.isZoomEnable = isZoomEnable;
            return this;
        }

        public WebClient.Builder enableJS(boolean isJsEnable) {
            this.isJsEnable = isJsEnable;
            return this;
        }

        public WebClient.Builder enableDebug(boolean isDebugEnable) {
            this.isDebugEnable = isDebugEnable;
            return this;
        }

        public WebClient build() {
            // A view is the only required input; everything else falls back to the defaults above.
            if (mWebView == null) {
                throw new RuntimeException("must call webView() before build()");
            }
            // Any registered bridge forces JavaScript on, overriding enableJS(false), since bridge
            // objects are only reachable from script.
            if (interfaceMap.size() > 0) {
                this.isJsEnable = true;
            }

            return new WebClient(mWebView,
                    interfaceMap,
                    mHelper,
                    mClient,
                    isHttpsSupport,
                    isOptimizeImgEnable,
                    isMediaGestureEnable,
                    isZoomEnable,
                    isDebugEnable,
                    isJsEnable,
                    isAccess);
        }
    }
}
