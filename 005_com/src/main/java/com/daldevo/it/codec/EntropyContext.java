/*
 * Bundles one quantizer and one dequantizer table set, created with the object and never replaced,
 * with plain integer fields that callers set directly.
 */
package com.daldevo.it.codec;

/**
 * 熵编码状态：上下文表、累积分布表及若干整数参数。
 */
public final class EntropyContext {
    public final com.daldevo.it.codec.QuantizerTables quant = new com.daldevo.it.codec.QuantizerTables();

    public final com.daldevo.it.codec.DequantTables dequant = new com.daldevo.it.codec.DequantTables();

    public int bitDepth;

    public int width;

    public int height;

    public int miRow;

    public int miCol;
}
