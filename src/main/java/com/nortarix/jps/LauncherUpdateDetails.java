/*
 * Supplies the launcher's own update settings to AppUpdateDetails, mirroring the Jolt version with
 * the launcher's name, AppState.launcher() state, APK file name, app id and notification id.
 */
package com.nortarix.jps;

import android.content.Context;

import com.nortarix.jps.state.AppState;
import com.nortarix.jps.state.UpdateableAppState;

import java.util.Arrays;
import java.util.List;

public class LauncherUpdateDetails extends AppUpdateDetails {
  /**
   * Two channels, Prod and Stage, both under LAUNCHER_APP_ID; the fixed-size list is shared by
   * every instance.
   */
  private static final List<UpdateChannel> PRESET_CHANNELS =
      Arrays.asList(
          new UpdateChannel(
              "Prod", Constants.LAUNCHER_PROD_UPDATE_URL, Constants.LAUNCHER_APP_ID, true),
          new UpdateChannel(
              "Stage", Constants.LAUNCHER_STAGE_UPDATE_URL, Constants.LAUNCHER_APP_ID, true));

  public LauncherUpdateDetails(Context appContext) {
    super(appContext);
  }

  @Override
  public String getAppName() {
    return appContext.getString(R.string.launcher_app_name);
  }

  @Override
  public UpdateableAppState getState() {
    return AppState.launcher();
  }

  @Override
  public String getDownloadDescription() {
    // Formats the current update version from state into the notification text on each call.
    return appContext.getString(R.string.launcher_notification_description, getState().getUpdateVersion());
  }

  @Override
  public List<UpdateChannel> getPresetUpdateChannels() {
    return PRESET_CHANNELS;
  }

  @Override
  public String getMD5() {
    return getState().getMD5();
  }

  @Override
  public String getApkDownloadName() {
    return "launcher.apk";
  }

  @Override
  public String getAppId() {
    // CheckForUpdatesActivity compares appId against this same id to label the launcher.
    return Constants.LAUNCHER_APP_ID;
  }

  @Override
  public int getUpdateNotificationId() {
    return Constants.LAUNCHER_UPDATE_NOTIFICATION_ID;
  }
}
