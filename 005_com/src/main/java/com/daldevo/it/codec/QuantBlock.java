package com.daldevo.it.codec;

/** The transform block a quantizer call works on. */
final class QuantBlock {
    TxDims dims;
    int txSize;

    /** The output scale of the block: 0, 1 above 256 samples, 2 above 1024. */
    int logScale() {
        int samples = dims.width * dims.height;
        return (samples > 256 ? 1 : 0) + (samples > 1024 ? 1 : 0);
    }
}
