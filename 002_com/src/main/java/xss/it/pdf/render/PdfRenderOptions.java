package xss.it.pdf.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import xss.it.pdf.annotations.PdfAnnotation;
import xss.it.pdf.document.PdfLayer;
import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * Rendering controls — an immutable, chainable value. Every setter returns new options.
 */
public final class PdfRenderOptions {

    /**
     * Positional booleans in constructor order: text, paths and image anti-aliasing, annotations,
     * grayscale, subpixel text, form fields, hinting. Two swapped values still compile, so check
     * the order against the constructor.
     */
    private static final PdfRenderOptions defaultOptions = new PdfRenderOptions(true, true, true, true, false, true, true, false, null, List.of(), Map.of());
    private final boolean antiAliasText;
    private final boolean antiAliasPaths;
    private final boolean antiAliasImages;
    private final boolean renderAnnotations;
    private final boolean grayscale;
    private final boolean subpixelText;
    private final boolean renderFormFields;
    private final boolean hintText;
    private final BooleanSupplier cancellation;
    private final List<PdfAnnotation> skippedAnnotations;
    private final Map<PdfLayer, Boolean> layerOverrides;

    /**
     * Stores references as given. Every caller passes an unmodifiable list and map, which lets the
     * getters return them without copying.
     */
    private PdfRenderOptions(boolean antiAliasText, boolean antiAliasPaths, boolean antiAliasImages, boolean renderAnnotations, boolean grayscale, boolean subpixelText, boolean renderFormFields, boolean hintText, BooleanSupplier cancellation, List<PdfAnnotation> skippedAnnotations, Map<PdfLayer, Boolean> layerOverrides) {
        this.antiAliasText = antiAliasText;
        this.antiAliasPaths = antiAliasPaths;
        this.antiAliasImages = antiAliasImages;
        this.renderAnnotations = renderAnnotations;
        this.grayscale = grayscale;
        this.subpixelText = subpixelText;
        this.renderFormFields = renderFormFields;
        this.hintText = hintText;
        this.cancellation = cancellation;
        this.skippedAnnotations = skippedAnnotations;
        this.layerOverrides = layerOverrides;
    }

    /**
     * Default options: all anti-aliasing and subpixel text on, annotations and form fields
     * rendered, grayscale and text hinting off.
     */
    public static PdfRenderOptions defaults() {
        // One shared instance. Setters never change it; each returns new options.
        return defaultOptions;
    }

    /**
     * Enable/disable text anti-aliasing (default on).
     */
    public PdfRenderOptions antiAliasText(boolean antiAlias) {
        // Every setter repeats all eleven constructor arguments and changes one position. A field
        // added to the constructor must be passed through each of them.
        return new PdfRenderOptions(antiAlias, this.antiAliasPaths, this.antiAliasImages, this.renderAnnotations, this.grayscale, this.subpixelText, this.renderFormFields, this.hintText, this.cancellation, this.skippedAnnotations, this.layerOverrides);
    }

    /**
     * Enable/disable path/vector anti-aliasing (default on).
     */
    public PdfRenderOptions antiAliasPaths(boolean antiAlias) {
        return new PdfRenderOptions(this.antiAliasText, antiAlias, this.antiAliasImages, this.renderAnnotations, this.grayscale, this.subpixelText, this.renderFormFields, this.hintText, this.cancellation, this.skippedAnnotations, this.layerOverrides);
    }

    /**
     * Enable/disable image anti-aliasing (default on).
     */
    public PdfRenderOptions antiAliasImages(boolean antiAlias) {
        return new PdfRenderOptions(this.antiAliasText, this.antiAliasPaths, antiAlias, this.renderAnnotations, this.grayscale, this.subpixelText, this.renderFormFields, this.hintText, this.cancellation, this.skippedAnnotations, this.layerOverrides);
    }

    /**
     * Enable/disable annotation rendering (default on).
     */
    public PdfRenderOptions renderAnnotations(boolean render) {
        return new PdfRenderOptions(this.antiAliasText, this.antiAliasPaths, this.antiAliasImages, render, this.grayscale, this.subpixelText, this.renderFormFields, this.hintText, this.cancellation, this.skippedAnnotations, this.layerOverrides);
    }

    /**
     * Enable/disable grayscale output (default off).
     */
    public PdfRenderOptions grayscale(boolean grayscale) {
        return new PdfRenderOptions(this.antiAliasText, this.antiAliasPaths, this.antiAliasImages, this.renderAnnotations, grayscale, this.subpixelText, this.renderFormFields, this.hintText, this.cancellation, this.skippedAnnotations, this.layerOverrides);
    }

    /**
     * Enable/disable LCD subpixel text rendering (default on).
     */
    public PdfRenderOptions subpixelText(boolean subpixel) {
        return new PdfRenderOptions(this.antiAliasText, this.antiAliasPaths, this.antiAliasImages, this.renderAnnotations, this.grayscale, subpixel, this.renderFormFields, this.hintText, this.cancellation, this.skippedAnnotations, this.layerOverrides);
    }

