package xss.it.pdf.content;

import com.daldevo.it.pdf.PdfKey;
import com.daldevo.it.pdf.FloatRect2;
import com.daldevo.it.pdf.LicenseErrors;
import com.daldevo.it.pdf.Matrix;
import com.daldevo.it.pdf.FormObject;
import com.daldevo.it.pdf.PdfDictionary;

import java.util.List;

import xss.it.pdf.geom.PdfRect;

/**
 * A Form XObject drawn on a page, with the content objects it holds in
 * {@link #objects()}.
 */
public final class PdfFormObject extends PdfContentObject {

    /**
     * Held exactly as passed in, so changes to that list show through objects().
     */
    private final List<PdfContentObject> objects;

    PdfFormObject(PdfRect bounds, int index, List<PdfContentObject> objects) {
        super(bounds, index);
        this.objects = objects;
    }

    @Override
    public Kind kind() {
        return Kind.FORM;
    }

    @Override
    Matrix computeMatrix() {
        // Null unless the object came from a FormObject and a drawing matrix is set, which makes
        // the readers throw.
        if (!(context() instanceof FormObject form) || transformMatrix() == null) {
            return null;
        }
        var info = form.getForm().getStream();
        PdfDictionary dictionary = info == null ? null : info.getDictionary();
        FloatRect2 declared = dictionary == null ? null : dictionary.getRectangle(BBOX);
        // The form bounds are used when the stream, its dictionary or a non-empty BBox is missing.
        FloatRect2 bbox = declared == null || declared.isEmpty()
                ? form.getForm().computeBounds() : declared.normalize();
        // BBox size with the y axis flipped, placed at the BBox corner, then
        // the form's own transform and the drawing matrix appended.
        Matrix definition = new Matrix(bbox.getWidth(), 0f, 0f, -bbox.getHeight(),
                bbox.getLeft(), bbox.getTop());
        // Matrix products do not commute, so this order of the three factors must stay.
        return definition.multiply(form.getTransform()).multiply(transformMatrix());
    }

    private static final PdfKey BBOX = PdfKey.of("BBox");

    /**
     * The six affine-transform values of the object's matrix.
     */
    public float[] matrix() {
        return matrixValues(requireMatrix());
    }

    /**
     * The rotation angle of this object in degrees, in [0, 360).
     */
    public float angle() {
        return angleOf(requireMatrix());
    }

    /**
     * The width in points.
     */
    public float width() {
        return widthOf(requireMatrix());
    }

    /**
     * The height in points.
     */
    public float height() {
        return heightOf(requireMatrix());
    }

    /**
     * True when the object is mirrored.
     */
    public boolean mirrored() {
        return isMirrored(requireMatrix());
    }

    /**
     * Resizes the form's own content.
     */
    public PdfFormObject resizeOwn(float width, float height) {
        throw LicenseErrors.licenseException("PdfFormObject.resizeOwn");
    }

    /**
     * The content objects inside the form.
     */
    public List<PdfContentObject> objects() {
        return objects;
    }
}
