/*
 * Drives Jolt's automatic update end to end. A test starts the launcher with Jolt 1.0.0, publishes
 * an APK through UpdateServer and fires the network callback, then polls for the install prompt
 * and checks AppState, the download list and the notification. updatedThroughTheNetworkCallback
 * reaches the prompted state that several tests build on. Matched started-activity intents are
 * consumed, so each awaitStarted call needs a new launch. The last test changes an APK's zip
 * comment to steer its MD5.
 */
package com.nortarix.jps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.nortarix.jps.service.DownloadService;
import com.nortarix.jps.state.AppState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.DownloadManagerStandIn;

/** The automatic Jolt update, the Install button and the update notification. */
public class AutomaticUpdateTest extends JpsTestBase {

  /**
   * Null when nothing has been posted under the Jolt update notification id.
   */
  private Notification joltNotification() {
    return shadowOf(app.getSystemService(NotificationManager.class))
        .getNotification(Constants.JOLT_UPDATE_NOTIFICATION_ID);
  }

  @Test
  public void networkUpDownloadsVerifiesNotifiesAndPromptsTheUpdate() throws IOException {
    startLauncher();
    serveJolt("jolt-1.2.0", "1.2.0", 100);

    // This is the only trigger in this test; everything asserted below follows from it.
    networkUp();

    Intent prompt = awaitStarted("install prompt", installPrompt());
    assertTrue(prompt.getData().getPath().endsWith("/jolt.apk"));
    assertEquals("1.2.0", AppState.jolt().getDownloadVersionName());
    assertNotNull(joltNotification());
    // Every cursor opened on DownloadManagerStandIn during the update must have been closed again.
    assertEquals(0, DownloadManagerStandIn.openCursors());
  }

  /** The launcher has downloaded Jolt 1.2.0 and prompted to install it. */
  private LauncherActivity updatedThroughTheNetworkCallback() throws IOException {
    LauncherActivity launcher = startLauncher();
    serveJolt("jolt-1.2.0", "1.2.0", 100);
    networkUp();
    awaitStarted("install prompt", installPrompt());
    return launcher;
  }

  @Test
  public void tappingTheUpdateNotificationOpensTheLauncher() throws Exception {
    updatedThroughTheNetworkCallback();

    // Sends the notification's PendingIntent as a tap would; the next started activity must then
    // be the launcher.
    joltNotification().contentIntent.send();

    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(LauncherActivity.class.getName(), opened.getComponent().getClassName());
  }

  @Test
  public void installButtonOffersTheDownloadedUpdate() throws IOException {
    LauncherActivity launcher = updatedThroughTheNetworkCallback();

    // The helper already consumed the first prompt, so the prompt awaited below has to be a fresh
    // launch after the click.
    launcher.findViewById(R.id.installButton).performClick();

    assertEquals("Checking for Updates", ShadowToast.getTextOfLatestToast());
    awaitStarted("install prompt again", installPrompt());
  }

  @Test
  public void aDownloadMissingItsMd5IsRecheckedAndOfferedAgain() throws IOException {
    LauncherActivity launcher = updatedThroughTheNetworkCallback();
    // Dropping the stored MD5 leaves a finished download without its checksum; the test expects
    // two prompts, the second from a recheck that restores it.
    AppState.jolt().setMD5(null);

    launcher.findViewById(R.id.installButton).performClick();

    awaitStarted("install prompt from the launcher", installPrompt());
    Intent recheck = awaitStarted("install prompt from the recheck 5 s on", installPrompt());
    assertTrue((recheck.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertNotNull(AppState.jolt().getMD5());
  }

  @Test
  public void aDownloadThatDoesNotMatchItsETagIsThrownAway() throws IOException {
    startLauncher();
    serveJolt("jolt-1.2.0", "1.2.0", 100);
    // After publishing, the served file is overwritten with the 1.3.0 APK's bytes, so what is
    // downloaded no longer matches what was published for jolt.apk.
    Path served = folder.getRoot().toPath().resolve("updates/jolt.apk");
    Files.write(served, Files.readAllBytes(testApk("jolt-1.3.0")));

    networkUp();

    // The MD5 is set once the update is registered and cleared only later, so this assertion runs
    // before the discard and the await below covers the discard.
    assertNotNull(AppState.jolt().getMD5());
    await("cleared state", () -> AppState.jolt().getMD5() == null);
    // Discarding resets the path to an empty string, drops the download row and never prompts.
    assertEquals("", AppState.jolt().getDownloadPath());
    assertTrue(DownloadService.get().getAllDownloads().isEmpty());
    assertNull(started(installPrompt()));
  }

  @Test
  public void anUnchangedServerGivesNoDownload() throws IOException {
    updatedThroughTheNetworkCallback();

    // A second network-up against the same published file must not add a second download row.
    networkUp();

    assertEquals(1, DownloadService.get().getAllDownloads().size());
  }

  @Test
  public void anUpdateNotRolledOutToTheDeviceIsNotRegistered() throws IOException {
    // Fixes ANDROID_ID so the rollout value the app reports stays the same for the run; it must be
    // above zero so that device - 1 is still a valid rollout percent.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "kiosk-7");
    int device = AppState.get().getCurrentDeviceRolloutValue();
    assertTrue(device > 0);
    startLauncher();
    // The rollout is one below the device's value, so the update is published but not for this
    // device: no MD5 is stored and nothing is downloaded.
    serveJolt("jolt-1.2.0", "1.2.0", device - 1);

    networkUp();

    assertNull(AppState.jolt().getMD5());
    assertTrue(DownloadService.get().getAllDownloads().isEmpty());
  }

  @Test
  public void anApkWhoseMd5BeginsWithZeroInstalls() throws Exception {
    startLauncher();
    byte[] apk = Files.readAllBytes(testApk("jolt-1.2.0"));
    byte[] zeroFirst = apk;
    // Tries zip comments "0", "1", "2" and so on until the MD5's first byte has a zero high
    // nibble, so that its hex digest starts with 0; a first byte of 0x0a, for example, gives
    // "0a...". About one attempt in sixteen meets this.
    for (int comment = 0; (MessageDigest.getInstance("MD5").digest(zeroFirst)[0] & 0xf0) != 0; comment++) {
      // Always rebuilt from apk, not from zeroFirst, so comments never pile up.
      zeroFirst = withArchiveComment(apk, Integer.toString(comment));
    }
    // Served directly because the bytes differ from the stored test APK.
    AppState.jolt().setUpdateUrl(serve("jolt.apk", zeroFirst, "1.2.0", 100));

    networkUp();

    awaitStarted("install prompt", installPrompt());
  }

  /** The same zip with another archive comment (the APK's end-of-central-directory record ends it). */
  private static byte[] withArchiveComment(byte[] zip, String comment) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Drops the last two bytes, which hold the end record's comment length; the input must have
    // that length at zero, with no comment after it.
    out.write(zip, 0, zip.length - 2);
    // Writes the new length little-endian, low byte then high byte; comment "12" writes 0x02, 0x00
    // and then its two bytes.
    out.write(comment.length() & 0xff);
    out.write(comment.length() >> 8);
    // getBytes uses the default charset; the digit strings used here take one byte per char, so
    // the byte count matches the length just written.
    out.writeBytes(comment.getBytes());
    return out.toByteArray();
  }
}
