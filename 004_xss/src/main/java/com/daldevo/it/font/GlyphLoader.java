/*
 * Turns a glyph index into an outline and metrics. computeMetrics derives the decoder flags and
 * scales from the load flags. loadGlyph then uses readRange to find the glyph's bytes, copies them
 * and may decrypt them, and runs the charstring decoder, retrying once on code 164. Afterwards
 * computeMetrics applies the glyph's matrix, offset and scale and fills the extent from the
 * control box. Results are integer codes, where 0 means success.
 */
package com.daldevo.it.font;

public final class GlyphLoader {
    private static final boolean ENABLED = true;

    /**
     * Index of a glyph's record together with the start and end offset of its data.
     */
    public record GlyphRange(int index, long start, long end) {
        public long length() { return end - start; }
    }

    private GlyphLoader() {
    }

    /**
     * Reads the index entry of a glyph and checks the data range it points to.
     */
    public static int readRange(FontHeader head, byte[] data, int glyphIndex, GlyphRange[] store) {
        // Each entry is an index field followed by an offset field, at baseOffset + tableOffset +
        // glyphIndex * width, wrapped to 32 bits.
        int width  = head.indexSize + head.offsetSize;
        long start   = head.baseOffset + head.tableOffset + (Integer.toUnsignedLong(glyphIndex) * width & 0xFFFFFFFFL) & 0xFFFFFFFFL;
        // Two whole entries must fit, because the end offset comes from the next entry. For
        // example, with 2-byte index and 4-byte offset fields, width is 6, so 12 bytes from start
        // are needed.
        long count = 2L * width;
        if (start > data.length) return 85;
        if (start >= data.length || data.length - start < count) return 85;

        int off = (int) start;
        long index = ValueReader.readLong   (data, off, head.indexSize);
        off += head.indexSize;
        long dataStart = ValueReader.readLong   (data, off, head.offsetSize);
        // off already points past this entry's index field, so adding width lands on the next
        // entry's offset field.
        long dataEnd = ValueReader.readLong   (data, off + head.offsetSize + head.indexSize, head.offsetSize);
        // store is filled before the checks below, so callers get the range even when a nonzero
        // code is returned.
        store[0] = new GlyphRange((int) index, dataStart, dataEnd);
        if (index >= Integer.toUnsignedLong(head.indexLimit)) return 9;
        // the data may not run past the end of the buffer
        if (dataEnd > data.length) return 9;
        // negative size error case
        if (dataStart > dataEnd) return 9;
        return 0;
    }

    /**
     * Codes from readRange pass through unchanged. An empty range returns 0 with nothing decoded.
     */
    static int loadGlyph(GlyphState head, RunState run, LoadState ls, int chr) {
        FontHeader t        = head.head;
        byte[] b = head.glyphData;
        boolean retried = false;
        
        int err = 0;
        GlyphRange[] store = new GlyphRange[1];
        err = readRange(t, b, chr, store);
        if (err == 0) {
            GlyphRange r = store[0];
            int gid = r.index();
            long size = r.end() - r.start();
            if (size != 0L) {
                // Data offsets are relative to baseOffset. The glyph is copied into its own
                // buffer, so decryption leaves the face data unchanged.
                long off = t.baseOffset + r.start();
                if (off < b.length && size <= b.length - off) {
                    byte[] buffer = new byte[(int)size];
                    System.arraycopy(b, (int)off, buffer, 0, (int)size);
                    GlyphSlot glyphData   = head.glyphs[gid];
                    run.size            = glyphData.size();
                    run.advance         = toPixels(glyphData.advance);
                    run.pending        = null;
                    run.state  = null;
                    run.depth    = 0;
                    GlyphInfo metrics = t.records[gid];
                    copyBox(metrics.bounds, run.matrix);
                    run.offset.x = (metrics.offset.x);
                    run.offset.y = (metrics.offset.y);

                    run.startOffset = metrics.metrics.charstringOffset;
                    // A negative start offset means decoding begins at 0 with no decryption; a
                    // start past the size gives code 9.
                    long decodeStart = run.startOffset >= 0 ? run.startOffset : 0L;
                    if (decodeStart > size) {
                        err = 9;
                    } else {
                        // a non-negative start offset means the charstring is still encrypted
                        if( run.startOffset >= 0 )
                            Cipher.decrypt(buffer, (int)size, 4330);
                        ScanState scanner = new ScanState();
                        MetricsReader.read(metrics.metrics, scanner);
                        run.scanner = scanner;
                        err = runDecoder(head, run, ls, buffer, (int)decodeStart, (int)size);
                        // on error 164, run the decoder once more with `horizontal` cleared
                        if (err == 164) {
                            ls.horizontal = false;
                            retried = true;
                            err = runDecoder(head, run, ls, buffer, (int)decodeStart, (int)size);
                        }
                    }
                } else {
                    err = 85;
                }
            }
        }
        // After the load, vertical holds whether the retry ran; computeMetrics reads it back as
        // loadedVertical.
        ls.vertical = retried;
        return err;
    }

    /**
     * Passes the load state's flags and scales and the face's unitsPerEm to the runner, with the
     * buffer size as pointLimit.
     */
    private static int runDecoder(GlyphState head, RunState decoder, LoadState state, byte[] b, int char_string_pointer, int pointLimit) {
        return CharStringRunner.run(decoder, b, char_string_pointer, pointLimit, state.horizontal, state.vertical, state.scaleX, state.scaleY,
            head.unitsPerEm, false, null);
    }

