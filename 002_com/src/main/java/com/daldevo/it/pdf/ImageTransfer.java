package com.daldevo.it.pdf;

/**
 * Maps the colours of a decoded image through the transfer function of the graphics state
 * before it is drawn.
 */
public final class ImageTransfer {

    private ImageTransfer() {
    }

    /**
     * The image with every colour channel passed through {@code transfer}; the image itself when
     * there is no transfer, or when it is a mask. The transfer works on each channel alone, so it
     * is sampled once per channel value into lookup tables.
     */
    public static Bitmap apply(Bitmap image, TransferFunction transfer) {
        if (transfer == null || image == null || image.isMask()) {
            return image;
        }
        ImageSource source = image.getSurface();
        if (source == null) {
            return image;
        }
        // A surface that is the image itself is copied, so the decoded image stays unchanged.
        ImageSource out = source == image
                ? source.crop(new Rect(0, 0, source.getWidth(), source.getHeight()))
                : source;
        int bytesPerPixel = out == null ? 0 : out.getFormat().bytesPerPixel();
        if (bytesPerPixel < 3) {
            return image;
        }
        byte[] red = new byte[256];
        byte[] green = new byte[256];
        byte[] blue = new byte[256];
        for (int v = 0; v < 256; v++) {
            int mapped = transfer.apply(0xFF000000 | v << 16 | v << 8 | v);
            red[v] = (byte) (mapped >> 16);
            green[v] = (byte) (mapped >> 8);
            blue[v] = (byte) mapped;
        }
        byte[] pixels = out.getPixels();
        for (int y = 0; y < out.getHeight(); y++) {
            int offset = out.rowOffset(y);
            for (int x = 0; x < out.getWidth(); x++, offset += bytesPerPixel) {
                pixels[offset] = blue[pixels[offset] & 0xFF];
                pixels[offset + 1] = green[pixels[offset + 1] & 0xFF];
                pixels[offset + 2] = red[pixels[offset + 2] & 0xFF];
            }
        }
        return out;
    }
}
