/*
 * Keeps the Application in a static field from onCreate on; getInstance returns null before that.
 */
package com.zero.credit;

import android.app.Application;

/*
 * 应用启动时保存Application，供PreferencesUtils和GpsUtils使用。
 */
public class CreditApplication extends Application {

    private static CreditApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    static CreditApplication getInstance() {
        return instance;
    }
}
