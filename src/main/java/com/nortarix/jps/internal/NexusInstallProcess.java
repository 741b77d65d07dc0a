/*
 * Finds the newest APK for a dev branch or release in a Nexus repository, downloads it, and hands
 * a content Uri for the file to a caller-supplied callback. A Builder sets the two optional
 * callbacks. A kickOff method runs the REST search, and on success startDownload requests the file
 * from DownloadService and registers downloadComplete with the broadcast receiver under the
 * download ID. When the search finds nothing, onSearchFailed gets a message, or the message is
 * logged as an error if no handler was set.
 */
package com.nortarix.jps.internal;

import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.nortarix.jps.Constants;
import com.nortarix.jps.UpdateDownloadedBroadcastReceiver;
import com.nortarix.jps.init.ApplicationContextHolder;
import com.nortarix.jps.service.DownloadService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Optional;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NexusInstallProcess {
    private static final String TAG = "JPS NexusInstaller";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Starting value for the newest-timestamp search; it sorts before any later timestamp written
     * in the same format, so the first matching APK item replaces it.
     */
    private static final String LONG_LONG_AGO = "1000-01-01T00:00:00.000+00:00";

    private final Consumer<String> onSearchFailed;
    private final Consumer<Uri> onReadyToInstall;


    public static Builder startBuilding() {
        return new Builder();
    }

    private NexusInstallProcess(Consumer<String> onSearchFailed, Consumer<Uri> onReadyToInstall) {
        this.onSearchFailed = onSearchFailed;
        this.onReadyToInstall = onReadyToInstall;
    }


    /**
     * Searches the ua_dev repository under the branch name; the HTTP request blocks the calling
     * thread before the download is queued.
     */
    public void kickOffForDevBranch(String branch) {
        String url = findLatestApkDownloadUrl("ua_dev", branch);
        if (url == null) {
            String msg = "Could not find APK for branch '" + branch + '\'';
            Optional.ofNullable(onSearchFailed)
                    .orElse(s -> Log.e(TAG, s))
                    .accept(msg);
        } else {
            startDownload(url);
        }
    }

    /**
     * Same flow as the dev path, but against the ua_release repository.
     */
    public void kickOffForRelease(String release) {
        String url = findLatestApkDownloadUrl("ua_release", release);
        if (url == null) {
            String msg = "Could not find APK for release '" + release + '\'';
            Optional.ofNullable(onSearchFailed)
                    .orElse(s -> Log.e(TAG, s))
                    .accept(msg);
        } else {
            startDownload(url);
        }
    }

    private String findLatestApkDownloadUrl(String repo, String branch) {
        String downloadUrl = null;
        // For repo ua_dev and branch main, the query ends in ?repository=ua_dev&group=/main.
        String queryUrl = Constants.NEXUS_REST_SEARCH_URL + "?repository=" + repo + "&group=/" + branch;
        StringBuilder result = new StringBuilder();
        URLConnection urlConnection = null;
        try {
            urlConnection = new URL(queryUrl).openConnection();
            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpUrlConnection = (HttpURLConnection)urlConnection;
                // Asks for an uncompressed body; the 503 and 304 checks only log, and reading
                // continues either way.
                urlConnection.addRequestProperty("Accept-Encoding","identity");
                httpUrlConnection.setRequestMethod("GET");

                int responseCode = httpUrlConnection.getResponseCode();
                if (responseCode==HttpURLConnection.HTTP_UNAVAILABLE) Log.e(TAG,"request unavailable");
                if (responseCode==HttpURLConnection.HTTP_NOT_MODIFIED) Log.i(TAG,"http request not modified");

                // A failing status makes getInputStream throw IOException, which is logged below
                // and leaves result empty.
                BufferedReader br =
                        new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));

                String line;
                while ((line = br.readLine()) != null) {
                    result.append(line);
                }
            }
        } catch (IOException e) {
            Log.wtf(TAG, "exception thrown", e);
        } finally {
            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpUrlConnection = (HttpURLConnection)urlConnection;
                Log.i(TAG,"disconnecting URL Connection");
                httpUrlConnection.disconnect();
            }
        }

        try {
            // An empty or non-JSON body throws JSONException here, so the method returns null and
            // the caller reports a failed search.
            JSONObject parsedResponse = new JSONObject(result.toString());
            JSONArray itemsArray = parsedResponse.getJSONArray("items");
            String mostRecentTimestamp = LONG_LONG_AGO;

            for (int i = 0; i < itemsArray.length(); ++i) {
                JSONObject item = itemsArray.getJSONObject(i);
                String thisTimestamp = item.getString("lastModified");
                // Timestamps are compared as strings, so the order holds while they share one
                // fixed-width format; non-APK items are ignored, and a later item replaces the URL
                // only when its timestamp is strictly greater, so ties keep the first.
                if (item.getString("contentType").equals(APK_TYPE) && (thisTimestamp.compareTo(mostRecentTimestamp) > 0)) {
                    mostRecentTimestamp = thisTimestamp;
                    downloadUrl = item.getString("downloadUrl");
                }
            }
        }
        catch (JSONException ex)
        {
            Log.wtf(TAG, "JSON exception while reading Nexus response", ex);
        }

        return downloadUrl;
    }

    private void startDownload(String downloadUrl) {
        Log.d(TAG, "Downloading Nexus APK from URL " + downloadUrl);
        String fileName = "nexusDownload.apk";
        // The destination is a fixed file name in the app's external files directory; any earlier
        // copy is deleted first so the new download can take that name.
        String destinationPath = ApplicationContextHolder.get().getExternalFilesDir("/").getAbsolutePath() + '/' + fileName;
        File destinationFile = new File(destinationPath);
        if (destinationFile.exists()) {
            Log.i(TAG, "Previously downloaded APK exists, deleting it: " + destinationFile.getAbsolutePath());
            destinationFile.delete();
        }
        long downloadId = DownloadService.get().requestToDownload(downloadUrl, fileName, "Jolt APK from Nexus");
        Log.i(TAG, "Nexus download starting: " + downloadId);
        UpdateDownloadedBroadcastReceiver.get().registerDownloadCallback(downloadId, this::downloadComplete);
    }

    /**
     * Resolves the finished file's local path and wraps it through FileProvider under the app's
     * provider authority to get a content Uri; if no onReadyToInstall was set, the Uri is dropped.
     */
    private void downloadComplete(long downloadId) {
        String localFilePath = DownloadService.get().getLocalPathToDownloadedFile(downloadId);
        File downloadedApk = new File(localFilePath);
        Uri contentUri = FileProvider.getUriForFile(ApplicationContextHolder.get(), "com.nortarix.jps.provider", downloadedApk);
        Optional.ofNullable(onReadyToInstall).ifPresent(f -> f.accept(contentUri));
    }



    /**
     * Fluent setters for the two callbacks; either may be left unset and stays null, which the
     * process handles by logging or skipping.
     */
    public static class Builder {
        private Consumer<String> onSearchFailed;
        private Consumer<Uri> onReadyToInstall;

        public NexusInstallProcess build() {
            return new NexusInstallProcess(onSearchFailed, onReadyToInstall);
        }

        public Builder onSearchFailed(Consumer<String> onSearchFailed) {
            this.onSearchFailed = onSearchFailed;
            return this;
        }

        public Builder onReadyToInstall(Consumer<Uri> onReadyToInstall) {
            this.onReadyToInstall = onReadyToInstall;
            return this;
        }
    }
}
