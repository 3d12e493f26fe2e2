/*
 * Reads per-glyph variation data from a font table held in a byte array and adds it to a glyph's
 * point buffers. The static helpers check the header and locate each glyph's block through an
 * offset array. validateGlyph is the check given to FontBuffer.load, so later reads rely on the
 * header, shared block and offset array being in range. GlyphVariations.applyVariation calls
 * getGlyphRange, walks each tuple with a PackedDeltas.Reader, and sums scaled deltas in
 * caller-owned scratch buffers before adding them into dst. With isX true only the last four of
 * pointsExceptPhantoms points are touched; otherwise all are, and untouched points are
 * interpolated.
 */
package com.daldevo.it.font;

public final class GvarTable {
    private GvarTable() {
    }

    /**
     * Tag given to FontBuffer.load to select this table from the source.
     */
    public static final int GVAR_TAG = Unicode.tag(103,118,97,114);

    /**
     * Fixed header length; the offset array starts right after it at OFFSET_TUPLE_START, and
     * reader.start is given this size.
     */
    public static final int HEADER_SIZE = 20;

    // Header field offsets.
    static final int OFFSET_VERSION = 0;
    /**
     * Read here as a count; validateGlyph multiplies it by the field at offset 6 to size the
     * shared block, and getGlyphCount returns it.
     */
    static final int OFFSET_AXIS_COUNT = 4;
    static final int OFFSET_SHARED_TUPLE_COUNT = 6;
    /**
     * Four-byte offset, relative to the table start, of the shared block of 2-byte values.
     */
    static final int OFFSET_SHARED_TUPLES = 8;
    static final int OFFSET_GLYPH_COUNT = 12;
    // Bit 0 of the flags field indicates long glyph data offsets.
    static final int OFFSET_FLAGS = 14;
    /**
     * Four-byte offset that getGlyphRange adds to every glyph's relative data offset.
     */
    static final int OFFSET_DATA_ARRAY = 16;
    // Start of the offset array: 4-byte offsets for long format or 2-byte offsets for short format.
    static final int OFFSET_TUPLE_START = 20;


    /**
     * Only bit 0 of the 16-bit flags is tested: flags 0x0003 select 4-byte offsets, 0x0002 selects
     * 2-byte offsets.
     */
    static boolean usesLongOffsets(byte[] data, int offset) {
        return (FontDataUtils.readUint16(data, offset + OFFSET_FLAGS) & 1) != 0;
    }


    /**
     * Returns false unless the 20-byte header fits, the first 16-bit field is 1, the shared offset
     * leads to room for the shared values, and the offset array holds glyphCount()+1 entries.
     * Example: 3 glyphs in short format need 4*2 = 8 bytes from offset+20.
     */
    public static boolean validateGlyph(FontBuffer buffer, int offset) {
        byte[] data = buffer.bytes;
        if (buffer.hasRange(offset, GvarTable.HEADER_SIZE)) {
            if (FontDataUtils.readUint16(data, offset+GvarTable.OFFSET_VERSION) != 1) {
                return false;
            }
            int sharedCount = FontDataUtils.readUint16(data, offset+GvarTable.OFFSET_AXIS_COUNT);
            int tupleCount = FontDataUtils.readUint16(data, offset+GvarTable.OFFSET_SHARED_TUPLE_COUNT);
            // Number of 2-byte entries the shared block must hold; 2 and 3 give 6 entries, 12
            // bytes.
            int sharedLen = sharedCount*tupleCount;
            if(!FontDataUtils.validateOffset(buffer, offset+GvarTable.OFFSET_SHARED_TUPLES, 4, offset, false,
                    (fb,pos)->fb.hasArray(pos, sharedLen, 2))) {
                return false;
            }
            // One entry more than the glyph count, because each glyph's data ends where the next
            // glyph's begins.
            int count = buffer.glyphCount()+1;
            if (GvarTable.usesLongOffsets(data, offset)) {
                return buffer.hasArray(offset + GvarTable.OFFSET_TUPLE_START, count, 4);
            } else {
                return buffer.hasArray(offset + GvarTable.OFFSET_TUPLE_START, count, 2);
            }

        }
        return false;
    }

