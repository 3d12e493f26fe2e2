package com.daldevo.it.pdf;

/**
 * Page object holding a shading (sh operator) together with its matrix and the fill colour.
 */
public final class ShadingObject extends PageObject {
    public Matrix matrix = Matrix.IDENTITY;
    public PdfObject shading;
    public int fillColor;

    /**
     * Type code 4, whereas PathObject reports 2.
     */
    @Override
    public int getObjectType() { return 4; }
}
