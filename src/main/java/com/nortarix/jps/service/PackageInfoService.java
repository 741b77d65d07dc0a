package com.nortarix.jps.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.nortarix.jps.state.AppInfo;
import com.nortarix.jps.util.JPSChecksum;

import java.time.Instant;

/**
 * Simple wrapper currently around getPackageInfo to fetch the package information in a more sane structure
 */
public class PackageInfoService {
  private static final String TAG = "JPS PackageInfoService";

  private final PackageManager pkgManager;

  public PackageInfoService(PackageManager pkgManager) {
    this.pkgManager = pkgManager;
  }

  /**
   * Get the version name and code of the installed package with the given ID
   */
  public AppInfo getInstalledAppInfo(String packageId){
    try {
      // An unknown package throws NameNotFoundException rather than returning null, and the catch
      // below turns it into a not-installed AppInfo.
      PackageInfo installPackage = pkgManager.getPackageInfo(packageId, 0);
      if (installPackage != null) {
        return new AppInfo(
            packageId,
            true,
            installPackage.versionName,
            installPackage.getLongVersionCode(),
            Instant.ofEpochMilli(installPackage.lastUpdateTime),
            null
        );
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, packageId+" Is likely not installed on the device");
    }

    return AppInfo.notInstalled(packageId);
  }

  /**
   * Extract some info about the application described by the APK at the given path, if possible.
   * This will hash the file
   *
   * @param filePath the path and filename to the APK file
   * @return the AppInfo if the file exists, is APK, and can be read; null otherwise
   */
  public AppInfo getAppFileInfo(String filePath) {
    PackageInfo downloadedPackage =
        pkgManager.getPackageArchiveInfo(filePath, 0);

    if (downloadedPackage != null) {
      return new AppInfo(
          downloadedPackage.packageName,
          true,
          downloadedPackage.versionName,
          downloadedPackage.getLongVersionCode(),
          Instant.ofEpochMilli(downloadedPackage.lastUpdateTime),
          JPSChecksum.MD5(filePath)
      );
    }
    else {
      // Couldn't parse the APK from disk
      return null;
    }
  }
}
