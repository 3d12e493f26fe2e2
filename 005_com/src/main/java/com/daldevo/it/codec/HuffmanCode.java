package com.daldevo.it.codec;

/**
 * One entry of the tables {@link HuffmanTables#newTables} makes. The VP8L decoding that would fill
 * it is handed to libwebp (see {@link LosslessDecoder}), so it holds nothing.
 */
public final class HuffmanCode {
}
