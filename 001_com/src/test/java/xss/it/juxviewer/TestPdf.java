/*
 * Builds small PDF files as byte arrays for the viewer tests. The add and stream methods append
 * objects that are numbered from 1 in call order, so the hard-coded references such as "14 0 R" in
 * sample and encrypted only hold while that call order is kept. The build method then writes the
 * header, the objects, an xref table and the trailer. For encrypted files, key must be set before
 * any stream call, because stream encrypts its data as it is added, using the MD5 and RC4 helpers.
 */
package xss.it.juxviewer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * Writes the small PDF files the viewer tests open: numbered objects given as PDF source text, a
 * cross-reference table and a trailer, optionally encrypted with the standard RC4 40-bit handler.
 */
final class TestPdf {
    private static final byte[] PADDING = HexFormat.of().parseHex(
            "28bf4e5e4e758a4164004e56fffa01082e2e00b6d0683e802f0ca9fe6453697a");
    private static final byte[] ID = latin1("0123456789abcdef");

    private final List<byte[]> objects = new ArrayList<>();
    /** The file key when the streams are encrypted, else null. */
    private byte[] key;

    /**
     * Returns the new object's number, which is its 1-based list position, so the n-th call gives
     * n.
     */
    private int add(String body) {
        objects.add(latin1(body));
        return objects.size();
    }

    private int stream(String dict, String data) {
        byte[] bytes = latin1(data);
        if (key != null) {
            // objects.size() + 1 is the number that add is about to assign. Encrypting here,
            // before /Length is computed, makes the length count the encrypted bytes.
            bytes = rc4(objectKey(objects.size() + 1), bytes);
        }
        // ISO-8859-1 maps each byte to one char and back, so the encrypted bytes pass through
        // latin1 in add unchanged.
        return add("<< " + dict + " /Length " + bytes.length + " >>\nstream\n"
                + new String(bytes, StandardCharsets.ISO_8859_1) + "\nendstream");
    }

