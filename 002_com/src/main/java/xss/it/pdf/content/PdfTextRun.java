package xss.it.pdf.content;

import com.daldevo.it.pdf.TextObject;
import com.daldevo.it.pdf.MatrixProvider;
import com.daldevo.it.pdf.FontNames;

import java.util.Optional;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.font.PdfFont;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfColor;

public final class PdfTextRun {

    private final String text;
    private final float fontSize;
    private final PdfColor color;
    private final String fontName;
    private final boolean bold;
    private final boolean italic;
    private final PdfTextObject object;
    private final PdfFont font;
    private final PdfStandardFont standardFont;
    // source data of a run read back from a document
    private final TextObject template;
    private final String originalText;
    private final int[] originalCodes;
    private final MatrixProvider origin;

    /**
     * At most one of object, font and standardFont is set by the factories. template,
     * originalText, originalCodes and origin are set only for runs read back from a document.
     */
    private PdfTextRun(String text, float fontSize, PdfColor color, String fontName, boolean bold, boolean italic,
            PdfTextObject object, PdfFont font, PdfStandardFont standardFont, TextObject template,
            String originalText, int[] originalCodes, MatrixProvider origin) {
        this.text = text;
        this.fontSize = fontSize;
        this.color = color;
        this.fontName = fontName;
        this.bold = bold;
        this.italic = italic;
        this.object = object;
        this.font = font;
        this.standardFont = standardFont;
        this.template = template;
        this.originalText = originalText;
        this.originalCodes = originalCodes;
        this.origin = origin;
    }

    /** A run in the given font. */
    public static PdfTextRun of(String text, PdfFont font, float fontSize, PdfColor color) {
        checkArguments(text, font, fontSize, color);
        // The font name is left empty and bold and italic are false, so toString labels this run
        // "embedded font".
        return new PdfTextRun(text, fontSize, color, "", false, false, null, font, null, null, null, null, null);
    }

    /**
     * A run in one of the standard PDF fonts. The bold/italic flags follow from the font name.
     */
    public static PdfTextRun of(String text, PdfStandardFont font, float fontSize, PdfColor color) {
        checkArguments(text, font, fontSize, color);
        String name = font.baseFont();
        return new PdfTextRun(text, fontSize, color, name, FontNames.isBoldName(name), FontNames.isItalicName(name),
                null, null, font, null, null, null, null);
    }

    /** A run read back from a text object of a document, keeping its source data. */
    static PdfTextRun fromTextObject(PdfTextObject object, TextObject template, float fontSize, String text,
                                     String originalText, int[] originalCodes, MatrixProvider origin) {
        // Nothing is validated here. Bold and italic are read from the object once, when the run
        // is built, and are not looked up again later.
        return new PdfTextRun(text, fontSize, object.color(), object.fontName(), object.bold(), object.italic(),
                object, null, null, template, originalText, originalCodes, origin);
    }

    /**
     * font is an Object so that both PdfFont and PdfStandardFont can go through the same check.
     */
    private static void checkArguments(String text, Object font, float fontSize, PdfColor color) {
        if (text == null || font == null || color == null) {
            throw new PdfArgumentException("text, font and color must not be null");
        }
        // written so NaN is rejected too
        if (!(fontSize > 0)) {
            throw new PdfArgumentException("size must be positive, was " + fontSize);
        }
    }

    /** The run's text. */
    public String text() {
        return text;
    }

    /** The font size. */
    public float fontSize() {
        return fontSize;
    }

    /** The text colour. */
    public PdfColor color() {
        return color;
    }

    /** The name of the font the run uses; empty for a run built from a {@link PdfFont}. */
    public String fontName() {
        return fontName;
    }

    /** {@code true} when the run uses a bold font. */
    public boolean bold() {
        return bold;
    }

    /** {@code true} when the run uses an italic font. */
    public boolean italic() {
        return italic;
    }

    /**
     * The text object of the source document this run was taken from, or empty for a run built with
     * {@code of} or derived with a {@code with} method.
     */
    public Optional<PdfTextObject> object() {
        return Optional.ofNullable(object);
    }

    /** Returns the same style with the text replaced by {@code text}. */
    public PdfTextRun withText(String text) {
        if (text == null) {
            throw new PdfArgumentException("text must not be null");
        }
        // The link to the source object is dropped, so object() becomes empty. The template, the
        // original text and codes, and the origin are still carried over to the new run.
        return new PdfTextRun(text, fontSize, color, fontName, bold, italic, null, font, standardFont,
                template, originalText, originalCodes, origin);
    }

    /** Returns the same run at a different size. */
    public PdfTextRun withSize(float fontSize) {
        // Written as !(x > 0) so that NaN, zero and negative sizes are all rejected.
        if (!(fontSize > 0)) {
            throw new PdfArgumentException("size must be positive, was " + fontSize);
        }
        return new PdfTextRun(text, fontSize, color, fontName, bold, italic, null, font, standardFont,
                template, originalText, originalCodes, origin);
    }

    /** Returns the same run in a different colour. */
    public PdfTextRun withColor(PdfColor color) {
        if (color == null) {
            throw new PdfArgumentException("color must not be null");
        }
        return new PdfTextRun(text, fontSize, color, fontName, bold, italic, null, font, standardFont,
                template, originalText, originalCodes, origin);
    }

    /** Returns a new run with the same text, size and colour in {@code font}. */
    public PdfTextRun withFont(PdfFont font) {
        // This goes through of(), so the arguments are checked again. The source data (template,
        // original text and codes, origin) is not carried over, unlike the other with methods.
        return of(text, font, fontSize, color);
    }

    /** Returns a new run with the same text, size and colour in a standard font. */
    public PdfTextRun withFont(PdfStandardFont font) {
        return of(text, font, fontSize, color);
    }

    @Override
    public String toString() {
        // An empty font name only comes from a PdfFont-based run.
        return "PdfTextRun[\"" + text + "\", " + (fontName.isEmpty() ? "embedded font" : fontName) + ", "
                + fontSize + "pt]";
    }
}
