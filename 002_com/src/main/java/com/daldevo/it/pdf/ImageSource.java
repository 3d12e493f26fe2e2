/*
 * Owns one byte buffer of pixels laid out row by row at a fixed stride and draws into it in place.
 * allocate sizes the buffer through computeLayout; until that succeeds pixels is null, and most
 * drawing methods return early in that case. Callers then clear, fill rectangles, paint colours
 * through coverage maps, copy regions, or composite BGRA images on top. Colours arrive as packed
 * ARGB ints and are split through ColorUtil and stored in B, G, R(, A) byte order. 8-bit surfaces
 * receive a grey level instead of a colour: 255 for masks, luminance otherwise.
 */
package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalLong;

public final class ImageSource extends Bitmap {
    /**
     * Null before allocate and after a failed allocate; when present its length is exactly stride
     * * height.
     */
    private byte[] pixels;
    /** Bytes per row; kept equal to rowBytes. */
    private int stride;

    /**
     * computeLayout puts the row stride in stride and the total byte count (stride * height) in
     * size.
     */
    public record RowLayout(long stride, long size) {
    }

    /**
     * Returns empty for a non-positive width or height, a format of zero bits per pixel, an empty
     * result from a stride helper, a pitch smaller than what strideWide reports, or a total size
     * that SafeLong rejects. A pitch of 0 means take the stride from strideNarrow. Any other pitch
     * is used as is once it passes the check. Example: a 10 by 4 image with pitch 40 gets stride
     * 40 and size 160, provided 40 is not below strideWide's value.
     */
    public static Optional<RowLayout> computeLayout(int width, int height, PixelFormat format, long pitch) {
        if (width <= 0 || height <= 0) {
            return Optional.empty();
        }
        int bitsPerPixel = format.bitsPerPixel();
        if (bitsPerPixel == 0) {
            return Optional.empty();
        }
        long stride;
        if (pitch == 0L) {
            OptionalLong minStride = StrideCalculator.strideNarrow(bitsPerPixel, width);
            if (minStride.isEmpty()) {
                return Optional.empty();
            }
            stride = minStride.getAsLong();
        }
        else {
            OptionalLong minStride = StrideCalculator.strideWide(bitsPerPixel, 1, width);
            if (minStride.isEmpty() || pitch < minStride.getAsLong()) {
                return Optional.empty();
            }
            stride = pitch;
        }
        // The product is only read through valueOrDie after isValid passes, so an overflowing
        // stride * height yields empty rather than a bad size.
        SafeLong size = SafeLong.ofUnsignedInt(stride).multiply(height);
        if (!size.isValid()) {
            return Optional.empty();
        }
        return Optional.of(new RowLayout(stride, size.valueOrDie()));
    }

    /**
     * Always uses the tightest stride (pitch 0). Every size field is zeroed and pixels nulled
     * first, so a failed call leaves an empty surface that already has the new format and none of
     * the old buffer. Sizes above Integer.MAX_VALUE are refused because Java arrays are indexed by
     * int.
     */
    public boolean allocate(int width, int height, PixelFormat format) {
        this.pixels = null;
        this.format = format;
        this.width = 0;
        this.height = 0;
        this.stride = this.rowBytes = 0;
        Optional<RowLayout> layout = computeLayout(width, height, format, 0L);
        if (layout.isEmpty()) {
            return false;
        }
        long size = layout.get().size();
        if (size > Integer.MAX_VALUE) {
            return false;
        }
        this.width = width;
        this.height = height;
        this.stride = this.rowBytes = (int) layout.get().stride();
        this.pixels = new byte[(int) size];
        return true;
    }

    public byte[] getPixels() {
        return this.pixels;
    }

    /**
     * Counts the whole buffer, including any padding at row ends; 0 before allocation.
     */
    @Override
    public long getByteCount() {
        return this.pixels == null ? 0L : this.pixels.length;
    }

