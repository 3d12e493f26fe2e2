/*
 * Recursively walks the registered directories for .ttf, .ttc and .otf files. Each SFNT face's
 * table directory and its name, OS/2 and maxp tables are parsed into a FontEntry, keyed by family
 * plus style in a name-ordered TreeMap where the first registration wins. Call addDirectory first,
 * then scan. matchFont, openFont, loadFont and the listing methods only read fontsByName. openFont
 * tries the PDF standard alias table first, then scores every entry that supports the requested
 * charset. getTable and getTableSize locate tables through the entry's saved table directory, and
 * getTable re-reads the whole file on every call.
 */
package com.daldevo.it.pdf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.TreeMap;

/**
 * 字体扫描与匹配器。
 *
 * <p>
 * 该类负责遍历字体目录、注册 TTF/TTC/OTF 文件，并根据请求的字体家族、
 * 粗细、斜体与编码属性选择最接近的候选项。同时提供常见标准字体名到系统字体的别名回退。
 *
 * <h3>索引结构</h3>
 * <p>
 * 维护一个 fontsByName：
 *
 * <pre>
 * Map&lt;PdfKey, FontEntry&gt;
 * 同名条目只保留首个注册的。
 * </pre>
 *
 * <h3>字体匹配打分</h3>
 * <p>
 * matchFont 最高 68 分：bold(16) + italic(16) + serif(16)
 * + script(8) + fixed-pitch(8)，名称条件满足时再加 4。
 * 要求名称匹配时，候选名称还需通过后缀边界检查（匹配处之后不能紧跟小写字母）。</p>
 *
 * <h3>别名表</h3>
 * <p>
 * STANDARD_FONT_ALIASES 把 PDF 标准字体（Helvetica / Times-Roman / Courier
 * 等）
 * 映射到 Arial / Times New Roman / Courier New。</p>
 */
public final class FontRegistry implements FontLookup {
    

    /** 字体文件扫描得到的外部字体条目。 */
    public static final class FontEntry {
        /** 字体文件路径（UTF-8 字节）。 */
        final PdfKey path;
        /** 字体名称。 */
        final PdfKey name;
        /** 表目录字节。 */
        final byte[] tableDirectory;
        /** 字体在文件内的偏移。 */
        final int offset;
        /** 字体文件长度。 */
        final int fileLength;
        /** 字符集标志位。 */
        int flags;
        /** 解析出的样式标志。 */
        int style;
        /** 从 maxp 表读取的数值。 */
        int glyphCount;

        /**
         * Only path, name, table directory, face offset and file length are fixed here.
         * registerFaces sets flags, style and glyphCount after construction and before the entry goes
         * into the map. tableDirectory receives the face's table directory bytes, which getTable and
         * getTableSize search by tag.
         */
        public FontEntry(PdfKey path, PdfKey name, byte[] tableDirectory, int offset, int fileLength) {
            this.path = path;
            this.name = name;
            this.tableDirectory = tableDirectory;
            this.offset = offset;
            this.fileLength = fileLength;
        }

        /** 返回字体名称。 */
        public PdfKey getName() {
            return name;
        }

        /** 返回字体在文件内的偏移。 */
        public int getOffset() {
            return offset;
        }

        /** 返回字体文件路径。 */
        public PdfKey getPath() {
            return path;
        }

        /** 判断字体是否为粗体。 */
        public boolean isBold() {
            return FontParser.isForceBold(style);
        }

        /** 判断字体是否为斜体。 */
        public boolean isItalic() {
            return FontParser.isItalic(style);
        }

        /** 判断字符集是否被支持。 */
        boolean supportsEncoding(int mask, FontCharset encoding) {
            // mask is the signature bit of the requested charset. A DEFAULT request accepts any
            // entry, even one whose flags are 0. Example: flags 0x21 with mask 0x20 gives true.
            return (flags & mask) != 0 || encoding == FontCharset.DEFAULT;
        }

