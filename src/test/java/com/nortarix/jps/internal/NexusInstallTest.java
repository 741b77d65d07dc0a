/*
 * Starts the Nexus server on port 443 before each test, with two APKs in ua_dev group /feature-x
 * (1.2.0, then 1.3.0 a day later) and one 1.3.0 APK in ua_release group /1.3.0. It then opens the
 * panel of dev-controls tab 1. Each test types a branch or a release into a field and clicks the
 * matching install button. A hit must end in an install prompt, and a miss must show the error
 * text. The server is stopped after each test so the next one can bind the same port.
 */
package com.nortarix.jps.internal;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nortarix.jps.Constants;
import com.nortarix.jps.JpsTestBase;
import com.nortarix.jps.R;
import com.nortarix.jps.service.DownloadService;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.NexusServer;

/** Installing a Jolt branch or release from the Nexus stand-in (https, port 443). */
public class NexusInstallTest extends JpsTestBase {
  private NexusServer nexus;
  private View panel;

  @Before
  public void startNexus() throws Exception {
    // The keystore path comes from the nexus.keystore system property.
    nexus = new NexusServer(443, Paths.get(System.getProperty("nexus.keystore")), Constants.NEXUS_BASE_URL)
        .add("ua_dev", "/feature-x", "2026-03-01T10:00:00.000+00:00", testApk("jolt-1.2.0"))
        .add("ua_dev", "/feature-x", "2026-03-02T10:00:00.000+00:00", testApk("jolt-1.3.0"))
        .add("ua_release", "/1.3.0", "2026-03-02T10:00:00.000+00:00", testApk("jolt-1.3.0"));
    startLauncher();
    panel = panel(devControlsTab(1));
  }

  @After
  public void stopNexus() {
    nexus.stop();
  }

  /**
   * Both the field and the button are looked up inside the panel, not the whole activity.
   */
  private void install(int field, String text, int button) {
    ((EditText) panel.findViewById(field)).setText(text);
    panel.findViewById(button).performClick();
  }

  @Test
  public void installBranchInstallsTheNewestApkOfTheBranch() {
    install(R.id.branchNameEdit, "feature-x", R.id.installBranchButton);

    awaitStarted("install prompt", installPrompt());
    // The 1.3.0 APK must be chosen because its lastModified is later than that of 1.2.0 in the
    // same group.
    assertEquals(nexus.downloadUrl("ua_dev", "/feature-x", testApk("jolt-1.3.0")),
        DownloadService.get().getAllDownloads().get(0).getRemoteUri());
  }

  @Test
  public void installReleaseInstallsTheRelease() {
    install(R.id.releaseVersionEdit, "1.3.0", R.id.installReleaseButton);

    awaitStarted("install prompt", installPrompt());
  }

  @Test
  public void nothingFoundShowsTheError() {
    TextView error = panel.findViewById(R.id.nexusInstallError);
    // An empty branch and an unknown branch must give the same message, with the typed name in
    // quotes.
    for (String branch : new String[] {"", "no-such-branch"}) {
      install(R.id.branchNameEdit, branch, R.id.installBranchButton);

      // The error is awaited rather than checked at once, because it only becomes visible once the
      // lookup has finished.
      await("error for '" + branch + "'", () -> error.getVisibility() == View.VISIBLE);
      assertEquals("Could not find APK for branch '" + branch + "'", error.getText().toString());
    }
  }
}
