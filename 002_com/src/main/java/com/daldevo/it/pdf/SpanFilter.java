package com.daldevo.it.pdf;

/** A {@link Positioned} object that is handed spans of writable bytes. */
public interface SpanFilter extends Positioned {
  /**
   * Offers {@code input} to this filter.
   *
   * @return whether the filter accepted the input
   */
  boolean accepts(MutableByteSpan input, long chunk);

  /** The total size, which {@link #position()} reports. */
  default long length() {
    return position();
  }

  /** True once the filter is exhausted; false by default. */
  default boolean isExhausted() {
    // Filters that never run out keep this default.
    return false;
  }
}
