package com.daldevo.it.pdf;

import xss.it.pdf.exceptions.PdfLicenseException;

/**
 * Builds the exception for operations that need the licensed edition.
 */
public final class LicenseErrors {

    /**
     * Returns the exception without throwing it; callers throw it. The message starts with the
     * operation's name.
     */
    public static PdfLicenseException licenseException(String operation) {
        return new PdfLicenseException(operation
                + " needs the licensed edition of jux-pdf. This unlicensed jar views, extracts and"
                + " searches text, reads annotations, fills forms, merges documents and removes pages,"
                + " and nothing that edits content is in it. A licence is a dependency change, not a"
                + " code change: contact@vendor.example.");
    }

    /** The form fields' name for {@link #licenseException}. */
    public static PdfLicenseException throwLicenseError(String operation) {
        return licenseException(operation);
    }

    /** The text objects' name for {@link #licenseException}. */
    public static PdfLicenseException unlicensed(String operation) {
        return licenseException(operation);
    }
}
