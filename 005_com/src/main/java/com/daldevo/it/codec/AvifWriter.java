/*
 * Builds a complete AVIF file in memory from an AV1-coded color image plus optional alpha, ICC,
 * Exif and XMP data. write() first lists the items, with the color image always id 1. It then
 * emits ftyp, a meta box (hdlr, pitm, iloc, iinf, optional iref, iprp) and mdat. BoxWriter writes
 * zero placeholders for box sizes and iloc extent offsets and fills them in only when
 * toByteArray() copies the buffer, so payload positions can be patched after the header exists.
 * PropertyWriter builds each property in its own BoxWriter, writes each distinct one into ipco
 * once and gives items the 1-based indices that ipma stores.
 */
package com.daldevo.it.codec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AvifWriter {

    /**
     * Packed into av1C by writeAv1Config, which masks seqProfile to 3 bits, seqLevel to 5,
     * chromaSamplePosition to 2, and seqTier and both subsampling values to 1.
     */
    public record Av1ConfigBox(int seqProfile, int seqLevel, int seqTier,
                               boolean highBitdepth, boolean twelveBit,
                               boolean monochrome, int chromaSubsamplingX,
                               int chromaSubsamplingY,
                               int chromaSamplePosition) {}

    /**
     * data goes into mdat unchanged; bitDepth is repeated once per channel in pixi.
     */
    public record ImageData(byte[] data, int width, int height,
                            int bitDepth, Av1ConfigBox av1Config) {}

    /**
     * Becomes the color item's nclx colr box: three 16-bit codes, then fullRange as the top bit of
     * one byte.
     */
    public record ColorInfo(int colorPrimaries,
                            int transferCharacteristics,
                            int matrixCoefficients,
                            boolean fullRange) {}

    private AvifWriter() {
        throw new AssertionError("No instances");
    }

    private static final byte[] AUXILIARY_URN =
            "urn:mpeg:mpegB:cicp:systems:auxiliary:alpha\0"
                    .getBytes(StandardCharsets.US_ASCII);

    /**
     * primary, its av1Config and color must be non-null, since the color item always gets an nclx
     * box. A negative rotation or mirror leaves out irot or imir. Otherwise rotation keeps its low
     * two bits (5 becomes 1), and any non-zero mirror is written as 1.
     */
    public static byte[] write(ImageData primary, ImageData alpha,
                               ColorInfo color, byte[] icc,
                               byte[] exif, byte[] xmp,
                               int rotation, int mirror) {
        List<Item> items = new ArrayList<>();
        // Ids follow list order from 1; with Exif and XMP but no alpha, Exif gets 2 and XMP 3.
        // pitm and every reference point at id 1.
        Item colorItem = new Item(1, "av01",
                "Color", primary.data);
        colorItem.imageData = primary;
        items.add(colorItem);
        if (alpha != null) {
            Item alphaItem = new Item(items.size() + 1, "av01",
                    "Alpha", alpha.data);
            alphaItem.imageData = alpha;
            alphaItem.isAuxiliary = true;
            alphaItem.referenceType = "auxl";
            alphaItem.referenceTarget = 1;
            items.add(alphaItem);
        }
        if (exif != null) {
            // Prefixes a 4-byte big-endian offset of the TIFF header within exif: data starting
            // "Exif\0\0II*\0" gives 6, and data with no header gives 0.
            int tiffOffset = tiffHeaderOffset(exif);
            byte[] exifData = new byte[4 + exif.length];
            exifData[0] = (byte) (tiffOffset >>> 24);
            exifData[1] = (byte) (tiffOffset >>> 16);
            exifData[2] = (byte) (tiffOffset >>> 8);
            exifData[3] = (byte) tiffOffset;
            System.arraycopy(exif, 0, exifData, 4, exif.length);
            Item exifItem = new Item(items.size() + 1, "Exif", "Exif", exifData);
            exifItem.referenceType = "cdsc";
            exifItem.referenceTarget = 1;
            exifItem.isMetadata = true;
            items.add(exifItem);
        }
        if (xmp != null) {
            Item xmpItem = new Item(items.size() + 1, "mime", "XMP", xmp);
            xmpItem.contentType = "application/rdf+xml";
            xmpItem.referenceType = "cdsc";
            xmpItem.referenceTarget = 1;
            xmpItem.isMetadata = true;
            items.add(xmpItem);
        }
        BoxWriter w = new BoxWriter();
        // Major brand avif, minor version 0, then the compatible brands.
        int ftypBox = w.beginBox("ftyp");
        w.writeFourCc("avif");
        w.writeInt(0);
        w.writeFourCc("avif");
        w.writeFourCc("mif1");
        w.writeFourCc("miaf");
        Av1ConfigBox cfg = primary.av1Config;
        // MA1B is added only for 8- or 10-bit non-monochrome images with both subsampling flags 1,
        // and MA1A for those with both flags 0; anything else gets just the general brands.
        if (primary.bitDepth == 8 || primary.bitDepth == 10) {
            if (!cfg.monochrome && cfg.chromaSubsamplingX == 1
                    && cfg.chromaSubsamplingY == 1) {
                w.writeFourCc("MA1B");
            } else if (!cfg.monochrome
                    && cfg.chromaSubsamplingX == 0
                    && cfg.chromaSubsamplingY == 0) {
                w.writeFourCc("MA1A");
            }
        }
        w.endBox(ftypBox);
        int metaBox = w.beginFullBox("meta", 0, 0);
        // Handler 'pict' sits between pre_defined 0 and 12 reserved zero bytes, followed by an
        // empty NUL-terminated name.
        int hdlrBox = w.beginFullBox("hdlr", 0, 0);
        w.writeInt(0);
        w.writeFourCc("pict");
        w.writeZeros(12);
        w.writeByte(0);
        w.endBox(hdlrBox);
        int pitmBox = w.beginFullBox("pitm", 0, 0);
        w.writeShort(1);
        w.endBox(pitmBox);
        int ilocBox = w.beginFullBox("iloc", 0, 0);
        // 0x44 makes offset_size and length_size 4 bytes each; 0x00 makes base_offset_size 0.
        // Version 0 keeps ids and the count at 16 bits.
        w.writeByte(0x44);
        w.writeByte(0x00);
        w.writeShort(items.size());
        for (Item item : items) {
            w.writeShort(item.id);
            w.writeShort(0);
            w.writeShort(1);
            // Remembers where this extent offset lies; the zero is a placeholder that the mdat
            // loop patches, while the length written next is final.
            item.offset = w.size();
            w.writeInt(0);
            w.writeInt(item.data.length);
        }
        w.endBox(ilocBox);
        int iinfBox = w.beginFullBox("iinf", 0, 0);
        w.writeShort(items.size());
        for (Item item : items) {
            // Version 2 entry: id, protection index 0, item type and NUL-terminated name, plus a
            // NUL-terminated content type for mime items.
            int infeBox = w.beginFullBox("infe", 2, 0);
            w.writeShort(item.id);
            w.writeShort(0);
            w.writeFourCc(item.type);
            w.writeBytes((item.name + '\0')
                    .getBytes(StandardCharsets.UTF_8));
            if (item.type.equals("mime")) {
                w.writeBytes((item.contentType + '\0')
                        .getBytes(StandardCharsets.UTF_8));
            }
            w.endBox(infeBox);
        }
        w.endBox(iinfBox);
        // iref opens only at the first referencing item, so a lone color item produces none; each
        // reference is a box of the item's reference type with one target.
        int irefBoxStart = -1;
        for (Item item : items) {
            if (item.referenceTarget != 0) {
                if (irefBoxStart < 0) {
                    irefBoxStart = w.beginFullBox("iref", 0, 0);
                }
                int refBox = w.beginBox(item.referenceType);
                w.writeShort(item.id);
                w.writeShort(1);
                w.writeShort(item.referenceTarget);
                w.endBox(refBox);
            }
        }
        if (irefBoxStart >= 0) w.endBox(irefBoxStart);

        int iprpBox = w.beginBox("iprp");
        int ipcoBox = w.beginBox("ipco");

        PropertyWriter props = new PropertyWriter();
        for (Item item : items) {
            // Only color and alpha carry ImageData, so Exif and XMP get no properties and no ipma
            // entry.
            if (item.imageData == null) continue;
            ImageData image = item.imageData;

            {
                var w2 = props.beginBox();
                int ispeBox = w2.beginFullBox("ispe", 0, 0);
                w2.writeInt(image.width);
                w2.writeInt(image.height);
                w2.endBox(ispeBox);
                // Each associate follows a beginBox and reads that box; identical boxes share one
                // ipco entry, so equally sized color and alpha images share one ispe.
                props.associate(w, item, false);
            }

            {
                var w3 = props.beginBox();
                // Alpha always declares one channel; color declares three unless monochrome.
                int channelCount = (!item.isAuxiliary
                        && !image.av1Config.monochrome) ? 3 : 1;
                int pixiBox = w3.beginFullBox("pixi", 0, 0);
                w3.writeByte(channelCount);
                for (int channel = 0; channel < channelCount; channel++) {
                    w3.writeByte(image.bitDepth);
                }
                w3.endBox(pixiBox);
                props.associate(w, item, false);
            }

            {
                var w4 = props.beginBox();
                int av1cBox = w4.beginBox("av1C");
                writeAv1Config(w4, image.av1Config);
                w4.endBox(av1cBox);
                props.associate(w, item, true);
            }

            if (item.isAuxiliary) {
                var w5 = props.beginBox();
                int auxcBox = w5.beginFullBox("auxC", 0, 0);
                w5.writeBytes(AUXILIARY_URN);
                w5.endBox(auxcBox);
                props.associate(w, item, false);
            } else {
                // A non-empty ICC profile adds a prof colr box ahead of the nclx one, so the item
                // lists both.
                if (icc != null && icc.length > 0) {
                    var w5 = props.beginBox();
                    int colrBox = w5.beginBox("colr");
                    w5.writeFourCc("prof");
                    w5.writeBytes(icc);
                    w5.endBox(colrBox);
                    props.associate(w, item, false);
                }

                {
                    var w5 = props.beginBox();
                    int colrBox = w5.beginBox("colr");
                    w5.writeFourCc("nclx");
                    w5.writeShort(color.colorPrimaries);
                    w5.writeShort(color.transferCharacteristics);
                    w5.writeShort(color.matrixCoefficients);
                    w5.writeByte(color.fullRange
                            ? 128 : 0);
                    w5.endBox(colrBox);
                    props.associate(w, item, false);
                }

                if (rotation >= 0) {
                    var w6 = props.beginBox();
                    int irotBox = w6.beginBox("irot");
                    w6.writeByte(rotation & 3);
                    w6.endBox(irotBox);
                    props.associate(w, item, true);
                }

                if (mirror >= 0) {
                    var w6 = props.beginBox();
                    int imirBox = w6.beginBox("imir");
                    w6.writeByte(mirror != 0 ? 1 : 0);
                    w6.endBox(imirBox);
                    props.associate(w, item, true);
                }
            }
        }
        w.endBox(ipcoBox);

        int ipmaBox = w.beginFullBox("ipma", 0, 0);
        // Counts items with at least one property, which is the ipma entry count.
        int propertyCount = 0;
        for (Item item : items) {
            propertyCount += item.propertyIndices.isEmpty() ? 0 : 1;
        }
        w.writeInt(propertyCount);
        for (Item item : items) {
            if (item.propertyIndices.isEmpty()) continue;
            w.writeShort(item.id);
            // With version 0 and flags 0, each association is one byte, already combined by
            // associate from the essential bit and the 1-based index.
            w.writeByte(item.propertyIndices.size());
            for (int index : item.propertyIndices) {
                w.writeByte(index);
            }
        }
        w.endBox(ipmaBox);
        w.endBox(iprpBox);
        w.endBox(metaBox);

        // Payloads go in order: metadata items, then auxiliary items, then the rest
        int mdatBox = w.beginBox("mdat");
        for (int pass = 0; pass < 3; pass++) {
            for (Item item : items) {
                if (pass == 0 ? !item.isMetadata
                        : pass == 1 ? !item.isAuxiliary
                                : item.isMetadata
                                        || item.isAuxiliary) continue;
                // w spans the file from byte 0, so size() is the payload's absolute offset, which
                // is written over the iloc placeholder.
                w.addOffsetPatch(item.offset, w.size());
                w.writeBytes(item.data);
            }
        }
        w.endBox(mdatBox);

        return w.toByteArray();
    }

    /**
     * Writes four bytes: 0x81 (marker and version 1), profile and level, the flag byte, then 0
     * with no config OBUs after it. Profile 0 with level 8 gives 0x08. Tier 0 with high bit depth,
     * both subsampling flags, position 0 and the other flags off gives 0x40|0x08|0x04 = 0x4C.
     */
    static void writeAv1Config(BoxWriter w, Av1ConfigBox cfg) {
        w.writeByte(0x81);
        w.writeByte(((cfg.seqProfile & 7) << 5) | (cfg.seqLevel & 0x1F));
        w.writeByte(((cfg.seqTier & 1) << 7)
                | (cfg.highBitdepth ? 0x40 : 0)
                | (cfg.twelveBit ? 0x20 : 0)
                | (cfg.monochrome ? 0x10 : 0)
                | ((cfg.chromaSubsamplingX & 1) << 3)
                | ((cfg.chromaSubsamplingY & 1) << 2)
                | (cfg.chromaSamplePosition & 3));
        w.writeByte(0x00);
    }

    /**
     * Returns the first index holding "II*\0" or "MM\0*" (42 is '*'); no match, including any
     * array under 4 bytes, gives 0.
     */
    static int tiffHeaderOffset(byte[] bs) {
        for (int i = 0; i + 4 <= bs.length; i++) {
            if ((bs[i] == 'I' && bs[i + 1] == 'I'
                    && bs[i + 2] == 42 && bs[i + 3] == 0)
                    || (bs[i] == 'M' && bs[i + 1] == 'M'
                    && bs[i + 2] == 0 && bs[i + 3] == 42)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Per-item state shared by write()'s passes: offset is the position of the iloc extent offset
     * field, and propertyIndices holds finished ipma bytes in association order.
     */
    static final class Item {
        final int id;
        final String type;
        final String name;
        final byte[] data;
        ImageData imageData;
        boolean isAuxiliary;
        boolean isMetadata;
        String contentType;
        String referenceType;
        int referenceTarget;
        int offset;
        final List<Integer> propertyIndices = new ArrayList<>();

        Item(int id, String type, String name, byte[] data) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.data = data;
        }
    }

    /**
     * properties holds each box already written to ipco, so list position k is ipco index k + 1;
     * currentBox is the box that beginBox last returned.
     */
    static final class PropertyWriter {
        private final List<byte[]> properties = new ArrayList<>();
        private BoxWriter currentBox;

        BoxWriter beginBox() {
            currentBox = new BoxWriter();
            return currentBox;
        }

        void associate(BoxWriter w, Item item,
                       boolean essential) {
            // toByteArray applies the scratch writer's own size patch, so finished boxes are the
            // ones compared.
            byte[] bs = currentBox.toByteArray();
            int index = -1;
            for (int k = 0; k < properties.size(); k++) {
                if (Arrays.equals(properties.get(k), bs)) {
                    index = k;
                    break;
                }
            }
            if (index < 0) {
                properties.add(bs);
                w.writeBytes(bs);
                index = properties.size() - 1;
            }
            item.propertyIndices.add(
                    (essential ? 0x80 : 0)
                            | ((index + 1) & 0x7F));
        }
    }

    /**
     * Big-endian writer. Sizes and offsets are kept as (position, value) patches that toByteArray
     * applies to a copy, which leaves the buffer's zero placeholders intact so it can be called
     * again.
     */
    static final class BoxWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        int size() {
            return out.size();
        }

        void writeByte(int value) {
            out.write(value);
        }

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so this writes the low 16 bits
         * high byte first: 0x1234 becomes 12 34.
         */
        void writeShort(int value) {
            out.write(value >>> 8);
            out.write(value);
        }

        void writeInt(int value) {
            writeShort(value >>> 16);
            writeShort(value);
        }

        void writeZeros(int count) {
            for (int k = 0; k < count; k++) {
                out.write(0);
            }
        }

        void writeFourCc(String s) {
            out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
        }

        void writeBytes(byte[] bs) {
            out.writeBytes(bs);
        }

        int beginBox(String s) {
            int start = size();
            writeInt(0);
            writeFourCc(s);
            return start;
        }

        int beginFullBox(String s, int version, int flags) {
            int start = beginBox(s);
            // version fills the top byte; flags are cut to 24 bits.
            writeInt((version << 24) | (flags & 0xFFFFFF));
            return start;
        }

        private final List<int[]> offsetPatches = new ArrayList<>();

        /**
         * Call only after the contents are written; the size counts the header too, so pitm is 4 +
         * 4 + 4 + 2 = 14 bytes.
         */
        void endBox(int start) {
            offsetPatches.add(new int[]{start, size() - start});
        }

        void addOffsetPatch(int position, int value) {
            offsetPatches.add(new int[]{position, value});
        }

        byte[] toByteArray() {
            byte[] bs = out.toByteArray();
            for (int[] patch : offsetPatches) {
                bs[patch[0]] = (byte) (patch[1] >>> 24);
                bs[patch[0] + 1] = (byte) (patch[1] >>> 16);
                bs[patch[0] + 2] = (byte) (patch[1] >>> 8);
                bs[patch[0] + 3] = (byte) patch[1];
            }
            return bs;
        }
    }
}
