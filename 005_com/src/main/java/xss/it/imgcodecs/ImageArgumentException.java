package xss.it.imgcodecs;

/**
 * An invalid argument.
 */
public class ImageArgumentException extends ImageCodecException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public ImageArgumentException(String message) {
        super(message);
    }
}