    /**
     * @return whether LCD subpixel text rendering is requested
     */
    public boolean isSubpixelText() {
        return this.subpixelText;
    }

    /**
     * Enable/disable text hinting (default off).
     */
    public PdfRenderOptions hintText(boolean hint) {
        return new PdfRenderOptions(this.antiAliasText, this.antiAliasPaths, this.antiAliasImages, this.renderAnnotations, this.grayscale, this.subpixelText, this.renderFormFields, hint, this.cancellation, this.skippedAnnotations, this.layerOverrides);
    }

    /**
     * @return whether text hinting is on
     */
    public boolean isHintText() {
        return this.hintText;
    }

    /**
     * Enable/disable rendering of form fields (default on).
     */
    public PdfRenderOptions renderFormFields(boolean render) {
        return new PdfRenderOptions(this.antiAliasText, this.antiAliasPaths, this.antiAliasImages, this.renderAnnotations, this.grayscale, this.subpixelText, render, this.hintText, this.cancellation, this.skippedAnnotations, this.layerOverrides);
    }

    /**
     * @return whether form fields are rendered
     */
    public boolean isRenderFormFields() {
        return this.renderFormFields;
    }

    /**
     * @return whether grayscale output is enabled (default {@code false})
     */
    public boolean isGrayscale() {
        return this.grayscale;
    }

    /**
     * @return whether text is anti-aliased (default {@code true})
     */
    public boolean isAntiAliasText() {
        return this.antiAliasText;
    }

    /**
     * @return whether paths are anti-aliased (default {@code true})
     */
    public boolean isAntiAliasPaths() {
        return this.antiAliasPaths;
    }

    /**
     * @return whether images are anti-aliased (default {@code true})
     */
    public boolean isAntiAliasImages() {
        return this.antiAliasImages;
    }

    /**
     * @return whether annotations are rendered (default {@code true})
     */
    public boolean isRenderAnnotations() {
        return this.renderAnnotations;
    }

    // --- cancellation ---------------------------------------------------------

    /**
     * Install a cancellation flag for the render. Absent by default.
     */
    public PdfRenderOptions cancelWhen(final BooleanSupplier cancelled) {
        // null is accepted and removes any installed flag, matching the default.
        return new PdfRenderOptions(this.antiAliasText, this.antiAliasPaths, this.antiAliasImages, this.renderAnnotations, this.grayscale, this.subpixelText, this.renderFormFields, this.hintText, cancelled, this.skippedAnnotations, this.layerOverrides);
    }

    /**
     * @return the installed cancellation flag, or {@code null}
     */
    public BooleanSupplier cancellation() {
        return this.cancellation;
    }

    // --- annotation selection -------------------------------------------------

    /**
     * Skip rendering the given annotations; null entries are ignored. Replaces any previously
     * skipped annotations.
     */
    public PdfRenderOptions skipAnnotations(final PdfAnnotation... annotations) {
        // A null array, or one holding only nulls, yields an empty list, so calling with no
        // arguments clears earlier skips.
        final List<PdfAnnotation> next = new ArrayList<>();
        if (annotations != null) {
            for (final PdfAnnotation annotation : annotations) {
                if (annotation != null) {
                    next.add(annotation);
                }
            }
        }
        // Nulls are filtered first because List.copyOf would throw on them.
        return new PdfRenderOptions(this.antiAliasText, this.antiAliasPaths, this.antiAliasImages, this.renderAnnotations, this.grayscale, this.subpixelText, this.renderFormFields, this.hintText, this.cancellation, List.copyOf(next), this.layerOverrides);
    }

    /**
     * @return the skipped annotations (never {@code null}; empty when none)
     */
    public List<PdfAnnotation> skippedAnnotations() {
        return this.skippedAnnotations;
    }

    // --- layers -----------------------------------------------------------------

    /**
     * Override a layer's visibility for this render: force it on ({@code true}) or off
     * ({@code false}).
     */
    public PdfRenderOptions layerVisible(final PdfLayer layer, final boolean visible) {
        // Unlike skipAnnotations, a null layer is rejected rather than ignored.
        if (layer == null) {
            throw new PdfArgumentException("layer must not be null");
        }
        // Copied so the options this one came from keep their own overrides. Setting a layer again
        // replaces its value but keeps its first position in iteration order.
        final Map<PdfLayer, Boolean> next = new LinkedHashMap<>(this.layerOverrides);
        next.put(layer, visible);
        // The wrapped map has no other reference, so the view can never change underneath.
        return new PdfRenderOptions(this.antiAliasText, this.antiAliasPaths, this.antiAliasImages, this.renderAnnotations, this.grayscale, this.subpixelText, this.renderFormFields, this.hintText, this.cancellation, this.skippedAnnotations, Collections.unmodifiableMap(next));
    }

    /**
     * @return the per-layer visibility overrides (layer to visible); never {@code null}, empty
     *         when none were set
     */
    public Map<PdfLayer, Boolean> layerOverrides() {
        return this.layerOverrides;
    }
}
