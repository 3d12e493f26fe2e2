/*
 * Turns a font request (name, flags, weight, italic angle, codepage) into an opened FontSource,
 * using a pluggable FontLookup backend. setSource resets all per-backend state. ensureLoaded scans
 * the backend at most once per source and passes each entry to requestFace, which records names
 * and, for non-ASCII names, maps the face's own name back to the requested name. resolveFace
 * normalizes the name, turns comma, dash and style-word suffixes into bold and italic bits, and
 * matches the result against the recorded names. It then opens the face through the backend or
 * falls back to faces built from NameIndex data. Opened faces are cached by name, weight and
 * italic, by collection data and face index, or by built-in index. The public methods are
 * synchronized because they share these lists and caches.
 */
package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class FontMatcher {
    /**
     * STYLES is scanned in array order and the first hit wins, so "BoldItalic" must come before
     * "Italic" and "Bold": for "ArialBoldItalic" the end match strips all ten bytes and leaves
     * "Arial" with both bits set.
     */
    record StyleEntry(String name, int flags) {}

    // Style suffixes with their bold (0x40000) and italic (0x40) bits
    private static final StyleEntry[] STYLES = {
            new StyleEntry("Regular",    0),
            new StyleEntry("Reg",        0),
            new StyleEntry("BoldItalic", 262208),
            new StyleEntry("Italic",     64),
            new StyleEntry("Bold",       262144),
    };

    /**
     * Passed to FontSource.open for every face this class opens.
     */
    private final EngineHolder engine;
    /**
     * While null, requestFace ignores calls and resolveFace goes straight to fallbackFace.
     */
    private FontLookup source;
    /**
     * Set as soon as ensureLoaded starts and cleared by setSource, so the backend is scanned at
     * most once per source.
     */
    private boolean initialized;
    private boolean locked;
    /**
     * Names in registration order; findLoadedName searches from the newest. A name can appear more
     * than once if it is not requested twice in a row.
     */
    private final List<PdfKey> loadedNames = new ArrayList<>();

    public record Request(PdfKey name, FontCharset hint) {}

    /**
     * Holds every accepted call, repeats included; resolveFace uses the first entry whose hint
     * equals the resolved charset.
     */
    private final List<Request> requests = new ArrayList<>();

    record Fallback(PdfKey original, PdfKey replacement) {}

    /**
     * Each entry pairs a face's own name, read from its name table, with the name it was requested
     * under.
     */
    private final List<Fallback> fallbacks = new ArrayList<>();
    /**
     * Keyed by "name/weight/italic"; filled by loadFace.
     */
    private final Map<String, FontSource> facesByKey = new HashMap<>();
    /**
     * Keyed by collection length and content hash; each bucket holds up to 16 faces by face index.
     */
    private final Map<Long, FontSource[]> facesByHash = new HashMap<>();
    /**
     * Faces opened from NameIndex data, indexed by family index and kept for the matcher's
     * lifetime.
     */
    private final FontSource[] familyFaces = new FontSource[14];
    private FontSource sansFace;
    /**
     * Lets requestFace skip recording a name that repeats the one just recorded.
     */
    private PdfKey lastName = PdfKey.of("");

    public FontMatcher(EngineHolder holder) {
        this.engine = holder;
    }

    /**
     * Clears only the state that depends on the backend; familyFaces and sansFace come from
     * NameIndex and are kept.
     */
    public synchronized void setSource(FontLookup source) {
        this.source = source;
        this.initialized = false;
        this.loadedNames.clear();
        this.requests.clear();
        this.fallbacks.clear();
        this.facesByKey.clear();
        this.facesByHash.clear();
        this.lastName = PdfKey.EMPTY;
    }

    public synchronized void requestFace(PdfKey name, FontCharset hint) {
        if (source == null || name == null) return;
        // The request is recorded before the repeat check, so requests keeps repeats that
        // loadedNames skips.
        requests.add(new Request(name, hint));
        if (name.equals(lastName)) return;

        // Non-ASCII names are also registered under the font's own name
        if (hasHighBytes(name)) {
            // The face is loaded by name first, then opened by name with weight 0 and the DEFAULT
            // charset. If both fail, the name is not added to loadedNames.
            Object face = source.loadFont(name);
            if (face == null) {
                face = source.openFont(0, false, FontCharset.DEFAULT, 0, name);
                if (face == null) return;
            }
            PdfKey normalized = nameOf(face);
            // The handle is only needed for its name table, so it is released at once.
            source.releaseFont(face);
            if (normalized != null && !normalized.isEmpty()) {
                // Lets findLoadedName answer a lookup of the face's own name with the requested,
                // non-ASCII name.
                fallbacks.add(new Fallback(normalized, name));
            }
        }

        loadedNames.add(name);
        lastName = name;
    }

    private static boolean hasHighBytes(PdfKey name) {
        byte[] bytes = name.toBytes();
        // The test is strictly above 0x80, so a name whose only high byte is 0x80 counts as plain.
        for (byte b : bytes) if ((b & 0xFF) > 0x80) return true;
        return false;
    }

    private PdfKey nameOf(Object face) {
        byte[] data = source.getTable(face, FontLookup.NAME_TAG);
        // A face without a name table gives EMPTY, and requestFace then skips the fallback.
        if (data == null || data.length == 0) return PdfKey.EMPTY;
        return FontParser.readNameString(ByteSpan.of(data), 6);
    }

    public synchronized boolean wasRequested(PdfKey name) {
        // Triggers the one-time scan first, so the answer includes names listed by the backend.
        ensureLoaded();
        return loadedNames.contains(name);
    }

    public synchronized boolean hasFallback(PdfKey name) {
        ensureLoaded();
        for (Fallback f : fallbacks) {
            if (f.original().equals(name)) return true;
        }
        return false;
    }

    public synchronized void ensureLoaded() {
        // initialized is set before the scan so that the requestFace calls it makes, and any
        // nested query, cannot start a second scan.
        if (source == null || initialized) return;
        initialized = true;
        if (locked) return;
        source.scan();
        for (FontLookup.FontEntry entry : source.listEntries()) {
            requestFace(entry.name(), entry.encoding());
        }
    }

    /**
     * Resolves one request, trying in order: symbol families, listed names, built-in style
     * families, then encoding-based retries. Here weight holds 400, 700 or 900: 700 for bold, 900
     * when bold is given twice.
     */
    public synchronized FontSource resolveFace(
            PdfKey nameIn, boolean trueType, int flags,
            int weight, int italicAngle, Codepage codepage,
            FontOptions options) {

        // A zero weight means 400.
        if (weight == 0) weight = 400;
        // Without flag 0x80000 the caller's weight and italic angle are ignored.
        if ((flags & 0x80000) == 0) { weight = 400; italicAngle = 0; }

        PdfKey normalized = normalizeRequest(nameIn, trueType);
        // A symbol family goes straight to the family cache. If NameIndex does not know the name,
        // the index is -1 and the sans fallback is used.
        if (isSymbolFamily(normalized, trueType))
            return fallbackFace(NameIndex.lookupIndex(normalized), weight, italicAngle, 0, options);

        PdfKey name = normalized;
        PdfKey suffix = PdfKey.of("");
        boolean hasComma = false;
        boolean hasDash = false;
        int styleFlags = 0;
        int baseIndex = -1;
        int weightFlags;

        // A comma separates the base name from a style list. For "Arial,BoldItalic" the name is
        // "Arial" and the suffix is "BoldItalic", and the base is replaced by NameIndex's own key
        // when it is known.
        int comma = indexOfByte(normalized, (byte) ',');
        if (comma >= 0) {
            name = normalized.takeFirst(comma);
            baseIndex = NameIndex.lookupIndex(name);
            if (baseIndex != -1) name = NameIndex.keyAt(baseIndex);
            suffix = normalized.dropFirst(comma + 1);
            hasComma = true;
        } else {
            baseIndex = NameIndex.lookupIndex(name);
        }

        // Only indexes 0 to 11 carry style and weight class. For example, index 10 has 10 % 4 ==
        // 2, which gives bold and italic, and 10 >= 8 gives weight class 0x10.
        if (baseIndex != -1 && baseIndex < 12) {
            styleFlags = styleBits(baseIndex);
            weightFlags = weightClass(baseIndex);
        } else {
            baseIndex = -1;
            // For any other name, the caller's flags are mapped by toFlagBits.
            weightFlags = toFlagBits(flags);
            if (!hasComma) {
                // The split uses the last dash: "Foo-Bar-Bold" becomes name "Foo-Bar" and suffix
                // "Bold".
                int dash = lastIndexOfByte(name, (byte) '-');
                if (dash >= 0) {
                    suffix = name.dropFirst(dash + 1);
                    name = name.takeFirst(dash);
                    hasDash = true;
                }
            }
            if (!hasDash) {
                // This also runs after a comma split, so "TimesBold,Italic" becomes "Times" with
                // the bold bit set.
                StyleEntry tail = findStyleSuffix(name, true);
                if (tail != null) {
                    name = name.takeFirst(name.length() - tail.name().length());
                    styleFlags |= tail.flags();
                }
            }
        }

        // Keeps the weight from before the bold bump and style list; the fallbacks below use it.
        int requestedWeight = weight;
        // Any bold bit forces weight 700, whatever the caller asked for.
        if ((styleFlags & 0x40000) != 0) weight = 700;

        // Single-element arrays let parseStyleList hand back three results.
        boolean[] usedDash = {false};
        int[] weightRef = {weight};
        int[] styleRef = {styleFlags};
        // A true result means the suffix is not a plain style list. For "Foo-Medium" the whole
        // normalized name is used again and any built-in index is dropped.
        if (parseStyleList(suffix, usedDash, weightRef, styleRef)) {
            name = normalized;
            baseIndex = -1;
        }
        weight = weightRef[0];
        styleFlags = styleRef[0];

        if (source == null) return fallbackFace(baseIndex, weight, italicAngle, weightFlags, options);

        // A non-default codepage decides the charset. Otherwise it is SYMBOL or ANSI, as chosen in
        // hintType.
        FontCharset hint = hintType(codepage, baseIndex, flags);
        boolean doubleByte = CharsetMap.isDoubleByte(hint);
        boolean italic = (styleFlags & 0x40) != 0;

        PdfKey specialName = specialFamilyName(styleFlags, name);
        if (specialName != null) name = specialName;

        // The lookup first tries the stripped name, then the full request name. The second try is
        // skipped after a comma split, when nothing was stripped, or when a dash suffix was taken
        // as a style list.
        PdfKey loaded = findLoadedName(normalizeName(name));
        if (loaded == null && !name.equals(normalized) && !hasComma) {
            if (!hasDash || !usedDash[0]) loaded = findLoadedName(normalizeName(normalized));
        }

        // Held in an array so that applyMyriadRule can clear the serif bit in place.
        int[] flagsRef = {weightFlags};
        // A listed or built-in match drops the caller's italic angle. For a built-in index, the style is
        // folded in: index 4 with bold becomes 5.
        if (loaded != null || baseIndex != -1) {
            italicAngle = 0;
            if (styleFlags == 0) weight = 400;
            if (loaded != null) name = loaded;
            if (baseIndex != -1) {
                baseIndex = adjustForStyle(baseIndex, styleFlags);
                name = NameIndex.keyAt(baseIndex);
            }
        } else {
            // For an unmatched single-byte font (other than MyriadPro), italic comes from the
            // caller's angle and, unless locked, weight returns to the value before the bold bump.
            if (!doubleByte) {
                if (!applyMyriadRule(name, flagsRef)) {
                    italic = italicAngle != 0;
                    if (!locked) weight = requestedWeight;
                }
                // Names with "Narrow" or "Condensed" after the first byte are opened as
                // ArialNarrow.
                if (isNarrow(normalized)) name = ARIAL_NARROW;
            } else {
                // Double-byte fonts keep the computed weight and italic for this open; the style
                // is only noted on options.
                options.setDoubleByte(true);
                if (styleFlags != 0) options.setDoubleByteWeight(weight);
                if ((styleFlags & 0x40) != 0) options.setDoubleByteItalic(true);
            }
            // Caller flag 0x40 forces italic on every unmatched request.
            if ((flags & 0x40) != 0) italic = true;
        }

        Object face = source.openFont(weight, italic, hint, flagsRef[0], name);
        if (face != null) {
            return faceFromSource(face, normalized, weight, italic, italicAngle, hint, options);
        }

        // The double-byte retry goes back to the requested weight.
        if (doubleByte) {
            italic = italicAngle != 0;
            weight = requestedWeight;
        }
        if (loaded != null) {
            // A listed name is loaded directly. If that fails, the fallback uses the weight from
            // before the bold bump.
            Object handle = source.loadFont(loaded);
            if (handle == null) return fallbackFace(baseIndex, requestedWeight, italicAngle, flagsRef[0], options);
            return faceFromSource(handle, normalized, weight, italic, italicAngle, hint, options);
        }
        if (hint == FontCharset.SYMBOL) {
            // Only an exact "Symbol" gets built-in face 12 with family "Chrome Symbol".
            if (normalized.equals(SYMBOL_NAME)) {
                options.setFamily(CHROME_SYMBOL);
                options.setCharset(FontCharset.SYMBOL);
                return fallbackFace(12, requestedWeight, italicAngle, flagsRef[0], options);
            }
            // The retry clears flag bit 4 and uses DEF_ANSI, so hintType gives ANSI and the retry
            // cannot reach this branch again.
            return resolveFace(name, trueType, flags & ~4, weight, italicAngle, Codepage.DEF_ANSI, options);
        }
        if (hint == FontCharset.ANSI) return fallbackFace(baseIndex, requestedWeight, italicAngle, flagsRef[0], options);

        // For other charsets, the first request registered with the same charset stands in. If
        // that font cannot be loaded, the result is null rather than a fallback.
        ensureLoaded();
        PdfKey requestedName = null;
        for (Request req : requests) {
            if (req.hint() == hint) { requestedName = req.name(); break; }
        }
        if (requestedName == null) return fallbackFace(baseIndex, requestedWeight, italicAngle, flagsRef[0], options);
        Object handle = source.loadFont(requestedName);
        if (handle == null) return null;
        return faceFromSource(handle, normalized, weight, italic, italicAngle, hint, options);
    }

    private static final PdfKey ARIAL_NARROW = PdfKey.of("ArialNarrow");
    private static final PdfKey SYMBOL_NAME = PdfKey.of("Symbol");
    private static final PdfKey CHROME_SYMBOL = PdfKey.of("Chrome Symbol");
    private static final PdfKey MYRIAD_PRO = PdfKey.of("MyriadPro");

    record FontAlias(String postScriptName, String displayName) {}

    /**
     * Matched by case-sensitive substring in array order; the first alias found gives the display
     * name.
     */
    private static final FontAlias[] ALIASES = {
            new FontAlias("AGaramondPro",    "Adobe Garamond Pro"),
            new FontAlias("BankGothicBT-Medium", "BankGothic Md BT"),
            new FontAlias("ForteMT",          "Forte"),
    };

    private static PdfKey specialFamilyName(int styleFlags, PdfKey name) {
        // Any name containing "Script" is decided here and never reaches the aliases. With the
        // bold bit it becomes "ScriptMTBold" whatever else it contains, and with none of the
        // listed words it gives null.
        if (containsName(name, "Script")) {
            if ((styleFlags & 0x40000) != 0) return PdfKey.of("ScriptMTBold");
            if (containsName(name, "Palace")) return PdfKey.of("PalaceScriptMT");
            if (containsName(name, "French")) return PdfKey.of("FrenchScriptMT");
            if (containsName(name, "FreeStyle")) return PdfKey.of("FreeStyleScript");
            return null;
        }
        for (FontAlias alias : ALIASES) {
            if (containsName(name, alias.postScriptName())) return PdfKey.of(alias.displayName());
        }
        return null;
    }

    private static boolean applyMyriadRule(PdfKey name, int[] flagsRef) {
        // The name must be exactly "MyriadPro". Clearing 0x10 stops the serif fallback, and the
        // true result keeps the style-derived weight and italic.
        if (!name.equals(MYRIAD_PRO)) return false;
        flagsRef[0] &= ~0x10;
        return true;
    }

    private static boolean isNarrow(PdfKey name) {
        // The match must start after byte 0, so a name beginning with "Narrow" does not count.
        return indexOfName(name, "Narrow") > 0 || indexOfName(name, "Condensed") > 0;
    }

    private static boolean containsName(PdfKey name, String needle) {
        return indexOfName(name, needle) >= 0;
    }

    private static int indexOfName(PdfKey name, String needle) {
        // A plain case-sensitive byte search that returns the first offset; an empty needle gives
        // 0.
        byte[] haystack = name.toBytes();
        byte[] pattern = needle.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i + pattern.length <= haystack.length; i++) {
            boolean match = true;
            for (int j = 0; j < pattern.length; j++) {
                if (haystack[i + j] != pattern[j]) { match = false; break; }
            }
            if (match) return i;
        }
        return -1;
    }

    /**
     * The index path ignores weight, italic angle and flags and leaves options untouched. Every face here
     * is cached for the resolver's whole lifetime.
     */
    private FontSource fallbackFace(int familyIndex, int weight, int italicAngle,
                                    int styleFlags, FontOptions options) {
        // A family index picks one of the 14 cached slots, opened on first use.
        if (familyIndex != -1) {
            if (familyFaces[familyIndex] == null)
                familyFaces[familyIndex] = FontSource.open(engine, NameIndex.dataAt(familyIndex), 0);
            return familyFaces[familyIndex];
        }
        // options is reset before it is filled, so nothing from an earlier request stays in it.
        options.reset();
        options.setItalicAngle(italicAngle);
        if (weight != 0) options.setWeight(weight);
        // Flag 0x10 (serif) selects the built-in roman face; every other request gets the sans face.
        if ((styleFlags & 0x10) != 0) {
            return fallbackFace(8, weight, italicAngle, styleFlags, options);
        }
        options.setFamily(PdfKey.of("Chrome Sans"));
        // The sans face is opened once and shared by every later non-serif fallback.
        if (sansFace == null) sansFace = FontSource.open(engine, NameIndex.sansData(), 0);
        return sansFace;
    }

    FontSource faceFromSource(Object handle, PdfKey requestedName,
                              int weight, boolean italic, int italicAngle,
                              FontCharset hint, FontOptions options) {
        PdfKey intrinsicName = source.getFontName(handle);
        boolean hasIntrinsicName = intrinsicName != null && !intrinsicName.isEmpty();
        // A DEFAULT hint is replaced by the encoding the backend reports for the font.
        if (hint == FontCharset.DEFAULT) hint = source.getEncoding(handle);

        FontSource face;
        int ttcfSize = source.getTableSize(handle, FontLookup.TTCF_TAG);
        int tableSize = source.getTableSize(handle, 0);
        // A font with neither a TTCF table nor any data for tag 0 is released and gives null.
        if (ttcfSize == 0 && tableSize == 0) {
            source.releaseFont(handle);
            return null;
        }

        final Object finalHandle = handle;
        // Collection data is cached by content. Single-font data is cached by requested name,
        // weight and italic, and is read only on a cache miss.
        if (ttcfSize > 0) {
            face = loadFaceByHash(finalHandle, ttcfSize, tableSize);
        } else {
            face = loadFace(requestedName, weight, italic, tableSize,
                    () -> source.getTable(finalHandle, 0));
        }

        // Once the size check has passed, the handle is released on every path, whether or not a
        // face was built.
        source.releaseFont(handle);
        if (face == null) return null;

        // Name preference: the backend's name, then the face's family plus style, then the
        // requested name.
        PdfKey resolvedName = requestedName;
        if (hasIntrinsicName) resolvedName = intrinsicName;
        else { PdfKey generated = faceName(face); if (!generated.isEmpty()) resolvedName = generated; }

        options.setResolved(resolvedName, hint, weight, italic, italicAngle,
                face.isBold(), face.isItalic());
        return face;
    }

    /**
     * Cached by name string, weight and italic; a cache hit never runs the loader. Data whose length
     * differs from expectedSize gives null, and failed opens are not cached.
     */
    FontSource loadFace(PdfKey name, int weight, boolean italic, int expectedSize, Supplier<byte[]> loader) {
        String key = name + "/" + weight + "/" + italic;
        // A hit skips the size check as well as the loader.
        FontSource cached = facesByKey.get(key);
        if (cached != null) return cached;
        byte[] data = loader.get();
        // A length different from the one the backend reported is treated as a failed read.
        if (data == null || data.length == 0 || data.length != expectedSize) return null;
        FontSource face = FontSource.open(engine, data, 0);
        if (face != null) facesByKey.put(key, face);
        return face;
    }

    FontSource loadFaceByHash(Object handle, int ttcfSize, int tableSize) {
        // A face table larger than its collection gives null.
        if (tableSize > ttcfSize) return null;
        byte[] data = source.getTable(handle, FontLookup.TTCF_TAG);
        if (data == null || data.length != ttcfSize) return null;
        // Cache key: data length in the high half, content hash in the low half
        long key = ((long) data.length << 32) | (hashBytes(data) & 0xFFFFFFFFL);
        FontSource[] bucket = facesByHash.computeIfAbsent(key, k -> new FontSource[16]);
        // The face offset is the registry entry's offset, or else the table size counted back from
        // the end. For 10000 bytes of collection and a 4000-byte table, that is offset 6000.
        int faceIndex = FontParser.findFaceIndex(ByteSpan.of(data),
                handle instanceof FontRegistry.FontEntry entry ? entry.getOffset() : data.length - tableSize);
        // Only face indexes 0 to 15 fit a bucket; any other index gives null.
        if (faceIndex < 0 || faceIndex >= bucket.length) return null;
        if (bucket[faceIndex] != null) return bucket[faceIndex];
        FontSource face = FontSource.open(engine, data, faceIndex);
        if (face != null) bucket[faceIndex] = face;
        return face;
    }

    // Sums big-endian 32-bit words over at most the first 1024 bytes
    private static int hashBytes(byte[] data) {
        int h = 0;
        // Sums wrap on overflow, and a trailing part-word is ignored. Bytes 00 00 01 00 give 256,
        // and data shorter than 4 bytes hashes to 0.
        for (int i = 0; i + 4 <= data.length && i < 1024; i += 4) {
            h += ((data[i] & 0xFF) << 24)
               | ((data[i + 1] & 0xFF) << 16)
               | ((data[i + 2] & 0xFF) << 8)
               | (data[i + 3] & 0xFF);
        }
        return h;
    }

    private PdfKey findLoadedName(PdfKey normalized) {
        ensureLoaded();
        // Searching newest first means the latest name with the same normalized form wins.
        // Fallbacks are checked only when no recorded name matches.
        for (int i = loadedNames.size() - 1; i >= 0; i--) {
            PdfKey actual = loadedNames.get(i);
            if (normalizeName(actual).equals(normalized)) return actual;
        }
        for (int i = fallbacks.size() - 1; i >= 0; i--) {
            Fallback fb = fallbacks.get(i);
            if (normalizeName(fb.original()).equals(normalized)) return fb.replacement();
        }
        return null;
    }

    // Drops spaces, dashes and commas, cuts at a '+' after the first byte, lower-cases ASCII
    static PdfKey normalizeName(PdfKey wide) {
        // Example: "Times New Roman" becomes "timesnewroman", and "Arial-Bold+X" becomes
        // "arialbold". A '+' at byte 0 is kept because the cut starts at byte 1.
        byte[] bytes = wide.toBytes();
        byte[] buf = new byte[bytes.length];
        int len = 0;
        for (byte b : bytes) if (b != ' ' && b != '-' && b != ',') buf[len++] = b;
        for (int i = 1; i < len; i++) {
            if (buf[i] == '+') { len = i; break; }
        }
        for (int i = 0; i < len; i++) if (buf[i] >= 'A' && buf[i] <= 'Z') buf[i] += 32;
        return PdfKey.ofRange(buf, 0, len);
    }

    static PdfKey normalizeRequest(PdfKey wide, boolean trueType) {
        PdfKey name = wide;
        // A TrueType name loses a leading '@' and then keeps its spaces; otherwise all spaces are
        // removed.
        if (trueType && name.length() > 0 && name.unsignedByteAt(0) == '@') name = name.dropFirst(1);
        else name = removeByte(name, (byte) ' ');
        // The subset prefix is stripped after the space handling, and a name NameIndex knows is
        // replaced by its key.
        name = FontParser.stripSubsetPrefix(name);
        int idx = NameIndex.lookupIndex(name);
        if (idx != -1) name = NameIndex.keyAt(idx);
        return name;
    }

    private static StyleEntry findStyleSuffix(PdfKey name, boolean atEnd) {
        // Matching ignores ASCII case. With atEnd false the word must start the name, so the token
        // "Bolder" matches "Bold".
        if (name.length() == 0) return null;
        for (StyleEntry style : STYLES) {
            int len = style.name().length();
            if (len <= name.length() && matchesAt(name, atEnd ? name.length() - len : 0, style.name()))
                return style;
        }
        return null;
    }

    private static boolean parseStyleList(PdfKey list, boolean[] usedDash, int[] weightRef, int[] styleRef) {
        // Tokens are split on commas. The first must begin with a style word or the list is
        // rejected. "BoldItalic" sets weight 700 and both bits, a second bold token raises the
        // weight to 900, and a lone "Italic" sets the italic bit and stops. An "Italic" token
        // after a bold token returns true instead. An empty list returns false.
        if (list.length() == 0) return false;
        boolean fixedSize = true;
        for (int start = 0; start < list.length(); ) {
            PdfKey part = styleToken(list, start);
            StyleEntry entry = findStyleSuffix(part, false);
            if ((start != 0 && !usedDash[0]) || (start == 0 && entry == null)) return true;
            int flags = 0;
            if (entry != null) { usedDash[0] = true; flags = entry.flags(); }
            if ((flags & 0x40000) != 0) {
                if ((styleRef[0] & 0x40000) != 0) { weightRef[0] = 900; }
                else { weightRef[0] = 700; styleRef[0] |= 0x40000; }
                fixedSize = false;
            }
            if ((flags & 0x40) != 0 && (flags & 0x40000) != 0)
            { styleRef[0] |= 0x40; }
            else if ((flags & 0x40) != 0) {
                if (!fixedSize) return true;
                styleRef[0] |= 0x40;
                return false;
            }
            start += part.length() + 1;
        }
        return false;
    }

    private static PdfKey styleToken(PdfKey list, int start) {
        // The token runs from start to the next comma or to the end; substring takes a start and a
        // length.
        int end = list.length();
        for (int i = start; i < list.length(); i++) {
            if (list.unsignedByteAt(i) == ',') { end = i; break; }
        }
        return list.substring(start, end - start);
    }

    private static int adjustForStyle(int i, int styleFlags) {
        // Only the regular bases 0, 4 and 8 shift: +1 for bold, +2 for bold italic, +3 for italic.
        // This matches styleBits, so base 8 with italic gives 11, and 11 % 4 == 3 is italic.
        if (styleFlags == 0 || (i != 0 && i != 4 && i != 8)) return i;
        boolean bold = (styleFlags & 0x40000) != 0;
        boolean ital = (styleFlags & 0x40) != 0;
        if (bold && ital) return i + 2;
        if (bold) return i + 1;
        if (ital) return i + 3;
        return i;
    }

    private static int toFlagBits(int flags) {
        int fl = 0;
        // Caller bit 0x02 becomes the serif bit 0x10 that fallbackFace tests, 0x08 becomes 0x40,
        // and 0x01 stays 1.
        if ((flags & 0x02) != 0) fl |= 0x10;
        if ((flags & 0x08) != 0) fl |= 0x40;
        if ((flags & 0x01) != 0) fl |= 1;
        return fl;
    }

    private static int weightClass(int i) {
        // Indexes 0 to 3 give class 1, 4 to 7 give 0, and 8 and above give 0x10, the serif bit.
        if (i < 4) return 1;
        if (i >= 8) return 0x10;
        return 0;
    }

    private static int styleBits(int i) {
        int bits = 0;
        if (i < 12) {
            // Within each group of four, offset 1 is bold, 2 is bold italic and 3 is italic.
            int mod = i % 4;
            if (mod == 1 || mod == 2) bits |= 0x40000;
            if (mod / 2 != 0) bits |= 0x40;
        }
        return bits;
    }

    private static FontCharset hintType(Codepage codepage, int baseIndex, int flags) {
        if (codepage != Codepage.DEF_ANSI) return CharsetMap.charsetOf(codepage);
        // Caller bit 4 means SYMBOL only when the name has no built-in index.
        if ((flags & 4) != 0 && baseIndex == -1) return FontCharset.SYMBOL;
        return FontCharset.ANSI;
    }

    private static boolean isSymbolFamily(PdfKey name, boolean trueType) {
        // A TrueType "Symbol" is not treated as a symbol family; ZapfDingbats always is. Both
        // match case-insensitively.
        return (!trueType && matchesWhole(name, "Symbol")) || matchesWhole(name, "ZapfDingbats");
    }

    private static int indexOfByte(PdfKey name, byte b) {
        for (int i = 0; i < name.length(); i++) if (name.unsignedByteAt(i) == b) return i;
        return -1;
    }

    private static int lastIndexOfByte(PdfKey name, byte b) {
        for (int i = name.length() - 1; i >= 0; i--) if (name.unsignedByteAt(i) == b) return i;
        return -1;
    }

    private static PdfKey removeByte(PdfKey name, byte toRemove) {
        byte[] bytes = name.toBytes();
        byte[] buf = new byte[bytes.length];
        int len = 0;
        for (byte b : bytes) if (b != toRemove) buf[len++] = b;
        return PdfKey.ofRange(buf, 0, len);
    }

    private static boolean matchesAt(PdfKey name, int offset, String test) {
        // An offset that would run past either end gives false instead of reading out of range.
        if (offset < 0 || offset + test.length() > name.length()) return false;
        for (int i = 0; i < test.length(); i++) {
            if (toLowerAscii(name.unsignedByteAt(offset + i)) != toLowerAscii(test.charAt(i)))
                return false;
        }
        return true;
    }

    private static boolean matchesWhole(PdfKey name, String test) {
        return name.length() == test.length() && matchesAt(name, 0, test);
    }

    private static int toLowerAscii(int c) {
        return (c >= 'A' && c <= 'Z') ? c + 32 : c;
    }

    static PdfKey faceName(FontSource face) {
        // Example: family "Arial" with style "Bold" gives "Arial Bold". A missing style or
        // "Regular" leaves the family alone, and no family gives EMPTY.
        String family = face.getFamilyName();
        if (family == null || family.isEmpty()) return PdfKey.EMPTY;
        String style = face.getStyleName();
        if (style != null && !style.isEmpty() && !style.equals("Regular")) family = family + " " + style;
        // Characters outside ISO-8859-1 become '?' in the key.
        return PdfKey.of(family.getBytes(StandardCharsets.ISO_8859_1));
    }
}
