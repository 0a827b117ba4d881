/*
 * Helpers shared by the tests. launch builds WebActivity from the launcher intent and runs setup,
 * bridge fetches the object registered as interfacePhone, and lastJs and awaitJs read the last
 * script the WebView evaluated after running queued main-thread work.
 */
package com.zero.credit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/*
 * The page's side of the tests: starts WebActivity as the launcher does, calls its bridge and reads
 * the scripts it evaluates.
 */
final class Page {

    static ActivityController<WebActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    static void setGps(boolean on) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Sets the GPS provider state that LocationManager.isProviderEnabled reports.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    static WebView webView(WebActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    static WebActivity.JSInterface bridge(WebActivity activity) {
        return (WebActivity.JSInterface) shadowOf(webView(activity)).getJavascriptInterface("interfacePhone");
    }

    static String lastJs(WebActivity activity) {
        // Idling first runs scripts posted to the main thread; the result is null when nothing has
        // been evaluated yet.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /* Waits for work on Rx's io threads to post a script that starts with prefix. */
    static String awaitJs(WebActivity activity, String prefix) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about ten seconds in all, each one idling the main looper.
        for (int i = 0; i < 200; i++) {
            String js = lastJs(activity);
            if (js != null && js.startsWith(prefix)) {
                return js;
            }
            Thread.sleep(50);
        }
        fail("no script starting with " + prefix + ", last: " + lastJs(activity));
        // Unreachable: fail throws AssertionError.
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children: the root itself, then each child's subtree in index
        // order; null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
