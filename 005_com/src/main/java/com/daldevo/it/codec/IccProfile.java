/*
 * Reads ICC profile bytes and turns device colors into D50 CIE XYZ, and the nested LutProfile does
 * the reverse, PCS-to-device direction. parse collects the tag table into a map from tag signature
 * to {offset, size}. buildProfile then picks the first usable representation: RGB matrix/TRC, gray
 * with an XYZ or Lab PCS, then an A2B0 LUT8, LUT16 or lutAToB table. A second pass computes a
 * black point that the copy constructor attaches. transform dispatches on ProfileKind to shaper
 * curves and a colorant matrix, to input tables plus a multilinear grid plus output tables, or to
 * the lutAToB stage chain; Lab-encoded results are decoded through labToXyz. LutProfile reads a
 * B2A1 or B2A0 table, lifts XYZ input onto its black point, encodes it as Lab or scaled XYZ and
 * finds device values by tetrahedral interpolation.
 */
package com.daldevo.it.codec;

import java.util.HashMap;
import java.util.Map;

/**
 * Parser for ICC color profiles that transforms device colors into the D50 CIE XYZ profile
 * connection space.
 *
 * <p>Supported are matrix/TRC RGB profiles, gray profiles with an XYZ or Lab PCS, and
 * {@code A2B0} tags of the LUT8, LUT16 and lutAToB ({@code mAB }) types with an XYZ or Lab PCS.
 * Each parsed profile also carries a black point, D50-relative CIE XYZ.
 */
public final class IccProfile {

    /**
     * Byte offsets of big-endian header fields. The tag count sits at 128 and the tag table starts
     * right after it at 132, with 12 bytes per entry.
     */
    private static final int VERSION_OFFSET = 8;
    private static final int DEVICE_CLASS_OFFSET = 12;
    private static final int COLOR_SPACE_OFFSET = 16;
    private static final int PCS_OFFSET = 20;
    private static final int TAG_COUNT_OFFSET = 128;

    /**
     * Four-character signatures compared as the big-endian ints that readInt32 returns for the
     * same four bytes.
     */
    private static final int RGB_COLOR_SPACE_SIG = 0x52474220; // 'RGB '
    private static final int GRAY_COLOR_SPACE_SIG = 0x47524159; // 'GRAY'
    private static final int CMYK_COLOR_SPACE_SIG = 0x434D594B; // 'CMYK'
    private static final int CMY_COLOR_SPACE_SIG = 0x434D5920; // 'CMY '
    private static final int XYZ_COLOR_SPACE_SIG = 0x58595A20; // 'XYZ '
    private static final int LAB_COLOR_SPACE_SIG = 0x4C616220; // 'Lab '
    private static final int GRAY_TRC_TAG = 0x6B545243; // 'kTRC'
    private static final int A2B_TAG = 0x41324230; // 'A2B0'
    private static final int A2B_ALT_TAG = 0x41324231; // 'A2B1'
    private static final int DEVICE_LINK_CLASS_SIG = 0x6C696E6B; // 'link'
    private static final int ABSTRACT_CLASS_SIG = 0x61627374; // 'abst'
    private static final int NAMED_COLOR_CLASS_SIG = 0x6E6D636C; // 'nmcl'

    // D50 white point of the profile connection space.
    private static final double D50_X = 0.9642;
    private static final double D50_Y = 1.0;
    private static final double D50_Z = 0.8249;
    // Black point of version 4 profiles that lack the matrix/TRC tags of their color space.
    private static final double DEFAULT_BLACK_X = 0.00336;
    private static final double DEFAULT_BLACK_Y = 0.0034731;
    private static final double DEFAULT_BLACK_Z = 0.00287;
    // Header version 4.0.
    private static final int VERSION_THRESHOLD = 0x04000000;

    /**
     * Multiplier applied in transformLut to LUT16 Lab outputs before they are scaled into L*, a*
     * and b*; LUT8 and lutAToB outputs use 1.
     */
    private static final float EXTENDED_RANGE_SCALE = 1.0039062f;
    private static final int LUT8_TYPE_SIG = 0x6D667431; // 'mft1'
    private static final int LUT16_TYPE_SIG = 0x6D667432; // 'mft2'
    private static final int LUT_AB_TYPE_SIG = 0x6D414220; // 'mAB '
    /**
     * Normalized XYZ outputs of both A2B paths are multiplied by this value, and
     * LutProfile.transform divides by it, so a table sample of 0.5 decodes to about 0.99998.
     */
    private static final float XYZ_RANGE_SCALE = 1.9999695f;

    private static final int RED_COLORANT_TAG = 0x7258595A; // 'rXYZ'
    private static final int GREEN_COLORANT_TAG = 0x6758595A; // 'gXYZ'
    private static final int BLUE_COLORANT_TAG = 0x6258595A; // 'bXYZ'
    private static final int RED_TRC_TAG = 0x72545243; // 'rTRC'
    private static final int GREEN_TRC_TAG = 0x67545243; // 'gTRC'
    private static final int BLUE_TRC_TAG = 0x62545243; // 'bTRC'

    /** Kind of transform the profile uses. */
    enum ProfileKind { MATRIX_SHAPER, LUT, LUT_AB }

    /**
     * Selects the branch taken in transform; the fields a kind does not use are left null, zero or
     * false by its constructor.
     */
    private final ProfileKind profileKind;
    /**
     * Number of device input components: 1 or 3 for MATRIX_SHAPER, 1 to 8 for LUT and 1 to 4 for
     * LUT_AB, as enforced by the parsers.
     */
    final int channels;
    /**
     * For RGB the nine values hold red, green and blue colorant XYZ in that order, so X is read
     * from entries 0, 3 and 6. For gray with an XYZ PCS it is the D50 white, and for gray with a
     * Lab PCS it is null.
     */
    private final float[] matrix;
    /**
     * One curve per device channel, applied before the matrix or Lab step.
     */
    private final ToneCurve[] curves;
    private final boolean labPcs;
    // LUT profiles: multidimensional interpolation table and per-channel evaluation tables.
    private final int gridPoints;
    private final float[][] inputTables;
    private final float[][] outputTables;
    /**
     * Three output values per grid point, with the first input channel varying slowest, matching
     * the index built in interpolateGrid.
     */
    private final float[] clut;
    // Whether the tables emit Lab (otherwise XYZ).
    private final boolean labOutput;
    // LUT16 tables: Lab values are scaled by 257/256.
    private final boolean extendedRange;
    // lutAToB tags: curves, matrix and multidimensional interpolation table.
    private final LutAbData lutData;
    // Black point, D50-relative CIE XYZ.
    private final double[] blackPoint;

    /** Copies {@code other}, replacing only the black point. */
    private IccProfile(IccProfile other, double[] blackPoint) {
        // The other profile's arrays and LUT data are shared by reference, not duplicated; parse
        // needs this constructor because the black point can only be computed once the transform
        // has been built.
        this.profileKind = other.profileKind;
        this.channels = other.channels;
        this.matrix = other.matrix;
        this.curves = other.curves;
        this.labPcs = other.labPcs;
        this.gridPoints = other.gridPoints;
        this.inputTables = other.inputTables;
        this.outputTables = other.outputTables;
        this.clut = other.clut;
        this.labOutput = other.labOutput;
        this.extendedRange = other.extendedRange;
        this.lutData = other.lutData;
        this.blackPoint = blackPoint;
    }

    /**
     * The black point stays null here; parse replaces it through the copy constructor.
     */
    private IccProfile(int channels, float[] matrix, ToneCurve[] curves, boolean labPcs) {
        this.profileKind = ProfileKind.MATRIX_SHAPER;
        this.channels = channels;
        this.matrix = matrix;
        this.curves = curves;
        this.labPcs = labPcs;
        this.gridPoints = 0;
        this.inputTables = null;
        this.outputTables = null;
        this.clut = null;
        this.labOutput = false;
        this.extendedRange = false;
        this.lutData = null;
        this.blackPoint = null;
    }

