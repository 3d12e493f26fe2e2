/*
 * Models writing scripts as value objects identified by a single int tag: a fixed set of named
 * constants, plus nameless instances for any other tag. Static fields initialize in textual order,
 * so the constants come first, then the allScripts array that lists them, then the static block
 * that indexes that array into the byTag map. The factories of and forTag reject missing input,
 * convert a code or tag to an int through Unicode, and hand that int to lookup. lookup returns the
 * shared constant or a fresh nameless instance. Equality, hashing, toString and the direction
 * query use only the tag; the name matters only to displayName.
 */
package xss.it.harfbuzz;

import com.daldevo.it.font.Unicode;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A writing script, identified by its script tag.
 *
 * <p>The set of scripts is open-ended, so this class is not an enum. It provides named
 * constants for the known scripts and can also represent any other script tag; such
 * instances have no display name of their own.
 */
public final class Script {
    /**
     * The sole identity of a script: equals, hashCode, the byTag key, toString and the direction
     * query all read only this value.
     */
    private final int tag;
    /**
     * Null exactly for instances that lookup creates for tags absent from byTag, which makes
     * displayName fall back to the tag text.
     */
    private final String name;

    /**
     * The three pseudo-script constants come first in allScripts, so values() returns them ahead
     * of every other entry, and lookup resolves them like any other listed tag.
     */
    public static final Script COMMON = new Script(1517910393, "Common");
    public static final Script INHERITED = new Script(1516858984, "Inherited");
    public static final Script UNKNOWN = new Script(1517976186, "Unknown");

    /**
     * Every constant must carry a distinct tag. byTag keeps one Script per key, so with a
     * duplicate only the one listed later in allScripts could ever be returned by lookup, while
     * equals would still treat both as the same script.
     */
    public static final Script ARABIC = new Script(1098015074, "Arabic");
    public static final Script ARMENIAN = new Script(1098018158, "Armenian");
    public static final Script BENGALI = new Script(1113943655, "Bengali");
    public static final Script CYRILLIC = new Script(1132032620, "Cyrillic");
    public static final Script DEVANAGARI = new Script(1147500129, "Devanagari");
    public static final Script GEORGIAN = new Script(1197830002, "Georgian");
    public static final Script GREEK = new Script(1198679403, "Greek");
    public static final Script GUJARATI = new Script(1198877298, "Gujarati");
    public static final Script GURMUKHI = new Script(1198879349, "Gurmukhi");
    public static final Script HANGUL = new Script(1214344807, "Hangul");
    public static final Script HAN = new Script(1214344809, "Han");
    public static final Script HEBREW = new Script(1214603890, "Hebrew");
    public static final Script HIRAGANA = new Script(1214870113, "Hiragana");
    public static final Script KANNADA = new Script(1265525857, "Kannada");
    public static final Script KATAKANA = new Script(1264676449, "Katakana");
    public static final Script LAO = new Script(1281453935, "Lao");
    public static final Script LATIN = new Script(1281455214, "Latin");
    public static final Script MALAYALAM = new Script(1298954605, "Malayalam");
    public static final Script ORIYA = new Script(1332902241, "Oriya");
    public static final Script TAMIL = new Script(1415671148, "Tamil");
    public static final Script TELUGU = new Script(1415933045, "Telugu");
    public static final Script THAI = new Script(1416126825, "Thai");
    public static final Script TIBETAN = new Script(1416192628, "Tibetan");

    public static final Script BOPOMOFO = new Script(1114599535, "Bopomofo");
    public static final Script BRAILLE = new Script(1114792297, "Braille");
    public static final Script CANADIAN_SYLLABICS = new Script(1130458739, "Canadian Syllabics");
    public static final Script CHEROKEE = new Script(1130915186, "Cherokee");
    public static final Script ETHIOPIC = new Script(1165256809, "Ethiopic");
    public static final Script KHMER = new Script(1265134962, "Khmer");
    public static final Script MONGOLIAN = new Script(1299148391, "Mongolian");
    public static final Script MYANMAR = new Script(1299803506, "Myanmar");
    public static final Script OGHAM = new Script(1332175213, "Ogham");
    public static final Script RUNIC = new Script(1383427698, "Runic");
    public static final Script SINHALA = new Script(1399418472, "Sinhala");
    public static final Script SYRIAC = new Script(1400468067, "Syriac");
    public static final Script THAANA = new Script(1416126817, "Thaana");
    public static final Script YI = new Script(1500080489, "Yi");

