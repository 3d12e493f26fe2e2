package com.daldevo.it.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Predefined CMaps map codes of every length to CIDs through their tables. */
class CMapTest {

    @Test
    void codesOfTwoAndFourBytes() {
        CMap gbk = new CMap(PdfKey.of("GBK-EUC-H"));
        // GBK C8D5 is U+65E5.
        assertEquals(3248, gbk.toCid(0xC8D5));
        CMap utf16 = new CMap(PdfKey.of("UniJIS-UTF16-H"));
        assertEquals(3284, utf16.toCid(0x65E5));
        // U+20B9F as a surrogate pair.
        assertEquals(13803, utf16.toCid(0xD842DF9F));
        // No range has the high half D801, though one has its low half.
        assertEquals(0, utf16.toCid(0xD801DD32));
    }
}
