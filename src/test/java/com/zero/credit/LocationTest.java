/*
 * Checks how the page's location request, made through the bridge's accessLoc, ends in the
 * window.onLocAccess() script. It covers the case where permission is held, a refusal with GPS on,
 * and a refusal with GPS off, where a dialog sends the user to location settings and the check
 * repeats on return. A last case checks that the WebChromeClient grants a page's geolocation
 * prompt.
 */
package com.zero.credit;

import static com.zero.credit.Page.bridge;
import static com.zero.credit.Page.lastJs;
import static com.zero.credit.Page.launch;
import static com.zero.credit.Page.setGps;
import static com.zero.credit.Page.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private static final String ON_LOC_ACCESS = "javascript:window.onLocAccess()";
    /**
     * Result array passed back for the denied request; both entries are denials.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    /* Calls accessLoc() without the permission and answers the request it makes with a denial. */
    private static void denyAccessLoc(WebActivity activity) {
        bridge(activity).accessLoc();
        // Idles the main looper so work that accessLoc posted has run before the permission
        // request is read.
        lastJs(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Clears the activities started so far, so a later getNextStartedActivityForResult sees
        // only those started after the denial.
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, DENIED);
    }

    @Test
    public void grantedLocationIsReportedToPage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WebActivity activity = launch().get();
        // With permission held, accessLoc returns the device's SDK level.
        assertEquals(Build.VERSION.SDK_INT, bridge(activity).accessLoc());
        assertEquals(ON_LOC_ACCESS, lastJs(activity));
    }

    @Test
    public void neverAskAgainWithGpsOnReportsLocation() {
        setGps(true);
        WebActivity activity = launch().get();
        denyAccessLoc(activity);
        assertEquals(ON_LOC_ACCESS, lastJs(activity));
    }

    @Test
    public void deniedWithGpsOffAsksToOpenSettingsAndChecksAgainOnReturn() {
        setGps(false);
        // The previous case leaves the rationale false; here it is true for fine location, and
        // with GPS off this path shows the dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        WebActivity activity = launch().get();
        denyAccessLoc(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.gpsNotifyMsg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the button click posted before looking for the started settings
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // 10 is the request code WebActivity uses for the location settings screen.
        assertEquals(10, settings.requestCode);

        setGps(true);
        // Even a cancelled result leads to the script once GPS is on.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ON_LOC_ACCESS, lastJs(activity));
    }

    @Test
    public void pageGeolocationPromptIsGranted() {
        WebActivity activity = launch().get();
        List<Object> answer = new ArrayList<>();
        // The lambda stands in for GeolocationPermissions.Callback and records origin and allow;
        // retain is ignored.
        shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app-front.example",
                (origin, allow, retain) -> {
                    answer.add(origin);
                    answer.add(allow);
                });
        assertEquals("https://app-front.example", answer.get(0));
        assertTrue((Boolean) answer.get(1));
    }
}