    /**
     * Loads a glyph's outline and fills in its metrics.
     */
    public static int computeMetrics(GlyphLoadContext ls, FaceSize request, int glyphIndex, int load_flags) {
        LoadState l = (LoadState) ls;
        GlyphState state = (GlyphState)ls.face;
        long charstring = Integer.toUnsignedLong(glyphIndex);
        // The comparison is unsigned, so a negative index is also out of range and yields 6.
        if (charstring >= Integer.toUnsignedLong(state.glyphCount)) return 6;
        // Bit 0x400 forces bits 1 and 2, which makes both decoder flags false below.
        if ((load_flags & 0x400) != 0)
                load_flags |= 3;
        l.scaleX = request.transform.scaleX;
        l.scaleY = request.transform.scaleY;
        // For example, flags 0 set both to true, flags 2 give horizontal false and vertical true,
        // and flags 1 clear both.
        boolean horizontal = (load_flags & 1) == 0 && (load_flags & 2) == 0;
        boolean vertical   = (load_flags & 1) == 0;
        l.horizontal = horizontal;
        l.vertical   = vertical;
        DefaultOutlineVisitor builder = new DefaultOutlineVisitor();
        Interpreter sink = new Interpreter(builder);
        sink.enabled = true;
        sink.context = ls;
        RunState runData = new RunState();
        runData.context = sink;
        runData.glyphCount = state.glyphCount;
        runData.extra = null;
        runData.hintMode = HintMode.of(load_flags);
        runData.ppem = request.transform.ppem;
        sink.noHints = (load_flags & 0x400) != 0;
        int err = loadGlyph(state, runData, l, glyphIndex);
        // The outline is built before the error check, so ls.outline is replaced even when a
        // nonzero code is returned.
        ls.outline = builder.build();
        if (err != 0) return err;
        boolean loadedHorizontal = l.horizontal;
        boolean loadedVertical = l.vertical;
        Matrix m = runData.matrix;
        Point off = runData.offset;
        // With 0x400, only the left bearing and the horizontal advance are set, and the outline
        // stays as decoded.
        if (( load_flags & 0x400 ) != 0 ) {
            ls.extent.left  = toPixels(runData.left);
            ls.extent.advanceX = toPixels(runData.advanceUnits);
        } else {
            Bounds cbox = new Bounds();
            GlyphExtent metrics = ls.extent;
            ls.mode = Units.DEFAULT;
            // Keeps only bit 1 of the outline flags, then sets 4, plus 0x100 below 24 ppem.
            ls.outline.flags &= 1;
            ls.outline.flags |= 4;
            if ( request.transform.ppem < 24 )
                ls.outline.flags |= 0x100;
            metrics.advanceX = toPixels(runData.advanceUnits);
            ls.advanceX = toPixels(runData.advanceUnits);
            // Subtraction binds before the shift, so this is the bbox height in whole units.
            metrics.advanceY = state.head.bbox.yMax - state.head.bbox.yMin >> 16;
            ls.advanceY = metrics.advanceY;
            // 0x10000 is 1.0 in 16.16, so the transform is skipped for the identity matrix.
            if((m.xx != 0x10000 || m.yy != 0x10000  || m.yx != 0 || m.xy != 0)) {
                OutlineTransform.transform(ls.outline, m);
                metrics.advanceX = Fixed.multiply(metrics.advanceX, (m.xx));
                metrics.advanceY = Fixed.multiply(metrics.advanceY, (m.yy));
            }
            if(off.x != 0 || off.y != 0) {
                OutlineTransform.shift(ls.outline, off.x, off.y);
                metrics.advanceX += off.x;
                metrics.advanceY += off.y;
            }
            // Advances are scaled by the request's factors when bit 1 is clear or the decoder was
            // retried. Points are scaled here only when the decoder did not run with horizontal
            // set.
            if (( load_flags & 1 ) == 0 || loadedVertical ) {
                Outline outline = ls.outline;
                int  factorX = l.scaleX;
                int  factorY = l.scaleY;
                if ( !loadedHorizontal )
                    for( int i=0; i<outline.pointCount; ++i) {
                        Point point = outline.points[i];
                        point.x = Fixed.multiply(point.x, factorX);
                        point.y = Fixed.multiply(point.y, factorY);
                    }
                metrics.advanceX = Fixed.multiply(metrics.advanceX, factorX);
                metrics.advanceY = Fixed.multiply(metrics.advanceY, factorY);
            }
            // Width, height, left and top come from the control box of the final outline.
            OutlineTransform.controlBox(ls.outline, cbox);
            metrics.width  = cbox.xMax - cbox.xMin;
            metrics.height = cbox.yMax - cbox.yMin;
            metrics.left   = cbox.xMin;
            metrics.top    = cbox.yMax;
            if((load_flags & 0x10) != 0)
                Hinter.align(metrics, metrics.advanceY);
        }
        return 0;
    }

    /**
     * Runs the value through Fixed.from and keeps the integer part by dropping the low 16 bits.
     */
    private static int toPixels(int value) {
        int fixed = Fixed.from(value);
        return (int) (fixed >> 16);
    }

    /**
     * Copies only the four matrix entries into the existing destination object.
     */
    private static void copyBox(Matrix bounds, Matrix bbox) {
        bbox.xx = bounds.xx;
        bbox.yx = bounds.yx;
        bbox.xy = bounds.xy;
        bbox.yy = bounds.yy;
    }

    private static DataBlock[] wrapAll(byte[][] data) {
        DataBlock[] blocks = new DataBlock[data.length];
        for (int i = 0; i < data.length; i++) {
            blocks[i] = DataBlock.wrap(data[i]);
        }
        return blocks;
    }
}
