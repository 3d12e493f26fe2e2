/*
 * The base layer under xss.it.freetype, handed on to FreeType (through LWJGL): each call works on
 * the FT_Face behind a face record and answers with FreeType's error code (0 = ok). openFace copies
 * the font into native memory, opens it, and fills the record from the face FreeType built; the
 * face and its memory are released once the record is no longer reachable. loadGlyph copies the
 * slot's metrics out of FreeType's slot, and renderGlyph copies the bitmap.
 */
package com.daldevo.it.font;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Pointer;
import org.lwjgl.util.freetype.FT_Bitmap;
import org.lwjgl.util.freetype.FT_CharMap;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FT_GlyphSlot;
import org.lwjgl.util.freetype.FT_Glyph_Metrics;
import org.lwjgl.util.freetype.FT_Matrix;
import org.lwjgl.util.freetype.FT_Module_Class;
import org.lwjgl.util.freetype.FT_Multi_Master;
import org.lwjgl.util.freetype.FT_Size;
import org.lwjgl.util.freetype.FT_Size_Metrics;
import org.lwjgl.util.freetype.FT_Vector;
import xss.it.freetype.FontFormatException;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToLongFunction;

import static org.lwjgl.util.freetype.FreeType.*;

/**
 * All methods are static. State lives in the FaceRecord and in the native face its handle points
 * to, and the sync helpers copy FreeType's current choices back into the record.
 */
public final class FontApi {

    private FontApi() {
    }

    /**
     * @return the face record, or null when no driver reads the data or it has no face at
     *         faceIndex
     * @throws FontFormatException with FreeType's error code when a driver takes the data but
     *                             cannot read it
     */
    public static FaceRecord openFace(Library library, byte[] data, int faceIndex) {
        // The font is copied into native memory, with Math.max keeping the allocation above zero
        // for an empty array. A memory face reads from this buffer for as long as it lives, so the
        // buffer is freed only by the cleaner or on a failed open.
        ByteBuffer buffer = MemoryUtil.memAlloc(Math.max(data.length, 1)).put(data).flip();
        long handle;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer out = stack.mallocPointer(1);
            int rc = FT_New_Memory_Face(library.handle, buffer, faceIndex, out);
            if (rc != 0) {
                // no driver knows the data (FreeType also says so for data too short to tell),
                // or the font has no face at faceIndex: FreeType counts the faces for index -1
                boolean noFace = rc == FT_Err_Unknown_File_Format || rc == FT_Err_Invalid_Stream_Operation;
                // This path is taken only for other errors and a positive faceIndex. The font is
                // reopened with index -1 to count its faces, and if the low 16 bits of the index
                // reach num_faces, the face is missing rather than broken: index 3 in a two-face
                // file gives 3 >= 2, so null.
                if (!noFace && faceIndex > 0 && FT_New_Memory_Face(library.handle, buffer, -1, out) == 0) {
                    FT_Face probe = FT_Face.create(out.get(0));
                    noFace = (faceIndex & 0xFFFF) >= probe.num_faces();
                    FT_Done_Face(probe);
                }
                // Nothing has registered a cleaner yet, so the buffer is released here on every
                // failure, before returning null or throwing.
                MemoryUtil.memFree(buffer);
                if (noFace) {
                    return null;
                }
                throw new FontFormatException("FreeType cannot read the font (error " + rc + ")", rc, null);
            }
            handle = out.get(0);
        }
        FT_Face face = FT_Face.create(handle);
        // The first read gives face->driver; the second reads the first field of the driver's
        // module record, its class, whose module name tells the formats apart.
        long driverClass = MemoryUtil.memGetAddress(MemoryUtil.memGetAddress(handle + FT_Face.DRIVER));
        String module = FT_Module_Class.create(driverClass).module_nameString();
        // The SFNT flag is tested first, so a TrueType or OpenType face becomes an SfntFace
        // whatever its module. The type1 module gives a Type1Face, and everything else a plain
        // FaceRecord.
        FaceRecord record = (face.face_flags() & FT_FACE_FLAG_SFNT) != 0 ? new SfntFace()
                : module.equals("type1") ? new Type1Face() : new FaceRecord();
        record.handle = handle;
        record.library = library;
        // The cleaner captures the face and buffer but not the record, so the record can become
        // unreachable and trigger the cleanup. Closing the face is synchronized on the library, so
        // it cannot run at the same time as other code that locks the same library.
        Libraries.CLEANER.register(record, () -> {
            synchronized (library) {
                FT_Done_Face(face);
            }
            MemoryUtil.memFree(buffer);
        });

