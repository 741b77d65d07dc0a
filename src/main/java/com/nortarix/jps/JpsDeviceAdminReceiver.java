/*
 * Blocks factory reset while this receiver is the active device admin: onEnabled adds the
 * DISALLOW_FACTORY_RESET user restriction and onDisabled clears it. getComponentName names this
 * receiver, built from the application context, as the admin for both DevicePolicyManager calls.
 */
package com.nortarix.jps;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

public class JpsDeviceAdminReceiver extends DeviceAdminReceiver {
  public static final String TAG = "JPS DeviceAdminReceiver";

  public static ComponentName getComponentName(Context context) {
    return new ComponentName(
        context.getApplicationContext(), JpsDeviceAdminReceiver.class);
  }

  @Override
  public void onEnabled(Context context, Intent intent) {
    super.onEnabled(context, intent);
    ComponentName deviceAdmin = JpsDeviceAdminReceiver.getComponentName(context);
    DevicePolicyManager dpm =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // DevicePolicyManager throws SecurityException here unless the app is a device or profile
    // owner; being an enabled admin is not enough.
    dpm.addUserRestriction(deviceAdmin, UserManager.DISALLOW_FACTORY_RESET);
  }

  @Override
  public void onDisabled(Context context, Intent intent) {
    super.onDisabled(context, intent);
    ComponentName deviceAdmin = JpsDeviceAdminReceiver.getComponentName(context);
    DevicePolicyManager dpm =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    dpm.clearUserRestriction(deviceAdmin, UserManager.DISALLOW_FACTORY_RESET);
  }
}
