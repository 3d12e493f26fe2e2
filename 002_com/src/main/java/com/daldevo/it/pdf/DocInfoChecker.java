/*
 * Each /Info text key is compared with its XMP counterpart, and each date key is compared after
 * parsing, with one violation per key that does not match. XMP properties are found by a linear
 * scan that matches namespace URI and local name. Dates from both sides are parsed into
 * seven-element long arrays holding year, month, day, hour, minute, second and an offset in
 * minutes. sameInstant compares two such arrays, turning them into seconds on a shared day count
 * when both carry an offset. A key that is absent from /Info (dictionaryString yields null) is
 * never checked, so an XMP-only value raises nothing.
 */
package com.daldevo.it.pdf;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks document information dictionary ({@code 6.7.3}) equivalence with the XMP metadata: text
 * keys ({@code Title}, {@code Subject}, {@code Keywords}, {@code Creator} and {@code Producer}) compare literally,
 * date values compare as instants of time, and {@code Author} needs a single matching {@code dc:creator} item.
 */
final class DocInfoChecker {
    /**
     * @param info        the document information dictionary, possibly {@code null}
     * @param properties  the XMP properties of the current metadata packet
     * @param reporter    the sink notified of every violation found
     */
    static void checkDocumentInfo(PdfDictionary info, List<XmpValidator.XmpProperty> properties,
            ComplianceChecker.ViolationSink reporter) {
        // With no /Info dictionary there is nothing to compare, so nothing is reported.
        if (info == null) {
            return;
        }
        // dc:title and dc:description go through firstValueOf, which prefers the x-default
        // alternative; the other three keys are read as plain text values.
        checkTextEntry(info, "Title", firstValueOf(findXmpEntry(properties,
                "http://purl.org/dc/elements/1.1/", "title")), "dc:title", reporter);
        checkTextEntry(info, "Subject", firstValueOf(findXmpEntry(properties,
                "http://purl.org/dc/elements/1.1/", "description")), "dc:description", reporter);
        checkTextEntry(info, "Keywords", XmpValidator.textValue(findXmpEntry(properties,
                "http://ns.adobe.com/pdf/1.3/", "Keywords")), "pdf:Keywords", reporter);
        checkTextEntry(info, "Creator", XmpValidator.textValue(findXmpEntry(properties,
                "http://ns.adobe.com/xap/1.0/", "CreatorTool")), "xmp:CreatorTool", reporter);
        checkTextEntry(info, "Producer", XmpValidator.textValue(findXmpEntry(properties,
                "http://ns.adobe.com/pdf/1.3/", "Producer")), "pdf:Producer", reporter);

        // The /Info Author value needs a dc:creator array holding exactly that single entry.
        String authorValue = XmpValidator.dictionaryString(info, "Author");
        // Without an /Info Author no dc:creator check runs, even when dc:creator exists.
        if (authorValue != null) {
            XmpValidator.XmpValue creatorValue = findXmpEntry(properties,
                    "http://purl.org/dc/elements/1.1/", "creator");
            // The match needs an ArrayValue with exactly one item whose text equals the Author.
            // Two creators fail even if the first one matches, and a missing dc:creator (null)
            // fails the instanceof test.
            boolean match = (creatorValue instanceof XmpValidator.ArrayValue arrayValue)
                    && (arrayValue.items().size() == 1)
                    && authorValue.equals(XmpValidator.textValue(arrayValue.items().get(0)));
            if (!match) {
                reporter.violation("6.7.3 Document information dictionary",
                        "/Info Author has no single equivalent dc:creator entry");
            }
        }

        checkDateEntry(info, "CreationDate", XmpValidator.textValue(findXmpEntry(properties,
                "http://ns.adobe.com/xap/1.0/", "CreateDate")), "xmp:CreateDate", reporter);
        checkDateEntry(info, "ModDate", XmpValidator.textValue(findXmpEntry(properties,
                "http://ns.adobe.com/xap/1.0/", "ModifyDate")), "xmp:ModifyDate", reporter);
    }

