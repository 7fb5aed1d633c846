package org.bradetia.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;

/**
 * A point in time, with the ANSI form <code>YYYY-MM-DD HH:MM:SS.mmm</code> (local time zone).
 */
public class TimeStamp extends Date {

    private static final long serialVersionUID = 1L;

    /** The ANSI form; the time, seconds and milliseconds may be left out when parsing. */
    private static final DateTimeFormatter ANSI = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd[ HH:mm[:ss[.SSS]]]")
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .toFormatter();

    /** The current time. */
    public TimeStamp() {
        super();
    }

    /** A time in milliseconds since the epoch. */
    public TimeStamp(long millis) {
        super(millis);
    }

    /**
     * Parses the ANSI (or ISO, with <code>T</code> between date and time) form.
     *
     * @param ansi the time string; null or empty gives the current time
     * @throws IllegalArgumentException the string is not in that form
     */
    public TimeStamp(String ansi) {
        super(toMillis(ansi));
    }

    /** A copy of another time stamp. */
    public TimeStamp(TimeStamp other) {
        super(other.getTime());
    }

    private static long toMillis(String ansi) {
        if (ansi == null || ansi.trim().isEmpty()) {
            return System.currentTimeMillis();
        }
        try {
            LocalDateTime time = LocalDateTime.parse(ansi.trim().replace('T', ' '), ANSI);
            return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("not an ANSI time stamp: " + ansi, e);
        }
    }

    /** The version label of this time: its ANSI form. */
    public String getVersionString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(this);
    }
}
