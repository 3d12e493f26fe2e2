package xss.it.pdf.content;

import com.daldevo.it.pdf.ContentItem;
import com.daldevo.it.pdf.LicenseErrors;
import com.daldevo.it.pdf.Matrix;
import com.daldevo.it.pdf.PointF;
import com.daldevo.it.pdf.PathObject;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfPoint;
import xss.it.pdf.geom.PdfRect;

/**
 * A vector path drawn on a page, with its paint styles; the geometry is
 * exposed segment by segment in page space.
 */
public final class PdfPathObject extends PdfContentObject {

    private boolean filled;
    private boolean stroked;
    private PdfColor fillColor;
    private PdfColor strokeColor;
    private float lineWidth;
    /**
     * The dash array.
     */
    private final float[] dashArray;
    /**
     * The dash phase.
     */
    private final float dashPhase;

    PdfPathObject(PdfRect bounds, int index, boolean filled, boolean stroked,
                  PdfColor fillColor, PdfColor strokeColor, float lineWidth,
                  float[] dashArray, float dashPhase) {
        super(bounds, index);
        this.filled = filled;
        this.stroked = stroked;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.lineWidth = lineWidth;
        this.dashArray = dashArray;
        this.dashPhase = dashPhase;
    }

    @Override
    public Kind kind() {
        return Kind.PATH;
    }

    /**
     * True when the path was filled.
     */
    public boolean filled() {
        return filled;
    }

    /**
     * True when the path was stroked.
     */
    public boolean stroked() {
        return stroked;
    }

    /**
     * The fill color.
     */
    public PdfColor fillColor() {
        return fillColor;
    }

    /**
     * The stroke color.
     */
    public PdfColor strokeColor() {
        return strokeColor;
    }

    /**
     * The stroke line width.
     */
    public float lineWidth() {
        return lineWidth;
    }

    /**
     * A copy of the stroke dash array.
     */
    public float[] dashArray() {
        // A copy, so editing the returned array does not change this path's dash.
        return dashArray.clone();
    }

    /**
     * The stroke dash phase.
     */
    public float dashPhase() {
        return dashPhase;
    }

    /**
     * The path geometry as segments in page space.
     */
    public List<PdfPathSegment> segments() {
        // An empty list unless the object came from a PathObject that has a path and a
        // drawing matrix is set.
        if (!(context() instanceof PathObject tp)
                || tp.path == null || transformMatrix() == null) {
            return List.of();
        }
        // The pattern's matrix is applied together with the drawing matrix, so every point comes
        // out in page space.
        Matrix m = tp.matrix.multiply(transformMatrix());
        List<ContentItem.Segment> in = tp.path.getSegments();
        List<PdfPathSegment> out = new ArrayList<>(in.size());
        int i = 0;
        // A non-Bezier entry uses one slot. Any type other than MOVE becomes LINE_TO. A Bezier
        // uses three slots in a row, and the closed flag comes from the third. MOVE, BEZIER,
        // BEZIER, BEZIER, LINE gives MOVE_TO, CURVE_TO, LINE_TO.
        while (i < in.size()) {
            ContentItem.Segment s = in.get(i);
            if (s.type != ContentItem.Segment.SegmentType.BEZIER) {
                out.add(new PdfPathSegment(
                        s.type == ContentItem.Segment.SegmentType.MOVE
                                ? PdfPathSegment.Kind.MOVE_TO : PdfPathSegment.Kind.LINE_TO,
                        List.of(toPoint(m, s.point)), s.closed));
                i += 1;
            } else if (i + 2 < in.size()) {
                ContentItem.Segment b = in.get(i + 1);
                ContentItem.Segment e = in.get(i + 2);
                out.add(new PdfPathSegment(PdfPathSegment.Kind.CURVE_TO,
                        List.of(toPoint(m, s.point), toPoint(m, b.point), toPoint(m, e.point)),
                        e.closed));
                i += 3;
            } else {
                // With only one or two entries left, the loop stops and those entries produce
                // nothing.
                break; // an incomplete cubic tail is dropped
            }
        }
        return out;
    }

    private static PdfPoint toPoint(Matrix m, PointF p) {
        PointF x = m.transformPoint(p);
        return new PdfPoint(x.getX(), x.getY());
    }

    /**
     * Sets the fill color.
     */
    public PdfPathObject fillColor(PdfColor color) {
        throw LicenseErrors.licenseException("PdfPathObject.fillColor");
    }

    /**
     * Sets the stroke color.
     */
    public PdfPathObject strokeColor(PdfColor color) {
        throw LicenseErrors.licenseException("PdfPathObject.strokeColor");
    }

    /**
     * Sets the stroke width.
     */
    public PdfPathObject lineWidth(float width) {
        throw LicenseErrors.licenseException("PdfPathObject.lineWidth");
    }

}
