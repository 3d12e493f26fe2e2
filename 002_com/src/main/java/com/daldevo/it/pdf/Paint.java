package com.daldevo.it.pdf;

/**
 * The transparency group flags of a page or form XObject, read from its Group dictionary.
 *
 * @param transparency the group is a transparency group (S is Transparency)
 * @param isolated     I is true
 * @param knockout     K is true
 * @param softMask     the group is drawn as a soft mask
 */
public record Paint(boolean transparency, boolean isolated, boolean knockout, boolean softMask) {

    /** No group: every flag false. */
    public Paint() {
        this(false, false, false, false);
    }

    public boolean isTransparency() {
        return transparency;
    }

    public boolean isIsolated() {
        return isolated;
    }

    public boolean isKnockout() {
        return knockout;
    }

    public boolean isSoftMask() {
        return softMask;
    }
}
