package com.daldevo.it.pdf;

/**
 * Turns a colour into the colour array that document scripts use: {@code ["T"]},
 * {@code ["G", gray]}, {@code ["RGB", r, g, b]} or {@code ["CMYK", c, m, y, k]}.
 */
public final class ColorBridge {
    private ColorBridge() {
    }

    /** The script array for {@code color}; {@code null} when there is no colour. */
    public static Object toScriptValue(JsRuntime jsDoc, DeviceColor color) {
        if (color == null) {
            return null;
        }
        Object array = jsDoc.newArray();
        float[] components = {color.component1, color.component2, color.component3, color.component4};
        int count;
        switch (color.colorSpace) {
            case GRAY -> {
                jsDoc.setElement(array, 0, jsDoc.newString("G"));
                count = 1;
            }
            case RGB -> {
                jsDoc.setElement(array, 0, jsDoc.newString("RGB"));
                count = 3;
            }
            case CMYK -> {
                jsDoc.setElement(array, 0, jsDoc.newString("CMYK"));
                count = 4;
            }
            default -> {
                jsDoc.setElement(array, 0, jsDoc.newString("T"));
                count = 0;
            }
        }
        for (int i = 0; i < count; i++) {
            jsDoc.setElement(array, i + 1, jsDoc.newNumber((double) components[i]));
        }
        return array;
    }
}
