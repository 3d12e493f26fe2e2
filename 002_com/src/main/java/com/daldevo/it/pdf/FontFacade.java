package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import xss.it.freetype.RenderMode;

/**
 * 字体门面。
 *
 * <h3>加载方式</h3>
 * <ul>
 *   <li>系统字体：通过 {@link #open(FontMatcher, PdfKey, boolean, int, int, int)}
 *       由字体解析器查找。</li>
 *   <li>内嵌字体：{@link #loadSource(EngineHolder, byte[])} 直接使用给定的字体数据。</li>
 *   <li>指定字体面：{@link #loadSourceAt(EngineHolder, byte[], int)} 从字体数据的指定偏移加载。</li>
 * </ul>
 *
 * <h3>缓存</h3>
 * <p>同一渲染参数组合复用 {@link GlyphImage}。Key 中的矩阵系数均乘以 10000 后取整。</p>
 *
 * <h3>字体回退</h3>
 * <p>{@link #defaultFontFor(FontCharset)} 把
 * 字符集映射到常见系统字体名（Helvetica / SimSun / Arial 等）。
 * {@link #detectEncoding(char)} 是基于 Unicode 区段的启发式编码判定。
 *
 * <h3>同步</h3>
 * <p>对字体程序的访问都在 {@code synchronized (font.asObject())} 下执行。</p>
 */
public final class FontFacade {
    

    /** 字形缓存键：把“同一渲染參数组合”作为唯一标识。 */
    record CacheKey(int charCode, int matrixA, int matrixB,
        int matrixC, int matrixD, int width,
        RenderMode mode, boolean monospace) { }

    /** 字符集 → 默认字体名称。 */
    private static final Object[][] ENCODING_FONT_NAMES = {
        { FontCharset.ANSI, "Helvetica" },
        { FontCharset.CHINESE_SIMPLIFIED, "SimSun" },
        { FontCharset.CHINESE_TRADITIONAL, "MingLiU" },
        { FontCharset.SHIFT_JIS, "MS Gothic" },
        { FontCharset.HANGUL, "Batang" },
        { FontCharset.MSWIN_CYRILLIC, "Arial" },
        { FontCharset.MSWIN_EASTERN_EUROPEAN, "Arial" },
        { FontCharset.MSWIN_ARABIC, "Arial" }
    };


    /** 当前加载的字体原始字节缓冲区。 */
    private byte[] fontData;

    /** 当前活跃字体程序。 */
    private FontSource font;

    /** 字体附加选项。 */
    private FontOptions options;

    /** 标记是否使用竖排布局。 */
    private boolean vertical;

    /** 根据字符集返回对应的默认系统字体名。 */
    public static PdfKey defaultFontFor(FontCharset encoding) {
        // Enum constants are compared by identity. Any charset not in the table gets "Arial
        // Unicode MS".
        for (Object[] pair : ENCODING_FONT_NAMES) {
            if (pair[0] == encoding) {
                return PdfKey.of((String) pair[1]);
            }
        }
        return PdfKey.of("Arial Unicode MS");
    }

    /** 根据 Unicode 码点推断最可能使用的字符集。 */
    public static FontCharset detectEncoding(char ch) {
        // 0x7F and the range 0x80–0xFF match none of the ranges below and also end as ANSI. Order
        // matters: ideographs 0x4E00–0x9FA5 and the punctuation blocks 0x2000–0x206F and
        // 0x3000–0x303F are tested first, so they report CHINESE_SIMPLIFIED even in Japanese text.
        // Kana and fullwidth forms report SHIFT_JIS.
        if (ch < 0x7F) {
            return FontCharset.ANSI;
        }
        if (ch >= 0x4E00 && ch <= 0x9FA5 || ch >= 0xE7C7 && ch <= 0xE7F3
                || ch >= 0x3000 && ch <= 0x303F || ch >= 0x2000 && ch <= 0x206F) {
            return FontCharset.CHINESE_SIMPLIFIED;
        }
        if (ch >= 0x3040 && ch <= 0x309F || ch >= 0x30A0 && ch <= 0x30FF
                || ch >= 0x31F0 && ch <= 0x31FF || ch >= 0xFF00 && ch <= 0xFFEF) {
            return FontCharset.SHIFT_JIS;
        }
        if (ch >= 0xAC00 && ch <= 0xD7AF || ch >= 0x1100 && ch <= 0x11FF || ch >= 0x3130 && ch <= 0x318F) {
            return FontCharset.HANGUL;
        }
        if (ch >= 0x0E00 && ch <= 0x0E7F) {
            return FontCharset.THAI;
        }
        if (ch >= 0x0370 && ch <= 0x03FF || ch >= 0x1F00 && ch <= 0x1FFF) {
            return FontCharset.MSWIN_GREEK;
        }
        if (ch >= 0x0600 && ch <= 0x06FF || ch >= 0xFB50 && ch <= 0xFEFC) {
            return FontCharset.MSWIN_ARABIC;
        }
        if (ch >= 0x0590 && ch <= 0x05FF) {
            return FontCharset.MSWIN_HEBREW;
        }
        if (ch >= 0x0400 && ch <= 0x04FF) {
            return FontCharset.MSWIN_CYRILLIC;
        }
        // Extended Latin letters 0x0100–0x024F map to Eastern European.
        if (ch >= 0x0100 && ch <= 0x024F) {
            return FontCharset.MSWIN_EASTERN_EUROPEAN;
        }
        if (ch >= 0x1E00 && ch <= 0x1EFF) {
            return FontCharset.MSWIN_VIETNAMESE;
        }
        return FontCharset.ANSI;
    }