    /**
     * An unallocated surface and an out-of-range row both give ByteSpan.EMPTY instead of an
     * exception; a valid row spans the full stride, padding included.
     */
    @Override
    public ByteSpan getRow(int row) {
        if (this.pixels == null || row < 0 || row >= this.height) {
            return ByteSpan.EMPTY;
        }
        return ByteSpan.of(this.pixels, row * this.stride, this.stride);
    }

    public int getStride() {
        return this.stride;
    }

    /**
     * Same value as getStride; this class keeps no separate pitch.
     */
    public int getPitch() {
        return this.stride;
    }

    /** BGRA is the one format with an alpha byte per pixel. */
    public boolean hasAlpha() {
        return this.format == PixelFormat.BGRA;
    }

    /**
     * True for masks: drawing on them stores full coverage (255) rather than a colour's
     * luminance.
     */
    public boolean drawsFullCoverage() {
        return isMask();
    }

    /**
     * No bounds check: a negative or too-large row gives an offset outside the buffer.
     */
    public int rowOffset(int row) {
        return row * this.stride;
    }

    /**
     * Returns a new, tightly packed copy of the part of rect that lies inside the image. It
     * returns null when unallocated, when the overlap is empty, for formats under 8 bits per pixel
     * (whose pixels don't start on byte boundaries), or when allocation fails. Example: cropping a
     * 100x50 BGR image to (90, 40)-(120, 60) gives a 10x10 image, each row copying 30 bytes from
     * (40 + row) * stride + 270.
     */
    public ImageSource crop(Rect rect) {
        if (this.pixels == null) {
            return null;
        }
        Rect area = new Rect(0, 0, this.width, this.height).intersect(rect);
        if (area.isEmpty()) {
            return null;
        }
        int bits = this.format.bitsPerPixel();
        if (bits < 8) {
            return null;
        }
        ImageSource result = new ImageSource();
        if (!result.allocate(area.width(), area.height(), this.format)) {
            return null;
        }
        int bytesPerPixel = bits / 8;
        int rowBytes = area.width() * bytesPerPixel;
        int row = 0;
        while (row < area.height()) {
            System.arraycopy(this.pixels, (area.top() + row) * this.stride + area.left() * bytesPerPixel,
                result.pixels, row * result.stride, rowBytes);
            row++;
        }
        return result;
    }

    /**
     * Copies a w by h block whose top-left in source is (sourceX, sourceY) to this image's origin.
     * The copy is limited by w, h, this image's size and what remains of the source. Negative
     * offsets move the first row or column so nothing is read before the source origin. Example: w
     * = h = 10, sourceX = -3, a source 20 wide: columns 3..9 of this image receive source columns
     * 0..6. It returns false for missing buffers, mismatched formats or sub-byte pixels, and true
     * otherwise, even when nothing was copied.
     */
    public boolean copyRegion(int w, int h, ImageSource source, int sourceX, int sourceY) {
        if (this.pixels == null || source.pixels == null) {
            return false;
        }
        // The only conversion allowed is BGR or BGRX widened into BGRA; each converted pixel gets
        // alpha 255, so BGRX's fourth byte is overwritten.
        boolean convert = (this.format == PixelFormat.BGRA) && (source.format == PixelFormat.BGR || source.format == PixelFormat.BGRX);
        if (this.format != source.format && !convert) {
            return false;
        }
        int destBytes = this.format.bitsPerPixel() / 8;
        int sourceBytes = source.format.bitsPerPixel() / 8;
        if (destBytes < 1 || sourceBytes < 1) {
            return false;
        }
        int left = Math.max(0, -sourceX);
        int top = Math.max(0, -sourceY);
        int right = Math.min(Math.min(w, this.width), source.width - sourceX);
        int bottom = Math.min(Math.min(h, this.height), source.height - sourceY);
        int row = top;
        // An empty column range skips every row, and the call still reports true.
        while (row < bottom && left < right) {
            int sourceRow = (row + sourceY) * source.stride;
            int destRow = row * this.stride;
            if (!convert) {
                System.arraycopy(source.pixels, sourceRow + (left + sourceX) * sourceBytes,
                    this.pixels, destRow + left * destBytes, (right - left) * destBytes);
            }
            else {
                int col = left;
                while (col < right) {
                    int sourceIndex = sourceRow + (col + sourceX) * sourceBytes;
                    int destIndex = destRow + col * 4;
                    this.pixels[destIndex] = source.pixels[sourceIndex];
                    this.pixels[destIndex + 1] = source.pixels[sourceIndex + 1];
                    this.pixels[destIndex + 2] = source.pixels[sourceIndex + 2];
                    this.pixels[destIndex + 3] = (byte) 255;
                    col++;
                }
            }
            row++;
        }
        return true;
    }

