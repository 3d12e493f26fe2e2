package xss.it.imgcodecs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import xss.it.imgcodecs.filter.Fax;
import xss.it.imgcodecs.jbig2.Jbig2;

/** A JBIG2 page made of one MMR-coded generic region, coded with the part's own G4 encoder. */
class Jbig2Test {

    private static final int WIDTH = 37;
    private static final int HEIGHT = 21;
    private static final int PITCH = (WIDTH + 7) / 8;

    /**
     * A checkerboard of 5x3 cells; set bits are the cells the G4 encoder codes as white (as jbig2dec
     * reads them). The padding bits past the width are set, as the page leaves them white.
     */
    private static byte[] checkerboard() {
        byte[] bits = new byte[PITCH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < PITCH * 8; x++) {
                if ((x / 5 + y / 3) % 2 == 0 || x >= WIDTH) {
                    bits[y * PITCH + x / 8] |= (byte) (0x80 >> (x & 7));
                }
            }
        }
        return bits;
    }

    private static void segment(DataOutputStream out, int number, int type, int page, byte[] data)
            throws IOException {
        out.writeInt(number);
        out.writeByte(type);
        out.writeByte(0);
        out.writeByte(page);
        out.writeInt(data.length);
        out.write(data);
    }

    /** Page information, an immediate lossless generic region with MMR coding, end of page. */
    private static byte[] pageStream(byte[] mmr) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        DataOutputStream page = new DataOutputStream(info);
        page.writeInt(WIDTH);
        page.writeInt(HEIGHT);
        page.writeLong(0);
        page.writeByte(0);
        page.writeShort(0);
        segment(out, 0, 48, 1, info.toByteArray());
        ByteArrayOutputStream region = new ByteArrayOutputStream();
        DataOutputStream generic = new DataOutputStream(region);
        generic.writeInt(WIDTH);
        generic.writeInt(HEIGHT);
        generic.writeLong(0);
        generic.writeByte(0);
        generic.writeByte(1);
        generic.write(mmr);
        segment(out, 1, 38, 1, region.toByteArray());
        segment(out, 2, 49, 1, new byte[0]);
        return bytes.toByteArray();
    }

    @Test
    void decodesMmrGenericRegionWithAndWithoutGlobals() throws IOException {
        byte[] bits = checkerboard();
        byte[] stream = pageStream(Fax.encodeG4(bits, WIDTH, HEIGHT));
        byte[] page = Jbig2.decodePage(stream, 0, stream.length, null, 0, 0, WIDTH, HEIGHT, PITCH).orElseThrow();
        // The page comes back in PDF's sense, 0 for black: the inverse of the JBIG2 bitmap, so the bits.
        assertArrayEquals(bits, page);

        // Globals as a PDF's JBIG2Globals stream holds them: segments of page 0, here a code table
        // (B.1 shape: 1 prefix bit and 2 range bits, values 0..7) that the page does not use.
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        DataOutputStream globals = new DataOutputStream(tables);
        segment(globals, 7, 53, 0, new byte[] {0x12, 0, 0, 0, 0, 0, 0, 0, 8, (byte) 0x88, 0});
        byte[] global = tables.toByteArray();
        byte[] padded = new byte[global.length + 3];
        System.arraycopy(global, 0, padded, 3, global.length);
        byte[] withGlobals = Jbig2.decodePage(stream, 0, stream.length, padded, 3, global.length,
                WIDTH, HEIGHT, PITCH + 2).orElseThrow();
        for (int y = 0; y < HEIGHT; y++) {
            assertArrayEquals(Arrays.copyOfRange(page, y * PITCH, y * PITCH + PITCH),
                    Arrays.copyOfRange(withGlobals, y * (PITCH + 2), y * (PITCH + 2) + PITCH));
        }
    }

    @Test
    void brokenStreamGivesNoPage() throws IOException {
        byte[] stream = pageStream(Fax.encodeG4(checkerboard(), WIDTH, HEIGHT));
        assertTrue(Jbig2.decodePage(stream, 0, 20, null, 0, 0, WIDTH, HEIGHT, PITCH).isEmpty());
    }
}
