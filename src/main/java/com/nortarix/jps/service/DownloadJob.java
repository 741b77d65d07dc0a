/*
 * Holds one DownloadManager record as read from its query cursor, plus version details of the APK
 * file that download produced. The fields keep raw values: status and reason stay DownloadManager
 * integers and lastModified stays epoch milliseconds, so the getters turn them into Status, Reason
 * and Instant on each call. Every field is final, so an instance never changes after construction.
 */
package com.nortarix.jps.service;

import android.app.DownloadManager;

import java.time.Instant;
import java.util.stream.Stream;

/** Class to hold information about a download job */
public class DownloadJob {
  private final int id;
  private final long bytesDownloaded;
  private final long bytesTotal;
  private final String localUri;
  private final String remoteUri;
  private final long lastModified;
  private final String title;
  private final String description;
  private final int status;
  private final int reason;
  private final boolean onDisk;
  /**
   * Version code, version name and package id of the downloaded APK; DownloadService passes 0 and
   * empty strings when the file is not on disk or the package manager can't parse it.
   */
  private final long versionCode;
  private final String versionName;
  private final String appId;

  /**
   * Argument order differs from field order: status and reason come right after bytesTotal and
   * before localUri, so positional callers must follow this list, not the field list.
   */
  public DownloadJob(
          int id, long bytesDownloaded, long bytesTotal, int status, int reason, String localUri,
          String remoteUri, long lastModified, String title, String description, boolean onDisk, long versionCode,
          String versionName, String appId) {
    this.id = id;
    this.bytesDownloaded = bytesDownloaded;
    this.bytesTotal = bytesTotal;
    this.status = status;
    this.reason = reason;
    this.localUri = localUri;
    this.remoteUri = remoteUri;
    this.lastModified = lastModified;
    this.title = title;
    this.description = description;
    this.onDisk = onDisk;
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.appId = appId;
  }

  public int getId() {
    return id;
  }
  public long getBytesDownloaded() {
    return bytesDownloaded;
  }
  public long getBytesTotal() {
    return bytesTotal;
  }
  public String getLocalUri() {
    return localUri;
  }
  public String getRemoteUri() {
    return remoteUri;
  }
  /**
   * Converts the stored millis on every call; a stored 0 yields the Unix epoch instant.
   */
  public Instant getLastModified() {
    return Instant.ofEpochMilli(lastModified);
  }
  public String getTitle() {
    return title;
  }
  public String getDescription() {
    return description;
  }
  public Status getStatus() {
    return Status.fromStatusValue(status);
  }
  public Reason getReason() {
    return Reason.fromValue(reason);
  }
  public boolean isOnDisk() {
    return onDisk;
  }

  public long getVersionCode() {
    return versionCode;
  }

  public String getVersionName() {
    return versionName;
  }

  public String getAppId() {
    return appId;
  }

  @Override
  public String toString() {
    // Uses getStatus and getReason, so unmapped codes print as UNKNOWN and NONE; NONE's short name
    // is empty, so such a job prints "reason=," with nothing between.
    return "DownloadJob(id="+id+", status="+ getStatus().name() +
      ", reason="+ getReason().getShortName() + ", version="+ versionName+"("+versionCode+")" +
      ", appId="+appId+", downloaded=("+bytesDownloaded+"/"+bytesTotal+")"+
      ", downloadUri=" + remoteUri +", localUri="+ localUri +", onDisk="+ onDisk +
      ", lastModified="+ getLastModified().toString() +")";
  }

  public enum Status {
    PENDING(
            DownloadManager.STATUS_PENDING, "Waiting to start"
    ),
    RUNNING(
            DownloadManager.STATUS_RUNNING, "Currently running"
    ),
    PAUSED(
            DownloadManager.STATUS_PAUSED, "Waiting to retry or resume"
    ),
    SUCCEEDED(
            DownloadManager.STATUS_SUCCESSFUL, "Successfully completed"
    ),
    FAILED(
            DownloadManager.STATUS_FAILED, "FAIL"
    ),
    /**
     * Returned by fromStatusValue for any integer that matches none of the DownloadManager
     * constants above.
     */
    UNKNOWN(
            -1, "Unknown status"
    );
    private final int value;
    private final String description;
    /**
     * Linear scan over the constants; their values are distinct, so findAny can only find the
     * single match.
     */
    public static Status fromStatusValue(int value) {
      return Stream.of(values())
        .filter(r -> r.value == value)
        .findAny()
        .orElse(UNKNOWN);
    }
    Status(int value, String description) {
      this.value = value;
      this.description = description;
    }
    public String getDescription() {
      return description;
    }
  }

  public enum Reason {
    NONE(
            0, "", "(No pause or error occurred)"
    ),
    PAUSED_WILL_RETRY(
            DownloadManager.PAUSED_WAITING_TO_RETRY, "Paused - Retry soon",
            "A network error occurred; will retry after a short delay"
    );
    private final int value;
    private final String shortName;
    private final String description;
    /**
     * Only PAUSED_WAITING_TO_RETRY is mapped, so every other code, including other pause reasons
     * and error codes as well as 0, comes back as NONE.
     */
    public static Reason fromValue(int value) {
      return Stream.of(values())
        .filter(r -> r.value == value)
        .findAny()
        .orElse(NONE);
    }
    Reason(int value, String shortName, String description) {
      this.value = value;
      this.shortName = shortName;
      this.description = description;
    }
    public String getShortName() {
      return shortName;
    }
    public String getDescription() {
      return description;
    }
  }

}
