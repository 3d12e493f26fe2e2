package com.daldevo.it.codec;

/**
 * Thrown when WebP data is malformed, with the byte position where the problem was found.
 */
public final class CorruptDataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final long position;

    public CorruptDataException(String message, long position) {
        super(message);
        this.position = position;
    }

    /** The byte position of the problem, or -1 when unknown. */
    public long position() {
        return position;
    }
}
