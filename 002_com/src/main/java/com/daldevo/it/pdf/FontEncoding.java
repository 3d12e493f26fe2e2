/*
 * Keeps a 256-entry Unicode array for one simple font and a set of shared tables for the
 * predefined encodings. The constructor copies the shared table of its type, and putCodeMapping
 * then overwrites single codes. getUnicode and getCharCode read that array in either direction.
 * The static helpers answer the same questions against the shared tables, with no instance needed.
 * The nested Tables class parses the compact name specs once, when it is first touched, and
 * derives each Unicode array from the glyph names through FontParser.glyphNameToChar.
 */
package com.daldevo.it.pdf;

/**
 * The encoding of a simple font: which Unicode value each one-byte code stands for, and the glyph
 * name tables of the predefined encodings (PDF 32000-1, Annex D) that fill it.
 *
 * <p>An instance starts from the table of its {@link EncodingType} (BUILTIN starts empty) and is
 * then filled code by code by the font that owns it, from its Differences and its font program.</p>
 */
public final class FontEncoding {

    /** The predefined encodings a simple font can name, and BUILTIN for the font program's own. */
    public enum EncodingType {
        /**
         * Each constant's ordinal indexes Tables.NAMES and Tables.UNICODES. The table loop in
         * Tables starts at 1 because it expects BUILTIN to stay first, at ordinal 0, with no
         * table.
         */
        BUILTIN, STANDARD, WIN_ANSI, MAC_ROMAN, MAC_EXPERT, PDF_DOC, ADOBE_SYMBOL, ZAPF_DINGBATS, MS_SYMBOL
    }

    /**
     * Read only by toEncoding; the mappings themselves live in unicodes.
     */
    private final EncodingType type;
    /** Unicode value by code; 0 means the code stands for nothing known. */
    private final int[] unicodes = new int[256];

    /**
     * A BUILTIN type leaves every code at 0 until the owning font fills it.
     */
    public FontEncoding(EncodingType type) {
        this.type = type;
        int[] table = encodingTable(type);
        if (table != null) {
            // The shared table is copied, not kept, so putCodeMapping changes this instance only
            // and never the table that other instances and the static helpers read.
            System.arraycopy(table, 0, unicodes, 0, 256);
        }
    }

    /** Sets the Unicode value of one code; codes outside 0..255 are ignored. */
    public void putCodeMapping(int code, int unicode) {
        // Passing 0 as the Unicode value clears a code back to "nothing known".
        if (code >= 0 && code < 256) {
            unicodes[code] = unicode;
        }
    }

    /** The Unicode value of a code, or 0 when the code is outside 0..255 or maps to nothing. */
    public int getUnicode(int code) {
        // Negative codes and codes of 256 or more return 0, the same as an unmapped code.
        return code >= 0 && code < 256 ? unicodes[code] : 0;
    }

    /** The first code that stands for a Unicode value, or -1 when none does. */
    public int getCharCode(int unicode) {
        // The scan goes upward from code 0, so the lowest code wins when a value appears more than
        // once. In WIN_ANSI, for example, the space name fills codes 32 and 160, and the scan
        // returns 32.
        for (int code = 0; code < 256; code++) {
            if (unicodes[code] == unicode) {
                return code;
            }
        }
        return -1;
    }

    /** True when every code that {@code other} maps maps to the same Unicode value here. */
    public boolean isCompatible(FontEncoding other) {
        // The check runs one way only and reads other's array directly, so other must not be null.
        // A WIN_ANSI instance is compatible with an empty BUILTIN one, because other maps nothing.
        // The reverse is false, since code 32 maps to something in WIN_ANSI but to 0 here.
        for (int code = 0; code < 256; code++) {
            if (other.unicodes[code] != 0 && other.unicodes[code] != unicodes[code]) {
                return false;
            }
        }
        return true;
    }

