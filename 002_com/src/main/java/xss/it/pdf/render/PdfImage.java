package xss.it.pdf.render;

import com.daldevo.it.pdf.ImageSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import xss.it.imgcodecs.AvifOptions;
import xss.it.imgcodecs.BmpOptions;
import xss.it.imgcodecs.ColorModel;
import xss.it.imgcodecs.EncodeOptions;
import xss.it.imgcodecs.GifOptions;
import xss.it.imgcodecs.ImageCodecException;
import xss.it.imgcodecs.ImageCodecs;
import xss.it.imgcodecs.JpegOptions;
import xss.it.imgcodecs.PngOptions;
import xss.it.imgcodecs.RasterImage;
import xss.it.imgcodecs.TiffOptions;
import xss.it.imgcodecs.WebpOptions;
import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.exceptions.PdfIOException;
import xss.it.pdf.exceptions.PdfImageException;

/**
 * A decoded image held as 8-bit straight-alpha RGBA pixels, encodable to the formats of
 * {@link PdfImageFormat}.
 */
public final class PdfImage {

    /** The default quality for lossy encodings. */
    public static final int DEFAULT_QUALITY = 85;

    private final int width;
    private final int height;
    private final byte[] rgba; // 8-bit straight-alpha RGBA, width*height*4

    private PdfImage(final int width, final int height, final byte[] rgba) {
        this.width = width;
        this.height = height;
        this.rgba = rgba;
    }

    /**
     * Create from 8-bit straight-alpha RGBA. The array is used as is, not copied.
     *
     * @param rgba width x height x 4 bytes, {R,G,B,A} per pixel, row-major
     * @throws PdfArgumentException when dimensions are non-positive or the array length does not match
     */
    public static PdfImage ofRgba(final int width, final int height, final byte[] rgba) {
        // The product is taken in long so large dimensions cannot wrap. 50000 x 50000 x 4 is
        // 10,000,000,000, past int range, and can never equal an array length.
        if (width <= 0 || height <= 0 || rgba == null || rgba.length != (long) width * height * 4) {
            throw new PdfArgumentException("rgba length must be width*height*4");
        }
        // Stored without copying: later writes to the caller's array change this image.
        return new PdfImage(width, height, rgba);
    }

    /** Convert a BGRA surface, rows {@code stride} bytes apart, to a tightly packed RGBA image. */
    static PdfImage fromRaster(final ImageSource src) {
        final int w = src.getWidth();
        final int h = src.getHeight();
        final int stride = src.getStride();
        final byte[] px = src.getPixels();
        final byte[] rgba = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            // Source rows may be wider than the pixels they hold, so the source steps by stride
            // while the destination steps by w * 4. With w = 3 and stride 16, row 1 starts at byte
            // 16 in the source and at byte 12 in the destination.
            final int si = y * stride;
            final int di = y * w * 4;
            for (int x = 0; x < w; x++) {
                final int sp = si + x * 4;
                final int dp = di + x * 4;
                final int a = px[sp + 3] & 0xFF;
                rgba[dp] = px[sp + 2];
                rgba[dp + 1] = px[sp + 1];
                rgba[dp + 2] = px[sp]; // BGRA -> RGBA
                rgba[dp + 3] = (byte) a;
            }
        }
        return new PdfImage(w, h, rgba);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * This image as 8-bit straight-alpha RGBA, {@code width * height * 4} bytes, row-major {R,G,B,A}
     * per pixel. The returned array is the image's own storage.
     */
    public byte[] rgba() {
        return rgba;
    }

    /**
     * Encode at the default quality ({@link #DEFAULT_QUALITY}).
     *
     * @throws PdfImageException when encoding fails
     */
    public byte[] encode(final PdfImageFormat format) {
        return encode(format, DEFAULT_QUALITY);
    }

    /** Encode to the given format; {@code quality} (1-100) applies to lossy formats. */
    public byte[] encode(final PdfImageFormat format, final int quality) {
        if (format == null) {
            throw new PdfArgumentException("format must not be null");
        }
        if (quality < 1 || quality > 100) {
            throw new PdfArgumentException("quality must be within [1, 100]");
        }
        final EncodeOptions options = switch (format) {
            case PNG -> PngOptions.DEFAULT;
            case JPEG -> JpegOptions.DEFAULT.quality(quality);
            case WEBP -> WebpOptions.DEFAULT.quality(quality);
            case AVIF -> AvifOptions.DEFAULT.quality(quality);
            case TIFF -> TiffOptions.DEFAULT;
            case BMP -> BmpOptions.DEFAULT;
            case GIF -> GifOptions.DEFAULT;
        };
        try {
            // JPEG always gets the alpha-free raster. Other formats keep alpha only when some
            // pixel is not fully opaque.
            return ImageCodecs.encode(toRasterImage(format == PdfImageFormat.JPEG), options);
        } catch (ImageCodecException e) {
            // String.valueOf turns a null codec message into the text "null" instead of failing.
            throw new PdfImageException(format.name(), String.valueOf(e.getMessage()), -1L, e);
        }
    }

