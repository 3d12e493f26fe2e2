/*
 * Wraps one opened face record and exposes its metrics, flags, charmaps, glyph lookup, sizing and
 * glyph loading as Java values. Accessors read fields straight from faceRecord, and sizing and
 * charmap calls report whether FontApi returned 0. Every load goes through loadGlyphCode, which
 * bumps generation before touching the slot and applies an optional transform for that one load
 * only. Glyph views compare their saved generation against it to detect a stale slot. Charmap
 * objects are built once and cached; charMap() finds the selected record in that list by identity.
 */
package xss.it.freetype;

import com.daldevo.it.font.CharMapRecord;
import com.daldevo.it.font.FontApi;
import com.daldevo.it.font.FaceRecord;
import com.daldevo.it.font.Matrix;
import com.daldevo.it.font.SfntDirectory;
import com.daldevo.it.font.SfntFace;
import com.daldevo.it.font.TableEntry;
import com.daldevo.it.font.Tags;
import com.daldevo.it.font.Type1Face;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import static org.lwjgl.util.freetype.FreeType.FT_FACE_FLAG_CID_KEYED;
import static org.lwjgl.util.freetype.FreeType.FT_FACE_FLAG_FIXED_WIDTH;
import static org.lwjgl.util.freetype.FreeType.FT_FACE_FLAG_GLYPH_NAMES;
import static org.lwjgl.util.freetype.FreeType.FT_FACE_FLAG_KERNING;
import static org.lwjgl.util.freetype.FreeType.FT_FACE_FLAG_MULTIPLE_MASTERS;
import static org.lwjgl.util.freetype.FreeType.FT_FACE_FLAG_SCALABLE;
import static org.lwjgl.util.freetype.FreeType.FT_FACE_FLAG_SFNT;
import static org.lwjgl.util.freetype.FreeType.FT_FACE_FLAG_TRICKY;
import static org.lwjgl.util.freetype.FreeType.FT_FACE_FLAG_VERTICAL;
import static org.lwjgl.util.freetype.FreeType.FT_KERNING_UNSCALED;
import static org.lwjgl.util.freetype.FreeType.FT_STYLE_FLAG_BOLD;
import static org.lwjgl.util.freetype.FreeType.FT_STYLE_FLAG_ITALIC;

/**
 * A font face opened by a {@link FontEngine}.
 *
 * {@linkplain #loadGlyph(int, GlyphLoad) Glyph loading} rewrites the face's single
 * glyph slot, so the {@link Glyph} view it returns is valid only until the next
 * load on the same face.
 */
public final class FontFace
{
    /**
     * The engine that opened this face; renderInto reaches the engine's library and LCD filter
     * through engine().
     */
    private final FontEngine engine;
    /**
     * Package-visible so Glyph can read the single glyph slot from it; every method here reads or
     * mutates this one record.
     */
    final FaceRecord faceRecord;
    /** bumped by every load, so a {@link Glyph} can detect it was superseded */
    int generation;
    /**
     * Built lazily by charMaps() and never reset afterwards. It records positions, not the
     * selection, so later selectCharMap calls leave it correct.
     */
    private List<CharMap> charMapCache;

    FontFace(FontEngine engine, FaceRecord record)
    {
        this.engine = engine;
        this.faceRecord = record;
    }

    /**
     * Opens the first face of {@code data} inside the process-wide
     * {@linkplain FontEngine#shared() shared engine}.
     *
     * @param data the bytes of a font file or collection
     * @return the opened face (select another face with {@link #open(byte[], int)})
     * @throws FontFormatException when no driver reads {@code data} or it is damaged past reading
     */
    public static FontFace open(byte[] data)
    {
        // All three static open overloads use the shared engine, so faces opened this way share
        // its library and its LCD filter setting.
        return FontEngine.shared().open(data, 0);
    }

    /**
     * Like {@link #open(byte[])} but selecting the given face of a collection, inside
     * the process-wide {@linkplain FontEngine#shared() shared engine}.
     *
     * @param data      the bytes of a font file or collection
     * @param faceIndex the zero-based face to select
     * @return the opened face
     * @throws FontFormatException when no driver reads {@code data}, or {@code faceIndex} addresses no
     *                             face, or {@code data} is damaged past reading
     */
    public static FontFace open(byte[] data, int faceIndex)
    {
        return FontEngine.shared().open(data, faceIndex);
    }

