package com.daldevo.it.pdf;

/**
 * A PDF string object (type 3), read from either a literal {@code (Hello)} or a hex
 * {@code <48656C6C6F>} form.
 *
 * <p>The stored bytes are the decoded content; the {@code hexEncoded} flag records that
 * the object was built from the hex form.
 */
public final class PdfHexString extends PdfObject {

    // ── State ──────────────────────────────────────────────────────

    private PdfKey value;       // decoded string content (content bytes)
    private boolean hexEncoded; // true if built from the <hex> form

    // ── Construction ───────────────────────────────────────────────

    public PdfHexString() {
        // Default content is empty and not hex-encoded.
        this.value = PdfKey.EMPTY;
    }

    public PdfHexString(PdfKey value) {
        this.value = value;
    }

    /** Content converted from a {@link StringView} via {@link FilterChain#toKey}. */
    public PdfHexString(StringView hexDigits) {
        this.value = FilterChain.toKey(hexDigits);
    }

    /** Content from bytes; the flag argument records whether the string came from the hex form. */
    public PdfHexString(byte[] value, boolean hexEncoded) {
        this.value = PdfKey.of(value);
        this.hexEncoded = hexEncoded;
    }

    public boolean isHexEncoded() { return hexEncoded; }

    // ── PdfObject ──────────────────────────────────────────────────

    @Override
    public int getType() {
        // Type code 3 is the string type named in the class comment.
        return 3;
    }

    @Override
    public PdfObject copy() {
        PdfHexString copy = new PdfHexString(this.value);
        // The flag is copied by hand because the single-argument constructor leaves it false. The
        // new object is given the same content key.
        copy.hexEncoded = this.hexEncoded;
        return copy;
    }

    @Override
    public PdfKey getBytes() {
        return value;
    }

    @Override
    public Chars getRange() {
        return FilterChain.toByteString(value.asSpan());
    }

    @Override
    public void setBytes(PdfKey value) {
        this.value = value;
    }

    @Override
    public PdfHexString asHexString() {
        return this;
    }

    @Override
    public boolean writeTo(Sized out) {
        // The hex flag selects which name conversion is applied to the content before the result's
        // view is written.
        PdfName rawName = value.view();
        return out.write((isHexEncoded()
                ? FilterChain.fromHexName(rawName)
                : FilterChain.fromName(rawName)).view());
    }
}
