/*
 * Formats a duration: 59999 ms gives "0:59", 3723000 ms gives "1:02:03", negatives clamp to
 * "0:00"; Locale.US keeps ASCII digits.
 */
package com.priteren.titanicringtonesoffline;

import java.util.Locale;

/** Formats milliseconds as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
