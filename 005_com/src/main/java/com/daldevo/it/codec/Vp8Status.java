/*
 * Ordinals follow declaration order, from VP8_STATUS_OK at 0 to VP8_STATUS_NOT_ENOUGH_DATA at 7.
 */
package com.daldevo.it.codec;

/** VP8 status codes. */
public enum Vp8Status {
    VP8_STATUS_OK,
    VP8_STATUS_OUT_OF_MEMORY,
    VP8_STATUS_INVALID_PARAM,
    VP8_STATUS_BITSTREAM_ERROR,
    VP8_STATUS_UNSUPPORTED_FEATURE,
    VP8_STATUS_SUSPENDED,
    VP8_STATUS_USER_ABORT,
    VP8_STATUS_NOT_ENOUGH_DATA,
}
