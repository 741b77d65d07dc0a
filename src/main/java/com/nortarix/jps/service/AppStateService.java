package com.nortarix.jps.service;

import android.util.Log;

import com.nortarix.jps.state.AppInfo;
import com.nortarix.jps.state.AppState;
import com.nortarix.jps.state.UpdateableAppState;
import com.nortarix.jps.util.SystemServiceFetcher;

import io.github.g00fy2.versioncompare.Version;

import java.nio.file.Files;
import java.nio.file.Paths;

public class AppStateService {
    public static final String TAG = "JPS AppStateService";

    /**
     * Refreshes both the launcher and the jolt app states with no-op cleanup callbacks, so no
     * extra cleanup runs for either when a download is missing or stale.
     */
    public static void calculateCurrentState(){
        AppStateService.calculateCurrentState(AppState.launcher(), () -> {});
        AppStateService.calculateCurrentState(AppState.jolt(), () -> {});
    }

    public static void calculateCurrentState(UpdateableAppState appState, Runnable callback){
        PackageInfoService packageInfoService = new PackageInfoService(SystemServiceFetcher.getPackageManager());

        calculateCurrentState(packageInfoService, appState, callback);
    }

    public static void calculateCurrentState(PackageInfoService packageInfoService, UpdateableAppState appState, Runnable cleanUpFunc){
        AppInfo storedAppInfo = appState.getInstalledAppInfo();
         
        // Logged before the refresh below, so these lines show the state as it was before this
        // call.
        Log.i(TAG, "Calculating Current State: "+ appState.getInstalledAppInfo().getVersionName());
        Log.i(TAG, "Current version: "+ appState.getUpdateVersion());
        Log.i(TAG, "Current file size: "+ appState.getUpdateSize());
        Log.i(TAG, "Current MD5: "+ appState.getMD5());
        Log.i(TAG, "Downloaded Version: "+ appState.getDownloadVersionName());
        Log.i(TAG, "Downloaded Size: "+ appState.getDownloadSize());
        Log.i(TAG, "Installed version: "+ storedAppInfo.getVersionName());

        // Get updated information about the installed version of the app
        AppInfo install = packageInfoService.getInstalledAppInfo(appState.getAppId());
        String installVersion = install.getVersionName();

        // The fresh installed info is stored first. installVersion was captured from it, so the
        // later comparisons use the device's current version, not the saved one.
        appState.setInstalledAppInfo(install);

        // If there's a downloaded file and it exists, figure out if it registers as a
        // version upgrade vs what's installed.  We also assume the downloaded file is
        // intended to be the one to use for updating/installing.
        String downloadPath = appState.getDownloadPath();
        // downloadPath must not be null; an empty path is treated the same as a file that no
        // longer exists.
        if (downloadPath.isEmpty() || !Files.exists(Paths.get(downloadPath))) {
            // No downloaded file found; run any extra cleanup needed
            cleanUpFunc.run();

            appState.setDownloadPath("");
            appState.setDownloadUri("");
            appState.setDownloadVersionName("");
            appState.setDownloadSize(0L);
            appState.setUpdateAvailableToInstall(false);
        }
        else {
            // When the downloaded and installed versions are equal, nothing is offered for install
            // and no cleanup runs, so the file is kept.
            Version downloadVersion = new Version(appState.getDownloadVersionName());

            // Update whether there's an update available to install
            appState.setUpdateAvailableToInstall(downloadVersion.isHigherThan(installVersion));

            if (downloadVersion.isLowerThan(installVersion)) {
                // Downloaded file exists but is older than what's actually installed; run any extra clean-up needed
                cleanUpFunc.run();
            }
        }

        // After the download check above, so a download whose file is gone counts as none
        //Check if code version is reported (Jolt Launcher) else use filesize
        if(appState.getUpdateVersion() != null && !appState.getUpdateVersion().isEmpty()) {
            Version updateVersion = new Version(appState.getUpdateVersion());
            appState.setUpdateAvailableToDownload(updateVersion.isHigherThan(appState.getDownloadVersionName()));
        }else{
            appState.setUpdateAvailableToDownload((appState.getDownloadSize() != appState.getUpdateSize()));
        }
        
        Log.i(TAG, "setUpdateAvailableToDownload: "+ appState.getUpdateAvailableToDownload());
    }
}
