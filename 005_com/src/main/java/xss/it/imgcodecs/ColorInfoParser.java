package xss.it.imgcodecs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Finds the colour description that an encoded image carries: the embedded ICC profile, the CICP
 * code point and whether the image is stored single-channel. Only the container is walked; no
 * pixels are decoded.
 *
 * <p>Where each format keeps it: JPEG APP2 {@code ICC_PROFILE} segments (joined in sequence
 * order), PNG {@code iCCP} and {@code cICP}, the GIF {@code ICCRGBG1} application extension, the
 * BMP v5 embedded profile, TIFF tag 34675, the JP2 {@code colr} box, the WebP {@code ICCP} chunk
 * and the AVIF {@code colr} property ({@code prof}/{@code rICC} or {@code nclx}) of the primary
 * item.
 */
final class ColorInfoParser {

    private final byte[] data;
    private final ImageFormat format;

    private byte[] icc;
    private int primaries = ImageColorInfo.UNSPECIFIED;
    private int transfer = ImageColorInfo.UNSPECIFIED;
    private int matrix = ImageColorInfo.UNSPECIFIED;
    private boolean fullRange = true;
    private boolean hasCicp;
    private boolean monochrome;

    private ColorInfoParser(byte[] data, ImageFormat format) {
        this.data = data;
        this.format = format;
    }

    /**
     * @throws ImageCodecException if a structure the walk needs is cut short or corrupt
     */
    static ImageColorInfo detect(byte[] data, ImageFormat format) {
        ColorInfoParser parser = new ColorInfoParser(data, format);
        switch (format) {
            case JPEG -> parser.readJpeg();
            case PNG -> parser.readPng();
            case GIF -> parser.readGif();
            case BMP -> parser.readBmp();
            case TIFF -> parser.readTiff();
            case JPEG2000 -> parser.readJpeg2000();
            case WEBP -> parser.readWebp();
            case AVIF -> parser.readAvif();
        }
        return new ImageColorInfo(parser.icc, parser.primaries, parser.transfer, parser.matrix,
                parser.fullRange, parser.hasCicp, parser.monochrome);
    }