        /** 对候选字体做加权打分。 */
        int scoreMatch(int weight, boolean italic, int requestFlags, boolean nameMatches) {
            // Each test compares the entry's style with the request, so a match scores whether the
            // trait is present or absent. The maximum is 16+16+16+8+8+4 = 68 (0x44), which
            // matchFont treats as a perfect match.
            int score = 0;
            // Weight 400 or less counts as a non-bold request, so a non-bold entry also earns 16
            // here. Example: weight 700 against a bold entry scores 16, and weight 700 against a
            // regular entry scores 0.
            if (FontParser.isForceBold(style) == (weight > 400)) {
                score += 16;
            }
            if (FontParser.isItalic(style) == italic) {
                score += 16;
            }
            // The entry's serif bit is set in registerFaces only when the family name contains
            // "Serif".
            if (FontParser.isSerif(style) == FontParser.hasFlagBit16(requestFlags)) {
                score += 16;
            }
            if (FontParser.isScript(style) == FontParser.isItalicStyle(requestFlags)) {
                score += 8;
            }
            if (FontParser.isFixedPitch(style) == FontParser.isFixedWidth(requestFlags)) {
                score += 8;
            }
            // The 4-point bonus only decides between candidates whose style points are tied. It
            // can never outweigh a single 8-point mismatch.
            if (nameMatches) {
                score += 4;
            }
            return score;
        }
    }

    /** TrueType 名称表标签。 */
    private static final int TAG_NAME = FontLookup.fourCcToInt('n', 'a', 'm', 'e');
    /** OS/2 表标签。 */
    private static final int TAG_OS2 = FontLookup.fourCcToInt('O', 'S', '/', '2');
    /** maxp 表标签。 */
    private static final int TAG_MAXP = FontLookup.fourCcToInt('m', 'a', 'x', 'p');

    /** 常规样式名称。 */
    private static final PdfKey REGULAR_STYLE = PdfKey.of("Regular");
    /** 当前目录项标识。 */
    private static final PdfKey CURRENT_DIR = PdfKey.of(".");
    /** 上级目录项标识。 */
    private static final PdfKey PARENT_DIR = PdfKey.of("..");
    /** TrueType 字体后缀。 */
    private static final PdfKey TTF_SUFFIX = PdfKey.of(".ttf");
    /** TrueType Collection 字体后缀。 */
    private static final PdfKey TTC_SUFFIX = PdfKey.of(".ttc");
    /** OpenType 字体后缀。 */
    private static final PdfKey OTF_SUFFIX = PdfKey.of(".otf");
    /** 等宽回退字体名称。 */
    private static final PdfKey COURIER_NEW = PdfKey.of("Courier New");
    /** 粗体匹配视图。 */
    private static final PdfName BOLD = PdfName.of("Bold");
    /** 斜体匹配视图。 */
    private static final PdfName ITALIC = PdfName.of("Italic");
    /** 斜体匹配视图。 */
    private static final PdfName OBLIQUE = PdfName.of("Oblique");
    /** 衬线字体匹配视图。 */
    private static final PdfName SERIF = PdfName.of("Serif");
    /** 路径分隔符字节。 */
    private static final byte[] SEPARATOR = System.getProperty("file.separator", "\\")
            .getBytes(StandardCharsets.US_ASCII);
    /** 已注册的字体目录列表。 */
    private final List<PdfKey> directories = new ArrayList<>();

    /** 按字体名索引的扫描结果。 */
    private final Map<PdfKey, FontEntry> fontsByName = new TreeMap<>((a, b) -> a.compareTo(b.view()));

    /** 记录一个待扫描的字体目录。 */
    public void addDirectory(PdfKey dir) {
        // Duplicates are not filtered, so a directory added twice is scanned twice. The
        // containsKey check in registerFaces still keeps one entry per name.
        directories.add(dir);
    }