    /**
     * Sets every pixel to color with no blending. A 1-bit mask is filled with whole 255 bytes for
     * any nonzero alpha and with 0 otherwise; an 8-bit mask stores the alpha. The two palette
     * formats throw because no palette is kept.
     */
    public void clear(int color) {
        if (this.pixels == null || this.pixels.length == 0) {
            return;
        }
        switch (this.format) {
            case INVALID:
                return;
            case K1BPP_MASK:
                Arrays.fill(this.pixels, (byte) (ColorUtil.alpha(color) != 0 ? 255 : 0));
                return;
            case K8BPP_MASK:
                Arrays.fill(this.pixels, (byte) ColorUtil.alpha(color));
                return;
            case BGR: {
                int blue = ColorUtil.blue(color);
                int green = ColorUtil.green(color);
                int red = ColorUtil.red(color);
                // When all three channels are equal, the B, G, R interleave is one byte repeated,
                // so a single fill of the whole buffer, padding included, replaces the per-pixel
                // loop; 0xFF808080 gives every byte 0x80.
                if (red == green && green == blue) {
                    Arrays.fill(this.pixels, (byte) red);
                    return;
                }
                int row = 0;
                while (row < this.height) {
                    int offset = row * this.stride;
                    int col = 0;
                    while (col < this.width) {
                        this.pixels[offset] = (byte) blue;
                        this.pixels[offset + 1] = (byte) green;
                        this.pixels[offset + 2] = (byte) red;
                        offset += 3;
                        col++;
                    }
                    row++;
                }
                return;
            }
            // writeColor stores the colour's alpha in the fourth byte for both formats, BGRX
            // included.
            case BGRX:
            case BGRA: {
                int row = 0;
                while (row < this.height) {
                    int offset = row * this.stride;
                    int col = 0;
                    while (col < this.width) {
                        ColorUtil.writeColor(this.pixels, offset, color);
                        col++;
                        offset += 4;
                    }
                    row++;
                }
                return;
            }
            case K1BPP_RGB:
            case K8BPP_RGB:
                throw new IllegalStateException("Clear on palette RGB formats is not supported: palettes are omitted");
            default:
                throw Check.notReachedError();
        }
    }

