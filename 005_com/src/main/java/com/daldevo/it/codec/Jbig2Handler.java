package com.daldevo.it.codec;

import java.io.IOException;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;

/**
 * Per-page JBIG2 state: the reader of {@code org.apache.pdfbox:jbig2-imageio} that decodes the
 * page's segments.
 */
public final class Jbig2Handler {

    final JBIG2ImageReader reader;

    public Jbig2Handler() {
        try {
            reader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
        } catch (IOException e) {
            throw new IllegalStateException("no JBIG2 reader", e);
        }
    }
}
