package com.daldevo.it.codec;

/** Width and height in samples of a transform size ({@link TxTables}). */
final class TxDims {

    private static final TxDims[] ALL = new TxDims[TxTables.TX_WIDTH.length];

    static {
        for (int i = 0; i < ALL.length; i++) {
            ALL[i] = new TxDims(TxTables.TX_WIDTH[i], TxTables.TX_HEIGHT[i]);
        }
    }

    final int width;
    final int height;

    private TxDims(int width, int height) {
        this.width = width;
        this.height = height;
    }

    static TxDims lookup(int txSize) {
        return ALL[txSize];
    }
}
