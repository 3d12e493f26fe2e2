package com.daldevo.it.pdf;

/** A {@link Matchable} that reports a total size. */
public interface Sized extends Matchable {
  /** The total size. */
  long size();
}
