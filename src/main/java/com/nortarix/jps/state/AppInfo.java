/*
 * Immutable record of one app's install status, version name and code, last install time and
 * checksum, built by its constructor or by notInstalled, with a getter that formats the install
 * time for display.
 */
package com.nortarix.jps.state;

import com.nortarix.jps.Constants;

import java.time.Instant;

public class AppInfo {
    private final String appId;
    private final boolean installed;
    private final String versionName;
    private final long versionCode;
    private final Instant lastInstalledAt;
    private final String md5;

    /**
     * Placeholder for an absent app: installed is false, version code is -1, and install time and
     * checksum are null, so getLastInstalledAt returns the placeholder text.
     */
    public static final AppInfo notInstalled(String appId) {
        return new AppInfo(appId, false, "0.1.0", -1, null, null);
    }

    public AppInfo(String appId, boolean installed, String versionName, long versionCode, Instant lastInstalledAt, String md5) {
        this.appId = appId;
        this.installed = installed;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.lastInstalledAt = lastInstalledAt;
        this.md5 = md5;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isInstalled() {
        return installed;
    }

    public String getVersionName() {
        return versionName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    /**
     * A null instant gives the fixed text; otherwise the shared formatter renders the stored
     * instant.
     */
    public String getLastInstalledAt() {
        return lastInstalledAt == null ? "(not installed)" : Constants.DATE_TIME_FORMATTER.format(lastInstalledAt);
    }

    public Instant getLastInstalledInstant() {
        return lastInstalledAt;
    }

    public String getMD5() {
        return md5;
    }
}
