/*
 * Works the update details panel in the dev controls' Launcher and Jolt tabs and checks its effect
 * on AppState, DownloadService and the scheduler's update checks. Scheduled checks are read from
 * the scheduler's private task map by key. Preset buttons are found by label after the order of
 * the whole row is asserted. Because panel idles and returns the current view, tests fetch it
 * again after an action that may redraw it.
 */
package com.nortarix.jps.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nortarix.jps.Constants;
import com.nortarix.jps.JpsTestBase;
import com.nortarix.jps.R;
import com.nortarix.jps.service.DownloadService;
import com.nortarix.jps.service.TaskSchedulingService;
import com.nortarix.jps.state.AppState;
import com.nortarix.jps.state.UpdateableAppState;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The update details panel of the Launcher and Jolt tabs. */
public class AppUpdateDetailsFragmentTest extends JpsTestBase {

  /**
   * Tasks are keyed "<appId>:UPDATE_AVAILABILITY_CHECK"; returns the task's future, or null when
   * no check is scheduled for that id.
   */
  private static Future<?> scheduledCheck(String appId) {
    Map<String, Object> tasks = ReflectionHelpers.getField(TaskSchedulingService.get(), "scheduledTasks");
    Object task = tasks.get(appId + ":UPDATE_AVAILABILITY_CHECK");
    return task == null ? null : ReflectionHelpers.getField(task, "promise");
  }

  /**
   * Asserts the labels in order, joined by single spaces such as "Prod Stage Nightly", and returns
   * the button with the name, or null if there is none.
   */
  private static Button preset(View panel, String expectedOrder, String name) {
    LinearLayout presets = panel.findViewById(R.id.appPresetUpdateUrlsList);
    StringBuilder order = new StringBuilder();
    Button found = null;
    for (int i = 0; i < presets.getChildCount(); i++) {
      Button button = (Button) presets.getChildAt(i);
      order.append(i == 0 ? "" : " ").append(button.getText());
      // If labels repeat, the last button with the name wins.
      found = name.contentEquals(button.getText()) ? button : found;
    }
    assertEquals(expectedOrder, order.toString());
    return found;
  }

  private static void switchChannel(Fragment tab, UpdateableAppState state, String order, String name, String url) {
    preset(panel(tab), order, name).performClick();
    // Waits until both the state and the URL field show the channel's URL before asserting on it.
    await(name + " channel", () -> url.equals(state.getUpdateUrl())
        && url.equals(((EditText) panel(tab).findViewById(R.id.appDetailsUpdateUrlEdit)).getText().toString()));
    assertTrue(state.getUpdateUrl().startsWith("https://"));
  }

  @Test
  public void presetButtonsSwitchTheChannel() throws IOException {
    startLauncher();
    // An old download and MD5 that the channel switch must clear.
    long oldDownload = DownloadService.get().requestToDownload(serveJolt("jolt-1.2.0", "1.2.0", 100), "old.apk", "old");
    AppState.jolt().setDownloadId(oldDownload);
    AppState.jolt().setMD5("0123456789abcdef0123456789abcdef");
    // Captured before the switch so its cancellation can be checked.
    Future<?> oldChecks = scheduledCheck(Constants.JOLT_RELEASE_APP_ID);

    switchChannel(devControlsTab(1), AppState.jolt(), "Prod Stage Nightly", "Nightly", Constants.JOLT_NIGHTLY_UPDATE_URL);

    assertEquals(Constants.JOLT_INTERNAL_APP_ID, AppState.jolt().getAppId());
    assertTrue(oldChecks.isCancelled());
    // After the switch the check is still keyed by the release id, even though the app id becomes
    // the internal one.
    Future<?> nightlyChecks = scheduledCheck(Constants.JOLT_RELEASE_APP_ID);
    assertFalse(nightlyChecks.isCancelled());
    assertTrue(DownloadService.get().getAllDownloads().isEmpty());
    assertNull(AppState.jolt().getMD5());
    assertEquals(-1, AppState.jolt().getDownloadId());

    // A new dev controls activity; its Never radio must cancel the check scheduled by the switch.
    panel(devControlsTab(1)).findViewById(R.id.checkNeverRadio).performClick();
    assertTrue(nightlyChecks.isCancelled());
    // No check appears under the internal id either.
    assertNull(scheduledCheck(Constants.JOLT_INTERNAL_APP_ID));

    // The launcher tab has only the Prod and Stage presets.
    switchChannel(devControlsTab(0), AppState.launcher(), "Prod Stage", "Stage", Constants.LAUNCHER_STAGE_UPDATE_URL);
  }

  @Test
  public void intervalRadiosRetimeOrCancelTheChecks() {
    startLauncher();
    // The check scheduled at startup with the default interval.
    Future<?> sevenHourly = scheduledCheck(Constants.JOLT_RELEASE_APP_ID);
    View panel = panel(devControlsTab(1));

    panel.findViewById(R.id.checkEvery1HRadio).performClick();

    // Hourly stores the interval and replaces the future with a new one that is still live.
    assertEquals(Constants.ONE_HOUR_DURATION_MILLIS, AppState.jolt().getUpdateCheckInterval());
    assertTrue(sevenHourly.isCancelled());
    Future<?> hourly = scheduledCheck(Constants.JOLT_RELEASE_APP_ID);
    assertFalse(hourly.isCancelled());

    panel.findViewById(R.id.checkNeverRadio).performClick();

    // Never is stored as an interval of 0.
    assertEquals(0, AppState.jolt().getUpdateCheckInterval());
    assertTrue(hourly.isCancelled());
  }

  @Test
  public void typedUrlIsStoredAndCheckNowInstallsFromIt() throws IOException {
    startLauncher();
    String url = serveJolt("jolt-1.2.0", "1.2.0", 100);
    // Set to another URL first so that typing the served URL is a real change to store.
    AppState.jolt().setUpdateUrl("http://updates.example");
    View panel = panel(devControlsTab(1));

    ((EditText) panel.findViewById(R.id.appDetailsUpdateUrlEdit)).setText(url);
    // Stored as soon as the text changes, with no save step.
    assertEquals(url, AppState.jolt().getUpdateUrl());
    panel.findViewById(R.id.checkForAppUpdatesButton).performClick();

    awaitStarted("install prompt", installPrompt());
  }

  @Test
  public void refreshRedrawsWithTheNewState() {
    startLauncher();
    Fragment jolt = devControlsTab(1);
    // Changed after the panel was drawn, so only the refresh can show it.
    AppState.jolt().setUpdateVersion("9.9.9");

    panel(jolt).findViewById(R.id.appDetailsRefreshButton).performClick();

    // The panel is fetched again because the refresh may replace the view.
    assertEquals("9.9.9", ((TextView) panel(jolt).findViewById(R.id.appDetailsUpdateVersionText)).getText().toString());
  }
}
