/*
 * Implements a stitching PDF function that splits a one-input domain into consecutive intervals,
 * each served by its own subfunction. parseParameters reads the Functions, Bounds and Encode
 * arrays, parses each subfunction with the shared seen set and builds the interval edges.
 * computeOutputs picks an interval for the argument, re-maps the argument through that interval's
 * Encode pair and evaluates the chosen subfunction.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stitching function (PDF Type 3).
 */
public final class StitchingFunction extends PdfFunction {
    private static final PdfKey functionsKey = PdfKey.of("Functions");
    private static final PdfKey boundsKey = PdfKey.of("Bounds");
    private static final PdfKey encodeKey = PdfKey.of("Encode");

    private final List<PdfFunction> functions = new ArrayList<>();
    private float[] bounds;
    private float[] encodeValues;

    StitchingFunction() {
        super(FunctionKind.STITCHING);
    }

    @Override
    protected boolean parseParameters(PdfObject object, Set<PdfObject> seen) {
        if (inputCount != 1) {
            return false;
        }

        PdfDictionary dictionary = object.getDictionary();
        PdfArray functionsArray = dictionary.getArray(functionsKey);
        if (functionsArray == null) {
            return false;
        }
        PdfArray boundsArray = dictionary.getArray(boundsKey);
        if (boundsArray == null) {
            return false;
        }
        PdfArray encodeArray = dictionary.getArray(encodeKey);
        if (encodeArray == null) {
            return false;
        }

        int functionCount = functionsArray.size();
        if (functionCount == 0) {
            return false;
        }
        // k functions need at least k − 1 Bounds and 2k Encode values; extra entries are ignored.
        if (boundsArray.size() < functionCount - 1 || encodeArray.size() < functionCount * 2) {
            return false;
        }

        int commonOutputCount = -1;
        for (int i = 0; i < functionCount; i++) {
            PdfObject function = functionsArray.get(i);
            // A subfunction that is this same object is rejected here; every other subfunction
            // goes through createChecked with the seen set.
            if (function == object) {
                return false;
            }
            PdfFunction parsed = createChecked(function, seen);
            // Every subfunction must take one input and give the same nonzero number of outputs,
            // which becomes this function's output count.
            if (parsed == null || parsed.getInputCount() != 1) {
                return false;
            }
            int functionOutputCount = parsed.getOutputCount();
            if (functionOutputCount == 0) {
                return false;
            }
            if (commonOutputCount < 0) {
                commonOutputCount = functionOutputCount;
            } else if (commonOutputCount != functionOutputCount) {
                return false;
            }
            functions.add(parsed);
        }
        outputCount = commonOutputCount;

        // bounds holds k + 1 edges: the Domain start, the Bounds entries and the Domain end.
        bounds = new float[functionCount + 1];
        bounds[0] = domain[0];
        for (int i = 0; i < functionCount - 1; i++) {
            bounds[i + 1] = boundsArray.getFloat(i);
        }
        bounds[functionCount] = domain[1];

        encodeValues = readFloats(encodeArray, functionCount * 2);
        return true;
    }

    @Override
    protected boolean computeOutputs(float[] arguments, float[] results) {
        float x = arguments[0];
        int functionIndex = 0;
        // The first interval whose upper edge exceeds x is chosen. An x equal to an inner edge
        // goes to the interval on its right, and an x past the last edge uses the last function.
        // With edges [0, 0.3, 0.6, 1], x = 0.45 selects function 1.
        for (int i = 0; i + 1 < functions.size(); i++) {
            if (x < bounds[i + 1]) {
                break;
            }
            functionIndex = i + 1;
        }

        float input = interpolate(x, bounds[functionIndex], bounds[functionIndex + 1],
            encodeValues[functionIndex * 2], encodeValues[functionIndex * 2 + 1]);
        return functions.get(functionIndex).evaluate(new float[]{input}, results) >= 0;
    }
}
