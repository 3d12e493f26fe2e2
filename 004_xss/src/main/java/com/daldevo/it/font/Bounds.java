/*
 * The CID Type 1 driver's name for BBox (FontHeader's 16.16 font box); one and the same value.
 */
package com.daldevo.it.font;

public final class Bounds extends BBox {
}
