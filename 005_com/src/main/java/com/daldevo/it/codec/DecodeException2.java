package com.daldevo.it.codec;

/**
 * Thrown inside the AVIF container and AV1 layers; {@link AvifDecoder} turns it into a
 * {@link DecodeException}.
 */
public final class DecodeException2 extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DecodeException2(String message) {
        super(message);
    }
}
