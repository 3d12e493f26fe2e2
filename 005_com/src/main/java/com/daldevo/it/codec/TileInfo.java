package com.daldevo.it.codec;

/**
 * One tile of a {@link FrameState}. The VP8 decoding that would fill it is handed to libwebp (see
 * {@link LossyDecoder}), so it holds nothing.
 */
public final class TileInfo {
}
