package com.daldevo.it.pdf;

import java.util.Objects;

/** Something that bytes can be written to. */
public interface Matchable {
  /** Writes {@code data}; true if it was taken. */
  boolean write(ByteSpan data);

  /** Writes the bytes of {@code str}. */
  default boolean write(PdfName str) {
    Objects.requireNonNull(str, "str");
    return write(str.toSpan());
  }

  /** Writes the decimal text of {@code value}. */
  default boolean write(int value) {
    // Both numeric overloads go through the byte-string form, so a negative value is written as
    // text that includes its '-' sign.
    return write(PdfName.of(Integer.toString(value)));
  }

  /** Writes the decimal text of {@code value}. */
  default boolean write(long value) {
    return write(PdfName.of(Long.toString(value)));
  }
}
