/*
 * Runs AppStartup's launcher setup when the platform creates the application, after the base
 * onCreate has run.
 */
package com.nortarix.jps;

import android.app.Application;

import com.nortarix.jps.init.AppStartup;

public class JpsApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    AppStartup.initializeLauncher(this);
  }
}