        record.driver = new Driver(new Driver.ModuleClass(module));
        // Only the low 16 bits are kept, dropping the named-instance part that FreeType packs into
        // the face index.
        record.faceIndex = (int) (face.face_index() & 0xFFFF);
        record.numFaces = (int) face.num_faces();
        record.familyName = MemoryUtil.memUTF8Safe(MemoryUtil.memGetAddress(handle + FT_Face.FAMILY_NAME));
        record.styleName = MemoryUtil.memUTF8Safe(MemoryUtil.memGetAddress(handle + FT_Face.STYLE_NAME));
        record.postScriptName = FT_Get_Postscript_Name(face);
        // units_per_EM is an unsigned 16-bit field, so it is masked to avoid a negative int.
        record.unitsPerEm = face.units_per_EM() & 0xFFFF;
        record.ascender = face.ascender();
        record.descender = face.descender();
        record.height = face.height();
        record.maxAdvanceWidth = face.max_advance_width();
        record.underlinePosition = face.underline_position();
        record.underlineThickness = face.underline_thickness();
        record.numGlyphs = (int) face.num_glyphs();
        record.bbox.xMin = (int) face.bbox().xMin();
        record.bbox.yMin = (int) face.bbox().yMin();
        record.bbox.xMax = (int) face.bbox().xMax();
        record.bbox.yMax = (int) face.bbox().yMax();
        record.faceFlags = (int) face.face_flags();
        // style_flags keeps only its low 16 bits; FreeType stores the named-instance count in the
        // high bits.
        record.styleFlags = (int) face.style_flags() & 0xFFFF;

        record.numCharmaps = face.num_charmaps();
        record.charmaps = new CharMapRecord[record.numCharmaps];
        // face->charmaps is an array of pointers, read one pointer width at a time.
        long charmaps = MemoryUtil.memGetAddress(handle + FT_Face.CHARMAPS);
        for (int i = 0; i < record.numCharmaps; i++) {
            CharMapRecord cmap = new CharMapRecord();
            cmap.handle = MemoryUtil.memGetAddress(charmaps + (long) i * Pointer.POINTER_SIZE);
            FT_CharMap source = FT_CharMap.create(cmap.handle);
            cmap.platformId = source.platform_id() & 0xFFFF;
            cmap.encodingId = source.encoding_id() & 0xFFFF;
            cmap.encoding = source.encoding();
            record.charmaps[i] = cmap;
        }
        // This matches FreeType's selected charmap pointer back to one of the records built above,
        // and must run after they exist.
        syncCharmap(record);

        record.glyph = new GlyphLoadContext();
        record.glyph.face = record;
        // The glyph slot and size are wired up before syncSize, which needs record.size to write
        // into.
        record.glyph.handle = MemoryUtil.memGetAddress(handle + FT_Face.GLYPH);
        record.size = new FaceSize();
        syncSize(record);

