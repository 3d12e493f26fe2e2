package com.daldevo.it.pdf;

/**
 * A PDF boolean object (type 1), written as {@code true} or {@code false}.
 */
public final class PdfBoolean extends PdfObject {
    private static final PdfKey TRUE_TEXT = PdfKey.of("true");
    private static final PdfKey FALSE_TEXT = PdfKey.of("false");

    private boolean value;

    public PdfBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public int getType() { return 1; }

    @Override
    public PdfObject copy() { return new PdfBoolean(value); }

    /** 1 for true and 0 for false, which is what PdfDictionary.getBoolean tests. */
    @Override
    public int getInt() { return value ? 1 : 0; }

    @Override
    public PdfKey getBytes() { return value ? TRUE_TEXT : FALSE_TEXT; }

    /** Only the exact text {@code true} gives true. */
    @Override
    public void setBytes(PdfKey bytes) { value = TRUE_TEXT.equals(bytes); }

    @Override
    public PdfBoolean asBoolean() { return this; }

    @Override
    public boolean writeTo(Sized out) {
        // Like numbers and null, the value is preceded by a separating space.
        return out.write(PdfName.ofAscii(value ? " true" : " false"));
    }
}
