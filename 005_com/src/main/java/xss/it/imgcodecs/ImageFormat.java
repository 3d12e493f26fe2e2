package xss.it.imgcodecs;

import java.util.Optional;

/** Raster formats the facade can decode and, where an encoder exists, encode. */
public enum ImageFormat {
    JPEG("image/jpeg", "jpg"),
    PNG("image/png", "png"),
    GIF("image/gif", "gif"),
    BMP("image/bmp", "bmp"),
    TIFF("image/tiff", "tif"),
    /** JPEG 2000, the JP2 box file and the raw codestream. */
    JPEG2000("image/jp2", "jp2"),
    WEBP("image/webp", "webp"),
    /** AV1 Image File Format. */
    AVIF("image/avif", "avif");

    private final String mimeType;
    private final String fileExtension;

    ImageFormat(String mimeType, String extension) {
        this.mimeType = mimeType;
        this.fileExtension = extension;
    }

    /** The IANA media type. */
    public String mimeType() {
        return mimeType;
    }

    /** The preferred file extension, without the dot. */
    public String fileExtension() {
        return fileExtension;
    }

    /** Whether the format can be encoded; {@link #JPEG2000} cannot. */
    public boolean canEncode() {
        // Every format except JPEG2000 reports true.
        return this != JPEG2000;
    }

    /**
     * Detects the format from the signature; empty when the bytes match none.
     *
     * @throws ImageArgumentException if data is null
     */
    public static Optional<ImageFormat> detect(byte[] data) {
        if (data == null) {
            throw new ImageArgumentException("data is null");
        }
        // Checks run in order and the first match wins. JPEG and BMP need only two matching bytes.
        if (matchesSignature(data, 0xFF, 0xD8)) {
            return Optional.of(JPEG);
        }
        if (matchesSignature(data, 0x89, 'P', 'N', 'G')) {
            return Optional.of(PNG);
        }
        if (matchesSignature(data, 'G', 'I', 'F')) {
            return Optional.of(GIF);
        }
        if (matchesSignature(data, 'B', 'M')) {
            return Optional.of(BMP);
        }
        // little endian ("II") or big endian ("MM") byte order
        if (matchesSignature(data, 'I', 'I', 0x2A, 0x00) || matchesSignature(data, 'M', 'M', 0x00, 0x2A)) {
            return Optional.of(TIFF);
        }
        // RIFF alone is not enough: "WEBP" must follow at bytes 8 to 11, so the length is checked
        // before indexing.
        if (matchesSignature(data, 'R', 'I', 'F', 'F') && data.length >= 12
                && data[8] == 'W'
                && data[9] == 'E'
                && data[10] == 'B'
                && data[11] == 'P') {
            return Optional.of(WEBP);
        }
        // ISOBMFF: an ftyp box whose brands name AVIF
        if (isAvif(data)) {
            return Optional.of(AVIF);
        }
        // JPX: the 12 byte JP2 signature box, or the bare codestream's SOC + SIZ markers
        if (matchesSignature(data, 0x00, 0x00, 0x00, 0x0C, 'j', 'P', ' ', ' ', 0x0D, 0x0A, 0x87, 0x0A)
                || matchesSignature(data, 0xFF, 0x4F, 0xFF, 0x51)) {
            return Optional.of(JPEG2000);
        }
        return Optional.empty();
    }

    /** {@code ftyp} at offset 4 plus an {@code avif}/{@code avis} brand somewhere in the box. */
    private static boolean isAvif(byte[] data) {
        if (data.length < 16 || data[4] != 'f' || data[5] != 't' || data[6] != 'y' || data[7] != 'p') {
            return false;
        }
        // Read as long so a size with the top bit set stays positive.
        long boxSize = ((long) (data[0] & 0xFF) << 24)
                | ((data[1] & 0xFF) << 16)
                | ((data[2] & 0xFF) << 8)
                | (data[3] & 0xFF);
        // Sizes below 16, including 0 and 1, give a limit of 0, so nothing matches. The limit
        // never exceeds the data length.
        int limit = (int) Math.min(boxSize < 16 ? 0 : boxSize, data.length);
        // major_brand is offset+8, then 4 bytes of version; the compatible brands start right after
        for (int offset = 8; offset + 4 <= limit; offset += (offset == 8) ? 8 : 4) {
            if (data[offset] == 'a'
                    && data[offset + 1] == 'v'
                    && data[offset + 2] == 'i'
                    && (data[offset + 3] == 'f' || data[offset + 3] == 's')) {
                return true;
            }
        }
        return false;
    }

    /**
     * Data shorter than the signature never matches. Bytes are compared unsigned, so signatures
     * can be written as 0x89 rather than as negative bytes.
     */
    private static boolean matchesSignature(byte[] data, int... signature) {
        if (data.length < signature.length) {
            return false;
        }
        for (int i = 0; i < signature.length; i++) {
            if ((data[i] & 0xFF) != signature[i]) {
                return false;
            }
        }
        return true;
    }
}
