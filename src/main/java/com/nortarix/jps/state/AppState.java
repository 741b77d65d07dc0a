/*
 * Persists launcher and jolt update state in a private SharedPreferences file, so values survive
 * app restarts and reboots, and exposes it through one lazily created instance from get(). Each
 * setter writes through a single shared editor and applies asynchronously, while each getter reads
 * prefs with a default, so unset keys yield fixed fallbacks. Jolt and launcher keep parallel key
 * groups, each with a clear method that removes its group, and clearAll wipes everything except
 * the maintenance date. The static jolt(), launcher() and forApp() hand out per-app wrappers that
 * the constructor builds around this instance.
 */
package com.nortarix.jps.state;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.nortarix.jps.Constants;
import com.nortarix.jps.init.ApplicationContextHolder;
import com.nortarix.jps.service.AppStateService;
import com.nortarix.jps.service.DownloadService;
import com.nortarix.jps.service.TaskSchedulingService;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

//This is an app state variable that is used across multiple application and device reboots.
//(Values stored in Android Shared Preferences)
public class AppState {

    //get the singleton
    private static AppState SINGLETON = null;
    /**
     * Serves both as the log tag and as the lock object guarding singleton creation.
     */
    private static final String TAG = "JPS AppState";
    /**
     * Creates the instance under the lock on first call, from the application context held by
     * ApplicationContextHolder, so concurrent first calls build only one; every later call returns
     * that same instance.
     */
    public static AppState get() {
        synchronized (TAG) {
            if (SINGLETON == null) {
                SINGLETON  = new AppState(ApplicationContextHolder.get());
            }
        }
        return SINGLETON ;
    }


    //clean the Launcher and start over
    public static void cleanLauncher() {
        Log.i(TAG, "Clean Launcher");
        // Downloads are removed before the prefs are cleared. State is then recalculated from the
        // emptied store, and maintenance cleaning is scheduled again afterwards, so both later
        // steps see the cleared values.
        DownloadService.get().removeALLDownloads();
        AppState.get().clearAll();
        //now recalculate the current state
        AppStateService.calculateCurrentState();
        //now schedule the next maintenance time again
        TaskSchedulingService.get().scheduleMaintenanceCleaning();
    }

    /**
     * Asks the system ActivityManager to erase all of this app's user data, preferences included,
     * and the system then stops the process, so nothing after this call should be relied on; the
     * returned boolean is ignored.
     */
    public static void wipeEverythingFromLauncherIncludingPermissions() {
        Log.i(TAG, "Wipe Everything, which will force stop the Launcher");
        ActivityManager activityManager = (ActivityManager) ApplicationContextHolder.get().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.clearApplicationUserData();
    }

    private final SharedPreferences prefs;
    /**
     * One editor is shared by every setter and clear method, so edits from different methods
     * accumulate on it until the next apply or commit.
     */
    private final SharedPreferences.Editor editor;

    /**
     * The per-app wrappers receive this instance and are created once here; jolt(), launcher() and
     * forApp() return these same objects.
     */
    private final JoltAppState joltFunctions;
    private final LauncherAppState launcherFunctions;
    private AppState(Context context) {
        // The preferences file named by FILE_KEY is opened in private mode, so only this app reads
        // it.
        prefs = context.getSharedPreferences(FILE_KEY, Context.MODE_PRIVATE);
        editor = prefs.edit();

        joltFunctions = new JoltAppState(this);
        launcherFunctions = new LauncherAppState(this);
    }

    public void clearAll() {
        // The maintenance date stays, so the next cleaning is moved on from it, not made a first one
        long maintenanceDate = prefs.getLong(MAINTENANCE_CLEANER_DATE, NOT_INSTALLED_MILLIS);
        // commit writes synchronously, unlike the apply used elsewhere, so the cleared store is on
        // disk before the caller continues. If no date was stored, -1 is put back, which
        // getNextScheduledMaintenanceCleanDate treats as a first-time schedule.
        editor.clear().putLong(MAINTENANCE_CLEANER_DATE, maintenanceDate).commit();
    }