    /** The Encoding entry of a font dictionary that uses this encoding, or null when none names it. */
    public PdfObject toEncoding() {
        // Only three of the nine types yield a name. STANDARD, PDF_DOC, both symbol types,
        // ZAPF_DINGBATS and BUILTIN all fall to the default branch.
        return switch (type) {
            case WIN_ANSI -> new PdfName(PdfKey.of("WinAnsiEncoding"));
            case MAC_ROMAN -> new PdfName(PdfKey.of("MacRomanEncoding"));
            case MAC_EXPERT -> new PdfName(PdfKey.of("MacExpertEncoding"));
            default -> null;
        };
    }

    /** The glyph name of a code in a predefined encoding, or null when it has none. */
    public static String glyphName(EncodingType type, int code) {
        // Codes that the table spec skips stay null in the names array, so a null return also
        // covers gaps inside the table, such as code 129 in WIN_ANSI.
        String[] names = namesOf(type);
        return names != null && code >= 0 && code < 256 ? names[code] : null;
    }

    /** The code of a Unicode value in a predefined encoding, or 0 when no code stands for it. */
    public static int glyphCode(EncodingType type, int unicode) {
        int[] table = encodingTable(type);
        // Values of 0 or below are rejected before the scan, because every unfilled code holds 0
        // and would otherwise match. Code 0 is never filled in a predefined table, since each spec
        // starts at 24 or 32, so 0 as "not found" never collides with a real code.
        if (table == null || unicode <= 0) {
            return 0;
        }
        // The lowest code wins for duplicates, as in getCharCode. In WIN_ANSI, codes 45 and 173
        // both hold the hyphen name, so the hyphen's Unicode value returns 45.
        for (int code = 0; code < 256; code++) {
            if (table[code] == unicode) {
                return code;
            }
        }
        return 0;
    }

    /** Same as {@link #glyphCode}. */
    public static int encodeCharacter(EncodingType type, int unicode) {
        return glyphCode(type, unicode);
    }

    /** Same as {@link #glyphCode}. */
    public static int encodeChar(EncodingType type, int unicode) {
        return glyphCode(type, unicode);
    }

    /** The one-byte code for a glyph code of the encoding: the code itself, or 0 outside 0..255. */
    public static int charCode(EncodingType type, int code) {
        // The type is ignored. A code is its own one-byte value when it lies in 0..255, and 0
        // otherwise.
        return code >= 0 && code < 256 ? code : 0;
    }

    /** Unicode values by code for a predefined encoding, or null for BUILTIN. Callers must not change it. */
    public static int[] encodingTable(EncodingType type) {
        // The ternary evaluates Tables.UNICODES only for non-BUILTIN types, so a BUILTIN request
        // never triggers the table build.
        return type == EncodingType.BUILTIN ? null : Tables.UNICODES[type.ordinal()];
    }

    /**
     * Returns the shared array itself, with null entries where a spec left a gap. glyphName is its
     * only caller.
     */
    private static String[] namesOf(EncodingType type) {
        return type == EncodingType.BUILTIN ? null : Tables.NAMES[type.ordinal()];
    }

    /**
     * Built on first use. The tables are written as Differences arrays are: a number sets the next
     * code and each name fills that code and advances it.
     */
    private static final class Tables {
        /**
         * Both arrays are sized by the enum, so they grow with it. The BUILTIN slot stays null in
         * each.
         */
        static final String[][] NAMES = new String[EncodingType.values().length][];
        static final int[][] UNICODES = new int[EncodingType.values().length][];

