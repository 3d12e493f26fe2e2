package com.daldevo.it.codec;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * JPEG 2000 decoder for JP2 files and raw codestreams. The decoding is handed to openjpeg
 * ({@code libopenjp2.so.7}, Debian package {@code libopenjp2-7}) through {@code java.lang.foreign}.
 *
 * <p>Use: {@link #open}, then {@link #readInfo}, {@link #decode} and {@link #getImage}. No native
 * state is kept between the calls.
 */
public final class JpxCodec {

    /** How colours are handled. */
    public enum ColorMode {
        /** As the file says. */
        NONE,
        /** As the file says. */
        NORMAL,
        /** The palette, component mapping and channel definition boxes are not applied. */
        INDEXED
    }

    /**
     * The image header.
     *
     * @param width      the image width
     * @param height     the image height
     * @param channels   the component count
     * @param colorSpace the colour space the file names
     */
    public record Header(int width, int height, int channels, ColorSpace colorSpace) {
    }

    /** {@code sizeof(opj_dparameters_t)}: two ints, two 4096-byte paths, thirteen ints. */
    private static final long PARAMETERS_SIZE = 8252;
    /** The offset of {@code opj_dparameters_t.flags}. */
    private static final long FLAGS_OFFSET = 8248;
    private static final int IGNORE_PCLR_CMAP_CDEF = 1;
    /** {@code sizeof(opj_image_t)}: the area at 0..15, the count at 16, the colour space at 20, the components at 24. */
    private static final long IMAGE_SIZE = 48;
    /** {@code sizeof(opj_image_comp_t)}; its data pointer sits at 48. */
    private static final long COMPONENT_SIZE = 64;

    private byte[] data;
    private ColorMode mode;
    private int reduce;
    private Header header;
    private ImageInfo image;

    /**
     * Reads the header.
     *
     * @param data   the file or codestream
     * @param mode   how colours are handled
     * @param reduce the number of resolution levels to discard
     * @return whether the header could be read
     */
    public boolean open(byte[] data, ColorMode mode, int reduce) {
        this.data = data;
        this.mode = mode;
        this.reduce = reduce;
        header = run(false);
        return header != null;
    }

    /** The header, or null when none was read. */
    public Header readInfo() {
        return header;
    }

    /** Decodes the image; afterwards {@link #readInfo} describes the decoded components. */
    public boolean decode() {
        if (header == null) {
            return false;
        }
        Header decoded = run(true);
        if (decoded == null) {
            return false;
        }
        header = decoded;
        return true;
    }

    /** The decoded image, or null before a successful {@link #decode}. */
    public ImageInfo getImage() {
        return image;
    }

    private Header run(boolean decode) {
        try (Arena arena = Arena.ofConfined()) {
            // A JP2 file starts with its 12-byte signature box; anything else is tried as a
            // codestream.
            boolean jp2 = data.length >= 8 && data[3] == 12 && data[4] == 'j' && data[5] == 'P';
            MemorySegment codec = (MemorySegment) Openjpeg.CREATE_DECOMPRESS.invokeExact(jp2 ? 2 : 0);
            if (codec.equals(MemorySegment.NULL)) {
                return null;
            }
            MemorySegment stream = MemorySegment.NULL;
            MemorySegment imageRef = arena.allocate(ADDRESS);
            try {
                MemorySegment parameters = arena.allocate(PARAMETERS_SIZE, 8);
                Openjpeg.SET_DEFAULT_DECODER_PARAMETERS.invokeExact(parameters);
                parameters.set(JAVA_INT, 0, reduce);
                if (mode == ColorMode.INDEXED) {
                    parameters.set(JAVA_INT, FLAGS_OFFSET, parameters.get(JAVA_INT, FLAGS_OFFSET) | IGNORE_PCLR_CMAP_CDEF);
                }
                if ((int) Openjpeg.SETUP_DECODER.invokeExact(codec, parameters) == 0) {
                    return null;
                }
                stream = (MemorySegment) Openjpeg.STREAM_CREATE.invokeExact((long) data.length + 1, 1);
                new Source(data).attach(stream, arena);
                if ((int) Openjpeg.READ_HEADER.invokeExact(stream, codec, imageRef) == 0) {
                    return null;
                }
                MemorySegment opjImage = imageRef.get(ADDRESS, 0).reinterpret(IMAGE_SIZE);
                if (decode) {
                    if ((int) Openjpeg.DECODE.invokeExact(codec, stream, opjImage) == 0
                            || (int) Openjpeg.END_DECOMPRESS.invokeExact(codec, stream) == 0) {
                        return null;
                    }
                    image = copyImage(opjImage);
                }
                int channels = opjImage.get(JAVA_INT, 16);
                return new Header(opjImage.get(JAVA_INT, 8) - opjImage.get(JAVA_INT, 0),
                        opjImage.get(JAVA_INT, 12) - opjImage.get(JAVA_INT, 4), channels,
                        toColorSpace(opjImage.get(JAVA_INT, 20)));
            } finally {
                MemorySegment opjImage = imageRef.get(ADDRESS, 0);
                if (!opjImage.equals(MemorySegment.NULL)) {
                    Openjpeg.IMAGE_DESTROY.invokeExact(opjImage);
                }
                if (!stream.equals(MemorySegment.NULL)) {
                    Openjpeg.STREAM_DESTROY.invokeExact(stream);
                }
                Openjpeg.DESTROY_CODEC.invokeExact(codec);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies the decoded components out of openjpeg's {@code opj_image_t}. */
    private static ImageInfo copyImage(MemorySegment opjImage) {
        int count = opjImage.get(JAVA_INT, 16);
        MemorySegment components = opjImage.get(ADDRESS, 24).reinterpret(COMPONENT_SIZE * count);
        ImageInfo info = new ImageInfo();
        info.componentCount = count;
        info.colorSpace = toColorSpace(opjImage.get(JAVA_INT, 20));
        info.components = new ImageComponent[count];
        for (int c = 0; c < count; c++) {
            MemorySegment source = components.asSlice(COMPONENT_SIZE * c, COMPONENT_SIZE);
            ImageComponent component = new ImageComponent();
            component.dx = source.get(JAVA_INT, 0);
            component.dy = source.get(JAVA_INT, 4);
            component.width = source.get(JAVA_INT, 8);
            component.height = source.get(JAVA_INT, 12);
            component.precision = source.get(JAVA_INT, 24);
            component.signedFlag = source.get(JAVA_INT, 32);
            component.samples = source.get(ADDRESS, 48)
                    .reinterpret(4L * component.width * component.height).toArray(JAVA_INT);
            info.components[c] = component;
        }
        return info;
    }

    /** openjpeg's {@code OPJ_COLOR_SPACE}: -1 unknown, 0 unspecified, then sRGB, gray, sYCC, e-YCC, CMYK. */
    private static ColorSpace toColorSpace(int space) {
        return switch (space) {
            case 1 -> ColorSpace.SRGB;
            case 2 -> ColorSpace.GRAY;
            case 3 -> ColorSpace.SYCC;
            case 4 -> ColorSpace.EYCC;
            case 5 -> ColorSpace.CMYK;
            default -> ColorSpace.UNKNOWN;
        };
    }

    /** The bytes behind openjpeg's read, skip and seek callbacks. */
    private static final class Source {
        private final byte[] bytes;
        private long position;

        Source(byte[] bytes) {
            this.bytes = bytes;
        }

        void attach(MemorySegment stream, Arena arena) throws Throwable {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Linker linker = Linker.nativeLinker();
            MemorySegment read = linker.upcallStub(lookup.findVirtual(Source.class, "read",
                    MethodType.methodType(long.class, MemorySegment.class, long.class, MemorySegment.class)).bindTo(this),
                    FunctionDescriptor.of(JAVA_LONG, ADDRESS, JAVA_LONG, ADDRESS), arena);
            MemorySegment skip = linker.upcallStub(lookup.findVirtual(Source.class, "skip",
                    MethodType.methodType(long.class, long.class, MemorySegment.class)).bindTo(this),
                    FunctionDescriptor.of(JAVA_LONG, JAVA_LONG, ADDRESS), arena);
            MemorySegment seek = linker.upcallStub(lookup.findVirtual(Source.class, "seek",
                    MethodType.methodType(int.class, long.class, MemorySegment.class)).bindTo(this),
                    FunctionDescriptor.of(JAVA_INT, JAVA_LONG, ADDRESS), arena);
            Openjpeg.SET_READ.invokeExact(stream, read);
            Openjpeg.SET_SKIP.invokeExact(stream, skip);
            Openjpeg.SET_SEEK.invokeExact(stream, seek);
            Openjpeg.SET_LENGTH.invokeExact(stream, (long) bytes.length);
        }

        /** Copies up to {@code count} bytes; (size_t) -1 at the end. */
        long read(MemorySegment buffer, long count, MemorySegment user) {
            int n = (int) Math.min(count, bytes.length - position);
            if (n <= 0) {
                return -1L;
            }
            MemorySegment.copy(bytes, (int) position, buffer.reinterpret(n), JAVA_BYTE, 0, n);
            position += n;
            return n;
        }

        long skip(long count, MemorySegment user) {
            long target = Math.max(0, Math.min(bytes.length, position + count));
            if (count > 0 && target == position) {
                return -1L;
            }
            long skipped = target - position;
            position = target;
            return skipped;
        }

        int seek(long offset, MemorySegment user) {
            if (offset < 0 || offset > bytes.length) {
                return 0;
            }
            position = offset;
            return 1;
        }
    }

    /** The openjpeg functions, bound on first use. */
    private static final class Openjpeg {
        static final NativeLibrary LIB = new NativeLibrary("libopenjp2.so.7", "libopenjp2-7");
        static final MethodHandle CREATE_DECOMPRESS = LIB.function("opj_create_decompress",
                FunctionDescriptor.of(ADDRESS, JAVA_INT));
        static final MethodHandle SET_DEFAULT_DECODER_PARAMETERS = LIB.function(
                "opj_set_default_decoder_parameters", FunctionDescriptor.ofVoid(ADDRESS));
        static final MethodHandle SETUP_DECODER = LIB.function("opj_setup_decoder",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
        static final MethodHandle STREAM_CREATE = LIB.function("opj_stream_create",
                FunctionDescriptor.of(ADDRESS, JAVA_LONG, JAVA_INT));
        static final MethodHandle SET_READ = LIB.function("opj_stream_set_read_function",
                FunctionDescriptor.ofVoid(ADDRESS, ADDRESS));
        static final MethodHandle SET_SKIP = LIB.function("opj_stream_set_skip_function",
                FunctionDescriptor.ofVoid(ADDRESS, ADDRESS));
        static final MethodHandle SET_SEEK = LIB.function("opj_stream_set_seek_function",
                FunctionDescriptor.ofVoid(ADDRESS, ADDRESS));
        static final MethodHandle SET_LENGTH = LIB.function("opj_stream_set_user_data_length",
                FunctionDescriptor.ofVoid(ADDRESS, JAVA_LONG));
        static final MethodHandle READ_HEADER = LIB.function("opj_read_header",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
        static final MethodHandle DECODE = LIB.function("opj_decode",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
        static final MethodHandle END_DECOMPRESS = LIB.function("opj_end_decompress",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
        static final MethodHandle IMAGE_DESTROY = LIB.function("opj_image_destroy",
                FunctionDescriptor.ofVoid(ADDRESS));
        static final MethodHandle STREAM_DESTROY = LIB.function("opj_stream_destroy",
                FunctionDescriptor.ofVoid(ADDRESS));
        static final MethodHandle DESTROY_CODEC = LIB.function("opj_destroy_codec",
                FunctionDescriptor.ofVoid(ADDRESS));
    }
}
