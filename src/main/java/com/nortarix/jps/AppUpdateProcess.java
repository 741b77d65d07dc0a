/*
 * Runs one update cycle for a single app. kickOff may first send a HEAD request to the update URL
 * to register a new remote build, then recalculates the stored state. It then does one of four
 * things: prompts to install an APK that is already downloaded, logs a download still in progress,
 * starts a new download, or reports that no update is needed. A started download calls back into
 * downloadFinished, which records the file's path and size, checks its MD5 against the one taken
 * from the server, and reads its version before prompting. All progress is kept in the
 * UpdateableAppState from the details object, and each Builder hook runs only when it was set.
 */
package com.nortarix.jps;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.nortarix.jps.init.ApplicationContextHolder;
import com.nortarix.jps.service.AppStateService;
import com.nortarix.jps.service.DownloadService;
import com.nortarix.jps.service.PackageInfoService;
import com.nortarix.jps.service.TaskSchedulingService;
import com.nortarix.jps.state.AppInfo;
import com.nortarix.jps.state.AppState;
import com.nortarix.jps.state.UpdateableAppState;
import com.nortarix.jps.util.JPSChecksum;
import com.nortarix.jps.util.SystemServiceFetcher;

import io.github.g00fy2.versioncompare.Version;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Consumer;

public class AppUpdateProcess {
	
	private static final String TAG="JPS AppUpdateProcess";
	
	private final NotificationManager notificationManager=SystemServiceFetcher.getNotificationManager();
	/**
	 * Both fields are filled when the instance is created, so ApplicationContextHolder must
	 * already hold a context before build is called.
	 */
	private final PackageInfoService pkgInfoService=new PackageInfoService(ApplicationContextHolder.get().getPackageManager());
	private final AppUpdateDetails updateDetails;
	/**
	 * When true, kickOff makes no network request and works only from the stored state.
	 */
	private final boolean bypassRemoteCheck;
	/**
	 * Passed to isRemoteUpdateAvailable as skipLastModified, so no stored Last-Modified time is
	 * sent with the request.
	 */
	private final boolean ignoreLastModified;
	/**
	 * Lets promptToUpdateApp ignore Constants.MIN_UPDATE_PROMPT_INTERVAL.
	 */
	private final boolean forcePromptUpdate;
	/**
	 * Set to true in startDownload and back to false in clearDownload. It is held only in this
	 * instance, not in the stored state, so a new instance always starts at false.
	 */
	private boolean isCheckInProgress;
	private final Runnable onStateUpdated;
	private final Runnable onDownloadStarted;
	private final Consumer<Uri> onReadyToInstall;
	private final Runnable onNoUpdateNeeded;

	/**
	 * The constructor is private, so this is the only way to get a Builder and then an instance.
	 */
	public static Builder startBuilding(AppUpdateDetails updateDetails) {
		return new Builder(updateDetails);
	}
	
	private AppUpdateProcess(AppUpdateDetails updateDetails, boolean bypassRemoteCheck, boolean forcePromptUpdate, boolean ignoreLastModified, Runnable onStateUpdated, Runnable onDownloadStarted, Consumer<Uri> onReadyToInstall, Runnable onNoUpdateNeeded) {
		this.updateDetails=updateDetails;
		this.bypassRemoteCheck=bypassRemoteCheck;
		this.forcePromptUpdate=forcePromptUpdate;
		this.ignoreLastModified=ignoreLastModified;
		this.isCheckInProgress=false;
		this.onStateUpdated=onStateUpdated;
		this.onDownloadStarted=onDownloadStarted;
		this.onReadyToInstall=onReadyToInstall;
		this.onNoUpdateNeeded=onNoUpdateNeeded;
	}

