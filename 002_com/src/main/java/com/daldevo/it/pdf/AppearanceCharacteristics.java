/*
 * Reads an appearance-characteristics dictionary: rotation, colors, strings, streams, icon fit and
 * caption position. When the dictionary is null, each getter returns a neutral default: 0,
 * transparent, an empty string, null, or the CAPTION position.
 */
package com.daldevo.it.pdf;

public final class AppearanceCharacteristics {
    private static final CaptionPosition[] POSITIONS = CaptionPosition.values();
    private static final int CAPTION_INDEX = CaptionPosition.CAPTION.ordinal();
    /**
     * Equal to CAPTION_INDEX (0); valid positions run from 0 to 6.
     */
    private static final int MIN_INDEX = CaptionPosition.CAPTION.ordinal();
    private static final int MAX_INDEX = CaptionPosition.OVERLAID.ordinal();

    private static final PdfKey ROTATE_KEY = PdfKey.of("R");
    private static final PdfKey TEXT_POSITION_KEY = PdfKey.of("TP");
    private static final PdfKey ICON_FIT_KEY = PdfKey.of("IF");

    public enum CaptionPosition {
        CAPTION, ICON, BELOW, ABOVE, RIGHT, LEFT, OVERLAID
    }

    private final PdfDictionary dict;

    public AppearanceCharacteristics(PdfDictionary dict) { this.dict = dict; }

    public boolean hasKey(PdfKey key) { return dict != null && dict.containsKey(key); }

    public int getRotation() { return dict != null ? dict.getInt(ROTATE_KEY) : 0; }

    /**
     * Picks the color space from the array length: 1 is gray, 3 RGB, 4 CMYK, anything else
     * transparent. It packs opaque 0-255 channels; gray 0.5 gives 127.5, truncated to 127 in all
     * three channels.
     */
    public DeviceColor.ColorSpaceValue getColorAndSpace(PdfKey key) {
        if (dict == null) return new DeviceColor.ColorSpaceValue(DeviceColor.ColorSpace.TRANSPARENT, 0);
        PdfArray array = dict.getArray(key);
        if (array == null) return new DeviceColor.ColorSpaceValue(DeviceColor.ColorSpace.TRANSPARENT, 0);
        int size = array.size();
        if (size == 1) {
            float gray = array.getFloat(0) * 255f;
            return new DeviceColor.ColorSpaceValue(DeviceColor.ColorSpace.GRAY, ColorUtil.pack(255, (int) gray, (int) gray, (int) gray));
        } else if (size == 3) {
            float r = array.getFloat(0) * 255f;
            float g = array.getFloat(1) * 255f;
            float b = array.getFloat(2) * 255f;
            return new DeviceColor.ColorSpaceValue(DeviceColor.ColorSpace.RGB, ColorUtil.pack(255, (int) r, (int) g, (int) b));
        } else if (size == 4) {
            float c = array.getFloat(0);
            float m = array.getFloat(1);
            float y = array.getFloat(2);
            float k = array.getFloat(3);
            // CMYK is converted by adding K to each ink and capping at 1. Example: C 0.2, K 0.1
            // gives red 255 * (1 - 0.3) = 178.5, stored as 178.
            float r = 255f * (1f - Math.min(1f, c + k));
            float g = 255f * (1f - Math.min(1f, m + k));
            float b = 255f * (1f - Math.min(1f, y + k));
            return new DeviceColor.ColorSpaceValue(DeviceColor.ColorSpace.CMYK, ColorUtil.pack(255, (int) r, (int) g, (int) b));
        }
        return new DeviceColor.ColorSpaceValue(DeviceColor.ColorSpace.TRANSPARENT, 0);
    }

    public float getNumber(int index, PdfKey key) {
        if (dict == null) return 0f;
        PdfArray array = dict.getArray(key);
        return array != null ? array.getFloat(index) : 0f;
    }

    /**
     * Same length rule as getColorAndSpace, but components are kept as read in their own space
     * instead of being packed to RGB.
     */
    public DeviceColor getColor(PdfKey key) {
        if (dict == null) return new DeviceColor();
        PdfArray array = dict.getArray(key);
        if (array == null) return new DeviceColor();
        int size = array.size();
        if (size == 1) {
            return DeviceColor.gray(array.getFloat(0));
        } else if (size == 3) {
            return DeviceColor.rgb(array.getFloat(0), array.getFloat(1), array.getFloat(2));
        } else if (size == 4) {
            return DeviceColor.cmyk(array.getFloat(0), array.getFloat(1), array.getFloat(2), array.getFloat(3));
        }
        return new DeviceColor();
    }

    public Chars getString(PdfKey key) { return dict != null ? dict.getString(key) : Chars.EMPTY; }

    public PdfStream getStream(PdfKey key) { return dict != null ? dict.getIndirect(key) : null; }

    public IconFit getIconFit() { return new IconFit(dict != null ? dict.getDict(ICON_FIT_KEY) : null); }

    public CaptionPosition getCaptionPosition() {
        // A TP value outside 0..6 falls back to CAPTION, so an index such as 9 never reaches the
        // array.
        int index = dict != null ? dict.getIntOr(TEXT_POSITION_KEY, CAPTION_INDEX) : CAPTION_INDEX;
        if (index < MIN_INDEX || index > MAX_INDEX) index = CAPTION_INDEX;
        return POSITIONS[index];
    }
}