    /** 遍历所有已注册目录并刷新扫描结果。 */
    @Override
    public void scan() {
        // fontsByName is never cleared, so repeated scans only add names not seen before. On a
        // name collision, the directory listed earlier wins.
        for (PdfKey dir : directories) {
            scanDirectory(dir);
        }
    }

    /** 递归扫描字体目录。 */
    private void scanDirectory(PdfKey dir) {
        // When FolderReader.open returns null, this directory and everything under it is skipped
        // without error.
        FolderReader reader = FolderReader.open(dir);
        if (reader == null) {
            return;
        }
        FolderReader.Entry entry;
        while ((entry = reader.next()) != null) {
            PdfKey entryName = entry.name();
            if (entry.directory()) {
                // Skipping "." and ".." keeps the recursion from revisiting the current or parent
                // directory forever.
                if (entryName.equals(CURRENT_DIR) || entryName.equals(PARENT_DIR)) {
                    continue;
                }
            } else {
                // Names shorter than four bytes cannot end in a four-byte extension, and
                // takeLast(4) below needs at least four bytes.
                if (entryName.length() < 4) {
                    continue;
                }
                // The suffix is lowercased so that "ARIAL.TTF" is accepted along with "arial.ttf".
                PdfKey suffix = entryName.takeLast(4).toLowerCase();
                if (!suffix.equals(TTF_SUFFIX) && !suffix.equals(TTC_SUFFIX) && !suffix.equals(OTF_SUFFIX)) {
                    continue;
                }
            }
            PdfKey path = joinPath(dir, entryName);
            if (entry.directory()) {
                scanDirectory(path);
            } else {
                registerFontFile(path);
            }
        }
    }

    /** 从字体文件中读取并注册可用字体。 */
    private void registerFontFile(PdfKey file) {
        // The whole file is read into memory. Anything under 12 bytes cannot hold even an SFNT
        // offset table or a TTC header.
        byte[] data = readFileBytes(file);
        if (data == null || data.length < 12) {
            return;
        }
        // Any signature other than the collection tag is treated as a single face at offset 0, and
        // this covers .otf files too.
        int sig = ByteReader.readU32BE(ByteSpan.of(data, 0, 4));
        if (sig != FontLookup.TTCF_TAG) {
            registerFaces(file, data, 0);
        } else {
            // The face count sits at byte 8 of the collection header. The check runs in long so a
            // large count cannot overflow. Example: 3 faces need 12 + 12 = 24 bytes. A negative
            // count passes the check but makes the loop run zero times.
            int count = ByteReader.readU32BE(ByteSpan.of(data, 8, 4));
            if (12L + (long) count * 4L > (long) data.length) {
                return;
            }
            for (int i = 0; i < count; ++i) {
                // Each face offset is bounds-checked inside registerFaces, not here.
                int offset = ByteReader.readU32BE(ByteSpan.of(data, 12 + i * 4, 4));
                this.registerFaces(file, data, offset);
            }
        }
    }

