/*
 * Drives PermissionsActivity through Robolectric's permission request flow: a button click
 * requests what is missing, and answer plays the system dialog by returning results for the last
 * request. The tests check which permissions are asked for, that a full grant routes back to the
 * launcher, and that repeated denials end in the reset instructions.
 */
package com.nortarix.jps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The permissions screen. */
public class PermissionsActivityTest extends JpsTestBase {
  /**
   * These are the extras in which the platform's permission request carries the names and returns
   * the grant codes.
   */
  private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
  private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

  private PermissionsActivity startPermissions() {
    return Robolectric.buildActivity(PermissionsActivity.class,
        new Intent(Constants.ACTION_PERMISSION_CHECK)).setup().get();
  }

  /** The system's permission dialog answers the screen's last request; returns what it asked for. */
  private static String[] answer(PermissionsActivity screen, int result) {
    // Fails with a NullPointerException when no request is pending, so each call needs a new
    // request from the screen.
    Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
    String[] asked = request.getStringArrayExtra(NAMES);
    int[] results = new int[asked.length];
    // Every asked permission gets the same result.
    Arrays.fill(results, result);
    shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
        new Intent().putExtra(NAMES, asked).putExtra(RESULTS, results));
    return asked;
  }

  @Test
  public void buttonRequestsTheMissingPermissionsAndGrantedRoutesBack() {
    // Granted beforehand so that only the storage permissions are missing and asked for.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_SYNC_SETTINGS);
    PermissionsActivity screen = startPermissions();

    screen.findViewById(R.id.requestPermissionButton).performClick();
    // Granted before the answer arrives, so every required permission is held when the result is
    // handled.
    grantPermissions();
    String[] asked = answer(screen, PackageManager.PERMISSION_GRANTED);

    assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
    Intent route = shadowOf(app).getNextStartedActivity();
    assertEquals(LauncherActivity.class.getName(), route.getComponent().getClassName());
    assertEquals(Constants.ACTION_ROUTE, route.getAction());
  }

  @Test
  public void denialsAskAgainUntilTheResetShows() {
    PermissionsActivity screen = startPermissions();
    screen.findViewById(R.id.requestPermissionButton).performClick();

    answer(screen, PackageManager.PERMISSION_DENIED);

    assertEquals("Please do NOT deny Permissions", ShadowToast.getTextOfLatestToast());
    // Ten more denials, numbers 2 through 11. Each answer needs a pending request, so after each
    // denial the screen must ask again by itself while the button stays visible.
    for (int denials = 2; denials <= 11; denials++) {
      assertEquals(View.VISIBLE, screen.findViewById(R.id.requestPermissionButton).getVisibility());
      answer(screen, PackageManager.PERMISSION_DENIED);
    }

    // After the eleventh denial the button is gone and the reset instructions show.
    assertEquals(View.GONE, screen.findViewById(R.id.requestPermissionButton).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.resetInstructions).getVisibility());
    screen.findViewById(R.id.permissionsResetLauncher).performClick();
    // The reset button clears the app's user data.
    assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
  }
}
