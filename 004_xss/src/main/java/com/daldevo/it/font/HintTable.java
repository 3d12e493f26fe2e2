/*
 * A record of the CID-keyed Type 1 driver: the face's hinter globals (GlyphState.hints). FreeType's own t1cid driver
 * reads these fonts, so FontDriver and GlyphLoader, which would fill and read this record, stay
 * out of the build, and nothing that is built uses its contents.
 */
package com.daldevo.it.font;

public final class HintTable {
}
