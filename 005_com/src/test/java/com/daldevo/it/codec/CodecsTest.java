package com.daldevo.it.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The RunLength/PackBits and ASCII85 helpers of {@link Codecs}. */
class CodecsTest {

    @Test
    void packBitsRoundTripsThroughTheRowDecoder() {
        // Runs, literals and a run longer than one 128-byte header can hold.
        int width = 50;
        int height = 6;
        byte[] image = new byte[width * height];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i < 140 ? 7 : i % 5 == 0 ? i : 9);
        }
        byte[] packed = Codecs.encodePackBits(ByteSpan.of(image));
        assertEquals((byte) 0x80, packed[packed.length - 1]);
        ScanlineDecoder decoder = Codecs.createDecoder(ByteSpan.of(packed), width, height, 1, 8);
        for (int y = 0; y < height; y++) {
            ByteSpan row = decoder.getRow(y);
            assertArrayEquals(Arrays.copyOfRange(image, y * width, (y + 1) * width), row.head(width).toArray(), "row " + y);
        }
        // Runs that add up to less than the image are refused.
        assertNull(Codecs.createDecoder(ByteSpan.of(packed), width, height + 1, 1, 8));
    }

    @Test
    void ascii85() {
        byte[] data = "Man \0\0\0\0is".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("9jqo^zBla~>", new String(Codecs.encodeAscii85(ByteSpan.of(data)), StandardCharsets.US_ASCII));
        byte[] long60 = new byte[60];
        for (int i = 0; i < 60; i++) {
            long60[i] = (byte) (100 + i);
        }
        // Lines break after the group that reaches 75 characters.
        assertEquals("A7]@cBPD3sCi+'.E,fo>FEMbNG^4U^I!pHnJ:W<)KS>/9Ll%\"IN/`jYOHG]iPa.Q$R$jD4S=Q7D\r\n~>",
                new String(Codecs.encodeAscii85(ByteSpan.of(long60)), StandardCharsets.US_ASCII));
    }
}
