package com.daldevo.it.juxviewer.view;

/**
 * One glyph of a page's text layer: a code point plus its bounding box.
 *
 * @param codePoint the Unicode code point of the glyph
 * @param x         left edge of the box
 * @param y         top edge of the box
 * @param width     box width
 * @param height    box height
 */
public record TextChar(int codePoint, double x, double y, double width, double height) {}