    private static final String FILE_KEY = "com.nortarix.jps.state";

    private static final String AUTO_LAUNCH_JOLT = "auto_launch";
    public void setAutoLaunchJolt(boolean autoLaunch) {
        editor.putBoolean(AUTO_LAUNCH_JOLT, autoLaunch);
        editor.apply();
    }
    /**
     * Defaults to true when the flag was never set or after a clear.
     */
    public boolean shouldAutoLaunchJolt() {
        return prefs.getBoolean(AUTO_LAUNCH_JOLT, true);
    }


    /**
     * The same key is read by getJoltAppInfo to fill the checksum and is removed by
     * clearJoltState.
     */
    private static final String JOLT_INSTALLED_MD5 = "jolt:installed_md5";
    public void setJoltLatestMD5(String latestMD5) {
        editor.putString(JOLT_INSTALLED_MD5, latestMD5);
        editor.apply();
    }
    public String getJoltLatestMD5() {
        return prefs.getString(JOLT_INSTALLED_MD5, null);
    }

    /**
     * Once non-null, this value is returned as is instead of being recomputed.
     */
    private Integer currentDeviceRolloutValue = null;
    /**
     * Maps the device's ANDROID_ID to a bucket from 0 to 100. Masking with 0x7fffffff drops the
     * sign bit so the modulo is never negative; for example, a hash of -5 masks to 2147483643, and
     * 2147483643 % 101 gives 29. A null ID makes hashCode throw, which is caught and mapped to 0.
     */
    public int getCurrentDeviceRolloutValue() {
        if (this.currentDeviceRolloutValue != null) {
            return this.currentDeviceRolloutValue;
        }
        String androidId = Settings.Secure.getString(ApplicationContextHolder.get().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            return (androidId.hashCode() & 0x7fffffff) % 101;
        } catch(Exception ex) {
            return 0;
        }
    }




    /**
     * Removes every jolt key, including the stored app id and checksum, with a single apply; the
     * auto-launch flag and the maintenance date are kept.
     */
    public void clearJoltState() {

        editor.remove(JOLT_APP_ID);
        editor.remove(JOLT_DOWNLOADED_PATH);
        editor.remove(JOLT_DOWNLOADED_SIZE);
        editor.remove(JOLT_DOWNLOADED_URI);
        editor.remove(JOLT_DOWNLOADED_UPDATE);
        editor.remove(JOLT_DOWNLOADED_VERSION_NAME);
        editor.remove(JOLT_INSTALLED_VERSION_CODE);
        editor.remove(JOLT_INSTALLED_VERSION_NAME);
        editor.remove(JOLT_IS_INSTALLED);
        editor.remove(JOLT_LAST_DOWNLOAD_ID);
        editor.remove(JOLT_LAST_INSTALLED_TIME);
        editor.remove(JOLT_LAST_PROMPT_FOR_UPDATE_TIME);
        editor.remove(JOLT_LAST_UPDATE_CHECK_TIME);
        editor.remove(JOLT_UPDATE_AVAILABLE);
        editor.remove(JOLT_UPDATE_CHECK_INTERVAL);
        editor.remove(JOLT_UPDATE_LAST_MODIFIED);
        editor.remove(JOLT_UPDATE_SIZE);
        editor.remove(JOLT_UPDATE_URL);
        editor.remove(JOLT_UPDATE_VERSION);
        editor.remove(JOLT_INSTALLED_MD5);
        editor.apply();
    }