    /**
     * Fills the part of (x, y, w, h) inside the image with color, blended by its alpha. It returns
     * false only when unallocated; alpha 0 or an empty overlap return true and touch nothing.
     * 8-bit surfaces take a grey level, 1-bit surfaces throw, and wider ones take B, G, R and, on
     * 4-byte pixels, alpha.
     */
    public boolean fillRect(int x, int y, int w, int h, int color) {
        if (this.pixels == null) {
            return false;
        }
        int alpha = ColorUtil.alpha(color);
        if (alpha == 0) {
            return true;
        }
        Rect area = new Rect(x, y, x + w, y + h)
            .intersect(new Rect(0, 0, this.width, this.height));
        if (area.isEmpty()) {
            return true;
        }
        int areaWidth = area.width();
        int blue = ColorUtil.blue(color);
        int green = ColorUtil.green(color);
        int red = ColorUtil.red(color);
        int bits = this.format.bitsPerPixel();
        if (bits == 8) {
            // Masks record full coverage; other 8-bit surfaces get luminance, e.g. pure red gives
            // 76.
            int gray = isMask() ? 255 : ColorUtil.luminance(red, green, blue);
            int row = area.top();
            while (row < area.bottom()) {
                int offset = row * this.stride + area.left();
                if (alpha == 255) {
                    int col = 0;
                    while (col < areaWidth) {
                        this.pixels[offset + col] = (byte) gray;
                        col++;
                    }
                }
                else {
                    int col = 0;
                    while (col < areaWidth) {
                        int current = this.pixels[offset + col] & 0xFF;
                        // Partial alpha moves the current value toward gray: current 0, gray 255,
                        // alpha 128 gives 128.
                        this.pixels[offset + col] = (byte) ColorUtil.blend(current, gray, alpha);
                        col++;
                    }
                }
                row++;
            }
            return true;
        }
        if (bits == 1) {
            throw new IllegalStateException(
                "CompositeRect on a 1bpp surface is not supported");
        }
        int bytesPerPixel = bits / 8;
        // An opaque fill overwrites directly; on 4-byte pixels the fourth byte becomes 255 for
        // BGRX as well as BGRA.
        if (alpha == 255) {
            int row = area.top();
            while (row < area.bottom()) {
                int offset = row * this.stride + area.left() * bytesPerPixel;
                int col = 0;
                while (col < areaWidth) {
                    this.pixels[offset] = (byte) blue;
                    this.pixels[offset + 1] = (byte) green;
                    this.pixels[offset + 2] = (byte) red;
                    if (bytesPerPixel == 4) {
                        this.pixels[offset + 3] = (byte) alpha;
                    }
                    offset += bytesPerPixel;
                    col++;
                }
                row++;
            }
            return true;
        }
        // BGRA with partial alpha uses source-over on straight colour; a fully transparent
        // backdrop pixel simply takes the new colour and alpha.
        if (hasAlpha()) {
            int row = area.top();
            while (row < area.bottom()) {
                int offset = row * this.stride + area.left() * 4;
                int col = 0;
                while (col < areaWidth) {
                    int backdropAlpha = this.pixels[offset + 3] & 0xFF;
                    if (backdropAlpha == 0) {
                        this.pixels[offset] = (byte) blue;
                        this.pixels[offset + 1] = (byte) green;
                        this.pixels[offset + 2] = (byte) red;
                        this.pixels[offset + 3] = (byte) alpha;
                    }
                    else {
                        // Result alpha is a + b - ab / 255, and the colour weight is the new
                        // alpha's share of it. Example: backdrop 128, alpha 128 gives 128 + 128 -
                        // 64 = 192 and weight 32640 / 192 = 170. The result is at least
                        // backdropAlpha, which is nonzero here, so the division is safe from zero.
                        int resultAlpha = backdropAlpha + alpha - backdropAlpha * alpha / 255;
                        int weight = alpha * 255 / resultAlpha;
                        this.pixels[offset] = (byte) ColorUtil.blend(this.pixels[offset] & 0xFF, blue, weight);
                        this.pixels[offset + 1] = (byte) ColorUtil.blend(this.pixels[offset + 1] & 0xFF, green, weight);
                        this.pixels[offset + 2] = (byte) ColorUtil.blend(this.pixels[offset + 2] & 0xFF, red, weight);
                        this.pixels[offset + 3] = (byte) resultAlpha;
                    }
                    offset += 4;
                    col++;
                }
                row++;
            }
            return true;
        }
        // Remaining case is BGR or BGRX with partial alpha: each colour byte blends by alpha, and
        // BGRX's fourth byte is set to 255.
        int row = area.top();
        while (row < area.bottom()) {
            int offset = row * this.stride + area.left() * bytesPerPixel;
            int col = 0;
            while (col < areaWidth) {
                int channel = 0;
                while (channel < bytesPerPixel) {
                    if (channel == 3) {
                        this.pixels[offset++] = (byte) 255;
                    }
                    else {
                        int value = (channel == 0) ? blue : ((channel == 1) ? green : red);
                        this.pixels[offset] = (byte) ColorUtil.blend(
                            this.pixels[offset] & 0xFF, value, alpha);
                        offset++;
                    }
                    channel++;
                }
                col++;
            }
            row++;
        }
        return true;
    }