    /**
     * extendedRange is true for LUT16 tags only, which makes transformLut apply
     * EXTENDED_RANGE_SCALE to Lab outputs.
     */
    private IccProfile(int channels, int gridPoints, float[][] inputTables, float[][] outputTables,
                       float[] clut, boolean labOutput, boolean extendedRange) {
        this.profileKind = ProfileKind.LUT;
        this.channels = channels;
        this.matrix = null;
        this.curves = null;
        this.labPcs = false;
        this.gridPoints = gridPoints;
        this.inputTables = inputTables;
        this.outputTables = outputTables;
        this.clut = clut;
        this.labOutput = labOutput;
        this.extendedRange = extendedRange;
        this.lutData = null;
        this.blackPoint = null;
    }

    /**
     * labOutput is copied from lutData so the field and the value transformLutAb reads always
     * agree.
     */
    private IccProfile(int channels, LutAbData lutData) {
        this.profileKind = ProfileKind.LUT_AB;
        this.channels = channels;
        this.matrix = null;
        this.curves = null;
        this.labPcs = false;
        this.gridPoints = 0;
        this.inputTables = null;
        this.outputTables = null;
        this.clut = null;
        this.labOutput = lutData.labOutput;
        this.extendedRange = false;
        this.lutData = lutData;
        this.blackPoint = null;
    }

    /** Parses profile bytes, or returns null when the profile is malformed or unsupported. */
    public static IccProfile parse(byte[] data) {
        // 132 bytes is the least that holds the header and the tag count; anything shorter, or
        // null, yields null.
        if (data == null || data.length < TAG_COUNT_OFFSET + 4) {
            return null;
        }
        int pcsSignature = readInt32(data, PCS_OFFSET);
        int colorSpaceSignature = readInt32(data, COLOR_SPACE_OFFSET);
        int tagCount = readInt32(data, TAG_COUNT_OFFSET);
        // A count with the high bit set reads as negative and is rejected along with counts over
        // 4096, which bounds the loop before any entry is read.
        if (tagCount < 0 || tagCount > 4096) {
            return null;
        }
        Map<Integer, int[]> tags = new HashMap<>();
        int tagTable = TAG_COUNT_OFFSET + 4;
        // Each entry is signature, offset and size. A table running past the end returns null; for
        // example, 3 tags need 132 + 36 = 168 bytes.
        for (int i = 0; i < tagCount; i++) {
            int entry = tagTable + i * 12;
            if (entry + 12 > data.length) {
                return null;
            }
            // A repeated signature overwrites the earlier entry, so the last one in the table
            // wins.
            tags.put(readInt32(data, entry),
                new int[]{readInt32(data, entry + 4), readInt32(data, entry + 8)});
        }
        // The transform is built first because readPcsBlackPoint falls back to it when no separate
        // A2B table can be parsed.
        IccProfile built = buildProfile(data, tags, pcsSignature, colorSpaceSignature);
        if (built == null) {
            return null;
        }
        return new IccProfile(built,
            readPcsBlackPoint(data, tags, built, pcsSignature, colorSpaceSignature));
    }

    /** The profile's own transform, without its black point. */
    private static IccProfile buildProfile(byte[] data, Map<Integer, int[]> tags,
                                           int pcsSignature, int colorSpaceSignature) {
        // Representations are tried in a fixed order, so an RGB profile with a complete matrix/TRC
        // set uses it even when A2B0 is present. If any of the six tags is missing or unreadable,
        // control falls through to A2B0.
        if (pcsSignature == XYZ_COLOR_SPACE_SIG && colorSpaceSignature == RGB_COLOR_SPACE_SIG) {
            float[] red = readXyzTag(data, tags.get(RED_COLORANT_TAG));
            float[] green = readXyzTag(data, tags.get(GREEN_COLORANT_TAG));
            float[] blue = readXyzTag(data, tags.get(BLUE_COLORANT_TAG));
            ToneCurve redCurve = readCurveTag(data, tags.get(RED_TRC_TAG));
            ToneCurve greenCurve = readCurveTag(data, tags.get(GREEN_TRC_TAG));
            ToneCurve blueCurve = readCurveTag(data, tags.get(BLUE_TRC_TAG));
            if (red != null && green != null && blue != null
                    && redCurve != null && greenCurve != null && blueCurve != null) {
                // Each colorant contributes three consecutive entries, which is the column layout
                // transform expects.
                float[] matrix = {
                    red[0], red[1], red[2],
                    green[0], green[1], green[2],
                    blue[0], blue[1], blue[2],
                };
                return new IccProfile(3, matrix, new ToneCurve[] {redCurve, greenCurve, blueCurve}, false);
            }
        }
        if (pcsSignature == XYZ_COLOR_SPACE_SIG && colorSpaceSignature == GRAY_COLOR_SPACE_SIG) {
            ToneCurve gray = readCurveTag(data, tags.get(GRAY_TRC_TAG));
            if (gray != null) {
                // Gray maps onto the D50 white.
                return new IccProfile(1, new float[] {(float) D50_X, (float) D50_Y, (float) D50_Z}, new ToneCurve[] {gray}, false);
            }
        }
        // No matrix is needed here, because transform converts the curve output directly as L*.
        if (pcsSignature == LAB_COLOR_SPACE_SIG && colorSpaceSignature == GRAY_COLOR_SPACE_SIG) {
            ToneCurve gray = readCurveTag(data, tags.get(GRAY_TRC_TAG));
            if (gray != null) {
                return new IccProfile(1, null, new ToneCurve[] {gray}, true);
            }
        }
        // The map value is {offset, size}; only the offset is used for the LUT.
        int[] a2b = tags.get(A2B_TAG);
        // A2B0 is only used with an XYZ or Lab PCS, and the PCS decides whether the table outputs
        // are decoded as Lab.
        if (a2b != null && (pcsSignature == XYZ_COLOR_SPACE_SIG || pcsSignature == LAB_COLOR_SPACE_SIG)) {
            IccProfile lut = parseLut(data, a2b[0], pcsSignature == LAB_COLOR_SPACE_SIG);
            if (lut != null) {
                return lut;
            }
        }
        return null;
    }

    /** Parses a LUT8 or LUT16 tag at {@code offset}; lutAToB tags go to {@link #parseLutAb}. */
    static IccProfile parseLut(byte[] data, int offset, boolean labOutput) {
        // 48 bytes cover the type signature, the channel and grid bytes and the region up to where
        // LUT8 tables begin.
        if (offset < 0 || offset + 48 > data.length) {
            return null;
        }
        // LUT16 reads two-byte samples, LUT8 reads one-byte samples, and lutAToB tags are handed
        // off whole to parseLutAb.
        int type = readInt32(data, offset);
        boolean wide;
        if (type == LUT16_TYPE_SIG) {
            wide = true;
        } else if (type == LUT8_TYPE_SIG) {
            wide = false;
        } else if (type == LUT_AB_TYPE_SIG) {
            return parseLutAb(data, offset, labOutput);
        } else {
            return null;
        }
        // Header bytes 8, 9 and 10 hold input channels, output channels and grid points per
        // dimension.
        int inputChannels = data[offset + 8] & 0xff;
        int outputChannels = data[offset + 9] & 0xff;
        int gridPoints = data[offset + 10] & 0xff;
        // Three outputs are required because the grid interpolation and Lab/XYZ decoding always
        // produce three values. The limit of 8 inputs caps the corner count at 256.
        if (outputChannels != 3 || inputChannels < 1 || inputChannels > 8 || gridPoints < 2) {
            return null;
        }
        int inputEntries;
        int outputEntries;
        int position;
        int bytesPerSample;
        // LUT16 stores its input and output table lengths at bytes 48 and 50 and its data starts
        // at 52; LUT8 always has 256-entry tables starting at 48.
        if (wide) {
            if (offset + 52 > data.length) {
                return null;
            }
            inputEntries = readUInt16(data, offset + 48);
            outputEntries = readUInt16(data, offset + 50);
            position = offset + 52;
            bytesPerSample = 2;
        } else {
            inputEntries = 256;
            outputEntries = 256;
            position = offset + 48;
            bytesPerSample = 1;
        }
        if (inputEntries < 2 || outputEntries < 2) {
            return null;
        }
        // The product is capped at one million points before anything is allocated. For example,
        // 33 points over 3 inputs gives 35,937, but over 4 inputs gives 1,185,921 and is rejected.
        long gridSize = 1L;
        for (int i = 0; i < inputChannels; i++) {
            gridSize *= gridPoints;
            if (gridSize > 1_000_000L) {
                return null;
            }
        }
        // The whole data block is checked in long arithmetic before reading. For example, LUT8
        // with 3 inputs and 17 points needs 768 + 14,739 + 768 = 16,275 bytes after the header.
        if (position + ((long) inputChannels * inputEntries + gridSize * outputChannels
                + (long) outputChannels * outputEntries) * bytesPerSample > data.length) {
            return null;
        }
        // The data is read in file order: all input tables, then the grid, then all output tables,
        // with position advancing continuously across them.
        float[][] inputTables = new float[inputChannels][];
        for (int i = 0; i < inputChannels; i++) {
            inputTables[i] = new float[inputEntries];
            for (int j = 0; j < inputEntries; j++) {
                inputTables[i][j] = readSample(data, position, wide);
                position += bytesPerSample;
            }
        }
        // The int cast fits because gridSize is at most one million and there are three outputs.
        float[] clut = new float[(int) gridSize * outputChannels];
        for (int i = 0; i < clut.length; i++) {
            clut[i] = readSample(data, position, wide);
            position += bytesPerSample;
        }
        float[][] outputTables = new float[outputChannels][];
        for (int i = 0; i < outputChannels; i++) {
            outputTables[i] = new float[outputEntries];
            for (int j = 0; j < outputEntries; j++) {
                outputTables[i][j] = readSample(data, position, wide);
                position += bytesPerSample;
            }
        }
        return new IccProfile(inputChannels, gridPoints, inputTables, outputTables, clut, labOutput, wide);
    }

