package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;

/**
 * Describes page objects as flat records and copies bitmap pixels out as
 * tightly packed RGBA.
 */
public final class PageImages {

    /**
     * An object drawn on a page with its transformed bounding box and
     * type-specific details.
     *
     * @param kind         the page object type; 3 for a page thumbnail
     * @param x            left edge of the transformed bounding box
     * @param y            bottom edge of the transformed bounding box
     * @param width        width of the transformed bounding box
     * @param height       height of the transformed bounding box
     * @param text         text: the characters of its glyphs
     * @param fontName     text: the font's base font name
     * @param fontSize     text: font size
     * @param renderMode   text: render mode
     * @param filled       path: whether it has a fill type other than NO_FILL
     * @param lineWidth    text and path: line width, 1 when none is set
     * @param widthPixels  image: bitmap width; 0 without a bitmap
     * @param heightPixels image: bitmap height; 0 without a bitmap
     * @param stencil      image: the bitmap's mask flag
     * @param rgbaData     image: RGBA pixels, 4 bytes per pixel; null if unavailable
     */
    public record ImageData(int kind, float x, float y, float width, float height,
                            String text, String fontName, float fontSize, int renderMode,
                            int fillArgb, int strokeArgb, boolean filled, boolean stroked, float lineWidth,
                            int widthPixels, int heightPixels, boolean stencil, byte[] rgbaData) {
    }

    /**
     * The page dictionary key that holds a page's thumbnail image stream.
     */
    private static final PdfKey thumbKey = PdfKey.of("Thumb");

    /** A page's {@code /Thumb} image as {@link ImageData}, or null if absent/undecodable. */
    public static ImageData fromThumbnail(PdfDictionary pageDict) {
        if (pageDict == null) {
            return null;
        }
        PdfStream thumb = pageDict.getIndirect(thumbKey);
        if (thumb == null) {
            return null;
        }
        Bitmap bmp;
        // Any runtime failure while decoding is reported as a missing thumbnail rather than
        // thrown.
        try {
            bmp = new PdfImageDecoder(thumb).decode();
        } catch (RuntimeException e) {
            return null;
        }
        if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            return null;
        }
        byte[] data = decodeRawPixels(bmp);
        if (data == null) {
            return null;
        }

