/*
 * Produces one output row of a component at a destination size from a source sample plane. The
 * constructor picks a scaling mode once, from the ratio of source size to destination size. Exact
 * 2x ratios either replicate samples or, with fancyChroma, blend each sample 3:1 with its
 * neighbour. Other whole-number ratios replicate, and anything else takes the nearest lower source
 * sample. fillRow takes rows in any order, and the only state it changes is H2V2_FANCY's scratch
 * row.
 */
package com.daldevo.it.codec;

public final class ComponentBlockReader {
    private final int[] samples;
    private final int rowStride;
    private final ScaleMode mode;
    private final int outWidth;
    private final int srcWidth;
    private final int srcHeight;
    private final int dstWidth;
    private final int dstHeight;
    private final int rowSamples;
    private final int rowCount;
    private final int hScale;
    private final int vScale;
    /**
     * Scratch row of vertically blended sums, allocated only for H2V2_FANCY.
     */
    private final int[] fancyTemp;

    enum ScaleMode {
        FULLSIZE,
        H2V1_FANCY,
        H2V1,
        H1V2_FANCY,
        H2V2_FANCY,
        H2V2,
        INTEGRAL,
        FRACTIONAL,
    }

    public ComponentBlockReader(int[] samples, int rowStride, int srcWidth, int srcHeight,
                                int dstWidth, int dstHeight, int outWidth, int rowSamples,
                                int rowCount, boolean fancyChroma) {
        this.samples = samples;
        this.rowStride = rowStride;
        this.outWidth = outWidth;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.dstWidth = dstWidth;
        this.dstHeight = dstHeight;
        this.rowSamples = rowSamples;
        this.rowCount = rowCount;

        // Modes are tested in order, so a 2x vertical ratio without fancyChroma falls through to
        // INTEGRAL. Fancy horizontal modes need more than two samples because their edge formulas
        // read two distinct neighbours.
        if (srcWidth == dstWidth && srcHeight == dstHeight) {
            mode = ScaleMode.FULLSIZE;
        } else if (srcWidth * 2 == dstWidth && srcHeight == dstHeight) {
            mode = (fancyChroma && rowSamples > 2) ? ScaleMode.H2V1_FANCY : ScaleMode.H2V1;
        } else if (srcWidth == dstWidth && srcHeight * 2 == dstHeight && fancyChroma) {
            mode = ScaleMode.H1V2_FANCY;
        } else if (srcWidth * 2 == dstWidth && srcHeight * 2 == dstHeight) {
            mode = (fancyChroma && rowSamples > 2) ? ScaleMode.H2V2_FANCY : ScaleMode.H2V2;
        } else if (dstWidth % srcWidth == 0 && dstHeight % srcHeight == 0) {
            mode = ScaleMode.INTEGRAL;
        } else {
            mode = ScaleMode.FRACTIONAL;
        }

        // Example: 8 to 24 wide and 8 to 16 high is INTEGRAL, with hScale 3 and vScale 2.
        hScale = (mode == ScaleMode.INTEGRAL) ? (dstWidth / srcWidth) : 1;
        vScale = (mode == ScaleMode.INTEGRAL) ? (dstHeight / srcHeight) : 1;
        fancyTemp = (mode == ScaleMode.H2V2_FANCY) ? new int[rowSamples] : null;
    }

    /**
     * Fancy horizontal modes write 2 * rowSamples entries whatever outWidth is, so the buffer
     * covers the larger of the two, plus one.
     */
    public int getBufferSize() {
        return Math.max(outWidth, rowSamples * 2) + 1;
    }

    /**
     * Clamps to 0 through rowCount - 1 and returns that row's start offset. At the top and bottom,
     * the edge row therefore serves as its own neighbour.
     */
    private int clampRow(int row) {
        if (row < 0) {
            row = 0;
        } else if (row > rowCount - 1) {
            row = rowCount - 1;
        }
        return row * rowStride;
    }