	public void kickOff() {
		
		Log.i(tag(), "Starting the update process for "+updateDetails.getAppId());
		
		if (!bypassRemoteCheck) {
			// The early exit needs both conditions. If the remote check finds nothing new but the
			// app is not installed, the flow still goes on, so a stored download can be installed
			// or a new one started. The remote check always runs first and records the check time
			// even when the app is not installed.
			if (!isRemoteUpdateAvailable(ignoreLastModified) && updateDetails.getState().getInstalledAppInfo().isInstalled()) {
				Optional.ofNullable(onNoUpdateNeeded).ifPresent(Runnable::run);
				return;
			}
		} else {
			Log.i(TAG, "Skipping Remote Check for new updates");
			
			//the stored MD5 sum is missing, so request an immediate availability check to fetch it
			if (updateDetails.getState().getMD5() == null) {
				Log.w(TAG, updateDetails.getAppName()+" existing download is missing it's MD5 sum, issue request to fetch it");
				TaskSchedulingService.get().scheduleImmediateAvailabilityCheck(updateDetails);
			}
		}
		
		//recalculates the current state of the app
		AppStateService.calculateCurrentState(updateDetails.getState(), this::clearDownload);
		// clearDownload is handed to the state calculation as its callback. Listeners are told
		// only after that recalculation, so they see the refreshed flags.
		Optional.ofNullable(onStateUpdated).ifPresent(Runnable::run);
		
		boolean isUpdateAvailableToInstall=updateDetails.getState().getUpdateAvailableToInstall();
		
		Log.i(tag(), "update available for install? "+isUpdateAvailableToInstall);
		
		// Installing takes priority over downloading. An APK that is already downloaded and newer
		// is offered before any new download is considered.
		if (isUpdateAvailableToInstall) {
			Log.i(tag(), "Forcing the user to install/update "+updateDetails.getAppName());
			
			promptToUpdateApp();
			
			return;
		}
		
		// In-progress is checked before download availability. A second kickOff on the same
		// instance while a download runs only logs progress and does not queue a duplicate.
		if (isCheckInProgress) {

			checkDownloadProgress();
			
		} else if (updateDetails.getState().getUpdateAvailableToDownload()) {
			
			startDownload(this::downloadFinished);
			
		} else {
			Log.i(tag(), "update isn't available so skipping the request to download manager");
			Optional.ofNullable(onNoUpdateNeeded).ifPresent(Runnable::run);
		}
		
	}
	
	/**
	 * Returns true only when the response reports a changed Last-Modified time or MD5 and this
	 * device is inside the rollout. In that case the new time, size, version and MD5 are written
	 * into the state. An IOException is logged and gives false, but the check time set below stays
	 * stored.
	 */
	public boolean isRemoteUpdateAvailable(boolean skipLastModified) {
		
		boolean isUpdateAvailable=false;
		UpdateableAppState appState=updateDetails.getState();
		
		Log.i(tag(), "Checking for remote updates to "+appState.getAppId()+" at "+appState.getUpdateUrl());
		
		appState.setLastUpdateCheckTime(Instant.now().toEpochMilli());
		
		long lastModified=0;
		
		AppInfo installedAppInfo=appState.getInstalledAppInfo();
		
		// Installed apps, or callers that pass skipLastModified, send 0 here. Only an app that is
		// not installed sends its stored Last-Modified time as If-Modified-Since.
		if (!skipLastModified && !installedAppInfo.isInstalled()) {
			lastModified=appState.getUpdateLastModified();
		}
		
		Log.d(tag(), "stored last modified: "+lastModified);
		
		URLConnection urlConnection=null;
		try {
			urlConnection=new URL(appState.getUpdateUrl()).openConnection();
			urlConnection.setIfModifiedSince(lastModified);
			
			//For HTTP connections, we can also verify the HTTP response code
			if (urlConnection instanceof HttpURLConnection) {
				HttpURLConnection httpUrlConnection=(HttpURLConnection) urlConnection;
				
				// Avoid gzip since we don't get an accurate content length for the file size
				urlConnection.addRequestProperty("Accept-Encoding", "identity");
				// and skip the transfer of requesting data by doing a HEAD request
				httpUrlConnection.setRequestMethod("HEAD");
				
				// Response codes are only logged. Processing goes on for every code, so a 304 or
				// 503 still has its headers read and compared below.
				int httpResponseCode=httpUrlConnection.getResponseCode();
				if (httpResponseCode==HttpURLConnection.HTTP_UNAVAILABLE) {
					Log.e(tag(), "request unavailable");
				}
				if (httpResponseCode==HttpURLConnection.HTTP_NOT_MODIFIED) {
					Log.i(tag(), "http request not modified");
				}
			}

			// This is -1 when the server sends no length. The identity encoding requested above
			// keeps it the size of the real file.
			long fileSize=urlConnection.getContentLengthLong();
			// This is 0 when the header is absent, and lastModifiedChanged below then stays false.
			long lastMod=urlConnection.getLastModified();
			
			String webVerString=urlConnection.getHeaderField(Constants.S3_VERSION_HEADER_NAME);
			String etag=getMD5Header(urlConnection, Constants.S3_MD5_SUM);
			
			int deviceRolloutValue=AppState.get().getCurrentDeviceRolloutValue();
			// Example: a device value of 42 with a rollout header of "30" is not released, while a
			// header of "50" is. A missing or non-numeric header gives 100.
			int rolloutPercent=getRolloutPercent(urlConnection);
			
			//confirm the server thinks we are allowed to download
			boolean isReleased=deviceRolloutValue<=rolloutPercent;
			
			Log.i(tag(), "Content Length: " + fileSize);
			Log.i(tag(), "Content Last Modified: " + lastMod);
			Log.i(tag(), "Reported app version: "+webVerString);
			Log.i(tag(), "Reported MD5: "+etag);
			Log.i(tag(), "Rolled out to device: "+isReleased+" ( released:"+rolloutPercent+"%, device: "+deviceRolloutValue+"%)");

			// Either signal is enough. For example, if the stored MD5 is null and the header sends
			// a hash, etagHasChanged is true even when Last-Modified is unchanged.
			boolean lastModifiedChanged=lastMod!=0 && lastMod!=appState.getUpdateLastModified();
			boolean etagHasChanged=etag!=null && !etag.equals(appState.getMD5());
			
			if ((lastModifiedChanged || etagHasChanged) && isReleased) {
				
				Log.e(tag(), "Registering a new update!!");
				
				appState.setUpdateLastModified(lastMod);
				appState.setUpdateSize(fileSize);
				appState.setUpdateVersion(webVerString);
				appState.setMD5(etag);
				isUpdateAvailable=true;
			}
			
		} catch (IOException e) {
			Log.wtf(tag(), "exception thrown", e);
		} finally {
			// The finally block runs on both success and IOException, so the HEAD connection is
			// always released. Non-HTTP connections have no disconnect.
			if (urlConnection instanceof HttpURLConnection) {
				Log.i(tag(), "disconnecting URL Connection");
				((HttpURLConnection) urlConnection).disconnect();
			}
		}
		
		return isUpdateAvailable;
	}
	
