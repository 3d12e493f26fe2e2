/*
 * Owns one Library and turns font bytes into FontFace objects bound to this engine. open(Path)
 * reads the whole file and continues in open(byte[]), which calls tryOpen. tryOpen validates its
 * arguments, opens the face while holding the library's monitor, and maps unexpected runtime
 * failures to FontFormatException. faceCount reuses tryOpen on face 0. The LCD filter is a
 * volatile field that Glyph reads each time it renders in an LCD mode.
 */
package xss.it.freetype;

import com.daldevo.it.font.FontApi;
import com.daldevo.it.font.FaceRecord;
import com.daldevo.it.font.Libraries;
import com.daldevo.it.font.Library;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The font library: an independent engine instance used to open any number of
 * {@link FontFace}s.
 *
 * Two engines share no state, and a {@link FontFace} is bound to the engine that
 * opened it; {@link #shared()} offers one process-wide engine for the common case.
 *
 * A font that is damaged past reading is reported as a {@link FontFormatException}
 * rather than as an accidental runtime exception.
 */
public final class FontEngine
{
    /**
     * Deferred holder for {@link #shared()}, so the shared engine is built lazily on
     * first access.
     */
    static final class SharedHolder
    {
        private SharedHolder() {}
        /**
         * The holder class is initialized on first access to INSTANCE, so the JVM builds exactly
         * one shared engine without explicit locking.
         */
        static final FontEngine INSTANCE = new FontEngine();
    }

    /**
     * Package-visible so Glyph can hand it to LcdFiltering; tryOpen synchronizes on this object
     * while opening a face.
     */
    final Library library;

    /**
     * Volatile so a filter set on one thread is seen by a render on another; renderInto reads it
     * through lcdFilter() right before each LCD render.
     */
    private volatile LcdFilter filter = LcdFilter.DEFAULT;

    FontEngine()
    {
        // Each engine creates its own Library here, and faces reach it only through their engine.
        this.library = Libraries.create();
    }

    /**
     * @return a fresh, independent font library
     */
    public static FontEngine create()
    {
        return new FontEngine();
    }

    /**
     * @return the process-wide shared font library, built lazily on first access
     */
    public static FontEngine shared()
    {
        return SharedHolder.INSTANCE;
    }

    /**
     * @param data      the bytes of a font
     * @param faceIndex the zero-based face to select inside a collection; {@code 0} for a
     *                  single-face font
     * @return the opened face
     * @throws FontFormatException when no driver reads {@code data}, or
     *                             {@code faceIndex} addresses no face, or the font is damaged past reading
     */
    public FontFace open(byte[] data, int faceIndex)
    {
        // A null from tryOpen means no driver accepted the bytes or no face exists at that index;
        // both become the same exception here.
        FontFace face = tryOpen(data, faceIndex);
        if (face == null)
        {
            // The face-number suffix is added only for faceIndex above 0. Example: open(data, 2)
            // on data that yields no face reports "not a font any driver can read, or it has no
            // face 2".
            throw new FontFormatException("not a font any driver can read"
                    + (faceIndex > 0 ? ", or it has no face " + faceIndex : ""));
        }
        return face;
    }

    /**
     * @param file      a font file on disk
     * @param faceIndex the zero-based face to select inside a collection
     * @return the opened face
     * @throws FontIOException     when the file cannot be read
     * @throws FontFormatException when no driver reads it
     */
    public FontFace open(Path file, int faceIndex)
    {
        if (file == null)
        {
            throw new FontArgumentException("file is null");
        }
        byte[] data;
        try
        {
            // The whole file is loaded into memory first; a read failure surfaces as
            // FontIOException carrying the IOException.
            data = Files.readAllBytes(file);
        }
        catch (IOException ioException)
        {
            throw new FontIOException("cannot read " + file, ioException);
        }
        // From here on a file behaves exactly like a byte array, including a FontFormatException
        // when no driver accepts it.
        return open(data, faceIndex);
    }

    /**
     * Like {@link #open(byte[], int)} but {@code null} instead of failing when no
     * driver reads the data; a font that is damaged past reading still throws
     * {@link FontFormatException}.
     *
     * @return the opened face, or {@code null} when no driver reads it
     * @throws FontArgumentException when {@code data} is {@code null} or {@code faceIndex} is negative
     * @throws FontFormatException   when {@code data} is damaged past reading
     */
    public FontFace tryOpen(byte[] data, int faceIndex)
    {
        if (data == null)
        {
            throw new FontArgumentException("data is null");
        }
        if (faceIndex < 0)
        {
            throw new FontArgumentException("faceIndex is negative: " + faceIndex);
        }
        try
        {
            // Opening faces on one library is serialized. Engines lock different libraries, so
            // faces of two engines can open at the same time.
            synchronized (library)
            {
                FaceRecord record = FontApi.openFace(library, data, faceIndex);
                // A null record is passed through unchanged; open turns it into an exception and
                // faceCount into 0.
                return record == null ? null : new FontFace(this, record);
            }
        }
        catch (FontException declared)
        {
            // Rethrown unchanged so a FontException raised while opening keeps its own type and
            // code instead of becoming a generic format error.
            throw declared;
        }
        catch (RuntimeException failure)
        {
            // any other failure while parsing means the data is damaged
            throw new FontFormatException("the font is damaged past reading", 0, failure);
        }
    }

    /**
     * @param data the bytes of a font file or collection
     * @return the number of faces in the collection, {@code 1} for a single-face
     *         font, or {@code 0} when no driver reads {@code data}
     * @throws FontArgumentException when {@code data} is {@code null}
     * @throws FontFormatException   when {@code data} is damaged past reading
     */
    public int faceCount(byte[] data)
    {
        // Counting fully opens face 0 and reads the collection size from it; that face is then
        // dropped.
        FontFace face = tryOpen(data, 0);
        return face == null ? 0 : face.faceCount();
    }

    /** @return the subpixel LCD filter applied when rendering in an LCD mode */
    public LcdFilter lcdFilter()
    {
        return filter;
    }

    /**
     * Sets the subpixel LCD filter that every LCD rendering of a face of this
     * engine applies from its next render on.
     *
     * @throws FontArgumentException when {@code filter} is {@code null}
     */
    public void setLcdFilter(LcdFilter filter)
    {
        // Refusing null lets renderInto read lcdFilter().ftFilter without a null check.
        if (filter == null)
        {
            throw new FontArgumentException("filter is null");
        }
        this.filter = filter;
    }
}
