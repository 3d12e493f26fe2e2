package com.daldevo.it.codec;

/** An AV1 bitstream that dav1d refused; the message holds its error code. */
public final class Dav1dException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public Dav1dException(String message) {
        super(message);
    }
}