    /**
     * Opens the first face of the font file at {@code file},
     * inside the process-wide {@linkplain FontEngine#shared() shared engine}.
     *
     * @param file a font file on disk
     * @return the opened face
     * @throws FontIOException     when the file cannot be read
     * @throws FontFormatException when no driver reads the font
     */
    public static FontFace open(Path file)
    {
        return FontEngine.shared().open(file, 0);
    }

    /** @return the {@link FontEngine} this face was opened from */
    public FontEngine engine()
    {
        return engine;
    }

    /** @return the binary format of the font, taken from the driver that reads it */
    public FontFormat format()
    {
        // The driver's module name decides the format. A driver outside the four known names makes
        // fromName throw FontStateException.
        return FontFormat.fromName(faceRecord.driver.moduleClass().moduleName());
    }

    /** @return the zero-based index of this face within its collection */
    public int faceIndex()
    {
        return faceRecord.faceIndex;
    }

    /** @return the number of faces in the collection this one belongs to (1 for a single-face font) */
    public int faceCount()
    {
        return faceRecord.numFaces;
    }

    /** @return the family name, when the font carries one */
    public Optional<String> familyName()
    {
        return Optional.ofNullable(faceRecord.familyName);
    }

    /** @return the style name (for example "Bold Italic"), when the font carries one */
    public Optional<String> styleName()
    {
        return Optional.ofNullable(faceRecord.styleName);
    }

    /** @return the PostScript font name, when the font carries one */
    public Optional<String> postScriptName()
    {
        return Optional.ofNullable(faceRecord.postScriptName);
    }

    /** @return the number of font units in the EM square */
    public int unitsPerEm()
    {
        return faceRecord.unitsPerEm;
    }

    /** @return the vertical distance from the horizontal baseline to the highest character coordinate */
    public int ascender()
    {
        return faceRecord.ascender;
    }

    /** @return the vertical distance from the horizontal baseline to the lowest character coordinate */
    public int descender()
    {
        return faceRecord.descender;
    }

    /** @return the vertical distance between successive lines of text */
    public int lineHeight()
    {
        return faceRecord.height;
    }

    /** @return the maximum horizontal advance width over all glyphs */
    public int maxAdvanceWidth()
    {
        return faceRecord.maxAdvanceWidth;
    }

    /** @return the vertical position of the underline bar */
    public int underlinePosition()
    {
        return faceRecord.underlinePosition;
    }

    /** @return the thickness of the underline bar */
    public int underlineThickness()
    {
        return faceRecord.underlineThickness;
    }

    /** @return the number of glyphs in this face */
    public int glyphCount()
    {
        return faceRecord.numGlyphs;
    }

    /** @return the face's font-wide bounding box in font units */
    public GlyphBox boundingBox()
    {
        return new GlyphBox(faceRecord.bbox.xMin, faceRecord.bbox.yMin, faceRecord.bbox.xMax, faceRecord.bbox.yMax);
    }

    /** @return whether the glyphs are vector outlines that can be re-scaled */
    public boolean isScalable()
    {
        // The flag accessors each test one bit of faceFlags; a nonzero AND means the face has that
        // property.
        return (faceRecord.faceFlags & FT_FACE_FLAG_SCALABLE) != 0;
    }

    /** @return whether this is an sfnt (TrueType/OpenType) font */
    public boolean isSfnt()
    {
        return (faceRecord.faceFlags & FT_FACE_FLAG_SFNT) != 0;
    }

    /** @return whether every glyph has the same advance width */
    public boolean isFixedWidth()
    {
        return (faceRecord.faceFlags & FT_FACE_FLAG_FIXED_WIDTH) != 0;
    }

    /** @return whether the face carries vertical metrics */
    public boolean hasVerticalMetrics()
    {
        return (faceRecord.faceFlags & FT_FACE_FLAG_VERTICAL) != 0;
    }

    /** @return whether the face carries kerning data */
    public boolean hasKerning()
    {
        return (faceRecord.faceFlags & FT_FACE_FLAG_KERNING) != 0;
    }

    /** @return whether the face carries glyph names */
    public boolean hasGlyphNames()
    {
        return (faceRecord.faceFlags & FT_FACE_FLAG_GLYPH_NAMES) != 0;
    }

    /** @return whether the face is CID-keyed */
    public boolean isCidKeyed()
    {
        return (faceRecord.faceFlags & FT_FACE_FLAG_CID_KEYED) != 0;
    }

