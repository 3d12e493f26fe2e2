/*
 * Rewrites a loaded document as a linearized PDF. Objects are grouped by the page that uses them
 * and renumbered so the first page's objects come last in the number space but early in the file.
 * They are then serialized to memory, laid out, and streamed to a sink together with a hint stream
 * that describes the page groups. The public entry points go through writeLinearized, which saves
 * and restores the trailer's /ID and /Encrypt around writeLinearizedBody. The body runs in a fixed
 * order: encryption setup, grouping, numbering, in-place renumbering, serialization, measurement
 * with placeholder values, offsets, then writing. Each failure returns false.
 */
package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Produces a linearized (Fast-Web-View) PDF.
 *
 * <p>Output layout: header, linearization dictionary, the first-page xref
 * section and its trailer, the hint stream, the first page's objects, the
 * remaining pages' objects, the shared objects, the other kept objects and
 * finally the main cross-reference table with its trailer.  Objects are first
 * serialized to memory so that every offset is known before anything is
 * written to the sink.</p>
 */
public final class PdfLinearizer {

    /**
     * Keys used to classify page tree objects, to skip edges during the reachability walk, and to
     * read and rewrite trailer entries.
     */
    private static final PdfKey TYPE_KEY = PdfKey.of("Type");
    private static final PdfKey PAGE_KEY = PdfKey.of("Page");
    private static final PdfKey PAGES_KEY = PdfKey.of("Pages");
    private static final PdfKey KIDS_KEY = PdfKey.of("Kids");
    private static final PdfKey PARENT_KEY = PdfKey.of("Parent");
    private static final PdfKey LENGTH_KEY = PdfKey.of("Length");
    private static final PdfKey ROOT_KEY = PdfKey.of("Root");
    private static final PdfKey INFO_KEY = PdfKey.of("Info");
    private static final PdfKey ID_KEY = PdfKey.of("ID");
    private static final PdfKey ENCRYPT_KEY = PdfKey.of("Encrypt");

    /**
     * Upper bound on the highest object number after renumbering; writeLinearizedBody returns
     * false once maxNewId reaches it.
     */
    private static final int SAFE_ID_RANGE = 25165824;
    /**
     * Depth cap shared by collectReachable and remapReferences; anything nested deeper is neither
     * collected nor remapped.
     */
    private static final int MAX_RECURSION_DEPTH = 64;
    /**
     * The built dictionary is padded up to this width by padBytes; one that comes out longer
     * aborts the write.
     */
    private static final int LINEARIZED_DICT_LEN = 320;  // fixed width so recomputing /L,/H,/O does not move anything
    private static final long PREV_PLACEHOLDER = 9999999999L;

    /**
     * Linearizes the document into {@code sink}, dropping the document's encryption.
     */
    public static boolean linearize(CoreDocument doc, Sized sink) {
        // No cipher and keepEncrypt false: when the document has a decryptor, the body removes
        // /Encrypt and writes objects unencrypted.
        return writeLinearized(doc, sink, null, null, null, -1, false);
    }

    /**
     * Linearizes the document into {@code sink}, keeping the document's existing encryption.
     */
    public static boolean linearizeKeepEncrypt(CoreDocument doc, Sized sink) {
        // Keeping applies only when the document has both a decryptor and a trailer /Encrypt
        // entry; otherwise this behaves like linearize.
        return writeLinearized(doc, sink, null, null, null, -1, true);
    }

    /**
     * Linearizes the document and restores the trailer's /ID and /Encrypt entries afterwards.
     */
    private static boolean writeLinearized(CoreDocument doc, Sized sink,
                                           byte[] userPwd, byte[] ownerPwd,
                                           EncryptionGenerator.CipherMethod cipher, int revision,
                                           boolean keepEncrypt) {
        // The body may replace /Encrypt and /ID and renumbers objects, so the original entries and
        // the stored encryption object are captured first.
        PdfDictionary trailerDict = doc.getTrailerDict();
        if (trailerDict == null) {
            return false;
        }
        ObjectTable objects = doc.getObjectStore();
        PdfObject originalId = trailerDict.getValue(ID_KEY);
        PdfObject originalEncrypt = trailerDict.getValue(ENCRYPT_KEY);
        PdfObject encryptDictObj = (originalEncrypt != null) ? originalEncrypt.unwrap() : null;
        int originalEncryptNum = doc.getEncryptDictNum();
        // Fetched by the number the document records for its encryption dictionary, so the finally
        // block can tell whether that slot still holds the same instance after renumbering.
        PdfObject storedEncryptObj = (originalEncryptNum > 0) ? objects.getOrLoad(originalEncryptNum) : null;

        // The finally block runs on success, on a false return and on an exception. Only the
        // trailer's /ID and /Encrypt entries are put back; the new numbering and the page
        // attribute changes stay in the document.
        try {
            return writeLinearizedBody(doc, sink, userPwd, ownerPwd, cipher, revision, keepEncrypt);
        } finally {
            // Restore the trailer's /ID and /Encrypt entries.
            if (originalId != null) {
                trailerDict.put(ID_KEY, originalId);
            } else {
                trailerDict.remove(ID_KEY);
            }
            int restoreEncryptNum = 0;
            // Three cases: no /Encrypt originally means remove it; a direct dictionary (object
            // number 0) goes back inline; an indirect one is restored by reference.
            if (encryptDictObj == null) {
                trailerDict.remove(ENCRYPT_KEY);
            } else if (encryptDictObj.getObjectNumber() == 0) {
                trailerDict.put(ENCRYPT_KEY, encryptDictObj);
            } else {
                restoreEncryptNum = encryptDictObj.getObjectNumber();
                // Renumbering moves objects, so the old number may now hold something else. For
                // example, if the dictionary was object 7 and object 7 now holds a page object, a
                // copy is added under a fresh number and the trailer points there.
                if (objects.getObject(restoreEncryptNum) != encryptDictObj) {
                    restoreEncryptNum = objects.addNew(encryptDictObj.copy());
                }
                trailerDict.put(ENCRYPT_KEY, new PdfReference(objects, restoreEncryptNum));
            }
            // The Encrypt object's number is kept only if the same object is still stored under it.
            int keptEncryptNum = (storedEncryptObj != null && storedEncryptObj.getObjectNumber() > 0
                    && objects.getObject(storedEncryptObj.getObjectNumber()) == storedEncryptObj)
                    ? storedEncryptObj.getObjectNumber() : 0;
            // Records the restored /Encrypt number and the kept stored number in the document;
            // both are 0 when nothing applies.
            doc.setEncryptAndMetadataNums(restoreEncryptNum, keptEncryptNum);
        }
    }

