/*
 * The LCD filter of a library (FT_Library_SetLcdFilter). FreeType builds without their own
 * ClearType filter answer FT_Err_Unimplemented_Feature; the library then keeps FreeType's
 * five-tap weights for the filter, and FontApi.renderGlyph runs them over each LCD bitmap.
 */
package com.daldevo.it.font;

import org.lwjgl.util.freetype.FreeType;

public final class LcdFiltering {
    /** FT_LCD_FILTER_DEFAULT's weights, summing to 256 */
    private static final byte[] DEFAULT_WEIGHTS = {0x08, 0x4D, 0x56, 0x4D, 0x08};
    /** FT_LCD_FILTER_LIGHT's weights, summing to 256 */
    private static final byte[] LIGHT_WEIGHTS = {0x00, 0x55, 0x56, 0x55, 0x00};

    private LcdFiltering() {
    }

    /** @param filter an FT_LCD_FILTER_* value (NONE 0, DEFAULT 1, LIGHT 2) */
    public static int setFilter(Library library, int filter) {
        int rc = FreeType.FT_Library_SetLcdFilter(library.handle, filter);
        if (rc != FreeType.FT_Err_Unimplemented_Feature) {
            library.lcdWeights = null;
            return rc;
        }
        switch (filter) {
            case FreeType.FT_LCD_FILTER_NONE -> library.lcdWeights = null;
            case FreeType.FT_LCD_FILTER_DEFAULT -> library.lcdWeights = DEFAULT_WEIGHTS;
            case FreeType.FT_LCD_FILTER_LIGHT -> library.lcdWeights = LIGHT_WEIGHTS;
            default -> {
                return FreeType.FT_Err_Invalid_Argument;
            }
        }
        return 0;
    }

    /** Filters an LCD bitmap along its rows (LCD) or its columns (LCD_V) in place. */
    static void apply(Bitmap bitmap, byte[] weights, boolean vertical) {
        int pitch = Math.abs(bitmap.pitch);
        byte[] source = bitmap.buffer.clone();
        int count = vertical ? bitmap.rows : bitmap.width;
        int lines = vertical ? bitmap.width : bitmap.rows;
        int step = vertical ? pitch : 1;
        for (int line = 0; line < lines; line++) {
            int base = vertical ? line : line * pitch;
            for (int i = 0; i < count; i++) {
                int sum = 0;
                for (int tap = 0; tap < 5; tap++) {
                    int at = i + tap - 2;
                    if (at >= 0 && at < count) {
                        sum += (weights[tap] & 0xFF) * (source[base + at * step] & 0xFF);
                    }
                }
                bitmap.buffer[base + i * step] = (byte) Math.min(255, sum >> 8);
            }
        }
    }
}
