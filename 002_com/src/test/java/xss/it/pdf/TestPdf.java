package xss.it.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes small PDF files for the tests: numbered objects given as PDF source text, a
 * cross-reference table with their offsets, and a trailer.
 */
final class TestPdf {
    private final List<byte[]> objects = new ArrayList<>();

    /** Adds an object and returns its number. */
    int add(String body) {
        objects.add(body.getBytes(StandardCharsets.ISO_8859_1));
        return objects.size();
    }

    /** Reserves a number for an object given later with {@link #set}. */
    int reserve() {
        objects.add(null);
        return objects.size();
    }

    void set(int number, String body) {
        objects.set(number - 1, body.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A stream object with its /Length; {@code dict} holds the other entries. */
    int stream(String dict, String data) {
        return stream(dict, data.getBytes(StandardCharsets.ISO_8859_1));
    }

    int stream(String dict, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("<< " + dict + " /Length " + data.length + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(data);
        out.writeBytes("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
        objects.add(out.toByteArray());
        return objects.size();
    }

    /** The file, with {@code trailer} holding the trailer entries besides /Size. */
    byte[] build(String trailer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("%PDF-1.7\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1));
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.size();
            out.writeBytes(((i + 1) + " 0 obj\n").getBytes(StandardCharsets.ISO_8859_1));
            out.writeBytes(objects.get(i));
            out.writeBytes("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        long xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(' ').append(trailer)
            .append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(table.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /**
     * A document of pages with the given sizes (width, height pairs) and extra catalog entries;
     * each page shows its number with Helvetica. The page objects are 3, 4, ... in order.
     */
    static byte[] pages(String catalogEntries, float... sizes) {
        TestPdf pdf = new TestPdf();
        int catalog = pdf.reserve();
        int tree = pdf.reserve();
        StringBuilder kids = new StringBuilder();
        int count = sizes.length / 2;
        int[] pages = new int[count];
        for (int i = 0; i < count; i++) {
            pages[i] = pdf.reserve();
            kids.append(pages[i]).append(" 0 R ");
        }
        int font = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < count; i++) {
            int content = pdf.stream("", "BT /F1 12 Tf 20 20 Td (Page " + (i + 1) + ") Tj ET");
            pdf.set(pages[i], "<< /Type /Page /Parent " + tree + " 0 R /MediaBox [0 0 " + sizes[2 * i] + " "
                + sizes[2 * i + 1] + "] /Resources << /Font << /F1 " + font + " 0 R >> >> /Contents " + content + " 0 R >>");
        }
        pdf.set(tree, "<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>");
        pdf.set(catalog, "<< /Type /Catalog /Pages " + tree + " 0 R " + catalogEntries + " >>");
        return pdf.build("/Root " + catalog + " 0 R");
    }
}
