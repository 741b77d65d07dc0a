/*
 * Fetches Android system services from the application context held by ApplicationContextHolder,
 * so callers need no Context of their own, but the holder must be set before any call. Each getter
 * that uses getSystemService casts its Object result to the matching manager type.
 */
package com.nortarix.jps.util;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;

import com.nortarix.jps.init.ApplicationContextHolder;

public class SystemServiceFetcher {
    public static ConnectivityManager getConnectivityManager(){
        return (ConnectivityManager) ApplicationContextHolder.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    public static DownloadManager getDownloadManager(){
        return (DownloadManager) ApplicationContextHolder.get().getSystemService(Context.DOWNLOAD_SERVICE);
    }
    public static LayoutInflater getLayoutInflater(){
        return (LayoutInflater) ApplicationContextHolder.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public static NotificationManager getNotificationManager(){
        return (NotificationManager) ApplicationContextHolder.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }
    /**
     * PackageManager comes from Context.getPackageManager rather than getSystemService, so no cast
     * is needed.
     */
    public static PackageManager getPackageManager() {
        return ApplicationContextHolder.get().getPackageManager();
    }
}
