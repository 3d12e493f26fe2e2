/*
 * Holds one Type 3 glyph's content objects, color flag, width and bounding box, plus an optional
 * cached image with its matrix. setWidthAndBox stores the width and box in glyph-space units
 * scaled by 1000. computeBounds then overwrites both with values mapped through a transform, so it
 * must follow setWidthAndBox, and calling it twice would scale the width again. isSingleImage
 * fills the image cache on its first successful call.
 */
package com.daldevo.it.pdf;

import java.util.List;

/**
 * Cached Type 3 glyph description.
 */
public final class Type3Glyph {
    private List<PageObject> contents;
    private boolean colored;
    private int width;
    private Matrix matrix = Matrix.IDENTITY;
    private Rect box = Rect.EMPTY;
    private Bitmap glyphImage;

    public static float toGlyphSpace(float value) {
        // Example: 0.5 becomes 500.
        return value * 1000f;
    }

    public static FloatRect2 toGlyphSpaceBox(FloatRect2 rect) {
        return rect.scale(1000f);
    }

    /**
     * Width comes from operands[0] and the box from operands[2..5], each scaled by 1000 and rounded.
     * operands[1] is not read.
     */
    public void setWidthAndBox(boolean colored, float[] operands) {
        this.colored = colored;
        width = Numbers.roundToInt(toGlyphSpace(operands[0]));
        // Example: operands {0.6, 0, 0, -0.2, 0.5, 0.7} give a width of 600 and Rect arguments 0,
        // 700, 500, -200.
        box = new Rect(
                Numbers.roundToInt(toGlyphSpace(operands[2])),
                Numbers.roundToInt(toGlyphSpace(operands[5])),
                Numbers.roundToInt(toGlyphSpace(operands[4])),
                Numbers.roundToInt(toGlyphSpace(operands[3]))
                );
    }

    public void computeBounds(List<PageObject> contents, Matrix transform) {
        // Example: width 600 with an x-axis length of 0.012 gives 7.2 + 0.5, which truncates to 7.
        width = (int) ((width * transform.xAxisLength()) + 0.5f);
        FloatRect2 box2;
        // An empty or inverted box is replaced by the union of the content bounding boxes, scaled
        // by 1000.
        if (box.getRight() <= box.getLeft() || box.getTop() <= box.getBottom()) {
            box2 = toGlyphSpaceBox(unionGlyphBounds(contents));
        } else {
            box2 = FloatRect2.fromIntRect(box);
        }
        box = transform.transformRect(box2).roundToIntRect();
    }
    private static FloatRect2 unionGlyphBounds(List<PageObject> contents) {
        // Null or empty contents give an empty box.
        if (contents == null || contents.isEmpty()) {
            return FloatRect2.EMPTY;
        }
        FloatRect2 ret = contents.get(0).getBBox();
        for (int i = 1; i < contents.size(); i++) {
            ret = ret.union(contents.get(i).getBBox());
        }
        return ret;
    }

    public void setContents(List<PageObject> contents) {
        this.contents = contents;
    }

    public List<PageObject> getContents() {
        return contents;
    }

    public boolean isColored() {
        return colored;
    }

    public int getWidth() {
        return width;
    }

    public Rect getBoundingBox() {
        return box;
    }

    public boolean isSingleImage() {
        // After one successful call, the cached image makes later calls return true at once. Null
        // contents also return true, but leave no image.
        if (glyphImage != null || contents == null) {
            return true;
        }
        if (colored) {
            return false;
        }
        // Only an uncolored glyph made of exactly one image object with a thumbnail qualifies.
        if (contents.size() != 1 || !(contents.get(0) instanceof ImageObject image) || image.getThumbnail() == null) {
            return false;
        }
        glyphImage = image.getThumbnail();
        matrix = image.matrix;
        return true;
    }

    public Bitmap getImage() {
        return glyphImage;
    }

    public Matrix getMatrix() {
        return matrix;
    }
}
