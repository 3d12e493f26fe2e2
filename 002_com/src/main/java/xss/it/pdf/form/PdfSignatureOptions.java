package xss.it.pdf.form;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * How a document is signed.
 */
public final class PdfSignatureOptions {
    /** A digest algorithm for summarising the document. */
    public enum Digest {
        SHA256,
        SHA384,
        SHA512
    }

    /**
     * Unset strings stay null. Only fieldName turns an empty string into null.
     */
    private String fieldName;
    private String signerName;
    private String reason;
    private String location;
    private String contactInfo;
    /**
     * digest and profile are never null, because their setters map null back to these defaults.
     */
    private Digest digest = Digest.SHA256;
    private PdfSignatureProfile profile = PdfSignatureProfile.PKCS7_DETACHED;
    private PdfTimestampAuthority timestampAuthority;
    /**
     * -1 together with a null visibleRect means no visible signature has been set. visibleOn sets
     * both at once.
     */
    private int visiblePage = -1;
    private float[] visibleRect;
    private String[] visibleText;
    /**
     * Stays 0 until reservedBytes(int) sets a count. Negative counts are refused.
     */
    private int reservedBytes;
    /**
     * @return the signature field name, or {@code null} when none is set.
     */
    public String fieldName() {
        return fieldName;
    }

    /**
     * Names the signature field this signing uses.
     *
     * @param name a field name; {@code null} or empty clears it.
     */
    public PdfSignatureOptions fieldName(String name) {
        // Null and empty both clear the field, so fieldName() never returns an empty string.
        this.fieldName = name == null || name.isEmpty() ? null : name;
        return this;
    }

    /**
     * @return the name this signer claims to be, or {@code null}.
     */
    public String signerName() {
        return signerName;
    }

    /**
     * Sets the name this signer claims to be, kept exactly as given.
     *
     * @param name the signing name, or {@code null}.
     */
    public PdfSignatureOptions signerName(String name) {
        // Unlike fieldName, an empty string is kept as it is.
        this.signerName = name;
        return this;
    }

    /** @return the reason for signing, or {@code null}. */
    public String reason() {
        return reason;
    }

    /** @param reason the reason for signing. */
    public PdfSignatureOptions reason(String reason) {
        this.reason = reason;
        return this;
    }

    /** @return the signing location, or {@code null}. */
    public String location() {
        return location;
    }

    /** @param location the location at which the document is signed. */
    public PdfSignatureOptions location(String location) {
        this.location = location;
        return this;
    }

    /** @return the contact information of the signer, or {@code null}. */
    public String contactInfo() {
        return contactInfo;
    }

    /**
     * @param contactInfo the contact information of the signer.
     */
    public PdfSignatureOptions contactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
        return this;
    }

    /**
     * @return the digest the document is summarised under. {@link Digest#SHA256}
     * unless it has been changed.
     */
    public Digest digest() {
        return digest;
    }

    /**
     * @return the zero-based page of the visible signature, or {@code -1} when
     * none has been set.
     */
    public int visiblePage() {
        return visiblePage;
    }

    /**
     * @return a copy of the visible signature's rectangle
     * {@code {x, y, width, height}}, or {@code null} when none has been set.
     */
    public float[] visibleRect() {
        // Cloned so callers cannot change the stored rectangle.
        return visibleRect == null ? null : visibleRect.clone();
    }

    /**
     * Makes this a visible signature on the given page and rectangle.
     *
     * @param pageIndex the zero-based page.
     * @param x         the rectangle's left edge, in PDF point space.
     * @param y         the rectangle's bottom edge, in PDF point space.
     * @param width     the rectangle's width.
     * @param height    the rectangle's height.
     * @throws PdfArgumentException when the page is negative or a
     *                              dimension is not positive.
     */
    public PdfSignatureOptions visibleOn(int pageIndex, float x, float y, float width, float height) {
        // Both checks run before any field changes, so a rejected call keeps the earlier page and
        // rectangle. x and y may be negative. A NaN width or height passes, because comparisons
        // with NaN are false. For example, visibleOn(0, 10, 10, 0, 50) throws.
        if (pageIndex < 0) {
            throw new PdfArgumentException("pageIndex must not be negative");
        }
        if (width <= 0 || height <= 0) {
            throw new PdfArgumentException("a visible signature needs a positive width and height");
        }
        this.visiblePage = pageIndex;
        this.visibleRect = new float[]{x, y, width, height};
        return this;
    }

    /**
     * @return a copy of the lines a visible signature shows, or {@code null}
     * when none have been set.
     */
    public String[] visibleText() {
        return visibleText == null ? null : visibleText.clone();
    }

    /**
     * Sets the lines a visible signature shows.
     *
     * @param lines the lines to set, or {@code null}/empty to set none.
     * @throws PdfArgumentException when a given line is {@code null}.
     */
    public PdfSignatureOptions visibleText(String... lines) {
        // Null and empty both clear to null, so visibleText() never returns an empty array.
        if (lines == null || lines.length == 0) {
            this.visibleText = null;
            return this;
        }
        // Every line is checked before anything is stored, so a null line leaves the previous text
        // unchanged.
        for (String line : lines) {
            if (line == null) {
                throw new PdfArgumentException("a visible-signature line must not be null");
            }
        }
        // Cloned so later writes to the caller's array do not reach these options.
        this.visibleText = lines.clone();
        return this;
    }

    /**
     * @return the number of bytes reserved for the signature value.
     */
    public int reservedBytes() {
        return reservedBytes;
    }

    /**
     * Reserves {@code bytes} for the signature value.
     *
     * @param bytes the byte count to reserve.
     * @throws PdfArgumentException when it is negative.
     */
    public PdfSignatureOptions reservedBytes(int bytes) {
        // Zero is accepted; only negative counts are refused.
        if (bytes < 0) {
            throw new PdfArgumentException("reservedBytes must not be negative");
        }
        this.reservedBytes = bytes;
        return this;
    }

    /**
     * Sets the digest the document is summarised under.
     *
     * @param digest the digest to use; {@code null} means its default.
     */
    public PdfSignatureOptions digest(Digest digest) {
        // Null resets to SHA256 instead of being stored.
        this.digest = digest != null ? digest : Digest.SHA256;
        return this;
    }

    /**
     * @return the profile the signature conforms to. {@link PdfSignatureProfile#PKCS7_DETACHED}
     * unless it has been changed.
     */
    public PdfSignatureProfile profile() {
        return profile;
    }

    /**
     * Sets the profile the signature conforms to.
     *
     * @param profile the profile to use; {@code null} means its default.
     */
    public PdfSignatureOptions profile(PdfSignatureProfile profile) {
        // Null resets to PKCS7_DETACHED instead of being stored.
        this.profile = profile != null ? profile : PdfSignatureProfile.PKCS7_DETACHED;
        return this;
    }

    /**
     * @return the timestamp authority the signature is stamped by, or
     * {@code null} for none.
     */
    public PdfTimestampAuthority timestampAuthority() {
        return timestampAuthority;
    }
    /**
     * Sets the timestamp authority the signature is stamped by.
     *
     * @param authority the authority to request timestamps from, or {@code null}
     *                  for none.
     */
    public PdfSignatureOptions timestampAuthority(PdfTimestampAuthority authority) {
        // Null is stored as given and means no timestamp authority.
        this.timestampAuthority = authority;
        return this;
    }
}
