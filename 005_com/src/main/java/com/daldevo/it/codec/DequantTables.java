/*
 * Holds three zero-filled 256-by-8 short tables as final fields with no logic of its own.
 */
package com.daldevo.it.codec;

/**
 * 三组 256×8 的累积分布表。
 */
public final class DequantTables {

    public final short[][] yDequant = new short[256][8];

    public final short[][] uDequant = new short[256][8];

    public final short[][] vDequant = new short[256][8];
}
