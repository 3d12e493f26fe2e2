package com.daldevo.it.pdf;

import java.util.Objects;

/** Something that can be matched against bytes. */
public interface Matchable {
  /** True if this matches {@code data}. */
  boolean matches(ByteSpan data);

  /** True if this matches the bytes of {@code str}. */
  default boolean matches(PdfName str) {
    Objects.requireNonNull(str, "str");
    return matches(str.toSpan());
  }

  /** True if this matches the decimal text of {@code value}. */
  default boolean matches(int value) {
    // Both numeric overloads go through the byte-string form, so a negative value is matched as
    // text that includes its '-' sign.
    return matches(PdfName.of(Integer.toString(value)));
  }

  /** True if this matches the decimal text of {@code value}. */
  default boolean matches(long value) {
    return matches(PdfName.of(Long.toString(value)));
  }

  /** Same as {@link #matches(ByteSpan)}: writers take the bytes this way. */
  default boolean write(ByteSpan data) {
    return matches(data);
  }

  /** Same as {@link #matches(PdfName)}. */
  default boolean write(PdfName str) {
    return matches(str);
  }

  /** Same as {@link #matches(int)}. */
  default boolean write(int value) {
    return matches(value);
  }

  /** Same as {@link #matches(long)}. */
  default boolean write(long value) {
    return matches(value);
  }
}
