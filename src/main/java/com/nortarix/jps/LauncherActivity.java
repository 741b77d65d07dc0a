/*
 * Acts as the home screen and drives both apps' update flows. onCreate wires the buttons and
 * schedules periodic update checks for Jolt and the launcher. It also registers a
 * download-complete receiver, a network callback and the debug receiver, and onDestroy undoes each
 * of these registrations. onResume prompts for installs on every other resume, then routes to
 * permissions, Jolt or the dev controls. Each update path builds its own AppUpdateProcess, whose
 * ready-to-install callback opens the APK install prompt.
 */
package com.nortarix.jps;

import android.Manifest;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nortarix.jps.service.AppStateService;
import com.nortarix.jps.service.TaskSchedulingService;
import com.nortarix.jps.state.AppState;
import com.nortarix.jps.util.IntentLauncher;
import com.nortarix.jps.util.SystemServiceFetcher;

public class LauncherActivity extends AppCompatActivity {
  public static final String TAG = "JPS Launcher";
  /**
   * Counts resumes; onResume prompts when the value is even, then increments. Trace: 0 prompts and
   * becomes 1, 1 skips and becomes 2, 2 prompts again.
   */
  private int promptToInstallUpdates = 0;
  /**
   * Kept in a field so onDestroy can unregister the same callback object.
   */
  private ConnectivityManager.NetworkCallback netConnectChangedCallback;
  /**
   * One instance serves all four debug filters; the single unregisterReceiver call in onDestroy
   * removes all of its registrations.
   */
  private final DebugBroadcastReceiver debugReceiver = new DebugBroadcastReceiver();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    setContentView(R.layout.activity_launcher);

    findViewById(R.id.launchChromeButton).setOnClickListener(v -> launchChromeIfEnabled());
    findViewById(R.id.enableChromeButton)
        .setOnClickListener(v -> IntentLauncher.launchChromeSettings(this));
    findViewById(R.id.installButton)
        .setOnClickListener(
            v -> {
              Toast.makeText(this, "Checking for Updates", Toast.LENGTH_SHORT).show();
              forcePromptUpdateToInstall();
            });

    // Create a job in the Task Scheduling Service to periodically check for Updates
    setupPeriodicUpdateChecks();

    // Listen for completed downloads
    registerReceiver(
        UpdateDownloadedBroadcastReceiver.get(),
        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    // Listen for network connectivity changes, fire once on launcher start
    netConnectChangedCallback =
        new ConnectivityManager.NetworkCallback() {
          // Called once for each network that satisfies the request, including one already up at
          // registration. Each call builds a fresh Jolt process and runs it with kickOff rather
          // than through TaskSchedulingService.
          @Override
          public void onAvailable(Network network) {
            AppUpdateDetails updateDetails =
                new JoltUpdateDetails(LauncherActivity.this.getApplicationContext());
            AppUpdateProcess.startBuilding(updateDetails)
                .onReadyToInstall(
                    apkLocation -> IntentLauncher.launchApkInstallPrompt(LauncherActivity.this, apkLocation))
                .forcePromptUpdate()
                .build()
                .kickOff();
          }
        };

    SystemServiceFetcher.getConnectivityManager()
        .registerNetworkCallback(new NetworkRequest.Builder().build(), netConnectChangedCallback);

    // Only senders holding DUMP (the adb shell, the system) reach these; other apps can't hold it.
    String sender = Manifest.permission.DUMP;
    // The null scheduler makes onReceive run on the main thread.
    registerReceiver(
        debugReceiver, new IntentFilter(Constants.INTENT_DEBUG_CLEAN_LAUNCHER), sender, null);
    registerReceiver(
        debugReceiver, new IntentFilter(Constants.INTENT_DEBUG_RESET_STORAGE), sender, null);
    registerReceiver(
        debugReceiver, new IntentFilter(Constants.INTENT_DEBUG_COPY_APK), sender, null);
    registerReceiver(
        debugReceiver, new IntentFilter(Constants.INTENT_DEBUG_PRINT_MD5), sender, null);
  }

  private void launchChromeIfEnabled() {
    // When launchedChrome reports false, the launch button is swapped for the enable button and
    // the openJPS_jolt_com view is shown.
    boolean enabled = IntentLauncher.launchedChrome(this);

    if (!enabled) {
      Log.d(TAG, "Chrome not enabled");
      findViewById(R.id.launchChromeButton).setVisibility(View.GONE);
      findViewById(R.id.enableChromeButton).setVisibility(View.VISIBLE);
      findViewById(R.id.openJPS_jolt_com).setVisibility(View.VISIBLE);
    }
  }

