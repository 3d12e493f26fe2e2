/*
 * Describes one shaping feature as an immutable value made of a tag integer, a value and a cluster
 * range. It is built either by parsing a setting string through Unicode.parseFeature, or from a
 * Tag with of, on or off and then narrowed with range. Every path ends in the private constructor.
 * toNative turns the four fields into the FeatureRecord that Font hands to shaping, and toString
 * formats that same record back into a setting string.
 */
package xss.it.harfbuzz;

import com.daldevo.it.font.FeatureRecord;
import com.daldevo.it.font.Unicode;

import java.nio.charset.StandardCharsets;

/**
 * A feature to apply while shaping.
 *
 * <p>Build one from a {@link Tag}, turn it on or off, and optionally restrict it to a range of
 * clusters. Or build one from {@linkplain #parse(String) a string setting}.
 */
public final class Feature {
  /** Apply the feature to the end of the text. */
  public static final int TO_END = -1;

  /**
   * The tag is kept as the raw int, so tag() rebuilds a Tag from it on every call.
   */
  private final int tag;
  private final int value;
  private final int start;
  private final int end;

  private Feature(int tag, int value, int start, int end) {
    this.tag = tag;
    this.value = value;
    this.start = start;
    this.end = end;
  }

  /**
   * Parses a feature setting string.
   */
  public static Feature parse(String setting) {
    // The setting is encoded as UTF-8 and its full byte length is passed, so non-ASCII text
    // reaches the parser whole. A rejected string throws a ShapingArgumentException quoting the
    // input instead of returning a partly filled feature.
    if (setting == null) {
      throw new ShapingArgumentException("a feature setting is required");
    }
    byte[] data = setting.getBytes(StandardCharsets.UTF_8);
    FeatureRecord record = new FeatureRecord();
    if (!Unicode.parseFeature(data, data.length, record)) {
      throw new ShapingArgumentException("not a feature setting: \"" + setting + "\"");
    }
    return new Feature(record.tag, record.value, record.start, record.end);
  }

  /** A globally applied feature with the given value; use {@code 0} to turn a feature off. */
  public static Feature of(Tag tag, int value) {
    if (tag == null) {
      throw new ShapingArgumentException("a feature tag is required");
    }
    return new Feature(tag.value(), value, 0, TO_END);
  }

  /** {@code of(tag, 1)}. */
  public static Feature on(Tag tag) {
    return of(tag, 1);
  }

  /** {@code of(tag, 0)}. */
  public static Feature off(Tag tag) {
    return of(tag, 0);
  }

  /**
   * Returns this feature restricted to the half-open cluster range {@code [start, end)}.
   * Use {@link #TO_END} as {@code end} for "to the end of the text".
   */
  public Feature range(int start, int end) {
    // Only a negative start, or a concrete end below start, is rejected. An end equal to start is
    // accepted as an empty range, and TO_END skips the end check. For example range(2, -2) fails
    // because -2 is not TO_END and is below 2, while range(0, TO_END) gives a feature for which
    // isGlobal is true.
    if (start < 0 || (end != TO_END && end < start)) {
      throw new ShapingArgumentException("not a cluster range: [" + start + ":" + end + ")");
    }
    return new Feature(tag, value, start, end);
  }

  /** The feature's tag. */
  public Tag tag() {
    return Tag.of(tag);
  }

  /** The feature's value; {@code 0} turns the feature off. */
  public int value() {
    return value;
  }

  /**
   * The range start, which is 0 for features built by of, on or off.
   */
  public int start() {
    return start;
  }

  /** The range end, or {@link #TO_END}. */
  public int end() {
    return end;
  }

  /** Whether the feature applies to the whole text. */
  public boolean isGlobal() {
    return start == 0 && end == TO_END;
  }

  /**
   * Builds a new FeatureRecord from the four fields on each call; Font passes these records to
   * shaping and closure, and toString formats one.
   */
  FeatureRecord toNative() {
    return new FeatureRecord(tag, value, start, end);
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Feature feature)) {
      return false;
    }
    return feature.tag == tag
              && feature.value == value
              && feature.start == start
              && feature.end == end;
  }

  @Override
  public int hashCode() {
    // Mixes the same four fields that equals compares, so equal features hash alike; the
    // multiplications wrap on overflow under Java int arithmetic.
    return ((tag * 31 + value) * 31 + start) * 31 + end;
  }

  /** The feature formatted as a setting string. */
  @Override
  public String toString() {
    return Unicode.format(toNative());
  }
}
