/*
 * Lists the metrics Font can ask about. Each constant carries an int that Font.metric and
 * Font.metricOrFallback pass as the metric tag to MetricFuncs. That number is the only link to the
 * native query: reordering the constants changes nothing, while editing a number changes the tag
 * sent.
 */
package xss.it.harfbuzz;

/**
 * A single named metric for {@link Font#metric(FontMetric)}.
 *
 * @see Font#metric(FontMetric)
 */
public enum FontMetric {
  /** Horizontal ascender. */
  HORIZONTAL_ASCENDER(1751216995),
  /** Horizontal descender. */
  HORIZONTAL_DESCENDER(1751413603),
  /** Horizontal line gap. */
  HORIZONTAL_LINE_GAP(1751934832),
  /** Horizontal clipping ascent. */
  HORIZONTAL_CLIPPING_ASCENT(1751346273),
  /** Horizontal clipping descent. */
  HORIZONTAL_CLIPPING_DESCENT(1751346276),
  /** Vertical ascender. */
  VERTICAL_ASCENDER(1986098019),
  /** Vertical descender. */
  VERTICAL_DESCENDER(1986294627),
  /** Vertical line gap. */
  VERTICAL_LINE_GAP(1986815856),
  /** Horizontal caret rise. */
  HORIZONTAL_CARET_RISE(1751347827),
  /** Horizontal caret run. */
  HORIZONTAL_CARET_RUN(1751347822),
  /** Horizontal caret offset. */
  HORIZONTAL_CARET_OFFSET(1751347046),
  /** Vertical caret rise. */
  VERTICAL_CARET_RISE(1986228851),
  /** Vertical caret run. */
  VERTICAL_CARET_RUN(1986228846),
  /** Vertical caret offset. */
  VERTICAL_CARET_OFFSET(1986228070),
  /** x height. */
  X_HEIGHT(2020108148),
  /** Cap height. */
  CAP_HEIGHT(1668311156),
  /** Subscript em x size. */
  SUBSCRIPT_EM_X_SIZE(1935833203),
  /** Subscript em y size. */
  SUBSCRIPT_EM_Y_SIZE(1935833459),
  /** Subscript em x offset. */
  SUBSCRIPT_EM_X_OFFSET(1935833199),
  /** Subscript em y offset. */
  SUBSCRIPT_EM_Y_OFFSET(1935833455),
  /** Superscript em x size. */
  SUPERSCRIPT_EM_X_SIZE(1936750707),
  /** Superscript em y size. */
  SUPERSCRIPT_EM_Y_SIZE(1936750963),
  /** Superscript em x offset. */
  SUPERSCRIPT_EM_X_OFFSET(1936750703),
  /** Superscript em y offset. */
  SUPERSCRIPT_EM_Y_OFFSET(1936750959),
  /** Strikeout size. */
  STRIKEOUT_SIZE(1937011315),
  /** Strikeout offset. */
  STRIKEOUT_OFFSET(1937011311),
  /** Underline size. */
  UNDERLINE_SIZE(1970168947),
  /** Underline offset. */
  UNDERLINE_OFFSET(1970168943);

  /**
   * Set once per constant by the constructor and never changed afterwards.
   */
  private final int tag;

  FontMetric(int tag) {
    this.tag = tag;
  }

  /**
   * Package-private, so the raw tag is reachable only from classes in this package, such as Font
   * when it queries a metric.
   */
  int tag() {
    return tag;
  }
}
