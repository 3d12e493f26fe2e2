package xss.it.imgcodecs.jpx;

/**
 * The decoded stream's header.
 *
 * @param width the image width in pixels
 * @param height the image height in pixels
 * @param channels the channel (component) count
 * @param colorSpace the image colorspace
 */
public record JpxInfo(int width, int height, int channels, JpxColorSpace colorSpace) {
}
