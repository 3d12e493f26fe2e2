/*
 * Turns a PDF date string into a ZonedDateTime in the system default zone, or null for anything
 * unusable. One regex must match the whole stripped string: an optional D and colon, a required
 * four-digit year, then optional two-digit fields. Missing month and day become 1 and missing time
 * fields become 0. A + or - sign builds an offset from the hour and minute groups, Z or z means
 * UTC, and no sign keeps the wall time in the default zone.
 */
package com.daldevo.it.juxviewer.pdf;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for the PDF date string format ({@code D:YYYYMMDDHHmmSSOHH'mm'}).
 * Tolerant toward producers: anything after the year is optional, and a date
 * without an offset is read in the system default zone.
 */
public final class PdfDates {

    /**
     * Groups: 1 year; 2 to 6 month, day, hour, minute, second; 7 offset sign; 8 and 9 offset hours
     * and minutes. The apostrophes are optional.
     */
    private static final Pattern DATE = Pattern.compile(
            "D?:?(\\d{4})(\\d{2})?(\\d{2})?(\\d{2})?(\\d{2})?(\\d{2})?([Zz+\\-])?(\\d{2})?'?(\\d{2})?'?");

    private PdfDates() {
    }

    /**
     * Parse {@code pdf} into the system default zone. {@code null} for
     * {@code null}, blank or malformed input.
     */
    public static ZonedDateTime parse(String pdf) {
        if (pdf == null || pdf.isBlank()) {
            return null;
        }
        Matcher m = DATE.matcher(pdf.strip());
        if (!m.matches()) {
            return null;
        }
        try {
            // LocalDateTime.of throws DateTimeException for out-of-range fields such as month 13
            // or hour 25, which the catch below turns into null.
            LocalDateTime when = LocalDateTime.of(
                    Integer.parseInt(m.group(1)),
                    part(m.group(2), 1),
                    part(m.group(3), 1),
                    part(m.group(4), 0),
                    part(m.group(5), 0),
                    part(m.group(6), 0));
            String od = m.group(7);
            if (od == null) {
                return when.atZone(ZoneId.systemDefault());
            }
            ZoneOffset offset = ZoneOffset.UTC;
            if ("+".equals(od) || "-".equals(od)) {
                int hh = part(m.group(8), 0);
                int mm = part(m.group(9), 0);
                // With a minus sign both parts are negated, e.g. -05'30 gives ofHoursMinutes(-5,
                // -30), since ofHoursMinutes requires both parts to share a sign.
                offset = "-".equals(od)
                        ? ZoneOffset.ofHoursMinutes(-hh, -mm)
                        : ZoneOffset.ofHoursMinutes(hh, mm);
            }
            // Converted to the same instant in the default zone, so the wall time can differ from
            // the one in the string.
            return when.atOffset(offset).atZoneSameInstant(ZoneId.systemDefault());
        } catch (RuntimeException damaged) {
            return null; // impossible calendar or offset fields
        }
    }

    private static int part(String field, int missing) {
        // parseInt cannot fail on a present group, because the regex admits only digits there.
        return field == null ? missing : Integer.parseInt(field);
    }
}
