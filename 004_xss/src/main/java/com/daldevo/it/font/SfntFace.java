/*
 * The record of an sfnt face (TrueType or OpenType, single or in a collection); stream holds the
 * font bytes that FontFace cuts raw tables out of.
 */
package com.daldevo.it.font;

public final class SfntFace extends FaceRecord {
    public FontFile stream;
}
