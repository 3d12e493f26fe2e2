package xss.it.pdf.chart;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.geom.PdfColor;

/**
 * One named point series of a {@link PdfScatterChart}: parallel x and y
 * arrays.
 */
public final class PdfXySeries {

    private final String name;
    private final double[] xs;
    private final double[] ys;
    private PdfColor color;
    private float pointSize = 4.0F;

    /**
     * A null name becomes empty, and a null array counts as length 0. The shorter array sets the
     * length: xs of 5 and ys of 3 give 3 points, and xs[3] and xs[4] are dropped. The arrays are
     * copied, so later writes to the caller's arrays do not reach the series.
     */
    private PdfXySeries(String name, double[] xs, double[] ys) {
        this.name = name == null ? "" : name;
        int length = Math.min(xs == null ? 0 : xs.length, ys == null ? 0 : ys.length);
        this.xs = new double[length];
        this.ys = new double[length];
        for (int i = 0; i < length; i++) {
            this.xs[i] = xs[i];
            this.ys[i] = ys[i];
        }
        // Only the kept points are checked for finiteness, so a value past the shorter length is
        // never checked.
        PdfChartSeries.checkFinite(this.xs, "x");
        PdfChartSeries.checkFinite(this.ys, "y");
    }

    /** A series of parallel x and y value arrays (shorter array bounds the series). */
    public static PdfXySeries of(String name, double[] xs, double[] ys) {
        return new PdfXySeries(name, xs, ys);
    }

    /** The point colour; null by default. */
    public PdfXySeries color(PdfColor color) {
        this.color = color;
        return this;
    }

    /** The point size, in points; at least 0.5. */
    public PdfXySeries pointSize(float points) {
        // 0.2 becomes 0.5. Math.max returns NaN when given NaN, so NaN is stored as is.
        this.pointSize = Math.max(0.5F, points);
        return this;
    }

    /** The series name, shown in the legend. */
    public String name() {
        return name;
    }

    /** The shared point count of the x and y arrays. */
    public int size() {
        return xs.length;
    }

    /** The x of one point. */
    public double x(int index) {
        checkIndex(index);
        return xs[index];
    }

    /** The y of one point. */
    public double y(int index) {
        checkIndex(index);
        return ys[index];
    }

    /**
     * An index out of range gives PdfArgumentException instead of the array's own exception; for
     * example, index 3 on a 3-point series.
     */
    private void checkIndex(int i) {
        if (i < 0 || i >= xs.length) {
            throw new PdfArgumentException("point " + i + " is outside a series of " + xs.length);
        }
    }

    public float pointSize() {
        return pointSize;
    }

    /**
     * Null until color is called, and color(null) returns it to null.
     */
    public PdfColor colorOrNull() {
        return color;
    }
}
