/*
 * Builds the reference samples that intra prediction reads into a caller-supplied short buffer
 * around compBase. The left column sits at indices below compBase, with the nearest row adjacent
 * to it; the top row starts at compBase + 1; one corner sample sits at compBase. predictIntra
 * first resolves the mode, then uses a flag mask to choose which edges to build. Each edge is
 * copied from neighbouring pixels when they are available, and padded or filled with a constant
 * otherwise.
 */
package com.daldevo.it.codec;

import java.util.Arrays;

/**
 * Builds intra prediction edge references.
 */
public final class IntraPredictor {
    public static final int maxSize = 1024;
    public static final int halfSize = maxSize / 2;

    private IntraPredictor() {}

    /**
     * Indexed by mode, then availLeft and availTop, which must each be 0 or 1. Only the rows for
     * modes 0 and 12 are filled, and these are the two modes the switch looks up.
     */
    private static final int[][][] modeTable = new int[13][2][2];

    private static final int[] angleTable = {90, 180, 45, 135, 113, 157, 203, 67};

    /**
     * Bits for modeFlags. Left builds the left column, right builds the top row, top builds the
     * corner, bottom extends the top row and corner extends the left column.
     */
    private static final int flagLeft = 1;
    private static final int flagRight = 2;
    private static final int flagTop = 4;
    private static final int flagBottom = 8;
    private static final int flagCorner = 16;

    private static final int[] modeFlags = new int[14];

    static {
        modeTable[0][0][0] = 5;
        modeTable[0][0][1] = 4;
        modeTable[0][1][0] = 3;
        modeTable[0][1][1] = 0;

        modeTable[12][0][0] = 5;
        modeTable[12][0][1] = 1;
        modeTable[12][1][0] = 2;
        modeTable[12][1][1] = 12;

        modeFlags[0] = flagLeft | flagRight;
        modeFlags[1] = flagRight;
        modeFlags[2] = flagLeft;
        modeFlags[3] = flagLeft;
        modeFlags[4] = flagRight;
        modeFlags[5] = 0;
        modeFlags[6] = flagRight | flagTop | flagBottom;
        modeFlags[7] = flagLeft | flagRight | flagTop;
        modeFlags[8] = flagLeft | flagTop | flagCorner;
        modeFlags[9] = flagLeft | flagRight;
        modeFlags[10] = flagLeft | flagRight;
        modeFlags[11] = flagLeft | flagRight;
        modeFlags[12] = flagLeft | flagRight | flagTop;
        modeFlags[13] = flagLeft | flagRight | flagTop;
    }

    private static int bitLength(int x) {
        return 32 - Integer.numberOfLeadingZeros(x);
    }

