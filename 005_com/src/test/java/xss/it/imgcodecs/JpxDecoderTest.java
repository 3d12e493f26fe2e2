package xss.it.imgcodecs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import xss.it.imgcodecs.jpx.JpxComponent;
import xss.it.imgcodecs.jpx.JpxDecoder;
import xss.it.imgcodecs.jpx.JpxImage;

/**
 * JPEG 2000 decoding through openjpeg, on a codestream the test writes: three components of
 * different precision, no wavelet levels, and empty packets, so every sample is the component's
 * DC level.
 */
class JpxDecoderTest {

    private static final int WIDTH = 8;
    private static final int HEIGHT = 6;

    /** Components: 8-bit unsigned, 4-bit unsigned, 8-bit signed. */
    static byte[] codestream() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0xFF4F);
        out.writeShort(0xFF51); // SIZ
        out.writeShort(38 + 3 * 3);
        out.writeShort(0);
        for (int value : new int[] {WIDTH, HEIGHT, 0, 0, WIDTH, HEIGHT, 0, 0}) {
            out.writeInt(value);
        }
        out.writeShort(3);
        out.write(new byte[] {7, 1, 1, 3, 1, 1, (byte) 0x87, 1, 1});
        out.writeShort(0xFF52); // COD: LRCP, 1 layer, no levels, 64x64 blocks, 5/3
        out.writeShort(12);
        out.write(new byte[] {0, 0, 0, 1, 0, 0, 4, 4, 0, 1});
        out.writeShort(0xFF5C); // QCD: no quantization
        out.writeShort(4);
        out.write(new byte[] {0x40, 0x48});
        out.writeShort(0xFF90); // SOT: one tile-part of 17 bytes
        out.writeShort(10);
        out.writeShort(0);
        out.writeInt(17);
        out.writeShort(1);
        out.writeShort(0xFF93); // SOD, then one empty packet a component
        out.write(new byte[3]);
        out.writeShort(0xFFD9);
        return bytes.toByteArray();
    }

    @Test
    void decodesComponentsStepByStep() throws IOException {
        JpxDecoder decoder = JpxDecoder.open(codestream(), JpxDecoder.ColorSpaceOption.NONE, 0).orElseThrow();
        assertEquals(WIDTH, decoder.info().orElseThrow().width());
        assertEquals(3, decoder.info().orElseThrow().channels());
        assertTrue(decoder.decode());
        JpxImage image = decoder.image();
        assertEquals(3, image.componentCount());
        int[][] expected = {{8, 128}, {4, 8}, {8, 0}};
        for (int c = 0; c < 3; c++) {
            JpxComponent component = image.component(c);
            assertEquals(HEIGHT, component.height());
            assertEquals(expected[c][0], component.precision());
            assertEquals(c == 2, component.signed());
            int[] samples = new int[WIDTH * HEIGHT];
            Arrays.fill(samples, expected[c][1]);
            assertTrue(Arrays.equals(samples, component.samples()));
        }
    }

    @Test
    void decodesThroughImageCodecs() throws IOException {
        byte[] data = codestream();
        assertEquals(new ImageInfo(ImageFormat.JPEG2000, WIDTH, HEIGHT), ImageCodecs.probe(data));
        RasterImage image = ImageCodecs.decode(data);
        assertEquals(ColorModel.RGB, image.colorModel());
        // 128 at 8 bits, 8 at 4 bits shifted up, and signed 0 re-centred all give 128.
        byte[] expected = new byte[WIDTH * HEIGHT * 3];
        Arrays.fill(expected, (byte) 128);
        assertTrue(Arrays.equals(expected, image.pixels()));
    }

    @Test
    void brokenCodestreamsFail() throws IOException {
        byte[] data = codestream();
        assertTrue(JpxDecoder.open(Arrays.copyOf(data, 30), JpxDecoder.ColorSpaceOption.NORMAL, 0).isEmpty());
        // The header is whole, the tile is not.
        JpxDecoder cut = JpxDecoder.open(Arrays.copyOf(data, data.length - 6),
                JpxDecoder.ColorSpaceOption.NORMAL, 0).orElseThrow();
        assertFalse(cut.decode());
        assertThrows(ImageCodecException.class, () -> ImageCodecs.decode(Arrays.copyOf(data, data.length - 6)));
    }
}