    /**
     * Long format stores unsigned 32-bit offsets as they are; short format stores them halved, so
     * a stored 0x0010 yields 32. glyphId equal to glyphCount passes the check and reads the entry
     * that ends the last glyph, and a negative glyphId, compared unsigned, returns 0.
     */
    static long getGlyphDataOffset(byte[] data, int offset, int glyphCount, int glyphId) {
        // glyphCount: from the GvarTable object, not from the table.
        // Returns 0 on invalid input.
        if (Integer.compareUnsigned(glyphId, glyphCount) > 0) {
            return 0L;
        }
        return GvarTable.usesLongOffsets(data, offset)
                ? FontDataUtils.readInt32(data, offset+ GvarTable.OFFSET_TUPLE_START+4*glyphId)&0xFFFFFFFFL
                : FontDataUtils.readUint16(data, offset+ GvarTable.OFFSET_TUPLE_START+2*glyphId)*2L;
    }


    /**
     * Holds one loaded table; every header read adds dataStart to a field offset within data.
     */
    public static final class GlyphVariations {
        final HbBlob reader;
        final byte[] data;
        /**
         * Position of the table inside data.
         */
        final int dataStart;
        final int limit;  // length of the gvar table
        final int glyphLimit;  // Glyph ids from here on have no data in gvar.

        /**
         * Shared instance whose glyphLimit of 0 makes applyVariation return true at once for every
         * glyph.
         */
        static final GlyphVariations EMPTY = new GlyphVariations();

        private GlyphVariations() {
            this.reader = HbBlob.empty();
            this.data = this.reader.bytes();
            this.dataStart = this.reader.start(GvarTable.HEADER_SIZE);
            this.limit = 0;
            this.glyphLimit = 0;
        }

        GlyphVariations(HbFace source) {
            this.reader = (new FontBuffer()).load(source, GvarTable.GVAR_TAG,
                    GvarTable::validateGlyph);
            this.data = this.reader.bytes();
            this.dataStart = this.reader.start(GvarTable.HEADER_SIZE);
            this.limit = HbBlob.length(reader);
            // A nonzero first 32-bit word enables lookups up to the source's glyph count; a zero
            // word leaves every glyph without data.
            this.glyphLimit = (FontDataUtils.readInt32(data, dataStart +OFFSET_VERSION) != 0)
                    ? source.glyphCount() : 0;
        }


        public boolean hasVariations() {
            // Uses the same nonzero test that sets glyphLimit.
            return FontDataUtils.readInt32(data, dataStart+OFFSET_VERSION) != 0;
        }

        public ItemVariations.Coords getType() {
            // Builds the coordinate kind from the 16-bit field at offset 6.
            return ItemVariations.Coords.of(FontDataUtils.readUint16(data, dataStart+ OFFSET_SHARED_TUPLE_COUNT));
        }

        int getGlyphCount() {
            // Value passed to parseHeader and tupleScalar as the per-tuple coordinate count.
            return FontDataUtils.readUint16(data, dataStart+OFFSET_AXIS_COUNT);
        }



        /**
         * Returns absolute [start, end) positions in data, or null when the offsets run backwards
         * or fewer than 4 bytes remain. Example: relative offsets 40 and 100, data-array offset
         * 200 and limit 280 give start 240, and len 60 is clipped to 40 before dataStart is added.
         */
        int[] getGlyphRange(int glyphId) {
            long start = GvarTable.getGlyphDataOffset(data, dataStart, glyphLimit, glyphId);
            long end = GvarTable.getGlyphDataOffset(data, dataStart, glyphLimit, glyphId+1);
            // getGlyphDataOffset returns 0 for an id past glyphLimit, so a missing glyphId+1 entry
            // makes end smaller than start.
            if (end < start) {
                return null;
            }
            long len = end-start;
            start += FontDataUtils.readInt32(data, dataStart+GvarTable.OFFSET_DATA_ARRAY) & 0xFFFFFFFFL;
            // A start past the table is pinned to limit with zero length, which the next check
            // turns into null.
            if (start > limit) {
                len = 0;
                start = limit;
            } else if (len > limit-start) {
                len = limit -start;
            }
            // Blocks shorter than 4 bytes are reported as absent.
            if (len < 4) {
                return null;
            }
            start += dataStart;
            end = start+len;
            return new int[]{(int)start, (int)end};
        }