    /** 从 SFNT 字体面创建并注册条目。 */
    private void registerFaces(PdfKey file, byte[] data, int offset) {
        // The sum is computed in long so an offset near Integer.MAX_VALUE cannot wrap and pass the
        // check.
        if (offset < 0 || offset + 12L > data.length) {
            return;
        }
        // numTables is read at offset+4, and each table record takes 16 bytes after the 12-byte
        // header. Example: 10 tables need 160 bytes starting at offset+12.
        int numTables = ByteReader.readU16BE(ByteSpan.of(data, offset + 4, 2));
        int dirSize = numTables * 16;
        if (offset + 12L + dirSize > data.length) {
            return;
        }
        // Only the table records are copied. The entry keeps them for later tag lookups in
        // getTable and getTableSize. A face with zero tables is dropped.
        byte[] faceBytes = Arrays.copyOfRange(data, offset + 12, offset + 12 + dirSize);
        if (faceBytes.length == 0) {
            return;
        }
        ByteSpan faceSpan = ByteSpan.of(faceBytes);


        // A face without a name table, or whose name table lies outside the file, is never
        // registered.
        FontParser.TableLocation nameLoc = FontParser.findTable(faceSpan, TAG_NAME);
        if (nameLoc == null) {
            return;
        }
        byte[] nameTable = this.readTableData(data, nameLoc);
        if (nameTable == null) {
            return;
        }

        // The string read with selector 1 becomes the family. A face whose family string is empty
        // is ignored.
        PdfKey family = FontParser.readNameString(ByteSpan.of(nameTable), 1);
        if (family.isEmpty()) {
            return;
        }
        // The style is appended unless it equals "Regular". Example: "Arial" plus "Bold" becomes
        // "Arial Bold", while "Arial" plus "Regular" stays "Arial". These combined keys are what
        // the standard alias targets look up.
        var style = FontParser.readNameString(ByteSpan.of(nameTable), 2);
        if (!style.equals(REGULAR_STYLE)) {
            family = joinWithSpace(family, style);
        }

        // When the name is already registered, the face is dropped here, before its OS/2 or maxp
        // tables are read.
        if (this.fontsByName.containsKey(family)) {
            return;
        }

        FontEntry entry = new FontEntry(file, family, faceBytes, offset, data.length);

        // flags stays 0 when the OS/2 table is missing or out of bounds, and
        // convertCodePageFlags(0) then adds nothing.
        int flags = 0;
        FontParser.TableLocation os2Loc = FontParser.findTable(faceSpan, TAG_OS2);
        if (os2Loc != null) {
            byte[] os2Bytes = this.readTableData(data, os2Loc);
            if (os2Bytes != null) {
                flags = FontParser.readCodePageRange(ByteSpan.of(os2Bytes));
            }
        }
        entry.flags |= convertCodePageFlags(flags);

        FontParser.TableLocation maxpLoc = FontParser.findTable(faceSpan, TAG_MAXP);
        if (maxpLoc != null) {
            byte[] maxpBytes = this.readTableData(data, maxpLoc);
            if (maxpBytes != null) {
                // glyphCount keeps whatever readGlyphCount returns for maxp. A missing table leaves it
                // 0.
                entry.glyphCount = FontParser.readGlyphCount(ByteSpan.of(maxpBytes));
            }
        }

        // Bit 0x1 is set on every registered entry. getEncoding therefore reports at least ANSI
        // for it when no other charset bit is present.
        entry.flags |= 1;
        // The style bits come only from names. A style containing "Bold" sets 0x40000, a style
        // containing "Italic" or "Oblique" sets 0x40, and a family containing "Serif" sets 2. The
        // family here already includes the appended style.
        entry.style = 0;
        if (style.contains(BOLD)) {
            entry.style |= 0x40000;
        }
        if (style.contains(ITALIC) || style.contains(OBLIQUE)) {
            entry.style |= 0x40;
        }
        if (family.contains(SERIF)) {
            entry.style |= 2;
        }

        this.fontsByName.put(family, entry);
    }

