/*
 * Defines one set of update-tracking properties that JoltAppState and LauncherAppState each map
 * onto their own fields of a shared AppState, so callers can work with either app through this
 * type. Subclasses receive the AppState in the constructor and implement every accessor by
 * forwarding to it.
 */
package com.nortarix.jps.state;

public abstract class UpdateableAppState {

    /**
     * This is the shared backing store. Because it is final, each adapter stays bound to the
     * AppState it was built with.
     */
    protected final AppState appState;

    protected UpdateableAppState(AppState appState) {
        this.appState = appState;
    }

    public abstract void clear();
    public abstract String getAppId();
    /**
     * Both implementations name this parameter appId and store it as the app id, although it is
     * called packageId here.
     */
    public abstract void setAppId(String packageId);
    public abstract AppInfo getInstalledAppInfo();
    public abstract void setInstalledAppInfo(AppInfo appInfo);
    public abstract boolean getUpdateAvailableToInstall();
    public abstract void setUpdateAvailableToInstall(boolean updateAvailableToInstall);
    /**
     * The Download members describe the file already fetched, while the Update members below
     * describe what was offered, so their sizes and versions can differ.
     */
    public abstract long getDownloadId();
    public abstract void setDownloadId(long downloadId);
    public abstract String getDownloadPath();
    public abstract void setDownloadPath(String downloadPath);
    public abstract String getDownloadUri();
    public abstract void setDownloadUri(String downloadUri);
    public abstract long getDownloadSize();
    public abstract void setDownloadSize(long downloadSize);
    public abstract String getDownloadVersionName();
    public abstract void setDownloadVersionName(String downloadVersionName);
    public abstract long getLastUpdateCheckTime();
    public abstract void setLastUpdateCheckTime(long lastUpdateCheckTime);
    public abstract long getLastUpdatePromptTime();
    public abstract void setLastUpdatePromptTime(long lastUpdatePromptTime);
    public abstract boolean getUpdateAvailableToDownload();
    public abstract void setUpdateAvailableToDownload(boolean updateAvailableToDownload);
    public abstract long getUpdateCheckInterval();
    public abstract void setUpdateCheckInterval(long updateCheckInterval);
    public abstract long getUpdateLastModified();
    public abstract void setUpdateLastModified(long updateLastModified);
    public abstract long getUpdateSize();
    public abstract void setUpdateSize(long updateSize);
    public abstract String getUpdateUrl();
    public abstract void setUpdateUrl(String updateUrl);
    public abstract String getUpdateVersion();
    public abstract void setUpdateVersion(String updateVersion);
    public abstract void setMD5(String md5);
    public abstract String getMD5();
}
