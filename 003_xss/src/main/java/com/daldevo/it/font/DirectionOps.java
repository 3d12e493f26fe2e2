/*
 * Tests on text direction codes: 4 LTR, 5 RTL, 6 TTB and 7 BTT. Bit 1 tells vertical from
 * horizontal, bit 0 backward from forward, so reversing a direction flips bit 0. Codes outside
 * 4 to 7 fail every test.
 */
package com.daldevo.it.font;

/**
 * Direction code tests.
 */
public final class DirectionOps {

    private DirectionOps() {
    }

    public static boolean isHorizontal(int direction) {
        return (direction & ~1) == 4;
    }

    public static boolean isVertical(int direction) {
        return (direction & ~1) == 6;
    }

    public static boolean isForward(int direction) {
        return (direction & ~2) == 4;
    }

    public static boolean isBackward(int direction) {
        return (direction & ~2) == 5;
    }

    /** The opposite direction. */
    public static int reverse(int direction) {
        return direction ^ 1;
    }
}
