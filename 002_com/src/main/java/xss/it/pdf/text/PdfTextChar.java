package xss.it.pdf.text;

/**
 * Carries two boxes per character: the advance box (x, y, width, height) and the ink box (inkX
 * through inkHeight). No component is validated.
 */
public record PdfTextChar(
        int unicode, float x, float y, float width, float height,
        float inkX, float inkY, float inkWidth, float inkHeight) {

    /** The character code point. */
    public int unicode() { return unicode; }

    /** X of the advance box. */
    public float x() { return x; }

    /** Y of the advance box. */
    public float y() { return y; }

    /** Advance width. */
    public float width() { return width; }

    /** Advance height. */
    public float height() { return height; }

    /** Ink box x. */
    public float inkX() { return inkX; }

    /** Ink box y. */
    public float inkY() { return inkY; }

    /** Ink box width. */
    public float inkWidth() { return inkWidth; }

    /** Ink box height. */
    public float inkHeight() { return inkHeight; }
}
