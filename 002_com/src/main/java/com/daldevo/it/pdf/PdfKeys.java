/*
 * Declares private PdfKey constants grouped by fonts, images and graphics state, plus the raw
 * bytes of the content-stream save and restore operators. The class has no methods or constructor
 * of its own, and every member is private and static, so these values are reached only from inside
 * this class.
 */
package com.daldevo.it.pdf;

/**
 * Dictionary key constants.
 */
public final class PdfKeys {
    private static final PdfKey TYPE = PdfKey.of("Type");
    private static final PdfKey SUBTYPE = PdfKey.of("Subtype");
    // Font keys
    private static final PdfKey BASE_FONT = PdfKey.of("BaseFont");
    private static final PdfKey ENCODING = PdfKey.of("Encoding");
    private static final PdfKey FIRST_CHAR = PdfKey.of("FirstChar");
    private static final PdfKey LAST_CHAR = PdfKey.of("LastChar");
    private static final PdfKey WIDTHS = PdfKey.of("Widths");
    private static final PdfKey FONT = PdfKey.of("Font");
    private static final PdfKey RESOURCES = PdfKey.of("Resources");
    private static final PdfKey CONTENTS = PdfKey.of("Contents");
    private static final PdfKey XOBJECT = PdfKey.of("XObject");

    // Image keys
    private static final PdfKey WIDTH = PdfKey.of("Width");
    private static final PdfKey HEIGHT = PdfKey.of("Height");
    private static final PdfKey BITS_PER_COMPONENT = PdfKey.of("BitsPerComponent");
    private static final PdfKey COLOR_SPACE = PdfKey.of("ColorSpace");
    private static final PdfKey IMAGE = PdfKey.of("Image");
    private static final PdfKey XOBJECT_TYPE = PdfKey.of("XObject");
    private static final PdfKey DEVICE_RGB = PdfKey.of("DeviceRGB");
    private static final PdfKey DEVICE_GRAY = PdfKey.of("DeviceGray");
    private static final PdfKey SMASK = PdfKey.of("SMask");
    private static final PdfKey FILTER = PdfKey.of("Filter");
    private static final PdfKey IMAGE_MASK = PdfKey.of("ImageMask");
    private static final PdfKey INTERPOLATE = PdfKey.of("Interpolate");
    private static final PdfKey DECODE_PARMS = PdfKey.of("DecodeParms");
    private static final PdfKey CCITT_FAX_DECODE = PdfKey.of("CCITTFaxDecode");

    // Graphics-state keys
    private static final PdfKey EXT_GSTATE = PdfKey.of("ExtGState");
    /**
     * PDF names are case-sensitive, so "ca" and "CA" are two distinct keys: fill alpha here and
     * stroke alpha below.
     */
    private static final PdfKey FILL_ALPHA = PdfKey.of("ca");
    private static final PdfKey STROKE_ALPHA = PdfKey.of("CA");
    private static final PdfKey BLEND_MODE = PdfKey.of("BM");
    private static final PdfKey ALPHA_IS_SHAPE = PdfKey.of("AIS");
    private static final PdfKey NORMAL = PdfKey.of("Normal");
    private static final PdfKey SHADING = PdfKey.of("Shading");
    private static final PdfKey PATTERN = PdfKey.of("Pattern");
    private static final PdfKey PROPERTIES = PdfKey.of("Properties");
    private static final PdfKey PARENT = PdfKey.of("Parent");
    private static final PdfKey FORM = PdfKey.of("Form");
    private static final PdfKey BBOX = PdfKey.of("BBox");
    private static final PdfKey GROUP = PdfKey.of("Group");
    /**
     * A group dictionary's subtype is stored under /S, not under /Subtype.
     */
    private static final PdfKey GROUP_SUBTYPE = PdfKey.of("S");
    private static final PdfKey TRANSPARENCY = PdfKey.of("Transparency");

    // Content-stream save/restore operators (q, Q).
    private static final byte[] SAVE_STATE_OP = {(byte) 'q', '\n'};
    /**
     * The restore bytes begin with a newline, so Q is separated from the last operator of the
     * wrapped content even when that content ends without whitespace. The save bytes end with one,
     * so the wrapped content starts on its own line.
     */
    private static final byte[] RESTORE_STATE_OP = {'\n', (byte) 'Q', '\n'};

    private static final PdfKey DEVICE_CMYK = PdfKey.of("DeviceCMYK");
    private static final PdfKey ICC_BASED = PdfKey.of("ICCBased");
}