    public static final Script DESERET = new Script(1148416628, "Deseret");
    public static final Script GOTHIC = new Script(1198486632, "Gothic");
    public static final Script OLD_ITALIC = new Script(1232363884, "Old Italic");

    public static final Script BUHID = new Script(1114990692, "Buhid");
    public static final Script HANUNOO = new Script(1214344815, "Hanunoo");
    public static final Script TAGALOG = new Script(1416064103, "Tagalog");
    public static final Script TAGBANWA = new Script(1415669602, "Tagbanwa");

    public static final Script CYPRIOT = new Script(1131442804, "Cypriot");
    public static final Script LIMBU = new Script(1281977698, "Limbu");
    public static final Script LINEAR_B = new Script(1281977954, "Linear B");
    public static final Script OSMANYA = new Script(1332964705, "Osmanya");
    public static final Script SHAVIAN = new Script(1399349623, "Shavian");
    public static final Script TAI_LE = new Script(1415670885, "Tai Le");
    public static final Script UGARITIC = new Script(1432838514, "Ugaritic");

    public static final Script BUGINESE = new Script(1114990441, "Buginese");
    public static final Script COPTIC = new Script(1131376756, "Coptic");
    public static final Script GLAGOLITIC = new Script(1198285159, "Glagolitic");
    public static final Script KHAROSHTHI = new Script(1265131890, "Kharoshthi");
    public static final Script NEW_TAI_LUE = new Script(1415670901, "New Tai Lue");
    public static final Script OLD_PERSIAN = new Script(1483761007, "Old Persian");
    public static final Script SYLOTI_NAGRI = new Script(1400466543, "Syloti Nagri");
    public static final Script TIFINAGH = new Script(1415999079, "Tifinagh");

    public static final Script BALINESE = new Script(1113681001, "Balinese");
    public static final Script CUNEIFORM = new Script(1483961720, "Cuneiform");
    public static final Script NKO = new Script(1315663727, "Nko");
    public static final Script PHAGS_PA = new Script(1349017959, "Phags Pa");
    public static final Script PHOENICIAN = new Script(1349021304, "Phoenician");

    public static final Script CARIAN = new Script(1130459753, "Carian");
    public static final Script CHAM = new Script(1130914157, "Cham");
    public static final Script KAYAH_LI = new Script(1264675945, "Kayah Li");
    public static final Script LEPCHA = new Script(1281716323, "Lepcha");
    public static final Script LYCIAN = new Script(1283023721, "Lycian");
    public static final Script LYDIAN = new Script(1283023977, "Lydian");
    public static final Script OL_CHIKI = new Script(1332503403, "Ol Chiki");
    public static final Script REJANG = new Script(1382706791, "Rejang");
    public static final Script SAURASHTRA = new Script(1398895986, "Saurashtra");
    public static final Script SUNDANESE = new Script(1400204900, "Sundanese");
    public static final Script VAI = new Script(1449224553, "Vai");

    public static final Script AVESTAN = new Script(1098281844, "Avestan");
    public static final Script BAMUM = new Script(1113681269, "Bamum");
    public static final Script EGYPTIAN_HIEROGLYPHS = new Script(1164409200, "Egyptian Hieroglyphs");
    public static final Script IMPERIAL_ARAMAIC = new Script(1098018153, "Imperial Aramaic");
    public static final Script INSCRIPTIONAL_PAHLAVI = new Script(1349020777, "Inscriptional Pahlavi");
    public static final Script INSCRIPTIONAL_PARTHIAN = new Script(1349678185, "Inscriptional Parthian");
    public static final Script JAVANESE = new Script(1247901281, "Javanese");
    public static final Script KAITHI = new Script(1265920105, "Kaithi");
    public static final Script LISU = new Script(1281979253, "Lisu");
    public static final Script MEETEI_MAYEK = new Script(1299473769, "Meetei Mayek");
    public static final Script OLD_SOUTH_ARABIAN = new Script(1398895202, "Old South Arabian");
    public static final Script OLD_TURKIC = new Script(1332898664, "Old Turkic");
    public static final Script SAMARITAN = new Script(1398893938, "Samaritan");
    public static final Script TAI_THAM = new Script(1281453665, "Tai Tham");
    public static final Script TAI_VIET = new Script(1415673460, "Tai Viet");

