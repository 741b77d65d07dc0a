/*
 * A full-screen screen that asks for the permissions in AppStartup.REQUIRED_PERMISSIONS each time
 * its button is tapped. It asks again after every result while WRITE_EXTERNAL_STORAGE is still
 * denied. Once the attempts pass MAX_TRIES, it hides the request controls and shows reset
 * instructions with a button that wipes launcher state. When the storage permission is granted, it
 * routes on through IntentLauncher.routeToDefault.
 */
package com.nortarix.jps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.nortarix.jps.init.AppStartup;
import com.nortarix.jps.state.AppState;
import com.nortarix.jps.util.IntentLauncher;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends Activity {

  /**
   * Checks only WRITE_EXTERNAL_STORAGE, not the whole required list; LauncherActivity uses it to
   * decide whether to open this screen.
   */
  public static boolean isPermissionsNeeded(Context c) {
    return c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_DENIED;
  }

  private static final int MAX_TRIES = 10;

  public static final String TAG = "JPS PermissionsActivity";
  /**
   * Held per instance, so it starts at zero again whenever the activity is recreated.
   */
  private int permissionRequestedCounter = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, "Permissions Start");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_permissions);

    // Hide the navigation bar and run full screen while asking for permissions.
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    getWindow()
        .setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    findViewById(R.id.requestPermissionButton).setOnClickListener(this::checkAndRequestPermissions);

    findViewById(R.id.permissionsResetLauncher)
        .setOnClickListener((v) -> AppState.wipeEverythingFromLauncherIncludingPermissions());
  }

  private void checkAndRequestPermissions(View v) {
    checkAndRequestPermissions(v.getContext());
  }

  private void displayReset() {
    findViewById(R.id.textViewInstructions).setVisibility(View.GONE);
    findViewById(R.id.textViewInstructions2).setVisibility(View.GONE);
    findViewById(R.id.resetInstructions).setVisibility(View.VISIBLE);
    findViewById(R.id.requestPermissionButton).setVisibility(View.GONE);
    findViewById(R.id.permissionsResetLauncher).setVisibility(View.VISIBLE);
  }

  private void checkAndRequestPermissions(Context c) {

    // The test is strictly greater than, so the check passes at counts 0 through 10, eleven calls
    // in all; the next call, at 11, shows the reset view.
    if (permissionRequestedCounter > MAX_TRIES) {
      Log.i(TAG, "max retries");
      displayReset();
      return;
    }
    permissionRequestedCounter++;

    // Collect the required permissions that have not been granted yet.
    List<String> needsPermission = new ArrayList<>();
    for (String permission : AppStartup.REQUIRED_PERMISSIONS) {
      if (c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
        Log.i(TAG, "App has permission '" + permission + "'");
      } else {
        Log.i(TAG, "App DOES NOT have permission '" + permission + "'; requesting...");
        needsPermission.add(permission);
      }
    }

    // When nothing is missing no request is made, so onRequestPermissionsResult is not called and
    // no routing happens from here.
    if (needsPermission.size() > 0) {
      ActivityCompat.requestPermissions(this, needsPermission.toArray(new String[0]), 1);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    Log.i(TAG, "Returned Permission" + grantResults.length);
    Log.i(TAG, "PermissionResults: " + grantResults.length);
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // User clearly did not realize you can not use the App w/o Permissions
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
      // Only the first result decides whether this warning appears.
      Toast.makeText(this, "Please do NOT deny Permissions", Toast.LENGTH_LONG).show();
    }

    if (isPermissionsNeeded(this)) {
      // Asks again after each result until the permission is granted or the retry limit switches
      // to the reset view.
      checkAndRequestPermissions(this);
    } else {
      IntentLauncher.routeToDefault(this);
    }
  }
}