    /** 将原始代码页位图转换为内部字符集标志。 */
    private static int convertCodePageFlags(int flags) {
        // Each code-page bit is remapped to an internal charset bit, which getEncoding and
        // supportsEncoding read later. Example: input 0x4 yields 0x2000, which getEncoding reports
        // as MSWIN_CYRILLIC. Input bits not listed below, such as 0x1, are dropped.
        if (flags == 0) {
            return 0;
        }
        int result = 0;
        if ((flags & 0x2) != 0) {
            result |= 0x8000;
        }
        if ((flags & 0x4) != 0) {
            result |= 0x2000;
        }
        if ((flags & 0x8) != 0) {
            result |= 0x80;
        }
        if ((flags & 0x10) != 0) {
            result |= 0x100;
        }
        if ((flags & 0x20) != 0) {
            result |= 0x400;
        }
        if ((flags & 0x40) != 0) {
            result |= 0x800;
        }
        if ((flags & 0x80) != 0) {
            result |= 0x1000;
        }
        if ((flags & 0x100) != 0) {
            result |= 0x200;
        }
        if ((flags & 0x10000) != 0) {
            result |= 0x4000;
        }
        if ((flags & 0x20000) != 0) {
            result |= 0x4;
        }
        if ((flags & 0x40000) != 0) {
            result |= 0x20;
        }
        if ((flags & 0x80000) != 0) {
            result |= 0x8;
        }
        if ((flags & 0x100000) != 0) {
            result |= 0x40;
        }
        if ((flags & 0x200000) != 0) {
            result |= 0x10;
        }
        if ((flags & 0x40000000) != 0) {
            result |= 0x10000;
        }
        // 0x80000000 is the int sign bit, and the mask test works on negative values too. It
        // yields 0x2, which getEncoding reports as SYMBOL.
        if ((flags & 0x80000000) != 0) {
            result |= 0x2;
        }
        return result;
    }

    /** 为请求字体选择最匹配的外部字体。 */
    public FontEntry matchFont(int weight, boolean italic, FontCharset encoding, int styleFlags, PdfKey name,
            boolean nameMatches) {
        // This bit must line up with the bits produced by convertCodePageFlags, because
        // supportsEncoding compares the two directly.
        int signature = FontSignatures.signatureBit(encoding);
        FontEntry best = null;
        int bestScore = 0;
        // The exact name is tried first. It only seeds the best result if it supports the charset,
        // and a score of 0x44 (68, the maximum) returns it immediately.
        if (nameMatches) {
            FontEntry named = this.fontsByName.get(name);
            if (named != null && named.supportsEncoding(signature, encoding)) {
                bestScore = named.scoreMatch(weight, italic, styleFlags, true);
                best = named;
                if (bestScore == 0x44) {
                    return named;
                }

            }
        }
        // The name bonus in the loop goes to candidates whose name length equals the requested
        // one. isBetterMatch also requires that the candidate contain the requested name, so in
        // practice only the exact name gains the bonus.
        PdfName nameView = name.view();
        // fontsByName is a TreeMap ordered by PdfKey.compareTo, so candidates arrive in name
        // order. Because ties never replace the best, the earliest name with the top score wins.
        for (FontEntry candidate : this.fontsByName.values()) {
            if (!candidate.supportsEncoding(signature, encoding)) {
                continue;
            }
            // When the named entry comes round again in the loop it scores the same as before.
            // That tie does not replace it.
            int score = candidate.scoreMatch(weight, italic, styleFlags,
                    nameMatches && nameView.length() == candidate.name.length());
            if (isBetterMatch(candidate, score, best, bestScore, name, nameMatches)) {
                bestScore = score;
                best = candidate;
            }
        }
        // best stays null when no entry supports the charset, when every score is 0 (which cannot
        // beat the initial 0), or when name matching is required and no candidate contains the
        // name.
        if (best != null) {
            return best;
        }
        // Fixed-width ANSI requests fall back to "Courier New" by exact name. The result is still
        // null if that font is not registered.
        if (encoding == FontCharset.ANSI && FontParser.isFixedWidth(styleFlags)) {
            return (FontEntry) this.loadFont(COURIER_NEW);
        }
        return null;
    }

    /** 判断候选字体是否比当前最优结果更匹配。 */
    private boolean isBetterMatch(FontEntry candidate, int score, FontEntry best, int bestScore, PdfKey name,
            boolean nameMatches) {
        // Because the comparison is strict, a tie keeps the earlier candidate. This is why
        // iteration order decides between equal scores.
        if (score <= bestScore) {
            return false;
        }
        if (!nameMatches) {
            return true;
        }


        // With name matching required, a higher score alone is not enough: the candidate must also
        // contain the requested name at a word-like boundary.
        return isSuffixBoundary(name.view(), candidate.name);
    }