    /**
     * Same as drawMaskedBitmap with no mask; maskX and maskY then have no effect.
     */
    public void drawBitmap(ImageSource source, int color, int x, int y, Rect clip) {
        drawMaskedBitmap(source, color, x, y, clip, null, 0, 0);
    }

    /**
     * Paints color through source used as a coverage map, with the source placed at (x, y) and
     * clipped by this image and clip. Each source byte, or bit for a K1BPP_MASK source, scales the
     * colour's alpha, optionally scaled again by mask, and the result blends into this image.
     * Pixels with zero coverage, outside the mask or with zero final strength are left untouched.
     */
    public void drawMaskedBitmap(ImageSource source, int color, int x, int y, Rect clip,
        ImageSource mask, int maskX, int maskY) {
        if (this.pixels == null || this.pixels.length == 0) {
            return;
        }
        int alpha = ColorUtil.alpha(color);
        if (alpha == 0) {
            return;
        }
        int left = Math.max(Math.max(0, x), clip.left());
        int top = Math.max(Math.max(0, y), clip.top());
        int right = Math.min(Math.min(this.width, x + source.getWidth()), clip.right());
        int bottom = Math.min(Math.min(this.height, y + source.getHeight()), clip.bottom());
        if (left >= right || top >= bottom) {
            return;
        }
        byte[] sourcePixels = source.getPixels();
        int sourceStride = source.getStride();
        boolean oneBit = (source.getFormat() == PixelFormat.K1BPP_MASK);
        int bits = this.format.bitsPerPixel();
        int blue = ColorUtil.blue(color);
        int green = ColorUtil.green(color);
        int red = ColorUtil.red(color);
        int gray = isMask() ? 255 : ColorUtil.luminance(red, green, blue);
        int row = top;
        while (row < bottom) {
            int sourceRow = (row - y) * sourceStride;
            int destRow = row * this.stride;
            int col = left;
            while (col < right) {
                int sourceCol = col - x;
                int coverage;
                if (oneBit) {
                    // The most significant bit of each byte is the leftmost pixel: column 10 reads
                    // byte 1 with 128 >> 2 = 0x20.
                    coverage = ((sourcePixels[sourceRow + (sourceCol >> 3)] & 128 >> (sourceCol & 7)) != 0) ? 255 : 0;
                }
                else {
                    // Any other source format is read as one byte per pixel.
                    coverage = sourcePixels[sourceRow + sourceCol] & 0xFF;
                }
                if (coverage == 0) {
                    col++;
                    continue;
                }
                if (mask != null) {
                    int maskCol = col - maskX;
                    int maskRow = row - maskY;
                    // The mask's top-left sits at (maskX, maskY) in this image; pixels it doesn't
                    // cover are skipped, not drawn unmasked.
                    if (maskCol < 0 || maskRow < 0 || maskCol >= mask.getWidth() || maskRow >= mask.getHeight()) {
                        col++;
                        continue;
                    }
                    int maskValue = mask.getPixels()[maskRow * mask.getStride() + maskCol] & 0xFF;
                    if (maskValue == 0) {
                        col++;
                        continue;
                    }
                    // Coverage 255 with mask value 128 gives 128; with colour alpha 200, strength
                    // is then 25600 / 255 = 100.
                    coverage = coverage * maskValue / 255;
                    if (coverage == 0) {
                        col++;
                        continue;
                    }
                }
                int strength = alpha * coverage / 255;
                if (strength == 0) {
                    col++;
                    continue;
                }
                if (bits == 8) {
                    int index = destRow + col;
                    this.pixels[index] = (byte) ColorUtil.blend(this.pixels[index] & 0xFF, gray, strength);
                }
                else if (bits == 24) {
                    int index = destRow + col * 3;
                    this.pixels[index] = (byte) ColorUtil.blend(this.pixels[index] & 0xFF, blue, strength);
                    this.pixels[index + 1] = (byte) ColorUtil.blend(this.pixels[index + 1] & 0xFF, green,
                        strength);
                    this.pixels[index + 2] = (byte) ColorUtil.blend(this.pixels[index + 2] & 0xFF, red,
                        strength);
                }
                else {
                    int index = destRow + col * 4;
                    // Same source-over step as in fillRect, with strength in place of the colour
                    // alpha.
                    if (hasAlpha()) {
                        int backdropAlpha = this.pixels[index + 3] & 0xFF;
                        if (backdropAlpha == 0) {
                            this.pixels[index] = (byte) blue;
                            this.pixels[index + 1] = (byte) green;
                            this.pixels[index + 2] = (byte) red;
                            this.pixels[index + 3] = (byte) strength;
                        }
                        else {
                            int resultAlpha = backdropAlpha + strength - backdropAlpha * strength / 255;
                            int weight = strength * 255 / resultAlpha;
                            this.pixels[index] = (byte) ColorUtil.blend(this.pixels[index] & 0xFF, blue, weight);
                            this.pixels[index + 1] = (byte) ColorUtil.blend(
                                this.pixels[index + 1] & 0xFF, green, weight);
                            this.pixels[index + 2] = (byte) ColorUtil.blend(
                                this.pixels[index + 2] & 0xFF, red, weight);
                            this.pixels[index + 3] = (byte) resultAlpha;
                        }
                    }
                    else {
                        // BGRX: the colour bytes blend by strength and the fourth byte keeps its
                        // value.
                        this.pixels[index] = (byte) ColorUtil.blend(this.pixels[index] & 0xFF, blue, strength);
                        this.pixels[index + 1] = (byte) ColorUtil.blend(this.pixels[index + 1] & 0xFF, green,
                            strength);
                        this.pixels[index + 2] = (byte) ColorUtil.blend(this.pixels[index + 2] & 0xFF, red,
                            strength);
                    }
                }
                col++;
            }
            row++;
        }
    }

