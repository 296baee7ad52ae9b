package com.briridex.mediaanywhere;

import java.util.Locale;

public class TimeUtils {

    /**
     * Milliseconds as UPnP time "H:MM:SS" with two-digit fields, e.g. 75000 gives "00:01:15".
     * Fractions of a second are dropped.
     */
    public static String millisToLongDHMS(long duration) {
        long seconds = duration / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