    //maintenance cleaning
    private static final String MAINTENANCE_CLEANER_DATE = "TaskSchedulingService:cleanDate";
    /**
     * A stored -1 means no value; it is the default for the maintenance date, both install times
     * and both version codes.
     */
    private static final long NOT_INSTALLED_MILLIS = -1L;
    /**
     * Returns the stored cleaning time in epoch millis, adjusted when missing or overdue, and
     * writes it back. With nothing stored, the result is now plus 5 seconds. A stored time 1000 ms
     * in the past becomes now plus 15 days, i.e. now + 1,296,000,000 ms. A future time is returned
     * unchanged.
     */
    public long getNextScheduledMaintenanceCleanDate() {
        long nextAlarmMillis = prefs.getLong(MAINTENANCE_CLEANER_DATE, NOT_INSTALLED_MILLIS);
        if (nextAlarmMillis == NOT_INSTALLED_MILLIS) {
            Log.i(TAG, "Scheduling the initial first time cleaning");
            // Five seconds from now is not before now, so the past-due check that follows leaves
            // it alone.
            nextAlarmMillis = Instant.now().toEpochMilli() + TimeUnit.SECONDS.toMillis(5);
        }
        // An overdue date, such as after the device was off past its time, moves to 15 days from
        // now rather than firing for the missed slot.
        if (nextAlarmMillis < Instant.now().toEpochMilli()) {
            Log.i(TAG, "New Scheduling Maintenance Date");
            long now = Instant.now().toEpochMilli();
            nextAlarmMillis = now + TimeUnit.DAYS.toMillis(15);
        }
        // The result is always saved, so repeated calls return the same date until it passes.
        editor.putLong(MAINTENANCE_CLEANER_DATE, nextAlarmMillis);
        editor.apply();
        return nextAlarmMillis;
    }



    private static final String JOLT_LAST_PROMPT_FOR_UPDATE_TIME = "jolt:lastPromptForUpdateTime";
    /**
     * Returns 0 when no prompt time was ever stored.
     */
    public long getJoltLastPromptForUpdate() {
        return prefs.getLong(JOLT_LAST_PROMPT_FOR_UPDATE_TIME, 0);
    }
    public void setJoltLastPromptForUpdate(long value) {
        editor.putLong(JOLT_LAST_PROMPT_FOR_UPDATE_TIME, value);
        editor.apply();
    }

    private static final String JOLT_LAST_UPDATE_CHECK_TIME = "jolt:lastUpdateCheckTime";
    public long getJoltLastCheckForUpdate() {
        return prefs.getLong(JOLT_LAST_UPDATE_CHECK_TIME, 0);
    }
    public void setJoltLastCheckForUpdate(long value) {
        editor.putLong(JOLT_LAST_UPDATE_CHECK_TIME, value);
        editor.apply();
    }

    private static final String JOLT_APP_ID = "jolt:appId";
    public String getJoltAppId() {
        // Falls back to the release app id constant until another id is stored.
        return prefs.getString(JOLT_APP_ID, Constants.JOLT_RELEASE_APP_ID);
    }
    public void setJoltAppId(String appId) {
        editor.putString(JOLT_APP_ID, appId);
        editor.apply();
    }