    /**
     * Expands a 1-bit buffer (most significant bit leftmost) into this 8-bit mask as 0 or 255 per
     * pixel; source byte 0xA0 gives 255, 0, 255, 0, 0, 0, 0, 0. The surface must be an allocated
     * K8BPP_MASK, and source must hold height rows of sourceStride bytes.
     */
    public void populateMaskFrom1bpp(byte[] source, int sourceStride) {
        if (this.format != PixelFormat.K8BPP_MASK) {
            throw new IllegalStateException(
                "Populate8bbpMaskFrom1bppSpan requires an 8bpp mask");
        }
        int row = 0;
        while (row < this.height) {
            int sourceRow = row * sourceStride;
            int destRow = row * this.stride;
            int col = 0;
            while (col < this.width) {
                boolean set = (source[sourceRow + col / 8] & 128 >> col % 8) != 0;
                this.pixels[destRow + col] = (byte) (set ? 255 : 0);
                col++;
            }
            row++;
        }
    }

    /**
     * Copies height rows, each as long as the smaller stride: a narrower source row leaves the
     * rest of the destination row as it was, and a wider one is cut at this stride. Needs an
     * allocated buffer.
     */
    public void copyPixelsFrom(byte[] source, int sourceStride) {
        int rowBytes = Math.min(sourceStride, this.stride);
        int row = 0;
        while (row < this.height) {
            System.arraycopy(source, row * sourceStride, this.pixels, row * this.stride, rowBytes);
            row++;
        }
    }

    /**
     * Scales only the alpha byte of each BGRA pixel by factor / 255, rounding down; colour bytes
     * stay as they are. A factor of 255 or more returns at once. Example: alpha 200, factor 128
     * gives 100.
     */
    public void multiplyAlpha(int factor) {
        if (this.format != PixelFormat.BGRA) {
            throw new IllegalStateException(
                "multiplyAlpha requires a BGRA surface");
        }
        if (factor >= 255) {
            return;
        }
        int row = 0;
        while (row < this.height) {
            int offset = row * this.stride;
            int col = 0;
            while (col < this.width) {
                int current = this.pixels[offset + col * 4 + 3] & 0xFF;
                int product = current * factor;
                this.pixels[offset + col * 4 + 3] = (byte) (product / 255);
                col++;
            }
            row++;
        }
    }

