package com.daldevo.it.codec;

/** Coefficient counts of the transform sizes. */
final class CoefCounts {

    private CoefCounts() {
    }

    /** The coefficients a transform size codes: at most 32 in each direction. */
    static int countFor(int txSize) {
        return Math.min(TxTables.TX_WIDTH[txSize], 32) * Math.min(TxTables.TX_HEIGHT[txSize], 32);
    }
}