    private static final String JOLT_IS_INSTALLED = "jolt_is_installed";
    private static final String JOLT_LAST_INSTALLED_TIME = "jolt_last_installed_time";
    private static final String JOLT_INSTALLED_VERSION_CODE = "jolt_version_code";
    private static final String JOLT_INSTALLED_VERSION_NAME = "installed jolt version";
    /**
     * A null install instant is stored as -1 millis. The checksum is not written here; it comes
     * only from setJoltLatestMD5.
     */
    public void setJoltAppInfo(AppInfo appInfo) {
        editor.putBoolean(JOLT_IS_INSTALLED, appInfo.isInstalled());
        Long lastInstallTime = Optional.ofNullable(appInfo.getLastInstalledInstant()).map(instant -> instant.toEpochMilli()).orElse(NOT_INSTALLED_MILLIS);
        editor.putLong(JOLT_LAST_INSTALLED_TIME, lastInstallTime);
        editor.putLong(JOLT_INSTALLED_VERSION_CODE, appInfo.getVersionCode());
        editor.putString(JOLT_INSTALLED_VERSION_NAME, appInfo.getVersionName());
        editor.apply();
    }
    /**
     * Reads back what setJoltAppInfo stored, turning -1 millis into a null instant. It defaults to
     * not installed, version code -1 and name "0.0.0". The app id is always the release constant,
     * not the value from getJoltAppId.
     */
    public AppInfo getJoltAppInfo() {
        boolean isInstalled = prefs.getBoolean(JOLT_IS_INSTALLED, false);

        long lastInstalledMillis = prefs.getLong(JOLT_LAST_INSTALLED_TIME, NOT_INSTALLED_MILLIS);
        Instant lastInstalledInstant = lastInstalledMillis == NOT_INSTALLED_MILLIS ? null : Instant.ofEpochMilli(lastInstalledMillis);
        long versionCode = prefs.getLong(JOLT_INSTALLED_VERSION_CODE, NOT_INSTALLED_MILLIS);
        String versionName = prefs.getString(JOLT_INSTALLED_VERSION_NAME, "0.0.0");
        String md5 = prefs.getString(JOLT_INSTALLED_MD5, null);

        return new AppInfo(Constants.JOLT_RELEASE_APP_ID, isInstalled, versionName, versionCode, lastInstalledInstant, md5);
    }


    private static final String JOLT_DOWNLOADED_SIZE = "jolt_apk_files";
    public void setLatestDownloadedJoltAPKSize(long latestDownloadedSize) {
        editor.putLong(JOLT_DOWNLOADED_SIZE, latestDownloadedSize);
        editor.apply();
    }
    public long getLatestDownloadedJoltAPKSize() {
        // Returns 0 when no downloaded size was stored.
        return prefs.getLong(JOLT_DOWNLOADED_SIZE, 0);
    }

    private static final String JOLT_DOWNLOADED_VERSION_NAME = "available apk version";
    public void setLatestDownloadedJoltAPKVersion(String latestDownloadedVersion) {
        editor.putString(JOLT_DOWNLOADED_VERSION_NAME, latestDownloadedVersion);
        editor.apply();
    }
    public String getLatestDownloadedJoltAPKVersion() {
        // Returns an empty string, not null, when no downloaded version was stored; the path and
        // URI getters below do the same.
        return prefs.getString(JOLT_DOWNLOADED_VERSION_NAME, "");
    }


    private static final String JOLT_DOWNLOADED_PATH = "jolt:downloadedPath";
    public void setLatestDownloadedJoltPath(String latestDownloadedPath) {
        editor.putString(JOLT_DOWNLOADED_PATH, latestDownloadedPath);
        editor.apply();
    }
    public String getLatestDownloadedJoltPath() {
        return prefs.getString(JOLT_DOWNLOADED_PATH, "");
    }

    private static final String JOLT_DOWNLOADED_URI = "jolt:downloadedUri";
    public void setLatestDownloadedJoltUri(String latestDownloadedUri) {
        editor.putString(JOLT_DOWNLOADED_URI, latestDownloadedUri);
        editor.apply();
    }
    public String getLatestDownloadedJoltUri() {
        return prefs.getString(JOLT_DOWNLOADED_URI, "");
    }

    private static final String JOLT_LAST_DOWNLOAD_ID = "downloaded file path";
    public long getLatestJoltDownloadId() {
        // Returns Constants.NO_DOWNLOAD when no download id was stored.
        return prefs.getLong(JOLT_LAST_DOWNLOAD_ID, Constants.NO_DOWNLOAD);
    }
    public void setLatestJoltDownloadId(long latestRemoteDownloadId) {
        editor.putLong(JOLT_LAST_DOWNLOAD_ID, latestRemoteDownloadId);
        editor.apply();
    }