    /**
     * Replaces B, G and R of each pixel with their luminance. Masks, unallocated images and
     * surfaces of 8 bits per pixel or fewer are left unchanged.
     */
    public void toGrayscale(boolean flag) {
        if (this.pixels == null || isMask()) {
            return;
        }
        if (getBitsPerPixel() <= 8) {
            return;
        }
        // After the three writes the offset sits on the pixel's third byte; skip moves it to the
        // next pixel: 3 - 2 = 1 for 24 bpp and 4 - 2 = 2 for 32 bpp, which leaves the fourth byte
        // untouched.
        int skip = getBitsPerPixel() / 8 - 2;
        int row = 0;
        while (row < this.height) {
            int offset = row * this.stride;
            int col = 0;
            while (col < this.width) {
                int gray = ColorUtil.luminance(pixels[(offset + 2)] & 0xFF,
                    pixels[(offset + 1)] & 0xFF,
                    pixels[offset] & 0xFF);
                this.pixels[offset++] = (byte) gray;
                this.pixels[offset++] = (byte) gray;
                this.pixels[offset] = (byte) gray;
                offset += skip;
                col++;
            }
            row++;
        }
    }

    /**
     * Like multiplyAlpha, but each pixel's alpha is scaled by the matching byte of an 8-bit mask
     * with exactly the same width and height; the two strides may differ. Alpha 255 with mask 64
     * gives 64.
     */
    public void multiplyAlphaMask(ImageSource mask) {
        if (this.format != PixelFormat.BGRA) {
            throw new IllegalStateException(
                "multiplyAlphaMask requires a BGRA surface");
        }
        if (mask.format != PixelFormat.K8BPP_MASK
            || mask.width != this.width || mask.height != this.height) {
            throw new IllegalArgumentException(
                "mask must be an 8bpp mask matching this bitmap's size");
        }
        byte[] maskPixels = mask.pixels;
        int maskStride = mask.stride;
        int row = 0;
        while (row < this.height) {
            int destRow = row * this.stride;
            int maskRow = row * maskStride;
            int col = 0;
            while (col < this.width) {
                int current = this.pixels[destRow + col * 4 + 3] & 0xFF;
                int maskValue = maskPixels[maskRow + col] & 0xFF;
                int product = current * maskValue;
                this.pixels[destRow + col * 4 + 3] = (byte) (product / 255);
                col++;
            }
            row++;
        }
    }

    /**
     * NORMAL mode, so source colours go in unchanged before alpha mixing.
     */
    public void compositeBitmap(int x, int y, ImageSource source) {
        compositeBitmapWithMode(x, y, source, BlendMode.NORMAL);
    }