    /** 判断名称是否包含请求名称，且匹配处之后不紧跟小写字母。 */
    static boolean isSuffixBoundary(PdfName view, PdfKey name) {
        // Only the first occurrence is checked. Example: requesting "Arial" accepts "Arial Bold",
        // because the byte at index 5 is a space. It rejects "Arialic", because 'i' is lowercase.
        OptionalInt found = name.indexOf(view, 0);
        if (found.isEmpty()) {
            return false;
        }
        int end = found.getAsInt() + view.length();
        // A match that ends exactly at the end of the name has no following byte, so it is
        // accepted.
        if (name.hasIndex(end) && CharUtil.isLowerAscii(name.byteAt(end) & 0xFF)) {
            return false;
        }
        return true;
    }

    /** PDF 标准字体名称到系统字体名称的别名表。 */
    private static final String[][] STANDARD_FONT_ALIASES = {
            { "Courier", "Courier New" }, { "Courier-Bold", "Courier New Bold" },
            { "Courier-BoldOblique", "Courier New Bold Italic" }, { "Courier-Oblique", "Courier New Italic" },
            { "Helvetica", "Arial" }, { "Helvetica-Bold", "Arial Bold" },
            { "Helvetica-BoldOblique", "Arial Bold Italic" }, { "Helvetica-Oblique", "Arial Italic" },
            { "Times-Roman", "Times New Roman" }, { "Times-Bold", "Times New Roman Bold" },
            { "Times-BoldItalic", "Times New Roman Bold Italic" }, { "Times-Italic", "Times New Roman Italic" } };

    /** 若请求名称命中标准字体别名，则返回对应条目。 */
    public FontEntry findStandardAlias(PdfKey name) {
        // The first matching alias ends the search. The result is null when the alias target was
        // not registered.
        for (String[] pair : STANDARD_FONT_ALIASES) {
            if (name.equals(PdfKey.of(pair[0]))) {
                return fontsByName.get(PdfKey.of(pair[1]));
            }
        }
        return null;
    }

    /** 按接口约定打开字体对象，优先处理标准字体别名。 */
    @Override
    public Object openFont(int weight, boolean italic, FontCharset encoding, int styleFlags, PdfKey name) {
        // An alias hit is returned without checking that the entry supports the requested charset.
        FontEntry standard = findStandardAlias(name);
        if (standard != null) {
            return standard;
        }

        // CJK 字符集不要求名称匹配
        return matchFont(weight, italic, encoding, styleFlags, name,
                encoding != FontCharset.SHIFT_JIS && encoding != FontCharset.CHINESE_SIMPLIFIED
                        && encoding != FontCharset.CHINESE_TRADITIONAL && encoding != FontCharset.HANGUL);

    }

    /** 根据字体名称加载已注册字体条目。 */
    @Override
    public Object loadFont(PdfKey name) {
        // The result is a FontEntry or null, which matchFont relies on when it casts the Courier
        // New fallback.
        return fontsByName.get(name);
    }

    /** 读取指定字体对象的表数据。 */
    @Override
    public byte[] getTable(Object font, int tag) {
        if (!(font instanceof FontRegistry.FontEntry entry)) {
            return null;
        }
        int start = 0;
        int length = 0;
        // Tag 0 asks for the whole file of a standalone face (offset 0). The collection tag asks
        // for the whole file of a face inside a collection (non-zero offset). Example: a
        // standalone face asked with the collection tag gets length 0 and so returns null.
        if (tag == 0) {
            length = entry.offset != 0 ? 0 : entry.fileLength;
        } else if (tag == FontLookup.TTCF_TAG) {
            length = entry.offset != 0 ? entry.fileLength : 0;
        } else {

            // The table offset from the saved directory is used directly against the whole file's
            // bytes.
            var location = FontParser.findTable(ByteSpan.of(entry.tableDirectory), tag);
            if (location != null) {
                length = location.length();
                start = location.offset();
            }
        }
        if (length == 0) {
            return null;
        }
        // The file is read again on every call. If it has shrunk since the scan, the bounds check
        // returns null.
        byte[] data = readFileBytes(entry.path);
        if (data == null || start < 0 || (long) start + length > data.length) {
            return null;
        }
        return Arrays.copyOfRange(data, start, start + length);
    }