    public static final Script BATAK = new Script(1113683051, "Batak");
    public static final Script BRAHMI = new Script(1114792296, "Brahmi");
    public static final Script MANDAIC = new Script(1298230884, "Mandaic");

    public static final Script CHAKMA = new Script(1130457965, "Chakma");
    public static final Script MEROITIC_CURSIVE = new Script(1298494051, "Meroitic Cursive");
    public static final Script MEROITIC_HIEROGLYPHS = new Script(1298494063, "Meroitic Hieroglyphs");
    public static final Script MIAO = new Script(1349284452, "Miao");
    public static final Script SHARADA = new Script(1399353956, "Sharada");
    public static final Script SORA_SOMPENG = new Script(1399812705, "Sora Sompeng");
    public static final Script TAKRI = new Script(1415670642, "Takri");

    public static final Script BASSA_VAH = new Script(1113682803, "Bassa Vah");
    public static final Script CAUCASIAN_ALBANIAN = new Script(1097295970, "Caucasian Albanian");
    public static final Script DUPLOYAN = new Script(1148547180, "Duployan");
    public static final Script ELBASAN = new Script(1164730977, "Elbasan");
    public static final Script GRANTHA = new Script(1198678382, "Grantha");
    public static final Script KHOJKI = new Script(1265135466, "Khojki");
    public static final Script KHUDAWADI = new Script(1399418468, "Khudawadi");
    public static final Script LINEAR_A = new Script(1281977953, "Linear A");
    public static final Script MAHAJANI = new Script(1298229354, "Mahajani");
    public static final Script MANICHAEAN = new Script(1298230889, "Manichaean");
    public static final Script MENDE_KIKAKUI = new Script(1298493028, "Mende Kikakui");
    public static final Script MODI = new Script(1299145833, "Modi");
    public static final Script MRO = new Script(1299345263, "Mro");
    public static final Script NABATAEAN = new Script(1315070324, "Nabataean");
    public static final Script OLD_NORTH_ARABIAN = new Script(1315009122, "Old North Arabian");
    public static final Script OLD_PERMIC = new Script(1348825709, "Old Permic");
    public static final Script PAHAWH_HMONG = new Script(1215131239, "Pahawh Hmong");
    public static final Script PALMYRENE = new Script(1348562029, "Palmyrene");
    public static final Script PAU_CIN_HAU = new Script(1348564323, "Pau Cin Hau");
    public static final Script PSALTER_PAHLAVI = new Script(1349020784, "Psalter Pahlavi");
    public static final Script SIDDHAM = new Script(1399415908, "Siddham");
    public static final Script TIRHUTA = new Script(1416196712, "Tirhuta");
    public static final Script WARANG_CITI = new Script(1466004065, "Warang Citi");

    public static final Script AHOM = new Script(1097363309, "Ahom");
    public static final Script ANATOLIAN_HIEROGLYPHS = new Script(1215067511, "Anatolian Hieroglyphs");
    public static final Script HATRAN = new Script(1214346354, "Hatran");
    public static final Script MULTANI = new Script(1299541108, "Multani");
    public static final Script OLD_HUNGARIAN = new Script(1215655527, "Old Hungarian");
    public static final Script SIGNWRITING = new Script(1399287415, "Signwriting");

    public static final Script ADLAM = new Script(1097100397, "Adlam");
    public static final Script BHAIKSUKI = new Script(1114139507, "Bhaiksuki");
    public static final Script MARCHEN = new Script(1298231907, "Marchen");
    public static final Script OSAGE = new Script(1332963173, "Osage");
    public static final Script TANGUT = new Script(1415671399, "Tangut");
    public static final Script NEWA = new Script(1315272545, "Newa");

