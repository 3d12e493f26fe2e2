package com.daldevo.it.codec;

/**
 * Thrown when a Brotli stream cannot be decoded (corrupt or unsupported input).
 */
public final class BrotliException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    BrotliException(String message) {
        super(message);
    }
}
