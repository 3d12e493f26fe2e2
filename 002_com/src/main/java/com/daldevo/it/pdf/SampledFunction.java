/*
 * Implements a sampled PDF function. parseParameters reads the sample grid size, the sample width
 * and the Encode and Decode arrays from a stream dictionary, checks that the decoded sample data
 * is large enough, and keeps the decoded stream. computeOutputs then maps each argument onto the
 * grid, reads packed samples with a BitReader and interpolates between them. It relies on
 * inputCount, outputCount, domain and range from PdfFunction being set before parseParameters, and
 * computeOutputs uses fields that only a successful parse fills in.
 */
package com.daldevo.it.pdf;

import java.util.Set;

/**
 * Sampled function (PDF Type 0).
 */
public final class SampledFunction extends PdfFunction {
    private static final PdfKey sizeKey = PdfKey.of("Size");
    private static final PdfKey bitsPerSampleKey = PdfKey.of("BitsPerSample");
    private static final PdfKey encodeKey = PdfKey.of("Encode");
    private static final PdfKey decodeKey = PdfKey.of("Decode");

    private int[] sampleCounts;
    private float[] encodeMin;
    private float[] encodeMax;
    private float[] decodeMin;
    private float[] decodeMax;
    private int bitsPerSample;
    private float maxSampleValue;
    private StreamDecoder sampleStream;

    SampledFunction() {
        super(FunctionKind.SAMPLED);
    }

    @Override
    protected boolean parseParameters(PdfObject object, Set<PdfObject> seen) {
        if (!object.isStream()) {
            return false;
        }

        PdfStream stream = object.asStream();
        PdfDictionary dictionary = stream.getDictionary();
        PdfArray sizeArray = dictionary.getArray(sizeKey);
        if (sizeArray == null || sizeArray.size() == 0) {
            return false;
        }

        // Only the widths 1, 2, 4, 8, 12, 16, 24 and 32 bits are accepted.
        bitsPerSample = dictionary.getInt(bitsPerSampleKey);
        if (!isValidBitsPerSample(bitsPerSample)) {
            return false;
        }

        // totalBits accumulates bitsPerSample × outputCount × the product of the Size entries;
        // once it passes 0xFFFFFFFF, further multiplication stops and the parse fails. Example: 8
        // bits, 3 outputs and Size [2, 2] give 96 bits, so 12 bytes.
        long totalBits = (long) bitsPerSample * (((long) outputCount) & 0xFFFFFFFFL);
        boolean totalFits32Bits = totalBits <= 0xFFFFFFFFL;
        PdfArray encodeArray = dictionary.getArray(encodeKey);
        encodeMin = new float[inputCount];
        encodeMax = new float[inputCount];
        sampleCounts = new int[inputCount];

        for (int i = 0; i < inputCount; i++) {
            int size = sizeArray.getInt(i);
            if (size <= 0) {
                return false;
            }
            sampleCounts[i] = size;
            if (totalFits32Bits) {
                totalBits *= size;
                totalFits32Bits = totalBits <= 0xFFFFFFFFL;
            }
            if (encodeArray != null) {
                encodeMin[i] = encodeArray.getFloat(2 * i);
                encodeMax[i] = encodeArray.getFloat(2 * i + 1);
            } else {
                encodeMin[i] = 0;
                // The default Encode spans the whole grid, from 0 to size − 1, with 1 used when
                // size is 1.
                encodeMax[i] = size == 1 ? 1 : size - 1;
            }
        }

        // Rounds up to whole bytes; a result of zero bytes is rejected.
        long actualSize = (totalBits + 7L) / 8L;
        if (!(totalFits32Bits && totalBits + 7 <= 0xFFFFFFFFL && actualSize != 0)) {
            return false;
        }

        // This is the largest value a sample can hold, 2^bits − 1: 255 for 8 bits and 0xFFFFFFFF
        // for 32 bits.
        maxSampleValue = (float) (0xFFFFFFFFL >>> (32 - bitsPerSample));
        sampleStream = new StreamDecoder(stream);
        sampleStream.decode();
        // The decoded data must hold every sample; extra bytes are allowed.
        if (actualSize > sampleStream.decodedLength()) {
            return false;
        }

        PdfArray decodeArray = dictionary.getArray(decodeKey);
        decodeMin = new float[outputCount];
        decodeMax = new float[outputCount];
        for (int i = 0; i < outputCount; i++) {
            if (decodeArray != null) {
                decodeMin[i] = decodeArray.getFloat(2 * i);
                decodeMax[i] = decodeArray.getFloat(2 * i + 1);
            } else {
                // Without Decode, each output maps onto its pair from the function's Range.
                decodeMin[i] = range[i * 2];
                decodeMax[i] = range[i * 2 + 1];
            }
        }
        return true;
    }

