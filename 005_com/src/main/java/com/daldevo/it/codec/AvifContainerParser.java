/*
 * Reads the ISO BMFF box tree of an AVIF file and turns the primary image into an AvifContainer.
 * decode finds the top-level meta box, and parseMeta walks its children, filling the shared items
 * map from iloc, iinf, iref and iprp, and recording the primary id and the idat payload start.
 * Because item() creates entries on demand, those boxes may come in any order. read then runs over
 * the finished state: it resolves size, tiles (recursing through a grid's dimg references), the
 * alpha auxiliary item and the geometry properties.
 */
package com.daldevo.it.codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses the HEIF container of an AVIF file (ISO/IEC 23008-12, ISO/IEC 14496-12): the primary
 * item, or the tiles of its grid, their alpha auxiliary item, and the geometry properties.
 */
public final class AvifContainerParser {

    /**
     * isAlpha accepts either URN to mark an alpha auxiliary image, compared exactly after string
     * stops at the first NUL.
     */
    private static final String ALPHA_URN = "urn:mpeg:mpegB:cicp:systems:auxiliary:alpha";
    private static final String HEVC_ALPHA_URN = "urn:mpeg:hevc:2015:auxid:1";

    /** One item of the meta box. */
    private static final class Item {
        /**
         * Stays empty until a version 2 or 3 infe names the item, so tiles rejects an item that
         * only iloc mentions as not av01.
         */
        String type = "";
        /**
         * The iloc construction method: 0 means offsets into the file, 1 means offsets into the
         * idat payload, and itemData rejects anything higher.
         */
        int method;
        /**
         * Each extent is {base offset plus extent offset, length}.
         */
        final List<long[]> extents = new ArrayList<>();
        /**
         * Filled in ipma association order; property() returns the first box of a type.
         */
        final List<Box> properties = new ArrayList<>();
        /**
         * Maps a reference type to target ids; several iref boxes of one type append to the same
         * list.
         */
        final Map<String, List<Integer>> references = new HashMap<>();
    }

    /** A box's type and payload bounds. */
    private record Box(String type, int start, int end) {
    }

    private final byte[] data;
    private final Map<Integer, Item> items = new HashMap<>();
    /**
     * ipco children in file order, addressed by ipma's 1-based indexes.
     */
    private final List<Box> properties = new ArrayList<>();
    /**
     * -1 until a pitm box is seen; a missing pitm makes read fail unless some item has id -1.
     */
    private int primary = -1;
    /**
     * Start of the idat payload, or -1 when there is no idat box.
     */
    private int idat = -1;

    private AvifContainerParser(byte[] data) {
        this.data = data;
    }

    /**
     * Parses the file.
     *
     * @throws AvifException if it is not an AVIF file or lacks what decoding needs
     */
    public static AvifContainer decode(byte[] data) {
        AvifContainerParser parser = new AvifContainerParser(data);
        Box meta = null;
        // children throws on any box that overruns the file; if several meta boxes exist, the last
        // one is used.
        for (Box box : parser.children(0, data.length)) {
            if (box.type.equals("meta")) {
                meta = box;
            }
        }
        if (meta == null) {
            throw new AvifException("no meta box");
        }
        // parseMeta must finish before read, which depends on every map and field it fills.
        parser.parseMeta(meta);
        return parser.read();
    }

