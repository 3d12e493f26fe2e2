/*
 * Decodes one AV1 frame by calling dav1d through foreign function handles that are bound once,
 * when the class loads. decodeWith works inside one confined arena. It fills a settings struct,
 * opens a context, copies the input into a dav1d-owned buffer, and then alternates sending data
 * with asking for a picture. copyPicture then reads the planes and colour fields into a
 * FrameResult. The picture, the data and the context are released in finally blocks.
 */
package com.daldevo.it.codec;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;
import static java.lang.foreign.ValueLayout.JAVA_SHORT;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;

/**
 * Decodes the AV1 bitstream of one AVIF image item. The decoding is handed to dav1d
 * ({@code libdav1d.so.6}, Debian package {@code libdav1d6}) through {@code java.lang.foreign}.
 */
public final class Av1Decoder {

    private static final NativeLibrary LIB = new NativeLibrary("libdav1d.so.6", "libdav1d6");
    private static final MethodHandle DEFAULT_SETTINGS = LIB.function("dav1d_default_settings",
            FunctionDescriptor.ofVoid(ADDRESS));
    private static final MethodHandle OPEN = LIB.function("dav1d_open",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
    private static final MethodHandle CLOSE = LIB.function("dav1d_close", FunctionDescriptor.ofVoid(ADDRESS));
    private static final MethodHandle DATA_CREATE = LIB.function("dav1d_data_create",
            FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_LONG));
    private static final MethodHandle DATA_UNREF = LIB.function("dav1d_data_unref",
            FunctionDescriptor.ofVoid(ADDRESS));
    private static final MethodHandle SEND_DATA = LIB.function("dav1d_send_data",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
    private static final MethodHandle GET_PICTURE = LIB.function("dav1d_get_picture",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
    private static final MethodHandle PICTURE_UNREF = LIB.function("dav1d_picture_unref",
            FunctionDescriptor.ofVoid(ADDRESS));

    /** {@code DAV1D_ERR(EAGAIN)}. */
    private static final int AGAIN = -11;

    private Av1Decoder() {
        throw new AssertionError("No instances");
    }

    /**
     * Decodes the first frame that {@code data[offset, offset + length)} shows.
     *
     * @throws Dav1dException if dav1d refuses the data
     */
    public static FrameResult decodeWith(byte[] data, int offset, int length, DecoderConfig config) {
        try (Arena arena = Arena.ofConfined()) {
            // Dav1dSettings (96 bytes): n_threads 0, max_frame_delay 4, operating_point 12,
            // all_layers 16, frame_size_limit 20.
            MemorySegment settings = arena.allocate(128, 8);
            // The defaults are written first, so fields not set below keep dav1d's values.
            DEFAULT_SETTINGS.invokeExact(settings);
            settings.set(JAVA_INT, 0, 1);
            settings.set(JAVA_INT, 4, 1);
            settings.set(JAVA_INT, 12, config.flags);
            settings.set(JAVA_INT, 16, config.opaque);
            // A negative quarter is raised to 0. For example, a maxMemory of 4,000,000 gives a
            // limit of 1,000,000.
            settings.set(JAVA_INT, 20, Math.max(0, config.maxMemory / 4));
            // dav1d_open writes the new context pointer into this slot, and it is read back only
            // after the result is checked.
            MemorySegment contextRef = arena.allocate(ADDRESS);
            check((int) OPEN.invokeExact(contextRef, settings), "dav1d_open");
            MemorySegment context = contextRef.get(ADDRESS, 0);
            // Dav1dData (72 bytes): data 0, sz 8. Dav1dPicture (264 bytes).
            MemorySegment input = arena.allocate(72, 8);
            MemorySegment picture = arena.allocate(264, 8);
            try {
                // The returned pointer has zero size on the Java side, so it is reinterpreted to
                // length bytes before the copy.
                MemorySegment buffer = (MemorySegment) DATA_CREATE.invokeExact(input, (long) length);
                if (buffer.equals(MemorySegment.NULL)) {
                    throw new Dav1dException("dav1d_data_create failed");
                }
                MemorySegment.copy(data, offset, buffer.reinterpret(length), JAVA_BYTE, 0, length);
                for (int round = 0; ; round++) {
                    // sz at offset 8 shrinks as dav1d consumes input, so sending stops once all of
                    // it is accepted.
                    if (input.get(JAVA_LONG, 8) > 0) {
                        int sent = (int) SEND_DATA.invokeExact(context, input);
                        // AGAIN from sending means the output must be drained first, so the loop
                        // goes on to fetch a picture instead of failing.
                        if (sent != AGAIN) {
                            check(sent, "dav1d_send_data");
                        }
                    }
                    // 0 means picture was filled. AGAIN means more input is needed, and any other
                    // negative value is an error.
                    int got = (int) GET_PICTURE.invokeExact(context, picture);
                    if (got == 0) {
                        break;
                    }
                    check(got == AGAIN ? 0 : got, "dav1d_get_picture");
                    // With round counting from 0, the 66th call that yields no picture throws.
                    if (round > 64) {
                        throw new Dav1dException("the data holds no picture");
                    }
                }
                try {
                    return copyPicture(picture);
                } finally {
                    PICTURE_UNREF.invokeExact(picture);
                }
            } finally {
                DATA_UNREF.invokeExact(input);
                // dav1d_close takes the address of the context pointer, so contextRef is passed,
                // not context.
                CLOSE.invokeExact(contextRef);
            }
        } catch (RuntimeException | Error e) {
            // invokeExact declares Throwable. Unchecked throwables pass through unchanged, and
            // checked ones are wrapped.
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    private static void check(int result, String call) {
        if (result < 0) {
            throw new Dav1dException(call + " returned " + result);
        }
    }

    /** Copies the planes and the sequence header's colour fields out of a Dav1dPicture. */
    private static FrameResult copyPicture(MemorySegment picture) {
        FrameResult frame = new FrameResult();
        // Dav1dPictureParameters at 56: w, h, layout, bpc.
        frame.width = picture.get(JAVA_INT, 56);
        frame.height = picture.get(JAVA_INT, 60);
        frame.layout = picture.get(JAVA_INT, 64);
        frame.bitDepth = picture.get(JAVA_INT, 68);
        boolean wide = frame.bitDepth > 8;
        // Layout 0 carries luma only. Every other layout carries three planes.
        int planeCount = frame.layout == 0 ? 1 : 3;
        frame.planes = new short[3][];
        frame.strides = new int[2];
        for (int p = 0; p < planeCount; p++) {
            // Chroma is halved across for every layout but 3, and down only for layout 1. Rounding
            // up gives 51 chroma columns for width 101.
            int subX = p > 0 && frame.layout != 3 ? 1 : 0;
            int subY = p > 0 && frame.layout == 1 ? 1 : 0;
            int width = (frame.width + subX) >> subX;
            int height = (frame.height + subY) >> subY;
            // data[3] at 16, stride[2] (bytes, ptrdiff_t) at 40.
            long stride = picture.get(JAVA_LONG, 40 + 8 * Math.min(p, 1));
            MemorySegment plane = picture.get(ADDRESS, 16 + 8L * p).reinterpret(stride * height);
            short[] samples = new short[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    samples[y * width + x] = wide
                            ? plane.get(JAVA_SHORT, y * stride + 2L * x)
                            : (short) (plane.get(JAVA_BYTE, y * stride + x) & 0xFF);
                }
            }
            frame.planes[p] = samples;
            // The output stride is the plane's own width, because the samples are stored packed.
            // Both chroma planes write the same entry.
            frame.strides[Math.min(p, 1)] = width;
        }
        // Dav1dSequenceHeader: pri 16, trc 20, mtrx 24, chr 28, color_range 36.
        MemorySegment sequence = picture.get(ADDRESS, 0).reinterpret(40);
        ColorConfig header = new ColorConfig();
        header.colorPrimaries = sequence.get(JAVA_INT, 16);
        header.transferCharacteristics = sequence.get(JAVA_INT, 20);
        header.matrixCoefficients = sequence.get(JAVA_INT, 24);
        header.chromaSamplePosition = sequence.get(JAVA_INT, 28);
        header.fullRange = sequence.get(JAVA_INT, 36);
        frame.header = header;
        return frame;
    }
}
