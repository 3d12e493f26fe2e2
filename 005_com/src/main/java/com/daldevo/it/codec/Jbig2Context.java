package com.daldevo.it.codec;

import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.jbig2.JBIG2Globals;

/**
 * Document-wide JBIG2 state: the global segments already parsed, by the key the caller gave their
 * bytes. A context used for several pages parses each globals stream once.
 */
public final class Jbig2Context {

    final Map<Long, JBIG2Globals> globals = new HashMap<>();
}
