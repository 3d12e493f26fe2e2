import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates the data resources that the classes of {@code com.daldevo.it.pdf} load by name. It is
 * not part of the build: run it from the repository root with JDK 25 as
 * {@code java 002_com/src/data/GenerateResources.java}; it writes into
 * {@code 002_com/src/main/resources/com/daldevo/it/pdf}.
 *
 * <p>Sources are Debian packages: poppler-data (its Adobe CMaps, BSD-3-Clause),
 * fonts-urw-base35 (AFM metrics of the standard 14 fonts), icc-profiles-free (the CGATS TR 006
 * characterization data) and argyll (its {@code colprof} builds the CMYK profile from that data).</p>
 *
 * <ul>
 *   <li>CMap tables ({@code GbCMaps}, {@code CnsCMaps}, {@code Japan1Table}, {@code Korea1Table},
 *   {@code AdobeKoreaCMaps}): a CMap's own
 *   {@code cidrange}/{@code cidchar} entries, without its {@code usecmap} parent (the loaders chain
 *   that table themselves). {@code NAME.bin}: big-endian u16 triples (first code, last code, first
 *   CID) for codes up to 0xFFFF, sorted by last code. {@code NAME.dword.bin}: big-endian u16
 *   quadruples (high word, low first, low last, first CID) for longer codes, sorted by high word
 *   and low last. A file is written only when the CMap has such entries.</li>
 *   <li>{@code cid2unicode/*.bin}: one big-endian value per CID, two bytes ({@code -UCS2}) or four
 *   ({@code -UCS4}); 0 where a CID has no single Unicode value that fits.</li>
 *   <li>{@code base14metrics.txt}: per font block the widths of every glyph of the URW font that
 *   is metric-compatible with it; fonts with identical metrics share one block.</li>
 *   <li>{@code GRACoL2006_Coated1v2.icc}: ICC v2 CMYK output profile built by colprof from
 *   ANSI CGATS/GRACoL TR 006-2007 (GRACoL 2006 coated #1) data, 320% total ink.</li>
 *   <li>{@code cmyk_to_srgb.bin}: sRGB bytes of the 9x9x9x9 CMYK grid (k fastest, grid point g at
 *   component value 32g/255, g = 8 at 1.0) through that profile with the JDK's colour
 *   management.</li>
 * </ul>
 */
public final class GenerateResources {

    private static final Path CMAPS = Path.of("/usr/share/poppler/cMap");
    private static final Path AFM = Path.of("/usr/share/fonts/type1/urw-base35");
    private static final Path TR006 = Path.of("/usr/share/color/icc/TR006.ti3");

    /** CMap tables by poppler-data directory, named as the loaders ask for them. */
    private static final Map<String, String[]> CMAP_TABLES = new LinkedHashMap<>();

    static {
        CMAP_TABLES.put("Adobe-GB1", new String[] {
            "Adobe-GB1-0", "Adobe-GB1-1", "Adobe-GB1-2", "Adobe-GB1-3", "Adobe-GB1-4", "Adobe-GB1-5",
            "Adobe-GB1-6", "GB-EUC-H", "GB-EUC-V", "GB-H", "GB-V", "GBK-EUC-H", "GBK-EUC-V", "GBK2K-H",
            "GBK2K-V", "GBKp-EUC-H", "GBKp-EUC-V", "GBT-EUC-H", "GBT-EUC-V", "GBT-H", "GBT-V",
            "GBTpc-EUC-H", "GBTpc-EUC-V", "GBpc-EUC-H", "GBpc-EUC-V", "UniGB-UCS2-H", "UniGB-UCS2-V",
            "UniGB-UTF16-H", "UniGB-UTF16-V", "UniGB-UTF32-H", "UniGB-UTF32-V", "UniGB-UTF8-H",
            "UniGB-UTF8-V"});
        CMAP_TABLES.put("Adobe-CNS1", new String[] {
            "Adobe-CNS1-0", "Adobe-CNS1-1", "Adobe-CNS1-2", "Adobe-CNS1-3", "Adobe-CNS1-4",
            "Adobe-CNS1-5", "Adobe-CNS1-6", "Adobe-CNS1-7", "B5-H", "B5-V", "B5pc-H", "B5pc-V",
            "CNS-EUC-H", "CNS-EUC-V", "CNS1-H", "CNS1-V", "CNS2-H", "CNS2-V", "ETHK-B5-H", "ETHK-B5-V",
            "ETen-B5-H", "ETen-B5-V", "ETenms-B5-H", "ETenms-B5-V", "HKdla-B5-H", "HKdla-B5-V",
            "HKdlb-B5-H", "HKdlb-B5-V", "HKgccs-B5-H", "HKgccs-B5-V", "HKm314-B5-H", "HKm314-B5-V",
            "HKm471-B5-H", "HKm471-B5-V", "HKscs-B5-H", "HKscs-B5-V", "UniCNS-UCS2-H", "UniCNS-UCS2-V",
            "UniCNS-UTF16-H", "UniCNS-UTF16-V", "UniCNS-UTF32-H", "UniCNS-UTF32-V", "UniCNS-UTF8-H",
            "UniCNS-UTF8-V"});
        CMAP_TABLES.put("Adobe-Japan1", new String[] {
            "Adobe-Japan1-0", "Adobe-Japan1-1", "Adobe-Japan1-2", "Adobe-Japan1-3", "Adobe-Japan1-4",
            "Adobe-Japan1-5", "Adobe-Japan1-6", "Adobe-Japan1-7", "83pv-RKSJ-H", "90ms-RKSJ-H",
            "90ms-RKSJ-V", "90msp-RKSJ-H", "90msp-RKSJ-V", "90pv-RKSJ-H", "90pv-RKSJ-V", "Add-H", "Add-V",
            "Add-RKSJ-H", "Add-RKSJ-V", "EUC-H", "EUC-V", "Ext-H", "Ext-V", "Ext-RKSJ-H", "Ext-RKSJ-V", "H",
            "V", "UniJIS-UCS2-H", "UniJIS-UCS2-V", "UniJIS-UCS2-HW-H", "UniJIS-UCS2-HW-V", "UniJIS-UTF16-H",
            "UniJIS-UTF16-V", "UniJIS-UTF32-H", "UniJIS-UTF32-V", "UniJIS-UTF8-H", "UniJIS-UTF8-V"});
        CMAP_TABLES.put("Adobe-Korea1", new String[] {
            "Adobe-Korea1-0", "Adobe-Korea1-1", "Adobe-Korea1-2", "KSC-H", "KSC-V", "KSC-EUC-H",
            "KSC-EUC-V", "KSCms-UHC-H", "KSCms-UHC-V", "KSCms-UHC-HW-H", "KSCms-UHC-HW-V", "KSCpc-EUC-H",
            "KSCpc-EUC-V", "UniKS-UCS2-H", "UniKS-UCS2-V", "UniKS-UTF16-H", "UniKS-UTF16-V", "UniKS-UTF32-H",
            "UniKS-UTF32-V", "UniKS-UTF8-H", "UniKS-UTF8-V"});
        CMAP_TABLES.put("Adobe-KR", new String[] {
            "Adobe-KR-0", "Adobe-KR-1", "Adobe-KR-2", "Adobe-KR-3", "Adobe-KR-4", "Adobe-KR-5",
            "Adobe-KR-6", "Adobe-KR-7", "Adobe-KR-8", "Adobe-KR-9", "UniAKR-UTF16-H", "UniAKR-UTF32-H",
            "UniAKR-UTF8-H"});
    }

    /**
     * poppler-data stops at Adobe-GB1-5. Adobe-GB1-N CMaps map each code to the equal CID in rows
     * of 256 codes, so Adobe-GB1-6 is written as those rows, up to the 120 rows GbCMaps declares.
     */
    private static final String IDENTITY_TABLE = "Adobe-GB1-6";
    private static final int IDENTITY_ROWS = 120;

    /**
     * poppler-data's UniGB-UTF* tables are an older version than the one GbCMaps declares its
     * entry counts for, and hold a few entries less. The widest ranges are cut in two until the
     * counts match; every mapping stays as it is.
     */
    private static final Map<String, Integer> DECLARED_COUNTS =
        Map.of("UniGB-UTF16-H", 13880, "UniGB-UTF32-H", 13880, "UniGB-UTF8-H", 59);

    /** The standard 14 fonts and the URW fonts whose metrics they take. */
    private static final String[][] BASE14 = {
        {"Courier", "NimbusMonoPS-Regular"}, {"Courier-Bold", "NimbusMonoPS-Bold"},
        {"Courier-Oblique", "NimbusMonoPS-Italic"}, {"Courier-BoldOblique", "NimbusMonoPS-BoldItalic"},
        {"Helvetica", "NimbusSans-Regular"}, {"Helvetica-Bold", "NimbusSans-Bold"},
        {"Helvetica-Oblique", "NimbusSans-Italic"}, {"Helvetica-BoldOblique", "NimbusSans-BoldItalic"},
        {"Times-Roman", "NimbusRoman-Regular"}, {"Times-Bold", "NimbusRoman-Bold"},
        {"Times-Italic", "NimbusRoman-Italic"}, {"Times-BoldItalic", "NimbusRoman-BoldItalic"},
        {"Symbol", "StandardSymbolsPS"}, {"ZapfDingbats", "D050000L"}};

    private GenerateResources() {
    }

    public static void main(String[] args) throws Exception {
        Path out = Path.of(args.length > 0 ? args[0] : "002_com/src/main/resources/com/daldevo/it/pdf");
        Files.createDirectories(out.resolve("cid2unicode"));
        for (Map.Entry<String, String[]> family : CMAP_TABLES.entrySet()) {
            for (String name : family.getValue()) {
                writeCMap(out, name, name.equals(IDENTITY_TABLE)
                    ? identityRows(IDENTITY_ROWS) : readCidEntries(CMAPS.resolve(family.getKey()).resolve(name)));
            }
        }
        for (String collection : new String[] {"Adobe-GB1", "Adobe-CNS1", "Adobe-Japan1", "Adobe-Korea1"}) {
            writeCidToUnicode(out.resolve("cid2unicode/" + collection + "-UCS2.bin"),
                CMAPS.resolve(collection + "/" + collection + "-UCS2"), 2);
        }
        writeCidToUnicode(out.resolve("cid2unicode/Adobe-KR-UCS4.bin"), CMAPS.resolve("Adobe-KR/Adobe-KR-UCS2"), 4);
        writeMetrics(out.resolve("base14metrics.txt"));
        byte[] profile = buildProfile();
        Files.write(out.resolve("GRACoL2006_Coated1v2.icc"), profile);
        writeCmykTable(out.resolve("cmyk_to_srgb.bin"), profile);
    }

    // ---- CMaps ----------------------------------------------------------------------------------

    /** One mapping: codes first..last to CIDs cid, cid + 1, ... */
    private record Range(long first, long last, int cid) {
    }

    /** Splits a CMap file into tokens: hex strings keep their angle brackets, comments are dropped. */
    private static List<String> tokens(Path file) throws IOException {
        List<String> tokens = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
            int comment = line.indexOf('%');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            for (String token : line.replace("<", " <").replace(">", "> ").trim().split("\\s+")) {
                if (!token.isEmpty()) {
                    tokens.add(token);
                }
            }
        }
        return tokens;
    }

    private static long hex(String token) {
        return Long.parseLong(token.substring(1, token.length() - 1), 16);
    }

    /** The cidrange and cidchar entries of a CID-keyed CMap, in file order. */
    private static List<Range> readCidEntries(Path file) throws IOException {
        List<Range> ranges = new ArrayList<>();
        List<String> t = tokens(file);
        String section = "";
        for (int i = 0; i < t.size(); i++) {
            String token = t.get(i);
            if (token.startsWith("begin") || token.startsWith("end")) {
                section = token;
            } else if (section.equals("begincidrange") && token.startsWith("<")) {
                ranges.add(new Range(hex(token), hex(t.get(i + 1)), Integer.parseInt(t.get(i + 2))));
                i += 2;
            } else if (section.equals("begincidchar") && token.startsWith("<")) {
                long code = hex(token);
                ranges.add(new Range(code, code, Integer.parseInt(t.get(i + 1))));
                i += 1;
            }
        }
        return ranges;
    }

    private static List<Range> identityRows(int rows) {
        List<Range> ranges = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            ranges.add(new Range(row * 256L, row * 256L + 255, row * 256));
        }
        return ranges;
    }

    /** Writes NAME.bin and NAME.dword.bin, each only when it would hold entries. */
    private static void writeCMap(Path out, String name, List<Range> ranges) throws IOException {
        List<Range> words = new ArrayList<>();
        List<Range> dwords = new ArrayList<>();
        for (Range r : ranges) {
            // Cut a range where its high word changes, so that each piece lies in one 64K page.
            long first = r.first();
            while (first <= r.last()) {
                long last = Math.min(r.last(), first | 0xFFFF);
                Range piece = new Range(first, last, (int) (r.cid() + first - r.first()));
                (first > 0xFFFF ? dwords : words).add(piece);
                first = last + 1;
            }
        }
        while (words.size() < DECLARED_COUNTS.getOrDefault(name, 0)) {
            Range widest = words.stream().max(Comparator.comparingLong(r -> r.last() - r.first())).orElseThrow();
            long middle = (widest.first() + widest.last()) / 2;
            words.remove(widest);
            words.add(new Range(widest.first(), middle, widest.cid()));
            words.add(new Range(middle + 1, widest.last(), (int) (widest.cid() + middle + 1 - widest.first())));
        }
        words.sort(Comparator.comparingLong(Range::last));
        dwords.sort(Comparator.comparingLong(Range::last));
        checkDisjoint(name, words);
        checkDisjoint(name, dwords);
        if (!words.isEmpty()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (Range r : words) {
                u16(bytes, r.first());
                u16(bytes, r.last());
                u16(bytes, r.cid());
            }
            Files.write(out.resolve(name + ".bin"), bytes.toByteArray());
        }
        if (!dwords.isEmpty()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (Range r : dwords) {
                u16(bytes, r.first() >>> 16);
                u16(bytes, r.first() & 0xFFFF);
                u16(bytes, r.last() & 0xFFFF);
                u16(bytes, r.cid());
            }
            Files.write(out.resolve(name + ".dword.bin"), bytes.toByteArray());
        }
    }

    /** The loaders binary-search by last code, so the ranges of one table must not overlap. */
    private static void checkDisjoint(String name, List<Range> sorted) {
        for (int i = 1; i < sorted.size(); i++) {
            if (sorted.get(i).first() <= sorted.get(i - 1).last()) {
                throw new IllegalStateException(name + ": overlapping ranges at " + sorted.get(i));
            }
        }
    }

    private static void u16(ByteArrayOutputStream out, long value) {
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalStateException("value out of range: " + value);
        }
        out.write((int) (value >>> 8) & 0xFF);
        out.write((int) value & 0xFF);
    }

    // ---- CID to Unicode -------------------------------------------------------------------------

    /**
     * Adobe's Adobe-*-UCS2 CMaps map two-byte CIDs to UTF-16BE strings (bfchar and bfrange). Each
     * CID gets {@code width} big-endian bytes: its code point, or 0 where it maps to several
     * characters or, at width 2, to one beyond the BMP.
     */
    private static void writeCidToUnicode(Path out, Path source, int width) throws IOException {
        int[] table = new int[65536];
        int size = 0;
        List<String> t = tokens(source);
        String section = "";
        for (int i = 0; i < t.size(); i++) {
            String token = t.get(i);
            if (token.startsWith("begin") || token.startsWith("end")) {
                section = token;
            } else if (section.equals("beginbfchar") && token.startsWith("<")) {
                int cid = (int) hex(token);
                table[cid] = codePoint(t.get(i + 1));
                size = Math.max(size, cid + 1);
                i += 1;
            } else if (section.equals("beginbfrange") && token.startsWith("<")) {
                int first = (int) hex(token);
                int last = (int) hex(t.get(i + 1));
                if (t.get(i + 2).startsWith("[")) {
                    throw new IllegalStateException("bfrange arrays are not expected in " + source);
                }
                int start = codePoint(t.get(i + 2));
                for (int cid = first; cid <= last; cid++) {
                    table[cid] = start == 0 ? 0 : start + cid - first;
                }
                size = Math.max(size, last + 1);
                i += 2;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int cid = 0; cid < size; cid++) {
            if (width == 4) {
                u16(bytes, table[cid] >>> 16);
                u16(bytes, table[cid] & 0xFFFF);
            } else {
                u16(bytes, table[cid] > 0xFFFF ? 0 : table[cid]);
            }
        }
        Files.write(out, bytes.toByteArray());
    }

    /**
     * The single code point of a UTF-16BE hex string, variation selectors left out (they only pick
     * a glyph form of the character before them), or 0 for a sequence of several characters.
     */
    private static int codePoint(String token) {
        String digits = token.substring(1, token.length() - 1);
        char[] units = new char[digits.length() / 4];
        for (int i = 0; i < units.length; i++) {
            units[i] = (char) Integer.parseInt(digits.substring(4 * i, 4 * i + 4), 16);
        }
        int[] chars = new String(units).codePoints()
            .filter(c -> !(c >= 0xFE00 && c <= 0xFE0F || c >= 0xE0100 && c <= 0xE01EF)).toArray();
        return chars.length == 1 ? chars[0] : 0;
    }

    // ---- Standard 14 metrics --------------------------------------------------------------------

    /**
     * One block per distinct metrics. The URW AFM files give Ascender and Descender as 0, so the
     * ascent is the top of "d" and the descent the bottom of "p" (the AFM definitions of those
     * keys), or the font box's for fonts without those glyphs.
     */
    private static void writeMetrics(Path out) throws IOException {
        Map<String, List<String>> blocks = new LinkedHashMap<>();
        for (String[] font : BASE14) {
            String body = afmMetrics(AFM.resolve(font[1] + ".afm"));
            blocks.computeIfAbsent(body, b -> new ArrayList<>()).add(font[0]);
        }
        StringBuilder text = new StringBuilder("# Standard 14 font metrics (1/1000 em) from the fonts-urw-base35 AFM files;"
            + " made by 002_com/src/data/GenerateResources.java\n");
        for (Map.Entry<String, List<String>> block : blocks.entrySet()) {
            text.append('=').append(String.join(" ", block.getValue())).append('\n').append(block.getKey());
        }
        Files.writeString(out, text, StandardCharsets.US_ASCII);
    }

    private static String afmMetrics(Path afm) throws IOException {
        Map<String, Integer> widths = new LinkedHashMap<>();
        Map<String, int[]> boxes = new LinkedHashMap<>();
        int[] fontBox = null;
        int ascender = 0;
        int descender = 0;
        for (String line : Files.readAllLines(afm, StandardCharsets.ISO_8859_1)) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "FontBBox" -> fontBox = new int[] {Integer.parseInt(words[2]), Integer.parseInt(words[4])};
                case "Ascender" -> ascender = Integer.parseInt(words[1]);
                case "Descender" -> descender = Integer.parseInt(words[1]);
                case "C" -> {
                    String name = null;
                    Integer width = null;
                    int[] box = null;
                    for (String field : line.split(";")) {
                        String[] f = field.trim().split("\\s+");
                        switch (f[0]) {
                            case "WX" -> width = Integer.parseInt(f[1]);
                            case "N" -> name = f[1];
                            case "B" -> box = new int[] {Integer.parseInt(f[2]), Integer.parseInt(f[4])};
                            default -> { }
                        }
                    }
                    widths.put(name, width);
                    boxes.put(name, box);
                }
                default -> { }
            }
        }
        if (ascender == 0 && boxes.containsKey("d")) {
            ascender = boxes.get("d")[1];
        }
        if (descender == 0 && boxes.containsKey("p")) {
            descender = boxes.get("p")[0];
        }
        if (ascender == 0) {
            ascender = fontBox[1];
        }
        if (descender == 0) {
            descender = fontBox[0];
        }
        StringBuilder body = new StringBuilder();
        body.append("@ascent ").append(ascender).append("\n@descent ").append(descender).append('\n');
        widths.forEach((name, width) -> body.append(name).append(' ').append(width).append('\n'));
        return body.toString();
    }

    // ---- CMYK -----------------------------------------------------------------------------------

    /** Runs colprof on a copy of TR006.ti3; the header date is fixed so that reruns give the same bytes. */
    private static byte[] buildProfile() throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("tr006");
        Files.copy(TR006, dir.resolve("TR006.ti3"));
        Process colprof = new ProcessBuilder("colprof", "-qm", "-nc", "-l320",
            "-D", "GRACoL 2006 coated #1 (CGATS TR 006)",
            "-C", "Made with ArgyllCMS colprof from ANSI CGATS/GRACoL TR 006-2007 characterization data",
            "TR006").directory(dir.toFile()).inheritIO().start();
        if (colprof.waitFor() != 0) {
            throw new IOException("colprof failed");
        }
        byte[] profile = Files.readAllBytes(dir.resolve("TR006.icc"));
        // Bytes 24 to 35: year, month, day, hours, minutes, seconds (u16 each); 2007-01-01 00:00:00.
        byte[] date = {0x07, (byte) 0xD7, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0};
        System.arraycopy(date, 0, profile, 24, date.length);
        for (Path file : Files.list(dir).toList()) {
            Files.delete(file);
        }
        Files.delete(dir);
        return profile;
    }

    private static void writeCmykTable(Path out, byte[] profile) throws IOException {
        ICC_ColorSpace cmyk = new ICC_ColorSpace(ICC_Profile.getInstance(profile));
        byte[] table = new byte[9 * 9 * 9 * 9 * 3];
        int index = 0;
        for (int c = 0; c < 9; c++) {
            for (int m = 0; m < 9; m++) {
                for (int y = 0; y < 9; y++) {
                    for (int k = 0; k < 9; k++) {
                        float[] rgb = cmyk.toRGB(new float[] {grid(c), grid(m), grid(y), grid(k)});
                        for (float v : rgb) {
                            table[index++] = (byte) Math.round(Math.max(0f, Math.min(1f, v)) * 255f);
                        }
                    }
                }
            }
        }
        Files.write(out, table);
    }

    /** Grid point g stands for the component byte 32g; g = 8 (256) is taken as full ink. */
    private static float grid(int g) {
        return Math.min(1f, 32 * g / 255f);
    }
}
