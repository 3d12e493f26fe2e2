package xss.it.imgcodecs;

/**
 * The pixel model of a raw raster image.
 */
public enum ColorModel {

    /**
     * components() alone cannot tell RGBA from CMYK, since both give 4.
     */
    GRAY(1),
    RGB(3),
    RGBA(4),
    CMYK(4);

    private final int components;

    private ColorModel(int components) {
        this.components = components;
    }

    /**
     * The number of components per pixel.
     *
     * @return the component count
     */
    public int components() {
        return components;
    }
}