    /** Parses a lutAToB tag at {@code offset}; every stage is optional, but one must exist. */
    private static IccProfile parseLutAb(byte[] data, int offset, boolean labOutput) {
        // The lutAToB header is 32 bytes, ending with five stage offsets.
        if (offset + 32 > data.length) {
            return null;
        }
        int inputChannels = data[offset + 8] & 0xff;
        int outputChannels = data[offset + 9] & 0xff;
        // At most 4 inputs are accepted, so the corner loop in interpolateNdGrid visits at most 16
        // corners.
        if (outputChannels != 3 || inputChannels < 1 || inputChannels > 4) {
            return null;
        }
        // Stage offsets are relative to the tag start, and zero marks a stage as absent.
        int bCurvesOffset = readInt32(data, offset + 12);
        int matrixOffset = readInt32(data, offset + 16);
        int mCurvesOffset = readInt32(data, offset + 20);
        int clutOffset = readInt32(data, offset + 24);
        int aCurvesOffset = readInt32(data, offset + 28);
        ToneCurve[] inputCurves = null;
        if (aCurvesOffset != 0) {
            // A curves come one per input channel, packed back to back.
            inputCurves = parseCurves(data, offset + aCurvesOffset, inputChannels);
            if (inputCurves == null) {
                return null;
            }
        }
        int[] gridSizes = null;
        float[] clut = null;
        if (clutOffset != 0) {
            int clutStart = offset + clutOffset;
            // 20 bytes must follow clutStart: 16 grid-size bytes, a precision byte and three more
            // before the samples.
            if (clutStart < 0 || clutStart > data.length - 20) {
                return null;
            }
            gridSizes = new int[inputChannels];
            long gridSize = 1L;
            for (int i = 0; i < inputChannels; i++) {
                // Only the first inputChannels of the 16 grid-size bytes are used; any size below
                // 2 rejects the tag.
                gridSizes[i] = data[clutStart + i] & 0xff;
                if (gridSizes[i] < 2) {
                    return null;
                }
                gridSize *= gridSizes[i];
                if (gridSize > 1_000_000L) {
                    return null;
                }
            }
            // The precision byte selects one-byte or two-byte samples; other values are rejected.
            int precision = data[clutStart + 16] & 0xff;
            if (precision != 1 && precision != 2) {
                return null;
            }
            boolean wide = precision == 2;
            int bytesPerSample = wide ? 2 : 1;
            long sampleCount = gridSize * outputChannels;
            int position = clutStart + 20;
            if (position + sampleCount * bytesPerSample > data.length) {
                return null;
            }
            clut = new float[(int) sampleCount];
            for (int i = 0; i < clut.length; i++) {
                clut[i] = readSample(data, position, wide);
                position += bytesPerSample;
            }
        }
        ToneCurve[] clutCurves = null;
        if (mCurvesOffset != 0) {
            // M curves always number three, one per grid output.
            clutCurves = parseCurves(data, offset + mCurvesOffset, 3);
            if (clutCurves == null) {
                return null;
            }
        }
        float[] matrix = null;
        if (matrixOffset != 0) {
            int matrixStart = offset + matrixOffset;
            // The matrix holds 12 s15Fixed16 values: nine coefficients in row order, then three
            // offsets added in transformLutAb.
            if (matrixStart < 0 || matrixStart > data.length - 48) {
                return null;
            }
            matrix = new float[12];
            for (int i = 0; i < 12; i++) {
                matrix[i] = readFixed16(data, matrixStart + i * 4);
            }
        }
        ToneCurve[] outputCurves = null;
        if (bCurvesOffset != 0) {
            outputCurves = parseCurves(data, offset + bCurvesOffset, 3);
            if (outputCurves == null) {
                return null;
            }
        }
        // A tag with every offset zero has no stage to apply and is rejected.
        if (inputCurves == null && clut == null && clutCurves == null && matrix == null
                && outputCurves == null) {
            return null;
        }
        return new IccProfile(inputChannels,
            new LutAbData(inputCurves, gridSizes, clut, clutCurves, matrix, outputCurves, labOutput));
    }

    /**
     * Returns a matrix/TRC RGB profile, or null when the profile is not parseable or
     * uses another representation (for example LUT tag types or gray).
     */
    public static IccProfile parseRgbMatrix(byte[] data) {
        // Full parsing runs first; the result is kept only for a three-channel matrix/TRC profile,
        // so gray and LUT profiles give null.
        IccProfile profile = parse(data);
        return profile != null && profile.profileKind == ProfileKind.MATRIX_SHAPER
            && profile.channels == 3 ? profile : null;
    }

    /** Number of device channels. */
    public int getChannels() { return channels; }

    /**
     * Transforms device RGB components into the XYZ PCS (channels must be 3).
     */
    public float[] transform(float r, float g, float b) {
        // Wraps the components in an array for the general transform.
        return transform(new float[] {r, g, b});
    }

    /** Transforms device components to the XYZ PCS. */
    public float[] transform(float[] in) {
        // On the shaper path `in` must hold at least channels entries; the LUT paths treat missing
        // entries as 0.
        if (profileKind == ProfileKind.LUT) {
            return transformLut(in);
        }
        if (profileKind == ProfileKind.LUT_AB) {
            return transformLutAb(in);
        }
        // Gray with an XYZ PCS scales the D50 white, so v = 0.5 gives (0.4821, 0.5, 0.41245). With
        // a Lab PCS it gives L* 50, whose Y is about 0.184.
        if (channels == 1) {
            float v = curves[0].apply(in[0]);
            return labPcs
                ? labToFloats(v * 100.0f, 0.0f, 0.0f)
                : new float[] {
                    matrix[0] * v, matrix[1] * v, matrix[2] * v,
                };
        }
        // Each channel passes through its own curve before the matrix mixes them; r = 1 with g = b
        // = 0 returns the red colorant XYZ unchanged.
        float r = curves[0].apply(in[0]);
        float g = curves[1].apply(in[1]);
        float b = curves[2].apply(in[2]);
        return new float[] {
            matrix[0] * r + matrix[3] * g + matrix[6] * b,
            matrix[1] * r + matrix[4] * g + matrix[7] * b,
            matrix[2] * r + matrix[5] * g + matrix[8] * b,
        };
    }

