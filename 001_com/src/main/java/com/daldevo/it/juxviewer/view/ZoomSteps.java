/*
 * Supplies the preset zoom levels from 0.1 to 8 and clamps arbitrary zoom factors into that range.
 */
package com.daldevo.it.juxviewer.view;

/**
 * The preset zoom ladder: stepping up or down moves to the next level
 * relative to the current factor, so the ladder works from wherever manual
 * zooming left off.
 */
final class ZoomSteps {

    static final double MIN = 0.1;
    static final double MAX = 8;

    static final double[] LEVELS = {0.1, 0.25, 0.33, 0.5, 0.67, 0.75, 0.9, 1, 1.1,
            1.25, 1.5, 1.75, 2, 2.5, 3, 4, 5, 8};

    private ZoomSteps() {}

    static double up(double from) {
        for (double level : LEVELS) {
            // The 0.1% margin skips a level the factor already sits on: up(1.0) returns 1.1, and
            // anything at or past 8 returns MAX.
            if (level > from * 1.001) return level;
        }
        return MAX;
    }

    static double down(double from) {
        for (int i = LEVELS.length - 1; i >= 0; i--) {
            // Likewise down(1.0) returns 0.9, and anything at or below 0.1 returns MIN.
            if (LEVELS[i] < from * 0.999) return LEVELS[i];
        }
        return MIN;
    }

    /** A zoom factor limited to the supported range. */
    static double clamp(double zoom) {
        return Double.isNaN(zoom) ? 1 : Math.max(MIN, Math.min(MAX, zoom));
    }
}
