/*
 * Shared finite-number check, run by the shading record constructors before they accept their
 * geometry.
 */
package xss.it.pdf.geom;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * Argument checks shared by the shading records.
 */
final class GeometryChecks {

    static void requireFinite(float... values) {
        for (float value : values) {
            // NaN or either infinity fails; a call with no arguments passes.
            if (!Float.isFinite(value)) {
                throw new PdfArgumentException("shading geometry must be finite: " + value);
            }
        }
    }
}
