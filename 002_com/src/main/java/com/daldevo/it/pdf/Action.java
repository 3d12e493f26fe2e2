/*
 * Wraps one PDF action dictionary, which may be null, and reads its fields according to the
 * subtype named under S. type() gates most accessors: destination, file name and URI return an
 * empty result unless the subtype allows that field. Chained actions under Next are reached
 * through nextCount and nextAction, each wrapped in a new Action. targets, nextCount, nextAction
 * and javascript return empty results for a null dictionary instead of reading it.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

public final class Action {

    public enum Type {
        UNKNOWN,
        GO_TO,
        GO_TO_R,
        GO_TO_E,
        LAUNCH,
        THREAD,
        URI,
        SOUND,
        MOVIE,
        HIDE,
        NAMED,
        SUBMIT_FORM,
        RESET_FORM,
        IMPORT_DATA,
        JAVASCRIPT,
        SET_OCG_STATE,
        RENDITION,
        TRANS,
        GO_TO_3D_VIEW
    }

    /**
     * Position i holds the S name for Type.values()[i + 1], because UNKNOWN takes ordinal 0 and
     * has no name, so this order must track the enum exactly. For example "GoToR" sits at index 1
     * and maps to ordinal 2, GO_TO_R.
     */
    private static final PdfKey[] TYPE_NAMES = {
            PdfKey.of("GoTo"),
            PdfKey.of("GoToR"),
            PdfKey.of("GoToE"),
            PdfKey.of("Launch"),
            PdfKey.of("Thread"),
            PdfKey.of("URI"),
            PdfKey.of("Sound"),
            PdfKey.of("Movie"),
            PdfKey.of("Hide"),
            PdfKey.of("Named"),
            PdfKey.of("SubmitForm"),
            PdfKey.of("ResetForm"),
            PdfKey.of("ImportData"),
            PdfKey.of("JavaScript"),
            PdfKey.of("SetOCGState"),
            PdfKey.of("Rendition"),
            PdfKey.of("Trans"),
            PdfKey.of("GoTo3DView")};

    private static final PdfKey ACTION_KEY = PdfKey.of("Action");
    private static final PdfKey SUBTYPE_KEY = PdfKey.of("S");
    private static final PdfKey DEST_KEY = PdfKey.of("D");
    private static final PdfKey FILE_KEY = PdfKey.of("F");
    private static final PdfKey WIN_KEY = PdfKey.of("Win");
    private static final PdfKey NEW_WINDOW_KEY = PdfKey.of("H");
    private static final PdfKey NAMED_KEY = PdfKey.of("N");
    private static final PdfKey TARGET_KEY = PdfKey.of("T");
    private static final PdfKey JS_KEY = PdfKey.of("JS");
    private static final PdfKey URI_KEY = PdfKey.of("URI");
    private static final PdfKey BASE_KEY = PdfKey.of("Base");
    private static final PdfKey NEXT_KEY = PdfKey.of("Next");
    private static final PdfKey FLAGS_KEY = PdfKey.of("Flags");
    private static final PdfKey FIELDS_KEY = PdfKey.of("Fields");
    private static final PdfKey HIDE_KEY = PdfKey.of("Hide");
    private static final PdfKey COLON_KEY = PdfKey.of(":");

    /**
     * May be null; isPresent reports that case.
     */
    private final PdfDictionary dict;

    public Action(PdfDictionary dict) {
        this.dict = dict;
    }

    public boolean isPresent() {
        return dict != null;
    }

    public PdfDictionary dictionary() {
        return dict;
    }

    public Type type() {
        // Classification stops at UNKNOWN when ActionUtil.typeEqualsOrAbsent rejects the
        // dictionary for the Action key.
        if (!ActionUtil.typeEqualsOrAbsent(dict, ACTION_KEY)) {
            return Type.UNKNOWN;
        }
        PdfKey value = dict.getNameObject(SUBTYPE_KEY);
        if (value == null || value.isEmpty()) {
            return Type.UNKNOWN;
        }
        // Linear scan of the name table; an S name not in it falls through to UNKNOWN.
        for (int index = 0; index < TYPE_NAMES.length; index++) {
            if (value.equals(TYPE_NAMES[index])) {
                return Type.values()[index + 1];
            }
        }
        return Type.UNKNOWN;
    }

    public DestinationAction destination(CoreDocument document) {
        Type t = type();
        // Only the three go-to subtypes read D; any other subtype gets a DestinationAction
        // wrapping null.
        if (t != Type.GO_TO && t != Type.GO_TO_R && t != Type.GO_TO_E) {
            return new DestinationAction(null);
        }
        return DestinationAction.fromObject(document, dict.getDirectValue(DEST_KEY));
    }

    public Chars fileName() {
        Type t = type();
        if (t != Type.GO_TO_R
                && t != Type.GO_TO_E
                && t != Type.LAUNCH
                && t != Type.SUBMIT_FORM
                && t != Type.IMPORT_DATA) {
            return Chars.EMPTY;
        }
        // F is resolved through FileSpec first for every allowed subtype; only a Launch action
        // without F falls back to the F name in its Win dictionary, read as ANSI text.
        PdfObject file = dict.getDirectValue(FILE_KEY);
        if (file != null) {
            return new FileSpec(file).resolveFileName();
        }
        if (t != Type.LAUNCH) {
            return Chars.EMPTY;
        }
        PdfDictionary win = dict.getDictionary(WIN_KEY);
        if (win == null) {
            return Chars.EMPTY;
        }
        return Chars.fromAnsi(win.getName(FILE_KEY).view());
    }

    public PdfKey uri(CoreDocument document) {
        if (type() != Type.URI) {
            return PdfKey.EMPTY;
        }
        PdfKey uri = dict.getName(URI_KEY);
        PdfDictionary root = document != null ? document.getRootDictionary() : null;
        PdfDictionary uriDict = root != null ? root.getDictionary(URI_KEY) : null;
        // Prefixing needs a catalog URI dictionary whose Base is a hex string or stream, so a null
        // document skips it. A URI with no colon, or one starting with a colon, counts as
        // relative: with URI docs/a.html the result is the Base bytes followed by docs/a.html.
        if (uriDict != null) {
            OptionalInt index = uri.indexOf(COLON_KEY.view());
            if (index.isEmpty() || index.getAsInt() == 0) {
                PdfObject base = uriDict.getDirectValue(BASE_KEY);
                if (base != null && (base.isHexString() || base.isStream())) {
                    uri = new PdfStringBuilder()
                            .appendString(base.getBytes())
                            .appendString(uri)
                            .toByteString();
                }
            }
        }
        return uri;
    }

    public boolean isNewWindow() {
        // True is passed as the fallback, so an action without H reports a new window.
        return dict.getBoolean(NEW_WINDOW_KEY, true);
    }

    public PdfKey namedAction() {
        return dict.getName(NAMED_KEY);
    }

    public int flags() {
        return dict.getInt(FLAGS_KEY);
    }

    public boolean hasFields() {
        return dict.hasKey(FIELDS_KEY);
    }

    public List<PdfObject> targets() {
        List<PdfObject> values = new ArrayList<>();
        if (dict == null) {
            return values;
        }
        // This reads the raw S name rather than calling type(), so the Type check is not applied.
        // Hide takes its targets from T, which may be a single value or an array; every other
        // subtype uses a Fields array.
        PdfKey subtype = dict.getName(SUBTYPE_KEY);
        PdfObject value = HIDE_KEY.equals(subtype)
                ? dict.getDirectValue(TARGET_KEY)
                : dict.getArray(FIELDS_KEY);
        if (value == null) {
            return values;
        }
        // A single dictionary or hex string becomes a one-element list; array elements are copied
        // in order with null entries skipped, and any other value gives an empty list.
        if (value.isDictionary() || value.isHexString()) {
            values.add(value);
            return values;
        }
        PdfArray array = value.asArray();
        if (array == null) {
            return values;
        }
        for (int index = 0; index < array.size(); index++) {
            PdfObject element = array.get(index);
            if (element != null) {
                values.add(element);
            }
        }
        return values;
    }

    public Chars javascript() {
        PdfObject js = javascriptObject();
        // A stream is decoded by StreamDecoder and its bytes converted to text; a hex string is
        // returned as its raw range, and anything else as empty.
        if (js != null && js.isStream()) {
            StreamDecoder decoder = new StreamDecoder(js.getStream());
            decoder.decode();
            return FilterChain.decodeText(decoder.decodedBytes());
        }
        return js != null ? js.getRange() : Chars.EMPTY;
    }

    public int nextCount() {
        if (dict == null || !dict.hasKey(NEXT_KEY)) {
            return 0;
        }
        PdfObject next = dict.getDirectValue(NEXT_KEY);
        if (next == null) {
            return 0;
        }
        // Next may be one dictionary, counted as 1, or an array, counted by its size including any
        // entries that are not dictionaries.
        if (next.isDictionary()) {
            return 1;
        }
        PdfArray array = next.asArray();
        return array != null ? array.size() : 0;
    }

    public Action nextAction(int index) {
        if (dict == null || !dict.hasKey(NEXT_KEY)) {
            return new Action(null);
        }
        PdfObject next = dict.getDirectValue(NEXT_KEY);
        if (next == null) {
            return new Action(null);
        }
        // An array is indexed directly, a single dictionary answers only index 0, and every other
        // case yields an Action over null, so callers test isPresent.
        PdfArray array = next.asArray();
        if (array != null) {
            return new Action(array.getDictionary(index));
        }
        PdfDictionary single = next.asDictionary();
        if (single != null && index == 0) {
            return new Action(single);
        }
        return new Action(null);
    }

    /**
     * Only hex-string or stream JS values are accepted; any other kind reads as absent.
     */
    private PdfObject javascriptObject() {
        if (dict == null) {
            return null;
        }
        PdfObject js = dict.getDirectValue(JS_KEY);
        if (js != null && (js.isHexString() || js.isStream())) {
            return js;
        }
        return null;
    }
}