        static {
            // Runs once, during class initialization of Tables, which the JVM performs once and
            // publishes to every thread. That happens on the first call that reaches Tables.NAMES
            // or Tables.UNICODES.
            NAMES[EncodingType.STANDARD.ordinal()] = parse(STANDARD_NAMES);
            NAMES[EncodingType.WIN_ANSI.ordinal()] = parse(WIN_ANSI_NAMES);
            NAMES[EncodingType.MAC_ROMAN.ordinal()] = parse(MAC_ROMAN_NAMES);
            NAMES[EncodingType.MAC_EXPERT.ordinal()] = parse(MAC_EXPERT_NAMES);
            NAMES[EncodingType.PDF_DOC.ordinal()] = parse(PDF_DOC_NAMES);
            NAMES[EncodingType.ADOBE_SYMBOL.ordinal()] = parse(ADOBE_SYMBOL_NAMES);
            NAMES[EncodingType.ZAPF_DINGBATS.ordinal()] = parse(ZAPF_DINGBATS_NAMES);
            // The symbol font of Windows keeps its glyphs at the codes of the Adobe Symbol font.
            NAMES[EncodingType.MS_SYMBOL.ordinal()] = NAMES[EncodingType.ADOBE_SYMBOL.ordinal()];
            // Starts at 1 to skip BUILTIN's null slot. Every other slot must be filled above
            // before this loop runs, or the read of NAMES[i][code] would fail.
            for (int i = 1; i < NAMES.length; i++) {
                int[] unicodes = new int[256];
                for (int code = 0; code < 256; code++) {
                    // Gaps in the spec give null names, and those codes get 0, meaning nothing
                    // known.
                    String name = NAMES[i][code];
                    unicodes[code] = name != null ? FontParser.glyphNameToChar(name) : 0;
                }
                // MS_SYMBOL shares ADOBE_SYMBOL's names array but gets its own Unicode array,
                // built from the same names and so holding the same values.
                UNICODES[i] = unicodes;
            }
        }

        /**
         * Trims the trailing space that every spec ends with, so split yields no empty last token.
         * The code counter starts at 0, but every spec opens with a number.
         */
        private static String[] parse(String spec) {
            String[] names = new String[256];
            int code = 0;
            for (String token : spec.trim().split(" ")) {
                // Only the first character is tested. Names such as "a1" in the ZapfDingbats spec
                // therefore count as names, and any token that starts with a digit is read as a
                // code.
                if (Character.isDigit(token.charAt(0))) {
                    // A code jump leaves the codes it skips as null. For example, "193 grave" in
                    // STANDARD leaves 192 empty and puts grave at 193.
                    code = Integer.parseInt(token);
                } else {
                    // Filling advances the counter, so "161 exclamdown cent" in STANDARD puts
                    // exclamdown at 161 and cent at 162.
                    names[code++] = token;
                }
            }
            return names;
        }
    }

    /**
     * From 32, the ASCII range runs unbroken to asciitilde at 126. The upper half is sparse: a
     * number precedes every run after a gap, as with "225 AE 227 ordfeminine".
     */
    private static final String STANDARD_NAMES = "32 space exclam quotedbl numbersign dollar percent ampersand quoteright parenleft parenright "
            + "asterisk plus comma hyphen period slash zero one two three four five six seven eight nine "
            + "colon semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W "
            + "X Y Z bracketleft backslash bracketright asciicircum underscore quoteleft a b c d e f g h i "
            + "j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde 161 exclamdown cent "
            + "sterling fraction yen florin section currency quotesingle quotedblleft guillemotleft "
            + "guilsinglleft guilsinglright fi fl 177 endash dagger daggerdbl periodcentered 182 paragraph "
            + "bullet quotesinglbase quotedblbase quotedblright guillemotright ellipsis perthousand 191 "
            + "questiondown 193 grave acute circumflex tilde macron breve dotaccent dieresis 202 ring "
            + "cedilla 205 hungarumlaut ogonek caron emdash 225 AE 227 ordfeminine 232 Lslash Oslash OE "
            + "ordmasculine 241 ae 245 dotlessi 248 lslash oslash oe germandbls ";

