package com.daldevo.it.pdf;

/**
 * The values of a signature dictionary (the /V of a signature field) that describe and locate
 * the signature: signer details, /SubFilter, /ByteRange and the /Contents blob.
 */
public final class SignatureDictionary {
    private static final PdfKey SUB_FILTER_KEY = PdfKey.of("SubFilter");
    private static final PdfKey BYTE_RANGE_KEY = PdfKey.of("ByteRange");
    private static final PdfKey CONTENTS_KEY = PdfKey.of("Contents");
    private static final PdfKey NAME_KEY = PdfKey.of("Name");
    private static final PdfKey REASON_KEY = PdfKey.of("Reason");
    private static final PdfKey LOCATION_KEY = PdfKey.of("Location");
    private static final PdfKey CONTACT_INFO_KEY = PdfKey.of("ContactInfo");
    private static final PdfKey SIGNING_TIME_KEY = PdfKey.of("M");

    private final PdfDictionary dict;

    public SignatureDictionary(PdfDictionary dict) {
        this.dict = dict;
    }

    /** The /SubFilter name, e.g. {@code adbe.pkcs7.detached}; empty when absent. */
    public PdfKey subFilter() { return dict.getNameObject(SUB_FILTER_KEY); }

    public Chars getSignerName() { return dict.getString(NAME_KEY); }

    public Chars getReason() { return dict.getString(REASON_KEY); }

    public Chars getLocation() { return dict.getString(LOCATION_KEY); }

    public Chars getContactInfo() { return dict.getString(CONTACT_INFO_KEY); }

    /** The /M date string as written, e.g. {@code D:20240101120000Z}. */
    public Chars getSigningTime() { return dict.getString(SIGNING_TIME_KEY); }

    /**
     * The /ByteRange as offset and length pairs; empty when it is absent, has an odd or zero
     * count, or holds a negative or non-numeric entry.
     */
    public long[] byteRange() {
        PdfArray array = dict.getArray(BYTE_RANGE_KEY);
        if (array == null || array.isEmpty() || array.size() % 2 != 0) {
            return new long[0];
        }
        long[] range = new long[array.size()];
        for (int i = 0; i < range.length; i++) {
            PdfObject v = array.getObject(i);
            PdfNumber n = v != null ? v.asNumber() : null;
            if (n == null || !n.isInteger() || n.getInt() < 0) {
                return new long[0];
            }
            range[i] = n.getInt();
        }
        return range;
    }

    /** The /Contents bytes (the encoded signature), or empty. */
    public byte[] contents() {
        PdfObject v = dict.getDirectValue(CONTENTS_KEY);
        return v != null && v.isHexString() ? v.getBytes().toBytes() : new byte[0];
    }

    /**
     * True when the byte ranges start at offset 0 and the last one ends at the end of
     * {@code file}, so only the /Contents gap is left out.
     */
    public boolean coversWholeFile(byte[] file) {
        long[] range = byteRange();
        if (range.length == 0 || range[0] != 0) {
            return false;
        }
        long end = range[range.length - 2] + range[range.length - 1];
        return end == file.length;
    }
}
