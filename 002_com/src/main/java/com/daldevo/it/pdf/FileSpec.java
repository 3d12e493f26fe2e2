/*
 * Reads a PDF file specification, either a dictionary or a bare string, to get its file name or
 * the embedded stream it points to, and converts Windows and Mac paths to slash-separated form.
 * Both lookups follow the key order in osKeys, and a URL file system stops after UF and F.
 */
package com.daldevo.it.pdf;

public final class FileSpec {
    private static final PdfKey unicodeFileKey = PdfKey.of("UF");
    private static final PdfKey fileKey = PdfKey.of("F");
    private static final PdfKey embeddedFileKey = PdfKey.of("EF");
    private static final PdfKey fileSystemKey = PdfKey.of("FS");
    private static final PdfKey urlName = PdfKey.of("URL");
    /**
     * Indexes 0 and 1 hold the general names; platform names start at index 2, where the fallback
     * loops begin.
     */
    private static final PdfKey[] osKeys = new PdfKey[]{unicodeFileKey, fileKey, PdfKey.of("DOS"), PdfKey.of("Mac"), PdfKey.of("Unix")};
    private final PdfObject source;

    public FileSpec(PdfObject object) {
        this.source = object;
    }

    /**
     * UF is tried first, and F is decoded as ANSI only if UF gave nothing; a URL spec returns that
     * result as is. A string source is decoded directly, and a null source yields the empty value.
     */
    public Chars resolveFileName() {
        PdfDictionary spec = this.source != null ? this.source.asDictionary() : null;
        Chars raw = Chars.EMPTY;
        if (spec != null) {
            PdfHexString contents = resolveValue(spec.getDirectValue(unicodeFileKey));
            if (contents != null) {
                raw = contents.getRange();
            }
            if (raw.isEmpty()) {
                PdfHexString data = resolveValue(spec.getDirectValue(fileKey));
                if (data != null) {
                    raw = Chars.fromAnsi(data.getBytes().toBytes());
                }
            }
            if (urlName.equals(spec.getName(fileSystemKey))) {
                return raw;
            }
            if (raw.isEmpty()) {
                for (int i = 2; i < osKeys.length; i++) {
                    PdfHexString data = resolveValue(spec.getDirectValue(osKeys[i]));
                    if (data != null) {
                        return Chars.fromAnsi(data.getBytes().toBytes());
                    }
                }
            }
        } else {
            PdfHexString contents = this.source != null ? this.source.asHexString() : null;
            if (contents != null) {
                raw = Chars.fromAnsi(contents.getBytes().toBytes());
            }
        }
        return raw;
    }

    public PdfStream getEmbeddedFile() {
        PdfDictionary spec = this.source != null ? this.source.asDictionary() : null;
        if (spec == null) {
            return null;
        }
        PdfDictionary container = spec.getDictionary(embeddedFileKey);
        if (container == null) {
            return null;
        }
        // Only UF and F apply to a URL spec; a stream is returned only when the spec also has a
        // non-empty name under the same key.
        int end = urlName.equals(spec.getName(fileSystemKey)) ? 2 : osKeys.length;
        for (int i = 0; i < end; i++) {
            if (!spec.getString(osKeys[i]).isEmpty()) {
                PdfStream stream = container.getIndirect(osKeys[i]);
                if (stream != null) {
                    return stream;
                }
            }
        }
        return null;
    }

    private static PdfHexString resolveValue(PdfObject object) {
        return object != null ? object.asHexString() : null;
    }

    /**
     * When os.name is neither Windows nor Mac, the path is returned unchanged; otherwise
     * backslashes and colons become slashes, so C:\dir\f gives /C/dir/f.
     */
    public static Chars normalizePath(Chars path) {
        if (path == null || path.isEmpty()) {
            return Chars.EMPTY;
        }
        String os = System.getProperty("os.name", "");
        boolean windows = os.startsWith("Windows");
        boolean macintosh = os.startsWith("Mac");
        if (!windows && !macintosh) {
            return path;
        }
        int length = path.length();
        if (macintosh) {
            // A path beginning with Mac gets a leading slash, so Mac:dir:f becomes /Mac/dir/f.
            return path.substring(0, Math.min(3, length)).toString().equals("Mac") ? Chars.ofString("/" + toPathFrom(path, 0)) : Chars.ofString(toPathFrom(path, 0));
        }
        if (length > 1 && path.charAt(1) == ':') {
            StringBuilder builder = new StringBuilder("/");
            builder.append(path.charAt(0));
            // A relative drive path such as C:dir needs the slash added, giving /C/dir.
            if (length <= 2 || path.charAt(2) == '\\') {
                builder.append(toPathFrom(path, 2));
            } else {
                builder.append('/').append(toPathFrom(path, 2));
            }
            return Chars.ofString(builder.toString());
        }
        // A network path keeps one of its two leading backslashes, so \\server\share becomes
        // /server/share.
        if (length > 1 && path.charAt(0) == '\\' && path.charAt(1) == '\\') {
            return Chars.ofString(toPathFrom(path, 1));
        }
        return path.charAt(0) == '\\' ? Chars.ofString("/" + toPathFrom(path, 0)) : Chars.ofString(toPathFrom(path, 0));
    }

    private static String toPathFrom(Chars path, int offset) {
        StringBuilder builder = new StringBuilder(path.length() - offset);
        for (int i = offset; i < path.length(); i++) {
            char current = path.charAt(i);
            builder.append(current == '\\' || current == ':' ? '/' : current);
        }
        return builder.toString();
    }
}