	/**
	 * A value of 32 characters or fewer is returned unchanged. A longer value loses its first
	 * character and is cut to the next 32 characters. For example, a 34-character quoted value
	 * becomes the 32 characters between the quotes. A null header stays null.
	 */
	private String getMD5Header(URLConnection connection, String headerName) {
		String md5Header=connection.getHeaderField(headerName);
		return md5Header==null || md5Header.length()<=32 ? md5Header : md5Header.substring(1).substring(0, 32); //strips the quotes wrapped around the MD5 value
	}
	
	/**
	 * A missing header makes Integer.parseInt(null) throw NumberFormatException, just like a
	 * non-numeric value. Both fall back to 100 percent, which releases the update to every device.
	 */
	private int getRolloutPercent(URLConnection connection) {
		String rolloutDetails=connection.getHeaderField(Constants.S3_ROLLOUT_PERCENT_HEADER_NAME);
		int rollout=100;
		try {
			rollout=Integer.parseInt(rolloutDetails);
		} catch (NumberFormatException e) {
			//At this point, rollout should be opened up to everyone.
		}
		return rollout;
	}

	/**
	 * Any exception is logged here and never reaches kickOff.
	 */
	private void checkDownloadProgress() {
		try {
			long downloadId=updateDetails.getState().getDownloadId();
			Log.i(tag(), "Locked; logging download state and returning early");
			Log.i(tag(), "Download Id: " + downloadId);
			DownloadService.get().logDownloadProgress(downloadId);
		} catch (Exception e) {
			Log.wtf(tag(), "Error while checking download progress", e);
		}
	}
	
