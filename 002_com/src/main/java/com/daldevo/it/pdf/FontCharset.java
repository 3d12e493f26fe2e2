package com.daldevo.it.pdf;

/**
 * A logical font charset id (the byte value of a font's charset).
 */
public enum FontCharset {
    /** ANSI. */
    ANSI(0),
    /** Default. */
    DEFAULT(1),
    /** Symbol. */
    SYMBOL(2),
    /** Mac Roman. */
    MAC_ROMAN(77),
    /** Mac Shift JIS. */
    MAC_SHIFT_JIS(78),
    /** Mac Korean. */
    MAC_KOREAN(79),
    /** Mac Chinese Simplified. */
    MAC_CHINESE_SIMPLIFIED(80),
    /** Mac Chinese Traditional. */
    MAC_CHINESE_TRADITIONAL(81),
    /** Mac Hebrew. */
    MAC_HEBREW(83),
    /** Mac Arabic. */
    MAC_ARABIC(84),
    /** Mac Greek. */
    MAC_GREEK(85),
    /** Mac Turkish. */
    MAC_TURKISH(86),
    /** Mac Thai. */
    MAC_THAI(87),
    /** Mac Eastern European. */
    MAC_EASTERN_EUROPEAN(88),
    /** Mac Cyrillic. */
    MAC_CYRILLIC(89),
    /** Shift JIS. */
    SHIFT_JIS(128),
    /** Hangul (Wansung). */
    HANGUL(129),
    /** Johab. */
    JOHAB(130),
    /** Chinese Simplified (GBK / GB18030). */
    CHINESE_SIMPLIFIED(134),
    /** Chinese Traditional Big5. */
    CHINESE_TRADITIONAL(136),
    /** MSWin Greek. */
    MSWIN_GREEK(161),
    /** MSWin Turkish. */
    MSWIN_TURKISH(162),
    /** MSWin Vietnamese. */
    MSWIN_VIETNAMESE(163),
    /** MSWin Hebrew. */
    MSWIN_HEBREW(177),
    /** MSWin Arabic. */
    MSWIN_ARABIC(178),
    /** MSWin Baltic. */
    MSWIN_BALTIC(186),
    /** MSWin Cyrillic. */
    MSWIN_CYRILLIC(204),
    /** Thai. */
    THAI(222),
    /** MSWin Eastern European. */
    MSWIN_EASTERN_EUROPEAN(238),
    /** US. */
    US(254),
    /** OEM. */
    OEM(255);

    /**
     * Values are not contiguous (2 is followed by 77), so ordinal() differs from the charset byte.
     * For example, SHIFT_JIS has ordinal 15 but value 128.
     */
    private final int value;

    FontCharset(int value) {
        this.value = value;
    }

    /** The charset's byte value. */
    public int getValue() {
        // Every value fits in one unsigned byte, 0-255.
        return value;
    }
}
