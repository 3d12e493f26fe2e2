package com.daldevo.it.codec;

/**
 * Thrown when an image will not decode. The source names the format as the
 * {@code xss.it.imgcodecs.ImageFormat} constant does, so the facade can map it back.
 */
public final class DecodeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String source;
    private final long offset;

    /** A failure with no known offset (-1). */
    public DecodeException(String source, String message) {
        this(source, message, -1L);
    }

    /** A failure at the given byte offset, or -1 when unknown. */
    public DecodeException(String source, String message, long offset) {
        super(message);
        this.source = source;
        this.offset = offset;
    }

    /** The format name the failure came from. */
    public String getSource() {
        return source;
    }

    /** The byte offset of the problem, or -1 when unknown. */
    public long getOffset() {
        return offset;
    }
}
