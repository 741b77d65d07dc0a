/*
 * Checks what process start leaves in place: the application context held by
 * ApplicationContextHolder, the jps_channel notification channel and the launcher's installed
 * version 4.4.1.
 */
package com.nortarix.jps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;

import com.nortarix.jps.init.ApplicationContextHolder;
import com.nortarix.jps.state.AppState;

import org.junit.Test;

public class StartTest extends JpsTestBase {
  @Test
  public void processStartInitializesTheLauncher() {
    assertSame(app, ApplicationContextHolder.get());
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("jps_channel"));
    assertEquals("4.4.1", AppState.launcher().getInstalledAppInfo().getVersionName());
  }
}
