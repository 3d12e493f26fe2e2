package com.daldevo.it.pdf;

/**
 * Converts PDF text into the forms other systems require.
 */
public final class PdfTextUtil
{
    /**
     * Converts a pdf date string to an ISO 8601 date-time string.
     * <p>
     * The string is parsed by hand from the optional leading {@code D:} and as many components as it
     * contains; when a time is present, a following offset is kept, {@code Z} included.
     *
     * @param pdfDate a pdf date, for example {@code D:20230115093500+05'30'}, or {@code null}
     * @return an ISO 8601 date string, or {@code null} when the date cannot be parsed
     */
    public static String toIsoDate(String pdfDate)
    {
        if (pdfDate == null)
        {
            return null;
        }

        // The D: prefix is optional.
        String s = pdfDate.startsWith("D:") ? pdfDate.substring(2) : pdfDate;

        int digits = 0;
        // The count stops at 14, so a fifteenth digit is taken as the start of the zone; it then
        // fails the sign test and the zone is dropped.
        while (digits < s.length() && digits < 14 && Character.isDigit(s.charAt(digits)))
        {
            digits++;
        }
        // A year alone is valid; an odd number of digits is not, every field is two of them.
        if (digits < 4 || digits % 2 != 0)
        {
            // "D:2023" passes; "D:202" and "D:2023011" (7 digits) both give null.
            return null;
        }

        StringBuilder iso = new StringBuilder(25);
        iso.append(s, 0, 4);                                          // YYYY
        if (digits >= 6)
        {
            iso.append('-').append(s, 4, 6);                          // MM
        }
        if (digits >= 8)
        {
            iso.append('-').append(s, 6, 8);                          // DD
        }
        // Without hours no offset is read; "D:20230115+05" becomes "2023-01-15".
        if (digits < 10)
        {
            return iso.toString();
        }
        // "D:2023011509" becomes "2023-01-15T09:00"; missing minutes become 00 and missing seconds
        // are left out.
        iso.append('T').append(s, 8, 10).append(':')                  // HH
                .append(digits >= 12 ? s.substring(10, 12) : "00");   // mm
        if (digits >= 14)
        {
            iso.append(':').append(s, 12, 14);                        // SS
        }

        String zone = s.substring(digits);
        if (zone.isEmpty())
        {
            return iso.toString();
        }
        char z = zone.charAt(0);

        if (z == 'Z')
        {
            return iso.append('Z').toString();
        }
        if (z != '+' && z != '-')
        {
            // Any other character after the digits is ignored and the local time is returned
            // without an offset.
            return iso.toString();
        }

        // +HH'mm' - the offset is dropped unless its hours are present.
        String offs = zone.substring(1).replace("'", "");
        // Quotes have already been removed, so "05'30'" is now "0530" and "05" stays "05".
        if (offs.length() < 2 || !Character.isDigit(offs.charAt(0)) || !Character.isDigit(offs.charAt(1)))
        {
            return iso.toString();
        }

        String offHH = offs.substring(0, 2);
        String offMM = (offs.length() >= 4 && Character.isDigit(offs.charAt(2)) && Character.isDigit(offs.charAt(3)))
                ? offs.substring(2, 4) : "00";

        // "D:20230115093500+05'30'" gives "2023-01-15T09:35:00+05:30"; "+05" alone gives "+05:00".
        iso.append(z).append(offHH).append(':').append(offMM);
        return iso.toString();
    }

    /**
     * Escapes text for XML character data: {@code & < >} as entities, and the control characters
     * XML 1.0 prohibits removed.
     *
     * @param s the text, or {@code null}
     * @return the escaped text; empty for {@code null} input
     */
    public static String escapeXml(String s)
    {
        if (s == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Quote characters pass through unchanged; only &, < and > become entities.
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                default:
                    // C0 control characters other than TAB, LF and CR are illegal in XML 1.0
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
                    {
                        break;
                    }
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }
}
