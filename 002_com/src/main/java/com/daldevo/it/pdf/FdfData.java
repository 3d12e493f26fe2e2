package com.daldevo.it.pdf;

import java.util.HashMap;
import java.util.Map;

/**
 * An FDF file: objects like a PDF's, a trailer whose /Root is the FDF catalog, and the catalog's
 * /FDF dictionary holding /Fields (and /F, the file the data belongs to).
 */
public final class FdfData {
    private static final PdfKey ROOT_KEY = PdfKey.of("Root");
    private static final PdfKey FDF_KEY = PdfKey.of("FDF");
    private static final PdfKey OBJ = PdfKey.of("obj");
    private static final PdfKey TRAILER = PdfKey.of("trailer");
    private static final PdfKey OPEN_PAREN = PdfKey.of("(");
    private static final PdfKey OPEN_ANGLE = PdfKey.of("<");

    private final ObjectTable objects;
    private final PdfDictionary root;

    private FdfData(ObjectTable objects, PdfDictionary root) {
        this.objects = objects;
        this.root = root;
    }

    /** A new FDF with an empty /FDF dictionary. */
    public static FdfData create() {
        ObjectTable objects = new ObjectTable();
        PdfDictionary root = new PdfDictionary();
        root.put(FDF_KEY, new PdfDictionary());
        objects.addNew(root);
        return new FdfData(objects, root);
    }

    /** The /FDF dictionary of the catalog, or null. */
    public PdfDictionary getDict() {
        return root.getDictionary(FDF_KEY);
    }

    /**
     * Reads FDF bytes: every {@code N G obj} is located by a scan, the last trailer gives
     * /Root. Returns null when there is no readable /Root dictionary.
     */
    public static FdfData parse(byte[] bytes) {
        ObjectStreamReader parser = new ObjectStreamReader(ReadOnlySpanStream.of(bytes));
        Map<Integer, Long> offsets = new HashMap<>();
        ObjectTable objects = new ObjectTable() {
            @Override
            protected PdfObject loadFromSource(int id) {
                Long offset = offsets.get(id);
                if (offset == null) {
                    return null;
                }
                parser.seek(offset);
                return parser.parseIndirect(this, ObjectStreamReader.ParseMode.LOOSE);
            }
        };
        PdfDictionary trailer = null;
        long[] numbers = new long[2];
        long[] positions = new long[2];
        int count = 0;
        while (true) {
            ObjectStreamReader.Token token = parser.nextToken();
            PdfKey text = token.text();
            if (text.isEmpty()) {
                break;
            }
            if (token.numeric()) {
                // The last two numbers are kept: "N G obj" has N in slot 0.
                if (count == 2) {
                    numbers[0] = numbers[1];
                    positions[0] = positions[1];
                    count = 1;
                }
                numbers[count] = NumberParser.parseInt(text.view());
                positions[count] = parser.getPosition() - text.length();
                count++;
                continue;
            }
            if (text.equals(OBJ) && count == 2) {
                offsets.put((int) numbers[0], positions[0]);
            } else if (text.equals(TRAILER)) {
                PdfObject dict = parser.parseObject(objects);
                if (dict != null && dict.asDictionary() != null) {
                    trailer = dict.asDictionary();
                }
            } else if (text.equals(OPEN_PAREN)) {
                parser.readLiteralString();
            } else if (text.equals(OPEN_ANGLE)) {
                parser.readHexString();
            }
            count = 0;
        }
        for (int id : offsets.keySet()) {
            objects.setMaxId(Math.max(objects.getMaxId(), id));
        }
        PdfDictionary root = trailer != null ? trailer.getDictionary(ROOT_KEY) : null;
        return root != null ? new FdfData(objects, root) : null;
    }

    /**
     * Writes the FDF: a header, the catalog as object 1, every other numbered object, and a
     * trailer pointing at the catalog.
     */
    public byte[] toBytes() {
        ByteStreamWriter out = new ByteStreamWriter();
        out.matches(PdfName.ofAscii("%FDF-1.2\r\n"));
        int rootNumber = root.getObjectNumber() != 0 ? root.getObjectNumber() : objects.addNew(root);
        for (int id = 1; id <= objects.getMaxId(); id++) {
            PdfObject obj = objects.getOrLoad(id);
            if (obj != null) {
                PdfWriter.writeObject(out, id, obj, null);
            }
        }
        out.matches(PdfName.ofAscii("trailer\r\n<</Root "));
        out.matches(rootNumber);
        out.matches(PdfName.ofAscii(" 0 R>>\r\n%%EOF\r\n"));
        return out.toByteArray();
    }
}
