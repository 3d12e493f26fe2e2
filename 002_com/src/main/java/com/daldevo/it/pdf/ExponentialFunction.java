/*
 * Evaluates an exponential-interpolation PDF function. The base class reads Domain and Range
 * first, then parseParameters reads the N exponent and the C0/C1 endpoint arrays. For every output
 * component, computeOutputs maps each input x to C0 + x^N·(C1 − C0).
 */
package com.daldevo.it.pdf;

import java.util.Set;

public final class ExponentialFunction extends PdfFunction {

    private float exponent;
    private float[] c0Values;
    private float[] c1Values;
    private int outputComponents;

    ExponentialFunction() {
        super(FunctionKind.EXPONENTIAL_INTERPOLATION);
    }

    @Override
    protected boolean parseParameters(PdfObject object, Set<PdfObject> visited) {
        PdfDictionary dict = object.getDictionary();
        PdfObject exponentObj = dict.getValue(exponentKey);
        PdfNumber exponentNum = exponentObj != null ? exponentObj.asNumber() : null;
        if (exponentNum == null) {
            return false;
        }
        exponent = exponentNum.getFloat();

        PdfArray c0Array = dict.getArray(c0Key);
        // The output width comes from Range when it is declared, else from the length of C0, else
        // it defaults to 1.
        if (c0Array != null && outputCount == 0) {
            outputCount = c0Array.size();
        }
        if (outputCount == 0) {
            outputCount = 1;
        }
        PdfArray c1Array = dict.getArray(c1Key);
        c0Values = new float[outputCount];
        c1Values = new float[outputCount];
        // Missing C0 entries default to 0 and missing C1 entries to 1, so with neither array
        // present the function is plain x^N on one output.
        for (int i = 0; i < outputCount; i++) {
            c0Values[i] = c0Array != null ? c0Array.getFloat(i) : 0.0f;
            c1Values[i] = c1Array != null ? c1Array.getFloat(i) : 1.0f;
        }
        outputComponents = outputCount;
        // The total output count is per-input components times inputs, which matches the layout
        // computeOutputs writes; e.g. 2 inputs with 3 components give 6 outputs.
        outputCount *= inputCount;
        return true;
    }

    @Override
    protected boolean computeOutputs(float[] input, float[] output) {
        for (int i = 0; i < inputCount; i++) {
            for (int j = 0; j < outputComponents; j++) {
                // Input i's block starts at i·outputComponents; with N = 2, C0 = 0, C1 = 10 and
                // input 0.5, the value is 0 + 0.25·10 = 2.5.
                output[i * outputComponents + j] =
                        c0Values[j] + (float) Math.pow(input[i], exponent) * (c1Values[j] - c0Values[j]);
            }
        }
        return true;
    }

    private static final PdfKey exponentKey = PdfKey.of("N");

    private static final PdfKey c0Key = PdfKey.of("C0");

    private static final PdfKey c1Key = PdfKey.of("C1");
}
