package com.daldevo.it.codec;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_FLOAT;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;

/**
 * The calls that the WebP codecs hand to libwebp ({@code libwebp.so.7}, Debian package
 * {@code libwebp7}) through {@code java.lang.foreign}: bitstream decoding and lossless encoding.
 */
final class WebpLibrary {

    /** Decoded pixels, 3 (RGB) or 4 (RGBA) bytes a pixel. */
    record Pixels(int width, int height, byte[] pixels) {
    }

    private static final NativeLibrary LIB = new NativeLibrary("libwebp.so.7", "libwebp7");
    private static final MethodHandle DECODE_RGBA = LIB.function("WebPDecodeRGBA",
            FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_LONG, ADDRESS, ADDRESS));
    private static final MethodHandle DECODE_RGB = LIB.function("WebPDecodeRGB",
            FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_LONG, ADDRESS, ADDRESS));
    private static final MethodHandle FREE = LIB.function("WebPFree", FunctionDescriptor.ofVoid(ADDRESS));
    private static final MethodHandle CONFIG_INIT = LIB.function("WebPConfigInitInternal",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_FLOAT, JAVA_INT));
    private static final MethodHandle PICTURE_INIT = LIB.function("WebPPictureInitInternal",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT));
    private static final MethodHandle MEMORY_WRITER_INIT = LIB.function("WebPMemoryWriterInit",
            FunctionDescriptor.ofVoid(ADDRESS));
    private static final MethodHandle MEMORY_WRITER_CLEAR = LIB.function("WebPMemoryWriterClear",
            FunctionDescriptor.ofVoid(ADDRESS));
    private static final MethodHandle ENCODE = LIB.function("WebPEncode",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
    private static final MethodHandle PICTURE_FREE = LIB.function("WebPPictureFree",
            FunctionDescriptor.ofVoid(ADDRESS));
    /** {@code WebPMemoryWrite}, handed to the encoder as its writer. */
    private static final MemorySegment MEMORY_WRITE = LIB.address("WebPMemoryWrite");

    /** {@code WEBP_ENCODER_ABI_VERSION} of libwebp 1.2. */
    private static final int ENCODER_ABI = 0x020f;

    private WebpLibrary() {
    }

    /**
     * Decodes a WebP file or a bare VP8 or VP8L bitstream.
     *
     * @param alpha whether to decode to RGBA rather than RGB
     * @return the pixels, or null when libwebp cannot decode the bytes
     */
    static Pixels decode(byte[] data, int offset, int length, boolean alpha) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment input = arena.allocate(Math.max(1, length));
            MemorySegment.copy(data, offset, input, JAVA_BYTE, 0, length);
            MemorySegment size = arena.allocate(JAVA_INT, 2);
            MemorySegment pixels = (MemorySegment) (alpha ? DECODE_RGBA : DECODE_RGB)
                    .invokeExact(input, (long) length, size, size.asSlice(4));
            if (pixels.equals(MemorySegment.NULL)) {
                return null;
            }
            try {
                int width = size.get(JAVA_INT, 0);
                int height = size.get(JAVA_INT, 4);
                return new Pixels(width, height,
                        pixels.reinterpret((long) width * height * (alpha ? 4 : 3)).toArray(JAVA_BYTE));
            } finally {
                FREE.invokeExact(pixels);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encodes ARGB pixels as a lossless WebP file.
     *
     * @param effort 0 (fast) to 6 (small)
     * @param exact  whether the colour of fully transparent pixels is kept
     * @throws IllegalArgumentException if libwebp refuses the image
     */
    static byte[] encodeLossless(int[] argb, int width, int height, int effort, boolean exact) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment config = arena.allocate(128, 8);
            MemorySegment picture = arena.allocate(256, 8);
            MemorySegment writer = arena.allocate(32, 8);
            MemorySegment pixels = arena.allocateFrom(JAVA_INT, argb);
            if ((int) CONFIG_INIT.invokeExact(config, 0, 75f, ENCODER_ABI) == 0
                    || (int) PICTURE_INIT.invokeExact(picture, ENCODER_ABI) == 0) {
                throw new IllegalStateException("libwebp is not the 1.x it was built for");
            }
            // WebPConfig: lossless at 0, method at 8, exact at 96.
            config.set(JAVA_INT, 0, 1);
            config.set(JAVA_INT, 8, Math.max(0, Math.min(6, effort)));
            config.set(JAVA_INT, 96, exact ? 1 : 0);
            // WebPPicture: use_argb at 0, width 8, height 12, argb 72, argb_stride 80, writer 96,
            // custom_ptr 104, error_code 136.
            picture.set(JAVA_INT, 0, 1);
            picture.set(JAVA_INT, 8, width);
            picture.set(JAVA_INT, 12, height);
            picture.set(ADDRESS, 72, pixels);
            picture.set(JAVA_INT, 80, width);
            MEMORY_WRITER_INIT.invokeExact(writer);
            picture.set(ADDRESS, 96, MEMORY_WRITE);
            picture.set(ADDRESS, 104, writer);
            try {
                if ((int) ENCODE.invokeExact(config, picture) == 0) {
                    throw new IllegalArgumentException("libwebp refused the " + width + "x" + height
                            + " image (error " + picture.get(JAVA_INT, 136) + ")");
                }
                // WebPMemoryWriter: mem at 0, size at 8.
                long size = writer.get(JAVA_LONG, 8);
                return writer.get(ADDRESS, 0).reinterpret(size).toArray(JAVA_BYTE);
            } finally {
                MEMORY_WRITER_CLEAR.invokeExact(writer);
                PICTURE_FREE.invokeExact(picture);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
