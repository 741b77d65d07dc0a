/*
 * Keeps a static reference to the application context that only this package can set during
 * startup. Anyone can read it through get(), which returns null until it is set.
 */
package com.nortarix.jps.init;

import android.content.Context;

public class ApplicationContextHolder {

    private static Context applicationContext;

    static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static Context get() {
        return applicationContext;
    }
}