    private void readJpeg() {
        // ICC_PROFILE segments carry a 1-based sequence number and the count of segments.
        byte[][] parts = null;
        int i = 2;
        while (i + 4 <= data.length) {
            if (u8(i) != 0xFF) {
                i++;
                continue;
            }
            int marker = u8(i + 1);
            if (marker == 0xFF || marker == 0x01 || marker == 0xD8 || (marker >= 0xD0 && marker <= 0xD7)) {
                i += marker == 0xFF ? 1 : 2;
                continue;
            }
            // Scan data follows SOS; everything the walk needs comes before it.
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            int length = u16be(i + 2);
            int body = i + 4;
            require(i + 2 + length);
            if (marker == 0xE2 && length >= 16 && startsWith(body, "ICC_PROFILE\0")) {
                int sequence = u8(body + 12);
                int count = u8(body + 13);
                if (parts == null) {
                    parts = new byte[Math.max(count, 1)][];
                }
                if (sequence >= 1 && sequence <= parts.length) {
                    parts[sequence - 1] = slice(body + 14, i + 2 + length);
                }
            } else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                monochrome = u8(body + 5) == 1;
            }
            i += 2 + length;
        }
        if (parts != null) {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (byte[] part : parts) {
                // A missing segment leaves the profile unusable.
                if (part == null) {
                    return;
                }
                joined.writeBytes(part);
            }
            icc = joined.toByteArray();
        }
    }

    private void readPng() {
        for (int i = 8; i + 8 <= data.length; ) {
            int length = u32be(i);
            String type = fourCc(i + 4);
            int body = i + 8;
            if (length < 0) {
                throw cutShort(i);
            }
            require(body + length);
            switch (type) {
                case "IHDR" -> {
                    int colorType = u8(body + 9);
                    monochrome = colorType == 0 || colorType == 4;
                }
                case "iCCP" -> {
                    // A Latin-1 name ends at a zero byte; the compression method byte follows.
                    int name = body;
                    while (name < body + length && data[name] != 0) {
                        name++;
                    }
                    icc = inflate(name + 2, body + length);
                }
                case "cICP" -> readCicpBytes(body);
                case "IDAT", "IEND" -> {
                    return;
                }
                default -> { }
            }
            i = body + length + 4;
        }
    }

    /** The four one-byte CICP fields of PNG's cICP chunk. */
    private void readCicpBytes(int at) {
        primaries = u8(at);
        transfer = u8(at + 1);
        matrix = u8(at + 2);
        fullRange = u8(at + 3) != 0;
        hasCicp = true;
    }

    private void readGif() {
        int i = 13;
        int flags = u8(10);
        if ((flags & 0x80) != 0) {
            i += 3 << ((flags & 7) + 1);
        }
        while (i < data.length) {
            int introducer = u8(i);
            if (introducer == 0x21) {
                int label = u8(i + 1);
                int block = i + 2;
                boolean iccExtension = label == 0xFF && u8(block) == 11 && startsWith(block + 1, "ICCRGBG1012");
                if (iccExtension) {
                    block += 12;
                }
                // The fixed block after the label has the sub-block layout too.
                ByteArrayOutputStream profile = new ByteArrayOutputStream();
                i = readSubBlocks(block, iccExtension ? profile : null);
                if (iccExtension) {
                    icc = profile.toByteArray();
                    return;
                }
            } else if (introducer == 0x2C) {
                // Image descriptor: 9 bytes, then the local colour table, the LZW code size and
                // the image data sub-blocks.
                int localFlags = u8(i + 9);
                i += 10;
                if ((localFlags & 0x80) != 0) {
                    i += 3 << ((localFlags & 7) + 1);
                }
                i = readSubBlocks(i + 1, null);
            } else {
                return;
            }
        }
    }

    /** Reads data sub-blocks up to their zero terminator, appending them to {@code out} if given. */
    private int readSubBlocks(int at, ByteArrayOutputStream out) {
        while (true) {
            int size = u8(at);
            if (size == 0) {
                return at + 1;
            }
            require(at + 1 + size);
            if (out != null) {
                out.write(data, at + 1, size);
            }
            at += 1 + size;
        }
    }

    private void readBmp() {
        // Only a BITMAPV5HEADER can embed a profile; its offset counts from the header start.
        int headerSize = u32le(14);
        if (headerSize < 124 || u32le(14 + 56) != 0x4D424544) {
            return;
        }
        int offset = u32le(14 + 112);
        int size = u32le(14 + 116);
        if (offset < 0 || size < 0) {
            throw cutShort(14 + 112);
        }
        icc = slice(14 + offset, 14 + offset + size);
    }

    private void readTiff() {
        boolean little = u8(0) == 'I';
        int ifd = read32(4, little);
        int count = read16(ifd, little);
        int samples = 1;
        int photometric = -1;
        for (int e = 0; e < count; e++) {
            int entry = ifd + 2 + 12 * e;
            int tag = read16(entry, little);
            int type = read16(entry + 2, little);
            int values = read32(entry + 4, little);
            // SHORT values sit in the first half of the value field.
            int value = type == 3 ? read16(entry + 8, little) : read32(entry + 8, little);
            switch (tag) {
                case 262 -> photometric = value;
                case 277 -> samples = value;
                case 34675 -> {
                    // Up to 4 bytes sit in the entry itself, more at the offset it holds.
                    int at = values <= 4 ? entry + 8 : value;
                    if (values < 0 || at < 0) {
                        throw cutShort(entry);
                    }
                    icc = slice(at, at + values);
                }
                default -> { }
            }
        }
        monochrome = samples == 1 && (photometric == 0 || photometric == 1);
    }

    private void readJpeg2000() {
        if (u8(0) == 0xFF) {
            // A bare codestream: Csiz, the component count, sits 40 bytes in, inside SIZ.
            monochrome = u16be(40) == 1;
            return;
        }
        readJp2Boxes(0, data.length);
    }

    private void readJp2Boxes(int from, int to) {
        for (int i = from; i + 8 <= to; ) {
            int[] box = box(i, to);
            int body = box[0];
            int end = box[1];
            switch (fourCc(i + 4)) {
                case "jp2h" -> readJp2Boxes(body, end);
                case "ihdr" -> monochrome = u16be(body + 8) == 1;
                case "colr" -> {
                    // Methods 2 and 3 carry an ICC profile; 1 names an enumerated space.
                    int method = u8(body);
                    if ((method == 2 || method == 3) && icc == null) {
                        icc = slice(body + 3, end);
                    }
                }
                case "jp2c" -> {
                    return;
                }
                default -> { }
            }
            i = end;
        }
    }

    private void readWebp() {
        for (int i = 12; i + 8 <= data.length; ) {
            int size = u32le(i + 4);
            int body = i + 8;
            if (size < 0) {
                throw cutShort(i + 4);
            }
            require(body + size);
            if (fourCc(i).equals("ICCP")) {
                icc = slice(body, body + size);
                return;
            }
            // Chunks are padded to an even length.
            i = body + size + (size & 1);
        }
    }

    private void readAvif() {
        // The properties of the primary item: its ipma entry lists 1-based indexes into ipco.
        int[] meta = findBox(0, data.length, "meta");
        if (meta == null) {
            return;
        }
        int metaBody = meta[0] + 4;
        int[] pitm = findBox(metaBody, meta[1], "pitm");
        int[] iprp = findBox(metaBody, meta[1], "iprp");
        if (iprp == null) {
            return;
        }
        int[] ipco = findBox(iprp[0], iprp[1], "ipco");
        int[] ipma = findBox(iprp[0], iprp[1], "ipma");
        if (ipco == null) {
            return;
        }
        List<int[]> properties = new ArrayList<>();
        for (int i = ipco[0]; i + 8 <= ipco[1]; ) {
            int[] box = box(i, ipco[1]);
            properties.add(new int[]{i, box[0], box[1]});
            i = box[1];
        }
        List<Integer> primary = new ArrayList<>();
        if (pitm != null && ipma != null) {
            int primaryId = u8(pitm[0]) == 0 ? u16be(pitm[0] + 4) : u32be(pitm[0] + 4);
            primary = associations(ipma, primaryId);
        }
        for (int p = 0; p < properties.size(); p++) {
            // Without pitm or ipma every property is taken, the first of each kind winning.
            if (!primary.isEmpty() && !primary.contains(p + 1)) {
                continue;
            }
            int[] property = properties.get(p);
            String type = fourCc(property[0] + 4);
            int body = property[1];
            if (type.equals("av1C")) {
                monochrome = (u8(body + 2) & 0x10) != 0;
            } else if (type.equals("colr")) {
                String kind = fourCc(body);
                if ((kind.equals("prof") || kind.equals("rICC")) && icc == null) {
                    icc = slice(body + 4, property[2]);
                } else if (kind.equals("nclx") && !hasCicp) {
                    primaries = u16be(body + 4);
                    transfer = u16be(body + 6);
                    matrix = u16be(body + 8);
                    fullRange = (u8(body + 10) & 0x80) != 0;
                    hasCicp = true;
                }
            }
        }
    }

    /** The 1-based property indexes that the ipma box associates with one item. */
    private List<Integer> associations(int[] ipma, int itemId) {
        int version = u8(ipma[0]);
        boolean wideIndex = (u8(ipma[0] + 3) & 1) != 0;
        int count = u32be(ipma[0] + 4);
        int i = ipma[0] + 8;
        List<Integer> result = new ArrayList<>();
        for (int e = 0; e < count && i < ipma[1]; e++) {
            int id = version < 1 ? u16be(i) : u32be(i);
            i += version < 1 ? 2 : 4;
            int n = u8(i++);
            for (int k = 0; k < n; k++) {
                // The top bit of each association marks it essential; the rest is the index.
                int index = wideIndex ? u16be(i) & 0x7FFF : u8(i) & 0x7F;
                i += wideIndex ? 2 : 1;
                if (id == itemId) {
                    result.add(index);
                }
            }
        }
        return result;
    }

    /** The first child box of the given type within {@code [from, to)}: its body start and end. */
    private int[] findBox(int from, int to, String type) {
        for (int i = from; i + 8 <= to; ) {
            int[] box = box(i, to);
            if (fourCc(i + 4).equals(type)) {
                return box;
            }
            i = box[1];
        }
        return null;
    }

    /**
     * The body start and end of the ISOBMFF/JP2 box at {@code at}. A size of 1 takes a 64-bit
     * size after the type; 0 runs to {@code to}.
     */
    private int[] box(int at, int to) {
        long size = u32be(at) & 0xFFFFFFFFL;
        int body = at + 8;
        if (size == 1) {
            size = ((u32be(at + 8) & 0xFFFFFFFFL) << 32) | (u32be(at + 12) & 0xFFFFFFFFL);
            body += 8;
        } else if (size == 0) {
            size = to - at;
        }
        if (size < body - at || at + size > to) {
            throw cutShort(at);
        }
        return new int[]{body, (int) (at + size)};
    }

    private byte[] inflate(int from, int to) {
        require(to);
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, from, to - from);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new ImageCodecException("the embedded ICC profile is cut short", format, from, null);
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new ImageCodecException("the embedded ICC profile is corrupt", format, from, e);
        } finally {
            inflater.end();
        }
    }

    private boolean startsWith(int at, String text) {
        if (at + text.length() > data.length) {
            return false;
        }
        for (int k = 0; k < text.length(); k++) {
            if (data[at + k] != (byte) text.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    private String fourCc(int at) {
        require(at + 4);
        return new String(data, at, 4, StandardCharsets.ISO_8859_1);
    }

    private byte[] slice(int from, int to) {
        if (from < 0 || to < from) {
            throw cutShort(from);
        }
        require(to);
        return Arrays.copyOfRange(data, from, to);
    }

    private void require(long end) {
        if (end > data.length) {
            throw cutShort(data.length);
        }
    }

    private ImageCodecException cutShort(long offset) {
        return new ImageCodecException("the " + format + " structure is cut short or corrupt", format, offset, null);
    }

    private int u8(int at) {
        if (at < 0) {
            throw cutShort(at);
        }
        require(at + 1L);
        return data[at] & 0xFF;
    }

    private int u16be(int at) {
        return u8(at) << 8 | u8(at + 1);
    }

    private int u32be(int at) {
        return u16be(at) << 16 | u16be(at + 2);
    }

    private int u32le(int at) {
        return u8(at) | u8(at + 1) << 8 | u8(at + 2) << 16 | u8(at + 3) << 24;
    }

    private int read16(int at, boolean little) {
        return little ? u8(at) | u8(at + 1) << 8 : u16be(at);
    }

    private int read32(int at, boolean little) {
        return little ? u32le(at) : u32be(at);
    }
}
