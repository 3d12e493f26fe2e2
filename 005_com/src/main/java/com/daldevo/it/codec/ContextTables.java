package com.daldevo.it.codec;

/**
 * Bundle of eighteen 256 × 8 {@code short} tables.
 */
public final class ContextTables {

    /**
     * Each table has 256 rows of 8 entries. The references are final, so contents may change but
     * the arrays are never replaced.
     */
    public final short[][] probTableA = new short[256][8];
    public final short[][] probTableB = new short[256][8];
    public final short[][] probTableC = new short[256][8];
    public final short[][] probTableD = new short[256][8];
    public final short[][] probTableE = new short[256][8];
    public final short[][] probTableF = new short[256][8];
    public final short[][] probTableG = new short[256][8];
    public final short[][] probTableH = new short[256][8];
    public final short[][] probTableI = new short[256][8];
    public final short[][] probTableJ = new short[256][8];
    public final short[][] probTableK = new short[256][8];
    public final short[][] probTableL = new short[256][8];
    public final short[][] probTableM = new short[256][8];
    public final short[][] probTableN = new short[256][8];
    public final short[][] probTableO = new short[256][8];
    public final short[][] probTableP = new short[256][8];
    public final short[][] probTableQ = new short[256][8];
    public final short[][] probTableR = new short[256][8];

}
