package com.daldevo.it.pdf;

/**
 * One marked-content sequence (BMC or BDC) with its tag and property list.
 */
public final class MarkedContentTag {

    private static final PdfKey MCID_KEY = PdfKey.of("MCID");

    private final PdfKey tag;
    private final PdfDictionary properties;

    /**
     * @param properties the property list, inline or looked up in the Properties resources; null
     *                   for BMC
     */
    public MarkedContentTag(PdfKey tag, PdfDictionary properties) {
        this.tag = tag;
        this.properties = properties;
    }

    public PdfKey getTag() {
        return tag;
    }

    /** The property list, or null. */
    public PdfDictionary getDictionary() {
        return properties;
    }

    /** The marked-content id (MCID) of the property list, or null when it has none. */
    public Long getId() {
        return properties != null && properties.hasKey(MCID_KEY) ? (long) properties.getInt(MCID_KEY) : null;
    }
}
