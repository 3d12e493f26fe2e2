/*
 * Builds PDF files byte by byte, some through the TestPdf helper and some by hand with exact
 * offsets. The loader must open classic tables, cross-reference streams, object streams, hybrid
 * files, damaged files and encrypted files. Opened documents are saved in full, incremental,
 * compact and linearized form and loaded again, so each reader test also exercises the writer.
 * Every string becomes bytes through ISO-8859-1, which keeps string indices equal to byte offsets.
 * The linearized test decodes the page offset hint table bit by bit, and the encryption test runs
 * once for each cipher method the generator offers.
 */
package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.daldevo.it.pdf.BitReader;
import com.daldevo.it.pdf.ByteSpan;
import com.daldevo.it.pdf.ByteStreamWriter;
import com.daldevo.it.pdf.CryptParams;
import com.daldevo.it.pdf.EncryptionGenerator;
import com.daldevo.it.pdf.PdfKey;

import xss.it.pdf.document.PdfEncryption;
import xss.it.pdf.exceptions.PdfParseException;
import xss.it.pdf.exceptions.PdfPasswordException;

/** Opening plain, packed, damaged and encrypted files (R1, R2) and saving them (R4). */
class OpenAndSaveTest {

    private static final String CONTENT = "BT /F1 12 Tf 20 20 Td (Hello) Tj ET";