    /**
     * Fills the edge buffer around {@code compBase} for the given mode and returns the resolved mode.
     */
    public static int predictIntra(int ctuWidth, int availLeft, int ctuHeight, int availTop,
              int heightComponent, int pitchComponent, int availRight,
              short[] pixels, int pixelOffset, int refStride,
              short[] above, int aboveBase, int mode,
              int[] refBase, int refSlot, int blockWidth,
              int blockHeight, int filterCorner, short[] compPtr,
              int compBase, int bitDepth) {

        // With bitDepth 8 this is 4, so the constant fills are 9 for the left column, 7 for the
        // top row and 8 for the corner.
        final int bitShift = bitLength(bitDepth);
        int filtering = 0;
        switch (mode) {
            case 0:
            case 12:
                mode = modeTable[mode][availLeft][availTop];
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Adds three times the stored delta to the mode's base angle and writes the sum
                // back into refBase. For mode 3 (45) with delta 2 the angle is 51, which resolves
                // to 6 when the top is available and to 1 otherwise. An angle of exactly 90 gives
                // 1, and exactly 180 gives 2.
                refBase[refSlot] = angleTable[mode - 1] + 3 * refBase[refSlot];
                if (refBase[refSlot] <= 90) {
                    mode = refBase[refSlot] < 90 && availTop != 0 ? 6 : 1;
                }
                else if (refBase[refSlot] < 180) {
                    mode = 7;
                } else {
                    mode = refBase[refSlot] > 180 && availLeft != 0 ? 8 : 2;
                }
                break;
        }

        // The resolved mode must lie in 0 to 13 to index modeFlags.
        int flags = modeFlags[mode];

        short[] refAbove = null;
        int refPos = 0;
        // A row above is needed for the top edge, the corner, or the fill of a left column with no
        // left neighbour. It comes from above at offset ctuWidth * 4 when given, and otherwise
        // from the pixel row just above the block.
        if (availTop != 0 && ((flags & flagRight) != 0 || (flags & flagTop) != 0
                    || (flags & flagLeft) != 0 && availLeft == 0)) {
            if (above != null) {
                refAbove = above;
                refPos = aboveBase + ctuWidth * 4;
            } else {
                refAbove = pixels;
                refPos = pixelOffset - refStride;
            }
        }

        if ((flags & flagLeft) != 0) {
            final int leftLen = blockHeight << 2;
            int dst = compBase - leftLen;

            if (availLeft != 0) {
                // The shift applies to the difference. With blockHeight 4 (16 samples) and a
                // difference of 3, 12 samples are copied and the 4 farthest slots repeat the
                // sample from row 11.
                final int minLeft = Integer.min(leftLen, pitchComponent - ctuHeight << 2);
                for (int i = 0; i < minLeft; i++) {
                    compPtr[dst + leftLen - 1 - i] = pixels[pixelOffset + refStride * i - 1];
                }
                if (minLeft < leftLen) {
                    Arrays.fill(compPtr, dst, dst + leftLen - minLeft,
                                     compPtr[dst + leftLen - minLeft]);
                }
            } else {
                Arrays.fill(compPtr, dst, dst + leftLen,
                            (short) (availTop != 0 ? (refAbove[refPos]) : 1 + (1 << bitShift) / 2));
            }

            if ((flags & flagCorner) != 0) {
                int maxLeft4;
                // Rows below are copied only when the left neighbour exists, rows remain beyond
                // the block, and availRight has bit 8 set. Otherwise the farthest left sample is
                // repeated, so writes reach down to compBase - 2 * leftLen.
                if (availLeft != 0 && ctuHeight + blockHeight < pitchComponent) {
                    maxLeft4 = availRight & flagBottom;
                } else {
                    maxLeft4 = 0;
                }
                if (maxLeft4 != 0) {
                    final int minBot = Integer.min(leftLen, pitchComponent - ctuHeight - blockHeight << 2);
                    for (int i = 0; i < minBot; i++) {
                        compPtr[dst - (i + 1)] =
                                pixels[pixelOffset + (leftLen + i) * refStride - 1];
                    }
                    if (minBot < leftLen) {
                        Arrays.fill(compPtr, dst - leftLen, dst - leftLen + (leftLen - minBot),
                                     compPtr[dst - minBot]);
                    }
                } else {
                    Arrays.fill(compPtr, dst - leftLen, dst, compPtr[dst]);
                }
            }
        }

        if ((flags & flagRight) != 0) {
            final int refLen = blockWidth << 2;
            int dst = compBase + 1;
            if (availTop != 0) {
                // Copies at most (heightComponent - ctuWidth) * 4 samples and repeats the last
                // copied sample for the rest.
                final int minTop = Integer.min(refLen, heightComponent - ctuWidth << 2);
                System.arraycopy(refAbove, refPos, compPtr, dst, minTop);
                if (minTop < refLen) {
                    Arrays.fill(compPtr, dst + minTop, dst + refLen,
                            compPtr[dst + minTop - 1]);
                }
            } else {
                Arrays.fill(compPtr, dst, dst + refLen,
                        (short) (availLeft != 0 ? (pixels[pixelOffset - 1]) : -1 + (1 << bitShift) / 2));
            }

            if ((flags & flagBottom) != 0) {
                // The extension is copied only when bit 1 of availRight is set and columns remain
                // beyond the block.
                if (availTop != 0 && ctuWidth + blockWidth < heightComponent) {
                    filtering = availRight & flagLeft;
                } else {
                    filtering = 0;
                }
                if (filtering != 0) {
                    final int refAcross = Integer.min(refLen, heightComponent - ctuWidth - blockWidth << 2);
                    System.arraycopy(refAbove, refPos + refLen, compPtr, dst + refLen, refAcross);
                    if (refAcross < refLen) {
                        Arrays.fill(compPtr, dst + refLen + refAcross, dst + refLen + refLen,
                                compPtr[dst + refLen + refAcross - 1]);
                    }
                } else {
                    Arrays.fill(compPtr, dst + refLen, dst + refLen + refLen, compPtr[dst + refLen - 1]);
                }
            }
        }

        // The corner comes after both edges because the mode 7 filter reads compBase - 1 and
        // compBase + 1, which those edges wrote.
        if ((flags & flagTop) != 0) {
            if (availLeft != 0) {
                compPtr[compBase] = availTop != 0 ? refAbove[refPos - 1] : pixels[pixelOffset - 1];
            } else {
                compPtr[compBase] = availTop != 0 ? refAbove[refPos] : (short) (1 << bitShift >> 1);
            }

            if (mode == 7 && blockWidth + blockHeight >= 6) {
                filtering = filterCorner;
            } else {
                filtering = 0;
            }
            if (filtering != 0) {
                // The weights 5, 6 and 5 sum to 16, and adding 8 rounds the shift. Left 100, right
                // 120 and corner 110 give (1100 + 660 + 8) >> 4 = 110.
                compPtr[compBase] = (short) ((5 * (compPtr[compBase - 1] + compPtr[1 + compBase]) + 6 * compPtr[compBase] + 8) >> 4);
            }
        }

        return mode;
    }

    /**
     * Returns 512 only when leader[i] is nonzero and codes[i], read unsigned, is 9, 10 or 11.
     */
    public static int smoothFlag(byte[] leader, byte[] codes, int i) {
        if (leader[i] == (byte) 0) {
            return 0;
        }
        int lo = codes[i] & 255;
        if ((lo != 9 && lo != 11 && lo != 10)) {
            return 0;
        }
        return 512;
    }

    public static int chromaSmoothFlag(byte[] buffer, int pos) {
        byte b = buffer[pos];
        int c = b & 255;
        if ((c == 9 || c == 11 || c == 10)) {
            return 512;
        } else {
            return 0;
        }
    }
}
