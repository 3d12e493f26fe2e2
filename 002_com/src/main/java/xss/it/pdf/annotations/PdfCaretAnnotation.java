/*
 * Caret markup annotation holding a symbol name; public setSymbol always throws, so only package
 * code changes it, through storeSymbol.
 */
package xss.it.pdf.annotations;

import com.daldevo.it.pdf.LicenseErrors;

/**
 * A caret annotation.
 */
public final class PdfCaretAnnotation extends PdfMarkupAnnotation {
    private String symbol = "None";

    public PdfCaretAnnotation() {
        super("Caret");
    }

    /**
     * The symbol name; {@code "None"} by default.
     */
    public String symbol() {
        return symbol;
    }

    public void setSymbol(String value) {
        throw LicenseErrors.licenseException("PdfCaretAnnotation.setSymbol");
    }

    /**
     * Stores the value as given, with no null check.
     */
    void storeSymbol(String value) {
        this.symbol = value;
    }
}
