/*
 * Static entry point to engine-wide information; holds no state and cannot be instantiated.
 */
package xss.it.harfbuzz;

import com.daldevo.it.font.Unicode;

/**
 * Entry point for library-wide information about the native engine.
 */
public final class HarfBuzz {

    private HarfBuzz() {
    }

    /** The upstream engine release this module is built against. */
    public static String upstreamVersion() {
        return Unicode.version();
    }
}