    /** 每个 FontFacade 自己的字形缓存。 */
    private final Map<CacheKey, GlyphImage> glyphCache = new ConcurrentHashMap<>();

    /** 不经映射表查找（按字形索引）时使用的字形缓存。 */
    private final Map<CacheKey, GlyphImage> indexGlyphCache = new ConcurrentHashMap<>();

    /**
     * 使用内嵌字体原始数据加载字体。
     *
     * @param data 字体文件的完整字节数组
     * @return 加载成功返回 {@code true}，解析失败返回 {@code false}
     */
    public boolean loadSource(EngineHolder holder, byte[] data) {
        return loadSourceAt(holder, data, 0);
    }

    /**
     * 从内嵌字体数据的指定偏移位置加载字体。
     *
     * @param data   字体文件的完整字节数组
     * @param offset 目标字体面在数据中的字节偏移量
     * @return 加载成功返回 {@code true}
     */
    public boolean loadSourceAt(EngineHolder holder, byte[] data, int offset) {
        // The copy keeps the buffer passed to FontSource.open independent of later changes to the
        // caller's array. A null array throws here.
        this.fontData = data.clone();
        this.font = FontSource.open(holder, fontData, offset);
        glyphCache.clear();
        indexGlyphCache.clear();
        return this.font != null;
    }

    /**
     * 按名称和样式从字体解析器打开系统字体。
     *
     * @param resolver    字体解析器实例
     * @param name        字体名称
     * @param trueType    是否为 TrueType 字体
     * @param flags       字体标志位
     * @param weight      字重值
     * @param italicAngle 倾斜角度
     * @return 打开成功返回 {@code true}
     */
    public boolean open(FontMatcher resolver, PdfKey name, boolean trueType, int flags,
                        int weight, int italicAngle) {
        return openWithOptions(resolver, name, trueType, flags,
                               weight, italicAngle, Codepage.DEF_ANSI, false);
    }

    /**
     * 打开字体并指定字符集和嵌入标记。
     *
     * @param resolver    字体解析器实例
     * @param name        字体名称
     * @param trueType    是否为 TrueType 字体
     * @param flags       字体标志位
     * @param weight      字重值
     * @param italicAngle 倾斜角度
     * @param charset     字符集标识
     * @param vertical    是否使用竖排布局
     * @return 打开成功返回 {@code true}
     */
    public boolean openWithOptions(FontMatcher resolver, PdfKey name,
                                   boolean trueType, int flags, int weight,
                                   int italicAngle, Codepage charset, boolean vertical) {
        this.vertical = vertical;
        this.options = new FontOptions();
        // The resolver may fill the fresh options object. fontData is cleared because no embedded
        // buffer belongs to a resolved font.
        this.font = resolver.resolveFace(name, trueType, flags,
                                         weight, italicAngle, charset, options);
        this.fontData = null;
        glyphCache.clear();
        indexGlyphCache.clear();
        return this.font != null;
    }

    /**
     * 获取当前字体的垂直布局映射表（GSUB 表）。
     *
     * @return 垂直字形映射表，如果未加载字体返回 null
     */
    public VerticalGlyphMap getGsubTable() {
        if (font == null) {
            return null;
        }

        // Every call into the font program holds the lock returned by asObject.
        var lock = font.asObject();
        synchronized (lock) {
            return font.getGsubTable();
        }
    }