    public void fillRow(int row, int[] out) {
        final int[] src = samples;
        switch (mode) {
            case FULLSIZE: {
                // Copies outWidth samples straight from the start of the row.
                System.arraycopy(src, row * rowStride, out, 0, outWidth);
                break;
            }

            // Each source sample yields two outputs, weighted 3:1 with its left and then its right
            // neighbour, with +1 and +2 rounding alternating. Edge outputs copy the sample.
            // Example: samples 10, 20, 30 give 10, 13, 17, 23, 27, 30.
            case H2V1_FANCY: {
                int base = row * rowStride;
                int first = src[base];
                out[0] = first;
                out[1] = (first * 3 + src[base + 1] + 2) >> 2;
                int outCol = 2;
                for (int i = 1; i < rowSamples - 1; i++) {
                    int center = src[base + i] * 3;
                    int prev = src[base + i - 1];
                    int next = src[base + i + 1];
                    out[outCol++] = (center + prev + 1) >> 2;
                    out[outCol++] = (center + next + 2) >> 2;
                }
                int last = src[base + rowSamples - 1];
                out[outCol++] = (last * 3 + src[base + rowSamples - 2] + 1) >> 2;
                out[outCol] = last;
                break;
            }

            // Each source sample fills two output columns.
            case H2V1: {
                int base = row * rowStride;
                for (int col = 0; col < outWidth; col++) {
                    out[col] = src[base + (col >> 1)];
                }
                break;
            }

            // Output row r reads source row r / 2 with weight 3, plus the row above for even r or
            // the row below for odd r. The blend of 1 or 2 alternates rounding, and only
            // rowSamples entries are written.
            case H1V2_FANCY: {
                int srcRow = row >> 1;
                boolean even = (row & 1) == 0;
                int base = clampRow(srcRow);
                int neighBase = clampRow(even ? srcRow - 1 : srcRow + 1);
                int blend = even ? 1 : 2;
                for (int i = 0; i < rowSamples; i++) {
                    out[i] = (src[base + i] * 3 + src[neighBase + i] + blend) >> 2;
                }
                break;
            }

            // Blends vertically as H1V2_FANCY but without dividing, so each sum is four times a
            // sample's scale. It then blends horizontally 3:1, which gives 16 times. The final >>
            // 4 removes both factors, with +8 and +7 alternating rounding.
            case H2V2_FANCY: {
                int srcRow = row >> 1;
                boolean even = (row & 1) == 0;
                int base = clampRow(srcRow);
                int neighBase = clampRow(even ? srcRow - 1 : srcRow + 1);
                int[] vcache = fancyTemp;
                for (int i = 0; i < rowSamples; i++) {
                    vcache[i] = src[base + i] * 3 + src[neighBase + i];
                }
                // Edge outputs weight the end sum by 4, the same as replicating the end sample.
                out[0] = (vcache[0] * 4 + 8) >> 4;
                out[1] = (vcache[0] * 3 + vcache[1] + 7) >> 4;
                int outCol = 2;
                for (int i = 1; i < rowSamples - 1; i++) {
                    int center = vcache[i] * 3;
                    out[outCol++] = (center + vcache[i - 1] + 8) >> 4;
                    out[outCol++] = (center + vcache[i + 1] + 7) >> 4;
                }
                int last = rowSamples - 1;
                out[outCol++] = (vcache[last] * 3 + vcache[last - 1] + 8) >> 4;
                out[outCol] = (vcache[last] * 4 + 7) >> 4;
                break;
            }

            case H2V2: {
                // Replicates source row row / 2 and column col / 2, each twice.
                int base = (row >> 1) * rowStride;
                for (int col = 0; col < outWidth; col++) {
                    out[col] = src[base + (col >> 1)];
                }
                break;
            }

            // Example with hScale 3 and vScale 2: output row 5, column 7 reads source row 2,
            // column 2.
            case INTEGRAL: {
                int rowIdx = row / vScale;
                int base = rowIdx * rowStride;
                for (int col = 0; col < outWidth; col++) {
                    out[col] = src[base + col / hScale];
                }
                break;
            }

            // Takes the nearest lower sample by integer ratio. Example, 3 to 5 wide: output
            // columns 0 to 4 read source columns 0, 0, 1, 1, 2.
            case FRACTIONAL: {
                int rowIdx = row * srcHeight / dstHeight;
                int base = rowIdx * rowStride;
                for (int col = 0; col < outWidth; col++) {
                    int colIdx = col * srcWidth / dstWidth;
                    out[col] = src[base + colIdx];
                }
                break;
            }

            default:
                throw new IllegalStateException(mode.toString());
        }
    }
}
