/*
 * Binds UpdateableAppState to the launcher's own entries in the shared AppState, mirroring
 * JoltAppState field for field, so the same update workflow can track this app separately from
 * Jolt. Each override is a one-line forward to a Launcher-prefixed getter or setter on the
 * inherited appState. The class holds no state of its own, and every call here names only launcher
 * members.
 */
package com.nortarix.jps.state;

public class LauncherAppState extends UpdateableAppState {

    public LauncherAppState(AppState appState) {
        super(appState);
    }

    @Override
    public void clear() {
        // Delegates to clearLauncherState, while JoltAppState.clear uses a different AppState
        // method. Clearing one adapter does not call the other's reset.
        appState.clearLauncherState();
    }

    @Override
    public String getAppId() {
        return appState.getLauncherAppId();
    }

    @Override
    public void setAppId(String appId) {
        // The value is stored as the launcher app id, although the abstract signature names this
        // parameter packageId.
        appState.setLauncherAppId(appId);
    }

    @Override
    public AppInfo getInstalledAppInfo() {
        return appState.getLauncherAppInfo();
    }

    @Override
    public void setInstalledAppInfo(AppInfo appInfo) {
        appState.setLauncherAppInfo(appInfo);
    }

    @Override
    public boolean getUpdateAvailableToInstall() {
        // Reads the install-ready flag, which is kept apart from the download-available flag
        // exposed by getUpdateAvailableToDownload.
        return appState.isLauncherUpdateAvailableForInstall();
    }

    @Override
    public void setUpdateAvailableToInstall(boolean updateAvailableToInstall) {
        appState.setLauncherUpdateAvailableForInstall(updateAvailableToInstall);
    }

    @Override
    public long getDownloadId() {
        // This id is kept alongside the path, uri, size and version of the same download, and the
        // setters below each update one field at a time. A caller recording a new download must
        // set each of them, because nothing here keeps them consistent.
        return appState.getLatestLauncherDownloadId();
    }

    @Override
    public void setDownloadId(long downloadId) {
        appState.setLatestLauncherDownloadId(downloadId);
    }

    @Override
    public String getDownloadPath() {
        return appState.getLatestDownloadedLauncherPath();
    }

    @Override
    public void setDownloadPath(String downloadPath) {
        appState.setLatestDownloadedLauncherPath(downloadPath);
    }

    @Override
    public String getDownloadUri() {
        return appState.getLatestDownloadedLauncherUri();
    }

    @Override
    public void setDownloadUri(String downloadUri) {
        appState.setLatestDownloadedLauncherUri(downloadUri);
    }

    @Override
    public long getDownloadSize() {
        return appState.getLatestDownloadedLauncherAPKSize();
    }

    @Override
    public void setDownloadSize(long downloadSize) {
        appState.setLatestDownloadedLauncherAPKSize(downloadSize);
    }

    @Override
    public String getDownloadVersionName() {
        return appState.getLatestDownloadedLauncherAPKVersion();
    }

    @Override
    public void setDownloadVersionName(String downloadVersionName) {
        appState.setLatestDownloadedLauncherAPKVersion(downloadVersionName);
    }

    @Override
    public long getLastUpdateCheckTime() {
        // The time of the last check and, below, the time of the last prompt are stored
        // separately. Together with getUpdateCheckInterval, a caller has what it needs to decide
        // when the next check is due.
        return appState.getLauncherLastCheckForUpdate();
    }

    @Override
    public void setLastUpdateCheckTime(long lastUpdateCheckTime) {
        appState.setLauncherLastCheckForUpdate(lastUpdateCheckTime);
    }

    @Override
    public long getLastUpdatePromptTime() {
        return appState.getLauncherLastPromptForUpdate();
    }

    @Override
    public void setLastUpdatePromptTime(long lastUpdatePromptTime) {
        appState.setLauncherLastPromptForUpdate(lastUpdatePromptTime);
    }

    @Override
    public boolean getUpdateAvailableToDownload() {
        return appState.isLauncherUpdateAvailableForDownload();
    }

    @Override
    public void setUpdateAvailableToDownload(boolean updateAvailableToDownload) {
        appState.setLauncherUpdateAvailableForDownload(updateAvailableToDownload);
    }

    @Override
    public long getUpdateCheckInterval() {
        return appState.getLauncherUpdateCheckInterval();
    }

    @Override
    public void setUpdateCheckInterval(long updateCheckInterval) {
        appState.setLauncherUpdateCheckInterval(updateCheckInterval);
    }

    @Override
    public long getUpdateLastModified() {
        return appState.getLauncherUpdateLastModifiedTime();
    }

    @Override
    public void setUpdateLastModified(long updateLastModified) {
        appState.setLauncherUpdateLastModifiedTime(updateLastModified);
    }

    @Override
    public long getUpdateSize() {
        // This is the size advertised for the available update, stored apart from getDownloadSize,
        // which is the size of the last downloaded file.
        return appState.getLauncherAvailableForDownloadAPKSize();
    }

    @Override
    public void setUpdateSize(long updateSize) {
        appState.setLauncherAvailableForDownloadAPKSize(updateSize);
    }

    @Override
    public String getUpdateUrl() {
        return appState.getLauncherUpdateUrl();
    }

    @Override
    public void setUpdateUrl(String updateUrl) {
        appState.setLauncherUpdateUrl(updateUrl);
    }

    @Override
    public String getUpdateVersion() {
        return appState.getLauncherUpdateVersion();
    }

    @Override
    public void setUpdateVersion(String updateVersion) {
        appState.setLauncherUpdateVersion(updateVersion);
    }

    @Override
    public void setMD5(String md5) {
        // Stores the checksum string as given under LauncherLatestMD5, without checking it.
        appState.setLauncherLatestMD5(md5);
    }

    @Override
    public String getMD5() {
        return appState.getLauncherLatestMD5();
    }
}
