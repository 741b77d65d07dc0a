/*
 * Drives the three dev-control tabs, at indexes 0, 1 and 2 of devControlsTab, by clicking their
 * buttons and switches. The results are checked in DownloadService, AppState, the started intents
 * and Robolectric shadows of system services. Tab 0 lists and cleans up downloads, turns on
 * release-like auto launch, launches Jolt and clears launcher data. Tab 1 opens Jolt's app
 * settings, and tab 2 shows device facts and gates the factory reset behind a switch. Each test
 * sets up its state before asking for the tab's view, so the tab is built with that state already
 * in place.
 */
package com.nortarix.jps.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nortarix.jps.Constants;
import com.nortarix.jps.JpsDeviceAdminReceiver;
import com.nortarix.jps.JpsTestBase;
import com.nortarix.jps.R;
import com.nortarix.jps.service.DownloadJob;
import com.nortarix.jps.service.DownloadService;
import com.nortarix.jps.state.AppState;
import com.nortarix.jps.util.JPSChecksum;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** The Launcher, Jolt and Device tabs of the dev controls. */
public class DevControlTabsTest extends JpsTestBase {

  /**
   * A missing id, or a view that is not a TextView, fails the test with an exception rather than
   * an assertion.
   */
  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  @Test
  public void downloadsTableListsTheDownloads() throws IOException {
    startLauncher();
    String url = serveJolt("jolt-1.2.0", "1.2.0", 100);
    download(url);
    View tab = devControlsTab(0).getView();

    tab.findViewById(R.id.refreshDownloadsButton).performClick();

    TableLayout table = tab.findViewById(R.id.downloadsTable);
    // Row 0 is skipped and the data is read from row 1, so one row comes before the download rows:
    // with a single download, that makes two children.
    assertEquals(2, table.getChildCount());
    TableRow row = (TableRow) table.getChildAt(1);
    // This is the file the download was saved to; hashing it gives the expected md5 column.
    String path = app.getExternalFilesDir("Download") + "/jolt.apk";
    // Expected columns in order: id 1 for the first enqueued download, the loopback host,
    // SUCCEEDED, the release app id, the version name with its code in parentheses, Y for on disk,
    // and the file's MD5.
    String[] expected = {"1", "jolt.apk", "127.0.0.1", "SUCCEEDED", Constants.JOLT_RELEASE_APP_ID,
        "1.2.0 (120)", "Y", JPSChecksum.MD5(path)};
    int[] columns = {R.id.idCol, R.id.nameCol, R.id.hostCol, R.id.statusCol, R.id.appIdCol,
        R.id.versionCol, R.id.onDiskCol, R.id.md5Col};
    for (int i = 0; i < columns.length; i++) {
      assertEquals(expected[i], text(row, columns[i]));
    }
  }

  @Test
  public void cleanUpKeepsOnlyTheNewestGoodDownloadOfEachUrl() throws Exception {
    startLauncher();
    String url = serveJolt("jolt-1.2.0", "1.2.0", 100);
    // This download of missing.apk from the same server must be gone after cleanup, together with
    // the older good download of the real URL.
    download(url.replace("jolt.apk", "missing.apk"));
    download(url);
    // Spaces the last two downloads of the same URL a few milliseconds apart, so that their
    // timestamps differ.
    Thread.sleep(5);
    // The survivor is identified by the id of this last download.
    long newest = download(url).getId();
    View tab = devControlsTab(0).getView();

    tab.findViewById(R.id.cleanUpDownloadsButton).performClick();

    List<DownloadJob> left = DownloadService.get().getAllDownloads();
    assertEquals(1, left.size());
    assertEquals(newest, left.get(0).getId());
    assertTrue(left.get(0).isOnDisk());
    // The table is refreshed by the cleanup itself: the leading row plus the one remaining
    // download.
    assertEquals(2, ((TableLayout) tab.findViewById(R.id.downloadsTable)).getChildCount());
  }

  @Test
  public void launcherTabControls() {
    startLauncher();
    AppState.jolt().setUpdateUrl("http://updates.example/custom");
    View tab = devControlsTab(0).getView();

    tab.findViewById(R.id.actLikeReleaseSwitch).performClick();
    assertTrue(AppState.get().shouldAutoLaunchJolt());

    tab.findViewById(R.id.launchJoltButton).performClick();
    // The filter accepts any intent, so the check rests only on the package of the first started
    // component.
    assertEquals(Constants.JOLT_RELEASE_APP_ID, started(i -> true).getComponent().getPackageName());

    tab.findViewById(R.id.clearLauncherCacheButton).performClick();
    assertEquals("http://updates.example", AppState.jolt().getUpdateUrl());
    assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
  }

  @Test
  public void uninstallOpensJoltsAppSettings() {
    // No startLauncher here: the Jolt tab's uninstall button works without it.
    devControlsTab(1).getView().findViewById(R.id.uninstallJoltButton).performClick();

    // The app-details settings screen for the Jolt package is where the user uninstalls it.
    Intent settings = started(i -> true);
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:" + Constants.JOLT_RELEASE_APP_ID, settings.getDataString());
  }

  @Test
  public void deviceTabShowsTheDeviceAndGatesTheFactoryReset() {
    ComponentName admin = JpsDeviceAdminReceiver.getComponentName(app);
    DevicePolicyManager devicePolicy = app.getSystemService(DevicePolicyManager.class);
    // The app is made both device owner and active admin, so both answers on the tab read "true".
    shadowOf(devicePolicy).setDeviceOwner(admin);
    shadowOf(devicePolicy).setActiveAdmin(admin);
    // The device name, Android ID and one account are written before the tab is built, so it can
    // show them.
    Settings.Global.putString(app.getContentResolver(), "device_name", "Kiosk 7");
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "kiosk-7");
    shadowOf(AccountManager.get(app)).addAccount(new Account("kiosk", "com.example"));
    View tab = devControlsTab(2).getView();

    assertEquals("Kiosk 7", text(tab, R.id.deviceNameAnswer));
    assertEquals("true", text(tab, R.id.isDeviceOwnerAnswer));
    assertEquals("true", text(tab, R.id.isRecAdminAnswer));
    // The expected rollout text is AppState's current value followed by a percent sign.
    assertEquals(AppState.get().getCurrentDeviceRolloutValue() + "%", text(tab, R.id.deviceRolloutValueAnswer));
    assertEquals("1", text(tab, R.id.userCountAnswer));
    View reset = tab.findViewById(R.id.factoryResetButton);
    // The reset button starts disabled. Each click on the allow switch toggles it, as the next
    // four lines check.
    assertFalse(reset.isEnabled());
    tab.findViewById(R.id.allowResetSwitch).performClick();
    assertTrue(reset.isEnabled());
    tab.findViewById(R.id.allowResetSwitch).performClick();
    assertFalse(reset.isEnabled());

    // The previous click turned the switch off, so it is turned on again before the reset is
    // clicked. The wipe must be called exactly once.
    tab.findViewById(R.id.allowResetSwitch).performClick();
    reset.performClick();

    assertEquals(1, shadowOf(devicePolicy).getWipeCalledTimes());
  }
}
