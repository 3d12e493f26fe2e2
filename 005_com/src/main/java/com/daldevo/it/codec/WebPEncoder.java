package com.daldevo.it.codec;

/**
 * WebP encoder facade.
 *
 * <p>Lossless output is a VP8L stream. Lossy output is a VP8 frame plus, when any pixel is not
 * fully opaque, a compressed ALPH plane.</p>
 */
public final class WebPEncoder {
    private WebPEncoder() {
        throw new AssertionError("No instances");
    }

    /** Alpha prediction filters: none and gradient. */
    private static final int FILTER_NONE = 0;
    private static final int FILTER_GRADIENT = 3;

    /**
     * @param lossless true runs the VP8L encoder, false the VP8 encoder
     * @param method   effort setting handed to the lossy encoder
     * @param quality  quality setting, also used as the effort for the alpha plane
     * @param exact    when set, transparent areas are not flattened before lossy encoding
     */
    public record EncodeOptions(boolean lossless, int method, int quality, boolean exact) {}

    public static byte[] encode(int[] pixels, int width, int height, EncodeOptions options) {
        if (pixels == null || options == null) {
            throw new IllegalArgumentException("pixels and options are required");
        }
        if (options.lossless()) {
            return WebpWriter.wrapRiff(LosslessEncoder.encode(
                    pixels, width, height,
                    new LosslessEncoder.LosslessOptions(options.quality(), options.exact())));
        }

        boolean hasTransparency = false;
        for (int pixel : pixels) {
            // The unsigned shift gives alpha as 0..255 even when the top bit is set.
            if ((pixel >>> 24) != 0xFF) {
                hasTransparency = true;
                break;
            }
        }

        // Transparent blocks are flattened unless exact colours were requested.
        boolean writePlane = hasTransparency && !options.exact();
        int[] opaque = writePlane ? flattenTransparent(pixels, width, height) : pixels;
        byte[] vp8 = Vp8Encoder.encode(opaque, width, height,
                new Vp8Encoder.EncodeOptions(options.method(), options.quality()));

        // The alpha plane comes from the unflattened pixels, and is null when every pixel is fully
        // opaque.
        byte[] alpha = hasTransparency ? compressAlpha(pixels, width, height, options.quality()) : null;
        return WebpWriter.wrapWithAlpha(vp8, alpha, width, height);
    }

    /**
     * Encodes the alpha plane as a headerless VP8L stream and returns the ALPH chunk payload: one
     * header byte holding the filter and compression method, then the stream. Several filters are
     * tried and the shortest result is kept.
     */
    static byte[] compressAlpha(int[] pixels, int width, int height, int quality) {
        // The pixels array must hold at least width * height entries.
        byte[] rawAlpha = new byte[width * height];
        for (int i = 0; i < rawAlpha.length; i++) {
            rawAlpha[i] = (byte) (pixels[i] >>> 24);
        }

        // All four filters are tried from 3 up; below that only none and gradient.
        int[] candidates = quality >= 3
                ? new int[]{FILTER_NONE, 1, 2, FILTER_GRADIENT}
                : new int[]{FILTER_NONE, FILTER_GRADIENT};
        byte[] best = null;
        for (int filter : candidates) {
            byte[] filtered = filterAlpha(rawAlpha, width, height, filter);
            // The filtered plane goes into the green channel of an opaque ARGB image.
            int[] alphaArgb = new int[filtered.length];
            for (int i = 0; i < alphaArgb.length; i++) {
                // Full alpha keeps only the green channel carrying data.
                alphaArgb[i] = 0xFF000000 | ((filtered[i] & 0xFF) << 8);
            }
            byte[] stream = LosslessEncoder.encodeHeaderless(alphaArgb, width, height,
                    new LosslessEncoder.LosslessOptions(Math.min(quality, 6), true));
            // The +1 counts the header byte. On equal length the earlier filter is kept.
            if (best == null || stream.length + 1 < best.length) {
                best = new byte[stream.length + 1];
                // Gradient (3) gives 3 << 2 | 1 = 13.
                best[0] = (byte) (filter << 2 | 1);   // filter in bits 2-3, compression method 1
                System.arraycopy(stream, 0, best, 1, stream.length);
            }
        }
        return best;
    }

    /**
     * Applies a spatial prediction filter to an A plane and returns the residuals: 1 predicts from
     * the left pixel, 2 from the pixel above, anything else from the clamped gradient.
     */
    static byte[] filterAlpha(byte[] alpha, int width, int height, int filter) {
        // A copy is returned so later work never touches the caller's plane.
        if (filter == FILTER_NONE) return alpha.clone();
        byte[] out = new byte[alpha.length];
        out[0] = alpha[0];
        // The first row is always predicted from its left neighbour whatever the filter, and the
        // first pixel is stored raw.
        for (int x = 1; x < width; x++) {
            out[x] = (byte) (alpha[x] - alpha[x - 1]);
        }
        for (int y = 1; y < height; y++) {
            int row = y * width;
            // Left edge: predicted from the pixel above.
            out[row] = (byte) (alpha[row] - alpha[row - width]);
            for (int x = 1; x < width; x++) {
                int prediction;
                switch (filter) {
                    case 1 -> prediction = alpha[row + x - 1] & 0xFF;
                    case 2 -> prediction = alpha[row + x - width] & 0xFF;
                    default -> {
                        int gradient = (alpha[row + x - 1] & 0xFF)
                                + (alpha[row + x - width] & 0xFF)
                                - (alpha[row + x - width - 1] & 0xFF);
                        // Clamps the gradient to 0..255: 300 becomes 255 and -5 becomes 0.
                        prediction = (gradient & ~0xFF) == 0 ? gradient
                                : (gradient < 0 ? 0 : 255);
                    }
                }
                // The byte cast wraps modulo 256, so adding the prediction back restores the value
                // exactly.
                out[row + x] = (byte) (alpha[row + x] - prediction);
            }
        }
        return out;
    }

    /**
     * Fills every fully transparent 8x8 block with a single colour (alpha cleared). The colour is
     * taken from the first transparent block after an opaque one on the same block row.
     */
    static int[] flattenTransparent(int[] pixels, int width, int height) {
        // Works on a copy so the caller's pixels, still needed for the alpha plane, stay intact.
        int[] out = pixels.clone();
        int block = 8;
        for (int by = 0; by < height; by += block) {
            int fill = 0;
            // Starting true makes the first fully transparent block on each block row supply its
            // own colour. Following transparent blocks reuse it until a non-transparent block
            // intervenes.
            boolean hasFill = true;
            for (int bx = 0; bx < width; bx += block) {
                int bh = Math.min(block, height - by);
                int bw = Math.min(block, width - bx);
                boolean onlyTransparent = true;
                search:
                for (int y = 0; y < bh; y++) {
                    for (int x = 0; x < bw; x++) {
                        // Any non-zero alpha makes the block count as non-transparent.
                        if ((out[(by + y) * width + bx + x] >>> 24) != 0) {
                            onlyTransparent = false;
                            break search;
                        }
                    }
                }
                if (!onlyTransparent) {
                    hasFill = true;
                    continue;
                }
                // pick up a new fill colour after an opaque block
                if (hasFill) {
                    fill = out[by * width + bx];
                    hasFill = false;
                }
                for (int y = 0; y < bh; y++) {
                    for (int x = 0; x < bw; x++) {
                        out[(by + y) * width + bx + x] = fill & 0x00FFFFFF;
                    }
                }
            }
        }
        return out;
    }
}