	/**
	 * Order matters here. Old downloads are removed first. The in-progress flag is set before the
	 * request so that a later kickOff on this instance does not start a second download.
	 */
	private void startDownload(Consumer<Long> onDownloadCompleted) {
		
		Context context=ApplicationContextHolder.get();
		
		DownloadService.get().removeOldDownloads();
		
		Log.i(tag(), "update for download available!");
		
		String fileName = context.getExternalFilesDir("/").getAbsolutePath() + "/" + updateDetails.getApkDownloadName();
		isCheckInProgress = true;
		
		Log.i(tag(), fileName);
		URI fileNameLocation;

		try {
			fileNameLocation = new URI("file://" + fileName);
		} catch (URISyntaxException e) {
			Log.wtf(tag(), "fileName exception, unable to download update for " + updateDetails.getAppName() + "! ", e);
			return;
		}
		
		// This content URI is only logged here. The URI used for installing is built again in
		// downloadFinished from the path the download service reports.
		Uri fileUri = FileProvider.getUriForFile(context,
				context.getPackageName() + ".provider", 
				new File(fileNameLocation));
		
		Log.i(tag(), "URI to string: " + fileUri.toString());
		Log.i(tag(), "URI path: " + fileUri.getPath());


		File apkFileToDownload = new File(fileName);
		// Removes any earlier APK with the same name from the app's external files directory
		// before the new request.
		if (apkFileToDownload.exists()) {
			Log.i(tag(), "existing APK exists, deleting it " + apkFileToDownload.getAbsolutePath());
			apkFileToDownload.delete();
		}
		
		String downloadUrl = updateDetails.getState().getUpdateUrl();
		Log.i(tag(), "URL: " + downloadUrl);

		long downloadId=DownloadService.get().requestToDownload(downloadUrl, updateDetails.getApkDownloadName(), updateDetails.getDownloadDescription());
		
		Log.i(tag(), "start downloading: " + downloadId);
		// Storing the id lets checkDownloadProgress log it and lets clearDownload remove the
		// download later.
		updateDetails.getState().setDownloadId(downloadId);
		
		// The receiver passes this download id to onDownloadCompleted, which for kickOff is
		// downloadFinished.
		UpdateDownloadedBroadcastReceiver.get().registerDownloadCallback(downloadId, onDownloadCompleted);
		
		Optional.ofNullable(onDownloadStarted).ifPresent(Runnable::run);
	}
	
	/**
	 * The path, content URI and size are stored before validation, so they stay in the state even
	 * when the file is rejected. A valid, newer APK refreshes listeners and prompts. Any other
	 * result reports that no update is needed.
	 */
	private void downloadFinished(long downloadId) {

		
		String filePath = DownloadService.get().getLocalPathToDownloadedFile(downloadId);
		File file = new File(filePath);

		Uri uri = FileProvider.getUriForFile(
				ApplicationContextHolder.get(),
				"com.nortarix.jps.provider",
				file);
		updateDetails.getState().setDownloadPath(filePath);
		updateDetails.getState().setDownloadUri(uri.toString());
		storeDownloadedUpdateSize(filePath);
		if (isDownloadedUpdateValid(filePath, downloadId)) {
			Optional.ofNullable(onStateUpdated).ifPresent(Runnable::run);
			promptToUpdateApp();
		} else {
			Optional.ofNullable(onNoUpdateNeeded).ifPresent(Runnable::run);
		}
	}
	
	/**
	 * Only a positive id is removed from the download service, and the stored id is then reset to
	 * Constants.NO_DOWNLOAD either way. The flag is also cleared and the update notification
	 * cancelled, so the next kickOff can start a fresh download.
	 */
	private void clearDownload() {
		Log.i(tag(), "Clearing Lock");
		
		long downloadId=updateDetails.getState().getDownloadId();
		if (downloadId>0) {
			Log.i(tag(), "Removing old downloadId: "+downloadId);
			DownloadService.get().removeDownload(downloadId);
		}
		updateDetails.getState().setDownloadId(Constants.NO_DOWNLOAD);
		
		isCheckInProgress = false;
		notificationManager.cancel(updateDetails.getUpdateNotificationId());
	}
	
