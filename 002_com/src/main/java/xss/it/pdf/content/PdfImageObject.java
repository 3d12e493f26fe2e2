package xss.it.pdf.content;

import com.daldevo.it.pdf.ImageObject;
import com.daldevo.it.pdf.ImageSupport;
import com.daldevo.it.pdf.LicenseErrors;
import com.daldevo.it.pdf.Matrix;

import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.render.PdfImage;

/**
 * An image drawn on a page; its pixels can be read back with
 * {@link #decode()} when {@link #decodable()}.
 */
public final class PdfImageObject extends PdfContentObject {

    private final int widthPixels;
    private final int heightPixels;
    private final boolean stencil;
    /**
     * RGBA pixels; null when the image cannot be decoded.
     */
    private final byte[] rgbaData;

    /**
     * The pixel array is stored as passed, without a copy.
     */
    PdfImageObject(PdfRect bounds, int index, int widthPixels, int heightPixels,
                   boolean stencil, byte[] rgbaData) {
        super(bounds, index);
        this.widthPixels = widthPixels;
        this.heightPixels = heightPixels;
        this.stencil = stencil;
        this.rgbaData = rgbaData;
    }

    @Override
    public Kind kind() {
        return Kind.IMAGE;
    }

    @Override
    Matrix computeMatrix() {
        Matrix ctm = transformMatrix();
        // Null unless the object came from an ImageObject and a drawing matrix is set, so the
        // readers below throw otherwise.
        if (!(context() instanceof ImageObject image) || ctm == null) {
            return null;
        }
        // The image's own matrix composed with the drawing matrix.
        return ImageSupport.multiplyMatrices(image.matrix, ctm);
    }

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
     * Resizes the image's own content.
     */
    public PdfImageObject resizeOwn(float width, float height) {
        throw LicenseErrors.licenseException("PdfImageObject.resizeOwn");
    }

    /**
     * The image's pixel width.
     */
    public int pixelWidth() {
        return widthPixels;
    }

    /**
     * The image's pixel height.
     */
    public int pixelHeight() {
        return heightPixels;
    }

    /**
     * True when the image is a stencil mask.
     */
    public boolean stencil() {
        return stencil;
    }

    /**
     * True when {@link #decode()} returns pixels.
     */
    public boolean decodable() {
        return rgbaData != null;
    }

    /**
     * The decoded pixels as a PdfImage; null when not decodable.
     */
    public PdfImage decode() {
        // A fresh clone on every call, so two decoded images never share one buffer.
        return rgbaData == null
                ? null
                : PdfImage.ofRgba(widthPixels, heightPixels, rgbaData.clone());
    }

}
