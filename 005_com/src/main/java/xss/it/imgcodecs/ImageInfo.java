package xss.it.imgcodecs;

/** What {@link ImageCodecs#probe} read: the format and the image size. */
public record ImageInfo(ImageFormat format, int width, int height) {}