    /**
     * "128 Euro 130 quotesinglbase" puts Euro at 128, leaves 129 empty and resumes at 130. The
     * later run "158 zcaron Ydieresis space" puts space at 160, a second code for the same name.
     */
    private static final String WIN_ANSI_NAMES = "32 space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft "
            + "parenright asterisk plus comma hyphen period slash zero one two three four five six seven "
            + "eight nine colon semicolon less equal greater question at A B C D E F G H I J K L M N O P Q "
            + "R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore grave a b c d e "
            + "f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde 128 Euro 130 "
            + "quotesinglbase florin quotedblbase ellipsis dagger daggerdbl circumflex perthousand Scaron "
            + "guilsinglleft OE 142 Zcaron 145 quoteleft quoteright quotedblleft quotedblright bullet "
            + "endash emdash tilde trademark scaron guilsinglright oe 158 zcaron Ydieresis space exclamdown "
            + "cent sterling currency yen brokenbar section dieresis copyright ordfeminine guillemotleft "
            + "logicalnot hyphen registered macron degree plusminus twosuperior threesuperior acute mu "
            + "paragraph periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf "
            + "threequarters questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla "
            + "Egrave Eacute Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve "
            + "Oacute Ocircumflex Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis "
            + "Yacute Thorn germandbls agrave aacute acircumflex atilde adieresis aring ae ccedilla egrave "
            + "eacute ecircumflex edieresis igrave iacute icircumflex idieresis eth ntilde ograve oacute "
            + "ocircumflex otilde odieresis divide oslash ugrave uacute ucircumflex udieresis yacute thorn "
            + "ydieresis ";

    /**
     * The run after "128 Adieresis" fills 128 up to 173 without a number. A second space lands at
     * 202, after guillemotleft at 199, guillemotright at 200 and ellipsis at 201.
     */
    private static final String MAC_ROMAN_NAMES = "32 space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft "
            + "parenright asterisk plus comma hyphen period slash zero one two three four five six seven "
            + "eight nine colon semicolon less equal greater question at A B C D E F G H I J K L M N O P Q "
            + "R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore grave a b c d e "
            + "f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde 128 Adieresis "
            + "Aring Ccedilla Eacute Ntilde Odieresis Udieresis aacute agrave acircumflex adieresis atilde "
            + "aring ccedilla eacute egrave ecircumflex edieresis iacute igrave icircumflex idieresis "
            + "ntilde oacute ograve ocircumflex odieresis otilde uacute ugrave ucircumflex udieresis dagger "
            + "degree cent sterling section bullet paragraph germandbls registered copyright trademark "
            + "acute dieresis 174 AE Oslash 177 plusminus 180 yen mu 187 ordfeminine ordmasculine 190 ae "
            + "oslash questiondown exclamdown logicalnot 196 florin 199 guillemotleft guillemotright "
            + "ellipsis space Agrave Atilde Otilde OE oe endash emdash quotedblleft quotedblright quoteleft "
            + "quoteright divide 216 ydieresis Ydieresis fraction currency guilsinglleft guilsinglright fi "
            + "fl daggerdbl periodcentered quotesinglbase quotedblbase perthousand Acircumflex Ecircumflex "
            + "Aacute Edieresis Egrave Iacute Icircumflex Idieresis Igrave Oacute Ocircumflex 241 Ograve "
            + "Uacute Ucircumflex Ugrave dotlessi circumflex tilde macron breve dotaccent ring cedilla "
            + "hungarumlaut ogonek caron ";

