/*
 * Receives the paint operations of a color glyph. Transforms, clips and groups come as push and
 * pop pairs that an implementation must track as stacks, and the paint operations in between apply
 * under the current state. Several callbacks return a value that reports back to the caller:
 * whether a glyph or image was painted, a sink for clip path segments, or a palette color
 * override. Each default either does nothing, declines by returning false or null, or reports no
 * override.
 */
package xss.it.harfbuzz;

import java.util.OptionalInt;

/**
 * Receives the paint operations of a color glyph. Every callback has a no-op
 * default, so an implementation overrides only what it needs.
 */
public interface PaintSink {

    /**
     * Four-character format tags; the trailing spaces pad "png" and "svg" to four characters.
     */
    Tag IMAGE_FORMAT_PNG = Tag.of("png ");
    Tag IMAGE_FORMAT_SVG = Tag.of("svg ");
    Tag IMAGE_FORMAT_BGRA = Tag.of("BGRA");

    // --- transforms ---------------------------------------------------------------

    default void pushTransform(float xx, float yx, float xy, float yy, float dx, float dy) { }

    /**
     * Undoes the most recent pushTransform, so each push needs exactly one matching pop.
     */
    default void popTransform() { }

    // --- clips (intersect the painted region until popped) --------------------------

    default void pushClipGlyph(int glyph, Font font) { }

    /**
     * Rectangle bounds are given as min and max corners rather than origin and size.
     */
    default void pushClipRectangle(float xmin, float ymin, float xmax, float ymax) { }

    /** Begin a clip by a path; the returned sink receives the path's segments,
     *  or null when the path is not wanted. */
    default GlyphOutlineSink pushClipPathStart() {
        // Returning null, as the default does, means the path's segments are not delivered.
        return null;
    }

    /** Finish the path begun by {@link #pushClipPathStart()}. */
    default void pushClipPathEnd() { }

    /**
     * Ends the most recent clip, whether it came from a glyph, a rectangle or a path.
     */
    default void popClip() { }

    // --- glyphs ---------------------------------------------------------------------

    /** Paint glyph {@code glyph} as a color glyph; return whether it was painted. */
    default boolean colorGlyph(int glyph, Font font) {
        // Returning false, as the default does, reports that the glyph was not painted.
        return false;
    }

    // --- paint ops ------------------------------------------------------------------

    /** A solid fill; {@code isForeground} marks the foreground color. */
    default void color(boolean isForeground, int color) { }

    /** An embedded image in {@code format}; return whether it was painted. */
    default boolean image(byte[] image, int width, int height, Tag format, float slant, GlyphExtents extents) {
        // The default returns false, reporting that the image was not painted.
        return false;
    }

    /** A linear gradient along {@code colorLine}. */
    default void linearGradient(ColorLine colorLine, float x0, float y0, float x1, float y1,
                                float x2, float y2) { }

    /** A radial gradient from one circle to another. */
    default void radialGradient(ColorLine colorLine, float x0, float y0, float r0, float x1,
                                float y1, float r1) { }

    /** A sweep gradient from {@code startAngle} to {@code endAngle}. */
    default void sweepGradient(ColorLine colorLine, float cx, float cy, float startAngle,
                               float endAngle) { }

    /** Open a paint group. */
    default void pushGroup() { }

    /** Open a paint group that will be composited with {@code mode}. */
    default void pushGroupFor(PaintCompositeMode mode) {
        // Delegates to pushGroup, so a sink that overrides only pushGroup still sees every group
        // opened through here.
        pushGroup();
    }

    /** Close the paint group, compositing it into the parent with {@code mode}. */
    default void popGroup(PaintCompositeMode mode) { }

    /** A custom color for palette entry {@code colorIndex}; empty by default. */
    default OptionalInt customPaletteColor(int colorIndex) {
        // An empty result reports that no custom color applies to this palette entry.
        return OptionalInt.empty();
    }
}