    private AvifContainer read() {
        Item item = items.get(primary);
        if (item == null) {
            throw new AvifException("no primary item");
        }
        AvifContainer reader = new AvifContainer();
        int[] size = imageSize(item);
        reader.width = size[0];
        reader.height = size[1];
        // Writes the colour grid's rows and columns straight into reader.grid.
        tiles(primary, item, reader.colourTiles, reader.colourFlags, reader.colourLayers, reader.grid);
        // The alpha item is an auxiliary image of the primary item carrying the alpha URN.
        for (Map.Entry<Integer, Item> entry : items.entrySet()) {
            List<Integer> auxl = entry.getValue().references.get("auxl");
            if (auxl != null && auxl.contains(primary) && isAlpha(entry.getValue())) {
                int[] alphaGrid = new int[2];
                tiles(entry.getKey(), entry.getValue(), reader.alphaTiles, reader.alphaFlags, reader.alphaLayers,
                        alphaGrid);
                break;
            }
        }
        // A later clap, irot or imir in the association list overwrites an earlier one.
        for (Box box : item.properties) {
            switch (box.type) {
                case "clap" -> {
                    int[] clap = new int[8];
                    for (int i = 0; i < 8; i++) {
                        // Eight big-endian 32-bit fields, read as signed ints: width N and D,
                        // height N and D, then the horizontal and vertical offsets, each as N and
                        // D.
                        clap[i] = u32(box.start + 4 * i);
                    }
                    reader.clap = clap;
                }
                // irot keeps the angle in the low two bits of its byte and imir keeps the axis in
                // the low bit.
                case "irot" -> reader.rotation = data[box.start] & 3;
                case "imir" -> reader.mirror = data[box.start] & 1;
                default -> {
                }
            }
        }
        return reader;
    }

    /** The ispe size of an item, or the output size of a grid. */
    private int[] imageSize(Item item) {
        // A grid description holds version, flags (bit 0 selects 32-bit sizes), rows less 1,
        // columns less 1, then output width and height. With flags 0 the width is at bytes 4-5 and
        // the height at 6-7; with flags 1 they are at 4-7 and 8-11.
        if (item.type.equals("grid")) {
            byte[] grid = itemData(item);
            int large = grid[1] & 1;
            int at = 4;
            return new int[] {field(grid, at, large), field(grid, at + (large == 1 ? 4 : 2), large)};
        }
        Box ispe = property(item, "ispe");
        if (ispe == null) {
            throw new AvifException("an image item has no ispe property");
        }
        // ispe is a full box, so width and height follow its 4 version and flag bytes.
        return new int[] {u32(ispe.start + 4), u32(ispe.start + 8)};
    }

    /**
     * Reads 2 or 4 bytes big-endian; a 4-byte value of 2^31 or more comes out negative.
     */
    private static int field(byte[] bytes, int at, int large) {
        int value = 0;
        for (int i = 0; i < (large == 1 ? 4 : 2); i++) {
            value = value << 8 | bytes[at + i] & 0xFF;
        }
        return value;
    }

    /** Adds the AV1 data of an item, or of each tile of a grid item, in raster order. */
    private void tiles(int id, Item item, List<byte[]> out, List<Integer> flags, List<Boolean> layers, int[] grid) {
        if (item.type.equals("grid")) {
            byte[] description = itemData(item);
            // Stored counts are one less than the true ones, so bytes 1 and 2 give a 2 x 3 grid
            // that needs 6 dimg references.
            grid[0] = (description[2] & 0xFF) + 1;
            grid[1] = (description[3] & 0xFF) + 1;
            // The dimg order is taken as raster order. Each tile recurses with a throwaway grid
            // array, so a nested grid's shape is lost.
            List<Integer> tileIds = item.references.getOrDefault("dimg", List.of());
            if (tileIds.size() != grid[0] * grid[1]) {
                throw new AvifException("a grid of " + grid[0] + "x" + grid[1] + " has " + tileIds.size() + " tiles");
            }
            for (int tileId : tileIds) {
                Item tile = items.get(tileId);
                if (tile == null) {
                    throw new AvifException("a grid names a missing tile " + tileId);
                }
                tiles(tileId, tile, out, flags, layers, new int[2]);
            }
            return;
        }
        if (!item.type.equals("av01")) {
            throw new AvifException("item " + id + " is " + item.type + ", not av01");
        }
        // A single item overwrites the caller's grid with 1 x 1.
        grid[0] = 1;
        grid[1] = 1;
        out.add(itemData(item));
        Box a1op = property(item, "a1op");
        // a1op's first payload byte is the operating point, and 0 is used without a1op; for lsel,
        // only its presence is recorded.
        flags.add(a1op == null ? 0 : data[a1op.start] & 0xFF);
        layers.add(property(item, "lsel") != null);
    }