        // SFNT faces keep a Java-side FontFile over the original bytes. Multiple Master Type 1
        // faces get their blend data parsed from those bytes.
        if (record instanceof SfntFace sfnt) {
            sfnt.stream = new FontFile(data);
        } else if (record instanceof Type1Face type1 && (face.face_flags() & FT_FACE_FLAG_MULTIPLE_MASTERS) != 0) {
            type1.type1.blend = readBlend(type1, data);
        }
        return record;
    }

    public static int selectCharmap(FaceRecord face, int encoding) {
        // The charmap is synced whatever rc is, so record.charmap always mirrors FreeType's
        // current choice.
        int rc = FT_Select_Charmap(ft(face), encoding);
        syncCharmap(face);
        return rc;
    }

    public static int setCharmap(FaceRecord face, int index) {
        // An out-of-range index returns FreeType's invalid-charmap error code instead of throwing.
        if (index < 0 || index >= face.numCharmaps) {
            return FT_Err_Invalid_CharMap_Handle;
        }
        int rc = FT_Set_Charmap(ft(face), FT_CharMap.create(face.charmaps[index].handle));
        syncCharmap(face);
        return rc;
    }

    public static int charIndex(FaceRecord face, long charCode) {
        return FT_Get_Char_Index(ft(face), charCode);
    }

    public static long firstChar(FaceRecord face, int[] glyphIndex) {
        // The return value is the character code, and glyphIndex[0] receives its glyph. FreeType
        // signals the end of the charmap with glyph index 0.
        return walkCharmap(glyphIndex, gid -> FT_Get_First_Char(ft(face), gid));
    }

    public static long nextChar(FaceRecord face, long charCode, int[] glyphIndex) {
        return walkCharmap(glyphIndex, gid -> FT_Get_Next_Char(ft(face), charCode, gid));
    }

    /** Runs a charmap step and hands its glyph index out through glyphIndex, when given. */
    private static long walkCharmap(int[] glyphIndex, ToLongFunction<IntBuffer> step) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // callocInt starts the slot at zero, so glyphIndex gets 0 if the step writes nothing.
            IntBuffer gid = stack.callocInt(1);
            long code = step.applyAsLong(gid);
            if (glyphIndex != null) {
                glyphIndex[0] = gid.get(0);
            }
            return code;
        }
    }

    public static int nameIndex(FaceRecord face, String glyphName) {
        // A null name gives glyph 0 without calling FreeType.
        return glyphName == null ? 0 : FT_Get_Name_Index(ft(face), glyphName);
    }

    /** @return the glyph's name, or null when the face has none for it */
    public static String glyphName(FaceRecord face, int glyphIndex) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The zeroed 256-byte buffer always ends with a terminator; FreeType cuts longer names
            // short to fit.
            ByteBuffer name = stack.calloc(256);
            if (FT_Get_Glyph_Name(ft(face), glyphIndex, name) != 0) {
                return null;
            }
            String text = MemoryUtil.memASCII(MemoryUtil.memAddress(name));
            return text.isEmpty() ? null : text;
        }
    }

    /** @return the kerning vector {x, y} of the pair, in the units of the kerning mode */
    public static int[] kerning(FaceRecord face, int left, int right, int mode) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FT_Vector kern = FT_Vector.calloc(stack);
            // The return code is not checked. The vector was zeroed by calloc, so a pair FreeType
            // gives no kerning for comes back as {0, 0}.
            FT_Get_Kerning(ft(face), left, right, mode, kern);
            return new int[] {(int) kern.x(), (int) kern.y()};
        }
    }

    public static int setPixelSizes(FaceRecord face, int width, int height) {
        int rc = FT_Set_Pixel_Sizes(ft(face), width, height);
        syncSize(face);
        return rc;
    }

    public static int setCharSize(FaceRecord face, int width, int height, int horizontalResolution, int verticalResolution) {
        int rc = FT_Set_Char_Size(ft(face), width, height, horizontalResolution, verticalResolution);
        syncSize(face);
        return rc;
    }

    /** Loads a glyph into the face's slot with FT_LOAD_* flags and copies its metrics out. */
    public static int loadGlyph(FaceRecord face, int glyphIndex, int flags) {
        GlyphLoadContext slot = face.glyph;
        // The outline is cleared before loading, so a failed load leaves no stale outline behind
        // from the previous glyph.
        slot.outline = null;
        int rc = FT_Load_Glyph(ft(face), glyphIndex, flags);
        if (rc != 0) {
            return rc;
        }
        FT_GlyphSlot loaded = FT_GlyphSlot.create(slot.handle);
        FT_Glyph_Metrics metrics = loaded.metrics();
        slot.metrics.width = (int) metrics.width();
        slot.metrics.height = (int) metrics.height();
        slot.metrics.horiBearingX = (int) metrics.horiBearingX();
        slot.metrics.horiBearingY = (int) metrics.horiBearingY();
        slot.metrics.horiAdvance = (int) metrics.horiAdvance();
        slot.metrics.vertBearingX = (int) metrics.vertBearingX();
        slot.metrics.vertBearingY = (int) metrics.vertBearingY();
        slot.metrics.vertAdvance = (int) metrics.vertAdvance();
        slot.advance.x = (int) loaded.advance().x();
        slot.advance.y = (int) loaded.advance().y();
        slot.linearHoriAdvance = (int) loaded.linearHoriAdvance();
        slot.bitmapLeft = loaded.bitmap_left();
        slot.bitmapTop = loaded.bitmap_top();
        // Only outline-format glyphs get an Outline view into the slot; bitmap glyphs leave
        // outline null.
        if (loaded.format() == FT_GLYPH_FORMAT_OUTLINE) {
            slot.outline = new Outline(slot.handle + FT_GlyphSlot.OUTLINE);
        }
        return 0;
    }

    /** Sets the transform of the next loads; null stands for the identity and for no shift. */
    public static void setTransform(FaceRecord face, Matrix matrix, FtVector delta) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The matrix and vector are allocated on the stack, which is enough because
            // FT_Set_Transform copies them into the face.
            FT_Set_Transform(ft(face),
                    matrix == null ? null : FT_Matrix.malloc(stack).set(matrix.xx, matrix.xy, matrix.yx, matrix.yy),
                    delta == null ? null : FT_Vector.malloc(stack).set(delta.x, delta.y));
        }
    }

    /**
     * Renders the slot's glyph with an FT_RENDER_MODE_* and copies the bitmap into the slot; an
     * LCD render gets the library's filter here when FreeType has none of its own.
     */
    public static int renderGlyph(GlyphLoadContext slot, int mode) {
        FT_GlyphSlot nativeSlot = FT_GlyphSlot.create(slot.handle);
        // The format is read before rendering, because rendering turns the slot into a bitmap. The
        // flag records whether this glyph started as an outline.
        boolean rendered = nativeSlot.format() == FT_GLYPH_FORMAT_OUTLINE;
        int rc = FT_Render_Glyph(nativeSlot, mode);
        if (rc != 0) {
            return rc;
        }
        FT_Bitmap source = nativeSlot.bitmap();
        Bitmap bitmap = slot.bitmap;
        bitmap.width = source.width();
        bitmap.rows = source.rows();
        bitmap.pitch = source.pitch();
        bitmap.pixelMode = source.pixel_mode() & 0xFF;
        // The pitch can be negative, so its absolute value sizes the copy. Zero rows or zero pitch
        // skip reading the native buffer.
        bitmap.buffer = new byte[bitmap.rows * Math.abs(bitmap.pitch)];
        if (bitmap.buffer.length > 0) {
            source.buffer(bitmap.buffer.length).get(bitmap.buffer);
        }
        slot.bitmapLeft = nativeSlot.bitmap_left();
        slot.bitmapTop = nativeSlot.bitmap_top();
        byte[] weights = slot.face.library.lcdWeights;
        // The library's LCD weights are applied only to outline glyphs rendered in an LCD mode,
        // and only when the library has weights set; LCD_V selects vertical filtering.
        if (rendered && weights != null && (mode == FT_RENDER_MODE_LCD || mode == FT_RENDER_MODE_LCD_V)) {
            LcdFiltering.apply(bitmap, weights, mode == FT_RENDER_MODE_LCD_V);
        }
        return 0;
    }

    private static FT_Face ft(FaceRecord face) {
        return FT_Face.create(face.handle);
    }

    private static void syncCharmap(FaceRecord face) {
        // The selected charmap is found by comparing native addresses. If none matches, for
        // instance when no charmap is selected, charmap stays null.
        long selected = MemoryUtil.memGetAddress(face.handle + FT_Face.CHARMAP);
        face.charmap = null;
        for (int i = 0; i < face.numCharmaps; i++) {
            if (face.charmaps[i].handle == selected) {
                face.charmap = face.charmaps[i];
            }
        }
    }

    private static void syncSize(FaceRecord face) {
        long size = MemoryUtil.memGetAddress(face.handle + FT_Face.SIZE);
        // A face can have no active size (address 0); the previous ppem values then stay as they
        // were.
        if (size != 0) {
            FT_Size_Metrics metrics = FT_Size.create(size).metrics();
            face.size.metrics.xPpem = metrics.x_ppem() & 0xFFFF;
            face.size.metrics.yPpem = metrics.y_ppem() & 0xFFFF;
        }
    }

    /**
     * Reads the Multiple Master data: counts, axis names and weights from FreeType, the design
     * positions and per-axis design maps from the font's cleartext part, where Multiple Master
     * fonts keep them. An axis without a design map found there maps its design range linearly.
     */
    private static MmData readBlend(FaceRecord face, byte[] data) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FT_Multi_Master master = FT_Multi_Master.malloc(stack);
            if (FT_Get_Multi_Master(ft(face), master) != 0) {
                return null;
            }
            MmData mm = new MmData(face);
            mm.axisCount = master.num_axis();
            mm.designCount = master.num_designs();
            String text = new String(data, StandardCharsets.ISO_8859_1);
            // The text is read as ISO-8859-1, so each byte becomes one char. Only the part before
            // "eexec" is searched, or all of it if the marker is absent.
            int eexec = text.indexOf("eexec");
            String clear = eexec < 0 ? text : text.substring(0, eexec);
            List<Object> maps = psArray(clear, "/BlendDesignMap");
            List<Object> positions = psArray(clear, "/BlendDesignPositions");
            mm.axisNames = new String[mm.axisCount];
            mm.axes = new AxisData[mm.axisCount];
            for (int axis = 0; axis < mm.axisCount; axis++) {
                mm.axisNames[axis] = master.axis(axis).nameString();
                AxisData axisData = new AxisData();
                // A design map for this axis is used only when it parsed to a list. Each point is
                // [design blend], with the blend scaled to 16.16, so 0.5 becomes 32768.
                if (maps != null && axis < maps.size() && maps.get(axis) instanceof List<?> points) {
                    axisData.count = points.size();
                    axisData.designPoints = new int[axisData.count];
                    axisData.blendPoints = new int[axisData.count];
                    for (int i = 0; i < axisData.count; i++) {
                        List<?> point = (List<?>) points.get(i);
                        axisData.designPoints[i] = (int) Math.round((Double) point.get(0));
                        axisData.blendPoints[i] = (int) Math.round((Double) point.get(1) * 0x10000);
                    }
                } else {
                    // Without a map, the axis maps linearly from its FreeType minimum to blend 0
                    // and from its maximum to 1.0 (0x10000).
                    axisData.count = 2;
                    axisData.designPoints = new int[] {(int) master.axis(axis).minimum(), (int) master.axis(axis).maximum()};
                    axisData.blendPoints = new int[] {0, 0x10000};
                }
                mm.axes[axis] = axisData;
            }
            mm.designPositions = new int[mm.designCount][];
            // Designs are filled only up to the smaller of designCount and the number of parsed
            // positions; the rest stay null.
            for (int design = 0; positions != null && design < Math.min(mm.designCount, positions.size()); design++) {
                List<?> position = (List<?>) positions.get(design);
                mm.designPositions[design] = new int[position.size()];
                for (int axis = 0; axis < position.size(); axis++) {
                    // Each coordinate becomes 16.16 fixed point: 1.0 is 65536, 0.25 is 16384.
                    mm.designPositions[design][axis] = (int) Math.round((Double) position.get(axis) * 0x10000);
                }
            }
            mm.weightVector = mm.readWeightVector();
            // The default is a clone, so later changes to weightVector leave the original weights
            // intact.
            mm.defaultWeightVector = mm.weightVector == null ? null : mm.weightVector.clone();
            return mm;
        }
    }

    /**
     * Reads the PostScript array that follows key in text as nested lists of numbers (other
     * tokens skipped), or null when the key is absent.
     */
    private static List<Object> psArray(String text, String key) {
        int at = text.indexOf(key);
        if (at < 0) {
            return null;
        }
        // open is the stack of lists still open, and top is the outermost one. For
        // "/BlendDesignMap [[[50 0][1000 1]]]" this returns one axis list holding the points
        // [50.0, 0.0] and [1000.0, 1.0].
        List<List<Object>> open = new ArrayList<>();
        List<Object> top = null;
        int i = at + key.length();
        while (i < text.length()) {
            char c = text.charAt(i);
            // '[' and '{' both open a list; a nested list is added to its parent before being
            // pushed.
            if (c == '[' || c == '{') {
                List<Object> list = new ArrayList<>();
                if (!open.isEmpty()) {
                    open.get(open.size() - 1).add(list);
                } else {
                    top = list;
                }
                open.add(list);
                i++;
            } else if (c == ']' || c == '}') {
                open.remove(open.size() - 1);
                // Closing the outermost list ends the parse and returns it.
                if (open.isEmpty()) {
                    return top;
                }
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else {
                int end = i;
                while (end < text.length() && "[]{} \t\r\n".indexOf(text.charAt(end)) < 0) {
                    end++;
                }
                // A token before any opening bracket means the key is not followed by an array, so
                // the result is null.
                if (top == null) {
                    return null;
                }
                try {
                    // Numbers are parsed as Double, which is why the readers above cast each
                    // element to Double.
                    open.get(open.size() - 1).add(Double.parseDouble(text.substring(i, end)));
                } catch (NumberFormatException notANumber) {
                    // names and operators inside the array carry no coordinate
                }
                i = end;
            }
        }
        // The text ended before the outermost array closed, so the result is null.
        return null;
    }
}
