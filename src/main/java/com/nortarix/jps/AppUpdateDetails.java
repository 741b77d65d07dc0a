/*
 * Describes one updatable app for the update process. It keeps the application Context for
 * subclasses and makes them supply the app's id, name, preset update channels, stored state,
 * notification id, download name, description and MD5.
 */
package com.nortarix.jps;

import android.content.Context;

import com.nortarix.jps.state.UpdateableAppState;

import java.util.List;

public abstract class AppUpdateDetails {
	
	protected final Context appContext;
	
	protected AppUpdateDetails(Context appContext) {
		this.appContext=appContext;
	}
	
	public abstract String getAppId();
	public abstract String getAppName();
	public abstract List<UpdateChannel> getPresetUpdateChannels();
	public abstract UpdateableAppState getState();
	public abstract int getUpdateNotificationId();
	public abstract String getApkDownloadName();
	public abstract String getDownloadDescription();
	public abstract String getMD5();
	
}
