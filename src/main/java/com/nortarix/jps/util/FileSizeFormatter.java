/*
 * Turns a byte count into a short label using the largest 1024-based unit it reaches, printed with
 * three decimals.
 */
package com.nortarix.jps.util;

public class FileSizeFormatter {
    private static final long B_TO_KB = 1024;
    private static final long B_TO_MB = B_TO_KB * 1024;
    private static final long B_TO_GB = B_TO_MB * 1024;


    public static String toHumanReadableSize(long fileSizeInBytes) {
        // Thresholds are tested largest first. For example, 1536 fails the GB and MB tests and
        // passes 1024, giving 1536/1024 = 1.5, printed as "1.500 KB". Values below 1024, including
        // negative ones, print as whole bytes.
        if (fileSizeInBytes >= B_TO_GB) {
            return formatBytes(fileSizeInBytes, B_TO_GB, "GB");
        } else if (fileSizeInBytes >= B_TO_MB) {
            return formatBytes(fileSizeInBytes, B_TO_MB, "MB");
        } else if (fileSizeInBytes >= B_TO_KB) {
            return formatBytes(fileSizeInBytes, B_TO_KB, "KB");
        } else {
            return fileSizeInBytes + " B";
        }
    }

    private static String formatBytes(long fileSizeInBytes, double byteCount, String label) {
        // byteCount is a double, so the division keeps its fraction. String.format uses the
        // default locale, so the decimal separator may be a comma.
        return String.format("%.3f " + label, fileSizeInBytes / byteCount);
    }
}