    private byte[] build(String trailer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(latin1("%PDF-1.7\n"));
        // offsets[i] is the byte position of the "n 0 obj" line of object i + 1, which its xref
        // entry points at.
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.size();
            out.writeBytes(latin1((i + 1) + " 0 obj\n"));
            out.writeBytes(objects.get(i));
            out.writeBytes(latin1("\nendobj\n"));
        }
        long xref = out.size();
        // The subsection starts at object 0, the free-list head with generation 65535. Its count
        // is the number of objects plus one, so 20 objects give "0 21".
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long offset : offsets) {
            // Each entry is exactly 20 bytes: a 10-digit offset, a 5-digit generation, "n", a
            // space and a line feed.
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(' ').append(trailer)
                .append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(latin1(table.toString()));
        return out.toByteArray();
    }

    /**
     * Three 400 x 300 pages, each saying "Page n alpha beta" in Helvetica 18 at (40, 250). Page 1
     * also has a link to page 3 at [40 200 140 220], a link to https://example.org/ at
     * [40 160 140 180], and a blue square [250 40 100 100] in the layer "Overlay"; page 2 has a red
     * square annotation at the same place. The document has an outline (Start: page 1, Finish:
     * page 3), roman page labels, the attachment notes.txt ("hello notes") and the title
     * "Jux sample".
     */
    static byte[] sample() {
        TestPdf pdf = new TestPdf();
        // The numbers referenced here follow the call order below: pages 3-5, font 6, info 7,
        // layer 8, outline 9-11, file spec 12, file data 13, page 1 content 14, links 15-16, page
        // 2 and 3 content 17-18, square 19, appearance 20.
        pdf.add("<< /Type /Catalog /Pages 2 0 R /Outlines 9 0 R /PageLabels << /Nums [0 << /S /r >>] >>"
                + " /OCProperties << /OCGs [8 0 R] /D << /ON [8 0 R] /Order [8 0 R] >> >>"
                + " /Names << /EmbeddedFiles << /Names [(notes.txt) 12 0 R] >> >> >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >>");
        for (int page = 1; page <= 3; page++) {
            // Page 1 uses content 14; pages 2 and 3 get 15 + page, which is 17 and 18.
            pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 300] /Contents " + (page == 1 ? 14 : 15 + page)
                    + " 0 R /Resources << /Font << /F1 6 0 R >> /Properties << /L1 8 0 R >> >>"
                    + (page == 1 ? " /Annots [15 0 R 16 0 R]" : page == 2 ? " /Annots [19 0 R]" : "") + " >>");
        }
        pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        pdf.add("<< /Title (Jux sample) /Author (Tests) >>");
        pdf.add("<< /Type /OCG /Name (Overlay) >>");
        pdf.add("<< /Type /Outlines /First 10 0 R /Last 11 0 R /Count 2 >>");
        pdf.add("<< /Title (Start) /Parent 9 0 R /Next 11 0 R /Dest [3 0 R /Fit] >>");
        pdf.add("<< /Title (Finish) /Parent 9 0 R /Prev 10 0 R /Dest [5 0 R /Fit] >>");
        pdf.add("<< /Type /Filespec /F (notes.txt) /UF (notes.txt) /Desc (Release notes) /EF << /F 13 0 R >> >>");
        // /Size 11 is the byte length of "hello notes".
        pdf.stream("/Type /EmbeddedFile /Params << /Size 11 >>", "hello notes");
        pdf.stream("", "BT /F1 18 Tf 40 250 Td (Page 1 alpha beta) Tj ET"
                + " BT /F1 12 Tf 40 205 Td (Go to page 3) Tj 0 -40 Td (Visit example.org) Tj ET"
                + " /OC /L1 BDC 0 0 1 rg 250 40 100 100 re f EMC");
        pdf.add("<< /Type /Annot /Subtype /Link /Rect [40 200 140 220] /Border [0 0 0] /Dest [5 0 R /Fit] >>");
        pdf.add("<< /Type /Annot /Subtype /Link /Rect [40 160 140 180] /Border [0 0 0]"
                + " /A << /S /URI /URI (https://example.org/) >> >>");
        pdf.stream("", "BT /F1 18 Tf 40 250 Td (Page 2 alpha beta) Tj ET");
        pdf.stream("", "BT /F1 18 Tf 40 250 Td (Page 3 alpha beta) Tj ET");
        // The square's Rect is 100 x 100, the same size as the BBox of appearance object 20.
        pdf.add("<< /Type /Annot /Subtype /Square /Rect [250 40 350 140] /C [1 0 0] /IC [1 0 0] /AP << /N 20 0 R >> >>");
        pdf.stream("/Type /XObject /Subtype /Form /BBox [0 0 100 100]", "1 0 0 rg 0 0 100 100 re f");
        return pdf.build("/Root 1 0 R /Info 7 0 R");
    }

    /**
     * One 400 x 300 page saying "Secret text", encrypted for the user password {@code user} with
     * printing and copying denied (P = -64).
     */
    static byte[] encrypted(String user) {
        TestPdf pdf = new TestPdf();
        // -64 is 0xFFFFFFC0. Its six low bits are clear, and these include the print (4) and copy
        // (16) bits.
        int permissions = -64;
        // The /O value is the padded user password, RC4-encrypted with the first 5 MD5 bytes of
        // the padded owner password "owner".
        byte[] owner = rc4(Arrays.copyOf(md5(pad("owner")), 5), pad(user));
        // The 40-bit file key is MD5 over the padded user password, /O, P as four little-endian
        // bytes and the ID, cut to 5 bytes. It is set before stream runs, so page content gets
        // encrypted.
        pdf.key = Arrays.copyOf(md5(pad(user), owner, new byte[] {(byte) permissions,
                (byte) (permissions >> 8), (byte) (permissions >> 16), (byte) (permissions >> 24)}, ID), 5);
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 300] /Contents 5 0 R"
                + " /Resources << /Font << /F1 4 0 R >> >> >>");
        pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        pdf.stream("", "BT /F1 18 Tf 40 250 Td (Secret text) Tj ET");
        HexFormat hex = HexFormat.of();
        pdf.add("<< /Filter /Standard /V 1 /R 2 /Length 40 /P " + permissions + " /O <" + hex.formatHex(owner)
                + "> /U <" + hex.formatHex(rc4(pdf.key, PADDING)) + "> >>");
        return pdf.build("/Root 1 0 R /Encrypt 6 0 R /ID [<" + hex.formatHex(ID) + "> <" + hex.formatHex(ID) + ">]");
    }

    private byte[] objectKey(int number) {
        // The object key is MD5 over the file key, the low three bytes of the number
        // (little-endian) and a zero generation, cut to 5 + 5 = 10 bytes. Object 5 adds 05 00 00
        // 00 00.
        return Arrays.copyOf(md5(key, new byte[] {(byte) number, (byte) (number >> 8), (byte) (number >> 16), 0, 0}), 10);
    }

    private static byte[] pad(String password) {
        byte[] out = Arrays.copyOf(latin1(password), 32);
        // Padding fills the bytes after the password. Over 32 characters, the copy length turns
        // negative and arraycopy throws.
        System.arraycopy(PADDING, 0, out, password.length(), 32 - password.length());
        return out;
    }

    private static byte[] md5(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        // Key scheduling: it swaps through the 256-entry state, keyed by the key bytes cycled.
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 255)) & 255;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[data.length];
        // The keystream is XORed with the data, so the same call both encrypts and decrypts.
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 255;
            j = (j + s[i]) & 255;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 255]);
        }
        return out;
    }

    private static byte[] latin1(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
