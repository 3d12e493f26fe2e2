/*
 * Checks the PDF stream filters on data the tests build. It covers Flate decoding with PNG and
 * TIFF predictors, both whole and row by row; Flate encoding at chosen levels; LZW on a published
 * example; CCITT fax row decoding of a G4 stream and a 1-D stream; and Brotli decoding. rgbRows is
 * the shared picture, and pngPredicted and tiffPredicted give its predicted forms. deflate and
 * inflate wrap java.util.zip, so each filter meets zlib data made outside it.
 */
package xss.it.imgcodecs.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import xss.it.imgcodecs.ImageArgumentException;

/** The PDF stream filters, on data the tests make. */
class FilterTest {

    private static final int WIDTH = 21;
    private static final int HEIGHT = 9;

    /** RGB rows with gradients, so each predictor has work to do. */
    private static byte[] rgbRows() {
        byte[] rows = new byte[WIDTH * HEIGHT * 3];
        for (int i = 0; i < rows.length; i++) {
            int x = i / 3 % WIDTH;
            int y = i / 3 / WIDTH;
            // Red (i % 3 == 0) drops the row term, so the channels differ. At x=5, y=2, green is
            // 55 + 14 + 80 = 149; the last term is there because 5 ^ 2 = 7 has bit 4 set. Values
            // past 255 wrap in the byte cast.
            rows[i] = (byte) (x * 11 + y * 7 * (i % 3) + ((x ^ y) & 4) * 20);
        }
        return rows;
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // Deflates into a buffer 64 bytes larger than the input, then trims it to the length
        // produced.
        byte[] buffer = new byte[data.length + 64];
        int length = deflater.deflate(buffer);
        deflater.end();
        return Arrays.copyOf(buffer, length);
    }