	/**
	 * Prompts are rate limited. For example, if the last prompt was stored less than
	 * Constants.MIN_UPDATE_PROMPT_INTERVAL milliseconds ago and no force was requested, nothing is
	 * shown. The prompt time is saved before the version check, so even a prompt that finds
	 * nothing to install restarts the interval.
	 */
	private void promptToUpdateApp() {
		long now = Instant.now().toEpochMilli();
		long lastPrompt=updateDetails.getState().getLastUpdatePromptTime();
		if (forcePromptUpdate || now-lastPrompt >= Constants.MIN_UPDATE_PROMPT_INTERVAL) {
			
			updateDetails.getState().setLastUpdatePromptTime(now);
			
			String installedVersion = updateDetails.getState().getInstalledAppInfo().getVersionName();
			Version downloadedVersion=new Version(updateDetails.getState().getDownloadVersionName());
			String downloadUriStr=updateDetails.getState().getDownloadUri();
			
			//Needs version check and verify that an available apk has been downloaded into the application's directory
			if (downloadedVersion.isHigherThan(installedVersion) && !downloadUriStr.isEmpty()) {
				Uri localUri = Uri.parse(downloadUriStr);
				Log.i(tag(), "Update available for install: "+localUri.toString());
				// The notification opens LauncherActivity, while onReadyToInstall receives the
				// content URI of the APK.
				notifyOfUpdate();
				Optional.ofNullable(onReadyToInstall).ifPresent(c->c.accept(localUri));
			} else {
				if (downloadUriStr.isEmpty()) {
					Log.i(tag(), "No downloaded file to install!");
				} else {
					Log.i(tag(), "Downloaded version ("+downloadedVersion+") is not higher than installed version ("+installedVersion+")");
				}
				
				// Clearing the flag means the next kickOff will not prompt again until
				// isDownloadedUpdateValid sets it once more.
				updateDetails.getState().setUpdateAvailableToInstall(false);
				notificationManager.cancel(updateDetails.getUpdateNotificationId());
			}
		} else {
			Log.i(tag(), "Update available, but delaying to reduce the number of prompts");
		}
	}
	
	private void notifyOfUpdate() {
		Context appContext=ApplicationContextHolder.get();
		Intent intent = new Intent(appContext, LauncherActivity.class);
		// PendingIntent.FLAG_IMMUTABLE with request code 0 is used. The notification shares its id
		// with the cancel calls in clearDownload and promptToUpdateApp, so those calls remove it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(appContext,
				0, 
				intent, 
				PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, Constants.NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher_foreground)
				.setContentTitle("Update " + updateDetails.getAppName())
				.setContentText("We need to update " + updateDetails.getAppName())
				.setStyle(new NotificationCompat.BigTextStyle()
            .bigText("A new version of " + updateDetails.getAppName() + " is available, please tap here to update!"))
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
				