        /**
         * Maps x from the span x1..x2 onto y1..y2; x outside the span takes the y of the nearer
         * end, and a zero-width span gives y1 only when both ys agree, else 0. Example: x=5, x1=0,
         * x2=10, y1=2, y2=4 gives 2+0.5*2 = 3; x=-1 gives 2.
         */
        static float interpolate(float x, float x1, float x2, float y1, float y2) {
            if (x1 == x2) {
                return y1 == y2 ? y1 : 0;
            }
            if (x <= Math.min(x1, x2)) {
                return x1 < x2 ? y1 : y2;
            }
            if (x >= Math.max(x1, x2)) {
                return x1 > x2 ? y1 : y2;
            }
            return y1+((x-x1)/(x2-x1))*(y2-y1);
        }

        /**
         * Steps through the closed range begin..end and wraps from end back to begin, so a contour
         * is walked as a loop.
         */
        static int nextIndex(int currIndex, int begin, int end) {
            return currIndex >= end ? begin : currIndex + 1;
        }

        /**
         * Decodes run-length packed deltas for one axis from ptr[0], adding value*scalar into dest
         * at start+idx, and advances ptr[0] past all bytes read. Each control byte gives a run of
         * (low 6 bits)+1 values; its top two bits pick the width: 0x40 two bytes, 0xC0 a 32-bit
         * fixed value, 0x80 zeros with no bytes, 0 one byte. A run past end or past ptrEnd returns
         * false. Values for indices below endPoint are consumed but not applied.
         */
        private boolean readDeltas(int[] ptr, GlyphBuffers.Deltas dest, int start, int end, float scalar,
                                   int ptrEnd, int endPoint, boolean isX) {
            int idx = 0;
            while (idx < end) {
                // One byte is needed for the control byte itself.
                if (ptr[0]+1 > ptrEnd) {
                    return false;
                }
                int info = FontDataUtils.readUint8(data, ptr[0]++);
                int count = (info & 0x3F)+1;
                int next = idx+count;
                if (next > end) {
                    return false;
                }
                // Leading values of this run that fall below endPoint; example: idx 2, endPoint 5,
                // count 6 skips 3 values and applies indices 5 to 7.
                int safeCount = (idx <endPoint) ? Math.min(endPoint-idx, count) : 0;
                idx += safeCount;
                switch (info & 0xC0) {
                    case 0x40:
                    // 16-bit values
                        if (ptr[0]+count*2L > ptrEnd) {
                            return false;
                        }
                        // The bounds check above covered the whole run, so both skipped and
                        // applied values lie before ptrEnd.
                        ptr[0]+=safeCount*2;
                        while (idx < next) {
                            float diff = FontDataUtils.readInt16(data, ptr[0])*scalar;
                            ptr[0]+=2;
                            if (isX) {
                                dest.x[start+idx] += diff;
                            } else {
                                dest.y[start+idx] += diff;
                            }
                            idx++;
                        }
                        break;

                    // Zero deltas add nothing, so only idx moves.
                    case 0x80:
                    // all-zero deltas
                    idx = next;
                    break;

                case 0xC0:
                    // 32-bit values
                    if (ptr[0]+count*4L > ptrEnd) {
                        return false;
                    }
                    ptr[0] += safeCount*4;
                    while (idx<next) {
                        // Reads a 32-bit fixed-point value through readFixed32 before scaling.
                        float diff = FontDataUtils.readFixed32(data, ptr[0])*scalar;
                        ptr[0] += 4;
                        if (isX) {
                            dest.x[start+idx] += diff;
                        } else {
                            dest.y[start+idx] += diff;
                        }
                        idx++;
                    }
                    break;
                default:
                    // 8-bit values.
                    if ((long) ptr[0]+count >ptrEnd) {
                        return false;
                    }
                    ptr[0]+=safeCount;
                    while (idx<next) {
                        // Read as a signed Java byte, so each delta ranges from -128 to 127 before
                        // scaling.
                        float diff = data[ptr[0]++]*scalar;
                        if (isX) {
                            dest.x[start+idx] +=diff;
                        } else {
                            dest.y[start+idx] += diff;
                        }
                        idx++;
                    }
                }
            }

            return true;
        }

