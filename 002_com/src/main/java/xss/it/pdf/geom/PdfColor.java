package xss.it.pdf.geom;

import java.util.Locale;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * An immutable 8-bit-per-channel colour with optional alpha.
 *
 * <p>Built-in colours cover the common cases; {@link #ofHex} parses web-style
 * {@code #rgb}/{@code #rrggbb}/{@code #rgba}/{@code #rrggbbaa} strings. Alpha
 * of {@code 255} is opaque, {@code 0} fully transparent.</p>
 *
 * @param red   0-255
 * @param green 0-255
 * @param blue  0-255
 * @param alpha 0-255 (255 = opaque)
 */
public record PdfColor(int red, int green, int blue, int alpha) {

    /**
     * Runs for every construction path, including withAlpha and mix, so no colour with a channel
     * outside 0..255 can exist.
     */
    public PdfColor {
        checkChannel(red, "red");
        checkChannel(green, "green");
        checkChannel(blue, "blue");
        checkChannel(alpha, "alpha");
    }

    /** An opaque {@code rgb} colour. */
    public static PdfColor of(int red, int green, int blue) {
        return new PdfColor(red, green, blue, 255);
    }

    /**
     * Parses a CSS-style hex colour: {@code #rgb}, {@code #rgba}, {@code #rrggbb},
     * {@code #rrggbbaa} (the leading {@code #} is optional).
     *
     * @param hex a 3-, 4-, 6-, or 8-digit hex value, optionally prefixed with {@code #}
     * @return the parsed colour
     * @throws xss.it.pdf.exceptions.PdfArgumentException if the value is not a valid hex colour
     */
    public static PdfColor ofHex(String hex) {
        if (hex == null) {
            throw new PdfArgumentException("hex must not be null");
        }
        // Strips only one leading '#'. "##fff" then has a digit count of 4 and fails when '#' is
        // parsed as a digit.
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        int n = h.length();
        if (n != 3 && n != 4 && n != 6 && n != 8) {
            throw new PdfArgumentException("hex colour must have 3, 4, 6, or 8 digits (optionally with '#'): " + hex);
        }
        // The 3- and 4-digit forms repeat each digit, so "f" becomes 0xff and "8" becomes 0x88.
        boolean short_ = n == 3 || n == 4;
        boolean withAlpha = n == 4 || n == 8;
        int r;
        int g;
        int b;
        // Opaque unless the 4- or 8-digit form supplies alpha.
        int a = 255;
        if (short_) {
            r = expandNibble(digitAt(h, 0, hex));
            g = expandNibble(digitAt(h, 1, hex));
            b = expandNibble(digitAt(h, 2, hex));
            if (withAlpha) {
                a = expandNibble(digitAt(h, 3, hex));
            }
        } else {
            // Each channel takes two characters, at offsets 0, 2, 4 and 6.
            r = byteAt(h, 0, hex);
            g = byteAt(h, 2, hex);
            b = byteAt(h, 4, hex);
            if (withAlpha) {
                a = byteAt(h, 6, hex);
            }
        }
        return new PdfColor(r, g, b, a);
    }


    /** Returns a copy of this colour with the supplied alpha channel. */
    public PdfColor withAlpha(int alpha) {
        return new PdfColor(red, green, blue, alpha);
    }

    /**
     * Returns a copy of this colour with its alpha expressed as a fraction.
     * {@code 0.0} is fully transparent; {@code 1.0} is fully opaque.
     *
     * @param opacity the desired opacity, clamped to {@code [0, 1]}
     * @return a colour with the same RGB channels and adjusted alpha
     */
    public PdfColor withOpacity(float opacity) {
        float clamped = opacity < 0 ? 0 : (opacity > 1 ? 1 : opacity);
        // 0.5 gives Math.round(127.5) = 128.
        return new PdfColor(red, green, blue, Math.round(clamped * 255f));
    }

    /**
     * Mixes this colour toward white and preserves its alpha.
     *
     * @param amount the mixing proportion, clamped to {@code [0, 1]}
     * @return a lighter colour
     */
    public PdfColor lighten(float amount) {
        return mix(new PdfColor(255, 255, 255, alpha), amount);
    }

    /**
     * Mixes this colour toward black and preserves its alpha.
     *
     * @param amount the mixing proportion, clamped to {@code [0, 1]}
     * @return a darker colour
     */
    public PdfColor darken(float amount) {
        return mix(new PdfColor(0, 0, 0, alpha), amount);
    }

    /**
     * Linearly mixes toward another colour, including alpha.
     *
     * @param other the colour to mix toward
     * @param amount the mixing proportion, clamped to {@code [0, 1]}
     * @return a blended colour
     * @throws xss.it.pdf.exceptions.PdfArgumentException if {@code other} is {@code null}
     */
    public PdfColor mix(PdfColor other, float amount) {
        if (other == null) {
            throw new PdfArgumentException("other must not be null");
        }
        // t is clamped, so each result stays between the two inputs and within 0..255. For
        // example, red 200 mixed toward 0 at t = 0.25 gives 200 − 50 = 150.
        float t = amount < 0 ? 0 : (amount > 1 ? 1 : amount);
        return new PdfColor(
            Math.round(red + (other.red - red) * t),
            Math.round(green + (other.green - green) * t),
            Math.round(blue + (other.blue - blue) * t),
            Math.round(alpha + (other.alpha - alpha) * t));
    }

    /**
     * The perceptual luminance (BT.601), in the range {@code [0, 1]}.
     * Useful for picking a contrasting text colour.
     */
    public float luminance() {
        // Alpha is ignored. White gives (0.299 + 0.587 + 0.114) × 255 / 255 = 1.0.
        return (0.299f * red + 0.587f * green + 0.114f * blue) / 255f;
    }

    /**
     * A contrasting text colour: black on light backgrounds, white on dark.
     *
     * @return opaque black or opaque white
     */
    public PdfColor contrastingText() {
        // The threshold is above the midpoint. GRAY (128) has a luminance of about 0.502, so it
        // gets white text.
        return luminance() > 0.55f ? new PdfColor(0, 0, 0, 255) : new PdfColor(255, 255, 255, 255);
    }

    /**
     * Returns the perceptual grayscale equivalent of this colour, preserving
     * the alpha channel.
     *
     * @return a neutral gray colour
     */
    public PdfColor grayscale() {
        int gray = Math.round(luminance() * 255f);
        return new PdfColor(gray, gray, gray, alpha);
    }

    /** The packed {@code 0xAARRGGBB} value. */
    public int toArgb() {
        // Alpha 128 or more sets the sign bit, so opaque colours give negative ints. WHITE packs
        // to 0xFFFFFFFF, which is −1.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /** The {@code #rrggbb} (or {@code #rrggbbaa} when not opaque) hex notation. */
    public String toHex() {
        // Locale.ROOT keeps the output independent of the default locale, and the digits are
        // lowercase. Because opaque colours drop the alpha pair, ofHex(toHex()) gives back the
        // same colour.
        return alpha == 255
            ? String.format(Locale.ROOT, "#%02x%02x%02x", red, green, blue)
            : String.format(Locale.ROOT, "#%02x%02x%02x%02x", red, green, blue, alpha);
    }

    private static int digitAt(String h, int i, String original) {
        return parseHexDigit(h.charAt(i), original);
    }

    private static int byteAt(String h, int i, String original) {
        return parseHexDigit(h.charAt(i), original) * 16
            + parseHexDigit(h.charAt(i + 1), original);
    }

    private static int expandNibble(int nibble) {
        // Repeating a nibble: 0xa becomes 0xaa, which is 170.
        return nibble * 16 + nibble;
    }

    private static int parseHexDigit(char c, String original) {
        // Character.digit returns −1 for a non-hex character, and either case of a–f is accepted.
        int v = Character.digit(c, 16);
        if (v < 0) {
            throw new PdfArgumentException("not a hex colour: " + original);
        }
        return v;
    }

    private static void checkChannel(int v, String name) {
        if (v < 0 || v > 255) {
            throw new PdfArgumentException(name + " must be 0..255, was " + v);
        }
    }

    // Common built-ins.
    public static final PdfColor BLACK = new PdfColor(0, 0, 0, 255);
    public static final PdfColor WHITE = new PdfColor(255, 255, 255, 255);
    public static final PdfColor TRANSPARENT = new PdfColor(0, 0, 0, 0);
    public static final PdfColor RED = new PdfColor(255, 0, 0, 255);
    public static final PdfColor GREEN = new PdfColor(0, 255, 0, 255);
    public static final PdfColor BLUE = new PdfColor(0, 0, 255, 255);
    public static final PdfColor YELLOW = new PdfColor(255, 255, 0, 255);
    public static final PdfColor CYAN = new PdfColor(0, 255, 255, 255);
    public static final PdfColor MAGENTA = new PdfColor(255, 0, 255, 255);
    public static final PdfColor GRAY = new PdfColor(128, 128, 128, 255);
}
