/*
 * Creates one FontEngine when the holder is built and returns that same instance on every call.
 */
package com.daldevo.it.pdf;

import xss.it.freetype.FontEngine;

public final class EngineHolder {

    private final FontEngine engine = FontEngine.create();

    public FontEngine getEngine() {
        return engine;
    }
}
