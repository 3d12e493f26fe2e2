package com.daldevo.it.pdf;

import java.util.Objects;

/**
 * Attributes of an XObject: bounding box size, matrix and name.
 */
public final class XObjectAttributes
{
    private static final PdfKey BBOX_KEY = PdfKey.of("BBox");
    private static final PdfKey MATRIX_KEY = PdfKey.of("Matrix");
    private static final PdfKey NAME_KEY = PdfKey.of("Name");

    private final PdfStream stream;

    public XObjectAttributes(PdfStream stream)
    {
        // A null stream fails here, so the getters only need to handle a missing dictionary.
        this.stream = Objects.requireNonNull(stream, "stream");
    }

    /**
     * The width and height of the bounding box.
     * @return the dimension of the bounding box
     */
    public Dimension getBoundingBox()
    {
        PdfDictionary dict = stream.getDictionary();
        FloatRect2 rect = dict != null ? dict.getRectangle(BBOX_KEY) : FloatRect2.EMPTY;
        // Width is right minus left and height is top minus bottom, so a box from (10, 20) to
        // (110, 70) gives 100 by 50. Without a dictionary, FloatRect2.EMPTY is measured.
        return new Dimension(rect.getRight() - rect.getLeft(), rect.getTop() - rect.getBottom());
    }

    /**
     * The matrix, or the identity matrix if the stream has no dictionary.
     * @return the matrix from the XObject
     */
    public Matrix getMatrix()
    {
        PdfDictionary dict = stream.getDictionary();
        return dict != null ? dict.getMatrix(MATRIX_KEY) : Matrix.IDENTITY;
    }

    public PdfKey getName()
    {
        PdfDictionary dict = stream.getDictionary();
        return dict != null ? dict.getName(NAME_KEY) : PdfKey.EMPTY;
    }

    /**
     * The underlying stream.
     * @return the stream of the XObject
     */
    public PdfStream getStream()
    {
        return stream;
    }
}
