/*
 * Shared base for the Robolectric tests. Each test gets the application, a temporary folder for
 * served APKs, and helpers that start screens, publish APKs through UpdateServer, fire network
 * callbacks and register a Jolt package. Asynchronous work is awaited by polling: await idles the
 * main looper and retests a condition for up to 20 s, and awaitStarted builds on it to find a
 * started activity. Setup and teardown reach into private fields by name, so renaming those fields
 * breaks every test.
 */
package com.nortarix.jps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.nortarix.jps.init.AppStartup;
import com.nortarix.jps.internal.DevControlActivity;
import com.nortarix.jps.service.AppStateService;
import com.nortarix.jps.service.DownloadJob;
import com.nortarix.jps.service.DownloadService;
import com.nortarix.jps.service.TaskSchedulingService;
import com.nortarix.jps.state.AppState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import stubs.DownloadManagerStandIn;
import stubs.UpdateServer;

/**
 * The app's singletons (AppState, TaskSchedulingService, the download receiver, FileProvider's
 * roots, the DownloadManager stand-in's rows) outlive a test in Robolectric's sandbox: each test
 * starts with no scheduled task and ends with them cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JpsTestBase {
  /**
   * Set before each test; subclasses use it for system services and shadows.
   */
  protected Application app;
  /**
   * Holds the "updates" folder that UpdateServer serves from; JUnit deletes it after each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Created on a test's first serve call and stopped in teardown; null when a test serves nothing.
   */
  private UpdateServer server;

  @Before
  public void startJps() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Drops tasks left queued by process start or an earlier test before this test begins.
    clearScheduledTasks();
  }

  @After
  public void stopJps() throws Exception {
    clearScheduledTasks();
    // Queues a no-op on the scheduler and waits up to 20 s for it to run, giving work in flight
    // time to finish before the singletons below are reset; a timeout here does not fail the test.
    CountDownLatch drained = new CountDownLatch(1);
    TaskSchedulingService.get().runSimpleTask(drained::countDown);
    drained.await(20, TimeUnit.SECONDS);
    if (server != null) {
      server.stop();
    }
    // Nulls the singleton field by reflection so this test's AppState values are not reused by the
    // next test.
    ReflectionHelpers.setStaticField(AppState.class, "SINGLETON", null);
    // FileProvider keeps its path roots in a static cache keyed by authority; clearing it makes
    // the next test read its roots again.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    DownloadManagerStandIn.reset();
    // Drops the callbacks registered on the receiver's singleton during this test.
    ReflectionHelpers.<Map<?, ?>>getField(UpdateDownloadedBroadcastReceiver.get(), "registeredCallbacks").clear();
  }

  protected static void clearScheduledTasks() {
    TaskSchedulingService scheduler = TaskSchedulingService.get();
    // Follows a chain of private fields: the scheduler's taskExecutor, then its
    // ScheduledThreadPoolExecutor in field e. Clearing the queue removes delayed tasks that have
    // not started, while a task already running goes on.
    Object executor = ReflectionHelpers.getField(scheduler, "taskExecutor");
    ReflectionHelpers.<ScheduledThreadPoolExecutor>getField(executor, "e").getQueue().clear();
    // The task map is cleared too, so its entries don't point at tasks that are no longer queued.
    ReflectionHelpers.<Map<?, ?>>getField(scheduler, "scheduledTasks").clear();
  }

  protected static Path testApk(String name) {
    // The build must set the test.apks property; the name is given without the suffix, so
    // jolt-1.2.0 maps to jolt-1.2.0.apk in that folder.
    return Paths.get(System.getProperty("test.apks"), name + ".apk");
  }

  /** Puts the APK on the update server stand-in as FILE and returns its URL. */
  protected String serve(String file, byte[] apk, String version, int rolloutPercent) throws IOException {
    if (server == null) {
      // newFolder throws if the folder already exists, so it is created only together with the
      // server, once per test.
      server = new UpdateServer(0, folder.newFolder("updates").toPath());
    }
    // The file is written before publish, and serving the same name again overwrites it.
    Files.write(folder.getRoot().toPath().resolve("updates").resolve(file), apk);
    server.publish(file, version, rolloutPercent);
    return server.url(file);
  }

  /** Jolt's update URL set to the stand-in serving the test APK. */
  protected String serveJolt(String apk, String version, int rolloutPercent) throws IOException {
    // Always published under the name jolt.apk, whichever test APK is read.
    String url = serve("jolt.apk", Files.readAllBytes(testApk(apk)), version, rolloutPercent);
    AppState.jolt().setUpdateUrl(url);
    return url;
  }

  /** Downloads the URL through the app's DownloadService; returns the row once it is done. */
  protected static DownloadJob download(String url) {
    long id = DownloadService.get().requestToDownload(url, "jolt.apk", "test");
    // The one-element array lets the lambda hand the matching row back out.
    DownloadJob[] done = new DownloadJob[1];
    // Any status other than PENDING counts as done, so a failed download is returned as well.
    await("download " + id, () -> (done[0] = DownloadService.get().getAllDownloads().stream()
        .filter(job -> job.getId() == id && job.getStatus() != DownloadJob.Status.PENDING)
        .findAny().orElse(null)) != null);
    return done[0];
  }

  /** LauncherActivity running with permissions granted, Jolt 1.0.0 installed and auto-launch off. */
  protected LauncherActivity startLauncher() {
    // Order matters: without the permissions the launcher routes to PermissionsActivity, and with
    // auto-launch on it starts Jolt, as LauncherActivityTest shows.
    grantPermissions();
    installJolt("1.0.0");
    AppState.get().setAutoLaunchJolt(false);
    // setup() takes the activity through create, start and resume.
    return Robolectric.buildActivity(LauncherActivity.class).setup().get();
  }

  /** DevControlActivity started with ACTION_DEV_CONTROLS, showing the tab (0 Launcher, 1 Jolt, 2 Device). */
  protected static Fragment devControlsTab(int position) {
    DevControlActivity activity = Robolectric.buildActivity(DevControlActivity.class,
        new Intent(Constants.ACTION_DEV_CONTROLS)).setup().get();
    ((ViewPager) activity.findViewById(R.id.tabViewPager)).setCurrentItem(position);
    // Idles so the pager's fragment for the new position is attached before it is looked up.
    shadowOf(Looper.getMainLooper()).idle();
    // Uses FragmentPagerAdapter's tag format, android:switcher:<pager id>:<position>.
    return activity.getSupportFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.tabViewPager + ":" + position);
  }

  /** The update details panel's current view in the Launcher (0) or Jolt (1) tab. */
  protected static View panel(Fragment tab) {
    shadowOf(Looper.getMainLooper()).idle();
    // The panel is the tab's first child fragment; idling first applies pending fragment work
    // before the view is read.
    return tab.getChildFragmentManager().getFragments().get(0).getView();
  }

  /** The network comes up: LauncherActivity's registered callback runs. */
  protected void networkUp() {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    // Calls onAvailable directly on the test thread for each registered callback; with no callback
    // registered, nothing happens.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
      callback.onAvailable(ShadowNetwork.newInstance(1));
    }
  }

  protected void grantPermissions() {
    // Grants the whole REQUIRED_PERMISSIONS list at once; a test that needs only some of them, as
    // the permissions test does, grants those itself.
    shadowOf(app).grantPermissions(AppStartup.REQUIRED_PERMISSIONS);
  }

  /** Jolt installed at the version, with a launcher activity, as the launcher's state knows it. */
  protected void installJolt(String versionName) {
    PackageInfo jolt = new PackageInfo();
    // Uses the release app id; every version name gets the same version code.
    jolt.packageName = Constants.JOLT_RELEASE_APP_ID;
    jolt.versionName = versionName;
    jolt.setLongVersionCode(100);
    jolt.applicationInfo = new ApplicationInfo();
    jolt.applicationInfo.packageName = jolt.packageName;
    shadowOf(app.getPackageManager()).installPackage(jolt);
    ComponentName main = new ComponentName(jolt.packageName, jolt.packageName + ".MainActivity");
    // A MAIN/LAUNCHER filter on MainActivity makes the package resolve as launchable, which the
    // auto-launch test relies on.
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    // Recomputes the app state so the launcher sees the package just added.
    AppStateService.calculateCurrentState();
  }

  /** Idles the main looper until the condition holds. */
  protected static void await(String what, BooleanSupplier condition) {
    // Sets a 20 s wall-clock deadline; each round idles the main looper before testing, so a
    // condition met by posted work can pass on the first round.
    long end = System.currentTimeMillis() + 20_000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      try {
        // Sleeps 10 ms so background threads can progress between rounds; an interrupt restores
        // the flag and the loop goes on.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    // fail throws an AssertionError naming what was awaited.
    fail("timed out waiting for " + what);
  }

  /** The first started activity that matches, dropping the ones before it; null if none. */
  protected Intent started(Predicate<Intent> matching) {
    // Reading the queue consumes it: non-matching intents before the match are lost, and started(i
    // -> false) empties the queue.
    for (Intent next = shadowOf(app).getNextStartedActivity(); next != null;
        next = shadowOf(app).getNextStartedActivity()) {
      if (matching.test(next)) {
        return next;
      }
    }
    return null;
  }

  protected Intent awaitStarted(String what, Predicate<Intent> matching) {
    Intent[] found = new Intent[1];
    // Each poll drains the queue, so intents that don't match are discarded while waiting.
    await(what, () -> (found[0] = started(matching)) != null);
    return found[0];
  }

  protected static Predicate<Intent> installPrompt() {
    // Matches a VIEW intent with the APK MIME type whose data is a content URI under the app's
    // provider authority.
    return i -> Intent.ACTION_VIEW.equals(i.getAction()) && Constants.APK_MIME_TYPE.equals(i.getType())
        && i.getData().toString().startsWith("content://com.nortarix.jps.provider/");
  }
}
