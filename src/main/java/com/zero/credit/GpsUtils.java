/*
 * Reports whether the GPS provider is enabled, using the Application's LocationManager; network
 * location is not considered, and a missing manager gives false.
 */
package com.zero.credit;

import android.content.Context;
import android.location.LocationManager;

public class GpsUtils {

    /*
     * GPS定位是否已打开
     */
    public static boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) CreditApplication.getInstance()
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
