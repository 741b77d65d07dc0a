/*
 * Supplies the Jolt app's update settings to the AppUpdateDetails machinery. These are its name,
 * its state from AppState.jolt(), preset channels, MD5, APK file name, app id and notification id.
 */
package com.nortarix.jps;

import android.content.Context;

import com.nortarix.jps.state.AppState;
import com.nortarix.jps.state.UpdateableAppState;

import java.util.Arrays;
import java.util.List;

public class JoltUpdateDetails extends AppUpdateDetails {
  /**
   * Shared by every instance; Nightly points at JOLT_INTERNAL_APP_ID, while Prod and Stage use the
   * release id. Arrays.asList gives a fixed-size list, so add or remove on it throws
   * UnsupportedOperationException.
   */
  private static final List<UpdateChannel> PRESET_CHANNELS =
      Arrays.asList(
          new UpdateChannel(
              "Prod", Constants.JOLT_PROD_UPDATE_URL, Constants.JOLT_RELEASE_APP_ID, true),
          new UpdateChannel(
              "Stage", Constants.JOLT_STAGE_UPDATE_URL, Constants.JOLT_RELEASE_APP_ID, true),
          new UpdateChannel(
              "Nightly", Constants.JOLT_NIGHTLY_UPDATE_URL, Constants.JOLT_INTERNAL_APP_ID, true));

  public JoltUpdateDetails(Context appContext) {
    super(appContext);
  }

  @Override
  public String getAppName() {
    return appContext.getString(R.string.jolt_app_name);
  }

  @Override
  public UpdateableAppState getState() {
    return AppState.jolt();
  }

  @Override
  public String getDownloadDescription() {
    // The update version is read from state on each call, so the text follows the latest state.
    return appContext.getString(R.string.jolt_notification_description, getState().getUpdateVersion());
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
    return "jolt.apk";
  }

  @Override
  public String getAppId() {
    return Constants.JOLT_RELEASE_APP_ID;
  }

  @Override
  public int getUpdateNotificationId() {
    return Constants.JOLT_UPDATE_NOTIFICATION_ID;
  }
}