    private static final String JOLT_DOWNLOADED_UPDATE = "apk available for install";
    /**
     * This flag, for an update already downloaded and ready to install, is kept apart from the
     * flag read by isJoltUpdateAvailableForDownload; both default to false.
     */
    public boolean isJoltUpdateAvailableForInstall() {
        return prefs.getBoolean(JOLT_DOWNLOADED_UPDATE, false);
    }
    public void setJoltUpdateAvailableForInstall(boolean updateDownloaded) {
        editor.putBoolean(JOLT_DOWNLOADED_UPDATE, updateDownloaded);
        editor.apply();
    }

    private static final String JOLT_UPDATE_SIZE = "available apk size";
    public void setJoltAvailableForDownloadAPKSize(long updateSize) {
        editor.putLong(JOLT_UPDATE_SIZE, updateSize);
        editor.apply();
    }
    public long getJoltAvailableForDownloadAPKSize() {
        return prefs.getLong(JOLT_UPDATE_SIZE, 0);
    }

    private static final String JOLT_UPDATE_CHECK_INTERVAL = "jolt:updateCheckInterval";
    public long getJoltUpdateCheckInterval() {
        // Defaults to Constants.SEVEN_HOUR_DURATION_MILLIS until a stored interval replaces it.
        return prefs.getLong(JOLT_UPDATE_CHECK_INTERVAL, Constants.SEVEN_HOUR_DURATION_MILLIS);
    }
    public void setJoltUpdateCheckInterval(long updateCheckInterval) {
        editor.putLong(JOLT_UPDATE_CHECK_INTERVAL, updateCheckInterval);
        editor.apply();
    }

    private static final String JOLT_UPDATE_LAST_MODIFIED = "latest_last_modified_time";
    public void setJoltUpdateLastModifiedTime(long updateLastModified) {
        editor.putLong(JOLT_UPDATE_LAST_MODIFIED, updateLastModified);
        editor.apply();
    }
    public long getJoltUpdateLastModifiedTime() {
        // Returns 0 when no last-modified time was stored.
        return prefs.getLong(JOLT_UPDATE_LAST_MODIFIED, 0);
    }

    private static final String JOLT_UPDATE_AVAILABLE = "new_update_available_for_download";
    public boolean isJoltUpdateAvailableForDownload() {
        return prefs.getBoolean(JOLT_UPDATE_AVAILABLE, false);
    }
    public void setJoltUpdateAvailableForDownload(boolean updateAvailable) {
        editor.putBoolean(JOLT_UPDATE_AVAILABLE, updateAvailable);
        editor.apply();
    }

    private static final String JOLT_UPDATE_URL = "jolt:updateUrl";
    public String getJoltUpdateUrl() {
        // Returns a fixed built-in address until setJoltUpdateUrl stores another.
        return prefs.getString(JOLT_UPDATE_URL, "http://updates.example");
    }
    public void setJoltUpdateUrl(String updateUrl) {
        editor.putString(JOLT_UPDATE_URL, updateUrl);
        editor.apply();
    }

    private static final String JOLT_UPDATE_VERSION = "jolt:updateVersion";
    public String getJoltUpdateVersion() {
        // Returns "0.1.0" when no update version was stored, the same version name that
        // AppInfo.notInstalled uses.
        return prefs.getString(JOLT_UPDATE_VERSION, "0.1.0");
    }
    public void setJoltUpdateVersion(String updateVersion) {
        editor.putString(JOLT_UPDATE_VERSION, updateVersion);
        editor.apply();
    }


