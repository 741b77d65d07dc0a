package com.nortarix.jps.service;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.nortarix.jps.R;
import com.nortarix.jps.init.ApplicationContextHolder;
import com.nortarix.jps.state.AppInfo;
import com.nortarix.jps.util.SystemServiceFetcher;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Service for using DownloadManager to download a file and then fetch information about it (such
 * as the path to the final file).
 */
public class DownloadService {
  private static final String TAG = "JPS DownloadService";
  /**
   * Created lazily on the first call to get().
   */
  private static DownloadService SINGLETON = null;

  /** Fetches this service singleton, creating it if one hasn't been initialized yet */
  public static DownloadService get() {
    if (SINGLETON == null) {
      SINGLETON = new DownloadService();
    }
    return SINGLETON;
  }

  /** Private empty constructor for singleton pattern */
  private DownloadService() {}

  /** Requests that the given download be made by the Android system (using the DownloadManager).
   * Returns the ID to track the download with in the Android system.
   *
   * @param url the URL for the file
   * @param localFilename the path to place it (will be relative to Download/ directory)
   * @param desc a user-readable description for the download request
   */
  public long requestToDownload(String url, String localFilename, String desc) {
    final Context context = ApplicationContextHolder.get();
    final DownloadManager downloadManager = SystemServiceFetcher.getDownloadManager();

    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
    request.setDescription(desc);
    request.setTitle(context.getString(R.string.app_name));
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
    // The file goes into this app's external files directory under Download/, not the shared
    // Downloads folder.
    request.setDestinationInExternalFilesDir(
            context,
            Environment.DIRECTORY_DOWNLOADS,
            localFilename
    );
    // The returned ID is the key for removeDownload, logDownloadProgress and
    // getLocalPathToDownloadedFile.
    return downloadManager.enqueue(request);
  }

  /** Causes the given download to be removed from the download queue and its file
   * deleted.  DownloadManager.remove(long) method.
   */
  public void removeDownload(long id) {
    DownloadManager downloadManager = SystemServiceFetcher.getDownloadManager();
    // DownloadManager deletes the downloaded file along with the record.
    downloadManager.remove(id);
  }

  /** Causes the given download to be removed from the download queue and its file
   * deleted.  DownloadManager.remove(long) method.
   */
  public void removeDownload(DownloadJob download) {
    Log.d(TAG, "removing " + download);
    removeDownload(download.getId());
  }

  /** Removes every download recorded by the DownloadManager, along with its file.
   */
  public void removeALLDownloads() {
    // Rows that getAllDownloads could not parse are skipped, so they are not removed here.
    List<DownloadJob> downloads = getAllDownloads();

    for(DownloadJob download: downloads){
      removeDownload(download);
    }
  }

  /**
   * Remove download if:
   *    Job does not exist on disk
   *    Download failed for any reason
   *    Remote URI points at the update repository host
   * Remove download older downloads with the same AppID if:
   *    Remote URI is the same, and
   *    Older Version Code is reported, or
   *    Version Code is not reported or the same then check for older date
   */
  public void removeOldDownloads() {
    Log.d(TAG, "Cleaning up old downloads");

    // Check downloaded jobs to decide if to be removed or as candidates for cleaning up across
    // multiple downloads for the same app version
    JobsByUriMap downloadedJobs = new JobsByUriMap();
    // Only SUCCEEDED jobs are grouped. Jobs that pass the checks but are pending, running or
    // paused are left untouched.
    for (DownloadJob download : getAllDownloads()) {
      if (
              DownloadJob.Status.FAILED.equals(download.getStatus())
                      || !download.isOnDisk()
                      || download.getRemoteUri().startsWith("https://updates.example")
      ) {
        // Remove right away
        removeDownload(download);
      }
      else if (DownloadJob.Status.SUCCEEDED.equals(download.getStatus())) {
        downloadedJobs.add(download);
      }
    }

    for (String appId : downloadedJobs.getUniqueAppIds()) {
      // Go through matching downloads from this app and remove duplicates for the same URI,
      // but leaving the highest version/newest-downloaded one alone
      for (String remoteUri : downloadedJobs.getAllUrisForApp(appId)) {
        List<DownloadJob> matchingDownloads =
                downloadedJobs.getJobsForAppAndUriSorted(appId, remoteUri);

        // Index 0 is kept because the list is sorted best-first. For example, with version codes
        // 12 and 10, the 12 stays; with equal codes, the newer lastModified stays.
        if (matchingDownloads.size() > 1) {
          // Go through all but the most relevant download for this same app and URI
          // and remove them
          for (DownloadJob download : matchingDownloads.subList(1, matchingDownloads.size())) {
            removeDownload(download);
          }
        }
      }
    }
  }