    private boolean isAlpha(Item item) {
        Box auxC = property(item, "auxC");
        if (auxC == null) {
            return false;
        }
        // auxC is a full box, so the URN starts after 4 version and flag bytes.
        String urn = string(auxC.start + 4, auxC.end);
        return urn.equals(ALPHA_URN) || urn.equals(HEVC_ALPHA_URN);
    }

    private Box property(Item item, String type) {
        for (Box box : item.properties) {
            if (box.type.equals(type)) {
                return box;
            }
        }
        return null;
    }

    /** The item's extents, concatenated, from the file or from the idat box. */
    private byte[] itemData(Item item) {
        // Lengths are summed as a long so that a total above Integer.MAX_VALUE is caught before
        // allocating; an item with no extents yields an empty array.
        long total = 0;
        for (long[] extent : item.extents) {
            total += extent[1];
        }
        if (total > Integer.MAX_VALUE) {
            throw new AvifException("an item is too large");
        }
        byte[] out = new byte[(int) total];
        int at = 0;
        for (long[] extent : item.extents) {
            long start = extent[0] + (item.method == 1 ? idat : 0);
            // Checked in long arithmetic, so a huge offset or length cannot wrap past the
            // file-length test.
            if (item.method > 1 || (item.method == 1 && idat < 0) || start < 0 || start + extent[1] > data.length) {
                throw new AvifException("an item's data lies outside the file");
            }
            System.arraycopy(data, (int) start, out, at, (int) extent[1]);
            at += (int) extent[1];
        }
        return out;
    }

    private void parseMeta(Box meta) {
        // meta is a full box: its children start after the version and flags.
        for (Box box : children(meta.start + 4, meta.end)) {
            switch (box.type) {
                // pitm carries a 16-bit id in version 0 and a 32-bit id otherwise, after its
                // version and flags.
                case "pitm" -> primary = data[box.start] == 0 ? u16(box.start + 4) : u32(box.start + 4);
                case "iloc" -> parseLocations(box);
                case "iinf" -> parseInfos(box);
                case "iref" -> parseReferences(box);
                case "iprp" -> parseProperties(box);
                case "idat" -> idat = box.start;
                default -> {
                }
            }
        }
    }

    private Item item(int id) {
        return items.computeIfAbsent(id, key -> new Item());
    }

    /**
     * The byte after version and flags packs offset and length sizes into nibbles, and the next
     * byte packs base-offset and index sizes. For example, 0x44 means 4-byte offsets and lengths.
     * Version 0 has no index size.
     */
    private void parseLocations(Box box) {
        int version = data[box.start];
        int at = box.start + 4;
        int offsetSize = (data[at] & 0xFF) >> 4;
        int lengthSize = data[at] & 0x0F;
        int baseSize = (data[at + 1] & 0xFF) >> 4;
        int indexSize = version == 0 ? 0 : data[at + 1] & 0x0F;
        at += 2;
        int count = version < 2 ? u16(at) : u32(at);
        at += version < 2 ? 2 : 4;
        for (int i = 0; i < count; i++) {
            int id = version < 2 ? u16(at) : u32(at);
            at += version < 2 ? 2 : 4;
            Item item = item(id);
            if (version > 0) {
                // Versions 1 and 2 add a 16-bit field whose low nibble is the construction method.
                item.method = data[at + 1] & 0x0F;
                at += 2;
            }
            // Skips the data reference index.
            at += 2;
            // A size of 0 reads as 0, so an absent base offset adds nothing.
            long base = sized(at, baseSize);
            at += baseSize;
            int extents = u16(at);
            at += 2;
            for (int e = 0; e < extents; e++) {
                at += indexSize;
                long offset = sized(at, offsetSize);
                at += offsetSize;
                long length = sized(at, lengthSize);
                at += lengthSize;
                item.extents.add(new long[] {base + offset, length});
            }
        }
    }

