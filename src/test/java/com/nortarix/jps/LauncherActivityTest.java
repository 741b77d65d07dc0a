/*
 * Starts LauncherActivity as the home screen or through startLauncher and checks which activity it
 * starts next: the permissions screen, Jolt or the dev controls, depending on granted permissions
 * and auto-launch. The Chrome tests register a Chrome activity, or leave it out, with
 * checkActivities on so that starts no activity resolves fail. They then check the portal intent
 * and which buttons are shown.
 */
package com.nortarix.jps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;

import com.nortarix.jps.internal.DevControlActivity;
import com.nortarix.jps.state.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Home routing and the Chrome buttons of LauncherActivity. */
public class LauncherActivityTest extends JpsTestBase {

  private void startHome() {
    // MAIN with HOME, the way the system starts a home app.
    Robolectric.buildActivity(LauncherActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
  }

  @Test
  public void missingPermissionsRouteToThePermissionsScreen() {
    // No permissions are granted here.
    startHome();

    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void autoLaunchLaunchesJolt() {
    grantPermissions();
    // Auto-launch is left at its default here, and Jolt with a launcher activity must be installed
    // for it to start.
    installJolt("1.0.0");

    startHome();

    assertEquals(Constants.JOLT_RELEASE_APP_ID, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
  }

  @Test
  public void withoutAutoLaunchTheDevControlsOpen() {
    grantPermissions();
    // No Jolt is installed; with auto-launch off the launcher routes to the dev controls.
    AppState.get().setAutoLaunchJolt(false);

    startHome();

    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(DevControlActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(Constants.ACTION_DEV_CONTROLS, next.getAction());
  }

  @Test
  public void launchChromeOpensThePortalInChrome() {
    ComponentName chrome = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
    // An http VIEW filter so the portal intent resolves to this component.
    IntentFilter browsing = new IntentFilter(Intent.ACTION_VIEW);
    browsing.addCategory(Intent.CATEGORY_DEFAULT);
    browsing.addDataScheme("http");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(chrome);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(chrome, browsing);
    // Starts that resolve to no activity now fail instead of being recorded.
    shadowOf(app).checkActivities(true);
    LauncherActivity launcher = startLauncher();
    // Drains the activities the launcher started on its own, so the next one read comes from the
    // click.
    started(i -> false);

    launcher.findViewById(R.id.launchChromeButton).performClick();

    Intent portal = shadowOf(app).getNextStartedActivity();
    assertEquals("com.android.chrome", portal.getPackage());
    assertEquals(Intent.ACTION_VIEW, portal.getAction());
    assertEquals("http://portal.example", portal.getDataString());
    assertEquals(View.VISIBLE, launcher.findViewById(R.id.launchChromeButton).getVisibility());
  }

  @Test
  public void withoutChromeTheEnableButtonOpensChromesSettings() {
    shadowOf(app).checkActivities(true);
    LauncherActivity launcher = startLauncher();
    started(i -> false);

    launcher.findViewById(R.id.launchChromeButton).performClick();

    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(View.GONE, launcher.findViewById(R.id.launchChromeButton).getVisibility());
    assertEquals(View.VISIBLE, launcher.findViewById(R.id.enableChromeButton).getVisibility());
    assertEquals(View.VISIBLE, launcher.findViewById(R.id.openJPS_jolt_com).getVisibility());

    // Turned off because no settings activity is registered, so the settings intent would not
    // resolve.
    shadowOf(app).checkActivities(false);
    launcher.findViewById(R.id.enableChromeButton).performClick();

    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // Opens the settings for Chrome's package, given as a package: URI.
    assertEquals("package:com.android.chrome", settings.getDataString());
  }
}