    private static boolean writeLinearizedBody(CoreDocument doc, Sized sink,
                                               byte[] userPwd, byte[] ownerPwd,
                                               EncryptionGenerator.CipherMethod cipher, int revision,
                                               boolean keepEncrypt) {
        // Preconditions: at least one page and a trailer /Root; otherwise nothing is written.
        int pageCount = doc.getPageCount();
        if (pageCount <= 0) {
            return false;
        }
        PdfDictionary trailer = doc.getTrailerDict();
        PdfObject rootObj = (trailer != null) ? trailer.getValue(ROOT_KEY) : null;
        if (rootObj == null) {
            return false;
        }
        ObjectTable objects = doc.getObjectStore();

        // Force-load every object before the object graph is walked.
        int maxId = objects.getMaxId();
        // Loading every number up to maxId makes getAllObjects complete, which the page mapping,
        // stray collection and renumbering snapshot all iterate.
        for (int k = 1; k <= maxId; k++) {
            objects.getOrLoad(k);
        }

        // ------------------------------------------------------------------
        // Phase 0: encryption.
        // ------------------------------------------------------------------
        int encryptNum = -1;
        int prevXrefNum = -1;   // written without encryption, like the encryption dictionary
        CryptParams cryptParams = null;
        // The object numbered by getMetadataNum() is left out of the output. Keeping encryption
        // clears this at 144.
        int skippedObjNum = (doc.getMetadataNum() > 0) ? doc.getMetadataNum() : -1;
        PdfObject inheritedEncrypt = trailer.getValue(ENCRYPT_KEY);
        // All four conditions are needed: keep was requested, no new cipher is given, the document
        // was decrypted, and the trailer names an encryption dictionary.
        boolean keeping = keepEncrypt && cipher == null && doc.getDecryptor() != null && inheritedEncrypt != null;

        if (keeping) {
            // Keep the existing /Encrypt dictionary and reuse the loaded crypt keys.
            cryptParams = doc.getDecryptor();
            // A reference already gives the number. A direct dictionary is copied into a new
            // numbered object so it can appear in the xref tables and be exempted from encryption
            // by number.
            if (inheritedEncrypt instanceof PdfReference) {
                encryptNum = ((PdfReference) inheritedEncrypt).getTargetNumber();
            } else if (inheritedEncrypt instanceof PdfDictionary) {
                encryptNum = objects.addNew(((PdfDictionary) inheritedEncrypt).copy());
                trailer.put(ENCRYPT_KEY, new PdfReference(objects, encryptNum));
            }
            // The stored encryption dictionary's number; serializeObjects writes the object at its
            // new number without encryption.
            prevXrefNum = (doc.getEncryptDictNum() > 0) ? doc.getEncryptDictNum() : -1;
            // With encryption kept, no object is withheld from the output.
            skippedObjNum = -1;
        } else if (cipher == null && doc.getDecryptor() != null) {
            // Objects are serialized with no crypt parameters in this case, so the trailer must
            // stop naming an encryption dictionary.
            trailer.remove(ENCRYPT_KEY);
        }

        // Both public entry points pass a null cipher, so this branch runs only for callers that
        // supply one.
        if (cipher != null) {
            // One random value serves both as the identifier given to the key setup and as both
            // elements of the new /ID array.
            byte[] docId = EncryptionGenerator.generateRandomBytes();
            EncryptionGenerator encryption = new EncryptionGenerator(userPwd, ownerPwd, cipher, revision,
                    PdfKey.of(docId));
            // The new dictionary gets an object number, is referenced only from the trailer, and
            // is later kept as a stray object even if the reachability check misses it.
            encryptNum = objects.addNew(encryption.getEncryptDict());
            trailer.put(ENCRYPT_KEY, new PdfReference(objects, encryptNum));
            PdfArray id = new PdfArray();
            id.add(new PdfHexString(docId, false));
            id.add(new PdfHexString(docId, false));
            trailer.put(ID_KEY, id);
            cryptParams = encryption.getKey();
        }

        // ------------------------------------------------------------------
        // Phase 1: assign objects to groups.
        // groups[0]             : first page (including everything reachable from the root).
        // groups[1..pageCount-1]: objects used by exactly one of the remaining pages.
        // ------------------------------------------------------------------
        List<Set<Integer>> groups = new ArrayList<>();
        // Object numbers already placed in some group, so that each object is written exactly
        // once.
        Set<Integer> assignedAll = new HashSet<>();
        // Insertion order is discovery order, and it becomes both the numbering order and the file
        // order of the first page section.
        Set<Integer> firstSet = new LinkedHashSet<>();

        // Index i holds the old object number of page i, or 0 where no page object was matched.
        int[] pageByIndex = mapPagesToObjects(doc, objects, pageCount);
        int firstPageNum = pageByIndex[0];
        if (firstPageNum <= 0) {
            return false;
        }
        // Readers of a linearized file take a page's attributes from its page object alone, so the
        // inheritable ones move from the page tree nodes onto every page.
        for (int pn : pageByIndex) {
            // The isPagesDict loop below then strips these keys from every /Type /Pages node, so
            // the values survive only on the pages.
            if (objects.getOrLoad(pn) instanceof PdfDictionary page) PageTreeBase.inheritPageAttributes(page);
        }
        for (PdfObject node : objects.getAllObjects().values()) {
            if (node instanceof PdfDictionary pages && isPagesDict(pages)) {
                for (PdfKey k : new PdfKey[]{PageTreeBase.RESOURCES, PageTreeBase.MEDIA_BOX,
                        PageTreeBase.CROP_BOX, PageTreeBase.ROTATE}) pages.remove(k);
            }
        }

        // Page objects are only collected into their own page's closure.
        Set<Integer> skipSet = new HashSet<>();
        // Each page blocks the walk unless it is the page being collected, which keeps one page
        // from pulling another page's objects into its group.
        for (int pn : pageByIndex) if (pn > 0) skipSet.add(pn);

        // The walk from the root, with every page blocked, puts catalog-level objects into the first
        // page's group ahead of its page object.
        collectReachable(rootObj, objects, firstSet, 0, skipSet, 0);
        firstSet.add(firstPageNum);
        // The page object is passed directly, so its dictionary is walked; references to it from
        // its own resources are allowed but already present.
        collectReachable(objects.getOrLoad(firstPageNum), objects, firstSet, 0, skipSet, firstPageNum);
        assignedAll.addAll(firstSet);
        groups.add(firstSet);

        // Capture each non-first page's object set and count how many pages use each object.
        List<Set<Integer>> logicalSets = new ArrayList<>();
        logicalSets.add(firstSet);
        Map<Integer, Integer> sharedRefCount = new HashMap<>();
        // Objects collected here may also lie in firstSet; only the others are counted. For
        // example, a font used by pages 2 and 3 but not page 1 reaches a count of 2 and becomes
        // shared, while one used by page 2 alone stays at 1.
        for (int pi = 1; pi < pageCount; pi++) {
            Set<Integer> group = new LinkedHashSet<>();
            int pn = pageByIndex[pi];
            if (pn > 0) {
                group.add(pn);
                collectReachable(objects.getOrLoad(pn), objects, group, 0, skipSet, pn);
            }
            logicalSets.add(group);
            for (Integer id : group) {
                if (!firstSet.contains(id)) {
                    sharedRefCount.merge(id, 1, Integer::sum);
                }
            }
        }
        // Shared = objects referenced by two or more pages (ascending order).
        List<Integer> sharedObjNums = new ArrayList<>();
        // Copying into a TreeMap orders shared objects by ascending old number, which fixes both
        // their shared index and their new numbers.
        for (Map.Entry<Integer, Integer> e : new TreeMap<>(sharedRefCount).entrySet()) {
            if (e.getValue() >= 2) {
                sharedObjNums.add(e.getKey());
            }
        }
        // Old object number mapped to its position among the shared objects.
        Map<Integer, Integer> sharedGroupOf = new HashMap<>();
        for (int g = 0; g < sharedObjNums.size(); g++) {
            sharedGroupOf.put(sharedObjNums.get(g), g);
        }
        // Each page keeps the objects not already in the first page, not shared and not yet assigned.
        for (int pi = 1; pi < pageCount; pi++) {
            Set<Integer> g = new LinkedHashSet<>();
            for (Integer id : logicalSets.get(pi)) {
                if (firstSet.contains(id) || sharedGroupOf.containsKey(id)) {
                    continue;
                }
                // The add both filters and records, so an object can appear in only one page
                // group.
                if (assignedAll.add(id)) {
                    g.add(id);
                }
            }
            groups.add(g);
        }
        // Marks shared objects as placed so the stray pass below skips them.
        assignedAll.addAll(sharedObjNums);

        // Per-page list of the shared objects each page references. The shared object hint table
        // lists the first page's objects, from its page object on, before the shared groups.
        List<Integer> firstPageObjs = new ArrayList<>(firstSet);
        // Objects found before the page object (catalog, page tree) are dropped. For example,
        // firstSet [1, 2, 5, 6, 7] with page 5 gives [5, 6, 7] at indices 0 to 2, and shared
        // object g then has index 3 + g.
        firstPageObjs = firstPageObjs.subList(firstPageObjs.indexOf(firstPageNum), firstPageObjs.size());
        List<int[]> pageSharedRefIdx = new ArrayList<>();
        // Continuing the example, a later page using font 7 and shared object 0 gets refs [2, 3];
        // indices are listed in that page's discovery order.
        for (int pi = 0; pi < pageCount; pi++) {
            List<Integer> refs = new ArrayList<>();
            // The first page lists no shared references.
            if (pi > 0) {
                for (Integer id : logicalSets.get(pi)) {
                    Integer g = sharedGroupOf.get(id);
                    if (g != null) refs.add(firstPageObjs.size() + g);
                    else if (firstPageObjs.contains(id)) refs.add(firstPageObjs.indexOf(id));
                }
            }
            int[] arr = new int[refs.size()];
            for (int i = 0; i < arr.length; i++) arr[i] = refs.get(i);
            pageSharedRefIdx.add(arr);
        }
        // Remaining objects are kept when reachable (or when reachability is unknown).
        Set<Integer> reachableIds = PdfWriter.collectReachableIds(doc, objects, maxId, trailer);
        List<Integer> strayLoaded = new ArrayList<>();
        for (Integer k : new TreeMap<>(objects.getAllObjects()).keySet()) {
            // Skipped: objects already in a group, and the withheld object when one is set.
            if (assignedAll.contains(k) || k == skippedObjNum) {
                continue;
            }
            // The encryption dictionary is kept even when the walk did not reach it.
            if (reachableIds == null || reachableIds.contains(k) || k == encryptNum) {
                strayLoaded.add(k);
            }
        }

        // ------------------------------------------------------------------
        // Phase 2: final object numbering:
        //   remaining pages, shared objects, other objects,
        //   linearization dictionary, first-page objects, hint stream.
        // ------------------------------------------------------------------
        Map<Integer, Integer> oldToNewId = new HashMap<>();
        // Example: two pages where page 2's group has 3 objects, with 1 shared and 2 stray
        // objects, give numbers 1 to 3, 4, then 5 and 6, so mainXrefCount is 7. The linearization
        // dictionary becomes 7, four first-page objects 8 to 11, the hint stream 12, and maxNewId
        // is 12.
        int nextId = 1;
        for (int gi = 1; gi < groups.size(); gi++) {
            for (Integer old : groups.get(gi)) {
                oldToNewId.put(old, nextId++);
            }
        }
        int sharedStart = nextId;
        for (Integer old : sharedObjNums) {
            oldToNewId.put(old, nextId++);
        }
        for (Integer old : strayLoaded) {
            oldToNewId.put(old, nextId++);
        }
        int mainXrefCount = nextId;     // the main xref table covers objects 0 .. mainXrefCount - 1
        // The linearization dictionary opens the first-page xref subsection, which runs from it to
        // the hint stream.
        int linDictNum = nextId++;
        List<Integer> firstObjs = new ArrayList<>(firstSet);
        for (Integer old : firstObjs) {
            oldToNewId.put(old, nextId++);
        }
        int hintNum = nextId++;
        int maxNewId = nextId - 1;
        if (maxNewId >= SAFE_ID_RANGE) {
            return false;
        }

        // ------------------------------------------------------------------
        // Phase 3: renumber + remap references.
        // ------------------------------------------------------------------
        renumberObjects(doc, objects, oldToNewId);
        int firstPageNumNew = oldToNewId.getOrDefault(firstPageNum, firstPageNum);
        // Read after renumbering so these references carry the new numbers.
        PdfObject newRoot = trailer.getValue(ROOT_KEY);
        PdfObject newInfo = trailer.getValue(INFO_KEY);
        PdfObject newEncrypt = trailer.getValue(ENCRYPT_KEY);
        if (newRoot == null) {
            return false;
        }
        int encryptNumNew = (encryptNum < 0) ? -1 : oldToNewId.getOrDefault(encryptNum, encryptNum);
        // If the stored encryption dictionary got no new number, the exemption is dropped with -1.
        int prevNumNew = (prevXrefNum < 0) ? -1 : oldToNewId.getOrDefault(prevXrefNum, -1);

        // ------------------------------------------------------------------
        // Phase 4: serialize every object.
        // ------------------------------------------------------------------
        Map<Integer, byte[]> serialized = new TreeMap<>();
        for (int gi = 1; gi < groups.size(); gi++) {
            if (!serializeObjects(objects, groups.get(gi), oldToNewId, serialized, cryptParams, encryptNumNew, prevNumNew)) {
                return false;
            }
        }
        if (!serializeObjects(objects, sharedObjNums, oldToNewId, serialized, cryptParams, encryptNumNew, prevNumNew)
                || !serializeObjects(objects, strayLoaded, oldToNewId, serialized, cryptParams, encryptNumNew, prevNumNew)) {
            return false;
        }
        Map<Integer, byte[]> firstPageSerialized = new TreeMap<>();
        if (!serializeObjects(objects, firstSet, oldToNewId, firstPageSerialized, cryptParams, encryptNumNew, prevNumNew)) {
            return false;
        }

        // Group sizes and object counts for the hint tables.
        long[] groupBytes = new long[pageCount];
        long[] groupObjCount = new long[pageCount];
        // Group 0 counts the first page object and the objects written after it in its section.
        groupObjCount[0] = firstPageObjs.size();
        for (int pi = 1; pi < pageCount; pi++) {
            Set<Integer> group = groups.get(pi);
            long total = 0;
            for (Integer old : group) {
                // A page's length is the sum of its objects' serialized lengths, since those
                // objects are written contiguously.
                total += serialized.get(oldToNewId.get(old)).length;
            }
            groupBytes[pi] = total;
            groupObjCount[pi] = group.size();
        }
        // Same index space as pageSharedRefIdx: first-page objects from the page object on,
        // followed by the shared objects in shared order.
        long[] sharedObjSize = new long[firstPageObjs.size() + sharedObjNums.size()];
        for (int i = 0; i < sharedObjSize.length; i++) {
            sharedObjSize[i] = i < firstPageObjs.size()
                    ? firstPageSerialized.get(oldToNewId.get(firstPageObjs.get(i))).length
                    : serialized.get(oldToNewId.get(sharedObjNums.get(i - firstPageObjs.size()))).length;
        }

        // ------------------------------------------------------------------
        // Phase 5: layout measurement.
        // ------------------------------------------------------------------
        HintTables measureHints = computeHintTables(pageCount, groupObjCount, groupBytes, 1L,
                firstPageNumNew, sharedObjSize, Math.max(1, sharedStart), 1L, pageSharedRefIdx);
        int hintLen = measureHints.bytes().length;

        // The header is written into memory only to learn its length.
        long headerLen = measureOutput(out -> PdfWriter.writeHeader(out, doc.getVersion()));
        if (headerLen < 0) {
            return false;
        }
        long linDictEnd = headerLen + LINEARIZED_DICT_LEN;
        // First-page xref section: from the linearization dictionary up to the last object.
        int firstXrefStart = linDictNum;
        // Example: linearization dictionary 7 and hint stream 12 give 6 entries.
        int firstXrefCount = maxNewId - linDictNum + 1;
        byte[] firstXref = buildXrefHeader(firstXrefStart, firstXrefCount);
        // Each entry is 20 bytes: ten-digit offset, space, five-digit generation, space, type
        // letter, CRLF.
        long firstXrefEnd = linDictEnd + firstXref.length + firstXrefCount * 20L;
        // Measured with the placeholder /Prev; the real trailer is padded to exactly this width,
        // so the hint stream's offset stays fixed.
        long trailerDingLen = trailerLength(newRoot, newInfo, newEncrypt, trailer, maxNewId);
        long hintObjOffset = firstXrefEnd + trailerDingLen;
        // A zero-filled buffer of the measured length gives the object's length; only the data
        // bytes change later, and the /S digits match because bitCount must match too.
        int hintStreamObjLen = buildStreamObject(hintNum, new byte[hintLen], measureHints.bitCount()).length;
        long firstObjSectionStart = hintObjOffset + hintStreamObjLen;

        // ------------------------------------------------------------------
        // Phase 6: offsets.
        // ------------------------------------------------------------------
        Map<Integer, Long> offsetOf = new TreeMap<>();
        // The linearization dictionary sits right after the header, and the hint stream right
        // after the first-page trailer.
        offsetOf.put(linDictNum, headerLen);
        offsetOf.put(hintNum, hintObjOffset);
        long cursor = firstObjSectionStart;
        // The first-page section holds all of firstSet, catalog-level objects first, in the order
        // they are written in phase 7.
        for (Integer old : firstObjs) {
            int nid = oldToNewId.get(old);
            offsetOf.put(nid, cursor);
            cursor += firstPageSerialized.get(nid).length;
        }
        long firstPageEnd = cursor;
        // The first page's length runs from its page object to the end of its objects.
        groupBytes[0] = firstPageEnd - offsetOf.get(firstPageNumNew);
        for (int idx = 1; idx < pageCount; idx++) {
            for (Integer old : groups.get(idx)) {
                int nid = oldToNewId.get(old);
                offsetOf.put(nid, cursor);
                cursor += serialized.get(nid).length;
            }
        }
        // Offset of the first shared object, used as the shared hint table's location.
        long sharedStartOffset = cursor;
        for (Integer old : sharedObjNums) {
            int nid = oldToNewId.get(old);
            offsetOf.put(nid, cursor);
            cursor += serialized.get(nid).length;
        }
        for (Integer old : strayLoaded) {
            int nid = oldToNewId.get(old);
            offsetOf.put(nid, cursor);
            cursor += serialized.get(nid).length;
        }
        long mainXrefOffset = cursor;
        byte[] mainXrefHeader = buildXrefHeader(0, mainXrefCount);
        long mainXrefEntriesOffset = mainXrefOffset + mainXrefHeader.length;
        // The main table covers objects 0 to mainXrefCount - 1, which all have offsets from the
        // loops above, plus free entry 0.
        long mainXrefEnd = mainXrefEntriesOffset + mainXrefCount * 20L;
        // The final startxref points at the first-page xref section that follows the linearization
        // dictionary, not at this table.
        byte[] mainXrefTrailer = buildStartXrefTrailer(trailer, mainXrefCount, linDictEnd);
        long fileLength = mainXrefEnd + mainXrefTrailer.length;

        // Both locations are given minus the hint stream object's length, as if the hint stream
        // were not in the file.
        HintTables hintTables = computeHintTables(pageCount, groupObjCount, groupBytes,
                offsetOf.get(firstPageNumNew) - hintStreamObjLen, firstPageNumNew, sharedObjSize,
                Math.max(1, sharedStart), sharedStartOffset - hintStreamObjLen, pageSharedRefIdx);
        byte[] hintData = hintTables.bytes();
        // A different length or page table size would invalidate every offset already computed
        // past the hint stream, so the write stops.
        if (hintData.length != hintLen || hintTables.bitCount() != measureHints.bitCount()) {
            return false;
        }

        // ------------------------------------------------------------------
        // Phase 7: assemble the byte stream.
        // ------------------------------------------------------------------
        if (!PdfWriter.writeHeader(sink, doc.getVersion())) {
            return false;
        }
        // Filled with the final values; its fixed padded width means these numbers do not shift
        // anything measured earlier.
        byte[] linDict = buildLinearizedDict(linDictNum, fileLength,
                hintObjOffset, hintStreamObjLen, firstPageNumNew, firstPageEnd, pageCount, mainXrefEntriesOffset);
        if (linDict.length > LINEARIZED_DICT_LEN) {
            return false;
        }
        if (!sink.write(PdfName.of(padBytes(linDict, LINEARIZED_DICT_LEN)))) {
            return false;
        }
        // First-page xref section.
        if (!sink.write(PdfName.of(firstXref))
                || !writeXrefEntries(sink, offsetOf, firstXrefStart, firstXrefCount)) {
            return false;
        }
        // First-page trailer, padded to the measured width.
        {
            // The real trailer carries /Prev pointing at the main xref table; it must fit into the
            // measured width and is padded up to it.
            byte[] trailerD = buildTrailer(newRoot, newInfo, newEncrypt, trailer, maxNewId, mainXrefOffset);
            if (trailerD.length > trailerDingLen) {
                return false;
            }
            if (!sink.write(PdfName.of(padBytes(trailerD, (int) trailerDingLen)))) {
                return false;
            }
        }
        byte[] hintStreamObj = buildStreamObject(hintNum, hintData, hintTables.bitCount());
        // The stream object's length must equal the measured length, or the first-page objects
        // would land at the wrong offsets.
        if (hintStreamObj.length != hintStreamObjLen
                || !sink.write(PdfName.of(hintStreamObj))) {
            return false;
        }
        // first-page objects (file order).
        for (Integer old : firstObjs) {
            if (!sink.write(PdfName.of(firstPageSerialized.get(oldToNewId.get(old))))) {
                return false;
            }
        }
        // remaining pages, group by group.
        for (int idx = 1; idx < pageCount; idx++) {
            for (Integer old : groups.get(idx)) {
                if (!sink.write(PdfName.of(serialized.get(oldToNewId.get(old))))) {
                    return false;
                }
            }
        }
        for (Integer old : sharedObjNums) {
            if (!sink.write(PdfName.of(serialized.get(oldToNewId.get(old))))) {
                return false;
            }
        }
        for (Integer old : strayLoaded) {
            if (!sink.write(PdfName.of(serialized.get(oldToNewId.get(old))))) {
                return false;
            }
        }
        // Main xref table + trailer + startxref.
        if (sink.write(PdfName.of(mainXrefHeader)) && writeXrefEntries(sink, offsetOf, 0, mainXrefCount)) {
            // The final sink size must match the computed length written as /L; this holds only
            // when the sink started empty and every write landed.
            return sink.write(PdfName.of(mainXrefTrailer)) && sink.size() == fileLength;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // closure helpers
    // ------------------------------------------------------------------

    private static void collectReachable(PdfObject obj, ObjectTable objects,
                                         Set<Integer> out, int depth,
                                         Set<Integer> skipPages, int allowedPageObjNum) {
        // Performs a depth-first walk that adds object numbers in discovery order. The set also
        // acts as the visited mark, so each object is expanded once and cycles end. /Parent is
        // never followed, so a page does not pull in its page tree.
        if (obj == null || depth > MAX_RECURSION_DEPTH) {
            return;
        }
        if (obj instanceof PdfReference) {
            int n = ((PdfReference) obj).getTargetNumber();
            // Example: collecting page 5 with skipSet {5, 9}, references to 5 are followed but a
            // /Dest naming page 9 is not.
            if (n > 0 && (n == allowedPageObjNum || !skipPages.contains(n))) {
                if (out.add(n)) {
                    collectReachable(objects.getOrLoad(n), objects, out, depth + 1,
                            skipPages, allowedPageObjNum);
                }
            }
            return;
        }
        // Only the stream dictionary is walked; stream data holds no object references. The
        // stream is written with a direct /Length, so an indirect length object is left out.
        if (obj instanceof PdfStream) {
            PdfDictionary dict = ((PdfStream) obj).getDictionary();
            for (PdfKey k : dict.keys()) {
                if (!k.equals(LENGTH_KEY)) {
                    collectReachable(dict.getValue(k), objects, out, depth + 1, skipPages, allowedPageObjNum);
                }
            }
            return;
        }
        if (obj instanceof PdfDictionary) {
            PdfDictionary dict = (PdfDictionary) obj;
            for (PdfKey k : dict.keys()) {
                // Following /Parent would lead up the page tree and from there to every page.
                if (k.equals(PARENT_KEY)) {
                    continue;
                }
                // /Kids blocked ONLY on a Pages node (/Type /Pages); a
                // kid reachable through any other edge keeps resolving.
                if (k.equals(KIDS_KEY) && isPagesDict(dict)) {
                    continue;
                }
                collectReachable(dict.getValue(k), objects, out,
                        depth + 1, skipPages, allowedPageObjNum);
            }
            return;
        }
        if (obj instanceof PdfArray) {
            PdfArray arr = (PdfArray) obj;
            for (int i = 0; i < arr.size(); i++) {
                collectReachable(arr.get(i), objects, out, depth + 1,
                        skipPages, allowedPageObjNum);
            }
        }
    }

    /** {@code /Type /Pages} test. */
    private static boolean isPagesDict(PdfDictionary dict) {
        PdfKey type = dict.getNameObject(TYPE_KEY);
        return type != null && type.equals(PAGES_KEY);
    }

    /**
     * Scans loaded objects in ascending number for /Type /Page dictionaries and asks the document
     * for each one's index. For each index the lowest-numbered match wins, and indices without a
     * match stay 0, which callers treat as no page.
     */
    private static int[] mapPagesToObjects(CoreDocument doc, ObjectTable objects, int pageCount) {
        int[] result = new int[pageCount];
        for (Map.Entry<Integer, PdfObject> e :
                new TreeMap<Integer, PdfObject>(objects.getAllObjects()).entrySet()) {
            if (e.getValue() instanceof PdfDictionary) {
                PdfKey t = ((PdfDictionary) e.getValue()).getNameObject(TYPE_KEY);
                if (t != null && t.equals(PAGE_KEY)) {
                    int idx = doc.findPage(e.getKey());
                    if (idx >= 0 && idx < pageCount && result[idx] == 0) {
                        result[idx] = e.getKey();
                    }
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------
    // renumbering
    // ------------------------------------------------------------------

    private static void renumberObjects(CoreDocument doc, ObjectTable objects,
                                        Map<Integer, Integer> oldToNew) {
        // A snapshot is needed because the table is emptied and refilled below. The visited set
        // spans the whole pass, so an object reached from two places is rewritten only once.
        // Without it, a mapping such as 3 to 5 and 5 to 8 would turn a reference to 3 into 8.
        Map<Integer, PdfObject> snapshot = new TreeMap<Integer, PdfObject>(objects.getAllObjects());
        // Rewrite every reference before moving objects to their new numbers.
        HashSet<PdfObject> seen = new HashSet<PdfObject>();
        for (PdfObject v : snapshot.values()) {
            remapReferences(v, objects, oldToNew, seen, 0);
        }
        PdfDictionary trailer = doc.getTrailerDict();
        if (trailer != null) {
            remapReferences(trailer, objects, oldToNew, seen, 0);
        }
        // All old slots are cleared before any object is stored, so an object moving to a number
        // another object vacates is not overwritten by stale entries.
        for (Integer oldNum : snapshot.keySet()) {
            objects.discard(oldNum);
        }
        int max = 0;
        for (Map.Entry<Integer, PdfObject> e : snapshot.entrySet()) {
            Integer newNum = oldToNew.get(e.getKey());
            if (newNum == null) {
                continue;
            }
            objects.putIfNewer(newNum, e.getValue());
            if (newNum > max) max = newNum;
        }
        // The recorded maximum is only raised, never lowered, even when the new numbering is
        // shorter.
        objects.setMaxId(Math.max(max, objects.getMaxId()));
    }

    private static void remapReferences(PdfObject obj, ObjectTable objects,
                                        Map<Integer, Integer> oldToNew, Set<PdfObject> seen, int depth) {
        if (obj == null || depth > MAX_RECURSION_DEPTH || !seen.add(obj)) {
            return;
        }
        // Only the stream dictionary can hold references; stream data is left untouched.
        if (obj instanceof PdfStream) {
            remapReferences(((PdfStream) obj).getDictionary(), objects, oldToNew, seen, depth + 1);
            return;
        }
        if (obj instanceof PdfDictionary) {
            PdfDictionary dict = (PdfDictionary) obj;
            for (PdfKey k : dict.keys()) {
                PdfObject v = dict.getValue(k);
                // A mapped reference is replaced with a new reference object. Anything else is
                // descended into, and an unmapped reference is left as it was, since recursion
                // ignores references.
                Integer newNum = findRemapped(v, oldToNew);
                if (newNum != null) {
                    dict.put(k, new PdfReference(objects, newNum));
                } else {
                    remapReferences(v, objects, oldToNew, seen, depth + 1);
                }
            }
            return;
        }
        if (obj instanceof PdfArray) {
            PdfArray arr = (PdfArray) obj;
            for (int i = 0; i < arr.size(); i++) {
                PdfObject v = arr.get(i);
                Integer newNum = findRemapped(v, oldToNew);
                if (newNum != null) {
                    arr.set(i, new PdfReference(objects, newNum));
                } else {
                    remapReferences(v, objects, oldToNew, seen, depth + 1);
                }
            }
        }
    }

    /**
     * Returns null for non-references and for references whose target has no new number.
     */
    private static Integer findRemapped(PdfObject v, Map<Integer, Integer> oldToNew) {
        if (!(v instanceof PdfReference)) return null;
        return oldToNew.get(((PdfReference) v).getTargetNumber());
    }

    // ------------------------------------------------------------------
    // serialization + measurement
    // ------------------------------------------------------------------

    private static boolean serializeObjects(ObjectTable objects,
                                            Iterable<Integer> oldNums, Map<Integer, Integer> oldToNew,
                                            Map<Integer, byte[]> dst, CryptParams cryptParams,
                                            int encryptNumNew, int prevNumNew) {
        // Each old number must have a mapping, since the lookup is unboxed into an int; after
        // renumbering the object is fetched by its new number.
        for (Integer oldNum : oldNums) {
            int newNum = oldToNew.get(oldNum);
            PdfObject obj = objects.getOrLoad(newNum);
            if (obj == null) {
                return false;
            }
            // The encryption dictionary and the object at prevNumNew are written unencrypted.
            CryptParams stream = (cryptParams != null && newNum != encryptNumNew && newNum != prevNumNew) ? cryptParams : null;
            ByteStreamWriter buf = new ByteStreamWriter();
            // Each object is written into its own buffer, so its exact byte length is known for
            // offsets and hint tables.
            if (!PdfWriter.writeObject(buf, newNum, obj, stream)) {
                return false;
            }
            dst.put(newNum, buf.toByteArray());
        }
        return true;
    }

    private static byte[] buildLinearizedDict(int obj1Num, long totalFileLength,
                                              long h1Offset, int h1Length, int firstPageObjNum,
                                              long firstPageEndOffset, int pageCount, long mainXrefEntriesOffset) {
        StringBuilder sb = new StringBuilder();
        sb.append(obj1Num).append(" 0 obj\r\n<<\r\n");
        sb.append("/Linearized 1\r\n");
        sb.append("/L ").append(totalFileLength).append("\r\n");
        // /H gives the hint stream object's offset and length, and /E the offset just past the
        // first page's section.
        sb.append("/H [ ").append(h1Offset).append(' ').append(h1Length).append(" ]\r\n");
        sb.append("/O ").append(firstPageObjNum).append("\r\n");
        sb.append("/E ").append(firstPageEndOffset).append("\r\n");
        sb.append("/N ").append(pageCount).append("\r\n");
        // /T = offset of the white-space character preceding the first entry of the main xref table.
        sb.append("/T ").append(mainXrefEntriesOffset - 1).append("\r\n");
        sb.append(">>\r\nendobj\r\n");
        return toAsciiBytes(sb.toString());
    }

    private static byte[] buildXrefHeader(int obj1GenNum, int obj1Count) {
        // A single subsection: its first object number and the entry count.
        return toAsciiBytes("xref\r\n" + obj1GenNum + ' ' + obj1Count + "\r\n");
    }

    /** Writes one 20-byte xref entry per object number in {@code [start, start + count)}. */
    private static boolean writeXrefEntries(Sized sink, Map<Integer, Long> offsets, int start, int count) {
        for (int num = start; num < start + count; num++) {
            String line;
            // Object 0 heads the free list, and any number with no recorded offset is written as a
            // free entry too.
            if (num == 0) {
                line = "0000000000 65535 f\r\n";
            } else {
                Long offset = offsets.get(num);
                // Locale.ROOT keeps the zero-padded offset in ASCII digits whatever the default
                // locale is.
                line = offset == null ? "0000000000 65535 f\r\n" : String.format(Locale.ROOT, "%010d 00000 n\r\n", offset);
            }
            if (!sink.write(PdfName.of(line))) {
                return false;
            }
        }
        return true;
    }

    private static long trailerLength(PdfObject root, PdfObject info,
                                      PdfObject encrypt, PdfDictionary trailer, int maxNewId) {
        // Adds 16 bytes of room on top of the placeholder-based length; the real trailer is padded
        // up to this, and anything longer stops the write.
        return buildTrailer(root, info, encrypt, trailer, maxNewId, PREV_PLACEHOLDER).length + 16L;
    }

    private static byte[] buildTrailer(PdfObject root, PdfObject info, PdfObject encrypt,
                                       PdfDictionary trailer, int maxNewId, long prevOffset) {
        StringBuilder sb = new StringBuilder();
        sb.append("trailer\r\n<<\r\n");
        // /Size covers every number up to the hint stream. /Info and /Encrypt appear only when
        // they are references; direct values are left out.
        sb.append("/Size ").append(maxNewId + 1).append("\r\n");
        sb.append("/Prev ").append(prevOffset).append("\r\n");
        sb.append("/Root ").append(referenceString(root)).append("\r\n");
        if (info instanceof PdfReference) {
            sb.append("/Info ").append(referenceString(info)).append("\r\n");
        }
        if (encrypt instanceof PdfReference) {
            sb.append("/Encrypt ").append(referenceString(encrypt)).append("\r\n");
        }
        String idStr = readIdString(trailer);
        if (idStr != null) {
            sb.append("/ID ").append(idStr).append("\r\n");
        }
        // This trailer's startxref is 0; readers reach the main table through /Prev.
        sb.append(">>\r\nstartxref\r\n0\r\n%%EOF\r\n");
        return toAsciiBytes(sb.toString());
    }

    private static byte[] buildStartXrefTrailer(PdfDictionary trailer, int size, long startXrefOffset) {
        StringBuilder sb = new StringBuilder();
        sb.append("trailer\r\n<<\r\n");
        // /Size equals mainXrefCount, so it covers only the main table's range.
        sb.append("/Size ").append(size).append("\r\n");
        String idStr = readIdString(trailer);
        if (idStr != null) {
            sb.append("/ID ").append(idStr).append("\r\n");
        }
        sb.append(">>\r\nstartxref\r\n").append(startXrefOffset).append("\r\n%%EOF\r\n");
        return toAsciiBytes(sb.toString());
    }

    /**
     * Renders an object reference as {@code N 0 R} (or {@code null} when it is not a reference).
     */
    private static String referenceString(PdfObject obj) {
        return obj instanceof PdfReference ? ((PdfReference) obj).getTargetNumber() + " 0 R" : "null";
    }

    private static String readIdString(PdfDictionary trailer) {
        // An absent, non-array or empty /ID yields null, and the entry is omitted from both
        // trailers.
        PdfObject idObj = (trailer != null) ? trailer.getDirectValue(ID_KEY) : null;
        if (!(idObj instanceof PdfArray)) {
            return null;
        }
        PdfArray arr = (PdfArray) idObj;
        if (arr.size() == 0) return null;
        ByteStreamWriter id = new ByteStreamWriter();
        if (!arr.writeTo(id)) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so toAsciiBytes turns the string back into the
        // same bytes.
        return new String(id.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Hint stream data; {@code bitCount} is the byte length of the page offset hint table,
     * i.e. the offset of the shared object hint table.
     */
    record HintTables(byte[] bytes, int bitCount) {}

    // ------------------------------------------------------------------
    // misc helpers
    // ------------------------------------------------------------------

    private static byte[] buildStreamObject(int objNum, byte[] data, int sharedHintOffset) {
        // /S carries the page offset table's byte length, which is where the shared object table
        // begins.
        StringBuilder sb = new StringBuilder();
        sb.append(objNum).append(" 0 obj\r\n<<\r\n");
        sb.append("/Length ").append(data.length).append("\r\n");
        sb.append("/S ").append(sharedHintOffset).append("\r\n");
        sb.append(">>\r\nstream\r\n");
        byte[] header = toAsciiBytes(sb.toString());
        byte[] tail = toAsciiBytes("\r\nendstream\r\nendobj\r\n");
        // Header, raw data and tail are concatenated with no filter applied, so /Length equals the
        // data length.
        byte[] out = new byte[header.length + data.length + tail.length];
        System.arraycopy(header, 0, out, 0, header.length);
        System.arraycopy(data, 0, out, header.length, data.length);
        System.arraycopy(tail, 0, out, header.length + data.length, tail.length);
        return out;
    }

    private static HintTables computeHintTables(int pageCount,
                                                long[] groupObjCount, long[] groupBytes, long firstPageOffset,
                                                int firstPageObjNum, long[] sharedObjSize,
                                                int sharedHintTableGroupNum, long sharedHintTableOffset,
                                                List<int[]> pageSharedRefIdx) {
        // --- page offset hint table -------------------------------------
        long minObjCount = Long.MAX_VALUE;
        long minBytes = Long.MAX_VALUE;
        for (int i = 0; i < pageCount; i++) {
            minObjCount = Math.min(minObjCount, groupObjCount[i]);
            minBytes = Math.min(minBytes, groupBytes[i]);
        }
        // The minimums act as bases that each page stores a delta against; a base of 0 is raised
        // to 1, and a delta that would go negative is written as 0.
        long leastObjCount = Math.max(1L, minObjCount);
        long leastPageLength = Math.max(1L, minBytes);
        BitWriter bw = new BitWriter();
        bw.writeBits(32, leastObjCount);                   // least number of objects in a page
        bw.writeBits(32, Math.max(1L, firstPageOffset));   // location of the first page
        bw.writeBits(16, 32);                              // bits per object-count delta
        bw.writeBits(32, leastPageLength);                 // least page length
        bw.writeBits(16, 32);                              // bits per page-length delta
        bw.writeBits(32, 0L);                              // least content stream offset
        bw.writeBits(16, 1);
        bw.writeBits(32, 0L);                              // least content stream length
        bw.writeBits(16, 1);
        bw.writeBits(16, 16);                              // bits per shared-reference count
        bw.writeBits(16, 32);                              // bits per shared-object identifier
        bw.writeBits(16, 0);
        bw.writeBits(16, 1);
        // The page table length is 36 header bytes, plus 10 bytes per page, plus 4 bytes per
        // shared reference, plus two bytes per 8 pages for the content stream items. For example,
        // 3 pages with 2 shared references give 36 + 30 + 8 + 2 = 76 bytes.
        for (int i = 0; i < pageCount; i++) {
            bw.writeBits(32, Math.max(0L, groupObjCount[i] - leastObjCount));
        }
        bw.alignToByte();
        for (int i = 0; i < pageCount; i++) {
            bw.writeBits(32, Math.max(0L, groupBytes[i] - leastPageLength));
        }
        bw.alignToByte();
        for (int i = 0; i < pageCount; i++) {
            bw.writeBits(16, pageSharedRefIdx.get(i).length);
        }
        bw.alignToByte();
        for (int i = 0; i < pageCount; i++) {
            for (int shareIdx : pageSharedRefIdx.get(i)) {
                bw.writeBits(32, shareIdx);
            }
        }
        bw.alignToByte();
        for (int i = 0; i < pageCount; i++) {
            bw.writeBits(1, 0L);                          // content stream offset delta
        }
        bw.alignToByte();
        for (int i = 0; i < pageCount; i++) {
            bw.writeBits(1, 0L);                          // content stream length delta
        }
        bw.alignToByte();
        // Taken after byte alignment, so this is the page table's byte length and the shared
        // table's start.
        int bitCount = bw.byteLength();

        // --- shared object hint table -------------------------------------
        int m = sharedObjSize.length;
        long sMin = Long.MAX_VALUE;
        for (long v : sharedObjSize) sMin = Math.min(sMin, v);
        // With no entries the minimum would stay at Long.MAX_VALUE, so 1 is used instead.
        sMin = m == 0 ? 1L : Math.max(1L, sMin);
        bw.writeBits(32, Math.max(1, sharedHintTableGroupNum)); // first shared object number
        bw.writeBits(32, Math.max(1L, sharedHintTableOffset));  // location of the first shared object
        // Equal to firstPageObjs.size(), the number of leading entries in sharedObjSize that
        // belong to the first page.
        bw.writeBits(32, groupObjCount[0]);        // first-page shared object count
        bw.writeBits(32, m);                       // shared-group count, first page included
        bw.writeBits(16, 16);
        bw.writeBits(32, sMin);                    // least shared-group length
        bw.writeBits(16, 32);                      // bits per shared-length delta
        for (long v : sharedObjSize) {
            bw.writeBits(32, Math.max(0L, v - sMin));
        }
        bw.alignToByte();
        for (int i = 0; i < m; i++) bw.writeBits(1, 0);         // signature flags
        bw.alignToByte();
        for (int i = 0; i < m; i++) bw.writeBits(16, 0);
        bw.alignToByte();
        return new HintTables(bw.toByteArray(), bitCount);
    }

    /** Measures the byte length of a serialization step. */
    private static long measureOutput(Predicate<Sized> step) {
        // Runs the step against an in-memory writer; -1 signals that the step failed.
        ByteStreamWriter w = new ByteStreamWriter();
        return step.test(w) ? w.size() : -1L;
    }

    /**
     * Callers check that data is no longer than width. Example: 300 bytes at width 320 gives
     * spaces in bytes 300 to 317, then CR and LF in 318 and 319. With fewer than two bytes of
     * padding, no CRLF is added.
     */
    private static byte[] padBytes(byte[] data, int width) {
        byte[] padded = new byte[width];
        System.arraycopy(data, 0, padded, 0, data.length);
        for (int i = data.length; i < width; i++) padded[i] = ' ';
        if (width - data.length >= 2) {     // need room for the trailing CRLF
            padded[width - 2] = '\r';
            padded[width - 1] = '\n';
        }
        return padded;
    }

    private static byte[] toAsciiBytes(String ascii) {
        // ISO-8859-1 gives one byte per char for the ASCII text built above.
        return ascii.getBytes(StandardCharsets.ISO_8859_1);
    }

}
