/*
 * Holds shared values: notification ids, a date-time format, durations in milliseconds, file
 * locations, app ids, update feed URLs, header names and intent action strings.
 * CheckForUpdatesActivity compares the intent action against ACTION_UPDATE_LAUNCHER, and
 * DebugBroadcastReceiver switches on the INTENT_DEBUG_ values, so these strings must match what
 * the senders use.
 */
package com.nortarix.jps;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

public class Constants {
  public static final String SCHEDULE_MAINTENANCE_CLEANING_KEY =
      "Schedule_Maintenance_Cleaning_Downloads";

  /**
   * The two update notification ids differ, so each app's update has an id of its own.
   */
  public static final int LAUNCHER_UPDATE_NOTIFICATION_ID = 11822025;
  public static final int JOLT_UPDATE_NOTIFICATION_ID = 12387653;

  public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";
  /**
   * withZone lets the formatter print an Instant, which has no zone of its own, in the device zone
   * read once when this class loads.
   */
  public static final DateTimeFormatter DATE_TIME_FORMATTER =
      DateTimeFormatter.ofPattern(DATE_TIME_PATTERN).withZone(ZoneId.systemDefault());
  public static final int NO_DOWNLOAD = -1;
  public static final long NEVER = 0;

  /**
   * TimeUnit turns each span into milliseconds, for example 7 hours into 25,200,000 and 30 seconds
   * into 30,000.
   */
  public static final long SEVEN_HOUR_DURATION_MILLIS = TimeUnit.HOURS.toMillis(7);
  public static final long ONE_HOUR_DURATION_MILLIS = TimeUnit.HOURS.toMillis(1);
  public static final long THIRTY_MINUTES_DURATION_MILLIS = TimeUnit.MINUTES.toMillis(30);
  public static final long TEN_MINUTES_DURATION_MILLIS = TimeUnit.MINUTES.toMillis(10);
  public static final long UPDATE_CHECK_INITIAL_DELAY = TimeUnit.SECONDS.toMillis(30);

  /**
   * Equal to ONE_HOUR_DURATION_MILLIS, that is 3,600,000 ms.
   */
  public static final long MIN_UPDATE_PROMPT_INTERVAL = ONE_HOUR_DURATION_MILLIS;

  /**
   * Ends in a slash because callers append a bare file name, as DebugBroadcastReceiver does when
   * copying APKs.
   */
  public static final String SDCARD_DOWNLOAD = "/mnt/sdcard/Download/";
  public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
  public static final String JOLT_RELEASE_APP_ID = "com.joltup.universal";
  public static final String JOLT_INTERNAL_APP_ID = "com.joltup.universal.internal";
  public static final String LAUNCHER_APP_ID = "com.nortarix.jps";
  public static final String JOLT_PROD_UPDATE_URL = "https://latest.updates.example";
  public static final String JOLT_STAGE_UPDATE_URL = "https://latesttesting.updates.example";
  public static final String JOLT_NIGHTLY_UPDATE_URL =
      "https://latesttesting.updates.example/nightly/latest";
  public static final String LAUNCHER_PROD_UPDATE_URL = "https://latest.updates.example/jps/latest";
  public static final String LAUNCHER_STAGE_UPDATE_URL =
      "https://latesttesting.updates.example/jps/latest";

  /**
   * Names of HTTP response headers: ETag is the standard entity tag header, and the x-amz-meta-
   * prefix marks user metadata on S3 objects.
   */
  public static final String S3_MD5_SUM = "ETag";
  public static final String S3_VERSION_HEADER_NAME = "x-amz-meta-joltversion";

  public static final String S3_ROLLOUT_PERCENT_HEADER_NAME = "x-amz-meta-joltavailability";

  public static final String NEXUS_BASE_URL = "https://nexus.vendor.example";

  /**
   * Built by appending the search path to NEXUS_BASE_URL, so changing the base moves this URL too.
   */
  public static final String NEXUS_REST_SEARCH_URL =
      NEXUS_BASE_URL + "/service/rest/v1/search/assets";

  public static final String NOTIFICATION_CHANNEL_ID = "jps_channel";

  // Debug broadcast intents
  public static final String INTENT_DEBUG_CLEAN_LAUNCHER = "com.nortarix.jps.CLEAN";
  public static final String INTENT_DEBUG_RESET_STORAGE = "com.nortarix.jps.RESET";
  public static final String INTENT_DEBUG_COPY_APK = "com.nortarix.jps.COPY";
  public static final String INTENT_DEBUG_PRINT_MD5 = "com.nortarix.jps.MD5";

  public static final String ACTION_PERMISSION_CHECK = "com.nortarix.jps.action.PERMISSIONS";
  public static final String ACTION_DEV_CONTROLS = "com.nortarix.jps.action.INFO";
  public static final String ACTION_ROUTE = "com.nortarix.jps.action.ROUTE";
  public static final String ACTION_UPDATE_JOLT = "com.nortarix.jps.action.CHECK_FOR_JOLT_UPDATES";
  public static final String ACTION_UPDATE_LAUNCHER =
      "com.nortarix.jps.action.CHECK_FOR_LAUNCHER_UPDATES";
}