    /**
     * Many codes are skipped here. For example, "61 threequartersemdash 63 questionsmall" fills 61
     * and 63 and leaves 62 empty.
     */
    private static final String MAC_EXPERT_NAMES = "32 space exclamsmall Hungarumlautsmall centoldstyle dollaroldstyle dollarsuperior "
            + "ampersandsmall Acutesmall parenleftsuperior parenrightsuperior twodotenleader onedotenleader "
            + "comma hyphen period fraction zerooldstyle oneoldstyle twooldstyle threeoldstyle fouroldstyle "
            + "fiveoldstyle sixoldstyle sevenoldstyle eightoldstyle nineoldstyle colon semicolon 61 "
            + "threequartersemdash 63 questionsmall 68 Ethsmall 71 onequarter onehalf threequarters "
            + "oneeighth threeeighths fiveeighths seveneighths onethird twothirds 86 ff fi fl ffi ffl "
            + "parenleftinferior 93 parenrightinferior Circumflexsmall hypheninferior Gravesmall Asmall "
            + "Bsmall Csmall Dsmall Esmall Fsmall Gsmall Hsmall Ismall Jsmall Ksmall Lsmall Msmall Nsmall "
            + "Osmall Psmall Qsmall Rsmall Ssmall Tsmall Usmall Vsmall Wsmall Xsmall Ysmall Zsmall "
            + "colonmonetary onefitted rupiah Tildesmall 129 asuperior centsuperior 135 Aacutesmall "
            + "Agravesmall Acircumflexsmall Adieresissmall Atildesmall Aringsmall Ccedillasmall Eacutesmall "
            + "Egravesmall Ecircumflexsmall Edieresissmall Iacutesmall Igravesmall Icircumflexsmall "
            + "Idieresissmall Ntildesmall Oacutesmall Ogravesmall Ocircumflexsmall Odieresissmall "
            + "Otildesmall Uacutesmall Ugravesmall Ucircumflexsmall Udieresissmall 161 eightsuperior "
            + "fourinferior threeinferior sixinferior eightinferior seveninferior Scaronsmall 169 "
            + "centinferior twoinferior 172 Dieresissmall 174 Caronsmall osuperior fiveinferior 178 "
            + "commainferior periodinferior Yacutesmall 182 dollarinferior 185 Thornsmall 187 nineinferior "
            + "zeroinferior Zcaronsmall AEsmall Oslashsmall questiondownsmall oneinferior Lslashsmall 201 "
            + "Cedillasmall 207 OEsmall figuredash hyphensuperior 214 exclamdownsmall 216 Ydieresissmall "
            + "218 onesuperior twosuperior threesuperior foursuperior fivesuperior sixsuperior "
            + "sevensuperior ninesuperior zerosuperior 228 esuperior rsuperior tsuperior 233 isuperior "
            + "ssuperior dsuperior 241 lsuperior Ogoneksmall Brevesmall Macronsmall bsuperior nsuperior "
            + "msuperior commasuperior periodsuperior Dotaccentsmall Ringsmall ";

    /**
     * Unlike the other specs, this one starts at 24. The eight names that follow fill 24 to 31, so
     * space still lands at 32.
     */
    private static final String PDF_DOC_NAMES = "24 breve caron circumflex dotaccent hungarumlaut ogonek ring tilde space exclam quotedbl "
            + "numbersign dollar percent ampersand quotesingle parenleft parenright asterisk plus comma "
            + "hyphen period slash zero one two three four five six seven eight nine colon semicolon less "
            + "equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft "
            + "backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p q r s t "
            + "u v w x y z braceleft bar braceright asciitilde 128 bullet dagger daggerdbl ellipsis emdash "
            + "endash florin fraction guilsinglleft guilsinglright minus perthousand quotedblbase "
            + "quotedblleft quotedblright quoteleft quoteright quotesinglbase trademark fi fl Lslash OE "
            + "Scaron Ydieresis Zcaron dotlessi lslash oe scaron zcaron 160 Euro exclamdown cent sterling "
            + "currency yen brokenbar section dieresis copyright ordfeminine guillemotleft logicalnot 174 "
            + "registered macron degree plusminus twosuperior threesuperior acute mu paragraph "
            + "periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf "
            + "threequarters questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla "
            + "Egrave Eacute Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve "
            + "Oacute Ocircumflex Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis "
            + "Yacute Thorn germandbls agrave aacute acircumflex atilde adieresis aring ae ccedilla egrave "
            + "eacute ecircumflex edieresis igrave iacute icircumflex idieresis eth ntilde ograve oacute "
            + "ocircumflex otilde odieresis divide oslash ugrave uacute ucircumflex udieresis yacute thorn "
            + "ydieresis ";