        // Adds the glyph's variation deltas at the given coordinates to dst. Returns false on malformed
        // delta data, otherwise true.
        boolean applyVariation(int glyphId, int[] index, int axisCount, GlyphBuffers.Deltas dst, int pointsTotal,
                               int pointsExceptPhantoms, GlyphBuffers.Scratch scratch, ItemVariations.Coords coords,
        boolean isX) {
            // Ids at or past glyphLimit, negatives included through the unsigned compare, leave
            // dst unchanged and report success.
            if (Integer.compareUnsigned(glyphId,glyphLimit) >= 0) {
                return true;  // Should return true even if there's no data.
            }
            int[] range = getGlyphRange(glyphId);
            // A glyph with no block or no tuples is treated as having zero deltas.
            if (range == null || !PackedDeltas.hasTuples(data, range[0])) {
                return true;
            }

            GlyphBuffers.Points indices;

            // Point indices read with the glyph's data header.
            indices = scratch.indices;
            // Scratch buffers are reused between calls, so each is cleared before use.
            indices.clear();

            PackedDeltas.Reader privateReader = new PackedDeltas.Reader();
            // A false result from parseHeader returns true with dst untouched, the same as missing
            // data.
            if (!PackedDeltas.parseHeader(data, range[0], range[1], getGlyphCount(), range[0],
                    indices, privateReader)) {
                return true;  // Unreadable data is skipped.
            }

            // Set when any scanned tuple has its own point list; then even tuples covering all
            // points take the summing branch instead of writing into dst directly.
            boolean hasInferred = false;
            boolean scanned = false;
            GlyphBuffers.Deltas inferred = scratch.inferred;
            inferred.clear();
            boolean infred_init = false;
            GlyphBuffers.Deltas total = scratch.total;  // temp variable.
            total.clear();
            boolean total_init = false;
            int gc = getGlyphCount();

            // The shared offset is read as a signed 32-bit value and added to dataStart; s is the
            // count of shared values, for example 2 tuples of 3 values give 6.
            int sharedOffset = FontDataUtils.readInt32(data, dataStart + GvarTable.OFFSET_SHARED_TUPLES);
            int shared = dataStart + sharedOffset;
            int sc = FontDataUtils.readUint16(data, dataStart+GvarTable.OFFSET_SHARED_TUPLE_COUNT);
            int s = sc*gc;
            GlyphBuffers.Points shared_indices = scratch.sharedIndices;
            GlyphBuffers.Points deltas_x = scratch.deltasX;
            GlyphBuffers.Points deltas_y = scratch.deltasY;
            boolean mod = false;

            // One-element array so readDeltas and PackedDeltas.readPoints can advance a shared
            // read position.
            int[] ptr = new int[1];
            do {
                // A zero scalar skips the tuple before any of its data is read; continue still
                // advances privateReader through the loop condition.
                float tuple_coords = (float)PackedDeltas.tupleScalar(data, privateReader.header(), index, axisCount, gc,
                        shared, s, coords);
                if (tuple_coords == 0) {
                    continue;
                }

                // A copy of the reader scans from the current tuple to the end once, so the main
                // reader stays in place.
                if (!scanned) {
                    scanned = true;
                    // Scan once and remember as a boolean.
                    PackedDeltas.Reader scan = privateReader.copy();
                    while (true) {
                        if (PackedDeltas.hasPrivatePoints(data, scan.header())) {
                            hasInferred = true;
                            break;
                        }
                        if (!scan.next()) {
                            break;
                        }
                    }
                }

                // Start and size of this tuple's packed data, which must lie inside the glyph's
                // block.
                long start = privateReader.dataOffset();
                int data_len = PackedDeltas.dataSize(data, privateReader.header());
                // The tuple's delta data must lie within the glyph's data.
                if (privateReader.dataStart > start || start > privateReader.dataEnd ||
                    data_len > privateReader.dataEnd-start) {
                    return false;
                }
                // ptr now walks this tuple's optional point list, then its x deltas, then its y
                // deltas, never past end.
                ptr[0] = (int)start;
                // total is sized and cleared once per call, on the first tuple with a nonzero
                // scalar.
                if (!total_init) {
                    total.resize(pointsExceptPhantoms);
                    total_init = true;
                    clearDeltas(total, pointsExceptPhantoms, isX);
                }

                int end = ((int)start)+data_len;
                // True when the tuple carries its own point numbers; they are read into
                // shared_indices and replace the glyph-wide list for this tuple.
                boolean shared_points = PackedDeltas.hasPrivatePoints(data, privateReader.header());
                if (shared_points) {
                    if (!PackedDeltas.readPoints(data, ptr, shared_indices, end)) {
                        return false;
                    }
                }
                GlyphBuffers.Points cur_idx = shared_points ? shared_indices : indices;
                // An empty point list means the tuple covers every point in order.
                boolean all =  cur_idx.count == 0;
                int count = all ? pointsExceptPhantoms : cur_idx.count;
                int pos = 0;
                // With isX and a full list, values before the last four are skipped; example: 10
                // points give pos 6, so only points 6 to 9 change.
                if (all && isX && count >= 4) {
                    pos = count-4;
                }
                if (all && !hasInferred) {  // Canonical numbering scheme
                    // Deltas go straight into dst from offset pointsTotal, scaled inside
                    // readDeltas, x values before y values.
                    if (!readDeltas(ptr, dst, pointsTotal, pointsExceptPhantoms, tuple_coords, end, pos, true)) {
                        return false;
                    }
                    if (!readDeltas(ptr, dst, pointsTotal, pointsExceptPhantoms, tuple_coords, end, pos, false)) {
                        return false;
                    }
                } else {
                    // Unscaled deltas are collected first so they can be scaled and placed by
                    // point index below.
                    deltas_x.resize(count);
                    if (!PackedDeltas.readDeltas(data, ptr, deltas_x, end, pos)) {
                        return false;
                    }
                    deltas_y.resize(count);
                    if (!PackedDeltas.readDeltas(data, ptr, deltas_y, end, pos)) {
                        return false;
                    }

                    if (!all) {  // Make a copy.
                        // inferred takes dst's values once, on the non-x pass, and is later passed
                        // to interpolateDeltas as the reference positions.
                        if (!infred_init && !isX) {
                            inferred.copyFrom(dst, pointsTotal, pointsExceptPhantoms);
                            infred_init = true;
                        }

                        // Sums left in total by the previous tuple are added into dst, then total
                        // is cleared so its touched flags describe only this tuple.
                        if (mod) {  // Apply previous.
                            for (int i = isX ? pointsExceptPhantoms-4 : 0; i < pointsExceptPhantoms; i++) {
                                dst.x[pointsTotal+i] += total.x[i];
                                dst.y[pointsTotal+i] += total.y[i];
                            }
                        }
                        clearDeltas(total, pointsExceptPhantoms, isX);
                    }
                    // A scalar of exactly 1 uses the branch below that adds deltas without
                    // multiplying.
                    if (tuple_coords != 1) {
                        if (all) {
                            for (int i = isX ? pointsExceptPhantoms-4 : 0; i < pointsExceptPhantoms; i++) {
                                total.x[i] += deltas_x.values[i]*tuple_coords;
                                total.y[i] += deltas_y.values[i]*tuple_coords;
                            }
                        } else {
                            for (int i = 0; i < count; i++) {
                                int idx = cur_idx.values[i];
                                // Indices at or past total.size, negatives included through the
                                // unsigned compare, are dropped, and with isX only the last four
                                // points are accepted; accepted points are flagged as touched for
                                // interpolation.
                                if (Integer.compareUnsigned(idx,total.size) < 0 && (!isX || idx >= pointsExceptPhantoms-4)) {
                                    total.touched[idx] = 1;
                                    total.x[idx] += deltas_x.values[i]*tuple_coords;
                                    total.y[idx] += deltas_y.values[i]*tuple_coords;
                                }
                            }
                        }
                    } else {
                        if (all) {
                            for (int i = isX ? pointsExceptPhantoms-4 : 0; i < pointsExceptPhantoms; i++) {
                                total.x[i] += (float)deltas_x.values[i];
                                total.y[i] += (float)deltas_y.values[i];
                            }
                        } else {
                            for (int i = 0; i < count; i++) {
                                int idx = cur_idx.values[i];
                                if (Integer.compareUnsigned(idx, total.size) < 0 && (!isX || idx >= pointsExceptPhantoms-4)) {
                                    total.touched[idx] = 1;
                                    total.x[idx] += (float)deltas_x.values[i];
                                    total.y[idx] += (float)deltas_y.values[i];
                                }
                            }
                        }
                    }

                    if (!all && !isX) {  // Interpolate untouched points.
                        // Untouched points in total get values interpolated from their touched
                        // neighbours, using inferred as the reference positions.
                        interpolateDeltas(dst, pointsTotal, pointsExceptPhantoms, inferred, total);
                    }
                    mod = true;
                }
            } while (privateReader.next());

            if (mod) {  // Apply.
                // Same range rule as the loops above: with isX only the last four of
                // pointsExceptPhantoms points are added.
                int pos = 0;
                if (isX) {
                    pos = pointsExceptPhantoms-4;
                }
                for (int i = pos; i < pointsExceptPhantoms; i++) {
                    dst.x[pointsTotal+i] += total.x[i];
                    dst.y[pointsTotal+i] += total.y[i];
                }
            }
            return true;
        }

