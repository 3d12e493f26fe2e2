package com.daldevo.it.codec;

/**
 * Thrown inside the AVIF container and AV1 layers; {@link AvifDecoder} turns it into a
 * {@link DecodeException}.
 */
public final class AvifException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AvifException(String message) {
        super(message);
    }
}