    /**
     * 获取当前字体的附加选项。
     *
     * @return 字体选项
     */
    public FontOptions getOptions() {
        return options;
    }

    /**
     * 获取指定字符的渲染结果。
     * 自动缓存结果，避免重复解析相同字形。
     *
     * @param charCode  目标字符代码
     * @param useCMap   是否基于字符代码从映射表查找字形索引
     * @param scaleXY   仿射变换矩阵
     * @param width     期望的推进宽度（0 为默认宽度）
     * @param mode      渲染模式
     * @return 缓存的字形槽位，若无法渲染返回 null
     */
    public GlyphImage getGlyph(int charCode, boolean useCMap, Matrix scaleXY, int width, RenderMode mode) {
        return getGlyph(charCode, useCMap, scaleXY, width, mode, false);
    }

    /**
     * 带 {@code monospace} 标志的渲染入口。该标志仅在 MONO 模式下生效，并参与缓存键。
     *
     * <p>渲染在字体锁对象上同步执行。</p>
     */
    public GlyphImage getGlyph(int charCode, boolean useCMap, Matrix scaleXY, int width, RenderMode mode,
                             boolean monospace) {
        // 仅在单色渲染模式下保留 monospace 标志。
        boolean effectiveMono = monospace && mode == RenderMode.MONO;

        // 构造缓存键：矩阵系数乘以 10000 后取整。
        CacheKey key = new CacheKey(charCode,
            (int) (scaleXY.getScaleX() * 10000f), (int) (scaleXY.getSkewY() * 10000f),
            (int) (scaleXY.getSkewX() * 10000f), (int) (scaleXY.getScaleY() * 10000f),
            width, mode, effectiveMono);

        // The key scales the four matrix coefficients by 10000 and truncates, so values differing
        // below 0.0001 share a slot: 1.5 becomes 15000 and 0.12345 becomes 1234. Lookup and store
        // are separate steps. Concurrent misses on one key may each render, and the later put
        // replaces the earlier slot.
        Map<CacheKey, GlyphImage> cache = useCMap ? glyphCache : indexGlyphCache;
        GlyphImage cached = cache.get(key);
        if (cached != null) {
            return cached;
        }

        GlyphImage glyph;
        if (font == null) {
            return null;
        }
        var lock = font.asObject();
        synchronized (lock) {
            // 字符编码到具体字体图形
            glyph = font.renderGlyph(charCode, useCMap, vertical, scaleXY, width, mode, options, effectiveMono);
        }

        // Null results are not cached, so a glyph that fails to render is retried on every call.
        if (glyph != null) {
            cache.put(key, glyph);
        }
        return glyph;
    }

    /**
     * 计算指定字符的推进宽度。
     *
     * @param charCode 字符代码
     * @return 推进宽度值，字体未加载时返回 0
     */
    public int measureChar(int charCode) {
        if (font == null) {
            return 0;
        }

        var lock = font.asObject();
        synchronized (lock) {
            return font.getAdvanceWidth(charCode, 0, 0, options);
        }
    }

    /**
     * 获取字符在字体中的字形索引。
     *
     * @param charCode 字符代码
     * @return 字形索引（glyph ID），字体未加载时返回 0
     */
    public int getGlyphIndex(int charCode) {
        if (font == null) {
            return 0;
        }

        var lock = font.asObject();
        synchronized (lock) {
            return font.getGlyphIndex(charCode);
        }
    }

    /**
     * 获取命名字符的字形索引。
     * 通过字符名称（如 "A"、"dollar"）查找字形。
     *
     * @param name 字符名称字符串
     * @return 字形索引，字体未加载时返回 0
     */
    public int getGlyphIndexByName(String name) {
        if (font == null) {
            return 0;
        }

        var lock = font.asObject();
        synchronized (lock) {
            return font.getGlyphIndexByName(name);
        }
    }

    /**
     * 获取字体的上升度量值。
     *
     * @return 字体上升值（以千分比为单位）
     */
    public int getAscent() {
        // Values are per thousand em units: an ascender of 1854 in a 2048-unit em gives about 905.
        return font != null ? FontParser.scaleThousandths(font.getAscender(), font.getUnitsPerEm()) : 0;
    }

    /**
     * 获取字体的下降度量值。
     *
     * @return 字体下降值（以千分比为单位）
     */
    public int getDescent() {
        return font != null ? FontParser.scaleThousandths(font.getDescender(), font.getUnitsPerEm()) : 0;
    }