        /**
         * Zeros x, y, touched and contourEnds over 0..count-1, or only the last four entries when
         * isX; example: count 10 with isX clears 6 to 9.
         */
        private static void clearDeltas(GlyphBuffers.Deltas deltas, int count, boolean isX) {
            int pos = 0;
            if (isX) {
                pos = count-4;
            }
            for (int i = pos; i < count; i++) {
                deltas.x[i] = 0;
                deltas.y[i] = 0;
                deltas.touched[i] = 0;
                deltas.contourEnds[i] = false;
            }
        }

        private static void interpolateDeltas(GlyphBuffers.Deltas deltas, int start, int count,
                                              GlyphBuffers.Deltas before, GlyphBuffers.Deltas after) {
            // For each contour (ending where deltas.contourEnds is set), untouched points in after are
            // interpolated between the touched points around them, using the positions in before.
            int i1 = 0;
            int i2 = 0;

            while (true) {
                // i2 advances to the current contour's end, the next point flagged in
                // deltas.contourEnds at offset start.
                while (i2 < count && !deltas.contourEnds[start+i2]) {
                    i2++;
                }
                // Points after the last flagged contour end are left as they are.
                if (i2 == count) {
                    return;
                }

                int total = 0;
                for (int i = i1; i < i2+1; i++) {
                    total+=after.touched[i];
                }
                // proceed counts untouched points; the test below skips contours where all points
                // or no points are touched. Example: 5 points with 2 touched give proceed 3.
                int proceed = i2-i1+1-total;
                int j = i1;
                if (proceed != 0 && proceed <= i2-i1) {
                    outer:
                    while (true) {
                        int i = j;
                        // Walks the contour as a loop looking for a touched point followed by an
                        // untouched one.
                        j = nextIndex(i, i1, i2);
                        if (after.touched[i] != 0 && after.touched[j] == 0) {
                            // i is touched and followed by untouched points; find the next touched one.
                            j = i;
                            int prev;
                            do {
                                prev = j;
                                j = nextIndex(prev, i1, i2);
                            } while (after.touched[prev] != 0 || after.touched[j] == 0);
                            int k = j;
                            int m = i;
                            do {
                                m = nextIndex(m, i1, i2);
                                if (m == k) {
                                    // Reaching k closes this gap; the outer search resumes from k
                                    // to find the next gap while proceed is nonzero.
                                    continue outer;
                                }
                                // Each gap point m is placed between gap ends i and k according to
                                // its reference position, separately per axis.
                                after.x[m] = interpolate(before.x[m], before.x[i], before.x[k],
                                        after.x[i], after.x[k]);
                                after.y[m] = interpolate(before.y[m], before.y[i], before.y[k],
                                        after.y[i], after.y[k]);
                            } while (--proceed != 0);
                            break;
                        }
                    }
                }
                // The next contour begins right after this one's end point.
                i1 = ++i2;
            }
        }
    }
}
