package com.daldevo.it.pdf;

/**
 * A Bitmap image loaded from an image XObject, together with its
 * intrinsic PDF attributes (such as instance-level interpolation).
 */
public final class ImageLoader {

    private static final PdfKey widthKey = PdfKey.of("Width");
    private static final PdfKey heightKey = PdfKey.of("Height");
    private static final PdfKey interpolateKey = PdfKey.of("Interpolate");

    private final PdfStream stream;
    private final int width;
    private final int height;
    private final boolean interpolate;

    /**
     * Creates a new image instance from an image XObject stream.
     */
    public ImageLoader(PdfStream stream) {
        this.stream = stream;

        PdfDictionary dict = stream.getDictionary();
        // A stream without a dictionary yields width and height 0 and no interpolation instead of
        // failing.
        this.width = dict != null ? dict.getInt(widthKey) : 0;
        this.height = dict != null ? dict.getInt(heightKey) : 0;
        // Interpolate is read as an integer, and any nonzero value counts as true.
        this.interpolate = dict != null && dict.getInt(interpolateKey) != 0;
    }

    /**
     * Decodes the image into a Bitmap.
     *
     * @return the decoded Bitmap, or null if decoding failed
     */
    public Bitmap decode() {
        // Each call builds a fresh decoder, so repeated calls decode the stream again.
        return new PdfImageDecoder(stream).decode();
    }

    /**
     * Decodes the image at a reduced resolution.
     *
     * @param subsample The divisor for the image size
     *
     * @return the Bitmap, or null if decoding failed
     */
    public Bitmap decodeScaled(int subsample) {
        return new PdfImageDecoder(stream).decodeScaled(subsample);
    }

}
