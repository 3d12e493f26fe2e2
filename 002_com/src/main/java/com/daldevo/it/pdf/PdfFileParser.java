/*
 * Opens a PDF from a byte source and gives lazy access to its objects. It reads the header
 * version, finds the startxref offset and follows the chain of xref tables and xref streams into
 * one XrefTable. If that chain cannot be used, it scans the whole file to rebuild the table and
 * can build a catalog when none is found. Once an xref is in place it sets up decryption and
 * checks that the catalog loads. Objects come through the inner CachedObjectStore, which calls
 * loadObject; that seeks to an xref offset or unpacks an entry from a cached object stream, then
 * decrypts. The rebuild and load paths share and change xrefTable, trailer and objectStreams, so
 * call open before any getter.
 */
package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PdfFileParser {
    /**
     * Keys are built from US-ASCII bytes so they compare byte for byte with tokens and names read
     * from the file.
     */
    private static PdfKey encodeKey(String key) {
        return PdfKey.of(key.getBytes(StandardCharsets.US_ASCII));
    }

    /** Largest object number accepted from xref data. */
    private static final int MAX_OBJECT_NUMBER = 25165824;

    /**
     * Fixed keys matched against keywords, dictionary names and token text while parsing.
     */
    private static final PdfKey XREF_KEY = encodeKey("xref");
    private static final PdfKey TRAILER_KEY = encodeKey("trailer");
    private static final PdfKey ROOT_KEY = encodeKey("Root");
    private static final PdfKey CATALOG_KEY = encodeKey("Catalog");
    private static final PdfKey PAGES_KEY = encodeKey("Pages");
    private static final PdfKey PAGE_KEY = encodeKey("Page");
    private static final PdfKey KIDS_KEY = encodeKey("Kids");
    private static final PdfKey COUNT_KEY = encodeKey("Count");
    private static final PdfKey PARENT_KEY = encodeKey("Parent");
    private static final PdfKey INFO_KEY = encodeKey("Info");
    private static final PdfKey METADATA_KEY = encodeKey("Metadata");
    private static final PdfKey PREV_KEY = encodeKey("Prev");
    private static final PdfKey W_KEY = encodeKey("W");
    private static final PdfKey INDEX_KEY = encodeKey("Index");
    private static final PdfKey SIZE_KEY = encodeKey("Size");
    private static final PdfKey XREF_STM_KEY = encodeKey("XRefStm");
    private static final PdfKey ENCRYPT_KEY = encodeKey("Encrypt");
    private static final PdfKey ID_KEY = encodeKey("ID");
    private static final PdfKey OBJ_KEY = encodeKey("obj");
    private static final PdfKey OPEN_PAREN_KEY = encodeKey("(");
    private static final PdfKey OPEN_ANGLE_KEY = encodeKey("<");
    private static final PdfKey TYPE_KEY = encodeKey("Type");
    private static final PdfKey XREF_TYPE = encodeKey("XRef");

    /**
     * Object cache that uses this parser as its backing source: a cache miss goes through
     * loadObject, and removing an object frees its xref slot.
     */
    final class CachedObjectStore extends ObjectTable {
        @Override
        protected PdfObject loadFromSource(int objectNumber) {
            return PdfFileParser.this.loadObject(objectNumber);
        }

        @Override
        protected void onRemoved(int objectNumber) {
            // A removed object is marked free with generation 0 and its cached object stream is
            // dropped, so a later lookup of that number does not reach stale data.
            xrefTable.addFree(objectNumber, 0);
            objectStreams.remove(objectNumber);
        }
    }

    /**
     * Holds every object loaded or added; new objects from repairCatalog get their numbers here.
     */
    private final CachedObjectStore objectStore = new CachedObjectStore();

    public ObjectTable getObjectStore() {
        return objectStore;
    }

    /** Tokenizer over the document bytes. */
    private ObjectStreamReader parser;
    /**
     * Accumulated trailer dictionary; it is null until an xref chain or rebuild supplies one.
     */
    private PdfDictionary trailer;
    /** Indexed by object number. */
    XrefTable xrefTable = new XrefTable();
    /**
     * Caches each parsed ObjectStream by its stream object number. A key with a null value means
     * loading was tried and failed or is still running, and loadCompressedObject does not retry
     * it.
     */
    final Map<Integer, ObjectStream> objectStreams = new HashMap<>();
    /**
     * Stored as 10 plus the minor digit, so "%PDF-1.7" gives 17; it stays 0 when no header is
     * found.
     */
    private int version;
    /**
     * Offset taken from the startxref keyword; it is set back to 0 when the chain fails and the
     * xref is rebuilt.
     */
    private long startXref;
    /** True when the document was opened using a rebuilt xref. */
    private boolean rebuilt;

    /**
     * Non-null only after a security handler authenticates; loadObject decrypts objects only while
     * it is set.
     */
    private CryptParams decryptor;
    private StandardSecurityHandler securityHandler;
    /**
     * Object number of the Encrypt dictionary, which loadObject never decrypts.
     */
    private int encryptDictNum;

    /**
     * Number of a metadata stream left unencrypted; it is 0 unless loadMetadataFlag finds one.
     */
    private int metadataNum;
    private boolean metadataEncrypted = true;

    /**
     * Given to the standard handler by setupEncryption.
     */
    private PdfKey password = PdfKey.EMPTY;
    /**
     * Given to the Adobe.PubSec handler by setupEncryption.
     */
    private Credential credential;

    public PdfDictionary getTrailer() { return trailer; }
    /**
     * Reports the size of the merged xref table.
     */
    public int getObjectCount() { return xrefTable.size(); }
    public int getVersion() { return version; }
    public long getStartXref() { return startXref; }

    /** Returns generation number of {@code objectNumber} (always 0 for compressed objects). */
    public int getGeneration(int objectNumber) {
        // Free entries and numbers not in the table also give 0, because only NORMAL entries carry
        // a stored generation.
        XrefTable.XrefEntry entry = xrefTable.getEntry(objectNumber);
        return entry != null && entry.getType() == XrefTable.EntryType.NORMAL ? entry.getGeneration() : 0;
    }

    public boolean isRebuilt() { return rebuilt; }

    public enum LoadStatus { SUCCESS, FILE_ERROR, FORMAT_ERROR, PASSWORD_ERROR, HANDLER_ERROR }

    /**
     * Holds the result of the most recent open call; open sets it to FORMAT_ERROR first, so any
     * early false return without another assignment reports a format error.
     */
    private LoadStatus status = LoadStatus.SUCCESS;

    public LoadStatus getStatus() {
        return status;
    }

    /**
     * Opens with no credential, so only the standard password handler can authenticate.
     */
    public boolean open(SpanFilter source, PdfKey userPassword) {
        return open(source, userPassword, null);
    }

    /**
     * Returns true only once an xref, the encryption setup and a loadable catalog are all in
     * place; otherwise getStatus tells why it failed. The password and credential are stored
     * before parsing because setupEncryption reads them.
     */
    public boolean open(SpanFilter source, PdfKey userPassword, Credential credential) {
        this.password = userPassword;
        this.credential = credential;
        status = LoadStatus.FORMAT_ERROR;
        parser = new ObjectStreamReader(source);
        readHeader();
        boolean rebuiltXref = false;
        long startxref = findStartXref();
        // Offsets below 9, or at or past the end of the data, are treated as unusable and go
        // straight to a full rebuild.
        if (startxref < 9 || startxref >= parser.length()) {
            if (!rebuildXref()) return false;
            rebuiltXref = true;
        } else {
            startXref = startxref;
            if (!readXrefChain(startxref)) {
                if (!rebuildXref()) return false;
                rebuiltXref = true;
                // The rebuilt table does not come from startxref, so the recorded offset is
                // cleared.
                startXref = 0;
            }
        }
        rebuilt = rebuiltXref;
        status = setupEncryption();
        if (status != LoadStatus.SUCCESS) {
            return false;
        }
        // An xref that parses but gives no catalog gets one full rebuild; if the xref was already
        // rebuilt there is nothing left to try.
        if (getCatalog() == null) {
            if (rebuiltXref) {
                status = LoadStatus.FORMAT_ERROR;
                return false;
            }
            // Retry with fully rebuilt xref; must clear encryption state
            // so setupEncryption() re-parses Encrypt dict with new xref.
            resetEncryption();
            if (!rebuildXref()) {
                status = LoadStatus.FORMAT_ERROR;
                return false;
            }
            rebuilt = true;
            status = setupEncryption();
            if (status != LoadStatus.SUCCESS) {
                return false;
            }
            if (getCatalog() == null) {
                status = LoadStatus.FORMAT_ERROR;
                return false;
            }
        }
        // Stream data is deferred only when no decryption is active and the source reports that it
        // is exhausted.
        parser.setDeferStreamData(decryptor == null && source.isExhausted());
        loadMetadataFlag();
        // Raises the store's maximum id to at least the xref size, so objects added later get
        // numbers above those in the file.
        objectStore.setMaxId(Math.max(objectStore.getMaxId(), xrefTable.size()));
        status = LoadStatus.SUCCESS;
        return true;
    }

    /**
     * Walks the sections from newest to oldest through Prev links and merges each one into
     * xrefTable. The seenStarts set ends the loop when a Prev offset repeats, so a cycle such as A
     * to B to A stops after B.
     */
    private boolean readXrefChain(long startxref) {
        long xref = startxref;
        Set<Long> seenStarts = new HashSet<>();
        while (xref > 0 && seenStarts.add(xref)) {
            XrefTable newXref;
            parser.seek(xref);
            PdfKey keyword = parser.readKey();
            // A section that starts with the "xref" keyword is a classic table; anything else is
            // parsed as an indirect xref stream object.
            if (keyword.equals(XREF_KEY)) {
                newXref = readXrefTable(xref);
            } else {
                newXref = readXrefStream(xref);
            }
            // A broken first section fails the chain, while a broken older section only ends the
            // walk and keeps what was already merged.
            if (newXref == null || newXref.getTrailer() == null) {
                if (xrefTable.getTrailer() == null) {
                    return false;
                }
                break;
            }
            PdfObject xrefStm = newXref.getTrailer().getValue(XREF_STM_KEY);
            // A hybrid file also names an xref stream through XRefStm; that stream is read and
            // merged with the classic table before following Prev.
            if (xrefStm != null && xrefStm.isNumber()) {
                XrefTable stmXref = readXrefStream(xrefStm.getInt());
                if (stmXref != null) {
                    newXref = XrefTable.merge(stmXref, newXref);
                    // A hybrid file's table lists the objects of object streams as free; the
                    // XRefStm places them.
                    for (Map.Entry<Integer, XrefTable.XrefEntry> e : stmXref.getEntries().entrySet()) {
                        if (e.getValue().getType() == XrefTable.EntryType.COMPRESSED
                                && newXref.getEntry(e.getKey()).getType() == XrefTable.EntryType.FREE) {
                            newXref.addCompressed(e.getKey(), e.getValue().getStreamNumber(), e.getValue().getIndex());
                        }
                    }
                }
            }
            PdfObject prevObj = newXref.getTrailer().getValue(PREV_KEY);
            // A missing Prev gives 0, which ends the loop condition.
            long prev = prevObj != null ? prevObj.getInt() : 0;
            xrefTable = XrefTable.merge(newXref, xrefTable);
            xref = prev;
        }
        // The trailer comes from the merged table, so it is the combination of every section read.
        trailer = xrefTable.getTrailer();
        return trailer != null;
    }

    /**
     * An Encrypt entry that cannot be read, or that names an unknown handler, is treated as
     * unencrypted and returns SUCCESS. Only a failed authentication returns PASSWORD_ERROR.
     * Adobe.PubSec is given the credential and the standard handler the password.
     */
    private LoadStatus setupEncryption() {
        PdfObject encryptObj = trailer.getValue(ENCRYPT_KEY);
        if (encryptObj == null) {
            return LoadStatus.SUCCESS;
        }
        PdfDictionary encryptDict;
        if (encryptObj.isReference()) {
            encryptDictNum = encryptObj.asReference().getTargetNumber();
            // The Encrypt dictionary is loaded before decryptor is set, so it is read as stored.
            PdfObject obj = objectStore.getOrLoad(encryptDictNum);
            encryptDict = obj != null ? obj.getDictionary() : null;
        } else {
            encryptDict = encryptObj.getDictionary();
        }
        if (encryptDict == null) {
            return LoadStatus.SUCCESS; // treat as unencrypted if dict can't be read
        }
        // A new handler is used for each attempt and is kept only after it authenticates, so a
        // failed attempt leaves decryptor and securityHandler unchanged.
        StandardSecurityHandler handler = new StandardSecurityHandler();
        if (StandardSecurityHandler.isAdobePubSec(encryptDict)) {
            if (!handler.authenticate(encryptDict, trailer.getArray(ID_KEY), credential)) {
                return LoadStatus.PASSWORD_ERROR;
            }
        } else if (StandardSecurityHandler.isStandardHandler(encryptDict)) {
            if (!handler.authenticate(encryptDict, trailer.getArray(ID_KEY), password)) {
                return LoadStatus.PASSWORD_ERROR;
            }
        } else {
            return LoadStatus.SUCCESS;
        }
        decryptor = handler.getCryptParams();
        metadataEncrypted = handler.isEncryptMetadata();
        securityHandler = handler;
        return LoadStatus.SUCCESS;
    }

    /** Returns the security handler's permissions, or -1 if the document is not encrypted. */
    public int getPermissions(boolean owner) {
        return securityHandler != null ? securityHandler.getPermissions(owner) : -1;
    }

    public CryptParams getDecryptor() { return decryptor; }
    public StandardSecurityHandler getSecurityHandler() { return securityHandler; }
    public int getEncryptDictNum() { return encryptDictNum; }
    public int getMetadataNum() { return metadataNum; }

    /**
     * Clears everything setupEncryption and loadMetadataFlag may have set, so a second setup after
     * a rebuild starts from the same state as a fresh open.
     */
    private void resetEncryption() {
        decryptor = null;
        securityHandler = null;
        encryptDictNum = 0;
        metadataNum = 0;
        metadataEncrypted = true;
    }

    /**
     * Only when decryption is active and the handler reports that metadata is not encrypted does
     * it record the catalog's Metadata reference, so loadObject skips decrypting that stream.
     */
    private void loadMetadataFlag() {
        if (decryptor == null || metadataEncrypted) {
            return;
        }
        PdfDictionary catalog = getCatalog();
        if (catalog == null) {
            return;
        }
        PdfObject metadata = catalog.getValue(METADATA_KEY);
        if (metadata != null && metadata.isReference()) {
            metadataNum = metadata.asReference().getTargetNumber();
        }
    }

    /**
     * Scans every token from offset 0 and records each "N G obj" it meets with N's offset. Literal
     * and hex strings are read whole so keywords inside them do not match. Trailer dictionaries
     * and xref-stream dictionaries are merged into one trailer. Returns false when no object is
     * found, and calls repairCatalog when the trailer has no Root.
     */
    boolean rebuildXref() {
        XrefTable xref = new XrefTable();
        PdfDictionary trailerDict = null;
        parser.setBufferSize(4096);
        parser.seek(0);
        List<long[]> objNumOffsets = new ArrayList<>();
        while (true) {
            ObjectStreamReader.Token t = parser.nextToken();
            PdfKey word = t.text();
            // An empty token marks the end of the data.
            if (word.length() == 0) {
                break;
            }
            if (t.numeric()) {
                // The offset of the number token is its end position minus its length, so for "12
                // 0 obj" it points at the "1".
                long objPos = parser.position() - word.length();
                long objNum = toObjectNumber(word) & 0xFFFFFFFFL;
                objNumOffsets.add(new long[] {objNum, objPos});
                // Only the two most recent numbers are kept, as the object number and generation
                // before a possible "obj".
                if (objNumOffsets.size() > 2) {
                    objNumOffsets.remove(0);
                }
                continue;
            }
            if (word.equals(OPEN_PAREN_KEY)) {
                parser.readLiteralString();
            } else if (word.equals(OPEN_ANGLE_KEY)) {
                parser.readHexString();
            } else if (word.equals(TRAILER_KEY)) {
                PdfObject trailerObj = parser.parseObject(objectStore);
                if (trailerObj != null) {
                    PdfDictionary dict = trailerObj.isStream() ? trailerObj.asStream().getDictionary() : trailerObj.asDictionary();
                    if (dict != null) {
                        trailerDict = mergeTrailer(trailerDict, dict);
                    }
                }
            } else if (word.equals(OBJ_KEY) && objNumOffsets.size() == 2) {
                long objPos = objNumOffsets.get(0)[1];
                int objNum = (int) objNumOffsets.get(0)[0];
                int gen = (int) objNumOffsets.get(1)[0];
                // Parses the object again from its start so the whole body, including any stream,
                // is consumed and checked.
                parser.seek(objPos);
                PdfObject streamObj = parser.parseIndirect(objectStore, ObjectStreamReader.ParseMode.STRICT);
                PdfStream stream = streamObj != null && streamObj.isStream() ? streamObj.asStream() : null;
                if (stream != null && XREF_TYPE.equals(stream.getDictionary().getNameObject(TYPE_KEY))) {
                    // Xref stream is itself the trailer.
                    trailerDict = mergeTrailer(trailerDict, stream.getDictionary().copy().asDictionary());
                }
                if (Integer.compareUnsigned(objNum, MAX_OBJECT_NUMBER) <= 0) {
                    // Object numbers above the supported maximum are skipped.
                    ObjectStream objStream = stream != null ? ObjectStream.open(stream) : null;
                    // Generations are masked to 16 bits, so a value such as 65537 is stored as 1.
                    xref.addEntry(objNum, gen & 0xFFFF, objStream != null, objPos);
                    if (objStream != null) {
                        // Every object packed inside an object stream gets a compressed entry that
                        // points at the stream number and its index within the stream.
                        for (int i = 0; i < objStream.size(); i++) {
                            int itemNum = objStream.getObjectNumber(i);
                            if (Integer.compareUnsigned(itemNum, MAX_OBJECT_NUMBER) <= 0) {
                                xref.addCompressed(itemNum, objNum, i);
                            }
                        }
                    }
                }
            }
            // Clears the pair after any non-numeric token so that numbers separated by other
            // tokens never pair with a later "obj".
            objNumOffsets.clear();
        }
        // The merged trailer is attached with stream number 0, because it does not belong to a
        // single xref stream.
        xref.setTrailer(trailerDict, 0);
        xrefTable = XrefTable.merge(xrefTable, xref);
        trailer = xrefTable.getTrailer();
        if (xrefTable.getEntries().isEmpty()) {
            return false;
        }
        if (trailer != null && trailer.getValue(ROOT_KEY) != null) {
            return true;
        }
        return repairCatalog();
    }

    /**
     * Visits objects in ascending number. The first Catalog becomes the root. Failing that, the
     * first Pages node without a Parent is wrapped in a new catalog. Failing that, every Page
     * found is put under a new Pages node, whose catalog is then added. Returns false when none of
     * these exist.
     */
    private boolean repairCatalog() {
        List<Integer> refs = new ArrayList<>(xrefTable.getEntries().keySet());
        Collections.sort(refs);
        int newRoot = 0;
        int pages = 0;
        List<Integer> pageList = new ArrayList<>();
        for (int num : refs) {
            PdfDictionary dict = getObjectDict(num);
            if (dict == null) {
                continue;
            }
            PdfKey type = dict.getNameObject(TYPE_KEY);
            if (CATALOG_KEY.equals(type)) {
                newRoot = num;
                break;
            }
            // Only the first parentless Pages node is kept; the loop still goes on in case a
            // Catalog appears later.
            if (PAGES_KEY.equals(type) && dict.getValue(PARENT_KEY) == null && pages == 0) {
                pages = num;
            } else if (PAGE_KEY.equals(type)) {
                pageList.add(num);
            }
        }
        if (newRoot != 0) {
            return setRoot(newRoot);
        }
        if (pages != 0) {
            PdfDictionary cat = new PdfDictionary();
            cat.put(TYPE_KEY, new PdfName(CATALOG_KEY));
            cat.put(PAGES_KEY, new PdfReference(objectStore, pages));
            return setRoot(objectStore.addNew(cat));
        }
        if (pageList.isEmpty()) {
            return false;
        }
        PdfDictionary newPages = new PdfDictionary();
        newPages.put(TYPE_KEY, new PdfName(PAGES_KEY));
        int newPagesNum = objectStore.addNew(newPages);
        PdfArray kids = new PdfArray();
        for (int pageNum : pageList) {
            kids.add(new PdfReference(objectStore, pageNum));
            PdfDictionary page = getObjectDict(pageNum);
            if (page != null) {
                // Each collected page is pointed at the new Pages node so the tree can be walked
                // in both directions.
                page.put(PARENT_KEY, new PdfReference(objectStore, newPagesNum));
            }
        }
        newPages.put(KIDS_KEY, kids);
        // Count is the number of pages collected, for example 3 when three Page objects were
        // found.
        newPages.put(COUNT_KEY, new PdfNumber(pageList.size()));
        PdfDictionary cat = new PdfDictionary();
        cat.put(TYPE_KEY, new PdfName(CATALOG_KEY));
        cat.put(PAGES_KEY, new PdfReference(objectStore, newPagesNum));
        return setRoot(objectStore.addNew(cat));
    }

    /**
     * Load errors become null, so a damaged object does not stop the repair scan. For a stream it
     * returns the stream's dictionary.
     */
    private PdfDictionary getObjectDict(int objectNumber) {
        PdfObject obj;
        try {
            obj = objectStore.getOrLoad(objectNumber);
        } catch (RuntimeException e) {
            return null;
        }
        if (obj == null) {
            return null;
        }
        PdfStream stream = obj.asStream();
        return stream != null ? stream.getDictionary() : obj.asDictionary();
    }

    /**
     * Numbers of 0 or below are rejected. The existing trailer is reused when there is one, so its
     * other entries are kept.
     */
    private boolean setRoot(int objectNumber) {
        if (objectNumber <= 0) {
            return false;
        }
        PdfDictionary dict = trailer != null ? trailer : new PdfDictionary();
        dict.put(ROOT_KEY, new PdfReference(objectStore, objectNumber));
        xrefTable.setTrailer(dict, 0);
        trailer = xrefTable.getTrailer();
        return trailer != null;
    }

    /**
     * Merges newDictionary into dictionary and returns it; if either is null the other is
     * returned. XRefStm and Prev are first moved from the accumulated dictionary into the new one,
     * so they keep their earlier values. For example, {Root 1, Prev 100} merged with {Root 5, Prev
     * 200} gives {Root 5, Prev 100}. Entries are moved out of newDictionary, not copied.
     */
    private PdfDictionary mergeTrailer(PdfDictionary dictionary, PdfDictionary newDictionary) {
        if (newDictionary == null) {
            return dictionary;
        }
        if (dictionary == null) {
            return newDictionary;
        }
        copyEntry(dictionary, newDictionary, XREF_STM_KEY);
        copyEntry(dictionary, newDictionary, PREV_KEY);
        for (PdfKey key : newDictionary.keys()) {
            PdfObject value = newDictionary.remove(key);
            if (value != null) {
                dictionary.put(key, value);
            }
        }
        return dictionary;
    }

    /**
     * Moves the entry: it is removed from source and, if it was present, put into target,
     * replacing any value already there.
     */
    private static void copyEntry(PdfDictionary source, PdfDictionary target, PdfKey key) {
        PdfObject existing = source.remove(key);
        if (existing != null) {
            target.put(key, existing);
        }
    }

    /**
     * Returns 0 when there is no trailer or when Root is not an indirect reference.
     */
    public int getRootObjectNum() {
        if (trailer == null) {
            return 0;
        }
        PdfObject ref = trailer.getValue(ROOT_KEY);
        return ref != null && ref.isReference() ? ref.asReference().getTargetNumber() : 0;
    }

    /**
     * Loads the dictionary the trailer's Root points to; it is null when Root is missing or the
     * object cannot be loaded as a dictionary.
     */
    public PdfDictionary getCatalog() {
        int cat = getRootObjectNum();
        if (cat == 0) {
            return null;
        }
        PdfObject obj = objectStore.getOrLoad(cat);
        return obj != null ? obj.getDictionary() : null;
    }

    /**
     * Info may be given inline or as a reference; a reference is loaded through the object store.
     */
    public PdfDictionary getInfo() {
        if (trailer == null) {
            return null;
        }
        PdfObject infoObj = trailer.getValue(INFO_KEY);
        if (infoObj == null) {
            return null;
        }
        if (infoObj.isReference()) {
            PdfObject info = objectStore.getOrLoad(infoObj.asReference().getTargetNumber());
            return info != null ? info.getDictionary() : null;
        } else {
            return infoObj.getDictionary();
        }
    }

    /**
     * Looks for "%PDF-1." within the first 32 bytes and reads the single digit after it.
     */
    private void readHeader() {
        byte[] buf = new byte[(int) Math.min(32, parser.length())];
        parser.seek(0);
        parser.readFully(buf);
        byte[] verPrefix = "%PDF-1.".getBytes(StandardCharsets.US_ASCII);
        int idx = indexOf(buf, verPrefix, 0);
        // The index check makes sure a byte follows the prefix before it is read.
        if (idx >= 0 && idx + verPrefix.length < buf.length) {
            int digit = buf[idx + verPrefix.length] & 0xFF;
            if (digit >= '0' && digit <= '9') {
                // Range: '0'..'9' , ie, PDF 1.0 to 1.9
                version = 10 + (digit - '0');
            }
        }
    }

    /**
     * Searches at most the last 4096 bytes for the last standalone "startxref" and reads the
     * decimal number after it. For example, "startxref\n1234" gives 1234. Returns 0 if the read
     * fails, the keyword is missing or no digit follows.
     */
    public long findStartXref() {
        long length = parser.length();
        int chunkSize = (int) Math.min(length, 4096);
        byte[] buf = new byte[chunkSize];
        // When the file is shorter than 4096 bytes, the chunk is the whole file and the seek goes
        // to 0.
        parser.seek(length - chunkSize);
        boolean read = parser.readFully(buf);
        if (!read) {
            return 0;
        }
        byte[] kwBuf = "startxref".getBytes(StandardCharsets.US_ASCII);
        int idx = lastIndexOf(buf, kwBuf);
        if (idx < 0) {
            return 0;
        }
        long acc = 0;
        boolean hasDigit = false;
        idx += kwBuf.length;
        while (idx < chunkSize && isWhitespaceByte(buf[idx])) {
            idx++;
        }
        while (idx < chunkSize && buf[idx] >= '0' && buf[idx] <= '9') {
            acc = acc * 10 + (buf[idx] - '0');
            idx++;
            hasDigit = true;
        }
        if (!hasDigit) {
            return 0;
        }
        return acc;
    }

    private static boolean isWhitespaceByte(byte value) {
        return ActionUtil.isWhitespace(value & 0xFF);
    }

    /**
     * Reads subsections of the form "start count" followed by 20-byte entries until the trailer
     * keyword. Returns null on end of input, on any other keyword, on a trailer that is not a
     * dictionary or on a bad subsection.
     */
    private XrefTable readXrefTable(long xref) {
        parser.seek(xref);
        PdfKey keyword = parser.readKey();
        if (!keyword.equals(XREF_KEY)) {
            return null;
        }
        XrefTable newXref = new XrefTable();
        // A one-element array lets readXrefEntries add up the entry total across all subsections.
        long[] totalEntries = {0};
        while (true) {
            long saved = parser.position();
            ObjectStreamReader.Token t = parser.nextToken();
            if (t.text().length() == 0) {
                return null;
            }
            if (!t.numeric()) {
                // Rewinds so the non-numeric token can be read again as a keyword and compared
                // with "trailer".
                parser.seek(saved);
                PdfKey trailerWord = parser.readKey();
                if (trailerWord.equals(TRAILER_KEY)) {
                    PdfObject trailerObj = parser.parseObject(objectStore);
                    PdfDictionary trailerDict = trailerObj != null ? trailerObj.asDictionary() : null;
                    if (trailerDict == null) {
                        return null;
                    }
                    newXref.setTrailer(trailerDict, 0);
                    return newXref;
                }
                return null;
            }
            int startNum = toObjectNumber(t.text());
            // Start numbers are compared as unsigned, so a value that parsed negative also counts
            // as too large.
            if (Integer.compareUnsigned(startNum, MAX_OBJECT_NUMBER) > 0) {
                return null;
            }
            int count = parser.readInt();
            parser.skipWhitespace();
            if (!readXrefEntries(startNum, count, newXref, totalEntries)) {
                return null;
            }
        }
    }

    /**
     * Loads one object through its xref entry. Returns null for unknown or free numbers, and for
     * an offset that holds a different object number.
     */
    PdfObject loadObject(int objectNumber) {
        XrefTable.XrefEntry entry = xrefTable.getEntry(objectNumber);
        if (entry == null) {
            return null;
        }
        if (entry.getType() == XrefTable.EntryType.NORMAL) {
            // The parser's position is saved and restored so a load started in the middle of
            // another parse does not move that parse.
            long saved = parser.position();
            parser.seek(entry.getOffset());
            PdfObject obj = parser.parseIndirect(objectStore, ObjectStreamReader.ParseMode.LOOSE);
            parser.seek(saved);
            // Reject an entry whose offset holds a different object number.
            if (obj != null && obj.getObjectNumber() != objectNumber) {
                return null;
            }
            // Skip decryption for the encrypt dict itself and the metadata
            // stream when metadata is not encrypted.
            if (obj != null && decryptor != null && objectNumber != encryptDictNum
                    && objectNumber != metadataNum) {
                decryptor.decrypt(obj);
            }
            return obj;
        } else if (entry.getType() == XrefTable.EntryType.COMPRESSED) {
            return loadCompressedObject(objectNumber, entry.getStreamNumber(), entry.getIndex());
        }
        return null;
    }

    /**
     * Opens each object stream once and caches it. The null placeholder stored before loading
     * means a nested request for the same stream sees the key and returns null instead of
     * recursing.
     */
    private PdfObject loadCompressedObject(int objectNumber, int streamNumber, int index) {
        ObjectStream objStream = objectStreams.get(streamNumber);
        if (objStream == null && !objectStreams.containsKey(streamNumber)) {
            objectStreams.put(streamNumber, null);
            PdfObject streamObj = objectStore.getOrLoad(streamNumber);
            if (streamObj != null && streamObj.isStream()) {
                objStream = ObjectStream.open(streamObj.asStream());
            }
            objectStreams.put(streamNumber, objStream);
        }
        return objStream != null ? objStream.loadObject(objectStore, objectNumber, index) : null;
    }

    /**
     * Parses an indirect stream at the offset and turns its decoded rows into entries. W gives the
     * byte width of each field, and Index gives the (first object, count) ranges, which default to
     * [0, Size].
     */
    private XrefTable readXrefStream(long xref) {
        parser.seek(xref);
        PdfObject obj = parser.parseIndirect(objectStore, ObjectStreamReader.ParseMode.LOOSE);
        // Object number 0 is rejected because the trailer built from this stream records the
        // stream's own object number.
        if (obj == null || !obj.isStream() || obj.getObjectNumber() == 0) {
            return null;
        }
        PdfStream stmObj = obj.asStream();
        PdfDictionary dict = stmObj.getDictionary();
        if (dict.getInt(PREV_KEY) < 0) {
            return null;
        }
        int size = dict.getInt(SIZE_KEY);
        // Size may be at most MAX_OBJECT_NUMBER plus 1, since object numbers run from 0.
        if (size < 0 || size > MAX_OBJECT_NUMBER + 1) {
            // Reject a negative or oversized /Size.
            return null;
        }
        PdfArray array = dict.getArray(INDEX_KEY);
        List<int[]> pairs = readIndexRanges(array, size);
        int[] wArray = toIntArray(dict.getArray(W_KEY));
        if (wArray.length < 3) {
            return null;
        }
        // Sums the widths as unsigned 32-bit values; W [1 2 1] gives 4 bytes per row.
        long totalWidth = 0;
        for (int width : wArray) {
            totalWidth += width & 0xFFFFFFFFL;
            if (totalWidth > 0xFFFFFFFFL) {
                return null;
            }
        }
        StreamDecoder decoder = new StreamDecoder(stmObj);
        decoder.decode();
        ByteSpan content = decoder.output();
        XrefTable newXref = new XrefTable();
        long entryCount = 0;
        for (int[] range : pairs) {
            long firstNum = range[0] & 0xFFFFFFFFL;
            long rangeCount = range[1] & 0xFFFFFFFFL;
            // entryCount counts rows already used, so row k of the current section starts at
            // (entryCount + k) * totalWidth bytes.
            long sectionEnd = entryCount + rangeCount;
            if (sectionEnd > 0xFFFFFFFFL) {
                // Skip a section that would overflow the entry index.
                continue;
            }
            long neededSize = sectionEnd * totalWidth;
            // A section whose rows do not fit in the decoded data is skipped and does not advance
            // entryCount, so the next section's rows start where this one would have begun.
            if (neededSize <= 0xFFFFFFFFL && neededSize <= content.length()) {
                for (long i = 0; i < rangeCount; i++) {
                    long num = firstNum + i;
                    if (num > MAX_OBJECT_NUMBER) {
                        // Stop at the first object number above the limit.
                        break;
                    }
                    int offset = (int) ((entryCount + i) * totalWidth);
                    parseXrefEntry(newXref, content, offset, wArray, (int) num);
                }
                entryCount = entryCount + rangeCount & 0xFFFFFFFFL;
            }
        }
        newXref.setTrailer(dict, obj.getObjectNumber());
        return newXref;
    }

    /**
     * Reads one row: field 1 is the type, fields 2 and 3 depend on it. With W [1 2 1], the bytes
     * 01 00 0A 00 give type 1, offset 10 and generation 0.
     */
    private void parseXrefEntry(XrefTable newXref, ByteSpan content, int offset, int[] wArray, int objNum) {
        int type;
        // A type field of width 0 means every row is type 1.
        if (wArray[0] != 0) {
            long longType = readField(content, offset, wArray[0]);
            if (longType > 2) {
                // Ignore unknown xref stream entry type.
                return;
            }
            type = (int) longType;
        } else {
            type = 1; // default
        }
        // Moves offset past the type field so that field 2 begins at offset and field 3 at offset
        // plus its width.
        offset += wArray[0];
        if (type == 0) {
            long f2 = readField(content, offset + wArray[1], wArray[2]);
            // Generations above 16 bits drop the entry instead of wrapping.
            if (f2 <= 0xFFFF) {
                newXref.addFree(objNum, (int) f2);
            }
        } else if (type == 1) {
            long f1 = readField(content, offset, wArray[1]);
            long f2 = readField(content, offset + wArray[1], wArray[2]);
            if (f2 <= 0xFFFF) {
                newXref.addEntry(objNum, (int) f2, false, f1);
            }
        } else {
            // Type 2 rows name the object stream and the index inside it.
            int streamNumber = (int) readField(content, offset, wArray[1]);
            if (streamNumber <= 0 || streamNumber > MAX_OBJECT_NUMBER) {
                return;
            }
            int index = (int) readField(content, offset + wArray[1], wArray[2]);
            newXref.addCompressed(objNum, streamNumber, index);
        }
    }

    /**
     * Reads a big-endian unsigned field, for example bytes 01 02 give 258, and keeps the result
     * within 32 bits.
     */
    private static long readField(ByteSpan content, int offset, int fieldSize) {
        long result = 0;
        for (int i = 0; i < fieldSize; i++) {
            result = result * 256 + content.byteAt(offset + i) & 0xFFFFFFFFL;
        }
        return result;
    }

    private static int toObjectNumber(PdfKey key) {
        return Numbers.parseUnsignedInt(key);
    }

    /**
     * A missing array gives an empty result, so a missing W fails the length check in
     * readXrefStream.
     */
    private static int[] toIntArray(PdfArray array) {
        if (array == null) {
            return new int[0];
        }
        int[] results = new int[array.size()];
        for (int i = 0; i < array.size(); i++) {
            results[i] = array.getInt(i);
        }
        return results;
    }

    /**
     * Reads (start, count) pairs; an odd final element is ignored. Pairs with a non-number, a
     * negative start or a count of 0 or less are skipped. For example, [0 3 10 2] gives objects 0
     * to 2 and 10 to 11.
     */
    private static List<int[]> readIndexRanges(PdfArray array, int size) {
        List<int[]> pairs = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < (array.size()) / 2; i++) {
                PdfObject startObj = array.get(i * 2);
                PdfNumber startNumObj = startObj != null ? startObj.asNumber() : null;
                if (startNumObj == null) {
                    continue;
                }
                PdfObject countObj = array.get(i * 2 + 1);
                PdfNumber countNumObj = countObj != null ? countObj.asNumber() : null;
                if (countNumObj == null) {
                    continue;
                }
                int startNum = startNumObj.getInt();
                int count = countNumObj.getInt();
                if (startNum < 0 || count <= 0) {
                    continue;
                }
                pairs.add(new int[] {startNum, count});
            }
        }
        // When no pair is valid, one range covering 0 to size - 1 is used.
        if (pairs.isEmpty()) {
            pairs.add(new int[] {0, size});
        }
        return pairs;
    }

    /**
     * Reads {@code count} entries of 20 bytes each. Each entry is:
     * Offset (10 digits), Space (1), Generation (5 digits), Space (1), Type ('f'/'n'), EOL (\r\n or 2 bytes)
     */
    private boolean readXrefEntries(int startNum, int count, XrefTable newXref, long[] totalEntries) {
        // An empty subsection is accepted without reading any bytes.
        if (count == 0) {
            return true;
        }
        // The running total is checked twice: once against the object-number limit, and once
        // against the file length divided by 20, since each entry takes 20 bytes.
        totalEntries[0] += Integer.toUnsignedLong(count);
        if (totalEntries[0] > MAX_OBJECT_NUMBER + 1) {
            return false;
        }
        if (totalEntries[0] > parser.length() / 20) {
            return false;
        }
        // Entries are read in batches of up to 1024, so a large subsection is processed in
        // fixed-size pieces.
        byte[] entry = new byte[1024 * 20 + 1];
        long readCount = Integer.toUnsignedLong(count);
        while (readCount > 0) {
            int readSize = (int) Math.min(readCount, 1024);
            int byteLen = readSize * 20;
            byte[] content = new byte[byteLen];
            if (!parser.readFully(content)) {
                return false;
            }
            System.arraycopy(content, 0, entry, 0, byteLen);
            for (int i = 0; i < readSize; i++) {
                // The object number is the start plus the entries already read plus i, so start 5
                // with count 3 gives 5, 6 and 7.
                int objNum = (int) (Integer.toUnsignedLong(startNum) + (Integer.toUnsignedLong(count) - readCount + i));
                int offset = i * 20;
                // Byte 17 is the type letter; an 'f' entry only records its generation as free.
                if (entry[offset + 17] == 'f') {
                    newXref.addFree(objNum, NumberParser.parseInt(PdfName.of(entry, offset + 11, entry.length - 1 - (offset + 11))) & 0xFFFF);
                    continue;
                }
                long fileOffset = Numbers.parseLong(entry, offset);
                // A parsed offset of 0 is accepted only when all ten offset bytes are digits.
                if (fileOffset == 0) {
                    for (int j = 0; j < 10; j++) {
                        if (!CharUtil.isDigit(entry[offset + j])) {
                            return false;
                        }
                    }
                }
                int generation = NumberParser.parseInt(PdfName.of(entry, offset + 11, entry.length - 1 - (offset + 11))) & 0xFFFF;
                newXref.addEntry(objNum, generation, false, fileOffset);
            }
            readCount -= readSize;
        }
        return true;
    }

    /**
     * Plain forward search for the first position where target matches; returns -1 when there is
     * none.
     */
    private static int indexOf(byte[] data, byte[] target, int fromIndex) {
        for (int i = fromIndex; i + target.length <= data.length; i++) {
            boolean match = true;
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches backward and accepts a match only when the bytes on both sides are whitespace,
     * delimiters or the buffer edge. So "startxref" inside a longer word such as "xstartxref" is
     * not matched.
     */
    private static int lastIndexOf(byte[] data, byte[] target) {
        for (int i = data.length - target.length; i >= 0; i--) {
            boolean match = true;
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    match = false;
                    break;
                }
            }
            if (match && (i <= 0 || !isRegularByte(data[i-1])) &&
                    (i + target.length >= data.length || !isRegularByte(data[i + target.length]))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A regular byte is one that is neither whitespace nor a delimiter, so it would continue a
     * keyword.
     */
    private static boolean isRegularByte(byte value) {
        int i = value & 0xFF;
        return !ActionUtil.isWhitespace(i) && !ActionUtil.isDelimiter(i);
    }
}
