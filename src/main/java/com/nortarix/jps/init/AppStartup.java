/*
 * Performs launcher initialization in a fixed order. The application context is stored first, then
 * the app state singleton is created, the notification channel is registered, and finally the
 * current state of the managed apps is recalculated. REQUIRED_PERMISSIONS exposes a fixed list of
 * four manifest permissions.
 */
package com.nortarix.jps.init;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.nortarix.jps.Constants;
import com.nortarix.jps.service.AppStateService;
import com.nortarix.jps.state.AppState;
import com.nortarix.jps.util.SystemServiceFetcher;

/**
 * Initializes the application context, app state and notification channel of the launcher.
 */
public class AppStartup {

    private static final String TAG = "JPS AppStartup";

    public static final String[] REQUIRED_PERMISSIONS = new String[]{
        Manifest.permission.INTERNET,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_SYNC_SETTINGS
    };

    public static void initializeLauncher(Context context) {

        Log.i(TAG, "INIT");

        // Stores the application context rather than the passed one, and does it first so
        // everything called afterwards can fetch it from the holder.
        ApplicationContextHolder.setApplicationContext(context.getApplicationContext());
        // Called only to create the state singleton now; the return value is not used.
        AppState.get();

        createNotificationChannel();

        AppStateService.calculateCurrentState();

        Log.i(TAG, "INIT finished");
    }

    private static void createNotificationChannel() {

        NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID,
            "JPS",
            NotificationManager.IMPORTANCE_LOW);

        channel.setDescription("Notifications when there is a new version of Jolt");
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 });

        // Creating a channel whose ID already exists does not add a second one, so running this on
        // every start keeps a single channel.
        SystemServiceFetcher.getNotificationManager().createNotificationChannel(channel);
    }
}