    public static final Script MASARAM_GONDI = new Script(1198485101, "Masaram Gondi");
    public static final Script NUSHU = new Script(1316186229, "Nushu");
    public static final Script SOYOMBO = new Script(1399814511, "Soyombo");
    public static final Script ZANABAZAR_SQUARE = new Script(1516334690, "Zanabazar Square");

    public static final Script DOGRA = new Script(1148151666, "Dogra");
    public static final Script GUNJALA_GONDI = new Script(1198485095, "Gunjala Gondi");
    public static final Script HANIFI_ROHINGYA = new Script(1383032935, "Hanifi Rohingya");
    public static final Script MAKASAR = new Script(1298230113, "Makasar");
    public static final Script MEDEFAIDRIN = new Script(1298490470, "Medefaidrin");
    public static final Script OLD_SOGDIAN = new Script(1399809903, "Old Sogdian");
    public static final Script SOGDIAN = new Script(1399809892, "Sogdian");

    public static final Script ELYMAIC = new Script(1164736877, "Elymaic");
    public static final Script NANDINAGARI = new Script(1315008100, "Nandinagari");
    public static final Script NYIAKENG_PUACHUE_HMONG = new Script(1215131248, "Nyiakeng Puachue Hmong");
    public static final Script WANCHO = new Script(1466132591, "Wancho");

    public static final Script CHORASMIAN = new Script(1130918515, "Chorasmian");
    public static final Script DIVES_AKURU = new Script(1147756907, "Dives Akuru");
    public static final Script KHITAN_SMALL_SCRIPT = new Script(1265202291, "Khitan Small Script");
    public static final Script YEZIDI = new Script(1499822697, "Yezidi");

    public static final Script CYPRO_MINOAN = new Script(1131441518, "Cypro Minoan");
    public static final Script OLD_UYGHUR = new Script(1333094258, "Old Uyghur");
    public static final Script TANGSA = new Script(1416524641, "Tangsa");
    public static final Script TOTO = new Script(1416590447, "Toto");
    public static final Script VITHKUQI = new Script(1449751656, "Vithkuqi");

    public static final Script MATH = new Script(1517122664, "Math");

    public static final Script KAWI = new Script(1264678761, "Kawi");
    public static final Script NAG_MUNDARI = new Script(1315006317, "Nag Mundari");

    public static final Script GARAY = new Script(1197568609, "Garay");

    public static final Script GURUNG_KHEMA = new Script(1198877544, "Gurung Khema");
    public static final Script KIRAT_RAI = new Script(1265787241, "Kirat Rai");
    public static final Script OL_ONAL = new Script(1332633967, "Ol Onal");
    public static final Script SUNUWAR = new Script(1400204917, "Sunuwar");
    public static final Script TODHRI = new Script(1416586354, "Todhri");
    public static final Script TULU_TIGALARI = new Script(1416983655, "Tulu Tigalari");

    public static final Script BERIA_ERFE = new Script(1113944678, "Beria Erfe");
    public static final Script SIDETIC = new Script(1399415924, "Sidetic");
    public static final Script TAI_YO = new Script(1415674223, "Tai Yo");
    public static final Script TOLONG_SIKI = new Script(1416588403, "Tolong Siki");