    /**
     * 获取字体的族名（family name）。
     *
     * @return 族名字符串，字体未加载时返回 null
     */
    public String getFamilyName() {
        return font != null ? font.getFamilyName() : null;
    }

    /**
     * 判断字体是否为 SFNT（TrueType/OpenType）格式。
     *
     * @return 若字体为 SFNT 格式则返回 {@code true}
     */
    public boolean isSfnt() {
        return font != null && font.isSfnt();
    }

    /**
     * 获取字体的 PostScript 名称。
     * 名称为空时返回 "Untitled"。
     *
     * @return 名称字符串，字体未加载时返回空字符串
     */
    public String getPostScriptName() {
        if (font == null) {
            return "";
        }

        // Without a font the result is empty. With a font but no PostScript name it is the
        // placeholder "Untitled", which getDisplayName treats as missing.
        String name = font.getPostScriptName();
        return (name != null && !name.isEmpty()) ? name : "Untitled";
    }

    /**
     * 获取字体的显示名称（面向用户展示）。
     * 结合族名和样式名组合为可读字符串。
     *
     * @return 显示名称
     */
    public String getDisplayName() {

        // Order of preference: PostScript name, then family plus style, then the options name,
        // then an empty string.
        String name = getPostScriptName();
        if (!name.isEmpty() && !name.equals("Untitled")) {
            return name;
        }

        if (font != null) {
            String styleName = font.getStyleName();
            String familyName = getFamilyOrUntitled();

            if (isSfnt()) {
                // SFNT fonts drop spaces and join the style with a comma: "Times New Roman" and
                // "Bold" give "TimesNewRoman,Bold". Other fonts give "Times New Roman Bold".
                familyName = familyName.replace(" ", "");
            }

            if (hasStyleName(styleName)) {
                familyName += (isSfnt() ? "," : " ") + styleName;
            }
            return familyName;
        }

        // This is reached only when no font is loaded.
        if (options != null && !options.getName().isEmpty()) {
            // ISO-8859-1 maps each byte to one char, so any byte sequence decodes.
            return new String(options.getName().toBytes(), StandardCharsets.ISO_8859_1);
        }
        return "";
    }

    /**
     * 获取字体的族名，若为空则返回 "Untitled"。
     *
     * @return 族名字符串，永不为 null
     */
    public String getFamilyOrUntitled() {
        String name = getFamilyName();
        return (name != null && !name.isEmpty()) ? name : "Untitled";
    }

    private static boolean hasStyleName(String s) {
        // An absent, empty or Regular style adds nothing to the display name.
        return s != null && !s.isEmpty() && !s.equals("Regular");
    }

    /**
     * 获取字体中的字形数量。
     *
     * @return 字形总数，字体未加载时返回 0
     */
    public int getGlyphCount() {
        return font != null ? font.getGlyphCount() : 0;
    }

    /**
     * 获取字体的每 em 字形单位数。
     *
     * @return 每 em 单位数，字体未加载时返回 0
     */
    public int getUnitsPerEm() {
        return font != null ? font.getUnitsPerEm() : 0;
    }

    /**
     * 获取底层字体程序引用。
     *
     * @return 字体程序接口实例，字体未加载时返回 null
     */
    public FontSource getFontProgram() {
        return font;
    }

    /**
     * 获取指定字符的字形边界框。
     *
     * @param charCode 字符代码
     * @param glyphIndex 字形索引
     * @return 字形矩形信息，字体未加载或查询失败时返回 null
     */
    public Rect getGlyphBounds(int charCode, int glyphIndex) {
        if (font == null) {
            return null;
        }

        var lock = font.asObject();
        synchronized (lock) {
            return font.loadGlyphBounds(charCode, glyphIndex);
        }
    }

    /**
     * 获取指定字形的轮廓路径数据（默认渲染参数）。
     *
     * @param glyphIndex 字形索引
     * @return 字形路径，失败时返回 null
     */
    public ContentItem getGlyphOutline(int glyphIndex) {
        return getGlyphOutlineAt(glyphIndex, 0);
    }

    /**
     * 获取指定字形在特定渲染参数下的轮廓路径。
     *
     * @param glyphIndex 字形索引
     * @param width      期望的推进宽度（0 为默认宽度）
     * @return 字形路径，失败时返回 null
     */
    public ContentItem getGlyphOutlineAt(int glyphIndex, int width) {
        if (font == null) {
            return null;
        }

        var lock = font.asObject();
        synchronized (lock) {
            return font.loadOutline(glyphIndex, width, vertical, options);
        }
    }
}
