package com.garvodor.kidungwahyukolosebomp3;

import java.util.Locale;

final class TimeUtils {

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on. For example 65000 gives "1:05".
     */
    static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
