/*
 * Presents the Jolt-specific fields of the shared AppState through the generic UpdateableAppState
 * interface, so update checking, download and install code can be written once and handed either
 * this class or LauncherAppState. Every method forwards one get or set to a Jolt-prefixed member
 * of the inherited appState. Nothing is cached or converted here, so reads come from the shared
 * object and writes go straight to it.
 */
package com.nortarix.jps.state;

public class JoltAppState extends UpdateableAppState {

    public JoltAppState(AppState appState) {
        super(appState);
    }

    @Override
    public void clear() {
        // Resetting is left to AppState's own clearJoltState, so which Jolt fields get reset is
        // decided there, not in this class.
        appState.clearJoltState();
    }

    @Override
    public String getAppId() {
        return appState.getJoltAppId();
    }

    @Override
    public void setAppId(String appId) {
        // IntentLauncher.launchJolt reads this field through getJoltAppId on AppState.get(). When
        // that is the instance held here, this setter changes which package launchJolt starts.
        appState.setJoltAppId(appId);
    }

    @Override
    public AppInfo getInstalledAppInfo() {
        return appState.getJoltAppInfo();
    }

    @Override
    public void setInstalledAppInfo(AppInfo appInfo) {
        appState.setJoltAppInfo(appInfo);
    }

    @Override
    public boolean getUpdateAvailableToInstall() {
        // This reads only the ForInstall flag. The ForDownload flag is a separate field, read and
        // written through getUpdateAvailableToDownload and its setter.
        return appState.isJoltUpdateAvailableForInstall();
    }

    @Override
    public void setUpdateAvailableToInstall(boolean updateAvailableToInstall) {
        appState.setJoltUpdateAvailableForInstall(updateAvailableToInstall);
    }

    @Override
    public long getDownloadId() {
        // The download accessors (id, path, uri, size, version name) map to the LatestDownloaded
        // fields, which describe the APK already fetched. The update accessors further down
        // describe the one advertised as available, so their sizes and versions are stored apart.
        return appState.getLatestJoltDownloadId();
    }

    @Override
    public void setDownloadId(long downloadId) {
        appState.setLatestJoltDownloadId(downloadId);
    }

    @Override
    public String getDownloadPath() {
        return appState.getLatestDownloadedJoltPath();
    }

    @Override
    public void setDownloadPath(String downloadPath) {
        appState.setLatestDownloadedJoltPath(downloadPath);
    }

    @Override
    public String getDownloadUri() {
        return appState.getLatestDownloadedJoltUri();
    }

    @Override
    public void setDownloadUri(String downloadUri) {
        appState.setLatestDownloadedJoltUri(downloadUri);
    }

    @Override
    public long getDownloadSize() {
        return appState.getLatestDownloadedJoltAPKSize();
    }

    @Override
    public void setDownloadSize(long downloadSize) {
        appState.setLatestDownloadedJoltAPKSize(downloadSize);
    }

    @Override
    public String getDownloadVersionName() {
        return appState.getLatestDownloadedJoltAPKVersion();
    }

    @Override
    public void setDownloadVersionName(String downloadVersionName) {
        appState.setLatestDownloadedJoltAPKVersion(downloadVersionName);
    }

    @Override
    public long getLastUpdateCheckTime() {
        return appState.getJoltLastCheckForUpdate();
    }

    @Override
    public void setLastUpdateCheckTime(long lastUpdateCheckTime) {
        appState.setJoltLastCheckForUpdate(lastUpdateCheckTime);
    }

    @Override
    public boolean getUpdateAvailableToDownload() {
        return appState.isJoltUpdateAvailableForDownload();
    }

    @Override
    public void setUpdateAvailableToDownload(boolean updateAvailableToDownload) {
        appState.setJoltUpdateAvailableForDownload(updateAvailableToDownload);
    }

    @Override
    public long getUpdateCheckInterval() {
        return appState.getJoltUpdateCheckInterval();
    }

    @Override
    public void setUpdateCheckInterval(long updateCheckInterval) {
        appState.setJoltUpdateCheckInterval(updateCheckInterval);
    }

    @Override
    public long getLastUpdatePromptTime() {
        return appState.getJoltLastPromptForUpdate();
    }

    @Override
    public void setLastUpdatePromptTime(long lastUpdatePromptTime) {
        appState.setJoltLastPromptForUpdate(lastUpdatePromptTime);
    }

    @Override
    public long getUpdateLastModified() {
        return appState.getJoltUpdateLastModifiedTime();
    }

    @Override
    public void setUpdateLastModified(long updateLastModified) {
        appState.setJoltUpdateLastModifiedTime(updateLastModified);
    }

    @Override
    public long getUpdateSize() {
        // This is the size of the APK offered for download, as opposed to getDownloadSize, which
        // is the size of the one already downloaded. Comparing the two is left to callers.
        return appState.getJoltAvailableForDownloadAPKSize();
    }

    @Override
    public void setUpdateSize(long updateSize) {
        appState.setJoltAvailableForDownloadAPKSize(updateSize);
    }

    @Override
    public String getUpdateUrl() {
        return appState.getJoltUpdateUrl();
    }

    @Override
    public void setUpdateUrl(String updateUrl) {
        appState.setJoltUpdateUrl(updateUrl);
    }

    @Override
    public String getUpdateVersion() {
        return appState.getJoltUpdateVersion();
    }

    @Override
    public void setUpdateVersion(String updateVersion) {
        appState.setJoltUpdateVersion(updateVersion);
    }

    @Override
    public void setMD5(String md5) {
        // The checksum is stored under JoltLatestMD5 exactly as given, with no check on its format
        // here.
        appState.setJoltLatestMD5(md5);
    }

    @Override
    public String getMD5() {
        return appState.getJoltLatestMD5();
    }
}