    private float[] transformLut(float[] in) {
        // The LUT8/LUT16 path runs input tables, then the shared-size grid, then output tables,
        // and finally decodes Lab or XYZ.
        int n = channels;
        float[] translated = new float[n];
        for (int i = 0; i < n; i++) {
            translated[i] = interpolateCurve(inputTables[i], i < in.length ? in[i] : 0f);
        }
        float[] pcs = interpolateGrid(translated);
        for (int i = 0; i < 3; i++) {
            pcs[i] = interpolateCurve(outputTables[i], pcs[i]);
        }
        // Lab decoding maps L* = p × 100 and a*, b* = p × 255 − 128, so outputs of 0.5 give L* 50
        // and a* = b* = −0.5 before any extended-range factor.
        if (labOutput) {
            float f = extendedRange ? EXTENDED_RANGE_SCALE : 1.0f;
            return labToFloats(
                pcs[0] * f * 100.0f, pcs[1] * f * 255.0f - 128.0f, pcs[2] * f * 255.0f - 128.0f);
        }
        // XYZ outputs are normalized table values, widened by XYZ_RANGE_SCALE.
        return new float[] {
            pcs[0] * XYZ_RANGE_SCALE, pcs[1] * XYZ_RANGE_SCALE, pcs[2] * XYZ_RANGE_SCALE,
        };
    }

    /**
     * Multilinear interpolation: each input is clamped to [0, 1] and split into a cell index and a
     * fraction. An input of exactly 1 lands on the last grid point with fraction 0, so the upper
     * neighbour gets zero weight.
     */
    private float[] interpolateGrid(float[] in) {
        int n = channels;
        int grid = gridPoints;
        int[] low = new int[n];
        float[] frac = new float[n];
        for (int i = 0; i < n; i++) {
            float v = in[i] < 0f ? 0f : in[i] > 1f ? 1f : in[i];
            float position = v * (grid - 1);
            int index = (int) position;
            if (index >= grid - 1) {
                low[i] = grid - 1;
                frac[i] = 0f;
            } else {
                low[i] = index;
                frac[i] = position - index;
            }
        }
        float[] result = new float[3];
        // Each of the 2^n corners picks, for channel i, the low point when bit i is 0 and the next
        // point when it is 1, weighted by 1 − frac or frac.
        int corners = 1 << n;
        for (int corner = 0; corner < corners; corner++) {
            float weight = 1f;
            int index = 0;
            for (int i = 0; i < n; i++) {
                int bit = (corner >> i) & 1;
                int sample = low[i] + bit;
                // The clamp keeps the upper neighbour inside the grid when low is already the last
                // point; that corner's weight is zero in that case.
                if (sample > grid - 1) sample = grid - 1;
                weight *= bit == 1 ? frac[i] : 1f - frac[i];
                // Channel 0 is the most significant digit, matching the table order. For example,
                // with grid 17 and low (1, 2, 3), index = (1·17 + 2)·17 + 3 = 326, which reads
                // samples 978 to 980.
                index = index * grid + sample;
            }
            // Zero-weight corners are skipped because they cannot change the sum.
            if (weight != 0f) {
                int offset = index * 3;
                result[0] += weight * clut[offset];
                result[1] += weight * clut[offset + 1];
                result[2] += weight * clut[offset + 2];
            }
        }
        return result;
    }

    /** lutAToB transform: curves A, CLUT, curves M, matrix, curves B. */
    private float[] transformLutAb(float[] in) {
        // Missing inputs are padded with 0 so every stage can index all channels.
        int n = channels;
        float[] v = new float[n];
        for (int i = 0; i < n; i++) {
            v[i] = i < in.length ? in[i] : 0f;
        }
        if (lutData.inputCurves != null) {
            for (int i = 0; i < n; i++) {
                v[i] = lutData.inputCurves[i].apply(v[i]);
            }
        }
        // Without a grid, the first three values pass straight on; fewer than three inputs are
        // padded with 0, and a fourth input is not carried forward.
        float[] pcs = lutData.clut != null
            ? interpolateNdGrid(v, n, lutData.gridPoints, lutData.clut)
            : new float[] {v[0], n > 1 ? v[1] : 0f, n > 2 ? v[2] : 0f};
        if (lutData.clutCurves != null) {
            for (int i = 0; i < 3; i++) {
                pcs[i] = lutData.clutCurves[i].apply(pcs[i]);
            }
        }
        // The matrix is applied in row order, with entries 9 to 11 added as offsets.
        if (lutData.matrix != null) {
            float[] e = lutData.matrix;
            pcs = new float[] {
                e[0] * pcs[0] + e[1] * pcs[1] + e[2] * pcs[2] + e[9],
                e[3] * pcs[0] + e[4] * pcs[1] + e[5] * pcs[2] + e[10],
                e[6] * pcs[0] + e[7] * pcs[1] + e[8] * pcs[2] + e[11],
            };
        }
        if (lutData.outputCurves != null) {
            for (int i = 0; i < 3; i++) {
                pcs[i] = lutData.outputCurves[i].apply(pcs[i]);
            }
        }
        if (lutData.labOutput) {
            return labToFloats(pcs[0] * 100.0f, pcs[1] * 255.0f - 128.0f, pcs[2] * 255.0f - 128.0f);
        }
        return new float[] {
            pcs[0] * XYZ_RANGE_SCALE, pcs[1] * XYZ_RANGE_SCALE, pcs[2] * XYZ_RANGE_SCALE,
        };
    }

    /** Multilinear CLUT interpolation over a grid with a size per input channel. */
    private static float[] interpolateNdGrid(float[] in, int n, int[] grid, float[] table) {
        // Works like interpolateGrid, but each dimension has its own size, so index is a
        // mixed-radix number.
        int[] low = new int[n];
        float[] frac = new float[n];
        for (int i = 0; i < n; i++) {
            int g = grid[i];
            float v = in[i] < 0f ? 0f : in[i] > 1f ? 1f : in[i];
            float position = v * (g - 1);
            int index = (int) position;
            if (index >= g - 1) {
                low[i] = g - 1;
                frac[i] = 0f;
            } else {
                low[i] = index;
                frac[i] = position - index;
            }
        }
        float[] result = new float[3];
        int corners = 1 << n;
        for (int corner = 0; corner < corners; corner++) {
            float weight = 1f;
            int index = 0;
            for (int i = 0; i < n; i++) {
                int size = grid[i];
                int bit = (corner >> i) & 1;
                int sample = low[i] + bit;
                if (sample > size - 1) sample = size - 1;
                weight *= bit == 1 ? frac[i] : 1f - frac[i];
                // For example, with sizes {9, 17} and low (2, 5), index = 2·17 + 5 = 39, which
                // reads samples 117 to 119.
                index = index * size + sample;
            }
            if (weight != 0f) {
                int offset = index * 3;
                result[0] += weight * table[offset];
                result[1] += weight * table[offset + 1];
                result[2] += weight * table[offset + 2];
            }
        }
        return result;
    }

    /**
     * Linear interpolation over table entries spread evenly across [0, 1]. For example, with 5
     * entries and v = 0.3, position is 1.2, giving t[1] + 0.2·(t[2] − t[1]); v = 1 returns the
     * last entry.
     */
    static float interpolateCurve(float[] table, float v) {
        v = v < 0f ? 0f : v > 1f ? 1f : v;
        float position = v * (table.length - 1);
        int index = (int) position;
        if (index >= table.length - 1) {
            return table[table.length - 1];
        }
        return table[index] + (table[index + 1] - table[index]) * (position - index);
    }

    /** CIE L*a*b* (D50) to XYZ with the D50 white. */
    private static float[] labToFloats(float l, float a, float b) {
        // Narrows the double results of labToXyz for the float transform paths.
        double[] xyz = labToXyz(l, a, b);
        return new float[] {(float) xyz[0], (float) xyz[1], (float) xyz[2]};
    }

    /** CIE L*a*b* (D50) to XYZ. */
    static double[] labToXyz(double l, double a, double b) {
        // The factors 0.002 and 0.005 undo the 500 and 200 used in xyzToLab. For example, L* 100
        // with a* = b* = 0 gives fy = 1 and returns the D50 white.
        double fy = (l + 16) / 116;
        return new double[] {
            labInverse(fy + 0.002 * a) * D50_X,
            labInverse(fy) * D50_Y,
            labInverse(fy - 0.005 * b) * D50_Z,
        };
    }

