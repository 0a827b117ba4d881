package com.zero.credit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * The app's start on this machine, where Robolectric is its host: opens the manifest's launcher
 * activity through its real lifecycle and prints the URL its WebView loaded and the JS interface
 * it registered. Run it with the README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("launched: " + activity.getClass().getName());
        System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("JS interface interfacePhone: " + shadowOf(webView).getJavascriptInterface("interfacePhone"));
    }
}
