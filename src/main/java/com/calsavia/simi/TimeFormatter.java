/*
 * Formats playback times for display as minutes and zero-padded seconds.
 */
package com.calsavia.simi;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss; negative times read 0:00. */
    static String format(int ms) {
        // For example, 125999 ms gives 125 s and reads 2:05. Minutes are never wrapped into hours,
        // so 3600000 reads 60:00.
        int seconds = Math.max(ms, 0) / 1000;
        int s = seconds % 60;
        return seconds / 60 + (s < 10 ? ":0" : ":") + s;
    }
}
