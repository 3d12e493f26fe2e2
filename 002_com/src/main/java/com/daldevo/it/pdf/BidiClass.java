package com.daldevo.it.pdf;

/**
 * Bidirectional character type for a code point (the UAX-9 character-type property).
 */
public enum BidiClass {
    /** Other neutral. */
    ON(0),
    /** Left-to-right. */
    L(1),
    /** Right-to-left. */
    R(2),
    /** Arabic number. */
    AN(3),
    /** European number. */
    EN(4),
    /** Right-to-left Arabic. */
    AL(5),
    /** Non-spacing mark. */
    NSM(6),
    /** Common-number separator. */
    CS(7),
    /** European number separator. */
    ES(8),
    /** European number terminator. */
    ET(9),
    /** Boundary-neutral format control. */
    BN(10),
    /** Segment separator. */
    S(11),
    /** Whitespace. */
    WS(12),
    /** Paragraph separator. */
    B(13),
    /** Right-to-left override. */
    RLO(14),
    /** Right-to-left embedding. */
    RLE(15),
    /** Left-to-right override. */
    LRO(16),
    /** Left-to-right embedding. */
    LRE(17),
    /** Pop directional format. */
    PDF(18);

    private static final BidiClass[] byValue;

    static {
        // Sized for values 0-18. A constant with a larger value would overflow this array during
        // class initialization.
        byValue = new BidiClass[19];
        for (BidiClass cls : values()) {
            // Indexed by value, so lookup does not depend on declaration order.
            byValue[cls.value] = cls;
        }
    }

    private final int value;

    BidiClass(int value) {
        this.value = value;
    }

    /** The BiDi class with the given numeric value. */
    public static BidiClass fromValue(int i) {
        // Every index 0-18 is filled, so in-range values never yield null.
        if (i < 0 || i >= byValue.length) {
            throw new IllegalArgumentException("Not a bidi class value: " + i);
        }
        return byValue[i];
    }
}