    /**
     * Draws a BGRA source with its top-left at (x, y), clipped to this image only, mixing its
     * colours into the destination by source alpha. A non-BGRA source throws and an unallocated
     * surface returns.
     */
    public void compositeBitmapWithMode(int x, int y, ImageSource source,
        BlendMode mode) {
        if (this.pixels == null) {
            return;
        }
        if (source.format != PixelFormat.BGRA) {
            throw new IllegalArgumentException(
                "compositeBitmap source must be BGRA");
        }
        int left = Math.max(0, x);
        int top = Math.max(0, y);
        int right = Math.min(this.width, x + source.width);
        int bottom = Math.min(this.height, y + source.height);
        if (left >= right || top >= bottom) {
            return;
        }
        // blended marks any non-NORMAL mode; separable modes run per channel through blendChannel,
        // the others on the whole colour through blendColor.
        boolean blended = mode != BlendMode.NORMAL;
        boolean separable = mode.isSeparable();
        byte[] sourcePixels = source.pixels;
        int sourceStride = source.stride;
        int bits = this.format.bitsPerPixel();
        boolean destAlpha = hasAlpha();
        int row = top;
        while (row < bottom) {
            int sourceRow = (row - y) * sourceStride;
            int destRow = row * this.stride;
            int col = left;
            while (col < right) {
                int sourceIndex = sourceRow + (col - x) * 4;
                int srcAlpha = sourcePixels[sourceIndex + 3] & 0xFF;
                int srcBlue = sourcePixels[sourceIndex] & 0xFF;
                int srcGreen = sourcePixels[sourceIndex + 1] & 0xFF;
                int srcRed = sourcePixels[sourceIndex + 2] & 0xFF;
                // Destination pixels are 3 bytes at 24 bpp and 4 otherwise.
                int destIndex = destRow + col * (bits == 24 ? 3 : 4);
                // In a BGRA image a fully transparent destination pixel is replaced by the source
                // pixel outright, even when the source alpha is 0.
                if (bits != 24 && destAlpha && (this.pixels[destIndex + 3] & 0xFF) == 0) {
                    this.pixels[destIndex] = (byte) srcBlue;
                    this.pixels[destIndex + 1] = (byte) srcGreen;
                    this.pixels[destIndex + 2] = (byte) srcRed;
                    this.pixels[destIndex + 3] = (byte) srcAlpha;
                }
                else if (srcAlpha != 0) {
                    int dstBlue = this.pixels[destIndex] & 0xFF;
                    int dstGreen = this.pixels[destIndex + 1] & 0xFF;
                    int dstRed = this.pixels[destIndex + 2] & 0xFF;
                    int outBlue;
                    int outGreen;
                    int outRed;
                    if (!blended) {
                        outBlue = srcBlue;
                        outGreen = srcGreen;
                        outRed = srcRed;
                    }
                    else if (separable) {
                        outBlue = BlendMath.blendChannel(mode, dstBlue, srcBlue);
                        outGreen = BlendMath.blendChannel(mode, dstGreen, srcGreen);
                        outRed = BlendMath.blendChannel(mode, dstRed, srcRed);
                    }
                    else {
                        int packed = BlendMath.blendColor(mode, srcRed, srcGreen, srcBlue,
                            dstRed, dstGreen, dstBlue);
                        // blendColor's result holds red in bits 16–23, green in 8–15 and blue in
                        // 0–7.
                        outRed = (packed >> 16) & 0xFF;
                        outGreen = (packed >> 8) & 0xFF;
                        outBlue = packed & 0xFF;
                    }
                    if (bits != 24 && destAlpha) {
                        int backdropAlpha = this.pixels[destIndex + 3] & 0xFF;
                        if (blended) {
                            // Blend result only applies where the backdrop is covered
                            outBlue = ColorUtil.blend(srcBlue, outBlue, backdropAlpha);
                            outGreen = ColorUtil.blend(srcGreen, outGreen, backdropAlpha);
                            outRed = ColorUtil.blend(srcRed, outRed, backdropAlpha);
                        }
                        // Source-over as in fillRect: backdrop 255 and source 100 give resultAlpha
                        // 255 and weight 100.
                        int resultAlpha = backdropAlpha + srcAlpha - backdropAlpha * srcAlpha / 255;
                        int weight = srcAlpha * 255 / resultAlpha;
                        this.pixels[destIndex] = (byte) ColorUtil.blend(dstBlue, outBlue, weight);
                        this.pixels[destIndex + 1] = (byte) ColorUtil.blend(dstGreen, outGreen, weight);
                        this.pixels[destIndex + 2] = (byte) ColorUtil.blend(dstRed, outRed, weight);
                        this.pixels[destIndex + 3] = (byte) resultAlpha;
                    }
                    else {
                        // Without destination alpha the colour mixes in by source alpha, and a
                        // 4-byte BGRX pixel is marked opaque.
                        this.pixels[destIndex] = (byte) ColorUtil.blend(dstBlue, outBlue, srcAlpha);
                        this.pixels[destIndex + 1] = (byte) ColorUtil.blend(dstGreen, outGreen, srcAlpha);
                        this.pixels[destIndex + 2] = (byte) ColorUtil.blend(dstRed, outRed, srcAlpha);
                        if (bits != 24) {
                            this.pixels[destIndex + 3] = (byte) 255;
                        }
                    }
                }
                col++;
            }
            row++;
        }
    }
}