  private void forcePromptUpdateToInstall() {
    // Recalculates Jolt state with an empty completion callback; the checks below read AppState as
    // soon as this call returns.
    AppStateService.calculateCurrentState(AppState.jolt(), () -> {});

    // The two checks are independent, so both apps may get an install process queued in one pass.
    if (AppState.get().isJoltUpdateAvailableForInstall()) {
      forceInstallAPK(new JoltUpdateDetails(getApplicationContext()));
    }
    if (AppState.get().isLauncherUpdateAvailableForInstall()) {
      forceInstallAPK(new LauncherUpdateDetails(getApplicationContext()));
    }
  }

  private void forceInstallAPK(AppUpdateDetails updateDetails) {
    // Unlike the periodic processes, this one adds bypassRemoteCheck and forcePromptUpdate and
    // runs once through TaskSchedulingService.
    AppUpdateProcess updateInstaller =
        AppUpdateProcess.startBuilding(updateDetails)
            .bypassRemoteCheck()
            .forcePromptUpdate()
            .onReadyToInstall(
                apkLocation -> IntentLauncher.launchApkInstallPrompt(this, apkLocation))
            .build();

    TaskSchedulingService.get().runUpdateAvailabilityCheckNow(updateInstaller);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (promptToInstallUpdates++ % 2 == 0) {
      forcePromptUpdateToInstall();
    }
    // Routing runs on every resume, whether or not the prompt ran.
    routeToDefault();
  }

  @Override
  protected void onDestroy() {
    // Each of the three registrations made in onCreate is undone here.
    SystemServiceFetcher.getConnectivityManager().unregisterNetworkCallback(netConnectChangedCallback);
    super.onDestroy();
    unregisterReceiver(UpdateDownloadedBroadcastReceiver.get());
    unregisterReceiver(debugReceiver);
  }

  /**
   * Builds one process per app and schedules each under its own app id, Jolt first and then the
   * launcher.
   */
  private void setupPeriodicUpdateChecks() {
    TaskSchedulingService scheduler = TaskSchedulingService.get();

    AppUpdateDetails updateDetails =
        new LauncherUpdateDetails(LauncherActivity.this.getApplicationContext());
    AppUpdateProcess launcherAutoUpdateProcess =
        AppUpdateProcess.startBuilding(updateDetails)
            .onReadyToInstall(
                apkLocation -> IntentLauncher.launchApkInstallPrompt(LauncherActivity.this, apkLocation))
            .build();

    AppUpdateDetails joltUpdateDetails =
        new JoltUpdateDetails(LauncherActivity.this.getApplicationContext());
    AppUpdateProcess joltAutoUpdateProcess =
        AppUpdateProcess.startBuilding(joltUpdateDetails)
            .onReadyToInstall(
                apkLocation -> IntentLauncher.launchApkInstallPrompt(LauncherActivity.this, apkLocation))
            .build();

    // Create a schedule for checking for updates
    scheduler.scheduleUpdateAvailabilityCheck(
        joltUpdateDetails.getAppId(), joltAutoUpdateProcess);

    scheduler.scheduleUpdateAvailabilityCheck(updateDetails.getAppId(), launcherAutoUpdateProcess);
  }

  private void routeToDefault() {
    // The storage permission is checked first, so neither Jolt nor the dev controls open while it
    // is denied.
    if (PermissionsActivity.isPermissionsNeeded(this)) {
      IntentLauncher.launchRequestPermissions(this);
      Log.i(TAG, "Permissions Needed, Launching Permission Activity");
    } else {
      Log.i(TAG, "Permissions Not Needed");
      if (AppState.get().shouldAutoLaunchJolt()) {
        IntentLauncher.launchJolt(this);

        // Check right away for an already downloaded Jolt update
        AppUpdateDetails updateDetails =
            new JoltUpdateDetails(LauncherActivity.this.getApplicationContext());
        AppUpdateProcess autoUpdateProcess =
            AppUpdateProcess.startBuilding(updateDetails)
                .bypassRemoteCheck()
                .onReadyToInstall(
                    apkLocation ->
                        IntentLauncher.launchApkInstallPrompt(LauncherActivity.this, apkLocation))
                .build();

        TaskSchedulingService.get().runUpdateAvailabilityCheckNow(autoUpdateProcess);
      } else {
        // When Jolt is not set to auto-launch, the dev controls open instead.
        IntentLauncher.launchDevControls(this);
      }
    }
  }
}
