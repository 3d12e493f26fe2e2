package com.daldevo.it.pdf;

/**
 * A default-appearance ({@code /DA}) string — the text-state operators (font,
 * size, nonstroking colour) seeding a form field’s variable text.
 */
public final class DefaultAppearance {

  private static final PdfKey DA_KEY = PdfKey.of("DA");
  private static final PdfName TF_OPERATOR = PdfName.ofAscii("Tf");
  private static final PdfName GRAY_OPERATOR = PdfName.ofAscii("g");
  private static final PdfName RGB_OPERATOR = PdfName.ofAscii("rg");
  private static final PdfName CMYK_OPERATOR = PdfName.ofAscii("k");

  /** The {@code /DA} string. */
  private final PdfKey value;

  /** The {@code Tf} font resource name and size. */
  public record FontAndSize(PdfKey fontName, float size) {
    /**
     * An empty name with size 0 means no Tf was found, which callers can tell apart from the null
     * returned for an empty /DA.
     */
    static FontAndSize empty() {
      return new FontAndSize(PdfKey.of(""), 0f);
    }

    /** Return the /DA {@code Tf} font-resource name. */
    public PdfKey getFontName() {
      return fontName;
    }

    /** Return the /DA {@code Tf} font size. */
    public float getSize() {
      return size;
    }
  }

  /**
   * Parse the font name and size of the {@code Tf} operator.
   *
   * @return the {@code Tf} font + size, or an empty name with size 0 when
   *         no {@code Tf} operator with two operands is found; {@code null}
   *         on an empty value
   */
  public FontAndSize parseFont() {
    if (value.length() == 0) {
      return null;
    }
    TokenReader reader = new TokenReader(value.toBytes());
    // Tf needs two tokens before it, and the reader is left on the first of them.
    if (!matchOperator(reader, TF_OPERATOR, 2)) {
      return FontAndSize.empty();
    }
    PdfKey fontName =
        ActionUtil.decodeName(reader.nextToken().dropFirst(1));
    float fontSize = NumberParser.parseFloat(reader.nextToken());
    return new FontAndSize(fontName, fontSize);
  }

  /** Return the /DA font size. */
  public float getFontSize() {
    FontAndSize font = parseFont();
    return font != null ? font.getSize() : 0f;
  }

  /**
   * Parse the colour operator, trying {@code g}, then {@code rg}, then
   * {@code k}; an empty value or a string with none of them yields
   * {@code null}.
   */
  public DeviceColor parseColor() {
    if (value.length() == 0) {
      return null;
    }
    TokenReader reader = new TokenReader(value.toBytes());
    // Operators are tried in a fixed order, not by position. A /DA containing both g and rg yields
    // the gray colour.
    if (matchOperator(reader, GRAY_OPERATOR, 1)) {
      return DeviceColor.gray(NumberParser.parseFloat(reader.nextToken()));
    }
    if (matchOperator(reader, RGB_OPERATOR, 3)) {
      return DeviceColor.rgb(NumberParser.parseFloat(reader.nextToken()),
          NumberParser.parseFloat(reader.nextToken()),
          NumberParser.parseFloat(reader.nextToken()));
    }
    if (matchOperator(reader, CMYK_OPERATOR, 4)) {
      return DeviceColor.cmyk(NumberParser.parseFloat(reader.nextToken()),
          NumberParser.parseFloat(reader.nextToken()),
          NumberParser.parseFloat(reader.nextToken()),
          NumberParser.parseFloat(reader.nextToken()));
    }
    return null;
  }

  /** The resolved text-colour space plus its opaque ARGB fill. */
  public record ColorAndSpace(DeviceColor.ColorSpace colorSpace, int argb) {}

  /** Create a default-appearance wrapper for a {@code /DA} string. */
  public DefaultAppearance(PdfKey value) {
    this.value = value;
  }

  /**
   * Read a form field’s {@code /DA}: the field's own (or inherited) value
   * first, then the {@code /AcroForm} dictionary's when that is empty.
   *
   * @param fieldDict the form field dictionary
   * @param acroForm the {@code /AcroForm} dictionary, or {@code null}
   */
  public DefaultAppearance(PdfDictionary fieldDict, PdfDictionary acroForm) {
    this(readDaString(fieldDict, acroForm));
  }

