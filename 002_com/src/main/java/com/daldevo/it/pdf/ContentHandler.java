package com.daldevo.it.pdf;

/** Polled to ask whether the current work should pause. */
public interface ContentHandler {
  /** True if the work should pause now. */
  boolean needToPauseNow();
}