    /**
     * ISO-8859-1 maps each character below 256 to one byte, so string lengths used as offsets stay
     * exact.
     */
    static byte[] latin1(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Produces zlib-wrapped deflate data as /FlateDecode expects. The byte-array target does not
     * raise IOException, so the exception is rethrown unchecked to keep callers free of a throws
     * clause.
     */
    static byte[] deflate(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Two pages (the first inherits its media box), a font, a content stream and an Info dictionary. */
    private static byte[] plain() {
        TestPdf pdf = new TestPdf();
        // Objects are numbered 1 to 7 in add order, which the hard-coded references rely on:
        // catalog, tree, two pages, font, content stream, Info.
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 300 200] >>");
        // This page has no /MediaBox and takes [0 0 300 200] from the tree.
        pdf.add("<< /Type /Page /Parent 2 0 R /Contents 6 0 R /Resources << /Font << /F1 5 0 R >> >> >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 150] >>");
        pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        pdf.stream("", CONTENT);
        // The title holds escaped parentheses and the author is a UTF-16BE hex string with a byte
        // order mark; assertPlain checks both against the decoded text.
        pdf.add("<< /Title (Core \\(test\\)) /Author <FEFF00C9006D0069006C0065> >>");
        return pdf.build("/Root 1 0 R /Info 7 0 R");
    }

    private static void assertPlain(PdfDocument document, int pages) {
        assertEquals(pages, document.pageCount());
        // Page 0 reports 300 by 200 only if the inherited media box is applied.
        assertEquals(300, document.page(0).widthPoints());
        assertEquals(200, document.page(0).heightPoints());
        assertTrue(document.page(0).extractText().contains("Hello"));
        assertEquals("Core (test)", document.title());
        assertEquals("\u00c9mile", document.author());
    }

    @Test
    void opensAClassicCrossReferenceTable() {
        try (PdfDocument document = PdfDocument.load(plain())) {
            assertPlain(document, 2);
            assertEquals(150, document.page(1).heightPoints());
            assertEquals("1.7", document.version());
            assertFalse(document.encrypted());
        }
    }

    @Test
    void opensFilesAndChannelsWithoutReadingThemWhole(@TempDir Path directory) throws IOException {
        Path file = directory.resolve("plain.pdf");
        Files.write(file, plain());
        // open reads through the path instead of loading the whole file up front.
        try (PdfDocument document = PdfDocument.open(file)) {
            assertPlain(document, 2);
            // Saving over its own source reads the source in first.
            document.removePage(1);
            document.save(file);
        }
        try (SeekableByteChannel channel = Files.newByteChannel(file);
             PdfDocument document = PdfDocument.open(channel)) {
            // The reopened file has the one page left after removePage(1).
            assertPlain(document, 1);
        }
    }

    @Test
    void appendsAnUpdateAfterACompactSaveOverItsOwnFile(@TempDir Path directory) throws IOException {
        Path file = directory.resolve("plain.pdf");
        Files.write(file, plain());
        try (PdfDocument document = PdfDocument.open(file); PdfDocument other = PdfDocument.load(plain())) {
            // The compact save writes object streams into the file the document was opened from.
            // The import and the incremental save then build on that state.
            document.saveCompact(file);
            // The imported pages' new objects must not take the numbers of the saved object streams.
            document.importPages(other, 2);
            try (PdfDocument reopened = PdfDocument.load(document.saveIncremental())) {
                assertPlain(reopened, 4);
            }
        }
    }

    /**
     * Catalog, page tree, page and Info packed in an object stream, indexed by a cross-reference
     * stream whose rows are Flate-compressed with the PNG Up predictor.
     */
    @Test
    void opensObjectStreamsThroughACrossReferenceStream() {
        // Four objects numbered 1 to 4 are packed in stream 5; the cross-reference stream is
        // object 6.
        String[] packed = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] >>", "<< /Title (Packed) >>"};
        StringBuilder index = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        for (int i = 0; i < packed.length; i++) {
            // Each index pair is an object number and its offset from /First, e.g. 1 0 for the
            // catalog. /First is the index length, where the objects begin.
            index.append(i + 1).append(' ').append(objects.length()).append(' ');
            objects.append(packed[i]).append('\n');
        }
        byte[] stream = deflate(latin1(index + objects.toString()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(latin1("%PDF-1.5\n"));
        // The output size equals the byte offset, because every piece is written as raw bytes.
        int streamOffset = out.size();
        out.writeBytes(latin1("5 0 obj\n<< /Type /ObjStm /N 4 /First " + index.length() + " /Filter /FlateDecode /Length "
            + stream.length + " >>\nstream\n"));
        out.writeBytes(stream);
        out.writeBytes(latin1("\nendstream\nendobj\n"));
        int xrefOffset = out.size();
        // Rows of /W [1 2 1]: free 0; 1-4 in stream 5 at index 0-3; 5 and 6 at their offsets.
        int[][] rows = {{0, 0, 0}, {2, 5, 0}, {2, 5, 1}, {2, 5, 2}, {2, 5, 3}, {1, streamOffset, 0}, {1, xrefOffset, 0}};
        byte[] previous = new byte[4];
        ByteArrayOutputStream predicted = new ByteArrayOutputStream();
        for (int[] row : rows) {
            // A row is a type byte, a 2-byte big-endian second field and a 1-byte third field, so
            // offsets must stay below 65536.
            byte[] bytes = {(byte) row[0], (byte) (row[1] >> 8), (byte) row[1], (byte) row[2]};
            // Each predicted row starts with filter type 2 (Up), followed by each byte minus the
            // byte above it. write keeps the low 8 bits, so negative differences wrap modulo 256.
            // The first row subtracts zeros.
            predicted.write(2);
            for (int i = 0; i < 4; i++) {
                predicted.write(bytes[i] - previous[i]);
            }
            previous = bytes;
        }
        byte[] xref = deflate(predicted.toByteArray());
        // /Predictor 12 with /Columns 4 matches the four-byte rows of /W [1 2 1]; /Size 7 covers
        // objects 0 to 6.
        out.writeBytes(latin1("6 0 obj\n<< /Type /XRef /Size 7 /W [1 2 1] /Root 1 0 R /Info 4 0 R /Filter /FlateDecode"
            + " /DecodeParms << /Predictor 12 /Columns 4 >> /Length " + xref.length + " >>\nstream\n"));
        out.writeBytes(xref);
        out.writeBytes(latin1("\nendstream\nendobj\nstartxref\n" + xrefOffset + "\n%%EOF\n"));

        byte[] file = out.toByteArray();
        try (PdfDocument document = PdfDocument.load(file)) {
            assertEquals(1, document.pageCount());
            assertEquals(300, document.page(0).widthPoints());
            assertEquals("Packed", document.title());
            // The stream was read, not rebuilt around: an update can be appended, with /Prev to it.
            byte[] update = document.saveIncremental();
            // An incremental save starts with every byte of the loaded file.
            assertArrayEquals(file, Arrays.copyOf(update, file.length));
            try (PdfDocument saved = PdfDocument.load(update)) {
                assertEquals(1, saved.pageCount());
                assertEquals("Packed", saved.title());
            }
            // A full save writes objects 1 to 4 only, not the object and cross-reference streams.
            assertTrue(new String(document.save(), StandardCharsets.ISO_8859_1).contains("/Size 5>>"));
        }
    }

    /**
     * A free entry in an appended table deletes the object; in a hybrid file the table lists a
     * packed object as free and its /XRefStm places it.
     */
    @Test
    void honoursFreeTableEntriesButNotOverTheXRefStmOfAHybridFile() {
        byte[] good = plain();
        // The update lists object 0 and frees object 7, the Info dictionary, with generation 1.
        // /Prev is the offset of the original xref keyword, one past the newline found, and
        // startxref is the old length, where the update begins.
        String update = "xref\n0 1\n0000000000 65535 f \n7 1\n0000000000 00001 f \ntrailer\n<< /Size 8 /Root 1 0 R"
            + " /Info 7 0 R /Prev " + (new String(good, StandardCharsets.ISO_8859_1).lastIndexOf("\nxref\n") + 1)
            + " >>\nstartxref\n" + good.length + "\n%%EOF\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(good);
        out.writeBytes(latin1(update));
        try (PdfDocument document = PdfDocument.load(out.toByteArray())) {
            // With Info deleted, the title reads as empty.
            assertEquals("", document.title());
        }

        out.reset();
        out.writeBytes(latin1("%PDF-1.5\n"));
        // Entries left at 0 become free rows in the classic table. Index 4 stays 0 because object
        // 4 lives only in the object stream.
        int[] offsets = new int[7];
        String[] plainObjects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] >>"};
        for (int i = 0; i < plainObjects.length; i++) {
            offsets[i + 1] = out.size();
            out.writeBytes(latin1((i + 1) + " 0 obj\n" + plainObjects[i] + "\nendobj\n"));
        }
        // /First 4 is the length of the index text 4 0 with its trailing space.
        byte[] packed = latin1("4 0 << /Title (Packed) >>\n");
        offsets[5] = out.size();
        out.writeBytes(latin1("5 0 obj\n<< /Type /ObjStm /N 1 /First 4 /Length " + packed.length + " >>\nstream\n"));
        out.writeBytes(packed);
        out.writeBytes(latin1("\nendstream\nendobj\n"));
        offsets[6] = out.size();
        // One row of /W [1 2 1] for object 4: in stream 5 at index 0.
        out.writeBytes(latin1("6 0 obj\n<< /Type /XRef /Size 7 /W [1 2 1] /Index [4 1] /Length 4 >>\nstream\n"));
        // Row bytes: type 2, stream number 5 as the two bytes 0 and 5, and index 0.
        out.writeBytes(new byte[] {2, 0, 5, 0});
        out.writeBytes(latin1("\nendstream\nendobj\n"));
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 7\n");
        for (int offset : offsets) {
            table.append(offset == 0 ? "0000000000 65535 f \n" : String.format("%010d 00000 n \n", offset));
        }
        // /XRefStm points at object 6, which places object 4 even though the table lists it as
        // free.
        out.writeBytes(latin1(table + "trailer\n<< /Size 7 /Root 1 0 R /Info 4 0 R /XRefStm " + offsets[6]
            + " >>\nstartxref\n" + xref + "\n%%EOF\n"));
        try (PdfDocument document = PdfDocument.load(out.toByteArray())) {
            assertEquals(300, document.page(0).widthPoints());
            assertEquals("Packed", document.title());
        }
    }

    @Test
    void rebuildsABrokenCrossReferenceFromAScan() {
        byte[] good = plain();
        String text = new String(good, StandardCharsets.ISO_8859_1);
        int startxref = text.lastIndexOf("startxref");
        // startxref + 10 skips the keyword and its newline to reach the old table offset.
        int xref = Integer.parseInt(text.substring(startxref + 10, text.indexOf('\n', startxref + 10)));
        String padding = "% padding\n";
        // The end of the header line, where the padding goes so that every later object shifts.
        int header = text.indexOf('\n') + 1;
        List<String> broken = List.of(
            // startxref points into an object, not at a table
            text.substring(0, startxref) + "startxref\n20\n%%EOF\n",
            // a valid table whose offsets all miss their objects by the padding
            text.substring(0, header) + padding + text.substring(header, startxref) + "startxref\n"
                + (xref + padding.length()) + "\n%%EOF\n",
            // the file ends before startxref
            text.substring(0, startxref));
        for (String file : broken) {
            byte[] bytes = latin1(file);
            try (PdfDocument document = PdfDocument.load(bytes)) {
                // Each damaged form must still open, through a table rebuilt from a scan of the
                // objects.
                assertPlain(document, 2);
                // A rebuilt file cannot take an appended update: the save rewrites it whole.
                byte[] saved = document.saveIncremental();
                assertFalse(Arrays.equals(bytes, Arrays.copyOf(saved, bytes.length)));
                try (PdfDocument reopened = PdfDocument.load(saved)) {
                    assertPlain(reopened, 2);
                }
            }
        }
        // Without table and trailer the catalog is found by its /Type.
        try (PdfDocument document = PdfDocument.load(latin1(text.substring(0, xref)))) {
            // Cutting at the xref offset removes the table, the trailer and startxref.
            assertEquals(2, document.pageCount());
            assertTrue(document.page(0).extractText().contains("Hello"));
        }
    }

    @Test
    void rejectsWhatIsNotAPdf() {
        // The first input has no header; the second has a header but no catalog or page tree.
        for (String input : List.of("Hello, world", "%PDF-1.7\n1 0 obj\n<< /Type /Font >>\nendobj\n%%EOF\n")) {
            PdfParseException error = assertThrows(PdfParseException.class, () -> PdfDocument.load(latin1(input)));
            // Unchecked, so callers need no throws clause.
            assertInstanceOf(RuntimeException.class, error);
        }
    }

    @Test
    void savesFullIncrementalAndLinearizedFilesThatReopen() {
        byte[] original = plain();
        try (PdfDocument document = PdfDocument.load(original)) {
            // Saved before the page removal, so the full copy still has both pages.
            byte[] full = document.save();
            document.removePage(1);
            byte[] incremental = document.saveIncremental();
            byte[] linearized = document.saveLinearized();

            try (PdfDocument reopened = PdfDocument.load(full)) {
                assertPlain(reopened, 2);
            }
            // The update is appended to the original bytes.
            assertArrayEquals(original, Arrays.copyOf(incremental, original.length));
            try (PdfDocument reopened = PdfDocument.load(incremental)) {
                assertPlain(reopened, 1);
            }
            // Only the first 200 bytes are searched, since the linearization dictionary opens the
            // file.
            assertTrue(new String(linearized, 0, 200, StandardCharsets.ISO_8859_1).contains("/Linearized"));
            try (PdfDocument reopened = PdfDocument.load(linearized)) {
                assertPlain(reopened, 1);
            }
        }
    }

    /** The page offset hint table, read with the widths its header gives, against the file's objects. */
    @Test
    void linearizedHintTableDescribesTheFirstPage() {
        byte[] file;
        try (PdfDocument document = PdfDocument.load(TestPdf.pages("", 300, 200, 300, 200, 300, 200))) {
            file = document.saveLinearized();
        }
        String text = new String(file, StandardCharsets.ISO_8859_1);
        // Captures the primary hint stream length from /H, the first-page object number /O and the
        // end of the first page /E. The writer separates these entries with CR LF.
        Matcher linearized = Pattern.compile("/H \\[ \\d+ (\\d+) \\]\r\n/O (\\d+)\r\n/E (\\d+)").matcher(text);
        // /S is the offset of the shared object hint table inside the hint stream. A span of that
        // length from the stream start therefore holds only the page offset hint table.
        Matcher hints = Pattern.compile("/S (\\d+)\r\n>>\r\nstream\r\n").matcher(text);
        assertTrue(linearized.find() && hints.find());
        // /T is the offset of the white-space character before the main table's first entry.
        Matcher main = Pattern.compile("/T (\\d+)\r\n").matcher(text);
        assertTrue(main.find() && text.startsWith("\n0000000000 65535 f", Integer.parseInt(main.group(1))));
        BitReader bits = new BitReader(ByteSpan.of(file, hints.end(), Integer.parseInt(hints.group(1))));
        int[] header = new int[13];
        for (int i = 0; i < header.length; i++) {
            // Header fields 0, 1, 3, 5 and 7 are 32 bits and the rest 16. Fields 2, 4, 6, 8, 9, 10
            // and 11 give the bit widths of the per-page items read below.
            header[i] = bits.readBits(i < 2 || i == 3 || i == 5 || i == 7 ? 32 : 16);
        }
        // Per-page items come in groups of one per page: object count deltas, length deltas and
        // shared reference counts. Then come shared identifiers for all pages' references,
        // numerators, content offsets and content lengths.
        int[] objects = readItems(bits, 3, header[2]);
        int[] lengths = readItems(bits, 3, header[4]);
        int[] shared = readItems(bits, 3, header[9]);
        int[] refs = readItems(bits, shared[0] + shared[1] + shared[2], header[10]);
        readItems(bits, shared[0] + shared[1] + shared[2], header[11]);
        readItems(bits, 3, header[6]);
        readItems(bits, 3, header[8]);
        // Every bit of the table must be consumed.
        assertEquals(0, bits.bitsRemaining());
        // The first page's count and length cover its page object and the objects after it up to /E.
        int start = text.indexOf("\n" + linearized.group(2) + " 0 obj") + 1;
        // Header field 1 is the first page object's position with the hint stream left out, so
        // adding the hint stream length from /H gives the real offset.
        assertEquals(start, header[1] + Integer.parseInt(linearized.group(1)));
        int end = start;
        // The first page holds header[0] + objects[0] objects numbered from /O. Each must start
        // right after the previous endobj CR LF, and the last must end at /E.
        for (int n = Integer.parseInt(linearized.group(2)), last = n + header[0] + objects[0]; n < last; n++) {
            assertEquals(end, text.indexOf("\n" + n + " 0 obj") + 1);
            end = text.indexOf("endobj\r\n", end) + 8;
        }
        assertEquals(Integer.parseInt(linearized.group(3)), end);
        // The page length is the least length plus the first page's delta.
        assertEquals(end - start, header[3] + lengths[0]);
        // Page 2 uses page 1's font: the shared object hint table lists the first page's objects
        // first, and page 2 refers to one of them.
        int firstPageShared = new BitReader(ByteSpan.of(file, hints.end() + Integer.parseInt(hints.group(1)) + 8, 4)).readBits(32);
        assertEquals(header[0] + objects[0], firstPageShared);
        // shared[1] == 1 means page 2 has one shared reference. Its identifier sits after page 1's
        // shared[0] identifiers and must index one of the first page's objects.
        assertTrue(shared[1] == 1 && refs[shared[0]] < firstPageShared);
    }

    /** Reads {@code count} items of {@code width} bits, then moves on to the next byte. */
    private static int[] readItems(BitReader bits, int count, int width) {
        int[] items = new int[count];
        // A zero width reads nothing and leaves the items at 0. Aligning afterwards keeps each
        // group starting on a byte boundary.
        for (int i = 0; i < count && width > 0; i++) {
            items[i] = bits.readBits(width);
        }
        bits.alignToByte();
        return items;
    }

    /**
     * -20 is 0xFFFFFFEC: bit 3 (value 4) is set, bit 5 (value 16) is clear, and the upper bits are
     * all set.
     */
    private static final int PERMISSIONS = -20; // print allowed, copy (bit 5) denied

    /** One page whose Flate content and Info title are encrypted as the writer encrypts them. */
    private static byte[] encrypted(EncryptionGenerator.CipherMethod cipher) {
        // The same 16 bytes key the encryption and appear twice in /ID, from which the reader
        // derives the key again.
        byte[] id = latin1("0123456789abcdef");
        EncryptionGenerator encryption = new EncryptionGenerator(latin1("user"), latin1("owner"), cipher, PERMISSIONS,
            PdfKey.of(id));
        CryptParams key = encryption.getKey();
        ByteStreamWriter dictionary = new ByteStreamWriter();
        encryption.getEncryptDict().writeTo(dictionary);
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R >>");
        // Content is deflated first and then encrypted with the key for object 4, generation 0, so
        // a reader must decrypt before inflating.
        pdf.stream("/Filter /FlateDecode", key.encryptBytes(4, 0, deflate(latin1(CONTENT))));
        // The title is encrypted for object 5 and written as a hex string, so every cipher byte
        // survives in the literal.
        pdf.add("<< /Title <" + HexFormat.of().formatHex(key.encryptBytes(5, 0, latin1("Secret"))) + "> >>");
        // The encryption dictionary becomes object 6, referenced by /Encrypt in the trailer.
        pdf.add(new String(dictionary.toByteArray(), StandardCharsets.ISO_8859_1));
        String hexId = HexFormat.of().formatHex(id);
        return pdf.build("/Root 1 0 R /Info 5 0 R /Encrypt 6 0 R /ID [<" + hexId + "> <" + hexId + ">]");
    }

    @ParameterizedTest
    @EnumSource(EncryptionGenerator.CipherMethod.class)
    void opensEncryptedFilesWithTheUserOrOwnerPassword(EncryptionGenerator.CipherMethod cipher) {
        byte[] file = encrypted(cipher);
        try (PdfDocument document = PdfDocument.load(file, "user")) {
            assertTrue(document.encrypted());
            // Relies on PdfEncryption having a constant with the same name as each cipher method.
            assertEquals(PdfEncryption.valueOf(cipher.name()), document.encryption().orElseThrow());
            assertFalse(document.openedWithOwnerPassword());
            assertTrue(document.permissions().print());
            assertFalse(document.permissions().copyContent());
            assertEquals("Secret", document.title());
            // object(4) gives the stream decrypted and inflated back to the original content.
            assertEquals(CONTENT, new String(document.object(4).orElseThrow().streamData(), StandardCharsets.ISO_8859_1));

            // A save keeps the encryption.
            byte[] saved = document.save();
            // Without the password the saved copy is refused.
            assertThrows(PdfPasswordException.class, () -> PdfDocument.load(saved));
            try (PdfDocument reopened = PdfDocument.load(saved, "user")) {
                assertEquals("Secret", reopened.title());
                assertTrue(reopened.page(0).extractText().contains("Hello"));
            }
        }
        try (PdfDocument document = PdfDocument.load(file, "owner")) {
            assertTrue(document.openedWithOwnerPassword());
            // The owner password lifts the restrictions in permissions(), while userPermissions()
            // still reports the flags written into the file.
            assertTrue(document.permissions().copyContent());
            assertFalse(document.userPermissions().copyContent());
            assertEquals("Secret", document.title());
        }
        assertThrows(PdfPasswordException.class, () -> PdfDocument.load(file, "guess"));
    }
}