    /** 读取指定字体对象中某张表的大小。 */
    @Override
    public int getTableSize(Object font, int tag) {
        // This follows the same tag rules as getTable but reads nothing from disk. A non-zero size
        // therefore does not guarantee that getTable will succeed.
        if (!(font instanceof FontRegistry.FontEntry entry)) {
            return 0;
        }
        if (tag == 0) {
            return entry.offset != 0 ? 0 : entry.fileLength;
        }
        if (tag == FontLookup.TTCF_TAG) {
            return entry.offset != 0 ? entry.fileLength : 0;
        }
        var location = FontParser.findTable(ByteSpan.of(entry.tableDirectory), tag);
        return location != null ? location.length() : 0;
    }

    /** 读取字体对象的名称。 */
    @Override
    public PdfKey getFontName(Object font) {
        if (font instanceof FontRegistry.FontEntry entry) {
            return entry.name;
        }
        return null;
    }

    /** 根据字体标志位推断字体对象的字符集。 */
    @Override
    public FontCharset getEncoding(Object font) {
        if (!(font instanceof FontRegistry.FontEntry entry)) {
            return null;
        }
        // The bits are tested in a fixed order and the first one set wins. Example: flags 0x21
        // returns CHINESE_SIMPLIFIED, not ANSI.
        int flags = entry.flags;
        if ((flags & 0x2) != 0) {
            return FontCharset.SYMBOL;
        }
        if ((flags & 0x4) != 0) {
            return FontCharset.SHIFT_JIS;
        }
        if ((flags & 0x20) != 0) {
            return FontCharset.CHINESE_SIMPLIFIED;
        }
        if ((flags & 0x40) != 0) {
            return FontCharset.CHINESE_TRADITIONAL;
        }
        if ((flags & 0x8) != 0) {
            return FontCharset.HANGUL;
        }
        if ((flags & 0x10) != 0) {
            return FontCharset.JOHAB;
        }
        if ((flags & 0x2000) != 0) {
            return FontCharset.MSWIN_CYRILLIC;
        }
        if ((flags & 0x80) != 0) {
            return FontCharset.MSWIN_GREEK;
        }
        if ((flags & 0x100) != 0) {
            return FontCharset.MSWIN_TURKISH;
        }
        if ((flags & 0x400) != 0) {
            return FontCharset.MSWIN_HEBREW;
        }
        if ((flags & 0x800) != 0) {
            return FontCharset.MSWIN_ARABIC;
        }
        if ((flags & 0x1000) != 0) {
            return FontCharset.MSWIN_BALTIC;
        }
        if ((flags & 0x200) != 0) {
            return FontCharset.MSWIN_VIETNAMESE;
        }
        if ((flags & 0x4000) != 0) {
            return FontCharset.THAI;
        }
        if ((flags & 0x8000) != 0) {
            return FontCharset.MSWIN_EASTERN_EUROPEAN;
        }
        if ((flags & 0x10000) != 0) {
            return FontCharset.OEM;
        }
        if ((flags & 0x1) != 0) {
            return FontCharset.ANSI;
        }
        return null;
    }

    /** 释放字体对象。 */
    @Override
    public void releaseFont(Object font) {
    }

    /** 返回当前已注册的字体条目集合。 */
    public Collection<FontEntry> getFonts() {
        // Returns the TreeMap's own values view in name order, not a snapshot.
        return fontsByName.values();
    }

