/*
 * Wraps a Face in an immutable font configuration and owns one native HbFont built from it,
 * through which every glyph lookup, metric, outline, paint, math and shaping query runs. Each with
 * method passes all fields to a new Font, so the constructor rebuilds the native context from the
 * face every time instead of altering an existing one. Shaping goes from text or code points into
 * a ShapeBuffer made by newBuffer, then through applyOptions for buffer settings and features,
 * then ShapeFuncs.run. It ends in a GlyphRun holding the buffer and the context. Glyph ids are
 * checked to be non-negative before any native call.
 */
package xss.it.harfbuzz;

import com.daldevo.it.font.Canvas;
import com.daldevo.it.font.CodepointSet;
import com.daldevo.it.font.BaselineFuncs;
import com.daldevo.it.font.ClosureFuncs;
import com.daldevo.it.font.FeatureRecord;
import com.daldevo.it.font.FontFuncs;
import com.daldevo.it.font.HbFont;
import com.daldevo.it.font.GlyphPngSource;
import com.daldevo.it.font.MathFuncs;
import com.daldevo.it.font.MetricFuncs;
import com.daldevo.it.font.OperationTable;
import com.daldevo.it.font.ShapeBuffer;
import com.daldevo.it.font.ShapeFuncs;
import com.daldevo.it.font.StyleFuncs;
import com.daldevo.it.font.VariationRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * A sized and styled instance of a {@link Face}, used for shaping, glyph lookups, metrics,
 * drawing and painting.
 *
 * <p>A {@code Font} is immutable. Its variation coordinates, scale, pixels per em, point size,
 * and synthetic styling are part of the handle state. Create handles with {@link #of(Face)} and
 * adjust them with the {@code with...} methods.
 */
public final class Font {
  /**
   * Marks that no named instance was chosen. withNamedInstance rejects negative indexes, so only
   * of() and fonts derived from it carry this value, and the constructor then skips
   * setNamedInstance.
   */
  private static final int UNSET = -1;

  private final Face face;
  private final int scaleX;
  private final int scaleY;
  private final int ppemX;
  private final int ppemY;
  private final float ptem;
  private final float boldX;
  private final float boldY;
  private final boolean boldInPlace;
  private final float slant;
  private final int namedInstance;
  /**
   * Either the empty list from of() or an unmodifiable copy made by withVariations, so callers of
   * variations() cannot change the list the native context was built from.
   */
  private final List<Variation> variations;
  /**
   * Optional overrides; null means no callbacks are installed, and withVerticalMetrics or
   * withHorizontalAdvances with null clears an earlier override.
   */
  private final VerticalMetrics verticalMetrics;
  private final HorizontalAdvances horizontalAdvances;
  /**
   * The context every query method uses; it is the last context produced by the constructor's
   * build steps, and it is also handed to each GlyphRun.
   */
  private final HbFont hbFont;

  private Font(Face face,
               int scaleX, int scaleY,
               int ppemX, int ppemY,
               float ptem,
               float boldX, float boldY, boolean boldInPlace,
               float slant,
               int namedInstance,
               List<Variation> variations,
               VerticalMetrics verticalMetrics,
               HorizontalAdvances horizontalAdvances) {
    this.face = face;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.ppemX = ppemX;
    this.ppemY = ppemY;
    this.ptem = ptem;
    this.boldX = boldX;
    this.boldY = boldY;
    this.boldInPlace = boldInPlace;
    this.slant = slant;
    this.namedInstance = namedInstance;
    this.variations = variations;

    // Every setting is pushed into a fresh context in a fixed sequence: pixels per em, point size,
    // synthetic bold, slant and scale, then the named instance and variations only when present.
    // Variation records are converted one to one from the list, keeping its order.
    HbFont font = HbFont.create(face.nativeFace());
    HbFont.setPpem(font, ppemX, ppemY);
    HbFont.setPtem(font, ptem);
    HbFont.setSyntheticBold(font, boldX, boldY, boldInPlace);
    HbFont.setSyntheticSlant(font, slant);
    HbFont.setScale(font, scaleX, scaleY);
    if (namedInstance != UNSET) {
      HbFont.setNamedInstance(font, namedInstance);
    }
    if (!variations.isEmpty()) {
      VariationRecord[] records = new VariationRecord[variations.size()];
      for (int i = 0; i < records.length; i++) {
        records[i] = variations.get(i).toNative();
      }
      HbFont.setVariations(font, records, records.length);
    }
    this.verticalMetrics = verticalMetrics;
    this.horizontalAdvances = horizontalAdvances;
    // Each override step returns a different context built from the current one, so font is
    // reassigned. Vertical metrics are applied to the context that already carries the horizontal
    // override.
    if (horizontalAdvances != null) {
      font = applyHorizontalAdvances(font, horizontalAdvances);
    }
    if (verticalMetrics != null) {
      font = applyVerticalMetrics(font, verticalMetrics);
    }

    // finish is called once, on the last context in the chain, before that context is stored.
    HbFont.finish(font);
    this.hbFont = font;
  }

  /**
   * Takes a function table from FontFuncs.copy and replaces only its horizontal-advance callback
   * with one that asks source for each glyph. It then locks the table and installs it on a copy of
   * font, so the context passed in is not the one returned.
   */
  private static HbFont applyHorizontalAdvances(
        HbFont font, HorizontalAdvances source) {
    FontFuncs vtable = FontFuncs.copy();
    FontFuncs.setAdvanceX(vtable, (f, userData, glyph) -> source.advance(glyph));
    FontFuncs.lock(vtable);
    HbFont adjusted = HbFont.copyOf(font);
    HbFont.applyFuncs(adjusted, vtable, null);
    return adjusted;
  }

  private static HbFont applyVerticalMetrics(
        HbFont font, VerticalMetrics source) {
    FontFuncs vtable = FontFuncs.copy();
    FontFuncs.setAdvanceY(vtable, (f, userData, glyph) -> source.advance(glyph));
    FontFuncs.setVOrigin(vtable,
          (f, userData, glyph, x, xIndex, y, yIndex) -> {
            int[] position = new int[2];
            if (!source.origin(glyph, position)) {
              return false;
            }
            x[xIndex] = position[0];
            y[yIndex] = position[1];
            return true;
          });
    FontFuncs.lock(vtable);
    HbFont adjusted = HbFont.copyOf(font);
    HbFont.applyFuncs(adjusted, vtable, null);
    return adjusted;
  }

  /**
   * A font over {@code face}: scale {@code unitsPerEm}, pixels per em off, and no synthetic
   * styling or variations.
   */
  public static Font of(Face face) {
    if (face == null) {
      throw new ShapingArgumentException("a face is required");
    }
    // Both scales start at the face's units per em, so a face with 1000 units per em gives a
    // 1000x1000 scale. Pixels per em, point size, bold and slant start at zero, and no named
    // instance is set.
    int upem = face.unitsPerEm();
    return new Font(face, upem, upem, 0, 0, 0f, 0f, 0f, false, 0f, UNSET,
          Collections.emptyList(), null, null);
  }

  /** The face this font scales. */
  public Face face() {
    return face;
  }

  /** The horizontal scale. */
  public int scaleX() {
    return scaleX;
  }

  /** The vertical scale. */
  public int scaleY() {
    return scaleY;
  }

  /** The variation coordinates set with {@link #withVariations(Variation...)}. */
  public List<Variation> variations() {
    return variations;
  }

  /** A font with the same scale in both directions. */
  public Font withScale(int scale) {
    return withScale(scale, scale);
  }

  /** A font with the given horizontal and vertical scales. */
  public Font withScale(int scaleX, int scaleY) {
    return new Font(face, scaleX, scaleY, ppemX, ppemY, ptem,
          boldX, boldY, boldInPlace, slant, namedInstance, variations,
          verticalMetrics, horizontalAdvances);
  }

  /** A font with the given pixels per em; both zero (the default) leaves them unset. */
  public Font withPpem(int ppemX, int ppemY) {
    // Zero is allowed and is the default from of(); only negative values fail, and they fail
    // before a new context is built.
    if (ppemX < 0 || ppemY < 0) {
      throw new ShapingArgumentException("ppem must not be negative: " + ppemX + ", " + ppemY);
    }
    return new Font(face, scaleX, scaleY, ppemX, ppemY, ptem,
          boldX, boldY, boldInPlace, slant, namedInstance, variations,
          verticalMetrics, horizontalAdvances);
  }

  /** A font with the given point size; {@code 0} is the default. */
  public Font withPtem(float ptem) {
    // The negated comparison also rejects NaN, because any comparison with NaN is false, which
    // makes !(NaN >= 0) true. isInfinite then catches positive infinity, since negative infinity
    // already failed the comparison. So 12.5 and 0 pass, while -1, NaN and infinity throw.
    if (!(ptem >= 0.0F) || Float.isInfinite(ptem)) {
      throw new ShapingArgumentException(
            "point size must be a non-negative number: " + ptem);
    }
    return new Font(face, scaleX, scaleY, ppemX, ppemY, ptem,
          boldX, boldY, boldInPlace, slant, namedInstance, variations,
          verticalMetrics, horizontalAdvances);
  }

  /**
   * A font with synthetic boldness of the given horizontal and vertical strength, applied in
   * place when {@code inPlace} is set.
   */
  public Font withSyntheticBold(float xStrength, float yStrength, boolean inPlace) {
    // Neither strength is checked here; the values go straight to setSyntheticBold when the new
    // context is built.
    return new Font(face, scaleX, scaleY, ppemX, ppemY, ptem,
          xStrength, yStrength, inPlace, slant, namedInstance, variations,
          verticalMetrics, horizontalAdvances);
  }

  /** A font with synthetic slant; {@code 0} (the default) disables it. */
  public Font withSyntheticSlant(float slant) {
    return new Font(face, scaleX, scaleY, ppemX, ppemY, ptem,
          boldX, boldY, boldInPlace, slant, namedInstance, variations,
          verticalMetrics, horizontalAdvances);
  }

  /** A font with the given named instance (a preset of variation coordinates). */
  public Font withNamedInstance(int instanceIndex) {
    if (instanceIndex < 0) {
      throw new ShapingArgumentException(
            "named instance must not be negative: " + instanceIndex);
    }
    return new Font(face, scaleX, scaleY, ppemX, ppemY, ptem,
          boldX, boldY, boldInPlace, slant, instanceIndex, variations,
          verticalMetrics, horizontalAdvances);
  }

  /** A font with the given variation coordinates. */
  public Font withVariations(Variation... coordinates) {
    if (coordinates == null) {
      throw new ShapingArgumentException("variations must not be null");
    }
    // Arrays.asList wraps the caller's array, but the list overload copies the elements, so later
    // writes to the array do not reach the font.
    return withVariations(Arrays.asList(coordinates));
  }

  /** A font with the given variation coordinates. */
  public Font withVariations(List<Variation> coordinates) {
    if (coordinates == null) {
      throw new ShapingArgumentException("variations must not be null");
    }
    List<Variation> copy = new ArrayList<>(coordinates.size());
    // A null element aborts the whole call before any Font is built, so the list the constructor
    // converts never holds null.
    for (Variation coordinate : coordinates) {
      if (coordinate == null) {
        throw new ShapingArgumentException("a variation must not be null");
      }
      copy.add(coordinate);
    }
    return new Font(face, scaleX, scaleY, ppemX, ppemY, ptem,
          boldX, boldY, boldInPlace, slant, namedInstance,
          Collections.unmodifiableList(copy), verticalMetrics, horizontalAdvances);
  }

  /**
   * A font whose vertical advances and origins come from {@code metrics} instead of the font's
   * own tables.
   */
  public Font withVerticalMetrics(VerticalMetrics metrics) {
    return new Font(face, scaleX, scaleY, ppemX, ppemY, ptem,
          boldX, boldY, boldInPlace, slant, namedInstance, variations,
          metrics, horizontalAdvances);
  }

  /**
   * A font whose horizontal advances come from {@code advances} instead of the font's own tables.
   */
  public Font withHorizontalAdvances(HorizontalAdvances advances) {
    return new Font(face, scaleX, scaleY, ppemX, ppemY, ptem,
          boldX, boldY, boldInPlace, slant, namedInstance, variations,
          verticalMetrics, advances);
  }

  /** The glyph for the code point in the font, if the font maps it. */
  public OptionalInt glyph(int codepoint) {
    // The native call writes the glyph id into the one-slot array and returns whether the code
    // point is mapped; the slot is read only on a true result.
    int[] out = new int[1];
    return HbFont.getGlyph(hbFont, codepoint, out)
          ? OptionalInt.of(out[0]) : OptionalInt.empty();
  }

  /**
   * The glyph for the code point followed by the variation selector, if the font maps it.
   */
  public OptionalInt glyph(int codepoint, int variationSelectorCodepoint) {
    int[] out = new int[1];
    return HbFont.getVariationGlyph(hbFont, codepoint,
          variationSelectorCodepoint, out) ? OptionalInt.of(out[0]) : OptionalInt.empty();
  }

  /** The glyph's horizontal advance at this font's scale, in font units. */
  public int horizontalAdvance(int glyph) {
    return HbFont.getHorizontalAdvance(hbFont, checkGlyph(glyph));
  }

  /** The glyph's vertical advance at this font's scale, in font units. */
  public int verticalAdvance(int glyph) {
    return HbFont.getVerticalAdvance(hbFont, checkGlyph(glyph));
  }

  /**
   * The glyph's extents at this font's scale, or empty when the font has none for the glyph.
   */
  public Optional<GlyphExtents> glyphExtents(int glyph) {
    int[] out = new int[4];
    if (!HbFont.getGlyphExtents(hbFont, checkGlyph(glyph), out)) {
      return Optional.empty();
    }
    return Optional.of(new GlyphExtents(out[0], out[1], out[2], out[3]));
  }

  /** The font extents at this font's scale in the given direction. */
  public FontExtents extents(Direction direction) {
    if (direction == null) {
      throw new ShapingArgumentException("a direction is required");
    }
    int[] out = new int[3];
    // out receives three values that go to FontExtents as ascender, descender and line gap, in
    // that order.
    HbFont.getFontExtents(hbFont, direction.getValue(), out);
    return new FontExtents(out[0], out[1], out[2]);
  }

  /** The glyph's name, or empty when the font has none. */
  public Optional<String> glyphName(int glyph) {
    // Names are read into a fixed 256-byte buffer, and a name with no zero byte is taken as all
    // 256 bytes.
    byte[] out = new byte[256];
    if (!HbFont.getGlyphName(hbFont, checkGlyph(glyph), out, out.length)) {
      return Optional.empty();
    }
    // The name ends at the first zero byte.
    int length = 0;
    while (length < out.length && out[length] != 0) {
      length++;
    }
    // An empty name is reported as absent. ISO-8859-1 turns each byte into one char, the same
    // encoding glyphForName uses.
    return length == 0
          ? Optional.empty()
          : Optional.of(new String(out, 0, length, StandardCharsets.ISO_8859_1));
  }

  /** The glyph with the given name, if found. */
  public OptionalInt glyphForName(String name) {
    if (name == null) {
      throw new ShapingArgumentException("a glyph name is required");
    }
    // String.getBytes substitutes a replacement byte for characters outside ISO-8859-1, so such
    // names are looked up in that altered form.
    byte[] data = name.getBytes(StandardCharsets.ISO_8859_1);
    int[] out = new int[1];
    return HbFont.getGlyphForName(hbFont, data, data.length, out)
          ? OptionalInt.of(out[0]) : OptionalInt.empty();
  }

  /** The glyph's outline, emitted to the sink. */
  public void drawGlyph(int glyph, GlyphOutlineSink sink) {
    if (sink == null) {
      throw new ShapingArgumentException("an outline sink is required");
    }
    // A new set of draw callbacks is built on each call. Each one forwards its coordinates to the
    // matching sink method and ignores the native draw-state arguments.
    Canvas drawFuncs = Canvas.create();
    Canvas.setMove(drawFuncs,
          (fns, data, st, toX, toY) -> sink.moveTo(toX, toY));
    Canvas.setLine(drawFuncs,
          (fns, data, st, toX, toY) -> sink.lineTo(toX, toY));
    Canvas.setQuad(drawFuncs,
          (fns, data, st, cx, cy, toX, toY) -> sink.quadTo(cx, cy, toX, toY));
    Canvas.setCubic(drawFuncs,
          (fns, data, st, c1x, c1y, c2x, c2y, toX, toY) ->
                sink.cubicTo(c1x, c1y, c2x, c2y, toX, toY));
    Canvas.setClose(drawFuncs, (fns, data, st) -> sink.closePath());
    HbFont.drawGlyphOutline(hbFont, checkGlyph(glyph), drawFuncs, null);
  }

  /**
   * Paints the glyph to the sink with the given color palette and foreground color.
   */
  public void paintGlyph(int glyph, PaintSink sink, int colorPaletteIndex, int foregroundColor) {
    // The glyph is checked first, then the sink and the palette index as the arguments are
    // evaluated. So a negative glyph is reported before a null sink or a negative palette. This
    // method ignores whether painting worked, whereas paintGlyphOrFail returns it.
    int g = checkGlyph(glyph);
    HbFont.paint(hbFont, g, paintFuncs(sink), null,
          checkPaletteIndex(colorPaletteIndex), PaintAdapters.toRgba(foregroundColor));
  }

  /**
   * Paints the glyph to the sink with the given color palette and foreground color, and returns
   * whether painting succeeded.
   */
  public boolean paintGlyphOrFail(int glyph, PaintSink sink, int colorPaletteIndex, int foregroundColor) {
    int g = checkGlyph(glyph);
    return HbFont.tryPaint(hbFont, g, paintFuncs(sink), null,
          checkPaletteIndex(colorPaletteIndex), PaintAdapters.toRgba(foregroundColor));
  }

  private OperationTable paintFuncs(PaintSink sink) {
    if (sink == null) {
      throw new ShapingArgumentException("a paint sink is required");
    }
    return PaintAdapters.buildPaint(sink, this);
  }

  private static int checkPaletteIndex(int colorPaletteIndex) {
    if (colorPaletteIndex < 0) {
      throw new ShapingArgumentException(
            "palette index must not be negative: " + colorPaletteIndex);
    }
    return colorPaletteIndex;
  }

  /** The metric in font units at this font's scale, or empty if the font does not set it. */
  public OptionalInt metric(FontMetric metric) {
    if (metric == null) {
      throw new ShapingArgumentException("a metric is required");
    }
    int[] out = new int[1];
    // out[0] is read only when the call returns true; metricOrFallback makes the same query but
    // returns out[0] whatever the call reports.
    return MetricFuncs.getMetric(hbFont, metric.tag(), out, 0)
          ? OptionalInt.of(out[0]) : OptionalInt.empty();
  }

  /**
   * The metric in font units at this font's scale, or a fallback value if the font does not set
   * it. Use {@link #metric(FontMetric)} when absence should be distinct.
   */
  public int metricOrFallback(FontMetric metric) {
    if (metric == null) {
      throw new ShapingArgumentException("a metric is required");
    }
    int[] out = new int[1];
    // The return value is ignored. out starts at zero, and whatever the native call leaves in
    // out[0] is returned.
    MetricFuncs.getMetricOrZero(hbFont, metric.tag(), out, 0);
    return out[0];
  }

  /** The value of the style attribute. */
  public float style(StyleAttribute attribute) {
    if (attribute == null) {
      throw new ShapingArgumentException("a style attribute is required");
    }
    return StyleFuncs.getStyle(hbFont, attribute.getTag());
  }

  /**
   * The baseline at this font's scale, or empty if the font lacks it.
   *
   * @param baseline which baseline
   * @param direction direction of the text
   * @param script script of the text
   * @param language language of the text, or {@code null}
   */
  public OptionalInt baseline(Baseline baseline, Direction direction,
        Script script, Language language) {
    checkBaselineArgs(baseline, direction, script);
    int[] out = new int[1];
    // A null language is passed on as a null handle instead of being rejected; the other three
    // arguments were already checked by checkBaselineArgs.
    return BaselineFuncs.getBaseline(hbFont, baseline.getTagValue(),
          direction.getValue(), script.getTag(),
          language == null ? null : language.handle(), out)
          ? OptionalInt.of(out[0]) : OptionalInt.empty();
  }

  /**
   * The baseline at this font's scale, or a fallback value if the font lacks it. Use
   * {@link #baseline(Baseline, Direction, Script, Language)} when
   * absence should be distinct.
   */
  public int baselineOrFallback(Baseline baseline, Direction direction,
        Script script, Language language) {
    checkBaselineArgs(baseline, direction, script);
    int[] out = new int[1];
    BaselineFuncs.getBaselineOrZero(hbFont, baseline.getTagValue(),
          direction.getValue(), script.getTag(),
          language == null ? null : language.handle(), out);
    return out[0];
  }

  /** The font extents at this font's scale, or empty if the font lacks them for that script. */
  public Optional<FontExtents> extents(Direction direction, Script script, Language language) {
    // Unlike extents(Direction), this overload also needs a script, and it reports a failed lookup
    // as empty instead of returning the written slots.
    if (direction == null || script == null) {
      throw new ShapingArgumentException("a direction and a script are required");
    }
    int[] out = new int[3];
    if (!BaselineFuncs.getExtents(hbFont, direction.getValue(), script.getTag(),
          language == null ? null : language.handle(), out)) {
      return Optional.empty();
    }
    return Optional.of(new FontExtents(out[0], out[1], out[2]));
  }

  private static void checkBaselineArgs(Baseline baseline,
        Direction direction, Script script) {
    if (baseline == null || direction == null || script == null) {
      throw new ShapingArgumentException(
            "a baseline, a direction and a script are required");
    }
  }

  /** The MATH table constant at this font's scale. */
  public int mathConstant(MathConstant constant) {
    if (constant == null) {
      throw new ShapingArgumentException("a math constant is required");
    }
    return MathFuncs.getConstant(hbFont, constant.value());
  }

  /** The glyph's italics correction at this font's scale. */
  public int mathItalicsCorrection(int glyph) {
    return MathFuncs.getItalicsCorrection(hbFont, checkGlyph(glyph));
  }

  /** The glyph's top-accent attachment at this font's scale. */
  public int mathTopAccentAttachment(int glyph) {
    return MathFuncs.getTopAccentAttachment(hbFont, checkGlyph(glyph));
  }

  /**
   * The glyph's kerning at this font's scale for one of the four corners, given the correction
   * height; see {@link MathKernCorner}.
   */
  public int mathKerning(int glyph, MathKernCorner corner, int correctionHeight) {
    if (corner == null) {
      throw new ShapingArgumentException("a kern corner is required");
    }
    return MathFuncs.getKerning(hbFont, checkGlyph(glyph), corner.value(), correctionHeight);
  }

  /**
   * The glyph's size variants in the given direction, or empty if the font has none.
   */
  public List<MathGlyphVariant> mathVariants(int glyph, Direction direction) {
    if (direction == null) {
      throw new ShapingArgumentException("a direction is required");
    }
    int g = checkGlyph(glyph);
    // The first call passes room for no variants and returns the total count. The array is then
    // sized at two ints per variant and queried again. The loop reads in[0] after the second call,
    // so it uses the count that call leaves there. With a total of 3 the array has 6 slots, and
    // variant 1 is built from pairs[2] and pairs[3].
    int total = MathFuncs.getVariants(
          hbFont, g, direction.getValue(), 0, new int[] {0}, new int[0]);
    int[] pairs = new int[total * 2];
    int[] in = new int[] {total};
    MathFuncs.getVariants(hbFont, g, direction.getValue(), 0, in, pairs);
    List<MathGlyphVariant> out = new ArrayList<>(in[0]);
    for (int i = 0; i < in[0]; i++) {
      out.add(new MathGlyphVariant(pairs[2 * i], pairs[2 * i + 1]));
    }
    return Collections.unmodifiableList(out);
  }

  /**
   * The glyph's assembly of parts in the given direction.
   */
  public MathGlyphAssembly mathAssembly(int glyph, Direction direction) {
    if (direction == null) {
      throw new ShapingArgumentException("a direction is required");
    }
    int g = checkGlyph(glyph);
    int[] italic = new int[1];
    // This uses the same two-pass query as mathVariants, with five ints per part. Of the fifth
    // int, only bit 0 is read, into the part's boolean. With a total of 2, fields has 10 slots and
    // part 1 starts at index 5. The italics correction comes from italic[0] as left by the second
    // call.
    int total = MathFuncs.getAssembly(hbFont, g, direction.getValue(), 0,
          new int[] {0}, new int[0], italic);
    int[] fields = new int[total * 5];
    int[] in = new int[] {total};
    MathFuncs.getAssembly(hbFont, g, direction.getValue(), 0, in, fields, italic);
    List<MathGlyphPart> parts = new ArrayList<>(in[0]);
    for (int i = 0; i < in[0]; i++) {
      int base = 5 * i;
      parts.add(new MathGlyphPart(fields[base], fields[base + 1], fields[base + 2],
            fields[base + 3], (fields[base + 4] & 1) != 0));
    }
    return new MathGlyphAssembly(Collections.unmodifiableList(parts), italic[0]);
  }

  /** The minimum connector overlap at this font's scale in the given direction. */
  public int mathMinConnectorOverlap(Direction direction) {
    if (direction == null) {
      throw new ShapingArgumentException("a direction is required");
    }
    return MathFuncs.getMinConnectorOverlap(hbFont, direction.getValue());
  }

  /** The glyph's PNG image, or empty when it has none. */
  public Optional<byte[]> pngGlyph(int glyph) {
    return Face.tableBytes(GlyphPngSource.getPng(hbFont, checkGlyph(glyph)));
  }

  /**
   * The glyph closure of the text: the glyph IDs reachable from its characters under the
   * options' features.
   */
  public int[] glyphClosure(CharSequence text, ShapingOptions options) {
    if (text == null) {
      throw new ShapingArgumentException("text is required");
    }
    // The whole text is copied and added with the range 0 to its length, so every character takes
    // part in the closure.
    char[] data = new char[text.length()];
    for (int i = 0; i < data.length; i++) {
      data[i] = text.charAt(i);
    }
    ShapeBuffer in = newBuffer(options);
    ShapeBuffer.addChars(in, data, data.length, 0, data.length);
    FeatureRecord[] features = applyOptions(in, options);
    CodepointSet closure = new CodepointSet();
    // Features come from the same applyOptions step as shaping. The closure is gathered into a
    // code point set and converted to an int array by Face.collectCodepoints.
    ClosureFuncs.collectClosure(hbFont, in, features, features.length, closure);
    return Face.collectCodepoints(closure);
  }

  /** The whole text as one glyph run, with default options. */
  public GlyphRun shape(CharSequence text) {
    return shape(text, ShapingOptions.DEFAULT);
  }

  /** The whole text as one glyph run, with the given options. */
  public GlyphRun shape(CharSequence text, ShapingOptions options) {
    if (text == null) {
      throw new ShapingArgumentException("text is required");
    }
    return shape(text, 0, text.length(), options);
  }

  /** The text range as one glyph run, with the given options. */
  public GlyphRun shape(CharSequence text, int start, int end, ShapingOptions options) {
    if (text == null) {
      throw new ShapingArgumentException("text is required");
    }
    checkRange(start, end, text.length());
    // The whole text is copied, not just the range, and addChars receives start and the range
    // length. For "abcdef" with start 2 and end 5 it gets offset 2 and length 3, while the full
    // six chars are still passed along.
    char[] data = new char[text.length()];
    for (int i = 0; i < data.length; i++) {
      data[i] = text.charAt(i);
    }
    ShapeBuffer buffer = newBuffer(options);
    ShapeBuffer.addChars(buffer, data, data.length, start, end - start);
    return shapeBuffer(buffer, options);
  }

  /**
   * The UTF-32 {@code codepoints} as one glyph run, with the given options.
   */
  public GlyphRun shape(int[] codepoints, ShapingOptions options) {
    if (codepoints == null) {
      throw new ShapingArgumentException("code points are required");
    }
    return shape(codepoints, 0, codepoints.length, options);
  }

  /**
   * The range of the UTF-32 code points as one glyph run, with the given options.
   */
  public GlyphRun shape(int[] codepoints, int start, int end, ShapingOptions options) {
    if (codepoints == null) {
      throw new ShapingArgumentException("code points are required");
    }
    checkRange(start, end, codepoints.length);
    ShapeBuffer in = newBuffer(options);
    // The array is cloned before it is handed over, and start and end - start select the range as
    // in the char overload.
    ShapeBuffer.addCodepoints(in, codepoints.clone(), codepoints.length,
          start, end - start);
    return shapeBuffer(in, options);
  }

  private static ShapeBuffer newBuffer(ShapingOptions options) {
    // Checking options here, before ShapeBuffer.create, means a null options fails before any
    // buffer exists. The replacement code point is the only setting made at creation; all others
    // come from applyOptions.
    if (options == null) {
      throw new ShapingArgumentException("options are required");
    }
    ShapeBuffer buffer = ShapeBuffer.create();
    ShapeBuffer.setReplacement(buffer, options.replacementCodepoint());
    return buffer;
  }

  private GlyphRun shapeBuffer(ShapeBuffer in, ShapingOptions options) {
    FeatureRecord[] features = applyOptions(in, options);
    // Both the run result and the buffer's ok flag must hold, so a buffer left in an error state
    // throws even when run returns true.
    boolean shaped = ShapeFuncs.run(hbFont, in, features, features.length, null)
          && in.ok;
    if (!shaped) {
      // Shaping failed or left the buffer in an error state.
      throw new ShapingException("shaping failed: the output outgrew HarfBuzz's buffer limits"
            + " (very long text, or a font whose lookups keep inserting glyphs)");
    }
    return new GlyphRun(in, hbFont);
  }

  private static FeatureRecord[] applyOptions(ShapeBuffer in, ShapingOptions options) {
    // Direction, script and language are set only when present, while flags, cluster level and the
    // three substitute glyphs are always set. normalize runs after all of these and before the
    // features are converted.
    options.direction().ifPresent(d -> ShapeBuffer.setDirection(in, d.getValue()));
    options.script().ifPresent(s -> ShapeBuffer.setScript(in, s.getTag()));
    options.language().ifPresent(l -> ShapeBuffer.setLanguage(in, l.handle()));
    ShapeBuffer.setFlags(in, options.getFlags());
    ShapeBuffer.setClusterLevel(in, options.clusterLevel().getValue());
    ShapeBuffer.setInvisibleGlyph(in, options.invisibleGlyph());
    ShapeBuffer.setNotFoundGlyph(in, options.notFoundGlyph());
    ShapeBuffer.setNotFoundVariationSelectorGlyph(in, options.notFoundVariationSelectorGlyph());
    ShapeBuffer.normalize(in);
    List<Feature> features = options.features();
    FeatureRecord[] out = new FeatureRecord[features.size()];
    // Features keep the order of options.features() and are converted one by one with
    // Feature.toNative.
    for (int i = 0; i < out.length; i++) {
      out[i] = features.get(i).toNative();
    }
    return out;
  }

  private static void checkRange(int start, int end, int length) {
    // The bounds are half-open. An end equal to length is allowed, and an end equal to start gives
    // an empty range. For example [2, 5) over a length of 4 throws because 5 > 4.
    if (start < 0 || end < start || end > length) {
      throw new ShapingArgumentException("range [" + start + ", " + end
            + ") is outside [0, " + length + ")");
    }
  }

  private static int checkGlyph(int glyph) {
    if (glyph < 0) {
      throw new ShapingArgumentException("glyph id must not be negative: " + glyph);
    }
    return glyph;
  }

  /**
   * Package-private access to the native context for other classes in this package.
   */
  HbFont hbFont() {
    return hbFont;
  }

  @Override
  public String toString() {
    // Only the face, the scale and non-empty variations are shown; pixels per em, point size,
    // styling and the named instance are left out.
    return "Font[" + face + ", scale=" + scaleX + "x" + scaleY
            + (variations.isEmpty() ? "" : ", variations=" + variations) + "]";
  }
}
