package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import xss.it.imgcodecs.icc.ColorProfile;

/**
 * A PDF colour space: how many components a colour has and how they turn into RGB. Components
 * and RGB values are in 0..1 unless the decode range says otherwise.
 */
public abstract class ColorSpace {

    public enum ColorSpaceType {
        DEVICE_GRAY,
        DEVICE_RGB,
        DEVICE_CMYK,
        CAL_GRAY,
        CAL_RGB,
        LAB,
        ICC_BASED,
        INDEXED,
        PATTERN,
        SEPARATION,
        DEVICE_N
    }

    private static final PdfKey N_KEY = PdfKey.of("N");
    private static final PdfKey ALTERNATE_KEY = PdfKey.of("Alternate");
    private static final PdfKey RANGE_KEY = PdfKey.of("Range");

    private static final ColorSpace DEVICE_GRAY = new DeviceSpace(ColorSpaceType.DEVICE_GRAY, 1);
    private static final ColorSpace DEVICE_RGB = IccColorSpace.createDeviceRgb(new float[] {0, 1, 0, 1, 0, 1});
    private static final ColorSpace DEVICE_CMYK = new DeviceSpace(ColorSpaceType.DEVICE_CMYK, 4);
    private static final ColorSpace PATTERN = PatternColorSpace.defaultPattern();

    private final ColorSpaceType type;
    private final int componentCount;

    protected ColorSpace(ColorSpaceType type, int componentCount) {
        this.type = type;
        this.componentCount = componentCount;
    }

    public ColorSpaceType getType() {
        return type;
    }

    public int getComponentCount() {
        return componentCount;
    }

    /** The RGB of a colour, or null when it has none. */
    public abstract float[] toRgb(float[] components);

    /** toRgb into dest; false when the colour has no RGB. */
    public boolean toRgbInto(float[] source, float[] dest) {
        float[] rgb = toRgb(source);
        if (rgb == null) {
            return false;
        }
        System.arraycopy(rgb, 0, dest, 0, 3);
        return true;
    }

    /** The {min, max} of a component; 0 to 1 unless the space says otherwise. */
    public float[] getDecodeRange(int component) {
        return new float[] {0, 1};
    }

    /** The component's value in the initial colour (black, or full tint). */
    public float getDefaultValue(int component) {
        return 0;
    }

    /** The device space or Pattern named by name or its inline-image abbreviation, else null. */
    public static ColorSpace forName(PdfKey name) {
        return switch (new String(name.toBytes(), StandardCharsets.ISO_8859_1)) {
            case "DeviceGray", "G" -> DEVICE_GRAY;
            case "DeviceRGB", "RGB" -> DEVICE_RGB;
            case "DeviceCMYK", "CMYK" -> DEVICE_CMYK;
            case "Pattern" -> PATTERN;
            default -> null;
        };
    }

    /** The shared instance of a device space or Pattern; null for the other types. */
    public static ColorSpace forType(ColorSpaceType type) {
        return switch (type) {
            case DEVICE_GRAY -> DEVICE_GRAY;
            case DEVICE_RGB -> DEVICE_RGB;
            case DEVICE_CMYK -> DEVICE_CMYK;
            case PATTERN -> PATTERN;
            default -> null;
        };
    }