    /** @return whether the face is a Multiple Master font */
    public boolean isMultipleMaster()
    {
        return (faceRecord.faceFlags & FT_FACE_FLAG_MULTIPLE_MASTERS) != 0;
    }

    /** @return whether the face is flagged as tricky */
    public boolean isTricky()
    {
        return (faceRecord.faceFlags & FT_FACE_FLAG_TRICKY) != 0;
    }

    /** @return whether the font style is italic */
    public boolean isItalic()
    {
        // Italic and bold are separate bits of styleFlags, so both can be true for a bold italic
        // face.
        return (faceRecord.styleFlags & FT_STYLE_FLAG_ITALIC) != 0;
    }

    /** @return whether the font style is bold */
    public boolean isBold()
    {
        return (faceRecord.styleFlags & FT_STYLE_FLAG_BOLD) != 0;
    }

    /**
     * @return an unmodifiable view of this face's character maps, in the face's own
     *         order -- the domain of {@link #selectCharMap(int)}; built once per face
     */
    public List<CharMap> charMaps()
    {
        // The cache field is read once into a local, and that same local is returned whether it
        // was found or just built.
        List<CharMap> cached = this.charMapCache;
        if (cached == null)
        {
            // A null charmaps array counts as zero charmaps even if numCharmaps is nonzero, so the
            // loop never indexes a null array.
            int count = faceRecord.charmaps != null ? faceRecord.numCharmaps : 0;
            List<CharMap> list = new ArrayList<>(count);
            for (int index = 0; index < count; index++)
            {
                CharMapRecord cmap = faceRecord.charmaps[index];
                // The list position becomes the CharMap index, which selectCharMap(int) later
                // passes back to FontApi.setCharmap.
                list.add(new CharMap(index, cmap.platformId, cmap.encodingId, CharEncoding.fromTag(cmap.encoding)));
            }
            // The unmodifiable wrapper keeps callers from altering the list that charMap() indexes
            // into.
            cached = Collections.unmodifiableList(list);
            this.charMapCache = cached;
        }
        return cached;
    }

    /**
     * @return the currently selected charmap, when the face has one; a selected
     *         charmap that is not among {@link #charMaps()} is described with index {@code -1}
     */
    public Optional<CharMap> charMap()
    {
        CharMapRecord selected = faceRecord.charmap;
        if (selected == null)
        {
            return Optional.empty();
        }
        int count = faceRecord.charmaps != null ? faceRecord.numCharmaps : 0;
        for (int index = 0; index < count; index++)
        {
            // Identity, not equality: only the very record object held in the charmaps array is
            // reported with its position.
            if (faceRecord.charmaps[index] == selected)
            {
                // Reuses the cached instance, so the returned CharMap equals the list entry, index
                // included.
                return Optional.of(charMaps().get(index));
            }
        }
        // the selected map is not among the face's charmaps
        return Optional.of(new CharMap(-1, selected.platformId, selected.encodingId, CharEncoding.fromTag(selected.encoding)));
    }

    /**
     * Selects the charmap of the named {@code encoding}, as FreeType's
     * {@code FT_Select_Charmap} does.
     *
     * @param encoding the encoding to select
     * @return whether {@code encoding} was selected
     * @throws FontArgumentException when {@code encoding} is {@code null}
     */
    public boolean selectCharMap(CharEncoding encoding)
    {
        if (encoding == null)
        {
            throw new FontArgumentException("encoding is null");
        }
        // FontApi's result code 0 means the encoding was selected; any other code gives false.
        return FontApi.selectCharmap(faceRecord, encoding.tag()) == 0;
    }

    /**
     * @param map a charmap of this face, as returned by {@link #charMaps()}
     * @return whether the charmap at {@code map}'s position was selected
     * @throws FontArgumentException when {@code map} is {@code null}
     */
    public boolean selectCharMap(CharMap map)
    {
        if (map == null)
        {
            throw new FontArgumentException("map is null");
        }
        // Only the index is used. The map's ids and encoding are not checked against this face, so
        // a CharMap from another face selects whatever sits at that position here.
        return selectCharMap(map.index());
    }

    /**
     * @param index the {@link CharMap#index()} of the charmap to select
     * @return whether the charmap was selected
     */
    public boolean selectCharMap(int index)
    {
        // Any index, including -1 from charMap(), is passed to FontApi as is; the result is true
        // only when it returns 0.
        return FontApi.setCharmap(faceRecord, index) == 0;
    }

