/*
 * Mutable record holding two four-entry level arrays and three boolean flags, all public.
 */
package com.daldevo.it.codec;

public final class NonzeroFlags {
    public final int[] levels = new int[4];
    public final int[] uvLevels = new int[4];
    public boolean useTop;
    public boolean useLeft;
    public boolean simple;
}
