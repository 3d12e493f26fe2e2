package xss.it.pdf.content;

import xss.it.pdf.geom.PdfRect;

/**
 * A shading drawn on a page.
 */
public final class PdfShadingObject extends PdfContentObject {

    /**
     * computeMatrix is not overridden, so the base null applies to shading objects.
     */
    PdfShadingObject(PdfRect bounds, int index) {
        super(bounds, index);
    }

    @Override
    public Kind kind() {
        return Kind.SHADING;
    }

}
