// Stand-in (not the product): DownloadManager under Robolectric, doing the system's part.
package stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's DownloadManager under Robolectric (registered for every test in
 * robolectric.properties), doing the system's part: enqueue numbers rows from 1 and fetches the
 * request's URL over HTTP into the request's destination file (numbered when the name is taken); the row then is successful (or
 * failed, with the HTTP code as reason) and DownloadManager.ACTION_DOWNLOAD_COMPLETE with
 * EXTRA_DOWNLOAD_ID is sent to the app. The real getUriForDownloadedFile reads its rows through
 * query.
 */
@Implements(DownloadManager.class)
public class DownloadManagerStandIn {
  private static final String[] COLUMNS = {
    DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION,
    DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_STATUS,
    DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP
  };
  private static final ExecutorService FETCHER = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "DownloadManagerStandIn");
    thread.setDaemon(true);
    return thread;
  });
  private static final Map<Long, Row> rows = new TreeMap<>();
  private static final List<Cursor> cursors = new ArrayList<>();
  private static long nextId = 1;
  private static int generation = 0;

  private static class Row {
    final long id;
    final String uri;
    final File destination;
    final String title;
    final String description;
    String localUri;
    /**
     * Rows stay pending until the fetch has finished, with no bytes counted. They never show
     * STATUS_RUNNING or partial progress in this stub, unlike DownloadManager.
     */
    int status = DownloadManager.STATUS_PENDING;
    int reason;
    long total = -1;
    long soFar;
    long lastModified = System.currentTimeMillis();

    Row(long id, String uri, File destination, String title, String description) {
      this.id = id;
      this.uri = uri;
      this.destination = destination;
      this.title = title;
      this.description = description;
    }
  }

  @Resetter
  public static synchronized void reset() {
    rows.clear();
    cursors.clear();
    nextId = 1;
    generation++;
  }

  @Implementation
  protected long enqueue(DownloadManager.Request request) {
    Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
    Object title = ReflectionHelpers.getField(request, "mTitle");
    Object description = ReflectionHelpers.getField(request, "mDescription");
    Row row;
    int startedIn;
    synchronized (DownloadManagerStandIn.class) {
      row = new Row(nextId++, ReflectionHelpers.<Uri>getField(request, "mUri").toString(),
          unique(new File(destination.getPath())), String.valueOf(title), String.valueOf(description));
      rows.put(row.id, row);
      startedIn = generation;
    }
    FETCHER.execute(() -> fetch(row, startedIn));
    return row.id;
  }

  /** As the system does, a taken destination name gets a number: jolt.apk, jolt-1.apk, ... */
  private static File unique(File destination) {
    String name = destination.getName();
    int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
    File candidate = destination;
    for (int n = 1; candidate.exists() || isTaken(candidate); n++) {
      candidate = new File(destination.getParentFile(), name.substring(0, dot) + "-" + n + name.substring(dot));
    }
    return candidate;
  }

  private static boolean isTaken(File file) {
    return rows.values().stream().anyMatch(row -> row.destination.equals(file));
  }

  private static void fetch(Row row, int startedIn) {
    int status = DownloadManager.STATUS_SUCCESSFUL;
    int reason = 0;
    long size = -1;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(row.uri).openConnection();
      int code = connection.getResponseCode();
      if (code == HttpURLConnection.HTTP_OK) {
        row.destination.getParentFile().mkdirs();
        try (InputStream body = connection.getInputStream()) {
          size = Files.copy(body, row.destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      } else {
        status = DownloadManager.STATUS_FAILED;
        reason = code;
      }
      connection.disconnect();
    } catch (IOException e) {
      status = DownloadManager.STATUS_FAILED;
      reason = DownloadManager.ERROR_UNKNOWN;
    }
    synchronized (DownloadManagerStandIn.class) {
      if (startedIn != generation || !rows.containsKey(row.id)) {
        return;
      }
      row.status = status;
      row.reason = reason;
      row.total = size;
      row.soFar = Math.max(size, 0);
      row.localUri = status == DownloadManager.STATUS_SUCCESSFUL ? Uri.fromFile(row.destination).toString() : null;
      row.lastModified = System.currentTimeMillis();
    }
    Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName())
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, row.id);
    new Handler(Looper.getMainLooper()).post(() -> {
      if (startedIn == generation) {
        RuntimeEnvironment.getApplication().sendBroadcast(complete);
      }
    });
  }

  @Implementation
  protected int remove(long... ids) {
    int removed = 0;
    synchronized (DownloadManagerStandIn.class) {
      for (long id : ids) {
        Row row = rows.remove(id);
        if (row != null) {
          row.destination.delete();
          removed++;
        }
      }
    }
    return removed;
  }

  @Implementation
  protected Cursor query(DownloadManager.Query query) {
    // Only the query's id filter is applied. A status filter from setFilterByStatus is ignored in
    // this stub, whereas DownloadManager returns only rows in the chosen states.
    long[] ids = ReflectionHelpers.getField(query, "mIds");
    MatrixCursor cursor = new MatrixCursor(COLUMNS);
    synchronized (DownloadManagerStandIn.class) {
      cursors.add(cursor);
      // Rows come back in ascending id order. A DownloadManager query sorts by last-modified time,
      // newest first, unless told otherwise.
      for (Row row : rows.values()) {
        if (ids == null || Arrays.stream(ids).anyMatch(id -> id == row.id)) {
          cursor.addRow(new Object[] {row.id, row.title, row.description, row.uri, row.localUri,
              row.status, row.reason, row.total, row.soFar, row.lastModified});
        }
      }
    }
    return cursor;
  }

  /** How many of the cursors that query handed out are still open. */
  public static synchronized long openCursors() {
    return cursors.stream().filter(cursor -> !cursor.isClosed()).count();
  }
}
