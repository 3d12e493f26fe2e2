package com.daldevo.it.pdf;

/**
 * An FDF file: objects like a PDF's, a trailer whose /Root is the FDF catalog, and the catalog's
 * /FDF dictionary holding /Fields (and /F, the file the data belongs to).
 */
public final class FdfData {
    private static final PdfKey ROOT_KEY = PdfKey.of("Root");
    private static final PdfKey FDF_KEY = PdfKey.of("FDF");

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
     * Reads FDF bytes with the PDF loader, which finds every {@code N G obj} by a scan when there
     * is no cross-reference data; the trailer gives /Root. Returns null when there is no readable
     * /Root dictionary.
     */
    public static FdfData parse(byte[] bytes) {
        PdfFileParser file = new PdfFileParser();
        // The loader's verdict is not used: a direct /Root, which it refuses as a catalog, still
        // counts here.
        file.open(ReadOnlySpanStream.of(bytes), PdfKey.EMPTY);
        PdfDictionary trailer = file.getTrailer();
        PdfDictionary root = trailer != null ? trailer.getDictionary(ROOT_KEY) : null;
        return root != null ? new FdfData(file.getObjectStore(), root) : null;
    }

    /**
     * Writes the FDF: a header, the catalog as object 1, every other numbered object, and a
     * trailer pointing at the catalog.
     */
    public byte[] toBytes() {
        ByteStreamWriter out = new ByteStreamWriter();
        out.write(PdfName.ofAscii("%FDF-1.2\r\n"));
        int rootNumber = root.getObjectNumber() != 0 ? root.getObjectNumber() : objects.addNew(root);
        for (int id = 1; id <= objects.getMaxId(); id++) {
            PdfObject obj = objects.getOrLoad(id);
            if (obj != null) {
                PdfWriter.writeObject(out, id, obj, null);
            }
        }
        out.write(PdfName.ofAscii("trailer\r\n<</Root "));
        out.write(rootNumber);
        out.write(PdfName.ofAscii(" 0 R>>\r\n%%EOF\r\n"));
        return out.toByteArray();
    }
}
