/*
 * Adjusts ARGB colors for rendering according to a Mode: pass-through, gray conversion, or
 * replacement colors chosen per ColorRole. fillColor and strokeColor apply the forced colors in
 * FORCED_COLOR mode and otherwise defer to mapColor.
 */
package com.daldevo.it.pdf;

public final class ColorMapper {

    public enum Mode { NORMAL, GRAY, ALPHA, FORCED_COLOR }

    public enum ColorRole { PATH, TEXT, OTHER }

    public record Colors(int pathFill, int pathStroke, int textFill, int textStroke) {
    }

    public static final ColorMapper DEFAULT = new ColorMapper(Mode.NORMAL, null);

    private final Mode mode;
    /**
     * Read only in FORCED_COLOR mode, where the PATH and TEXT roles need it non-null; DEFAULT
     * leaves it null.
     */
    private final Colors colors;

    public ColorMapper(Mode mode, Colors colors) {
        this.mode = mode;
        this.colors = colors;
    }

    public boolean isMode(Mode wanted) {
        return mode == wanted;
    }

    public int mapColor(int argb) {
        if (isMode(Mode.NORMAL)) {
            return argb;
        }
        if (isMode(Mode.ALPHA)) {
            return argb;
        }
        // GRAY, and FORCED_COLOR when mapColor is called directly, replace R, G and B with one
        // luminance value from ColorUtil while keeping alpha; for 0x80FF0000 the alpha stays 0x80.
        int gray = ColorUtil.luminance((argb >>> 16) & 0xFF,
                (argb >>> 8) & 0xFF,
                argb & 0xFF);
        int alpha = (argb >>> 24) & 0xFF;
        return ColorUtil.pack(alpha, gray, gray, gray);
    }

    public int fillColor(int argb, ColorRole kind) {
        if (!isMode(Mode.FORCED_COLOR)) {
            return mapColor(argb);
        }
        return switch (kind) {
            case PATH -> colors.pathFill();
            case TEXT -> colors.textFill();
            // OTHER returns the input color as is, with no gray conversion.
            case OTHER -> argb;
        };
    }

    public int strokeColor(int argb, ColorRole kind) {
        if (!isMode(Mode.FORCED_COLOR)) {
            return mapColor(argb);
        }
        return switch (kind) {
            case PATH -> colors.pathStroke();
            case TEXT -> colors.textStroke();
            case OTHER -> argb;
        };
    }
}