  /** Helper class for looking at downloaded jobs grouped by first App ID and then the remote URI
   */
  private static class JobsByUriMap {
    /**
     * Maps app ID, then remote URI, to jobs. Jobs whose APK could not be read are grouped together
     * under the app ID "".
     */
    private final Map<String, Map<String, List<DownloadJob>>> byAppIdThenUri = new HashMap<>();

    public void add(DownloadJob job) {
      Map<String, List<DownloadJob>> forApp = byAppIdThenUri.get(job.getAppId());
      if (forApp == null) {
        forApp = new HashMap<>();
        byAppIdThenUri.put(job.getAppId(), forApp);
      }

      if (forApp.containsKey(job.getRemoteUri())) {
        forApp.get(job.getRemoteUri()).add(job);
      }
      else {
        List<DownloadJob> newJobList = new LinkedList<>();
        newJobList.add(job);
        forApp.put(job.getRemoteUri(), newJobList);
      }
    }

    public Set<String> getUniqueAppIds() {
      return byAppIdThenUri.keySet();
    }

    public Set<String> getAllUrisForApp(String appId) {
      // Only valid for app IDs returned by getUniqueAppIds; an unknown ID has no inner map.
      return byAppIdThenUri.get(appId).keySet();
    }

    /** Fetches all matching jobs sorted first by highest version code (if specified) and if same
     * version code, by download date with the newest first.
     *
     * @param appId which app to fetch jobs for
     * @param remoteUri the remote URI for matching jobs (this is the URI of the file downloaded)
     * @return a sorted list
     */
    public List<DownloadJob> getJobsForAppAndUriSorted(String appId, String remoteUri) {
      List<DownloadJob> jobs =
              byAppIdThenUri.getOrDefault(appId, Collections.emptyMap()).get(remoteUri);
      // Sorts the stored list in place, so the map's list takes on the new order.
      jobs.sort((j1, j2) -> {
        if (j1.getVersionCode() == j2.getVersionCode()) {
          // Make latest date-wise first if equal versions
          return j2.getLastModified().compareTo(j1.getLastModified());
        }
        else {
          // Otherwise sort highest version first
          return Long.compare(j2.getVersionCode(), j1.getVersionCode());
        }
      });
      return jobs;
    }
  }

  /** Returns a list of objects that describe all downloads recorded by the DownloadManager */
  public List<DownloadJob> getAllDownloads() {
    List<DownloadJob> downloads = new LinkedList<>();

    DownloadManager downloadManager = SystemServiceFetcher.getDownloadManager();
    PackageInfoService packageInfoService =
            new PackageInfoService(SystemServiceFetcher.getPackageManager());

    try (Cursor cursor = downloadManager.query(new DownloadManager.Query())) {
      // moveToFirst returns false for an empty query, so this returns an empty list.
      for (boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
        DownloadJob job = parseDownloadJob(cursor, packageInfoService);
        if (job != null) {
          downloads.add(job);
        }
      }
    }

    return downloads;
  }