    /**
     * Must come after every constant it names, because static fields initialize top to bottom. An
     * entry naming a constant declared further down would still be null here, and the static block
     * would throw a NullPointerException on s.tag. A constant left out of this array is never
     * returned by lookup: of or forTag for its tag would yield a separate nameless instance that
     * is equal to it but whose displayName is the tag text.
     */
    private static final Script[] allScripts = {
            COMMON, INHERITED, UNKNOWN,
            ARABIC, ARMENIAN, BENGALI, CYRILLIC, DEVANAGARI, GEORGIAN, GREEK, GUJARATI, GURMUKHI, HANGUL, HAN, HEBREW, HIRAGANA,
            KANNADA, KATAKANA, LAO, LATIN, MALAYALAM, ORIYA, TAMIL, TELUGU, THAI, TIBETAN,
            BOPOMOFO, BRAILLE, CANADIAN_SYLLABICS, CHEROKEE, ETHIOPIC, KHMER, MONGOLIAN, MYANMAR, OGHAM, RUNIC,
            SINHALA, SYRIAC, THAANA, YI,
            DESERET, GOTHIC, OLD_ITALIC,
            BUHID, HANUNOO, TAGALOG, TAGBANWA,
            CYPRIOT, LIMBU, LINEAR_B, OSMANYA, SHAVIAN, TAI_LE, UGARITIC,
            BUGINESE, COPTIC, GLAGOLITIC, KHAROSHTHI, NEW_TAI_LUE, OLD_PERSIAN, SYLOTI_NAGRI, TIFINAGH,
            BALINESE, CUNEIFORM, NKO, PHAGS_PA, PHOENICIAN,
            CARIAN, CHAM, KAYAH_LI, LEPCHA, LYCIAN, LYDIAN, OL_CHIKI, REJANG, SAURASHTRA, SUNDANESE, VAI,
            AVESTAN, BAMUM, EGYPTIAN_HIEROGLYPHS, IMPERIAL_ARAMAIC, INSCRIPTIONAL_PAHLAVI, INSCRIPTIONAL_PARTHIAN,
            JAVANESE, KAITHI, LISU, MEETEI_MAYEK, OLD_SOUTH_ARABIAN, OLD_TURKIC, SAMARITAN, TAI_THAM, TAI_VIET,
            BATAK, BRAHMI, MANDAIC,
            CHAKMA, MEROITIC_CURSIVE, MEROITIC_HIEROGLYPHS, MIAO, SHARADA, SORA_SOMPENG, TAKRI,
            BASSA_VAH, CAUCASIAN_ALBANIAN, DUPLOYAN, ELBASAN, GRANTHA, KHOJKI, KHUDAWADI, LINEAR_A, MAHAJANI,
            MANICHAEAN, MENDE_KIKAKUI, MODI, MRO, NABATAEAN, OLD_NORTH_ARABIAN, OLD_PERMIC, PAHAWH_HMONG,
            PALMYRENE, PAU_CIN_HAU, PSALTER_PAHLAVI, SIDDHAM, TIRHUTA, WARANG_CITI,
            AHOM, ANATOLIAN_HIEROGLYPHS, HATRAN, MULTANI, OLD_HUNGARIAN, SIGNWRITING,
            ADLAM, BHAIKSUKI, MARCHEN, OSAGE, TANGUT, NEWA,
            MASARAM_GONDI, NUSHU, SOYOMBO, ZANABAZAR_SQUARE,
            DOGRA, GUNJALA_GONDI, HANIFI_ROHINGYA, MAKASAR, MEDEFAIDRIN, OLD_SOGDIAN, SOGDIAN,
            ELYMAIC, NANDINAGARI, NYIAKENG_PUACHUE_HMONG, WANCHO,
            CHORASMIAN, DIVES_AKURU, KHITAN_SMALL_SCRIPT, YEZIDI,
            CYPRO_MINOAN, OLD_UYGHUR, TANGSA, TOTO, VITHKUQI, MATH,
            KAWI, NAG_MUNDARI, GARAY,
            GURUNG_KHEMA, KIRAT_RAI, OL_ONAL, SUNUWAR, TODHRI, TULU_TIGALARI,
            BERIA_ERFE, SIDETIC, TAI_YO, TOLONG_SIKI
    };

    /**
     * Maps each raw tag to its named constant; filled once during class initialization and read
     * only by lookup.
     */
    private static final Map<Integer, Script> byTag;

    static {
        // Built in a local HashMap so the field is assigned once, already complete. put
        // overwrites, so for a repeated tag the last array entry wins.
        Map<Integer, Script> m = new HashMap<>();
        // Walks the array in order, so the map's contents follow allScripts rather than the field
        // declarations; a constant missing from the array gets no entry.
        for (Script s : allScripts) {
            m.put(s.tag, s);
        }
        // The wrapper makes any later put throw UnsupportedOperationException, so the index stays
        // exactly as the static block left it for the lifetime of the class.
        byTag = Collections.unmodifiableMap(m);
    }

