package com.daldevo.it.pdf;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * Time values as scripts use them: milliseconds since 1970-01-01T00:00:00Z, held as a double. A
 * local time value is the same count shifted by the zone offset, so its UTC fields are the local
 * date and time.
 */
public final class NumberUtils {

    /** The largest magnitude a time value may have (100,000,000 days). */
    private static final double MAX_TIME = 8.64e15;

    private NumberUtils() {
    }

    /** Now, as a time value. */
    public static double currentTime() {
        return (double) System.currentTimeMillis();
    }

    /** Drops the fraction of a finite time value; out-of-range values become NaN. */
    public static double normalize(double time) {
        if (!Double.isFinite(time) || Math.abs(time) > MAX_TIME) {
            return Double.NaN;
        }
        return time < 0 ? Math.ceil(time) : Math.floor(time);
    }

    /** The local time value for a UTC time value, in the default zone. */
    public static double toLocalTime(double time) {
        if (!Double.isFinite(time)) {
            return time;
        }
        var offset = ZoneId.systemDefault().getRules().getOffset(Instant.ofEpochMilli((long) time));
        return time + offset.getTotalSeconds() * 1000.0;
    }

    /**
     * The UTC time value for a local date and time in the default zone; NaN when a field is out of
     * range (month 0 to 11, day 1 to the month's length, hour 0 to 23, minute and second 0 to 59).
     */
    public static double makeLocalTime(int year, int month, int day, int hour, int minute, int second) {
        try {
            var local = LocalDateTime.of(year, month + 1, day, hour, minute, second);
            return (double) local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (java.time.DateTimeException e) {
            return Double.NaN;
        }
    }

    private static LocalDateTime fields(double time) {
        return LocalDateTime.ofEpochSecond(Math.floorDiv((long) time, 1000L), 0, ZoneOffset.UTC);
    }

    public static int yearFromTime(double time) {
        return fields(time).getYear();
    }

    /** The month, 0 for January. */
    public static int monthFromTime(double time) {
        return fields(time).getMonthValue() - 1;
    }

    /** The day of the month, from 1. */
    public static int dayFromTime(double time) {
        return fields(time).getDayOfMonth();
    }

    public static int hourFromTime(double time) {
        return fields(time).getHour();
    }

    public static int minuteFromTime(double time) {
        return fields(time).getMinute();
    }

    public static int secondFromTime(double time) {
        return fields(time).getSecond();
    }

    /** The day of the week, 0 for Sunday. */
    public static int weekDayFromTime(double time) {
        return fields(time).getDayOfWeek().getValue() % 7;
    }
}
