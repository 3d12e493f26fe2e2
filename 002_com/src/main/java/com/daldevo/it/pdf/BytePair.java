/*
 * Two values kept as their low 8 bits; the one-argument form sets second to 255.
 */
package com.daldevo.it.pdf;

public final class BytePair {
    public final int first;
    public final int second;

    public BytePair(int val) {
        this(val, 255);
    }

    public BytePair(int first, int second) {
        this.first = first & 0xFF;
        this.second = second & 0xFF;
    }
}