    /**
     * Removes every launcher key, including the checksum, with a single apply; there is no
     * launcher installed flag to remove.
     */
    public void clearLauncherState() {
        editor.remove(LAUNCHER_APP_ID);
        editor.remove(LAUNCHER_DOWNLOADED_PATH);
        editor.remove(LAUNCHER_DOWNLOADED_SIZE);
        editor.remove(LAUNCHER_DOWNLOADED_URI);
        editor.remove(LAUNCHER_DOWNLOADED_UPDATE);
        editor.remove(LAUNCHER_DOWNLOADED_VERSION_NAME);
        editor.remove(LAUNCHER_INSTALLED_VERSION_CODE);
        editor.remove(LAUNCHER_INSTALLED_VERSION_NAME);
        editor.remove(LAUNCHER_LAST_DOWNLOAD_ID);
        editor.remove(LAUNCHER_LAST_INSTALLED_TIME);
        editor.remove(LAUNCHER_LAST_PROMPT_FOR_UPDATE_TIME);
        editor.remove(LAUNCHER_LAST_UPDATE_CHECK_TIME);
        editor.remove(LAUNCHER_UPDATE_AVAILABLE);
        editor.remove(LAUNCHER_UPDATE_CHECK_INTERVAL);
        editor.remove(LAUNCHER_UPDATE_LAST_MODIFIED);
        editor.remove(LAUNCHER_UPDATE_SIZE);
        editor.remove(LAUNCHER_UPDATE_URL);
        editor.remove(LAUNCHER_UPDATE_VERSION);
        editor.remove(LAUNCHER_INSTALLED_MD5);
        editor.apply();
    }


    private static final String LAUNCHER_LAST_PROMPT_FOR_UPDATE_TIME = "launcher:lastPromptForUpdateTime";
    public long getLauncherLastPromptForUpdate() {
        return prefs.getLong(LAUNCHER_LAST_PROMPT_FOR_UPDATE_TIME, 0);
    }
    public void setLauncherLastPromptForUpdate(long value) {
        editor.putLong(LAUNCHER_LAST_PROMPT_FOR_UPDATE_TIME, value);
        editor.apply();
    }

    private static final String LAUNCHER_LAST_UPDATE_CHECK_TIME = "launcher:lastUpdateCheckTime";
    public long getLauncherLastCheckForUpdate() {
        return prefs.getLong(LAUNCHER_LAST_UPDATE_CHECK_TIME, 0);
    }
    public void setLauncherLastCheckForUpdate(long value) {
        editor.putLong(LAUNCHER_LAST_UPDATE_CHECK_TIME, value);
        editor.apply();
    }

    private static final String LAUNCHER_APP_ID = "launcher:appId";
    public String getLauncherAppId() {
        // Falls back to Constants.LAUNCHER_APP_ID until another id is stored.
        return prefs.getString(LAUNCHER_APP_ID, Constants.LAUNCHER_APP_ID);
    }
    public void setLauncherAppId(String appId) {
        editor.putString(LAUNCHER_APP_ID, appId);
        editor.apply();
    }

    private static final String LAUNCHER_LAST_INSTALLED_TIME = "launcher_last_installed_time";
    private static final String LAUNCHER_INSTALLED_VERSION_CODE = "launcher_version_code";
    private static final String LAUNCHER_INSTALLED_VERSION_NAME = "launcher_installed_version";
    /**
     * Stores the install time, with null mapped to -1, plus the version code and name; the
     * installed flag is not kept for the launcher, and the checksum comes only from
     * setLauncherLatestMD5.
     */
    public void setLauncherAppInfo(AppInfo appInfo) {
        Long lastInstallTime = Optional.ofNullable(appInfo.getLastInstalledInstant()).map(instant -> instant.toEpochMilli()).orElse(NOT_INSTALLED_MILLIS);
        editor.putLong(LAUNCHER_LAST_INSTALLED_TIME, lastInstallTime);
        editor.putLong(LAUNCHER_INSTALLED_VERSION_CODE, appInfo.getVersionCode());
        editor.putString(LAUNCHER_INSTALLED_VERSION_NAME, appInfo.getVersionName());
        editor.apply();
    }
    /**
     * Always reports the launcher as installed and uses the launcher id constant; a missing
     * install time becomes a null instant, and the version defaults to -1 and "0.0.0".
     */
    public AppInfo getLauncherAppInfo() {
        long lastInstalledMillis = prefs.getLong(LAUNCHER_LAST_INSTALLED_TIME, NOT_INSTALLED_MILLIS);
        Instant lastInstalledInstant = lastInstalledMillis == NOT_INSTALLED_MILLIS ? null : Instant.ofEpochMilli(lastInstalledMillis);
        long versionCode = prefs.getLong(LAUNCHER_INSTALLED_VERSION_CODE, NOT_INSTALLED_MILLIS);
        String versionName = prefs.getString(LAUNCHER_INSTALLED_VERSION_NAME, "0.0.0");
        String md5 = prefs.getString(LAUNCHER_INSTALLED_MD5, null);

        return new AppInfo(Constants.LAUNCHER_APP_ID, true, versionName, versionCode, lastInstalledInstant, md5);
    }