  private static PdfKey readDaString(PdfDictionary fieldDict, PdfDictionary acroForm) {
    PdfKey da = PdfKey.of("");
    PdfObject localDa = FormField.findAttribute(fieldDict, DA_KEY);
    if (localDa != null) {
      da = localDa.getBytes();
    }
    // The AcroForm value is read only when the field's own or inherited /DA is empty.
    if (da.length() == 0 && acroForm != null) {
      da = acroForm.getName(DA_KEY);
    }
    return da;
  }

  /**
   * Returns the {@code /DA} string.
   *
   * @return the {@code /DA} string
   */
  public PdfKey getValue() {
    return value;
  }

  /**
   * Resolve the text colour operator into the colour space and ARGB value used
   * by form-field appearance generation.
   *
   * @return resolved text colour-space family plus ARGB, or {@code null} when
   *         no colour was parsed
   */
  public ColorAndSpace getColorAndSpace() {
    DeviceColor color = parseColor();
    if (color == null) {
      return null;
    }
    switch (color.colorSpace) {
      case GRAY:
        {
          // Each component is scaled to 0..255 with rounding; 0.5 gives (int) 128.0 = 128.
          int gray = (int) (color.component1 * 255 + 0.5f);
          return new ColorAndSpace(DeviceColor.ColorSpace.GRAY, ColorUtil.pack(255, gray, gray, gray));
        }
      case RGB:
        {
          int red = (int) (color.component1 * 255 + 0.5f);
          int green = (int) (color.component2 * 255 + 0.5f);
          int blue = (int) (color.component3 * 255 + 0.5f);
          return new ColorAndSpace(DeviceColor.ColorSpace.RGB, ColorUtil.pack(255, red, green, blue));
        }
      case CMYK:
        {
          // CMYK is turned into RGB as 1 − min(1, ink + black) per channel. For example, c=0, m=1,
          // y=1, k=0 gives red 255, green 0, blue 0. The cyan, magenta and yellow variables hold
          // the red, green and blue values.
          float cyan = 1 - Math.min(1, color.component1 + color.component4);
          float magenta = 1 - Math.min(1, color.component2 + color.component4);
          float yellow = 1 - Math.min(1, color.component3 + color.component4);
          return new ColorAndSpace(DeviceColor.ColorSpace.CMYK,
              ColorUtil.pack(255, (int) (cyan * 255 + 0.5f), (int) (magenta * 255 + 0.5f),
                  (int) (yellow * 255 + 0.5f)));
        }
      case TRANSPARENT:
        throw new IllegalStateException("a parsed /DA colour is never transparent");
    }
    return null;
  }

  /**
   * Rewind {@code reader} and search for {@code operator} preceded by at least
   * {@code operandCount} tokens. On a match the reader’s position is set to
   * the first of those operands and {@code true} is returned; otherwise
   * {@code false} is returned once the tokens run out.
   */
  public static boolean matchOperator(TokenReader reader, PdfName operator, int operandCount) {
    // A ring buffer keeps the positions before the last operandCount + 1 tokens. When the operator
    // is read, the oldest slot holds its first operand. For "/Helv 12 Tf" with 2 operands, the
    // window is 3 and the head slot at Tf holds the position before "/Helv".
    int window = operandCount + 1;
    int[] positions = new int[window];
    int head = 0;
    int seen = 0;
    reader.setPosition(0);
    while (true) {
      positions[head++] = reader.getPosition();
      if (head == window) {
        head = 0;
      }
      // seen is capped at the window size, so it cannot overflow on long strings.
      if (++seen > window) {
        seen = window;
      }
      PdfName token = reader.nextToken();
      // An empty token marks the end of the input.
      if (token.isEmpty()) {
        return false;
      }
      // An operator with too few tokens before it is passed over, and the search goes on to later
      // occurrences.
      if (token.equals(operator) && seen >= window) {
        reader.setPosition(positions[head]);
        return true;
      }
    }
  }
}