    private static byte[] inflate(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Inflates in 4096-byte steps until the end of the zlib stream is reached.
        while (!inflater.finished()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        inflater.end();
        return out.toByteArray();
    }

    /** The IDAT data of a PNG that javax.imageio writes: PNG-predicted rows in one zlib stream. */
    private static byte[] pngPredicted(byte[] rows) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
        for (int p = 0; p < WIDTH * HEIGHT; p++) {
            // Three bytes of rows become one RGB int per pixel, which setRGB stores into the BGR
            // raster.
            image.setRGB(p % WIDTH, p / WIDTH,
                    (rows[p * 3] & 0xFF) << 16 | (rows[p * 3 + 1] & 0xFF) << 8 | rows[p * 3 + 2] & 0xFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] file = png.toByteArray();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // Walks the chunks after the 8-byte PNG signature. Each chunk is a 4-byte big-endian
        // length, a 4-byte type, the data and a 4-byte CRC, hence the step of 12 + length. Joining
        // the data of every IDAT chunk gives the one zlib stream.
        for (int i = 8; i < file.length; ) {
            int length = (file[i] & 0xFF) << 24 | (file[i + 1] & 0xFF) << 16 | (file[i + 2] & 0xFF) << 8 | file[i + 3] & 0xFF;
            if (new String(file, i + 4, 4, StandardCharsets.ISO_8859_1).equals("IDAT")) {
                idat.write(file, i + 8, length);
            }
            i += 12 + length;
        }
        return idat.toByteArray();
    }

    /** TIFF predictor 2: each byte less the same sample of the pixel before it. */
    private static byte[] tiffPredicted(byte[] rows) {
        byte[] out = rows.clone();
        for (int i = 0; i < rows.length; i++) {
            // The first pixel of each row, where i / 3 % WIDTH is 0, keeps its values. The others
            // subtract from the unmodified input, so the differences do not accumulate.
            if (i / 3 % WIDTH != 0) {
                out[i] = (byte) (rows[i] - rows[i - 3]);
            }
        }
        return out;
    }

    @Test
    void flateDecodeUndoesPredictors() throws IOException {
        byte[] rows = rgbRows();
        byte[] png = pngPredicted(rows);
        // Predictor 15 lets each PNG row carry its own filter type, so whatever filters the writer
        // chose are undone; every input byte must be consumed.
        FilterResult result = Flate.decode(png, 0, png.length, new Predictor(15, 3, 8, WIDTH), 0);
        assertArrayEquals(rows, result.data());
        assertEquals(png.length, result.bytesConsumed());

        byte[] tiff = deflate(tiffPredicted(rows));
        assertArrayEquals(rows, Flate.decode(tiff, 0, tiff.length, new Predictor(2, 3, 8, WIDTH), 0).data());
        // With no predictor, the same stream decodes only to the differences.
        assertArrayEquals(tiffPredicted(rows), Flate.decode(tiff, 0, tiff.length, Predictor.NONE, 0).data());
        // Below 8 bits each sample adds the same colour's sample one pixel before, modulo 2^bits: in
        // two 4-bit colours 5,7 9,C give 5,7 E,3, and in two 1-bit colours 10 01 11 00 give 10 11 00 00.
        byte[] packed = deflate(new byte[] {0x57, (byte) 0x9C});
        // For the second colour the sum wraps: 7 + C = 0x13, which is 3 modulo 16.
        assertArrayEquals(new byte[] {0x57, (byte) 0xE3},
                Flate.decode(packed, 0, packed.length, new Predictor(2, 2, 4, 2), 0).data());
        // With 1 bit and 4 columns, each byte is a row of its own: 0x57 gives 0x46, and 0x9C gives
        // the 0xB0 traced above.
        assertArrayEquals(new byte[] {0x46, (byte) 0xB0},
                Flate.decode(packed, 0, packed.length, new Predictor(2, 2, 1, 4), 0).data());
        // An end one past the array is rejected as an argument rather than read.
        assertThrows(ImageArgumentException.class, () -> Flate.decode(tiff, 0, tiff.length + 1, Predictor.NONE, 0));
    }

    @Test
    void flateRowDecoderStreamsAndRewinds() throws IOException {
        byte[] rows = rgbRows();
        // 21 pixels of 3 bytes each make 63 bytes a row.
        int rowBytes = WIDTH * 3;
        byte[][] streams = {pngPredicted(rows), deflate(tiffPredicted(rows))};
        int[] predictors = {15, 2};
        for (int s = 0; s < 2; s++) {
            byte[] data = streams[s];
            try (RowDecoder decoder = Flate.rowDecoder(data, 0, data.length, WIDTH, HEIGHT, 3, 8,
                    new Predictor(predictors[s], 3, 8, WIDTH)).orElseThrow()) {
                byte[] row = new byte[rowBytes];
                for (int y = 0; y < HEIGHT; y++) {
                    // Each call must report the 63 bytes it wrote.
                    assertEquals(rowBytes, decoder.readRow(y, row, 0, rowBytes));
                    assertArrayEquals(Arrays.copyOfRange(rows, y * rowBytes, (y + 1) * rowBytes), row,
                            "predictor " + predictors[s] + " row " + y);
                }
                // An earlier row rewinds the stream; the last row is kept.
                decoder.readRow(2, row, 0, rowBytes);
                assertArrayEquals(Arrays.copyOfRange(rows, 2 * rowBytes, 3 * rowBytes), row);
                // A null buffer with zero length still reports the full row size of 63.
                assertEquals(rowBytes, decoder.readRow(2, null, 0, 0));
            }
        }
    }

    @Test
    void flateEncodeHonoursTheLevel() throws DataFormatException {
        byte[] text = "a stream that repeats, a stream that repeats, a stream that repeats".repeat(20)
                .getBytes(StandardCharsets.US_ASCII);
        // The input is 1340 bytes of one 67-character phrase repeated 20 times, and it must
        // round-trip at the default level.
        assertArrayEquals(text, inflate(Flate.encode(text, 0, text.length)));
        byte[] tight = Flate.encode(text, 0, text.length, 9);
        // withCompressionLevel applies level 0 to the encode run inside it, which yields stored
        // blocks.
        byte[] stored = Flate.withCompressionLevel(0, () -> Flate.encode(text, 0, text.length));
        assertArrayEquals(text, inflate(tight));
        assertArrayEquals(text, inflate(stored));
        // Stored output adds zlib framing to the 1340 bytes, so it must be larger, while level 9
        // output must fit in under 134 bytes.
        assertTrue(stored.length > text.length && tight.length < text.length / 10);
        // Level 10, one above the 9 accepted here, is rejected.
        assertThrows(ImageArgumentException.class, () -> Flate.encode(text, 0, text.length, 10));
    }

    @Test
    void lzwDecodesTheSpecificationExample() {
        // PDF 32000 section 7.4.4.2: "-----A---B", coded as 9-bit codes.
        byte[] coded = {(byte) 0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, (byte) 0x85, 0x01};
        // Both early-change settings must give the same text. This short stream never grows the
        // code table near the size where the code width changes.
        for (boolean earlyChange : new boolean[]{true, false}) {
            FilterResult result = Lzw.decode(coded, 0, coded.length, earlyChange, Predictor.NONE, 0);
            assertEquals("-----A---B", new String(result.data(), StandardCharsets.US_ASCII));
        }
        // A table code with nothing before it is corrupt.
        assertEquals(FilterResult.INVALID, Lzw.decode(new byte[]{(byte) 0x81, 0x00}, 0, 2, true, Predictor.NONE, 0)
                .bytesConsumed());
    }

    @Test
    void faxG4RoundTrip() {
        int width = 45;
        int height = 14;
        // 45 columns need 6 bytes a row; the last byte holds 5 columns and 3 padding bits.
        int stride = (width + 7) / 8;
        byte[] bits = new byte[stride * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set bits form a disc around (20, 7), with squared radius under 30, plus the
                // diagonal x == y.
                if ((x - 20) * (x - 20) + (y - 7) * (y - 7) < 30 || x == y) {
                    bits[y * stride + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        byte[] g4 = Fax.encodeG4(bits, width, height);
        // The same picture as tiffcp -c g3:fill codes it: 1-D rows, each after an EOL that fill bits
        // end on a byte boundary.
        byte[] t4 = Base64.getDecoder().decode(
                "AAE1RaABHRYAAXWpgwABhBjLgAG0gQQAAcVAowAB5TCjAAH14UYAAZrgowABosCjAAE6wQQAAULBlwABIWGDAAENDQA=");
        byte[][] streams = {g4, t4};
        // The encoder's output pairs with G4_BLACK_IS_1: decoding with it gives the bits back. The
        // T.4 EOLs are accepted with EncodedByteAlign and without EndOfLine.
        FaxParams[] params = {new FaxParams(-1, false, false, Fax.G4_BLACK_IS_1, width, height),
                new FaxParams(0, false, true, true, width, height)};
        // The first FaxParams argument is K, as in PDF's CCITTFaxDecode parameters: -1 selects
        // pure 2-D G4 coding and 0 selects one-dimensional coding.
        for (int s = 0; s < 2; s++) {
            try (RowDecoder decoder = Fax.rowDecoder(streams[s], 0, streams[s].length, width, height, params[s])
                    .orElseThrow()) {
                byte[] row = new byte[stride];
                for (int y = 0; y < height; y++) {
                    decoder.readRow(y, row, 0, stride);
                    // The 3 padding bits past the width come back set.
                    row[stride - 1] &= (byte) 0xF8;
                    // With the padding masked off, each row must equal the source row, whose
                    // padding bits were never set.
                    assertArrayEquals(Arrays.copyOfRange(bits, y * stride, (y + 1) * stride), row,
                            "stream " + s + " row " + y);
                }
            }
        }
        // A width of 0 yields no decoder.
        assertTrue(Fax.rowDecoder(g4, 0, g4.length, 0, height, new FaxParams(-1, false, false, true, 0, 0)).isEmpty());
    }

    @Test
    void brotliDecodes() {
        byte[] coded = Base64.getDecoder().decode(
                "G+MAAIyUbr5KZNA50gP60rfcRtFaRZH5VhZmZwu5Y8JNNcEmKJEixF9/OxmVaHYIivNVNl3grQ6VfsIExI6XgqPeLMiDs5z6"
                + "cMZfmvan76JtqN25zWaNBv6BERkHQRjg4FhUKDPfXj+VL7TZLqxg0jgAeG/9HzqjHJOS07mvwSsAAg==");
        String text = "The Portable Document Format keeps the layout of a page. Its streams may be compressed, "
                + "and the BrotliDecode filter of PDF 2.0 reads them. THE QUICK BROWN FOX jumps over the lazy dog; "
                + "the quick brown fox jumps over the lazy dog.";
        // The decoder must consume every input byte and give back the text exactly.
        FilterResult result = Brotli.decode(coded, 0, coded.length, 0);
        assertEquals(text, new String(result.data(), StandardCharsets.US_ASCII));
        assertEquals(coded.length, result.bytesConsumed());
        // A cut stream decodes to nothing.
        assertEquals(0, Brotli.decode(coded, 0, coded.length / 2, 0).data().length);
    }
}
