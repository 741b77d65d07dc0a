/*
 * Computes the MD5 of a file as a 32-digit lowercase hex string, either from a path or from a
 * DownloadJob's local Uri. Failures are not thrown: callers get "Not Available" when there is no
 * file to read, or "Error: " plus the exception message when reading or hashing fails.
 */
package com.nortarix.jps.util;

import android.net.Uri;
import android.util.Log;

import com.nortarix.jps.service.DownloadJob;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JPSChecksum {

    public static final String TAG = "JPS Checksum";

    public static String MD5(DownloadJob downloadJob) {
        String result = "Not Available";
        if (downloadJob.isOnDisk()) {
            // Only jobs where isOnDisk is true reach this line. The local Uri string is reduced to
            // its path component with Uri.getPath before hashing.
            String path = Uri.parse(downloadJob.getLocalUri()).getPath();
            result = MD5(path);
        }
        return result;
    }

    public static String MD5(String path) {
        String result = "Not Available";
        if (null != path && !path.isEmpty()) {
            try (InputStream inputStream = Files.newInputStream(Paths.get(path))) {
                byte[] buffer = new byte[1024];
                MessageDigest complete = MessageDigest.getInstance("MD5");

                int numRead;
                do {
                    // read may return fewer than 1024 bytes, so only numRead bytes are hashed, and
                    // -1 ends the loop after the last chunk.
                    numRead = inputStream.read(buffer);
                    if (numRead > 0) {
                        complete.update(buffer, 0, numRead);
                    }
                } while (numRead != -1);

                // Signum 1 keeps the value positive; leading zeros are padded to all 32 digits.
                result = String.format("%032x", new BigInteger(1, complete.digest()));
            } catch (IOException | NoSuchAlgorithmException ex) {
                Log.e(TAG, "Unable checksum: " + path);
                Log.wtf(TAG, ex);
                result = "Error: " + ex.getMessage();
            }
        }
        return result;
    }
}
