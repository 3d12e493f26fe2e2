/*
 * Represents a shading pattern (PatternType 2) as its shading object plus a combined matrix, and
 * checks whether a shading dictionary can be handled. isSupported resolves the colour space
 * through the document's resource cache when one exists. It then accepts the shading only if its
 * type, its stream form and its functions' input and output counts match the colour space's
 * component count.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import com.daldevo.it.pdf.ColorSpace.ColorSpaceType;
import java.util.List;

/**
 * Shading pattern: wraps a shading object and its matrix.
 */
public final class ShadingPattern extends BasePattern {
    private static final PdfKey patternTypeKey = PdfKey.of("PatternType");
    private static final PdfKey shadingKey = PdfKey.of("Shading");
    private static final PdfKey matrixKey = PdfKey.of("Matrix");
    private static final PdfKey functionKey = PdfKey.of("Function");
    private static final PdfKey colorSpaceKey = PdfKey.of("ColorSpace");
    private static final PdfKey shadingTypeKey = PdfKey.of("ShadingType");

    public final PdfObject shadingDict;
    public final Matrix shadingMatrix;

    private ShadingPattern(PdfObject shadingDict, Matrix shadingMatrix) {
        this.shadingDict = shadingDict;
        this.shadingMatrix = shadingMatrix;
    }

    public static ShadingPattern create(PdfDictionary patternDict, Matrix parentMatrix) {
        if (patternDict == null) {
            return null;
        }
        if (patternDict.getInt(patternTypeKey) != 2) {
            return null;
        }
        PdfObject shading = patternDict.getDirectValue(shadingKey);
        if (shading == null) {
            return null;
        }
        Matrix matrix = patternDict.getMatrix(matrixKey);
        // The pattern's own Matrix is multiplied by parentMatrix.
        return new ShadingPattern(shading, matrix.multiply(parentMatrix));
    }

    public static boolean isSupported(PdfObject shadingObj, CoreDocument document) {
        PdfDictionary dict = shadingObj != null ? shadingObj.getDictionary() : null;
        if (dict == null) {
            return false;
        }
        List<PdfFunction> functions = new ArrayList<>();
        PdfObject functionsObj = dict.getDirectValue(functionKey);
        if (functionsObj != null) {
            PdfArray functionsArray = functionsObj.asArray();
            if (functionsArray != null) {
                // At most the first four entries of a Function array are parsed, and a single
                // function object gives a one-element list. Entries that fail to parse stay in the
                // list as null and later fail checkComponents.
                int functionCount = Math.min(functionsArray.size(), 4);
                for (int i = 0; i < functionCount; i++) {
                    functions.add(PdfFunction.create(functionsArray.get(i)));
                }
            } else {
                functions.add(PdfFunction.create(functionsObj));
            }
        }
        PdfObject colorSpaceObj = dict.getDirectValue(colorSpaceKey);
        if (colorSpaceObj == null) {
            return false;
        }
        PdfResourceCache cache = PdfResourceCache.forDocument(document);
        ColorSpace colorSpace = cache != null
            ? cache.loadColorSpace(colorSpaceObj, null)
            : ColorSpace.parse(colorSpaceObj);
        // A colour space that fails to load, or that is itself a Pattern space, rejects the
        // shading.
        if (colorSpace == null || colorSpace.getType() == ColorSpaceType.PATTERN) {
            return false;
        }

        int shadingType = dict.getInt(shadingTypeKey);
        if (shadingType < 1 || shadingType > 7) {
            return false;
        }

        // Types 4 to 7 carry their data in a stream.
        boolean needsStream = shadingType >= 4;
        if (needsStream && !shadingObj.isStream()) {
            return false;
        }

        boolean isIndexed = colorSpace.getType() == ColorSpaceType.INDEXED;
        if (isIndexed) {
            // Indexed colour spaces are only accepted for stream shadings without functions.
            if (!needsStream || !functions.isEmpty()) {
                return false;
            }
        }

        int componentCount = colorSpace.getComponentCount();

        // Type 1 needs either one function with two inputs and one output per colour component, or
        // one two-input, one-output function per component.
        if (shadingType == 1) {
            return checkComponents(functions, 1, 2, componentCount)
                || checkComponents(functions, componentCount, 2, 1);
        }

        // Types 2 and 3 need either one one-input function with an output per component, or one
        // single-output, one-input function per component.
        if (!needsStream) {
            return checkComponents(functions, 1, 1, componentCount)
                || checkComponents(functions, componentCount, 1, 1);
        }

        // Stream types may omit functions entirely; any functions they do have follow the same
        // one-input rule.
        if (functions.isEmpty()) {
            return true;
        }

        return checkComponents(functions, 1, 1, componentCount)
            || checkComponents(functions, componentCount, 1, 1);
    }

    private static boolean checkComponents(List<PdfFunction> functions, int expectedCount,
                                           int expectedInputs, int expectedOutputs) {
        // The list length must match exactly, and every function must have the given input and
        // output counts.
        if (functions.size() != expectedCount) {
            return false;
        }
        long totalOutputs = 0;
        for (PdfFunction function : functions) {
            if (function == null) {
                return false;
            }
            if (function.getInputCount() != expectedInputs || function.getOutputCount() != expectedOutputs) {
                return false;
            }
            totalOutputs += function.getOutputCount();
        }
        return totalOutputs <= 0xFFFFFFFFL;
    }
}
