/*
 * Each constant packs bits per pixel into its low byte, with 0x100 marking a mask and 0x200 a
 * premultiplied format. The accessors read those parts, so BGRA (0x220) is 32 bpp, premultiplied
 * and not a mask.
 */
package com.daldevo.it.pdf;

public enum PixelFormat {
    INVALID(0),

    K1BPP_RGB(1),

    K8BPP_RGB(8),

    BGR(24),

    BGRX(32),

    K1BPP_MASK(0x101),

    K8BPP_MASK(0x108),

    BGRA(0x220);

    private final int bits;
    PixelFormat(int value) {
        this.bits = value;
    }

    public int bitsPerPixel() {
        return bits & 0xFF;
    }

    public int bytesPerPixel() {
        return (bits & 0xFF) / 8;
    }

    public boolean isMask() {
        return (bits & 0x100) != 0;
    }

    public boolean isPremultiplied() {
        return (bits & 0x200) != 0;
    }
}