    /** A colour space from a name or an array; null when it cannot be read. */
    public static ColorSpace parse(PdfObject object) {
        return parseVisited(object, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /** parse, with the arrays being read further out, to refuse one that contains itself. */
    public static ColorSpace parseVisited(PdfObject object, Set<PdfObject> visited) {
        PdfObject value = object != null ? object.unwrap() : null;
        if (value == null) {
            return null;
        }
        if (value.isName()) {
            return forName(value.getBytes());
        }
        PdfArray array = value.asArray();
        if (array == null || !visited.add(array)) {
            return null;
        }
        try {
            return fromArray(array, visited);
        } finally {
            visited.remove(array);
        }
    }

    /** A colour space array: its first entry names the family. */
    public static ColorSpace fromArray(PdfArray array, Set<PdfObject> visited) {
        if (array.size() == 0) {
            return null;
        }
        PdfKey family = array.getName(0);
        if (array.size() == 1) {
            return forName(family);
        }
        return switch (new String(family.toBytes(), StandardCharsets.ISO_8859_1)) {
            case "DeviceGray", "DeviceRGB", "DeviceCMYK", "G", "RGB", "CMYK" -> forName(family);
            case "CalGray" -> new DeviceSpace(ColorSpaceType.CAL_GRAY, 1);
            case "CalRGB" -> new DeviceSpace(ColorSpaceType.CAL_RGB, 3);
            case "Lab" -> LabColorSpace.create(array);
            case "ICCBased" -> iccBased(array.getStreamAt(1), visited);
            case "Indexed", "I" -> IndexedColorSpace.create(array, visited);
            case "Separation" -> SeparationColorSpace.create(array, visited);
            case "DeviceN" -> DeviceNSpace.create(array, visited);
            case "Pattern" -> PatternColorSpace.create(array, visited);
            default -> null;
        };
    }

    /**
     * An ICC profile stream. A profile that cannot be read, or whose component count differs
     * from N, gives way to the Alternate space, else to the device space with N components.
     */
    private static ColorSpace iccBased(PdfStream stream, Set<PdfObject> visited) {
        PdfDictionary dict = stream != null ? stream.getDictionary() : null;
        if (dict == null) {
            return null;
        }
        int components = dict.getInt(N_KEY);
        if (components != 1 && components != 3 && components != 4) {
            return null;
        }
        float[] ranges = new float[components * 2];
        PdfArray rangeArray = dict.getArray(RANGE_KEY);
        for (int i = 0; i < components; i++) {
            boolean given = rangeArray != null && rangeArray.size() >= components * 2;
            ranges[i * 2] = given ? rangeArray.getFloat(i * 2) : 0;
            ranges[i * 2 + 1] = given ? rangeArray.getFloat(i * 2 + 1) : 1;
        }
        StreamDecoder decoder = new StreamDecoder(stream);
        decoder.decode();
        byte[] data = decoder.decodedArray();
        if (IccColorSpace.isSrgbProfile(data, components)) {
            return IccColorSpace.createDeviceRgb(ranges);
        }
        ColorProfile profile = ColorProfile.parse(data).orElse(null);
        if (profile != null && profile.componentCount() == components) {
            return new IccColorSpace(profile, ranges);
        }
        ColorSpace alternate = parseVisited(dict.getValue(ALTERNATE_KEY), visited);
        if (alternate != null && alternate.getComponentCount() == components) {
            return alternate;
        }
        return forType(components == 1 ? ColorSpaceType.DEVICE_GRAY
                : components == 3 ? ColorSpaceType.DEVICE_RGB : ColorSpaceType.DEVICE_CMYK);
    }

    /**
     * DeviceGray and DeviceCMYK, and CalGray and CalRGB, which are read like DeviceGray and
     * DeviceRGB without calibration.
     */
    private static final class DeviceSpace extends ColorSpace {

        DeviceSpace(ColorSpaceType type, int componentCount) {
            super(type, componentCount);
        }

        @Override
        public float[] toRgb(float[] c) {
            return switch (getComponentCount()) {
                case 1 -> new float[] {c[0], c[0], c[0]};
                case 3 -> new float[] {c[0], c[1], c[2]};
                default -> CmykConverter.convertToRgb(c[0], c[1], c[2], c[3]);
            };
        }

        /** CMYK starts at black: c, m and y 0, k 1. */
        @Override
        public float getDefaultValue(int component) {
            return getType() == ColorSpaceType.DEVICE_CMYK && component == 3 ? 1 : 0;
        }
    }

    /**
     * DeviceN: n colourants turned into the alternate space by the tint transform. Like
     * Separation, each colourant starts at full tint.
     */
    private static final class DeviceNSpace extends ColorSpace {
        private final ColorSpace alternate;
        private final PdfFunction tintTransform;

        private DeviceNSpace(int componentCount, ColorSpace alternate, PdfFunction tintTransform) {
            super(ColorSpaceType.DEVICE_N, componentCount);
            this.alternate = alternate;
            this.tintTransform = tintTransform;
        }

        /** [/DeviceN names alternate tintTransform attributes?]. */
        static ColorSpace create(PdfArray array, Set<PdfObject> visited) {
            PdfArray names = array.getArray(1);
            if (array.size() < 4 || names == null || names.size() == 0) {
                return null;
            }
            ColorSpace alternate = parseVisited(array.get(2), visited);
            PdfFunction tint = PdfFunction.create(array.getObject(3));
            if (alternate == null || tint == null || tint.getOutputCount() < alternate.getComponentCount()) {
                return null;
            }
            return new DeviceNSpace(names.size(), alternate, tint);
        }

        @Override
        public float[] toRgb(float[] c) {
            float[] converted = new float[Math.max(tintTransform.getOutputCount(), 16)];
            if (tintTransform.evaluate(Arrays.copyOf(c, getComponentCount()), converted) <= 0) {
                return null;
            }
            return alternate.toRgb(converted);
        }

        @Override
        public float getDefaultValue(int component) {
            return 1;
        }
    }
}