    /**
     * The comparison is exact String equality with no trimming. A present /Info key whose XMP
     * value is null always reports a violation.
     */
    private static void checkTextEntry(PdfDictionary info, String key, String xmpValue, String xmpName,
            ComplianceChecker.ViolationSink reporter) {
        String infoValue = XmpValidator.dictionaryString(info, key);
        if (infoValue != null && !infoValue.equals(xmpValue)) {
            reporter.violation("6.7.3 Document information dictionary",
                    "/Info " + key + " has no equivalent " + xmpName);
        }
    }

    private static void checkDateEntry(PdfDictionary info, String key, String xmpValue, String xmpName,
            ComplianceChecker.ViolationSink reporter) {
        String infoValue = XmpValidator.dictionaryString(info, key);
        if (infoValue == null) {
            return;
        }
        long[] infoDate = parsePdfDate(infoValue);
        // A date that does not parse, or a missing XMP value, counts as a mismatch and is
        // reported.
        long[] xmpDate = (xmpValue == null) ? null : parseXmpDate(xmpValue);
        if (infoDate == null || xmpDate == null || !sameInstant(infoDate, xmpDate)) {
            reporter.violation("6.7.3 Document information dictionary",
                    "/Info " + key + " has no equivalent " + xmpName);
        }
    }

    /**
     * The first property with the same namespace and name wins, and null is returned when none
     * matches.
     */
    private static XmpValidator.XmpValue findXmpEntry(List<XmpValidator.XmpProperty> properties,
            String namespace, String name) {
        for (XmpValidator.XmpProperty property : properties) {
            if (namespace.equals(property.namespace()) && name.equals(property.name())) {
                return property.value();
            }
        }
        return null;
    }

    /**
     * An array without an x-default TextValue yields text only when it has a single item; a longer
     * array yields null, which then fails the text comparison.
     */
    private static String firstValueOf(XmpValidator.XmpValue container) {
        if (!(container instanceof XmpValidator.ArrayValue array) || array.items().isEmpty()) {
            return null;
        }
        for (XmpValidator.XmpValue item : array.items()) {
            if (item instanceof XmpValidator.TextValue text && "x-default".equals(text.lang())) {
                return text.text();
            }
        }
        return (array.items().size() == 1) ? XmpValidator.textValue(array.items().get(0)) : null;
    }

    /**
     * The D: prefix and the apostrophes are optional. The year is required, and month through
     * second are optional two-digit groups filled from left to right. Group 7 is Z, + or -,
     * followed by optional hour and minute groups; for example +05'30' becomes an offset of
     * 5*60+30 = 330 minutes.
     */
    private static final Pattern PDF_DATE_PATTERN = Pattern.compile(
            "(?:D:)?(\\d{4})(\\d{2})?(\\d{2})?(\\d{2})?(\\d{2})?(\\d{2})?"
                    + "(?:([Z+-])(?:(\\d{2})'?(?:(\\d{2})'?)?)?)?");

    /**
     * A time needs hours and minutes, while seconds are optional and fractional seconds are
     * matched but dropped. A zone, either Z (group 7) or a sign (group 8) with HH:MM, may appear
     * only after a time.
     */
    private static final Pattern XMP_DATE_PATTERN = Pattern.compile(
            "(\\d{4})(?:-(\\d{2})(?:-(\\d{2})(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.\\d+)?)?"
                    + "(?:(Z)|([+-])(\\d{2}):(\\d{2}))?)?)?)?");

