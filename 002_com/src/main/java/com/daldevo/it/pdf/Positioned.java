package com.daldevo.it.pdf;

/** An object with a 64-bit position. */
public interface Positioned {
  /** The current position. */
  long position();
}
