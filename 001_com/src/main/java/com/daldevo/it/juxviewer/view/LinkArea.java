/*
 * Holds one clickable link rectangle of a page in the same top-left, y-down page points as
 * TextChar. contains tests a point against the rectangle, edges included, so the view can find the
 * link under the pointer.
 */
package com.daldevo.it.juxviewer.view;

/**
 * A hit-area wrapping one link annotation: where it sits on the page and where it leads.
 *
 * @param x          left edge of the area, in page points
 * @param y          top edge of the area, in page points
 * @param width      area width
 * @param height     area height
 * @param targetPage 0-based page it jumps to, or a negative number for a link that only has a URI
 * @param uri        the external target, or {@code null}
 */
public record LinkArea(double x, double y, double width, double height, int targetPage, String uri) {

    /** Whether the page point {@code (px, py)} lies inside this area. */
    public boolean contains(double px, double py) {
        // Edges count as inside, so a point on the right or bottom border still hits.
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }
}