    /** 生成当前字体名称列表。 */
    @Override
    public List<PdfKey> listNames() {
        List<PdfKey> names = new ArrayList<>(fontsByName.size());
        for (FontEntry entry : fontsByName.values()) {
            names.add(entry.getName());
        }
        return names;
    }

    /** 为每个字体导出按编码拆分的条目列表。 */
    @Override
    public List<FontLookup.FontEntry> listEntries() {
        // Adds one entry for each charset in ENCODING_PRIORITY whose signature bit is set in the
        // font's flags, in that order. A font can appear several times, once per charset.
        List<FontLookup.FontEntry> entries = new ArrayList<>();
        for (FontEntry entry : fontsByName.values()) {
            for (FontCharset encoding : ENCODING_PRIORITY) {
                if ((entry.flags & FontSignatures.signatureBit(encoding)) != 0) {
                    entries.add(new FontLookup.FontEntry(entry.getName(), encoding));
                }
            }
        }
        return entries;
    }

    /** 导出字体条目时依次检查的字符集顺序。 */
    private static final FontCharset[] ENCODING_PRIORITY = {
        FontCharset.MSWIN_EASTERN_EUROPEAN,
        FontCharset.MSWIN_CYRILLIC,
        FontCharset.MSWIN_GREEK,
        FontCharset.MSWIN_TURKISH,
        FontCharset.MSWIN_HEBREW,
        FontCharset.MSWIN_ARABIC,
        FontCharset.MSWIN_BALTIC,
        FontCharset.MSWIN_VIETNAMESE,
        FontCharset.THAI,
        FontCharset.SHIFT_JIS,
        FontCharset.CHINESE_SIMPLIFIED,
        FontCharset.HANGUL,
        FontCharset.CHINESE_TRADITIONAL,
        FontCharset.JOHAB,
        FontCharset.OEM,
        FontCharset.SYMBOL,
        FontCharset.ANSI,
    };

    /** 读取指定偏移和长度对应的表数据。 */
    private byte[] readTableData(byte[] data, FontParser.TableLocation location) {
        // The end is computed in long so that a large offset plus length cannot overflow past the
        // bounds check.
        long end = (long) location.offset() + location.length();
        if (location.offset() < 0 || end > data.length) {
            return null;
        }
        return Arrays.copyOfRange(data, location.offset(), location.offset() + location.length());
    }

    /** 读取整个字体文件内容。 */
    private static byte[] readFileBytes(PdfKey path) {
        try {
            // Path bytes are decoded as UTF-8. An invalid path throws a RuntimeException, which is
            // caught like an IOException, so both return null.
            Path nativePath = Path.of(new String(path.toBytes(), StandardCharsets.UTF_8));
            return Files.readAllBytes(nativePath);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /** 使用平台分隔符拼接目录与文件名。 */
    private static PdfKey joinPath(PdfKey dir, PdfKey name) {
        // The separator comes from the "file.separator" system property, with "\\" as the fallback
        // when it is unset.
        return concat(dir, SEPARATOR, name);
    }

    /** 拼接家族名与样式名并使用空格分隔。 */
    private static PdfKey joinWithSpace(PdfKey first, PdfKey second) {
        return concat(first, new byte[] { ' ' }, second);
    }

    /** 拼接三个字节字符串片段。 */
    private static PdfKey concat(PdfKey first, byte[] separator, PdfKey second) {
        // Builds a new byte array of first, separator and second. An empty separator gives plain
        // concatenation.
        byte[] firstBytes = first.toBytes();
        byte[] secondBytes = second.toBytes();
        byte[] joined = new byte[firstBytes.length + separator.length + secondBytes.length];
        System.arraycopy(firstBytes, 0, joined, 0, firstBytes.length);
        System.arraycopy(separator, 0, joined, firstBytes.length, separator.length);
        System.arraycopy(secondBytes, 0, joined, firstBytes.length + separator.length, secondBytes.length);
        return PdfKey.of(joined);
    }

}