    /**
     * Private, so instances come only from the constants above and from lookup. Nothing is
     * validated here, and name may be null.
     */
    private Script(int tag, String name) {
        this.tag = tag;
        this.name = name;
    }

    /**
     * Parses a script code, such as {@code "Latn"}.
     *
     * @throws ShapingArgumentException if the code is {@code null}, empty or starts with a NUL character.
     */
    public static Script of(String iso15924) {
        // Rejects a null or empty code, and any code whose first character is NUL, before anything
        // reaches Unicode. Only the first character is checked: later NUL characters and codes of
        // any length pass through to the conversion unchanged.
        if (iso15924 == null || iso15924.isEmpty() || iso15924.charAt(0) == 0) {
            throw new ShapingArgumentException("a script code is required");
        }
        // The code is passed as UTF-8 bytes together with -1. Whatever int
        // Unicode.scriptFromString returns goes through lookup, so the result is either a shared
        // constant or a new nameless Script for that int.
        return lookup(Unicode.scriptFromString(iso15924.getBytes(StandardCharsets.UTF_8), -1));
    }

    /**
     * Interprets a script tag as a script.
     *
     * @throws ShapingArgumentException if {@code tag} is {@code null} or its value is zero.
     */
    public static Script forTag(Tag tag) {
        // A zero tag value counts as missing, just like null. Any non-zero value is accepted here,
        // whether or not it names a listed script.
        if (tag == null || tag.value() == 0) {
            throw new ShapingArgumentException("a script tag is required");
        }
        // The tag value is not used directly: Unicode.scriptFromIso15924Tag maps it first, and
        // that int is what lookup matches against byTag.
        return lookup(Unicode.scriptFromIso15924Tag(tag.value()));
    }

    /**
     * Returns a copy of all named script constants, including the pseudo-scripts
     * {@link #COMMON}, {@link #INHERITED} and {@link #UNKNOWN}.
     */
    public static Script[] values() {
        // clone is shallow. The caller gets a new array it may reorder or overwrite without
        // affecting allScripts, but the elements are the shared constants themselves, in the same
        // order as the array.
        return allScripts.clone();
    }

    // Returns the named constant for the tag, or a new unnamed instance for an unlisted tag.
    static Script lookup(int tag) {
        // For a listed tag every call returns the same object, so two calls that resolve to
        // LATIN's tag both return LATIN itself and == holds. For an unlisted tag each call builds
        // a new instance, so two such results are equal by equals but not by ==; callers should
        // compare with equals.
        Script known = byTag.get(tag);
        return known != null ? known : new Script(tag, null);
    }

    /**
     * The package-private raw tag: the int form that lookup and Unicode work with, without going
     * through Tag.of.
     */
    int getTag() {
        return tag;
    }

    /**
     * The script tag.
     */
    public Tag tag() {
        // Wraps the stored int with Tag.of on each call.
        return Tag.of(tag);
    }

    /**
     * A human readable name, such as {@code "Arabic"}, or the tag text for scripts
     * without a known name.
     */
    public String displayName() {
        // For a constant such as ARABIC this gives "Arabic"; for a nameless instance it gives the
        // same text as toString.
        return name != null ? name : Tag.of(tag).toString();
    }

    /**
     * The horizontal direction in which this script is written, or empty if none is defined.
     */
    public Optional<Direction> horizontalDirection() {
        // Passes the raw int tag to Unicode.scriptHorizontalDirection and lets Direction.fromValue
        // decide whether the returned value maps to a Direction. Nothing is cached, so each call
        // asks Unicode again.
        return Direction.fromValue(Unicode.scriptHorizontalDirection(tag));
    }

    @Override
    public boolean equals(Object o) {
        // Compares tags only and ignores name, so instances sharing a tag are interchangeable as
        // map keys. instanceof makes a null argument unequal, and because the class is final no
        // subclass can break symmetry.
        return o instanceof Script && ((Script) o).tag == tag;
    }

    @Override
    public int hashCode() {
        // The tag itself is the hash, consistent with equals comparing only tags.
        return tag;
    }

    @Override
    public String toString() {
        // Always the tag text, even for named constants; displayName is the method that returns
        // names such as "Arabic".
        return Tag.of(tag).toString();
    }
}
