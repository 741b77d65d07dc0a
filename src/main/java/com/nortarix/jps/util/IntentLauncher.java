/*
 * Gathers the app's ways of starting other screens: its own activities by explicit class plus an
 * action constant, Jolt through the package manager, Chrome and its settings page, the home
 * screen, the APK installer, and the Jolt settings page. Methods take a caller's Context or
 * Activity, or fall back to ApplicationContextHolder's application context where none is passed.
 * The intents started from that application context add FLAG_ACTIVITY_NEW_TASK, which Android
 * requires outside an Activity.
 */
package com.nortarix.jps.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.nortarix.jps.CheckForUpdatesActivity;
import com.nortarix.jps.Constants;
import com.nortarix.jps.LauncherActivity;
import com.nortarix.jps.PermissionsActivity;
import com.nortarix.jps.init.ApplicationContextHolder;
import com.nortarix.jps.internal.DevControlActivity;
import com.nortarix.jps.state.AppState;

public class IntentLauncher {
    private static final String TAG = "JPS IntentLauncher";

    public static void launchJolt(Context context) {
        Log.i(TAG, "start jolt");
        final PackageManager pm = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry. In that case the method returns without logging a failure or starting
        // anything.
        Intent launchIntent = pm.getLaunchIntentForPackage(AppState.get().getJoltAppId());
        if (launchIntent != null) {
            Log.i(TAG, launchIntent.getAction());
            Log.i(TAG, launchIntent.toString());
            context.startActivity(launchIntent);//null pointer check in case package name was not found
        }
    }

    public static boolean launchedChrome(Context context) {
        // Pinning the Chrome package makes the start throw ActivityNotFoundException instead of
        // opening another browser, and that exception is how the boolean result is obtained.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.chrome");
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            // Chrome browser presumably not installed
            return false;
        }
    }

    public static void routeToDefault(Context context) {
        Intent intent = new Intent(Constants.ACTION_ROUTE);
        // The action travels with an explicit class so the target activity can read it.
        // CheckForUpdatesActivity is started with two different actions below, and the action is
        // the only difference between those two intents.
        intent.setClass(context, LauncherActivity.class);
        context.startActivity(intent);
    }

    public static void launchDevControls(Context context) {
        Intent intent = new Intent(Constants.ACTION_DEV_CONTROLS);
        intent.setClass(context, DevControlActivity.class);
        context.startActivity(intent);
    }

    public static void launchRequestPermissions(Context context) {
        Intent intent = new Intent(Constants.ACTION_PERMISSION_CHECK);
        intent.setClass(context, PermissionsActivity.class);
        context.startActivity(intent);
    }

    public static void launchJoltUpdateCheck(Context context) {
        Intent intent = new Intent(Constants.ACTION_UPDATE_JOLT);
        intent.setClass(context, CheckForUpdatesActivity.class);
        context.startActivity(intent);
    }

    public static void launchLauncherUpdateCheck(Context context) {
        Intent intent = new Intent(Constants.ACTION_UPDATE_LAUNCHER);
        intent.setClass(context, CheckForUpdatesActivity.class);
        context.startActivity(intent);
    }


    public static void restartLauncher() {
        final Context context = ApplicationContextHolder.get();
        Log.i(TAG, "Action Main button");

        // ACTION_MAIN with CATEGORY_HOME resolves to the home app. REORDER_TO_FRONT brings a
        // running instance forward instead of stacking a new one.
        Intent i = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(i);
    }

    public static void launchApkInstallPrompt(Activity activity, Uri packageUri) {
        Log.i(TAG, "Starting the app install activity");
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setDataAndType(packageUri, Constants.APK_MIME_TYPE));
    }

    public static void launchJoltAppSettings() {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package is the release Jolt id, not AppState's stored Jolt id.
        intent.setData(Uri.fromParts("package", Constants.JOLT_RELEASE_APP_ID, null));
        ApplicationContextHolder.get().startActivity(intent);
    }

    public static void launchChromeSettings(Context context) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // No NEW_TASK flag is added here, so the context should be an Activity. A missing settings
        // screen is only logged.
        intent.setData(Uri.parse("package:com.android.chrome"));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }
}