        // Type 3 with the box at the origin and sized to the bitmap; the text, path and line-width
        // fields stay empty or 0.
        return new ImageData(3, 0, 0, bmp.getWidth(), bmp.getHeight(),
                "", "", 0, 0, 0, 0, false, false, 0,
                bmp.getWidth(), bmp.getHeight(), bmp.isMask(), data);
    }

    public static ImageData fromPageObject(PageObject obj, Matrix matrix) {
        // The bounding box is mapped through the matrix and normalized before its edges are read,
        // so every type shares the same left, bottom, width and height.
        FloatRect2 box = matrix.transformRect(obj.getBBox()).normalize();
        float left = box.getLeft();
        float bottom = box.getBottom();
        float width = box.getWidth();
        float height = box.getHeight();

        // Types 1, 2 and 3 are cast to their node classes; any other type keeps only its box, with
        // all detail fields 0, empty or null.
        switch (obj.getObjectType()) {
            case 1: {
                TextObject t = (TextObject) obj;
                // For text, fillArgb and strokeArgb carry the fill and stroke colours.
                return new ImageData(obj.getObjectType(), left, bottom, width, height,
                        glyphNames(t), fontFileText(t), t.fontSize, t.renderMode, t.fillColor, t.strokeColor,
                        false, false, matrixScale(t), 0, 0, false, null);
            }
            case 2: {
                PathObject sh = (PathObject) obj;
                // A null fill type counts as not filled.
                boolean filled = sh.fillType != null && sh.fillType != GlyphStyle.FillRule.NO_FILL;
                // For type 2, fillArgb and strokeArgb carry fillColor and strokeColor, and stroked carries the
                // stroke flag.
                return new ImageData(obj.getObjectType(), left, bottom, width, height,
                        "", "", 0, 0, sh.fillColor, sh.strokeColor, filled, sh.stroke,
                        sh.strokeStyle != null ? sh.strokeStyle.width : 1,
                        0, 0, false, null);
            }
            case 3: {
                ImageObject img = (ImageObject) obj;
                Bitmap thumbnail = img.getThumbnail();
                // An image without a thumbnail reports a 0 by 0 source and null data, because
                // decodeRawPixels returns null for a null bitmap.
                boolean flagged = thumbnail != null && thumbnail.isMask();
                return new ImageData(obj.getObjectType(), left, bottom, width, height,
                        "", "", 0, 0, img.fillColor, 0, false, false, 0,
                        thumbnail == null ? 0 : thumbnail.getWidth(),
                        thumbnail == null ? 0 : thumbnail.getHeight(),
                        flagged, decodeRawPixels(thumbnail));
            }
            default:
                return new ImageData(obj.getObjectType(), left, bottom, width, height,
                        "", "", 0, 0, 0, 0, false, false, 0, 0, 0, false, null);
        }
    }

    public static FormObject asImage(PageObject obj) {
        // Pattern matching yields null for any other type, and also for a null object.
        return obj instanceof FormObject p ? p : null;
    }

    private static String glyphNames(TextObject t) {
        if (t.font == null) {
            return "";
        }
        // The capacity is only a hint; one code can map to several characters.
        StringBuilder sb = new StringBuilder(t.codes.length);
        for (int glyph : t.codes) {
            // A char code of -1 produces no text and is skipped.
            if (glyph == -1) {
                continue;
            }
            Chars name = t.font.getCharMapping(glyph);
            if (name != null) {
                sb.append(name.toString());
            }
        }
        return sb.toString();
    }

    private static String fontFileText(TextObject t) {
        if (t.font == null) {
            return "";
        }
        PdfKey name = t.font.getBaseFontName();
        // ISO-8859-1 maps each byte to exactly one char, so the base font name keeps its bytes one
        // for one.
        return name == null ? "" : new String(name.toBytes(), StandardCharsets.ISO_8859_1);
    }

    private static float matrixScale(TextObject t) {
        return t.strokeStyle != null ? t.strokeStyle.width : 1;
    }

    /** Converts a bitmap's samples to tightly-packed RGBA; masks fill only the alpha channel. */
    static byte[] decodeRawPixels(Bitmap bmp) {
        // The bitmap's size is checked here, but the loops below use the surface's width, height
        // and pitch.
        if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            return null;
        }
        ImageSource surface = bmp.getSurface();
        if (surface == null) {
            return null;
        }
        int w = surface.getWidth();
        int h = surface.getHeight();
        int pitch = surface.getPitch();
        byte[] src = surface.getPixels();
        if (src == null) {
            return null;
        }
        PixelFormat fmt = surface.getFormat();
        // Output rows are tightly packed: a 100 by 50 surface gives 100 * 50 * 4 = 20000 bytes.
        byte[] out = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            // Source rows start at multiples of the pitch, which can exceed the packed row length,
            // so each row is addressed separately.
            int s = y * pitch;
            int d = y * w * 4;
            switch (fmt) {
                // Four source bytes per pixel, with blue and red swapped into RGBA order; BGRX has
                // no alpha, so it is written as opaque.
                case BGRA, BGRX: {
                    for (int x = 0; x < w; x++) {
                        out[d + x * 4] = src[s + x * 4 + 2];
                        out[d + x * 4 + 1] = src[s + x * 4 + 1];
                        out[d + x * 4 + 2] = src[s + x * 4];
                        out[d + x * 4 + 3] = fmt == PixelFormat.BGRA ? src[s + x * 4 + 3] : (byte) 0xFF;
                    }
                    break;
                }
                // Three source bytes per pixel; alpha is always opaque.
                case BGR: {
                    for (int x = 0; x < w; x++) {
                        out[d + x * 4] = src[s + x * 3 + 2];
                        out[d + x * 4 + 1] = src[s + x * 3 + 1];
                        out[d + x * 4 + 2] = src[s + x * 3];
                        out[d + x * 4 + 3] = (byte) 0xFF;
                    }
                    break;
                }
                // Mask formats write alpha only; red, green and blue stay 0.
                case K8BPP_MASK: {
                    for (int x = 0; x < w; x++) {
                        out[d + x * 4 + 3] = src[s + x];
                    }
                    break;
                }
                case K1BPP_MASK: {
                    for (int x = 0; x < w; x++) {
                        // Eight pixels per byte, most significant bit first: pixel 10 reads bit 7
                        // - 2 = 5 of the row's byte 1.
                        int bit = (src[s + (x >> 3)] >> (7 - (x & 7))) & 1;
                        out[d + x * 4 + 3] = (byte) (bit != 0 ? 0xFF : 0x00);
                    }
                    break;
                }
                default:
                    // An unsupported format discards the whole bitmap, already on the first row.
                    return null;
            }
        }
        return out;
    }
}
