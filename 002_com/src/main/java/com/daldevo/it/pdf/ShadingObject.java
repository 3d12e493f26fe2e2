package com.daldevo.it.pdf;

/**
 * Page object holding a PDF object together with a matrix and flags.
 */
public final class ShadingObject extends PageObject {
    public Matrix matrix = Matrix.IDENTITY;
    public PdfObject stream;
    public int flags;

    /**
     * Type code 4, whereas PathObject reports 2.
     */
    @Override
    public int getObjectType() { return 4; }
}