    /**
     * Encode and write to a file, the format taken from its extension.
     *
     * @throws PdfIOException when the file cannot be written
     * @throws PdfArgumentException when the file name carries no recognised image extension
     */
    public void write(final Path file) {
        if (file == null) {
            throw new PdfArgumentException("file must not be null");
        }
        final Path name = file.getFileName();
        // getFileName is null for a root path. forFileName maps that to empty, so it ends in the
        // same argument error as an unknown extension.
        final PdfImageFormat format = PdfImageFormat.forFileName(name == null ? null : name.toString())
                .orElseThrow(() -> new PdfArgumentException(
                        "cannot tell the image format from \"" + file + "\"; name it .png, .jpg, .webp, .avif, .tif, .bmp or .gif, or use write(file, format)"));
        write(file, format);
    }

    /**
     * Encode and write to a file in the given format.
     *
     * @throws PdfIOException when the file cannot be written
     * @throws PdfImageException when encoding fails
     */
    public void write(final Path file, final PdfImageFormat format) {
        if (file == null) {
            throw new PdfArgumentException("file must not be null");
        }
        // This path takes no quality argument, so it always encodes at DEFAULT_QUALITY.
        final byte[] bytes = encode(format);
        try {
            Files.write(file, bytes);
        } catch (final IOException e) {
            throw new PdfIOException("could not write " + file, e);
        }
    }

    /**
     * Encode one or more images as a single (multi-page) TIFF — every image is a page, in order.
     *
     * @param pages the page images, in order, non-null and non-empty
     * @return the encoded TIFF file bytes
     * @throws PdfArgumentException when {@code pages} is null, empty, or holds a null element
     * @throws PdfImageException     when encoding fails
     */
    public static byte[] encodeTiff(final List<PdfImage> pages) {
        if (pages == null || pages.isEmpty()) {
            throw new PdfArgumentException("at least one page is required");
        }
        final List<RasterImage> raster = new ArrayList<>(pages.size());
        for (final PdfImage page : pages) {
            if (page == null) {
                throw new PdfArgumentException("a page is null");
            }
            // Pages get the same flattening as single images: opaque pages are encoded as RGB and
            // transparent ones as RGBA.
            raster.add(page.toRasterImage(false));
        }
        try {
            return ImageCodecs.encodeTiff(raster, TiffOptions.DEFAULT);
        } catch (final ImageCodecException e) {
            throw new PdfImageException("TIFF", String.valueOf(e.getMessage()), -1L, e);
        }
    }

    /** Convert the internal straight-alpha RGBA into a codec raster for encoding. */
    private RasterImage toRasterImage(final boolean jpeg) {
        final int count = width * height;
        boolean opaque = true;
        // Scanning stops at the first alpha byte below 255. A fully opaque image takes the RGB
        // path even for formats that could hold alpha.
        for (int i = 3; i < rgba.length; i += 4) {
            if (rgba[i] != (byte) 0xFF) {
                opaque = false;
                break;
            }
        }
        if (!opaque && !jpeg) {
            // Only a non-JPEG image with real transparency keeps its alpha channel.
            return RasterImage.of(width, height, ColorModel.RGBA, rgba.clone());
        }
        // Otherwise drop the alpha channel, compositing any transparent pixels over white.
        final byte[] rgb = new byte[count * 3];
        for (int p = 0; p < count; p++) {
            final int a = rgba[p * 4 + 3] & 0xFF;
            for (int c = 0; c < 3; c++) {
                final int v = rgba[p * 4 + c] & 0xFF;
                // Composites over white with rounding. v = 0 at a = 128 gives (0 + 255 * 127 +
                // 127) / 255 = 127. The result never exceeds 255: v = 255 gives (65025 + 127) /
                // 255 = 255.
                rgb[p * 3 + c] = (byte) (a == 255 ? v : (v * a + 255 * (255 - a) + 127) / 255);
            }
        }
        return RasterImage.of(width, height, ColorModel.RGB, rgb);
    }
}