    @Override
    protected boolean computeOutputs(float[] arguments, float[] results) {
        int sampleIndex = 0;
        float[] encodedValues = new float[inputCount];
        int[] indexes = new int[inputCount];
        int[] factors = new int[inputCount];

        for (int i = 0; i < inputCount; i++) {
            // factors are row strides, with the first input varying fastest. For Size [4, 3] they
            // are [1, 4], so grid point (2, 1) is sample 6.
            factors[i] = i == 0 ? 1 : factors[i - 1] * sampleCounts[i - 1];
            // The argument is mapped from its domain into the Encode range, then truncated and
            // clamped to a valid grid index.
            encodedValues[i] = interpolate(arguments[i], domain[2 * i], domain[2 * i + 1], encodeMin[i], encodeMax[i]);
            indexes[i] = clamp((int) encodedValues[i], 0, sampleCounts[i] - 1);
            sampleIndex += indexes[i] * factors[i];
        }

        long outBits = (((long) outputCount) & 0xFFFFFFFFL) * bitsPerSample;
        if (!fitsInt(outBits)) {
            return false;
        }

        int baseSampleIndex = sampleIndex;
        // This is the bit offset of the first output of the chosen sample, since each sample holds
        // outputCount values of bitsPerSample bits.
        long base = baseSampleIndex * outBits;
        if (!fitsInt(base) || base < 0 || !fitsInt(base + outBits)) {
            return false;
        }

        ByteSpan sampleBytes = sampleStream.decodedBytes();
        if (sampleBytes.length() == 0) {
            return false;
        }

        BitReader reader = new BitReader(sampleBytes);
        reader.skipBits(base);

        for (int result = 0; result < outputCount; ++result) {
            float sample0 = reader.readBits(bitsPerSample) & 0xFFFFFFFFL;
            float value = sample0;
            // For each input not on its last grid index, the neighbouring sample one step along
            // that input is read, and the fractional part times the difference from sample0 is
            // added. The terms for different inputs are summed separately.
            for (int i = 0; i < inputCount; i++) {
                if (indexes[i] == sampleCounts[i] - 1) {
                    if (indexes[i] == 0) {
                        value = sample0 * encodedValues[i];
                    }
                    continue;
                }
                long indexBase = (((long) factors[i]) & 0xFFFFFFFFL);
                if (!fitsInt(indexBase) || !fitsInt(indexBase + baseSampleIndex)
                    || !fitsInt(((indexBase + baseSampleIndex) * ((long) outputCount & 0xFFFFFFFFL)))) {
                    return false;
                }
                long baseStep = (indexBase + baseSampleIndex) * ((long) outputCount & 0xFFFFFFFFL);
                if (!fitsInt(baseStep + result) || !fitsInt(((baseStep + result) * (long) bitsPerSample))
                    || ((baseStep + result) * bitsPerSample) < 0) {
                    return false;
                }
                BitReader sampleReader = new BitReader(sampleBytes);
                sampleReader.skipBits((baseStep + result) * (long) bitsPerSample);
                float sampleNext = sampleReader.readBits(bitsPerSample) & 0xFFFFFFFFL;
                value += (encodedValues[i] - indexes[i]) * (sampleNext - sample0);
            }
            // Maps the raw value from the range 0..maxSampleValue into the Decode range for this
            // output.
            results[result] = interpolate(value, 0, maxSampleValue, decodeMin[result], decodeMax[result]);
        }
        return true;
    }

    private static boolean isValidBitsPerSample(int bitsPerSample) {
        return switch (bitsPerSample) {
            case 1, 2, 4, 8, 12, 16, 24, 32 -> true;
            default -> false;
        };
    }

    private static boolean fitsInt(long value) {
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

}
