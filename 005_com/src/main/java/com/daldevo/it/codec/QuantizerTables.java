/*
 * Holds eighteen 256 × 8 short tables, all zero on construction: one per y, u and v plane for each
 * of six kinds (quant, quant shift, zbin, round, quant fp, round fp). The fields are final, so the
 * arrays can't be replaced, but their entries can be written by any holder.
 */
package com.daldevo.it.codec;

/**
 * Bundle of eighteen 256 × 8 {@code short} tables.
 */
public final class QuantizerTables {

    public final short[][] yQuant = new short[256][8];
    public final short[][] yQuantShift = new short[256][8];
    public final short[][] yZbin = new short[256][8];
    public final short[][] yRound = new short[256][8];
    public final short[][] yQuantFp = new short[256][8];
    public final short[][] uQuantFp = new short[256][8];
    public final short[][] vQuantFp = new short[256][8];
    public final short[][] yRoundFp = new short[256][8];
    public final short[][] uRoundFp = new short[256][8];
    public final short[][] vRoundFp = new short[256][8];
    /**
     * The u and v tables for the non-fp kinds sit apart from their y counterparts.
     */
    public final short[][] uQuant = new short[256][8];
    public final short[][] vQuant = new short[256][8];
    public final short[][] uQuantShift = new short[256][8];
    public final short[][] vQuantShift = new short[256][8];
    public final short[][] uZbin = new short[256][8];
    public final short[][] vZbin = new short[256][8];
    public final short[][] uRound = new short[256][8];
    public final short[][] vRound = new short[256][8];

}