    /** @return {year, month, day, hour, minute, second, offset-minutes-or-Long.MIN_VALUE} or null */
    private static long[] parsePdfDate(String text) {
        // matches() must cover the whole trimmed string, so any trailing text makes the result
        // null.
        Matcher matcher = PDF_DATE_PATTERN.matcher(text.trim());
        if (!matcher.matches()) {
            return null;
        }
        // Long.MIN_VALUE marks a date with no offset, and sameInstant then compares field by
        // field. Z gives 0, and -08'00' gives -1 * (8*60+0) = -480.
        long offset = Long.MIN_VALUE;
        if (matcher.group(7) != null) {
            offset = matcher.group(7).equals("Z")
                    ? 0
                    : ((matcher.group(7).equals("-") ? -1 : 1)
                       * ((parseLongOr(matcher.group(8), 0) * 60) + parseLongOr(matcher.group(9), 0)));
        }
        // A missing month or day defaults to 1 and missing time fields default to 0, so a
        // year-only PDF date and a year-only XMP date produce equal arrays.
        return new long[] {parseLongOr(matcher.group(1), 0), parseLongOr(matcher.group(2), 1),
                parseLongOr(matcher.group(3), 1), parseLongOr(matcher.group(4), 0),
                parseLongOr(matcher.group(5), 0), parseLongOr(matcher.group(6), 0), offset};
    }

    /** @return {year, month, day, hour, minute, second, offset-minutes-or-Long.MIN_VALUE} or null */
    private static long[] parseXmpDate(String text) {
        Matcher matcher = XMP_DATE_PATTERN.matcher(text.trim());
        if (!matcher.matches()) {
            return null;
        }
        long offset = Long.MIN_VALUE;
        if (matcher.group(7) != null) {
            offset = 0;
        }
        else if (matcher.group(8) != null) {
            offset = (matcher.group(8).equals("-") ? -1 : 1)
                    * ((parseLongOr(matcher.group(9), 0) * 60) + parseLongOr(matcher.group(10), 0));
        }
        return new long[] {parseLongOr(matcher.group(1), 0), parseLongOr(matcher.group(2), 1),
                parseLongOr(matcher.group(3), 1), parseLongOr(matcher.group(4), 0),
                parseLongOr(matcher.group(5), 0), parseLongOr(matcher.group(6), 0), offset};
    }

    /**
     * Java's \d matches only ASCII digits, so each group is a short run of 0-9 that Long.parseLong
     * accepts.
     */
    private static long parseLongOr(String group, long fallback) {
        return (group == null) ? fallback : Long.parseLong(group);
    }

    /** Compares two parsed dates as instants of time when both carry an offset, field by field otherwise. */
    private static boolean sameInstant(long[] left, long[] right) {
        // If either side lacks an offset, the offset is ignored and the six calendar fields must
        // all be equal.
        if ((left[6] == Long.MIN_VALUE) || (right[6] == Long.MIN_VALUE)) {
            for (int index = 0; index < 6; index++) {
                if (left[index] != right[index]) {
                    return false;
                }
            }
            return true;
        }
        // Example: 10:00 at +02:00 gives 600-120 = 480 minutes, and 08:00Z gives 480 minutes, so
        // on the same day the two are equal.
        long leftSeconds = instantMinutes(left) * 60 + left[5];
        long rightSeconds = instantMinutes(right) * 60 + right[5];
        return leftSeconds == rightSeconds;
    }

    /** Minutes since a fixed epoch for fields normalized against a UTC offset. */
    private static long instantMinutes(long[] parts) {
        // The year is counted from March, so January and February belong to the previous year and
        // February's variable length falls at the year's end.
        long year = parts[0] - ((parts[1] <= 2) ? 1 : 0);
        long era = Math.floorDiv(year, 400);
        long yearOfEra = year - (era * 400);
        // (month+9)%12 makes March 0 and January 10. For January the month start is (153*10+2)/5 =
        // 306 days into the March-based year.
        long dayOfYear = ((153 * ((parts[1] + 9) % 12) + 2) / 5) + parts[2] - 1;
        long dayOfEra = (yearOfEra * 365) + (yearOfEra / 4) - (yearOfEra / 100) + dayOfYear;
        // A 400-year era always holds 146097 days, so floorDiv keeps the count right for negative
        // years.
        long days = (era * 146097) + dayOfEra;
        // Subtracting the offset turns local time into UTC; for example 10:00 at +120 gives
        // 600-120 = 480 minutes into the day.
        return (days * 1440) + (parts[3] * 60) + parts[4] - parts[6];
    }

}
