package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * What a font resolver settled on for a font that a document does not embed: the face's name and
 * charset, and the weight and slant the document asked for. Rendering uses it to embolden or
 * slant a face that lacks the requested weight or style.
 */
public final class FontOptions {

    private PdfKey name = PdfKey.EMPTY;
    private FontCharset charset = FontCharset.ANSI;
    /** Requested weight, 400 regular to 900 black; 0 when not given. */
    private int weight;
    /** Requested italic angle in degrees, negative for a right slant. */
    private int italicAngle;
    private boolean doubleByte;
    private int doubleByteWeight;
    private boolean doubleByteItalic;
    private boolean italic;
    private boolean faceBold;
    private boolean faceItalic;
    /** Set for a multiple master face whose design axes give the weight and the widths. */
    private boolean designAxes;

    /** Clears everything a previous resolution set. */
    public void reset() {
        name = PdfKey.EMPTY;
        charset = FontCharset.ANSI;
        weight = 0;
        italicAngle = 0;
        doubleByte = false;
        doubleByteWeight = 0;
        doubleByteItalic = false;
        italic = false;
        faceBold = false;
        faceItalic = false;
        designAxes = false;
    }

    public void setFamily(PdfKey family) {
        this.name = family;
    }

    public void setCharset(FontCharset charset) {
        this.charset = charset;
    }

    /** The italic angle asked for. */
    public void setItalicAngle(int italicAngle) {
        this.italicAngle = italicAngle;
    }

    /** The weight asked for. */
    public void setWeight(int weight) {
        this.weight = weight;
    }

    /** Marks a CJK face, whose weight and slant come from {@link #setDoubleByteWeight} and {@link #setDoubleByteItalic}. */
    public void setDoubleByte(boolean doubleByte) {
        this.doubleByte = doubleByte;
    }

    public void setDoubleByteWeight(int weight) {
        this.doubleByteWeight = weight;
    }

    public void setDoubleByteItalic(boolean italic) {
        this.doubleByteItalic = italic;
    }

    /** Records the face a resolver opened and what was asked of it. */
    public void setResolved(PdfKey name, FontCharset charset, int weight, boolean italic, int italicAngle,
                            boolean faceBold, boolean faceItalic) {
        this.name = name;
        this.charset = charset;
        this.weight = weight;
        this.italic = italic;
        this.italicAngle = italicAngle;
        this.faceBold = faceBold;
        this.faceItalic = faceItalic;
    }

    public PdfKey getName() {
        return name;
    }

    /** True when the face's name, lower-cased, is the given one. */
    public boolean hasName(PdfKey lowerCaseName) {
        String own = new String(name.toBytes(), StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
        return own.equals(new String(lowerCaseName.toBytes(), StandardCharsets.ISO_8859_1));
    }

    public FontCharset getCharset() {
        return charset;
    }

    /** True for a face whose design axes take the weight and the widths. */
    public boolean isFallback() {
        return designAxes;
    }

    public boolean hasDesignAxes() {
        return designAxes;
    }

    public boolean isEnabled() {
        return designAxes;
    }

    /** The design coordinate of the weight axis. */
    public int getWeightAxis() {
        return weight;
    }

    public int getWeight() {
        return weight;
    }

    /**
     * The slant to add, as a percentage of the em, when the face is upright but slanted text was
     * asked for: 21 for an italic angle of -12 degrees.
     */
    public int obliqueAmount(boolean vertical) {
        if (doubleByte) {
            return doubleByteItalic ? 20 : 0;
        }
        if (faceItalic || (!italic && italicAngle == 0)) {
            return 0;
        }
        int angle = italicAngle != 0 ? -italicAngle : 12;
        return (int) Math.round(Math.tan(Math.toRadians(Math.min(angle, 30))) * 100);
    }

    public int obliqueAmount() {
        return obliqueAmount(false);
    }

    /**
     * The emboldening strength, in 1/64 pixel, for a glyph drawn with the 16.16 transform whose
     * first row is (xx, xy) on the 64 pixel face; 0 when the face has the weight asked for.
     */
    public int emboldenAmount(boolean vertical, int xx, int xy) {
        double pixelsPerEm = 64 * Math.hypot(xx, xy) / 65536.0;
        return (int) (pixelsPerEm * 64 * extraWeight());
    }

    /** The emboldening strength for an outline of the 64 pixel face, in its 1/64 units. */
    public int emboldenStrength() {
        return (int) (64 * 64 * extraWeight());
    }

    /** The stroke widening, as a share of the em: 0.02 from 400 to 700. */
    private double extraWeight() {
        int wanted = doubleByte ? doubleByteWeight : weight;
        if (faceBold || wanted <= 400) {
            return 0;
        }
        return 0.02 * (wanted - 400) / 300.0;
    }
}
