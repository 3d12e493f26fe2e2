package com.daldevo.it.codec;

/**
 * Assembles the decoded tiles of an AVIF image: each colour tile is converted from YUV to RGB
 * with {@link PixelConverter} and placed at its grid cell, each alpha tile likewise, and the
 * result is handed out as interleaved bytes.
 */
public final class ImageBuilder {

    private final int width;
    private final int height;
    private final int rows;
    private final int columns;
    private final boolean[] colourDone;
    private final boolean[] alphaDone;
    private final byte[] rgb;
    private final byte[] alpha;

    public ImageBuilder(AvifContainer image) {
        width = image.getWidth();
        height = image.getHeight();
        rows = image.getGridRows();
        columns = image.getGridColumns();
        colourDone = new boolean[image.getColourTileCount()];
        alphaDone = new boolean[image.getAlphaTileCount()];
        rgb = new byte[width * height * 3];
        alpha = alphaDone.length == 0 ? null : new byte[width * height];
    }

    /**
     * Converts one colour tile.
     *
     * @param layoutCode 4 monochrome, 3 4:2:0, 2 4:2:2, 1 4:4:4
     * @param mc         the matrix coefficients: 0 identity (GBR), 1 BT.709, 9 and 10 BT.2020,
     *                   the rest BT.601
     */
    public void addColourTile(int tile, int tileWidth, int tileHeight, int depth, int layoutCode,
                              boolean fullRange, int chromaPosition, int primaries, int transfer, int mc,
                              short[] y, int yOffset, int yStride,
                              short[] u, int uOffset, int uStride,
                              short[] v, int vOffset, int vStride) {
        int x0 = tile % columns * tileWidth;
        int y0 = tile / columns * tileHeight;
        int count = Math.min(tileWidth, width - x0);
        if (count <= 0 || y0 >= height) {
            throw new AvifException("tile " + tile + " lies outside the image");
        }
        ColorMatrix matrix = matrix(mc, fullRange);
        int chromaWidth = layoutCode == 1 ? tileWidth : (tileWidth + 1) >> 1;
        byte[] lumaRow = new byte[tileWidth];
        byte[] uRow = new byte[chromaWidth];
        byte[] vRow = new byte[chromaWidth];
        byte[] out = new byte[tileWidth * 4];
        int scale = 0x10000 >> (depth - 8);
        for (int row = 0; row < tileHeight && y0 + row < height; row++) {
            PixelConverter.scaleShortRowToBytes(y, yOffset + row * yStride, lumaRow, 0, scale, tileWidth);
            int dst = ((y0 + row) * width + x0) * 3;
            if (layoutCode == 4) {
                PixelConverter.grayRowToRgba(lumaRow, 0, out, 0, matrix, tileWidth);
                for (int x = 0; x < count; x++) {
                    System.arraycopy(out, x * 4, rgb, dst + x * 3, 3);
                }
                continue;
            }
            int chromaRow = layoutCode == 3 ? row >> 1 : row;
            PixelConverter.scaleShortRowToBytes(u, uOffset + chromaRow * uStride, uRow, 0, scale, chromaWidth);
            PixelConverter.scaleShortRowToBytes(v, vOffset + chromaRow * vStride, vRow, 0, scale, chromaWidth);
            if (mc == 0) {
                // Identity: the planes hold G, B and R.
                for (int x = 0; x < count; x++) {
                    rgb[dst + x * 3] = vRow[x];
                    rgb[dst + x * 3 + 1] = lumaRow[x];
                    rgb[dst + x * 3 + 2] = uRow[x];
                }
                continue;
            }
            // The swapped matrices take V in U's place and write R, G, B.
            if (layoutCode == 1) {
                PixelConverter.yuvRowToRgb(lumaRow, 0, vRow, 0, uRow, 0, out, 0, matrix, tileWidth);
            } else {
                PixelConverter.yuvPairRowToRgb(lumaRow, 0, vRow, 0, uRow, 0, out, 0, matrix, tileWidth);
            }
            System.arraycopy(out, 0, rgb, dst, count * 3);
        }
        colourDone[tile] = true;
    }

    /** Places one alpha tile, scaling studio range to full range. */
    public void addAlphaTile(int tile, int tileWidth, int tileHeight, int depth, boolean fullRange,
                             short[] a, int offset, int stride) {
        int x0 = tile % columns * tileWidth;
        int y0 = tile / columns * tileHeight;
        int max = (1 << depth) - 1;
        for (int row = 0; row < tileHeight && y0 + row < height; row++) {
            for (int x = 0; x < tileWidth && x0 + x < width; x++) {
                int value = a[offset + row * stride + x] & 0xFFFF;
                int scaled = fullRange ? value * 255 / max
                        : (value - (16 << (depth - 8))) * 255 / (219 << (depth - 8));
                alpha[(y0 + row) * width + x0 + x] = (byte) Math.max(0, Math.min(255, scaled));
            }
        }
        alphaDone[tile] = true;
    }

    /** Whether every colour and alpha tile has been added. */
    public boolean isComplete() {
        for (boolean done : colourDone) {
            if (!done) {
                return false;
            }
        }
        for (boolean done : alphaDone) {
            if (!done) {
                return false;
            }
        }
        return colourDone.length > 0;
    }

    /** 4 with an alpha plane, else 3. */
    public int getChannelCount() {
        return alpha == null ? 3 : 4;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The image as RGB (3) or RGBA (4) bytes. */
    public byte[] toBytes(int components) {
        if (components == 3) {
            return rgb.clone();
        }
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            System.arraycopy(rgb, i * 3, rgba, i * 4, 3);
            rgba[i * 4 + 3] = alpha == null ? (byte) 0xFF : alpha[i];
        }
        return rgba;
    }

    /** The swapped matrix of the coefficients and range, so that bytes come out R, G, B. */
    private static ColorMatrix matrix(int mc, boolean fullRange) {
        return switch (mc) {
            case 1 -> fullRange ? ColorMatrix.matrixFourSwapped : ColorMatrix.matrixThreeSwapped;
            case 9, 10 -> fullRange ? ColorMatrix.matrixSixSwapped : ColorMatrix.matrixFiveSwapped;
            default -> fullRange ? ColorMatrix.matrixTwoSwapped : ColorMatrix.matrixOneSwapped;
        };
    }
}