		notificationManager.notify(updateDetails.getUpdateNotificationId(), notificationBuilder.build());
	}
	
	//Stores the downloaded APK's file size
	private void storeDownloadedUpdateSize(String filePath) {
		Path filePathObj=Paths.get(filePath);
		// Nothing is stored when the path is not a regular file. If the size cannot be read, -1 is
		// stored.
		if (Files.isRegularFile(filePathObj)) {
			long fileSize=-1;
			try {
				fileSize=Files.size(filePathObj);
			} catch (IOException e) {
				Log.wtf(tag(), "Couldn't find downloaded file size",e);
			}
			Log.i(tag(), "saving the latest downloaded apk's file size: "+fileSize);
			updateDetails.getState().setDownloadSize(fileSize);
		}
	}

	/**
	 * There are three outcomes. An MD5 mismatch clears the download and the whole state, then
	 * returns false. A matching file that cannot be read as an APK returns false and changes
	 * nothing. A readable APK stores its version name and sets the install flag, for example true
	 * for "4.4.1" over an installed "4.3.0".
	 */
	private boolean isDownloadedUpdateValid(String filePath, long downloadId) {
		Log.i(tag(), "verifying if an update is needed");
		AppInfo installedAppInfo = updateDetails.getState().getInstalledAppInfo();
		Log.i(tag(), updateDetails.getAppName() + " version : installed version: "+installedAppInfo.getVersionName());
		Log.i(tag(), "apk path: "+filePath);
		
		String downloadedMD5=JPSChecksum.MD5(filePath);
		
		// The file's hash is compared with the MD5 saved from the header in
		// isRemoteUpdateAvailable.
		if (downloadedMD5.equals(updateDetails.getState().getMD5())) {

			
			AppInfo downloadedAppInfo = pkgInfoService.getAppFileInfo(filePath);
			
			if(downloadedAppInfo==null) {
				Log.wtf(tag(), "downloaded apk from "+updateDetails.getState().getUpdateUrl()+" isn't valid");
			} else {

				Version downloadedVersion = new Version(downloadedAppInfo.getVersionName());

				Log.i(tag(), "APK version : VersionCode : " + downloadedAppInfo.getVersionCode() + ", VersionName : " + downloadedAppInfo.getVersionName());
				Log.i(tag(), "Version Match -  VersionName : " + downloadedAppInfo.getVersionName().equals(installedAppInfo.getVersionName()));
			
				updateDetails.getState().setDownloadVersionName(downloadedAppInfo.getVersionName());

				//Only set the flag to allow installation when there is a more recent version
				boolean isUpdate = downloadedVersion.isHigherThan(installedAppInfo.getVersionName());

				updateDetails.getState().setUpdateAvailableToInstall(isUpdate);

				return isUpdate;
			}
		} else {
			Log.w(TAG, "MD5 download doesn't match the ETAG");
			Log.w(TAG, "Update Version: "+updateDetails.getState().getUpdateVersion());
			Log.w(TAG, "Update    ETag: "+updateDetails.getState().getMD5());
			Log.w(TAG, "Downloaded MD5: "+downloadedMD5);
			Log.w(TAG, "Cancel Download");
			clearDownload();
			updateDetails.getState().clear();
		}
		
		return false;
	}
	
	private String tag() {
		// Adds the app id so log lines for different apps can be told apart. Some calls above log
		// with the bare TAG instead.
		return TAG+"("+updateDetails.getAppId()+")";
	}
	
	/**
	 * Every flag starts as false and every hook as null, so an instance built with no options runs
	 * the remote check and calls no hooks.
	 */
	public static class Builder {

		private final AppUpdateDetails appUpdateDetails;
		
		private boolean bypassRemoteCheck;
		private boolean ignoreRemoteLastModified;
		private boolean forcePromptUpdate;
		private Runnable onCurrentStateRefreshed;
		private Runnable onDownloadStarted;
		private Consumer<Uri> onReadyToInstall;
		private Runnable onNoUpdateNeeded;
		
		private Builder(AppUpdateDetails appUpdateDetails) {
			bypassRemoteCheck=false;
			ignoreRemoteLastModified=false;
			this.appUpdateDetails=appUpdateDetails;
		}

		public Builder bypassRemoteCheck() {
			this.bypassRemoteCheck=true;
			return this;
		}
		
		public Builder forcePromptUpdate() {
			this.forcePromptUpdate=true;
			return this;
		}
		
		public Builder ignoreRemoteLastModified() {
			this.ignoreRemoteLastModified=true;
			return this;
		}
		
		public Builder onCurrentStateRefreshed(Runnable onCurrentStateRefreshed) {
			this.onCurrentStateRefreshed=onCurrentStateRefreshed;
			return this;
		}
		
		public Builder onNoUpdateNeeded(Runnable onNoUpdateNeeded) {
			this.onNoUpdateNeeded=onNoUpdateNeeded;
			return this;
		}

		public Builder onDownloadStarted(Runnable onDownloadStarted) {
			this.onDownloadStarted=onDownloadStarted;
			return this;
		}
		
		/**
		 * Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, and
		 * FLAG_GRANT_READ_URI_PERMISSION lets the installer read the FileProvider URI. Calling
		 * onReadyToInstall afterwards replaces this handler, because the last setter wins.
		 */
		public Builder defaultOnReadyToInstall() {
			onReadyToInstall=uri -> ApplicationContextHolder.get().startActivity(new Intent(Intent.ACTION_VIEW)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.setDataAndType(uri, Constants.APK_MIME_TYPE) );
			return this;
		}
		
		public Builder onReadyToInstall(Consumer<Uri> onReadyToInstall) {
			this.onReadyToInstall=onReadyToInstall;
			return this;
		}
		
		public AppUpdateProcess build() {
			// The Builder's onCurrentStateRefreshed and ignoreRemoteLastModified become
			// onStateUpdated and ignoreLastModified. The order of arguments must match the
			// constructor, where forcePromptUpdate comes before ignoreLastModified.
			return new AppUpdateProcess(appUpdateDetails, bypassRemoteCheck, forcePromptUpdate, ignoreRemoteLastModified, onCurrentStateRefreshed, onDownloadStarted, onReadyToInstall, onNoUpdateNeeded);
		}
	}

}
