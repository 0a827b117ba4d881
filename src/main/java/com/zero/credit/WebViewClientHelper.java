/*
 * Default page-event hooks: the callbacks do nothing, URL loading is left to the WebView by
 * returning false, and requests are not intercepted because null is returned. A subclass overrides
 * only the events it handles.
 */
package com.zero.credit;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/*
 * WebClient把页面事件交给它处理，按需重写。
 */
public class WebViewClientHelper {

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    /*
     * 返回false时由WebView自己加载url
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    }

    /*
     * 返回null时WebView照常请求
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;
    }
}
