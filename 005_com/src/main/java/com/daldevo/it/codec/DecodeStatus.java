package com.daldevo.it.codec;

/**
 * Status codes of incremental decoding.
 */
public enum DecodeStatus {
    /** Decoding failed. */
    ERROR(-1),
    /** A frame is ready. */
    FRAME_READY(0),
    /** The frame needs more input. */
    FRAME_TO_BE_CONTINUED(1),
    /** Decoded data is ready. */
    DECODE_READY(2),
    /** Decoding needs more input. */
    DECODE_TO_BE_CONTINUED(3),
    /** Decoding has finished. */
    DECODE_FINISHED(4);

    private final int code;

    DecodeStatus(int code) {
        this.code = code;
    }

    /** The numeric code of this status. */
    public int getCode() {
        return code;
    }
}
