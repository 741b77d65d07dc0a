/*
 * Routes download-completion broadcasts to per-download callbacks. A caller registers a consumer
 * under a download ID through the shared singleton. When a broadcast arrives, onReceive reads the
 * ID from the intent extras, asks the download manager for the file's URI and runs the registered
 * callback, removing it so it fires at most once. If the URI is null or nothing is registered, a
 * fallback that only logs an error runs instead, and any registration for that ID stays in the
 * map.
 */
package com.nortarix.jps;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.nortarix.jps.util.SystemServiceFetcher;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class UpdateDownloadedBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "JPS UpdateDownloadedBroadcastReceiver";

    /**
     * Single shared instance; with the constructor private, registrations and broadcasts must go
     * through this object for a callback to be found.
     */
    private static final UpdateDownloadedBroadcastReceiver SINGLETON = new UpdateDownloadedBroadcastReceiver();

    private final DownloadManager downloadManager = SystemServiceFetcher.getDownloadManager();
    private final Map<Long, Consumer<Long>> registeredCallbacks = new HashMap<>(4);

    public static UpdateDownloadedBroadcastReceiver get() {
        return SINGLETON;
    }

    private UpdateDownloadedBroadcastReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {

        long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
        log("OnReceive message from download manager: " + downloadId);

        // A null URI routes to the fallback below and leaves any registered callback in place.
        Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
        log("file location: " + uri);

        // Fallback used when no callback is registered for the download or the file is missing
        Consumer<Long> callback = (id) -> {
            Log.e(TAG, "No callback found for download ID " + id + ", or uri is null; doing nothing!");
        };

        if (uri != null && registeredCallbacks.containsKey(downloadId)) {
            // remove both fetches and unregisters the callback, so a repeated broadcast for the
            // same ID hits the fallback.
            callback = registeredCallbacks.remove(downloadId);
        }

        callback.accept(downloadId);
    }

    /**
     * Keyed by download ID; registering again for the same ID replaces the earlier callback.
     */
    public void registerDownloadCallback(long downloadId, Consumer<Long> callback) {
        registeredCallbacks.put(downloadId, callback);
    }

    private void log(String message) {
        Log.i(TAG, message);
    }
}