    /**
     * MS_SYMBOL reuses this parsed array. "128 apple 160 Euro" puts apple at 128 and then jumps to
     * 160, leaving 129 to 159 empty.
     */
    private static final String ADOBE_SYMBOL_NAMES = "32 space exclam universal numbersign existential percent ampersand suchthat parenleft "
            + "parenright asteriskmath plus comma minus period slash zero one two three four five six seven "
            + "eight nine colon semicolon less equal greater question congruent Alpha Beta Chi Delta "
            + "Epsilon Phi Gamma Eta Iota theta1 Kappa Lambda Mu Nu Omicron Pi Theta Rho Sigma Tau Upsilon "
            + "sigma1 Omega Xi Psi Zeta bracketleft therefore bracketright perpendicular underscore "
            + "radicalex alpha beta chi delta epsilon phi gamma eta iota phi1 kappa lambda mu nu omicron pi "
            + "theta rho sigma tau upsilon omega1 omega xi psi zeta braceleft bar braceright similar 128 "
            + "apple 160 Euro Upsilon1 minute lessequal fraction infinity florin club diamond heart spade "
            + "arrowboth arrowleft arrowup arrowright arrowdown degree plusminus second greaterequal "
            + "multiply proportional partialdiff bullet divide notequal equivalence approxequal ellipsis "
            + "arrowvertex arrowhorizex carriagereturn aleph Ifraktur Rfraktur weierstrass circlemultiply "
            + "circleplus emptyset intersection union propersuperset reflexsuperset notsubset propersubset "
            + "reflexsubset element notelement angle gradient registerserif copyrightserif trademarkserif "
            + "product radical dotmath logicalnot logicaland logicalor arrowdblboth arrowdblleft arrowdblup "
            + "arrowdblright arrowdbldown lozenge angleleft registersans copyrightsans trademarksans "
            + "summation parenlefttp parenleftex parenleftbt bracketlefttp bracketleftex bracketleftbt "
            + "bracelefttp braceleftmid braceleftbt braceex 241 angleright integral integraltp integralex "
            + "integralbt parenrighttp parenrightex parenrightbt bracketrighttp bracketrightex "
            + "bracketrightbt bracerighttp bracerightmid bracerightbt ";

    /**
     * Each glyph name begins with a letter, so parse reads it as a name, never as a code. "128 a89
     * a90" puts a89 at 128 and a90 at 129.
     */
    private static final String ZAPF_DINGBATS_NAMES = "32 space a1 a2 a202 a3 a4 a5 a119 a118 a117 a11 a12 a13 a14 a15 a16 a105 a17 a18 a19 a20 a21 "
            + "a22 a23 a24 a25 a26 a27 a28 a6 a7 a8 a9 a10 a29 a30 a31 a32 a33 a34 a35 a36 a37 a38 a39 a40 "
            + "a41 a42 a43 a44 a45 a46 a47 a48 a49 a50 a51 a52 a53 a54 a55 a56 a57 a58 a59 a60 a61 a62 a63 "
            + "a64 a65 a66 a67 a68 a69 a70 a71 a72 a73 a74 a203 a75 a204 a76 a77 a78 a79 a81 a82 a83 a84 "
            + "a97 a98 a99 a100 128 a89 a90 a93 a94 a91 a92 a205 a85 a206 a86 a87 a88 a95 a96 161 a101 a102 "
            + "a103 a104 a106 a107 a108 a112 a111 a110 a109 a120 a121 a122 a123 a124 a125 a126 a127 a128 "
            + "a129 a130 a131 a132 a133 a134 a135 a136 a137 a138 a139 a140 a141 a142 a143 a144 a145 a146 "
            + "a147 a148 a149 a150 a151 a152 a153 a154 a155 a156 a157 a158 a159 a160 a161 a163 a164 a196 "
            + "a165 a192 a166 a167 a168 a169 a170 a171 a172 a173 a162 a174 a175 a176 a177 a178 a179 a193 "
            + "a180 a199 a181 a200 a182 241 a201 a183 a184 a197 a185 a194 a198 a186 a195 a187 a188 a189 "
            + "a190 a191 ";
}
