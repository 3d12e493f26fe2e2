package com.daldevo.it.codec;

/** Meta-block framing: the stream window size and the per-meta-block headers. */
final class BlockHeaders {

    private BlockHeaders() {
    }

    /** One meta-block header, with the MNIBBLES variants already folded into {@code length}. */
    static final class MetaBlockHeader {
        int length;           // meta-block length in bytes
        boolean last;
        boolean uncompressed;
        boolean metadata;
        boolean empty;
    }

    static int readWindowBits(BitReader bits) {
        if (bits.readBits(1) == 0) return 16;          // WBITS = 16
        int n = bits.readBits(3);
        if (n != 0) return 17 + n;                     // WBITS in [18..24]
        n = bits.readBits(3);
        if (n == 1) {
            throw new BrotliException("large-window brotli is not an RFC 7932 stream");
        }
        if (n != 0) return 8 + n;                      // WBITS in [10..15]
        return 17;                                     // WBITS = 17
    }

    /**
     * A {@code VarLenUint8}: a zero flag bit gives 0; otherwise a 3-bit width follows, giving 1 for
     * width 0 and {@code (1 << width)} plus that many extra bits otherwise.
     */
    static int readBlockCount(BitReader bits) {
        if (bits.readBits(1) == 0) return 0;
        int prefix = bits.readBits(3);
        if (prefix == 0) return 1;
        return (1 << prefix) + bits.readBits(prefix);
    }

    static MetaBlockHeader readMetaBlockHeader(BitReader bits) {
        MetaBlockHeader header = new MetaBlockHeader();
        header.last = bits.readBits(1) != 0;
        if (header.last && (bits.readBits(1) != 0)) {
            header.empty = true;
            return header;
        }
        int sizeCode = bits.readBits(2);
        if (sizeCode == 3) {
            header.metadata = true;
            if (bits.readBits(1) != 0) {
                throw new BrotliException("reserved bit set in a metadata meta-block header");
            }
            int sizeBytes = bits.readBits(2);
            if (sizeBytes == 0) return header;
            for (int i = 0; i < sizeBytes; i++) {
                int next = bits.readBits(8);
                if (i + 1 == sizeBytes && sizeBytes > 1 && next == 0) {
                    throw new BrotliException("metadata length has a redundant trailing byte");
                }
                header.length |= next << (i * 8);
            }
        } else {
            int nibbleCount = sizeCode + 4;
            for (int i = 0; i < nibbleCount; i++) {
                int next = bits.readBits(4);
                if (i + 1 == nibbleCount && nibbleCount > 4 && next == 0) {
                    throw new BrotliException("meta-block length has a redundant trailing nibble");
                }
                header.length |= next << (i * 4);
            }
            if (!header.last) header.uncompressed = bits.readBits(1) != 0;
        }
        header.length++;
        return header;
    }
}