    private static final String LAUNCHER_DOWNLOADED_SIZE = "launcher:downloadedSize";
    public void setLatestDownloadedLauncherAPKSize(long latestDownloadedSize) {
        editor.putLong(LAUNCHER_DOWNLOADED_SIZE, latestDownloadedSize);
        editor.apply();
    }
    public long getLatestDownloadedLauncherAPKSize() {
        return prefs.getLong(LAUNCHER_DOWNLOADED_SIZE, 0);
    }


    private static final String LAUNCHER_DOWNLOADED_VERSION_NAME = "launcher:downloadedVersion";
    public void setLatestDownloadedLauncherAPKVersion(String latestDownloadedVersion) {
        editor.putString(LAUNCHER_DOWNLOADED_VERSION_NAME, latestDownloadedVersion);
        editor.apply();
    }
    public String getLatestDownloadedLauncherAPKVersion() {
        return prefs.getString(LAUNCHER_DOWNLOADED_VERSION_NAME, "");
    }


    private static final String LAUNCHER_DOWNLOADED_PATH = "launcher:downloadedPath";
    public void setLatestDownloadedLauncherPath(String latestDownloadedPath) {
        editor.putString(LAUNCHER_DOWNLOADED_PATH, latestDownloadedPath);
        editor.apply();
    }
    public String getLatestDownloadedLauncherPath() {
        return prefs.getString(LAUNCHER_DOWNLOADED_PATH, "");
    }


    private static final String LAUNCHER_INSTALLED_MD5 = "launcher_installed_md5";
    public void setLauncherLatestMD5(String latestMD5) {
        editor.putString(LAUNCHER_INSTALLED_MD5, latestMD5);
        editor.apply();
    }
    public String getLauncherLatestMD5() {
        // Returns null when no checksum was stored, which getLauncherAppInfo passes on as is.
        return prefs.getString(LAUNCHER_INSTALLED_MD5, null);
    }


    private static final String LAUNCHER_DOWNLOADED_URI = "launcher:downloadedUri";
    public void setLatestDownloadedLauncherUri(String latestDownloadedUri) {
        editor.putString(LAUNCHER_DOWNLOADED_URI, latestDownloadedUri);
        editor.apply();
    }
    public String getLatestDownloadedLauncherUri() {
        return prefs.getString(LAUNCHER_DOWNLOADED_URI, "");
    }


    private static final String LAUNCHER_LAST_DOWNLOAD_ID = "launcher:lastDownloadId";
    public long getLatestLauncherDownloadId() {
        // Returns Constants.NO_DOWNLOAD when no launcher download id was stored.
        return prefs.getLong(LAUNCHER_LAST_DOWNLOAD_ID, Constants.NO_DOWNLOAD);
    }
    public void setLatestLauncherDownloadId(long latestRemoteDownloadId) {
        editor.putLong(LAUNCHER_LAST_DOWNLOAD_ID, latestRemoteDownloadId);
        editor.apply();
    }


