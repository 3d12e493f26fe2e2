package xss.it.pdf.form;

import java.io.IOException;

/**
 * Obtains a timestamp from a time-stamp authority.
 */
@FunctionalInterface
public interface PdfTimestampAuthority {
    /**
     * Calls the timestamp authority and returns its encoded response.
     *
     * @param imprint the encoded request to send
     * @return the encoded timestamp response
     * @throws IOException if the timestamp authority cannot be reached
     */
    byte[] timestamp(byte[] imprint) throws IOException;
}