    /**
     * Maps a character code of the selected charmap to its glyph index.
     *
     * @param charCode the character code, in the repertoire of the selected charmap
     * @return the glyph index, or {@code 0} (the undefined glyph) when there is no
     *         mapping
     */
    public int glyphIndex(long charCode)
    {
        // The lookup goes through whichever charmap is currently selected, so the same code can
        // map to different glyphs after a selectCharMap call.
        return FontApi.charIndex(faceRecord, charCode);
    }

    /**
     * @param glyphIndex receives the glyph index of the first character of the
     *                   selected charmap
     * @return the first character code of the selected charmap
     */
    public long firstChar(int[] glyphIndex)
    {
        // The code comes back as the return value and its glyph through the caller's array;
        // repeatedly calling nextChar with the last code returned walks the selected charmap.
        return FontApi.firstChar(faceRecord, glyphIndex);
    }

    /**
     * @param charCode   the character code to start from
     * @param glyphIndex receives the glyph index of the returned code
     * @return the next mapped character code after {@code charCode}
     */
    public long nextChar(long charCode, int[] glyphIndex)
    {
        return FontApi.nextChar(faceRecord, charCode, glyphIndex);
    }

    /**
     * @param glyphName the glyph name to look up
     * @return the glyph index, or {@code 0} when the name is absent
     */
    public int glyphIndexOf(String glyphName)
    {
        return FontApi.nameIndex(faceRecord, glyphName);
    }

    /**
     * @param glyphIndex the glyph to name
     * @return the glyph's name, or empty when the font carries none for it
     */
    public Optional<String> glyphName(int glyphIndex)
    {
        return Optional.ofNullable(FontApi.glyphName(faceRecord, glyphIndex));
    }

    /**
     * @param leftGlyph  the first glyph of the pair
     * @param rightGlyph the second glyph of the pair
     * @return the horizontal kerning adjustment between the two glyphs
     */
    public int kerning(int leftGlyph, int rightGlyph)
    {
        // Only element 0 of the returned array, the horizontal adjustment, is returned.
        return FontApi.kerning(faceRecord, leftGlyph, rightGlyph, FT_KERNING_UNSCALED)[0];
    }

    /**
     * @param width  the nominal glyph width in pixels
     * @param height the nominal glyph height in pixels
     * @return whether the request succeeded
     */
    public boolean setPixelSize(int width, int height)
    {
        // Changes the face's active size, which later loads and the pixels-per-EM accessors
        // reflect.
        return FontApi.setPixelSizes(faceRecord, width, height) == 0;
    }

    /**
     * @param charWidth            the nominal width in 1/64th of a point
     * @param charHeight           the nominal height in 1/64th of a point
     * @param horizontalResolution the horizontal device resolution in dpi
     * @param verticalResolution   the vertical device resolution in dpi
     * @return whether the request succeeded
     */
    public boolean setCharSize(int charWidth, int charHeight, int horizontalResolution, int verticalResolution)
    {
        // Sizes are in 1/64 point: 12 points is 12 * 64 = 768, and at 72 dpi on both axes that
        // gives 12 pixels per EM.
        return FontApi.setCharSize(faceRecord, charWidth, charHeight, horizontalResolution, verticalResolution) == 0;
    }

    /**
     * @return the active size's horizontal pixels per EM, or {@code 0} when no size is set
     */
    public int xPixelsPerEm()
    {
        // A face with no active size reports 0 rather than failing on the missing size record.
        return faceRecord.size != null ? faceRecord.size.metrics.xPpem : 0;
    }

    /**
     * @return the active size's vertical pixels per EM, or {@code 0} when no size is set
     */
    public int yPixelsPerEm()
    {
        return faceRecord.size != null ? faceRecord.size.metrics.yPpem : 0;
    }

    /**
     * Loads a glyph into the face's glyph slot, which the returned view reads --
     * see the class contract on load lifetimes.
     *
     * @param glyphIndex the glyph to load
     * @param options    what to load and how
     * @return a view of the loaded glyph
     * @throws FontArgumentException when {@code options} is {@code null}
     * @throws FontException         when the glyph cannot be loaded
     */
    public Glyph loadGlyph(int glyphIndex, GlyphLoad options)
    {
        // A nonzero FontApi code becomes the exception's errorCode. generation was already bumped,
        // so older views are stale even when this load fails.
        int code = loadGlyphCode(glyphIndex, options);
        if (code != 0)
        {
            throw new FontException("glyph " + glyphIndex + " could not be loaded", code, null);
        }
        // The view captures the generation produced by this load, so it stays valid until the next
        // loadGlyphCode call on this face.
        return new Glyph(this, generation, glyphIndex);
    }