    /** XYZ to CIE L*a*b* (D50). */
    static double[] xyzToLab(double x, double y, double z) {
        // Inputs are divided by the D50 white first, so D50 itself maps to L* 100, a* 0, b* 0.
        double fx = labForward(x / D50_X);
        double fy = labForward(y / D50_Y);
        double fz = labForward(z / D50_Z);
        return new double[] {116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
    }

    /**
     * Below the threshold a linear segment is used, above it a cube root; its constants are the
     * inverse of labInverse, so xyzToLab and labToXyz undo each other.
     */
    private static double labForward(double t) {
        return t <= 0.008856451679035631 ? 7.787037037037037 * t + 0.13793103448275862
            : Math.pow(t, 0.3333333333333333);
    }

    /**
     * The linear segment below the threshold mirrors labForward's; above it the value is cubed.
     */
    private static double labInverse(double t) {
        return t <= 0.20689655172413793 ? 0.12841854934601665 * (t - 0.13793103448275862) : t * t * t;
    }

    /** The profile's black point, D50-relative CIE XYZ. */
    public double[] getBlackPoint() {
        // Returns a copy so callers cannot change the stored point; profiles from parse always
        // have one.
        return blackPoint.clone();
    }

    /**
     * Black point of the profile: zero for device-link, abstract and named color profiles;
     * for version 4 profiles the device black through {@code A2B1} when the matrix/TRC tags of
     * the color space exist, else a fixed default; for older profiles the device black
     * through {@code A2B0}.
     */
    private static double[] readPcsBlackPoint(byte[] data, Map<Integer, int[]> tags,
                                              IccProfile profile, int pcsSignature,
                                              int colorSpaceSignature) {
        // Device-link, abstract and named color classes get a zero black point and go no further.
        int deviceClass = readInt32(data, DEVICE_CLASS_OFFSET);
        if (deviceClass == DEVICE_LINK_CLASS_SIG || deviceClass == ABSTRACT_CLASS_SIG
                || deviceClass == NAMED_COLOR_CLASS_SIG) {
            return new double[3];
        }
        // The version is compared unsigned, so any header version word at or above 0x04000000
        // takes the version 4 branch; 0x02100000, for example, takes the A2B0 path.
        if (Integer.compareUnsigned(readInt32(data, VERSION_OFFSET), VERSION_THRESHOLD) >= 0) {
            // Version 4 profiles prefer A2B1 when the color space's matrix/TRC tags are listed,
            // and otherwise use the fixed default.
            return hasRequiredTags(tags, colorSpaceSignature)
                ? computeBlackPoint(data, tags, profile, pcsSignature, colorSpaceSignature, A2B_ALT_TAG)
                : new double[] {DEFAULT_BLACK_X, DEFAULT_BLACK_Y, DEFAULT_BLACK_Z};
        }
        return computeBlackPoint(data, tags, profile, pcsSignature, colorSpaceSignature, A2B_TAG);
    }

    /**
     * Only checks that the tags are listed, not that they parse; color spaces other than gray and
     * RGB always yield false.
     */
    private static boolean hasRequiredTags(Map<Integer, int[]> tags, int colorSpaceSignature) {
        if (colorSpaceSignature == GRAY_COLOR_SPACE_SIG) {
            return tags.containsKey(GRAY_TRC_TAG);
        }
        if (colorSpaceSignature == RGB_COLOR_SPACE_SIG) {
            return tags.containsKey(RED_COLORANT_TAG) && tags.containsKey(GREEN_COLORANT_TAG)
                && tags.containsKey(BLUE_COLORANT_TAG) && tags.containsKey(RED_TRC_TAG)
                && tags.containsKey(GREEN_TRC_TAG) && tags.containsKey(BLUE_TRC_TAG);
        }
        return false;
    }

    /**
     * Device black through the {@code a2bTag} table (or {@code A2B0}, or the profile
     * itself), with L* limited to 0..50 and 0 above 95.
     */
    static double[] computeBlackPoint(byte[] data, Map<Integer, int[]> tags, IccProfile profile,
                                      int pcsSignature, int colorSpaceSignature, int a2bTag) {
        // Device black is all zeros for gray and RGB and all ones for CMYK and CMY; any other
        // color space gets a zero black point.
        float[] deviceBlack;
        if (colorSpaceSignature == GRAY_COLOR_SPACE_SIG) {
            deviceBlack = new float[] {0f};
        } else if (colorSpaceSignature == RGB_COLOR_SPACE_SIG) {
            deviceBlack = new float[] {0f, 0f, 0f};
        } else if (colorSpaceSignature == CMYK_COLOR_SPACE_SIG) {
            deviceBlack = new float[] {1f, 1f, 1f, 1f};
        } else if (colorSpaceSignature == CMY_COLOR_SPACE_SIG) {
            deviceBlack = new float[] {1f, 1f, 1f};
        } else {
            return new double[3];
        }
        // A color-space/channel mismatch, such as a gray header on a three-channel table, gives a
        // zero black point instead of a short input array.
        if (deviceBlack.length != profile.channels) {
            return new double[3];
        }
        IccProfile abSource = null;
        // When the requested tag is missing, A2B0 is tried before falling back to the profile's
        // own transform.
        int[] a2b = tags.get(a2bTag);
        if (a2b == null) {
            a2b = tags.get(A2B_TAG);
        }
        if (a2b != null && (pcsSignature == XYZ_COLOR_SPACE_SIG || pcsSignature == LAB_COLOR_SPACE_SIG)) {
            abSource = parseLut(data, a2b[0], pcsSignature == LAB_COLOR_SPACE_SIG);
        }
        // An absent or unparseable table leaves the already built profile as the source.
        if (abSource == null) {
            abSource = profile;
        }
        if (abSource.channels != deviceBlack.length) {
            return new double[3];
        }
        float[] deviceBlackXyz = abSource.transform(deviceBlack);
        double[] pcsLabBlackPoint =
            xyzToLab(deviceBlackXyz[0], deviceBlackXyz[1], deviceBlackXyz[2]);
        double source = pcsLabBlackPoint[0];
        // L* above 95 is treated as no black and set to 0, negatives become 0, and values above 50
        // become 50, while a* and b* are kept. For example, 30 stays 30, 60 becomes 50 and 97
        // becomes 0.
        source = source > 95.0 ? 0.0 : source < 0.0 ? 0.0 : source > 50.0 ? 50.0 : source;
        return labToXyz(source, pcsLabBlackPoint[1], pcsLabBlackPoint[2]);
    }

    /**
     * An XYZType record is 20 bytes: the signature, four bytes skipped, then three s15Fixed16
     * values at 8, 12 and 16. Only the first XYZ triple is read.
     */
    private static float[] readXyzTag(byte[] data, int[] tag) {
        if (tag == null) {
            return null;
        }
        int offset = tag[0];
        if (offset < 0 || offset + 20 > data.length || readInt32(data, offset) != XYZ_COLOR_SPACE_SIG) {
            return null;
        }
        return new float[] {
            readFixed16(data, offset + 8),
            readFixed16(data, offset + 12),
            readFixed16(data, offset + 16),
        };
    }

    /**
     * Only the tag's offset is used; the recorded size is not checked.
     */
    private static ToneCurve readCurveTag(byte[] data, int[] tag) {
        return tag == null ? null : parseCurve(data, tag[0]);
    }

    /** Parses {@code count} consecutive curveType/parametricCurveType records at {@code offset}. */
    private static ToneCurve[] parseCurves(byte[] data, int offset, int count) {
        ToneCurve[] curves = new ToneCurve[count];
        int position = offset;
        for (int i = 0; i < count; i++) {
            ToneCurve curve = parseCurve(data, position);
            int size = curveTagSize(data, position);
            if (curve == null || size <= 0) {
                return null;
            }
            curves[i] = curve;
            position += (size + 3) & ~3;
        }
        return curves;
    }

    /**
     * Both supported record types start with a signature and four skipped bytes, so 12 bytes are
     * the minimum read.
     */
    private static ToneCurve parseCurve(byte[] data, int offset) {
        if (offset < 0 || offset + 12 > data.length) {
            return null;
        }
        int type = readInt32(data, offset);
        if (type == 0x63757276) { // 'curv'
            int entries = readInt32(data, offset + 8);
            // A 'curv' with no entries is the identity, expressed as gamma 1.
            if (entries == 0) {
                return ToneCurve.fromGamma(1f);
            }
            if (entries == 1) {
                if (offset + 14 > data.length) {
                    return null;
                }
                // One entry is a u8Fixed8 gamma; 0x0233 gives 563/256 = 2.199.
                return ToneCurve.fromGamma(readUInt16(data, offset + 12) / 256f);
            }
            // Checked in long arithmetic so a large entry count cannot wrap around before the
            // bounds test.
            if (entries < 0 || offset + 12L + entries * 2L > data.length) {
                return null;
            }
            float[] table = new float[entries];
            int pos = offset + 12;
            for (int i = 0; i < entries; i++) {
                // Table samples are 16-bit values normalized by 65535.
                table[i] = readUInt16(data, pos + i * 2) / 65535f;
            }
            return ToneCurve.fromTable(table);
        }
        if (type == 0x70617261) { // 'para'
            // The function type selects how many s15Fixed16 parameters follow: 1, 3, 4, 5 or 7 for
            // types 0 to 4.
            int function = readUInt16(data, offset + 8);
            int[] parameterCounts = {1, 3, 4, 5, 7};
            if (function > 4) {
                return null;
            }
            int parameterCount = parameterCounts[function];
            if (offset + 12 + parameterCount * 4 > data.length) {
                return null;
            }
            float[] parameters = new float[parameterCount];
            for (int i = 0; i < parameterCount; i++) {
                parameters[i] = readFixed16(data, offset + 12 + i * 4);
            }
            return ToneCurve.fromParametric(function, parameters);
        }
        return null;
    }

    /** Size of a curveType or parametricCurveType record, or -1 when unsupported. */
    private static int curveTagSize(byte[] data, int offset) {
        // A 'curv' record is 12 + 2 × entries bytes and a 'para' record is 12 + 4 × parameters
        // bytes; -1 tells parseCurves to stop.
        if (offset < 0 || offset + 12 > data.length) {
            return -1;
        }
        int type = readInt32(data, offset);
        if (type == 0x63757276) { // 'curv'
            int entries = readInt32(data, offset + 8);
            return entries < 0 ? -1 : 12 + entries * 2;
        }
        if (type == 0x70617261) { // 'para'
            int function = readUInt16(data, offset + 8);
            if (function > 4) {
                return -1;
            }
            return 12 + new int[] {1, 3, 4, 5, 7}[function] * 4;
        }
        return -1;
    }

    /**
     * Big-endian read; the bytes 52 47 42 20 give 0x52474220. Values with the top bit set come out
     * negative.
     */
    static int readInt32(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
            | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * Unsigned big-endian 16-bit read in the range 0 to 65535.
     */
    static int readUInt16(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /** A one- or two-byte sample normalised to [0, 1]. */
    static float readSample(byte[] data, int offset, boolean wide) {
        // For example, an 8-bit 128 gives about 0.502 and a 16-bit 0xFFFF gives exactly 1.0.
        return wide ? readUInt16(data, offset) / 65535f : (data[offset] & 0xff) / 255f;
    }

    /**
     * Signed 16.16 fixed point: 0x00010000 gives 1.0 and 0xFFFF0000 gives −1.0.
     */
    static float readFixed16(byte[] data, int offset) {
        return readInt32(data, offset) / 65536f;
    }

    /** Color tone reproduction curve: a gamma (one entry), a table or an ICC parametric curve. */
    static final class ToneCurve {
        /**
         * A non-null table selects table mode; otherwise type picks the parametric function, with
         * a plain gamma stored as type 0 and one parameter.
         */
        private final float[] table;
        private final int type;
        private final float[] params;

        private ToneCurve(float[] table, int type, float[] params) {
            this.table = table;
            this.type = type;
            this.params = params;
        }

        static ToneCurve fromTable(float[] table) {
            // Type -1 is never consulted, because apply checks the table first.
            return new ToneCurve(table, -1, null);
        }

        static ToneCurve fromGamma(float gamma) {
            return new ToneCurve(null, 0, new float[] {gamma});
        }

        static ToneCurve fromParametric(int type, float[] params) {
            return new ToneCurve(null, type, params);
        }

        /**
         * The input is clamped to [0, 1] but the output is not, so parametric offsets can yield
         * values outside that range.
         */
        float apply(float v) {
            v = v < 0f ? 0f : v > 1f ? 1f : v;
            if (table != null) {
                float position = v * (table.length - 1);
                int index = (int) position;
                if (index >= table.length - 1) {
                    return table[table.length - 1];
                }
                return table[index] + (table[index + 1] - table[index]) * (position - index);
            }
            return applyParametric(v);
        }

        /** parametricCurveType functions 0-4. */
        private float applyParametric(float v) {
            // params[0] is always the exponent. Types 1 and 2 switch at −b/a, and types 3 and 4
            // switch at params[4], below which a linear segment is used.
            float g = params[0];
            switch (type) {
                case 0:
                    // An exponent of exactly 1 returns v without calling pow.
                    return g == 1f ? v : (float) Math.pow(v, g);
                case 1: {
                    float a = params[1];
                    float b = params[2];
                    // Below −b/a the result is 0; type 2 instead returns c there and adds c above
                    // it.
                    return v >= -b / a ? (float) Math.pow(a * v + b, g) : 0f;
                }
                case 2: {
                    float a = params[1];
                    float b = params[2];
                    float c = params[3];
                    return v >= -b / a ? (float) Math.pow(a * v + b, g) + c : c;
                }
                case 3: {
                    float a = params[1];
                    float b = params[2];
                    float c = params[3];
                    // For example, with params[4] = 0.04, v = 0.02 gives c · 0.02 and v = 0.5 goes
                    // through the power branch.
                    return v >= params[4] ? (float) Math.pow(a * v + b, g) : c * v;
                }
                case 4: {
                    float a = params[1];
                    float b = params[2];
                    float c = params[3];
                    float d = params[4];
                    float e = params[5];
                    float f = params[6];
                    // Type 4 adds e above the switch point and f to the linear segment below it.
                    return v >= d ? (float) Math.pow(a * v + b, g) + e : c * v + f;
                }
                default:
                    return v;
            }
        }
    }

    /** Stages of a lutAToB tag; each stage may be null. */
    static final class LutAbData {
        /**
         * Stages appear here in the order transformLutAb applies them, apart from the grid sizes
         * that go with the table.
         */
        final ToneCurve[] inputCurves;
        /**
         * Per-dimension grid sizes, null exactly when clut is null.
         */
        final int[] gridPoints;
        final float[] clut;
        final ToneCurve[] clutCurves;
        /**
         * Twelve values: nine coefficients in row order, then three offsets.
         */
        final float[] matrix;
        final ToneCurve[] outputCurves;
        final boolean labOutput;

        LutAbData(ToneCurve[] inputCurves, int[] gridPoints, float[] clut, ToneCurve[] clutCurves,
                  float[] matrix, ToneCurve[] outputCurves, boolean labOutput) {
            this.inputCurves = inputCurves;
            this.gridPoints = gridPoints;
            this.clut = clut;
            this.clutCurves = clutCurves;
            this.matrix = matrix;
            this.outputCurves = outputCurves;
            this.labOutput = labOutput;
        }
    }

    /** PCS-to-device lookup table from a B2A1 or B2A0 tag of the LUT8 or LUT16 type. */
    public static final class LutProfile {

        /**
         * Tag signatures of the two PCS-to-device tables; B2A1 is chosen first when both exist.
         */
        private static final int B2A0_TAG = 0x42324130; // 'B2A0'
        private static final int B2A1_TAG = 0x42324131; // 'B2A1'
        /**
         * Device class that, together with a CMYK color space, selects the round-trip black point
         * in readBlackPointTag.
         */
        private static final int OUTPUT_CLASS_SIG = 0x70727472; // 'prtr'
        /**
         * Multiplies every Lab-encoded input for LUT16 tables before the input tables are applied.
         */
        private static final float LAB_ENCODE_SCALE = 0.99610895f;

        /**
         * Output count of the table, 1 to 15.
         */
        private final int deviceChannels;
        private final int gridPoints;
        /** Row-major CIE XYZ matrix; used only when the PCS is not Lab. */
        private final float[] matrix;
        /**
         * Three input tables, one per PCS component.
         */
        private final float[][] inputTables;
        /**
         * deviceChannels values per grid point, read through clutValue.
         */
        private final float[] clut;
        private final float[][] outputTables;
        /**
         * True when the PCS is Lab: transform then encodes its input as Lab instead of applying
         * the matrix.
         */
        private final boolean labOutput;
        private final boolean extendedRange;
        // Black point the PCS input is lifted onto, D50-relative CIE XYZ.
        private final double[] blackPoint;

        private LutProfile(int deviceChannels, int gridPoints, float[] matrix, float[][] inputTables,
                           float[] clut, float[][] outputTables, boolean labOutput,
                           boolean extendedRange, double[] blackPoint) {
            this.deviceChannels = deviceChannels;
            this.gridPoints = gridPoints;
            this.matrix = matrix;
            this.inputTables = inputTables;
            this.clut = clut;
            this.outputTables = outputTables;
            this.labOutput = labOutput;
            this.extendedRange = extendedRange;
            this.blackPoint = blackPoint;
        }

        /**
         * Shares every table with this instance and changes only the black point.
         */
        private LutProfile withBlackPoint(double[] blackPoint) {
            return new LutProfile(
                deviceChannels, gridPoints, matrix, inputTables, clut, outputTables,
                labOutput, extendedRange, blackPoint);
        }

        /** Parses a profile's B2A1 (or B2A0) table; null when absent, malformed or unsupported. */
        public static LutProfile parse(byte[] data) {
            // The same minimum length as IccProfile.parse; the PCS must be Lab or XYZ.
            if (data == null || data.length < TAG_COUNT_OFFSET + 4) {
                return null;
            }
            int pcsSignature = readInt32(data, PCS_OFFSET);
            if (pcsSignature != LAB_COLOR_SPACE_SIG && pcsSignature != XYZ_COLOR_SPACE_SIG) {
                return null;
            }
            int tagCount = readInt32(data, TAG_COUNT_OFFSET);
            // The whole tag table is bounds-checked before any entry is read. For example, 10 tags
            // need 132 + 120 = 252 bytes.
            if (tagCount < 0 || tagCount > 4096 || TAG_COUNT_OFFSET + 4 + 12 * (long) tagCount > data.length) {
                return null;
            }
            Map<Integer, int[]> tags = new HashMap<>();
            for (int i = 0; i < tagCount; i++) {
                int entry = TAG_COUNT_OFFSET + 4 + i * 12;
                tags.put(readInt32(data, entry),
                    new int[] { readInt32(data, entry + 4), readInt32(data, entry + 8) });
            }
            boolean labPcsConnection = pcsSignature == LAB_COLOR_SPACE_SIG;
            // B2A1 is preferred over B2A0.
            int[] tag = tags.containsKey(B2A1_TAG) ? tags.get(B2A1_TAG) : tags.get(B2A0_TAG);
            LutProfile profile = tag == null
                ? null : parseB2aTag(data, tag[0], tag[1], labPcsConnection);
            if (profile == null) {
                return null;
            }
            // The black point is added only after a table has parsed, so absent tables return null
            // without further work.
            return profile.withBlackPoint(readBlackPointTag(data, tags, labPcsConnection));
        }

        private static double[] readBlackPointTag(
                byte[] data, Map<Integer, int[]> tags, boolean labPcsConnection) {
            // The forward table (A2B1 preferred, then A2B0) is parsed to run device black back to
            // the PCS; without one the black point is zero.
            int colorSpaceSignature = readInt32(data, COLOR_SPACE_OFFSET);
            int[] a2b = tags.containsKey(A2B_ALT_TAG) ? tags.get(A2B_ALT_TAG) : tags.get(A2B_TAG);
            IccProfile transform = a2b == null
                ? null : parseLut(data, a2b[0], labPcsConnection);
            if (transform == null) {
                return new double[3];
            }
            if (readInt32(data, DEVICE_CLASS_OFFSET) == OUTPUT_CLASS_SIG
                    && colorSpaceSignature == CMYK_COLOR_SPACE_SIG) {
                // CMYK output profiles: PCS black through B2A0 and back through the A2B table,
                // kept on the neutral axis.
                int[] b2a0 = tags.get(B2A0_TAG);
                // The B2A0 table parsed here has a null black point, so its transform has no lift.
                LutProfile input = b2a0 == null
                    ? null : parseB2aTag(data, b2a0[0], b2a0[1], labPcsConnection);
                if (input == null || input.deviceChannels != transform.channels) {
                    return new double[3];
                }
                // XYZ (0, 0, 0) is taken to device values and back through the forward table,
                // which gives the black actually reached.
                float[] pcs = transform.transform(input.transform(new float[3]));
                double[] lab = xyzToLab(pcs[0], pcs[1], pcs[2]);
                // L* is clamped to 0 to 50 and a*, b* are forced to 0. For example, L* 12 gives fy
                // ≈ 0.2414, whose cube 0.01407 yields XYZ ≈ (0.01356, 0.01407, 0.01160).
                double blackY = lab[0] < 0.0 ? 0.0 : (lab[0] > 50.0 ? 50.0 : lab[0]);
                return labToXyz(blackY, 0.0, 0.0);
            }
            // Other profiles use the device-black rule, with the forward table as the fallback
            // profile and A2B1 as the preferred tag.
            return computeBlackPoint(
                data, tags, transform, readInt32(data, PCS_OFFSET), colorSpaceSignature, A2B_ALT_TAG);
        }

        /**
         * Parses a LUT8 or LUT16 tag of at least 52 bytes with three PCS input channels and
         * 1 to 15 device output channels.
         */
        private static LutProfile parseB2aTag(byte[] data, int offset, int tagSize, boolean labPcsConnection) {
            // tagSize is used only for the 52-byte minimum; the data bounds are checked against
            // the array length further on.
            if (offset < 0 || tagSize < 52 || offset + 52 > data.length) {
                return null;
            }
            int type = readInt32(data, offset);
            if (type != LUT16_TYPE_SIG && type != LUT8_TYPE_SIG) {
                return null;
            }
            boolean wide = type == LUT16_TYPE_SIG;
            // LUT8 tables are only accepted with a Lab PCS.
            if (!wide && !labPcsConnection) {
                return null;
            }
            int pcsChannels = data[offset + 8] & 0xff;
            int deviceChannels = data[offset + 9] & 0xff;
            int gridPoints = data[offset + 10] & 0xff;
            // Exactly three PCS inputs are needed, because interpolateClut works in three
            // dimensions.
            if (pcsChannels != 3 || deviceChannels < 1 || deviceChannels > 15 || gridPoints < 2) {
                return null;
            }
            // The matrix only applies to an XYZ PCS.
            float[] matrix = null;
            // Nine s15Fixed16 values at offset 12 in row order; transform uses them as XYZ rows.
            if (!labPcsConnection) {
                matrix = new float[9];
                for (int i = 0; i < 9; i++) {
                    matrix[i] = readFixed16(data, offset + 12 + i * 4);
                }
            }
            int inputEntries;
            int outputEntries;
            int position;
            if (wide) {
                inputEntries = readUInt16(data, offset + 48);
                outputEntries = readUInt16(data, offset + 50);
                position = offset + 52;
            } else {
                inputEntries = 256;
                outputEntries = 256;
                position = offset + 48;
            }
            // Table lengths are limited to 2 to 4096 entries; LUT8 always has 256.
            if (inputEntries < 2 || outputEntries < 2 || inputEntries > 4096 || outputEntries > 4096) {
                return null;
            }
            long sizePoints = (long) gridPoints * gridPoints * gridPoints;
            int bytesPerSample = wide ? 2 : 1;
            // The grid is gridPoints cubed. For example, 33 points with 4 device channels gives
            // 35,937 × 4 = 143,748 samples, well under the 50 million cap.
            if (sizePoints * deviceChannels > 50_000_000L
                    || position + (3L * inputEntries + sizePoints * deviceChannels
                        + deviceChannels * (long) outputEntries) * bytesPerSample > data.length) {
                return null;
            }
            // The data is read in file order: three input tables, the grid, then one output table
            // per device channel.
            float[][] inputTables = new float[3][];
            for (int i = 0; i < 3; i++) {
                inputTables[i] = new float[inputEntries];
                for (int j = 0; j < inputEntries; j++, position += bytesPerSample) {
                    inputTables[i][j] = readSample(data, position, wide);
                }
            }
            float[] clut = new float[(int) (sizePoints * deviceChannels)];
            for (int i = 0; i < clut.length; i++, position += bytesPerSample) {
                clut[i] = readSample(data, position, wide);
            }
            float[][] outputTables = new float[deviceChannels][];
            for (int i = 0; i < deviceChannels; i++) {
                outputTables[i] = new float[outputEntries];
                for (int j = 0; j < outputEntries; j++, position += bytesPerSample) {
                    outputTables[i][j] = readSample(data, position, wide);
                }
            }
            // labPcsConnection becomes labOutput; the black point is left null for parse to fill
            // in.
            return new LutProfile(deviceChannels, gridPoints, matrix,
                inputTables, clut, outputTables, labPcsConnection, wide, null);
        }

        /** Number of device channels. */
        public int getDeviceChannels() { return deviceChannels; }

        /** The black point, XYZ; zeros when none is set. */
        public double[] getBlackPoint() {
            // Returns a copy; a profile without a black point reports zeros.
            return blackPoint == null ? new double[3] : blackPoint.clone();
        }

        /** Transforms XYZ PCS components to device components. */
        public float[] transform(float[] in) {
            // `in` must hold at least three XYZ values.
            float[] pcs = new float[3];
            double x = in[0], y = in[1], z = in[2];
            // The lift maps 0 onto the black point and keeps D50 fixed. For example, x = D50_X
            // gives (1 − bp/D50_X)·D50_X + bp = D50_X.
            if (blackPoint != null) {
                // Lift the input onto the black point, keeping the D50 white.
                x = (1.0 - blackPoint[0] / D50_X) * x + blackPoint[0];
                y = (1.0 - blackPoint[1] / D50_Y) * y + blackPoint[1];
                z = (1.0 - blackPoint[2] / D50_Z) * z + blackPoint[2];
            }
            // L* is divided by 100 and a*, b* are shifted by 128 and divided by 255. For example,
            // white gives 1.0, 0.502, 0.502 before the LUT16 factor.
            if (labOutput) {
                double[] lab = xyzToLab(x, y, z);
                float f = extendedRange ? LAB_ENCODE_SCALE : 1f;
                pcs[0] = (float) (lab[0] / 100.0) * f;
                pcs[1] = (float) ((lab[1] + 128.0) / 255.0) * f;
                pcs[2] = (float) ((lab[2] + 128.0) / 255.0) * f;
            } else {
                // Each matrix row gives one component, divided by XYZ_RANGE_SCALE to undo the
                // scaling used when decoding A2B XYZ.
                for (int i = 0; i < 3; i++) {
                    double sum = matrix[i * 3] * x + matrix[i * 3 + 1] * y + matrix[i * 3 + 2] * z;
                    pcs[i] = (float) (sum / XYZ_RANGE_SCALE);
                }
            }
            // Input tables are applied per component before the grid lookup.
            for (int i = 0; i < 3; i++) {
                pcs[i] = interpolateCurve(inputTables[i], pcs[i]);
            }
            float[] result = interpolateClut(pcs);
            for (int i = 0; i < deviceChannels; i++) {
                float v = interpolateCurve(outputTables[i], result[i]);
                // Device outputs are clamped to [0, 1] after the output tables.
                result[i] = v < 0f ? 0f : v > 1f ? 1f : v;
            }
            return result;
        }

        /** Tetrahedral interpolation in the three-dimensional CLUT. */
        private float[] interpolateClut(float[] pcs) {
            // Each component is clamped and split into a cell and a fraction. An input of 1 puts
            // low and high on the last point with fraction 0.
            int grid = gridPoints;
            int[] low = new int[3];
            int[] high = new int[3];
            float[] frac = new float[3];
            for (int i = 0; i < 3; i++) {
                float v = pcs[i] < 0f ? 0f : pcs[i] > 1f ? 1f : pcs[i];
                float position = v * (grid - 1);
                int index = (int) position;
                if (index >= grid - 1) {
                    index = grid - 1;
                }
                low[i] = index;
                high[i] = index >= grid - 1 ? index : index + 1;
                frac[i] = position - index;
            }
            // Precomputed strides: the first PCS component is the slowest (grid²) and the third
            // the fastest (1).
            int before = low[0] * grid * grid, next = high[0] * grid * grid;
            int beforeG = low[1] * grid, nextG = high[1] * grid;
            int beforeB = low[2], nextB = high[2];
            float fa = frac[0], fb = frac[1], g = frac[2];
            float[] result = new float[deviceChannels];
            for (int i = 0; i < deviceChannels; i++) {
                float v000 = clutValue(before + beforeG + beforeB, i);
                float dr, dg, db;
                // The ordering of the three fractions picks one of six tetrahedra. Each branch
                // walks from the low corner to the high corner one axis at a time, and dr, dg and
                // db are the steps along that walk. For example, fractions (0.5, 0.3, 0.1) take
                // the first branch, along 000 → 100 → 110 → 111.
                if (fa >= fb && fb >= g) {
                    dr = clutValue(next + beforeG + beforeB, i) - v000;
                    dg = clutValue(next + nextG + beforeB, i) - clutValue(next + beforeG + beforeB, i);
                    db = clutValue(next + nextG + nextB, i) - clutValue(next + nextG + beforeB, i);
                } else if (fa >= g && g >= fb) {
                    dr = clutValue(next + beforeG + beforeB, i) - v000;
                    dg = clutValue(next + nextG + nextB, i) - clutValue(next + beforeG + nextB, i);
                    db = clutValue(next + beforeG + nextB, i) - clutValue(next + beforeG + beforeB, i);
                } else if (g >= fa && fa >= fb) {
                    dr = clutValue(next + beforeG + nextB, i) - clutValue(before + beforeG + nextB, i);
                    dg = clutValue(next + nextG + nextB, i) - clutValue(next + beforeG + nextB, i);
                    db = clutValue(before + beforeG + nextB, i) - v000;
                } else if (fb >= fa && fa >= g) {
                    dr = clutValue(next + nextG + beforeB, i) - clutValue(before + nextG + beforeB, i);
                    dg = clutValue(before + nextG + beforeB, i) - v000;
                    db = clutValue(next + nextG + nextB, i) - clutValue(next + nextG + beforeB, i);
                } else if (fb >= g && g >= fa) {
                    dr = clutValue(next + nextG + nextB, i) - clutValue(before + nextG + nextB, i);
                    dg = clutValue(before + nextG + beforeB, i) - v000;
                    db = clutValue(before + nextG + nextB, i) - clutValue(before + nextG + beforeB, i);
                } else {
                    dr = clutValue(next + nextG + nextB, i) - clutValue(before + nextG + nextB, i);
                    dg = clutValue(before + nextG + nextB, i) - clutValue(before + beforeG + nextB, i);
                    db = clutValue(before + beforeG + nextB, i) - v000;
                }
                // The steps are weighted by the fraction of their own axis, so only four grid
                // points are read per channel instead of eight.
                result[i] = v000 + dr * fa + dg * fb + db * g;
            }
            return result;
        }

        /**
         * Grid points store all device channels side by side, so channel c of point k is at k ·
         * deviceChannels + c.
         */
        private float clutValue(int index, int channel) {
            return clut[index * deviceChannels + channel];
        }
    }
}