  /** Queries the DownloadManager class for information about a specific download job.
   * Assumes the download job will exist.
   */
  public void logDownloadProgress(long downloadID) {
    DownloadManager downloadManager = SystemServiceFetcher.getDownloadManager();

    // try-with-resources closes the cursor. If no row matches the ID, nothing is logged.
    try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadID))) {
      if (cursor.moveToFirst()) {
        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

        switch (status) {
          case DownloadManager.STATUS_PENDING:
            Log.i("JPS queryDownload", "status Pending");
            break;

          case DownloadManager.STATUS_PAUSED:
            Log.i("JPS queryDownload", "status Paused");
            break;

          // the case where the download is complete
          case DownloadManager.STATUS_SUCCESSFUL:
            Log.i("JPS queryDownload", "download finished");
            Log.i("JPS queryDownload", "success downloaded cursor uri: "
                    + cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)));
            break;

          // the case where the download is running and keeps displaying the progress percentage
          case DownloadManager.STATUS_RUNNING:
            Log.i("JPS queryDownload", "status running");

            long total =
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // The total is -1 while the size is unknown, and this check also avoids dividing by
            // zero.
            if (total > 0) {
              long downloaded =
                      cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
              // Multiplying by 100 in long before dividing keeps the fraction. For example,
              // 2,500,000 of 10,000,000 bytes gives 25.
              int progress = (int) (downloaded * 100L / total);
              Log.i("JPS queryDownload", "progress: " + progress);
            }
            break;

          case DownloadManager.STATUS_FAILED:
            Log.i("JPS queryDownload", "status Failed");
            break;
        }
      }
    }
  }

  /** Checks the DownloadManager for the local path to a downloaded file.  This will throw an
   * error if the DownloadManager reports the download status is not yet {DownloadManager.STATUS_SUCCESSFUL}
   */
  public String getLocalPathToDownloadedFile(long downloadID) {
    DownloadManager downloadManager = SystemServiceFetcher.getDownloadManager();

    // Check download status again to be sure the downloads destination file is valid to return
    try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadID))) {
      if (cursor.moveToFirst()) {
        if (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                == DownloadManager.STATUS_SUCCESSFUL) {
          // Retrieve download destination file path
          String localUri =
                  cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
          // The local URI is a file URI; getPath strips the scheme to give a plain filesystem path.
          return Uri.parse(localUri).getPath();
        }
      }
    }
    // Reached both when no row matches the ID and when the status is anything other than
    // successful.
    throw new IllegalStateException("Download manager didn't finish downloading the file");
  }

  /** Parse the cursor content to return a {DownloadJob} object */
  private DownloadJob parseDownloadJob(Cursor cursor, PackageInfoService packageInfoService) {
    // The ID is read on its own so later column errors can still be logged with it.
    int id;
    try {
      id = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Could not fetch data about a download (unknown ID)", e);
      // Without the row ID, don't even bother returning data about the job
      return null;
    }

    try {
      long bytesSoFar =
              cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
      String description =
              cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION));
      long lastModifiedMillis =
              cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
      int reason =
              cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
      int status =
              cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
      String title =
              cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
      long bytesTotal =
              cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
      String localUri =
              cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
      String remoteUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));

      // The APK is only parsed and hashed when the file exists, because that work reads the whole
      // file.
      boolean onDisk = fileIsOnDisk(localUri);

      long versionCode = 0L;
      String versionName = "";
      String appId = "";

      if (onDisk) {
        String filePath = Uri.parse(localUri).getPath();

        // Fetch details from the package manager but only if the file does exist on disk
        AppInfo downloadedApk = packageInfoService.getAppFileInfo(filePath);

        if ( downloadedApk != null ){
          versionCode =  downloadedApk.getVersionCode();
          versionName = downloadedApk.getVersionName();
          appId = downloadedApk.getAppId();
        }
      }

      return new DownloadJob(
          id, bytesSoFar, bytesTotal, status, reason, localUri, remoteUri,
          lastModifiedMillis, title, description, onDisk, versionCode, versionName, appId
      );

    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Could not fetch data about a download (id = "+id+")", e);
      return null;
    }
  }

  private boolean fileIsOnDisk(String localUri) {
    // Null or empty means DownloadManager has not assigned a local file yet.
    if (localUri == null || localUri.isEmpty()) {
      return false;
    }
    else {
      try {
        return Files.exists(Paths.get(Uri.parse(localUri).getPath()));
      }
      catch (Exception e) {
        Log.e(TAG, "Problem checking for file at " + localUri, e);
      }

      return false;
    }
  }
}
