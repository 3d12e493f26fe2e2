/*
 * Models a one-component Separation colour space, either marked as None or converting its tint
 * into an alternate colour space. create parses the array. toRgb then routes the tint either
 * through the tint-transform function or, when there is none, by copying it into every alternate
 * component.
 */
package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.Set;

/**
 * SeparationColorSpace: painting colour tinted via tint transform.
 */
public final class SeparationColorSpace extends ColorSpace {
    private static final PdfKey noneKey = PdfKey.of("None");

    private final ColorSpace baseSpace;
    private final PdfFunction tintTransform;
    private final boolean isNone;

    private SeparationColorSpace(ColorSpace baseSpace, PdfFunction tintTransform, boolean isNone) {
        super(ColorSpaceType.SEPARATION, 1);
        this.baseSpace = baseSpace;
        this.tintTransform = tintTransform;
        this.isNone = isNone;
    }

    static ColorSpace create(PdfArray array, Set<PdfObject> visited) {
        // A colorant named None is built with no alternate space or function, and toRgb then
        // returns null.
        if (noneKey.equals(array.getName(1))) {
            return new SeparationColorSpace(null, null, true);
        }

        ColorSpace alternate = ColorSpace.parseVisited(array.get(2), visited);
        if (alternate == null) {
            return null;
        }

        PdfFunction tintFunction = null;
        PdfObject functionObj = array.get(3);
        // Without a usable tint transform the tint is passed through to the
        // alternate colour space.
        if (functionObj != null && !functionObj.isName()) {
            PdfFunction parsed = PdfFunction.create(functionObj);
            // A function is kept only when it yields at least as many values as the alternate
            // space has components.
            if (parsed != null && parsed.getOutputCount() >= alternate.getComponentCount()) {
                tintFunction = parsed;
            }
        }
        return new SeparationColorSpace(alternate, tintFunction, false);
    }

    @Override
    public float getDefaultValue(int component) {
        return 1f;
    }

    @Override
    public float[] toRgb(float[] input) {
        if (isNone) {
            return null;
        }

        if (tintTransform == null) {
            if (baseSpace == null) {
                return null;
            }
            float[] expanded = new float[baseSpace.getComponentCount()];
            // Without a function, a tint t fills every component, so t = 0.5 in a three-component
            // alternate becomes [0.5, 0.5, 0.5].
            Arrays.fill(expanded, input[0]);
            return baseSpace.toRgb(expanded);
        }

        // The output buffer has at least 16 slots, even when the function yields fewer values.
        float[] convertedValues = new float[Math.max(tintTransform.getOutputCount(), 16)];
        int outCount = tintTransform.evaluate(new float[]{input[0]}, convertedValues);
        if (outCount <= 0) {
            return null;
        }
        return baseSpace.toRgb(convertedValues);
    }
}
