/*
 * Runs CheckForUpdatesActivity with an update action over a running launcher and records every
 * text its status view takes. It then checks the order of those statuses for a Jolt update, a
 * missing update and the launcher's own update.
 */
package com.nortarix.jps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.nortarix.jps.state.AppState;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The check-for-updates screen and the status it shows. */
public class CheckForUpdatesActivityTest extends JpsTestBase {
  /**
   * The first entry is the text right after create; the watcher adds each later change.
   */
  private final List<String> statuses = new ArrayList<>();

  /** With the launcher running, starts the screen with the action and records each status it shows. */
  private void check(String action) {
    startLauncher();
    // Only create() runs here, so the initial text can be read and the watcher attached before
    // start and resume; attaching the watcher later could miss early statuses.
    ActivityController<CheckForUpdatesActivity> controller =
        Robolectric.buildActivity(CheckForUpdatesActivity.class, new Intent(action)).create();
    TextView status = controller.get().findViewById(R.id.updateStatus);
    statuses.add(status.getText().toString());
    status.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override public void afterTextChanged(Editable s) {
        statuses.add(s.toString());
      }
    });
    controller.start().resume();
  }

  /**
   * Formats a string resource as the activity would, so assertions compare against the real text.
   */
  private String text(int id, Object... args) {
    return app.getString(id, args);
  }

  @Test
  public void joltUpdateShowsDownloadingThenInstalling() throws IOException {
    serveJolt("jolt-1.2.0", "1.2.0", 100);

    check(Constants.ACTION_UPDATE_JOLT);

    // Waiting for the prompt first means the final installing status is already recorded when the
    // list is checked.
    awaitStarted("install prompt", installPrompt());
    assertEquals(text(R.string.checking_for_app_update), statuses.get(0));
    assertTrue(statuses.toString(), statuses.contains(text(R.string.downloading_app_update, "1.2.0")));
    assertEquals(text(R.string.installing_app_update, "1.2.0"), statuses.get(statuses.size() - 1));
  }

  @Test
  public void nothingNewShowsNoUpdateNeeded() throws IOException {
    // Same server, but the URL names a file that was never published.
    AppState.jolt().setUpdateUrl(serveJolt("jolt-1.2.0", "1.2.0", 100).replace("jolt.apk", "none.apk"));

    check(Constants.ACTION_UPDATE_JOLT);

    await("no update needed", () -> statuses.contains(text(R.string.no_update_needed)));
  }

  @Test
  public void launcherActionUpdatesTheLauncherItself() throws IOException {
    // The served version 4.5.0 is newer than the launcher's installed 4.4.1, the version StartTest
    // checks.
    AppState.launcher().setUpdateUrl(serve("jps.apk", Files.readAllBytes(testApk("jps-4.5.0")), "4.5.0", 100));

    check(Constants.ACTION_UPDATE_LAUNCHER);

    awaitStarted("install prompt", installPrompt());
    assertEquals(text(R.string.installing_app_update, "4.5.0"), statuses.get(statuses.size() - 1));
  }
}
