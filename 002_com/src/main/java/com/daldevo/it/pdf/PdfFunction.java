/*
 * Base for PDF functions. create reads FunctionType to pick a subclass, and initFromDictionary
 * reads the Domain and Range common to all kinds before handing the object to the subclass's
 * parseParameters. evaluate clips inputs to Domain, runs computeOutputs, and clips outputs to
 * Range when one is present. Subclasses share inputCount, outputCount, domain and range with this
 * class and may raise outputCount while parsing.
 */
package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public abstract class PdfFunction {

    protected final FunctionKind type;
    protected int inputCount;
    protected int outputCount;
    protected float[] domain = new float[0];
    protected float[] range = new float[0];

    protected PdfFunction(FunctionKind type) {
        this.type = type;
    }

    public static PdfFunction create(PdfObject object) {
        return createChecked(object, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * The object stays in visited only while it is being built. A nested createChecked call with
     * the same set on that object therefore returns null, but the same object can be built again
     * later.
     */
    static PdfFunction createChecked(PdfObject object, Set<PdfObject> visited) {
        if (object == null || visited.contains(object)) {
            return null;
        }
        visited.add(object);
        try {
            // A value that is neither a stream nor a dictionary, or an unlisted type number such
            // as 1, gives null.
            int typeValue = -1;
            if (object.isStream()) {
                typeValue = object.getDictionary().getInt(functionTypeKey);
            } else if (object.isDictionary()) {
                typeValue = object.asDictionary().getInt(functionTypeKey);
            }

            PdfFunction function = switch (typeValue) {
                case 0 -> new SampledFunction();
                case 2 -> new ExponentialFunction();
                case 3 -> new StitchingFunction();
                case 4 -> new PostScriptFunction();
                default -> null;
            };
            if (function != null && function.initFromDictionary(object, visited)) {
                return function;
            }
            return null;
        } finally {
            visited.remove(object);
        }
    }

    private boolean initFromDictionary(PdfObject object, Set<PdfObject> visited) {
        PdfDictionary dict = object.isStream() ? object.getDictionary() : object.asDictionary();
        PdfArray domainArray = dict.getArray(domainKey);
        if (domainArray == null) {
            return false;
        }
        // Domain holds min/max pairs per input; an odd trailing entry is ignored, and fewer than
        // two entries fail.
        inputCount = domainArray.size() / 2;
        if (inputCount == 0) {
            return false;
        }
        domain = readFloats(domainArray, inputCount * 2);

        PdfArray rangeArray = dict.getArray(rangeKey);
        outputCount = rangeArray != null ? rangeArray.size() / 2 : 0;

        // Sampled and PostScript functions must declare Range. The other kinds may leave it empty,
        // in which case their outputs are not clipped.
        boolean requiresRange = type == FunctionKind.SAMPLED || type == FunctionKind.POSTSCRIPT;
        if (requiresRange && outputCount == 0) {
            return false;
        }
        if (outputCount > 0) {
            range = readFloats(rangeArray, outputCount * 2);
        }

        // Saved so that a subclass which grows outputCount during parsing can be detected.
        int declaredOutputs = outputCount;
        if (!parseParameters(object, visited)) {
            return false;
        }
        if (range.length != 0 && outputCount > declaredOutputs) {
            // Extends range with zero-filled pairs so that evaluate's loop over outputCount stays
            // in bounds.
            range = Arrays.copyOf(range, outputCount * 2);
        }
        return true;
    }

    /**
     * Returns the number of outputs written, or -1 when the input length differs from the input
     * count, a Domain or Range pair is inverted, or computeOutputs fails. output must hold at
     * least outputCount values.
     */
    public int evaluate(float[] input, float[] output) {
        if (inputCount != input.length) {
            return -1;
        }

        // Clips into a copy so the caller's input array is left unchanged; e.g. Domain [0 1] turns
        // 1.5 into 1.
        float[] clipped = new float[inputCount];
        for (int i = 0; i < inputCount; i++) {
            float lo = domain[i * 2];
            float hi = domain[i * 2 + 1];
            if (lo > hi) {
                return -1;
            }
            clipped[i] = clamp(input[i], lo, hi);
        }

        if (!computeOutputs(clipped, output)) {
            return -1;
        }
        if (range.length == 0) {
            return outputCount;
        }
        for (int i = 0; i < outputCount; i++) {
            float lo = range[i * 2];
            float hi = range[i * 2 + 1];
            if (lo > hi) {
                return -1;
            }
            output[i] = clamp(output[i], lo, hi);
        }
        return outputCount;
    }

    public int getInputCount() {
        return inputCount;
    }

    public int getOutputCount() {
        return outputCount;
    }

    public float getDomainValue(int pos) {
        return domain[pos];
    }

    /**
     * Linear map of t from [min, max] onto [target0, target1]; e.g. t = 0.5 on [0, 1] to [10, 20]
     * gives 15, and a zero-width source range returns target0.
     */
    protected float interpolate(float t, float min, float max, float target0, float target1) {
        float range = max - min;
        return target0 + (range != 0.0f ? (t - min) * (target1 - target0) / range : 0.0f);
    }

    protected abstract boolean parseParameters(PdfObject object, Set<PdfObject> visited);

    protected abstract boolean computeOutputs(float[] input, float[] output);

    static float[] readFloats(PdfArray array, int count) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = array.getFloat(i);
        }
        return values;
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public enum FunctionKind {
        INVALID,
        SAMPLED,
        EXPONENTIAL_INTERPOLATION,
        STITCHING,
        POSTSCRIPT
    }

    private static final PdfKey functionTypeKey = PdfKey.of("FunctionType");

    private static final PdfKey domainKey = PdfKey.of("Domain");

    private static final PdfKey rangeKey = PdfKey.of("Range");
}