    private void parseInfos(Box box) {
        // Skips iinf's version and flags plus an entry count of 2 bytes in version 0 or 4 bytes
        // otherwise.
        int start = box.start + (data[box.start] == 0 ? 6 : 8);
        for (Box infe : children(start, box.end)) {
            int version = data[infe.start];
            // infe versions 0 and 1 carry no item type, so their items keep an empty type.
            if (!infe.type.equals("infe") || version < 2) {
                continue;
            }
            int at = infe.start + 4;
            int id = version == 2 ? u16(at) : u32(at);
            // Skips the 2-byte protection index to reach the four-character item type.
            at += (version == 2 ? 2 : 4) + 2;
            item(id).type = string(at, at + 4);
        }
    }

    private void parseReferences(Box box) {
        // Version 0 uses 16-bit item ids, any other version 32-bit; each child box's type is the
        // reference type.
        boolean large = data[box.start] != 0;
        for (Box reference : children(box.start + 4, box.end)) {
            int at = reference.start;
            int from = large ? u32(at) : u16(at);
            at += large ? 4 : 2;
            int count = u16(at);
            at += 2;
            List<Integer> to = item(from).references.computeIfAbsent(reference.type, key -> new ArrayList<>());
            for (int i = 0; i < count; i++) {
                to.add(large ? u32(at) : u16(at));
                at += large ? 4 : 2;
            }
        }
    }

    private void parseProperties(Box iprp) {
        // ipco is collected in a first pass so that ipma indexes resolve whichever of the two
        // boxes comes first.
        for (Box box : children(iprp.start, iprp.end)) {
            if (box.type.equals("ipco")) {
                properties.addAll(children(box.start, box.end));
            }
        }
        for (Box box : children(iprp.start, iprp.end)) {
            if (!box.type.equals("ipma")) {
                continue;
            }
            int version = data[box.start];
            // Flag bit 0 selects 15-bit indexes in 2 bytes instead of 7-bit ones in 1 byte; the
            // masked top bit is the essential flag.
            boolean wide = (data[box.start + 3] & 1) != 0;
            int at = box.start + 4;
            int count = u32(at);
            at += 4;
            for (int i = 0; i < count; i++) {
                int id = version < 1 ? u16(at) : u32(at);
                at += version < 1 ? 2 : 4;
                int associations = data[at++] & 0xFF;
                for (int a = 0; a < associations; a++) {
                    int index = wide ? u16(at) & 0x7FFF : data[at] & 0x7F;
                    at += wide ? 2 : 1;
                    // Indexes are 1-based; 0 means no property.
                    if (index > 0 && index <= properties.size()) {
                        item(id).properties.add(properties.get(index - 1));
                    }
                }
            }
        }
    }

    /** The boxes between {@code start} and {@code end}. */
    private List<Box> children(int start, int end) {
        List<Box> boxes = new ArrayList<>();
        int at = start;
        // Fewer than 8 trailing bytes are ignored rather than read as a box.
        while (at + 8 <= end) {
            long size = u32(at) & 0xFFFFFFFFL;
            int header = 8;
            // A size of 1 means a 64-bit size follows the type, and a size of 0 means the box runs
            // to the end of its parent.
            if (size == 1) {
                size = ((long) u32(at + 8) << 32) | (u32(at + 12) & 0xFFFFFFFFL);
                header = 16;
            } else if (size == 0) {
                size = end - at;
            }
            // For example, a box of size 20 starting at 100 inside a parent ending at 110 throws.
            if (size < header || at + size > end) {
                throw new AvifException("a box runs past its parent");
            }
            // start points past the header, so a full box's version and flags sit at start, which
            // is why callers add 4.
            boxes.add(new Box(string(at + 4, at + 8), at + header, (int) (at + size)));
            at += (int) size;
        }
        return boxes;
    }

    private long sized(int at, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = value << 8 | data[at + i] & 0xFF;
        }
        return value;
    }

    private int u16(int at) {
        return (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF;
    }

    private int u32(int at) {
        // Values of 2^31 or more come out negative; children masks them back into a long.
        return u16(at) << 16 | u16(at + 2);
    }

    /** ASCII up to a NUL or {@code end}. */
    private String string(int start, int end) {
        StringBuilder text = new StringBuilder();
        for (int at = start; at < end && data[at] != 0; at++) {
            text.append((char) (data[at] & 0xFF));
        }
        return text.toString();
    }
}
