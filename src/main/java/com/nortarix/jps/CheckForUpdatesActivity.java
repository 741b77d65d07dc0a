/*
 * Shows the progress of a one-off update check for either the launcher or the Jolt app. onResume
 * picks the target from the intent action, stores it in appId and updateDetails, resets the
 * screen, and passes a freshly built AppUpdateProcess to TaskSchedulingService to run at once. The
 * process reports back through showDownloadStarted, showUpdateReady and showNoUpdateNeeded. These
 * read updateDetails and post their view changes with runOnUiThread.
 */
package com.nortarix.jps;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nortarix.jps.service.TaskSchedulingService;
import com.nortarix.jps.util.IntentLauncher;

public class CheckForUpdatesActivity extends AppCompatActivity {

  private TextView statusText;
  private AppUpdateDetails updateDetails;
  private String appId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_check_for_updates);
    statusText = findViewById(R.id.updateStatus);
    // Runs before onResume has set appId, so appId is still null and the label first shows
    // jolt_app_name; onResume calls resetUI again once the target is known.
    resetUI();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A missing action or any other action selects Jolt, since equals on a null argument returns
    // false.
    if (Constants.ACTION_UPDATE_LAUNCHER.equals(getIntent().getAction())) {
      appId = Constants.LAUNCHER_APP_ID;
      updateDetails = new LauncherUpdateDetails(getApplicationContext());
    } else {
      appId = Constants.JOLT_RELEASE_APP_ID;
      updateDetails = new JoltUpdateDetails(getApplicationContext());
    }
    resetUI();
    // Built anew on every resume, so each return to this screen starts a separate check.
    AppUpdateProcess checkForUpdateProcess =
        AppUpdateProcess.startBuilding(updateDetails)
            .ignoreRemoteLastModified()
            .onDownloadStarted(this::showDownloadStarted)
            .onReadyToInstall(this::showUpdateReady)
            .onNoUpdateNeeded(this::showNoUpdateNeeded)
            .build();
    TaskSchedulingService.get().runUpdateAvailabilityCheckNow(checkForUpdateProcess);
  }

  private void resetUI() {
    statusText.setText(R.string.checking_for_app_update);
    findViewById(R.id.updatesProgressBar).setVisibility(View.VISIBLE);

    ((TextView) findViewById(R.id.appUpdateDebugText))
        .setText(
            Constants.LAUNCHER_APP_ID.equals(appId)
                ? R.string.launcher_app_name
                : R.string.jolt_app_name);
  }

  private void showDownloadStarted() {
    // The version is read when the callback runs, before posting, so the lambda shows that
    // captured value.
    String updateVersion = updateDetails.getState().getUpdateVersion();
    runOnUiThread(
        () -> statusText.setText(getString(R.string.downloading_app_update, updateVersion)));
  }

  private void showUpdateReady(Uri apkLocation) {
    String downloadVersionName = updateDetails.getState().getDownloadVersionName();
    runOnUiThread(
        () -> {
          statusText.setText(getString(R.string.installing_app_update, downloadVersionName));
          findViewById(R.id.updatesProgressBar).setVisibility(View.GONE);
        });
    IntentLauncher.launchApkInstallPrompt(this, apkLocation);
  }

  private void showNoUpdateNeeded() {
    runOnUiThread(
        () -> {
          statusText.setText(R.string.no_update_needed);
          findViewById(R.id.updatesProgressBar).setVisibility(View.GONE);
        });
  }
}
