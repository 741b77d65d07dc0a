/*
 * Sends the debug, device admin and maintenance events to the app and checks their effect on
 * downloads, AppState, logs and user restrictions. The debug test first shows that a broadcast is
 * ignored without DUMP, then grants DUMP and runs the print, clean and reset actions in order. The
 * last test builds a fresh TaskSchedulingService by reflection and checks the cleaning it
 * schedules.
 */
package com.nortarix.jps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;

import com.nortarix.jps.service.DownloadJob;
import com.nortarix.jps.service.DownloadService;
import com.nortarix.jps.service.TaskSchedulingService;
import com.nortarix.jps.state.AppState;
import com.nortarix.jps.util.JPSChecksum;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Debug broadcasts, device admin and the maintenance cleaning. */
public class ReceiversTest extends JpsTestBase {

  private void broadcast(String action) {
    // Idles the main looper so registered receivers run before the caller asserts.
    app.sendBroadcast(new Intent(action));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void debugBroadcastsCleanLogAndReset() throws IOException {
    startLauncher();
    DownloadJob download = download(serveJolt("jolt-1.2.0", "1.2.0", 100));

    broadcast(Constants.INTENT_DEBUG_CLEAN_LAUNCHER);
    // Without DUMP the clean broadcast leaves the download in place.
    assertEquals("another app, without DUMP, is not heard", 1, DownloadService.get().getAllDownloads().size());
    shadowOf(app).grantPermissions(Manifest.permission.DUMP);  // as the adb shell holds it

    broadcast(Constants.INTENT_DEBUG_PRINT_MD5);
    // This is the same checksum the receiver logs, computed here from the download row.
    String md5 = JPSChecksum.MD5(download);
    assertTrue(ShadowLog.getLogsForTag("JPS DebugBroadcastReceiver").stream()
        .anyMatch(log -> log.msg.equals(download.getLocalUri() + " MD5: " + md5)));

    broadcast(Constants.INTENT_DEBUG_CLEAN_LAUNCHER);
    assertTrue(DownloadService.get().getAllDownloads().isEmpty());
    // Cleaning also resets Jolt's update URL to this value.
    assertEquals("http://updates.example", AppState.jolt().getUpdateUrl());

    broadcast(Constants.INTENT_DEBUG_RESET_STORAGE);
    assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
  }

  @Test
  public void deviceAdminDisallowsFactoryResetWhileEnabled() {
    ComponentName admin = JpsDeviceAdminReceiver.getComponentName(app);
    // The app is made device owner first, since adding user restrictions requires it.
    shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
    UserManager users = app.getSystemService(UserManager.class);

    // Addressed to the receiver component directly, the way the system delivers admin events.
    app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));

    app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
  }

  @Test
  public void firstStartCleansAfterFiveSecondsThenEveryFifteenDays() throws Exception {
    startLauncher();
    download(serveJolt("jolt-1.2.0", "1.2.0", 100));
    // Taken before the constructor so the first cleaning's delay is measured from before
    // scheduling.
    long start = Instant.now().toEpochMilli();

    // Builds a new TaskSchedulingService by reflection, as at the first start of the process.
    ReflectionHelpers.callConstructor(TaskSchedulingService.class);

    long firstCleaning = AppState.get().getNextScheduledMaintenanceCleanDate() - start;
    // Expects about 5 s, with 1 s of slack each way for timing.
    assertTrue(firstCleaning >= 4_000 && firstCleaning <= 6_000);
    Map<String, Object> tasks = ReflectionHelpers.getField(TaskSchedulingService.get(), "scheduledTasks");
    // Cleaning has run once the downloads are gone and the URL is reset; the key is back in the
    // map once the next run is scheduled.
    await("cleaning", () -> DownloadService.get().getAllDownloads().isEmpty()
        && "http://updates.example".equals(AppState.jolt().getUpdateUrl())
        && tasks.containsKey(Constants.SCHEDULE_MAINTENANCE_CLEANING_KEY));
    Future<?> next = ReflectionHelpers.getField(tasks.get(Constants.SCHEDULE_MAINTENANCE_CLEANING_KEY), "promise");
    // Uses integer division in days: a delay of 15 days less a few milliseconds gives 14, which
    // the delta of 1 accepts.
    assertEquals(15, ((ScheduledFuture<?>) next).getDelay(TimeUnit.MILLISECONDS) / TimeUnit.DAYS.toMillis(1), 1);
  }
}