    /**
     * Like {@link #loadGlyph} but {@code null} on failure.
     *
     * @return the loaded glyph, or {@code null} when it did not load
     * @throws FontArgumentException when {@code options} is {@code null}
     */
    public Glyph tryLoadGlyph(int glyphIndex, GlyphLoad options)
    {
        // Same path as loadGlyph but returns null on a nonzero code; older Glyph views are
        // invalidated either way.
        return loadGlyphCode(glyphIndex, options) == 0
                ? new Glyph(this, generation, glyphIndex) : null;
    }

    private int loadGlyphCode(int glyphIndex, GlyphLoad load)
    {
        if (load == null)
        {
            throw new FontArgumentException("options is null");
        }
        // Bumped before loading, not after, so every attempt, including one that fails or throws,
        // invalidates older views of the slot.
        generation++;
        try
        {
            // Without a transform the load runs directly; with one, the matrix is installed on the
            // face first and removed afterwards.
            GlyphTransform transform = load.transform();
            if (transform == null)
            {
                return FontApi.loadGlyph(faceRecord, glyphIndex, load.flags());
            }
            // the transform applies to this load only and is cleared afterwards
            FontApi.setTransform(faceRecord, new Matrix(transform.xx(), transform.xy(), transform.yx(), transform.yy()), null);
            try
            {
                return FontApi.loadGlyph(faceRecord, glyphIndex, load.flags());
            }
            finally
            {
                // Runs even if the load throws, so one GlyphLoad's transform never carries into a
                // later load on this face.
                FontApi.setTransform(faceRecord, null, null);
            }
        }
        catch (FontException declared)
        {
            // A FontException from the load keeps its type; only other runtime failures are
            // wrapped, with code 0.
            throw declared;
        }
        catch (RuntimeException failure)
        {
            throw new FontException("FreeType failed loading glyph " + glyphIndex, failure);
        }
    }

    /**
     * @return the Multiple Master state of a PostScript Multiple Master face, or empty
     *         for any other face
     */
    public Optional<MultipleMaster> multipleMaster()
    {
        // Only a Type1Face whose type1 record and blend are both present counts as Multiple
        // Master; every other face gives empty.
        if (faceRecord instanceof Type1Face mm && mm.type1 != null && mm.type1.blend != null)
        {
            return Optional.of(new MultipleMaster(mm.type1.blend));
        }
        return Optional.empty();
    }

    /**
     * Returns a copy of a whole sfnt table.
     *
     * @param tag the four-character table tag (for example {@code "head"})
     * @return the table bytes, or empty when the table is absent or this is not an sfnt face
     * @throws FontArgumentException when {@code tag} is not exactly four characters
     */
    public Optional<byte[]> sfntTable(String tag)
    {
        // Null and any length other than four fail before the face type is checked, so a bad tag
        // throws even on a non-sfnt face.
        if (tag == null || tag.length() != 4)
        {
            throw new FontArgumentException("a table tag is four characters, got " + tag);
        }
        // A non-sfnt face, or an sfnt face without a stream, has no table bytes to copy and gives
        // empty.
        if (!(faceRecord instanceof SfntFace sfnt) || sfnt.stream == null)
        {
            return Optional.empty();
        }
        // The four characters are packed into a tag by Tags.make and looked up in the face's table
        // directory; null means the table is absent.
        TableEntry dir = SfntDirectory.findTable(sfnt, Tags.make(
                tag.charAt(0), tag.charAt(1), tag.charAt(2), tag.charAt(3)));
        // The table is sliced out of the whole font buffer. Example: offset 2,000,000,000 plus
        // length 500,000,000 overflows int. Summed as long, the bound test sees it exceeds
        // bytes.length and returns empty; an int sum would wrap negative and pass.
        byte[] bytes = sfnt.stream.data();
        // offset + length could overflow an int, so the bounds test sums them as long
        return dir == null || dir.length <= 0 || dir.offset < 0
                || (long) dir.offset + dir.length > bytes.length
                ? Optional.empty()
                : Optional.of(Arrays.copyOfRange(bytes, dir.offset, dir.offset + dir.length));
    }

    @Override
    public String toString()
    {
        // Calls format(), so printing a face from an unlisted driver throws FontStateException.
        return "FontFace[" + faceRecord.postScriptName + ", " + format() + "]";
    }
}
