package xss.it.imgcodecs;

import java.util.Optional;

/**
 * An image codec failure.
 */
public class ImageCodecException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so after deserialization this is null and format() gives an empty Optional.
     */
    private final transient ImageFormat format;
    private final long offset;

    /**
     * @param message the message
     */
    public ImageCodecException(String message) {
        // No format, no cause, and -1 for an unknown offset.
        this(message, null, -1, null);
    }

    /**
     * @param message the message
     * @param format the format, or null if unknown
     * @param offset the problem offset, or -1 if unknown
     * @param cause the cause, or null
     */
    public ImageCodecException(String message, ImageFormat format, long offset, Throwable cause) {
        super(message, cause);
        this.format = format;
        this.offset = offset;
    }

    /**
     * @return the format the error is associated with, if known
     */
    public Optional<ImageFormat> format() {
        return Optional.ofNullable(format);
    }

    /**
     * @return the byte offset of the problem, or -1 if unknown
     */
    public long offset() {
        return offset;
    }
}
