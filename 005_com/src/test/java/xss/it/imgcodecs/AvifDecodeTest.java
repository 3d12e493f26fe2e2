package xss.it.imgcodecs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AVIF decoding (HEIF container in Java, AV1 through dav1d) of files that Debian's avifenc
 * (package libavif-bin) makes from a picture the test draws; skipped where avifenc is missing.
 */
class AvifDecodeTest {

    @TempDir
    Path dir;

    /** Encodes the picture losslessly (4:4:4, identity matrix) with the given extra options. */
    private byte[] avifenc(BufferedImage image, String... options) throws IOException, InterruptedException {
        assumeTrue(new File("/usr/bin/avifenc").canExecute(), "avifenc (libavif-bin) is not installed");
        Path png = dir.resolve("in.png");
        Path avif = dir.resolve("out.avif");
        ImageIO.write(image, "png", png.toFile());
        List<String> command = new ArrayList<>(List.of("/usr/bin/avifenc", "-l"));
        command.addAll(Arrays.asList(options));
        command.addAll(List.of(png.toString(), avif.toString()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        return Files.readAllBytes(avif);
    }

    @Test
    void decodesLosslessWithAlphaAndTransforms() throws Exception {
        BufferedImage picture = DecodeTest.pattern(24, 16, BufferedImage.TYPE_INT_ARGB);
        RasterImage expected = EncodeTest.raster(picture, ColorModel.RGBA);
        byte[] avif = avifenc(picture);
        RasterImage decoded = ImageCodecs.decode(avif);
        assertEquals(ColorModel.RGBA, decoded.colorModel());
        assertArrayEquals(expected.pixels(), decoded.pixels());

        // A quarter turn anti-clockwise, then a top-bottom mirror: the result is the transpose.
        byte[] turned = avifenc(picture, "--irot", "1", "--imir", "0");
        assertEquals(new ImageTransforms(false, 0, 0, 0, 0, 1, 0), ImageCodecs.transforms(turned));
        assertEquals(new ImageInfo(ImageFormat.AVIF, 16, 24), ImageCodecs.probe(turned));
        RasterImage transposed = ImageCodecs.decode(turned);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 16; x++) {
                assertEquals(picture.getRGB(y, x), argb(transposed, x, y), x + "," + y);
            }
        }
        RasterImage raw = ImageCodecs.decode(turned, DecodeOptions.DEFAULT.applyTransforms(false));
        assertArrayEquals(expected.pixels(), raw.pixels());
    }

    private static int argb(RasterImage image, int x, int y) {
        int i = (y * image.width() + x) * 4;
        byte[] p = image.pixels();
        return (p[i + 3] & 0xFF) << 24 | (p[i] & 0xFF) << 16 | (p[i + 1] & 0xFF) << 8 | p[i + 2] & 0xFF;
    }

    @Test
    void brokenFilesFail() throws Exception {
        byte[] avif = avifenc(DecodeTest.pattern(24, 16, BufferedImage.TYPE_INT_RGB));
        // The container is whole, the AV1 data is not.
        byte[] cut = Arrays.copyOf(avif, avif.length - 40);
        assertThrows(ImageCodecException.class, () -> ImageCodecs.decode(cut, ImageFormat.AVIF));
        assertThrows(ImageCodecException.class, () -> ImageCodecs.decode(Arrays.copyOf(avif, 40), ImageFormat.AVIF));
    }
}
