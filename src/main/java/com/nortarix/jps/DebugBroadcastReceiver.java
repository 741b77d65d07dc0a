/*
 * Runs the debug action named by the incoming broadcast: logging an MD5 for each downloaded file,
 * clearing launcher state, wiping all launcher storage, or copying downloaded APKs to the shared
 * download folder. Both download loops take their list from DownloadService and skip any
 * DownloadJob that is not on disk. LauncherActivity registers it for the four INTENT_DEBUG_
 * actions.
 */
package com.nortarix.jps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.nortarix.jps.service.DownloadJob;
import com.nortarix.jps.service.DownloadService;
import com.nortarix.jps.state.AppState;
import com.nortarix.jps.util.JPSChecksum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class DebugBroadcastReceiver extends BroadcastReceiver {
  private static final String TAG = "JPS DebugBroadcastReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {

    Log.i(TAG, "Intent Action: " + intent.getAction());

    switch (intent.getAction()) {
      case Constants.INTENT_DEBUG_PRINT_MD5:
        printMD5();
        break;
      case Constants.INTENT_DEBUG_CLEAN_LAUNCHER:
        AppState.cleanLauncher();
        break;
      case Constants.INTENT_DEBUG_RESET_STORAGE:
        AppState.wipeEverythingFromLauncherIncludingPermissions();
        break;
      case Constants.INTENT_DEBUG_COPY_APK:
        copyAPKs();
        break;
      default:
        // Any other action is only logged at wtf level; nothing else happens.
        Log.wtf(TAG, "Unknown Intent: " + intent.getAction());
        break;
    }
  }

  private void printMD5() {
    Log.i(TAG, "Printing MD5 hash for all downloads");
    for (DownloadJob download : DownloadService.get().getAllDownloads()) {
      if (download.isOnDisk()) {
        // getLocalUri holds a URI string, so it is parsed and reduced to its path before hashing.
        Log.i(
            TAG,
            download.getLocalUri()
                + " MD5: "
                + JPSChecksum.MD5(Uri.parse(download.getLocalUri()).getPath()));
      }
    }
  }

  private void copyFiles(File original, File newFile) throws IOException {
    // Reads the whole file into memory, then writes it out; FileOutputStream replaces an existing
    // target, and try-with-resources closes the stream even when the write fails.
    byte[] originalBytes = Files.readAllBytes(original.toPath());
    Log.i(TAG, "Writing file: " + newFile.getAbsolutePath());
    try (FileOutputStream stream = new FileOutputStream(newFile)) {
      stream.write(originalBytes);
    }
  }

  private void copyAPKs() {
    try {
      for (DownloadJob download : DownloadService.get().getAllDownloads()) {
        if (!download.isOnDisk()) {
          continue;
        }
        String path = Uri.parse(download.getLocalUri()).getPath();
        File original = new File(path);
        // The copy keeps the source file name, so two downloads with the same name end up in one
        // file, and the later copy wins.
        File newFile = new File(Constants.SDCARD_DOWNLOAD + original.getName());
        Log.d(TAG, "original path: " + original.toPath().toString());
        Log.d(TAG, "newFile path: " + newFile.toPath().toString());
        copyFiles(original, newFile);
      }
    } catch (Exception e) {
      // One failure ends the loop, so downloads after the failing one are not copied.
      Log.wtf(TAG, e);
    }
  }
}
