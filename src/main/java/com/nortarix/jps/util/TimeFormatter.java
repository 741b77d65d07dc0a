/*
 * Produces display text for epoch-millisecond timestamps and for repeating periods given in
 * milliseconds.
 */
package com.nortarix.jps.util;

import com.nortarix.jps.Constants;

import java.time.Instant;
import java.util.Arrays;
import java.util.stream.Collectors;

public class TimeFormatter {
    public static String toIsoTimestampInDeviceTimeZone(long timestamp) {
        // An Instant carries no time zone, so DATE_TIME_FORMATTER must supply one or formatting
        // date fields fails.
        return Constants.DATE_TIME_FORMATTER.format(Instant.ofEpochMilli(timestamp));
    }

    public static String toRecurringTiming(long periodMs) {
        return toRecurringTiming(periodMs, 0);
    }

    public static String toRecurringTiming(long periodMs, long delayMs) {
        // The NEVER sentinel is checked before any arithmetic. A delay of 0 leaves off the
        // initial-delay suffix.
        if (periodMs == Constants.NEVER) {
            return "Never";
        } else {
            String result = "Every " + toDuration(periodMs);
            if (delayMs == 0) {
                return result;
            } else {
                return result + " (initial delay: " + toDuration(delayMs) + ")";
            }
        }
    }

    public static String toDuration(long time) {
        // For example, 3723000 ms gives 1h, then 123000/60000 = 2m, then 3000/1000 = 3s, producing
        // "1h 2m 3s", while 3600000 gives just "1h". Hours are not folded into days, leftover
        // milliseconds are dropped, and anything under one second yields an empty string.
        long hours = time / 3600000L;
        long minutes = (time % 3600000L) / 60000L;
        long seconds = (time % 60000L) / 1000L;

        // zero-valued parts are left out
        return Arrays.asList(hours + "h", minutes + "m", seconds + "s")
                .stream()
                .filter(t -> !t.startsWith("0"))
                .collect(Collectors.joining(" "));
    }
}
