package com.daldevo.it.codec;

import java.util.ArrayList;
import java.util.List;

/**
 * An AVIF file as {@link AvifContainerParser} parsed it: the size, the AV1 data of the colour tiles and
 * of the alpha tiles, each with its operating point (a1op) and whether it selects a layer (lsel),
 * the tile grid, and the clean aperture (clap), rotation (irot) and mirror (imir) properties.
 */
public final class AvifContainer {

    int width;
    int height;
    /** Rows and columns of the colour grid; 1 x 1 for a single item. */
    final int[] grid = {1, 1};
    final List<byte[]> colourTiles = new ArrayList<>();
    final List<Integer> colourFlags = new ArrayList<>();
    final List<Boolean> colourLayers = new ArrayList<>();
    final List<byte[]> alphaTiles = new ArrayList<>();
    final List<Integer> alphaFlags = new ArrayList<>();
    final List<Boolean> alphaLayers = new ArrayList<>();
    /** The clap box's eight fields, or null. */
    int[] clap;
    /** Anti-clockwise quarter turns, or -1 without irot. */
    int rotation = -1;
    /** The imir mode (0 exchanges top and bottom, 1 left and right), or -1 without imir. */
    int mirror = -1;

    AvifContainer() {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGridRows() {
        return grid[0];
    }

    public int getGridColumns() {
        return grid[1];
    }

    public int getColourTileCount() {
        return colourTiles.size();
    }

    /** The AV1 data of colour tile {@code index}, in raster order. */
    public byte[] getColourTile(int index) {
        return colourTiles.get(index);
    }

    /** The operating point of colour tile {@code index}. */
    public int getColourTileFlags(int index) {
        return colourFlags.get(index);
    }

    /** Whether colour tile {@code index} selects a layer, so all layers are decoded. */
    public boolean isColourTileLayerSelected(int index) {
        return colourLayers.get(index);
    }

    public int getAlphaTileCount() {
        return alphaTiles.size();
    }

    public byte[] getAlphaTile(int index) {
        return alphaTiles.get(index);
    }

    /** The operating point of alpha tile {@code index}. */
    public int getAlphaTileFlags(int index) {
        return alphaFlags.get(index);
    }

    public boolean isAlphaTileLayerSelected(int index) {
        return alphaLayers.get(index);
    }

    /** The clap box's fields: width, height, horizontal and vertical offset, each as N and D. */
    public int[] getClap() {
        return clap;
    }

    /**
     * The clean aperture as {@code {x, y, width, height}}, or null when the clap box has none
     * that falls on whole pixels.
     */
    public long[] getCleanAperture() {
        if (clap == null || clap[1] <= 0 || clap[3] <= 0 || clap[5] <= 0 || clap[7] <= 0) {
            return null;
        }
        FractionMath.Fraction cropWidth = new FractionMath.Fraction(clap[0], clap[1]);
        FractionMath.Fraction cropHeight = new FractionMath.Fraction(clap[2], clap[3]);
        FractionMath.reduce(cropWidth);
        FractionMath.reduce(cropHeight);
        if (cropWidth.denominator != 1 || cropHeight.denominator != 1
                || cropWidth.numerator <= 0 || cropHeight.numerator <= 0) {
            return null;
        }
        // The aperture is centred on the image centre moved by the offsets:
        // x = (width - cropWidth) / 2 + horizontal offset, and likewise y.
        FractionMath.Fraction x = new FractionMath.Fraction();
        FractionMath.Fraction y = new FractionMath.Fraction();
        if (!FractionMath.add(new FractionMath.Fraction(width - cropWidth.numerator, 2),
                new FractionMath.Fraction(clap[4], clap[5]), x)
                || !FractionMath.add(new FractionMath.Fraction(height - cropHeight.numerator, 2),
                new FractionMath.Fraction(clap[6], clap[7]), y)
                || x.denominator != 1 || y.denominator != 1 || x.numerator < 0 || y.numerator < 0) {
            return null;
        }
        return new long[] {x.numerator, y.numerator, cropWidth.numerator, cropHeight.numerator};
    }

    /** The irot rotation, anti-clockwise quarter turns, or -1. */
    public int getRotation() {
        return rotation;
    }

    /** The imir mode, or -1. */
    public int getMirror() {
        return mirror;
    }
}