    private static final String LAUNCHER_DOWNLOADED_UPDATE = "launcher:updateDownloaded";
    /**
     * Marks an update already downloaded and ready to install, separate from the for-download
     * flag; both default to false.
     */
    public boolean isLauncherUpdateAvailableForInstall() {
        return prefs.getBoolean(LAUNCHER_DOWNLOADED_UPDATE, false);
    }
    public void setLauncherUpdateAvailableForInstall(boolean updateDownloaded) {
        editor.putBoolean(LAUNCHER_DOWNLOADED_UPDATE, updateDownloaded);
        editor.apply();
    }


    private static final String LAUNCHER_UPDATE_SIZE = "launcher:remoteUpdateSize";
    public void setLauncherAvailableForDownloadAPKSize(long updateSize) {
        editor.putLong(LAUNCHER_UPDATE_SIZE, updateSize);
        editor.apply();
    }

    public long getLauncherAvailableForDownloadAPKSize() {
        return prefs.getLong(LAUNCHER_UPDATE_SIZE, 0);
    }


    private static final String LAUNCHER_UPDATE_CHECK_INTERVAL = "launcher:updateCheckInterval";
    public long getLauncherUpdateCheckInterval() {
        // Defaults to Constants.SEVEN_HOUR_DURATION_MILLIS, like the jolt interval.
        return prefs.getLong(LAUNCHER_UPDATE_CHECK_INTERVAL, Constants.SEVEN_HOUR_DURATION_MILLIS);
    }
    public void setLauncherUpdateCheckInterval(long updateCheckInterval) {
        editor.putLong(LAUNCHER_UPDATE_CHECK_INTERVAL, updateCheckInterval);
        editor.apply();
    }


    private static final String LAUNCHER_UPDATE_LAST_MODIFIED = "launcher:updateLastModified";
    public void setLauncherUpdateLastModifiedTime(long updateLastModified) {
        editor.putLong(LAUNCHER_UPDATE_LAST_MODIFIED, updateLastModified);
        editor.apply();
    }
    public long getLauncherUpdateLastModifiedTime() {
        return prefs.getLong(LAUNCHER_UPDATE_LAST_MODIFIED, 0);
    }


    private static final String LAUNCHER_UPDATE_AVAILABLE = "launcher:updateAvailable";
    public boolean isLauncherUpdateAvailableForDownload() {
        return prefs.getBoolean(LAUNCHER_UPDATE_AVAILABLE, false);
    }
    public void setLauncherUpdateAvailableForDownload(boolean updateAvailable) {
        editor.putBoolean(LAUNCHER_UPDATE_AVAILABLE, updateAvailable);
        editor.apply();
    }


    private static final String LAUNCHER_UPDATE_URL = "launcher:updateUrl";
    public String getLauncherUpdateUrl() {
        // Returns a fixed built-in address until setLauncherUpdateUrl stores another.
        return prefs.getString(LAUNCHER_UPDATE_URL, "http://updates.example/jps/latest");
    }
    public void setLauncherUpdateUrl(String updateUrl) {
        editor.putString(LAUNCHER_UPDATE_URL, updateUrl);
        editor.apply();
    }


    private static final String LAUNCHER_UPDATE_VERSION = "launcher:updateVersion";
    public String getLauncherUpdateVersion() {
        return prefs.getString(LAUNCHER_UPDATE_VERSION, "0.1.0");
    }
    public void setLauncherUpdateVersion(String updateVersion) {
        editor.putString(LAUNCHER_UPDATE_VERSION, updateVersion);
        editor.apply();
    }


    public static JoltAppState jolt() {
        return AppState.get().joltFunctions;
    }

    public static LauncherAppState launcher() {
        return AppState.get().launcherFunctions;
    }

    /**
     * Only an exact match with Constants.LAUNCHER_APP_ID selects the launcher wrapper; any other
     * id, null included, gets the jolt wrapper.
     */
    public static UpdateableAppState forApp(String appId) {
        if (Constants.LAUNCHER_APP_ID.equals(appId)) {
            return AppState.get().launcherFunctions;
        }
        return AppState.get().joltFunctions;

    }
}
