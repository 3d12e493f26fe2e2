package com.daldevo.it.pdf;

/**
 * Fixed-point math helpers used by the image-stretcher / scan-line
 * renderers.
 *
 * <p>Covers the value-type {@link WeightRow} and the {@link WeightTable}
 * engine (per-destination-pixel weights of source samples).
 */
public final class FixedMath {

	/**
	 * Size estimate used for the weight-table allocation guard:
	 * {@code (width - 1) * 4 + 12}, or 12 for a non-positive width.
	 *
	 * @param width
	 *            element count
	 * @return size in bytes
	 */
	static long alignedStride(final int width) {
		// E.g. width 3 gives 2 * 4 + 12 = 20.
		return (width > 0 ? width - 1L : 0L) * 4 + 12;
	}

	/**
	 * Converts a value to 16.16 fixed point, rounding to nearest.
	 */
	public static int toFixed16(final double i) {
		// E.g. 0.5 gives 32768 and 1.0 gives 65536.
		return (int) Math.round(i * (1 << 16));
	}

	/** Bits 16..23 of a 16.16 value, i.e. the low byte of its integer part. */
	public static int extractHigh(final int fixed16) {
		// Unsigned shift, then mask: 0x00123456 gives 0x12, and -1 gives 0xFF.
		return fixed16 >>> 16 & 0xFF;
	}

	/**
	 * Whether a value lies within ±(1 &lt;&lt; 20).
	 *
	 * @return true if in range
	 */
	public static boolean isFixedInRange(final long fixed) {
		return fixed >= -(1L << 20) && fixed <= 1L << 20;
	}

	/**
	 * Whether the fast path applies: neither option flag is set, {@code dx}
	 * is non-zero and {@code |dy| / 8} is below
	 * {@code outWidth * outHeight / |dx|}.
	 *
	 * @param dx
	 *            fixed-point delta along the source's X axis
	 * @param dy
	 *            fixed-point delta along the source's Y axis
	 */
	public static boolean canUseFastPath(final ImageOptions ops, final int dx, final int dy,
			final int outWidth, final int outHeight) {
		if (ops.hasAlpha || ops.isFlipped || Math.abs(dx) == 0) {
			return false;
		}
		// The long product keeps outWidth * outHeight from overflowing; 50000 * 50000 already
		// exceeds int range.
		return Math.abs(dy) / 8 < (long) outWidth * outHeight / Math.abs(dx);
	}

	/**
	 * Inclusive range [{@link #getStart()}, {@link #getEnd()}] of weight indices
	 * plus a cursor into a shared buffer where the per-index weights live.
	 *
	 * <p>
	 * Weights are stored in the shared buffer at
	 * {@link #getWeightOffset() weightOffset} indexed by
	 * {@code index - start}. Most callers should use
	 * {@link WeightTable#rowAt(int)} to obtain row objects rather than
	 * constructing this directly.
	 */
	public static final class WeightRow {

		private final int[] weights;

		private final int offset;

		private final int capacity;

		/**
		 * Layout at offset: start, end, then capacity weight slots, capacity + 2 ints in all.
		 */
		WeightRow(final int[] weights, final int offset, final int capacity) {
			this.weights = weights;
			this.offset = offset;
			this.capacity = capacity;
		}

		public int getStart() {
			return weights[offset];
		}

		public int getEnd() {
			return weights[offset + 1];
		}

		void setRange(final int start, final int end) {
			// A row holds at most capacity weights, so end - start must stay below it.
			if (end - start >= capacity) {
				throw new IllegalStateException(
						"weight range " + start + ".." + end + " exceeds " + capacity);
			}
			weights[offset] = start;
			weights[offset + 1] = end;
		}

		int[] getWeights() {
			return weights;
		}

		int getWeightOffset() {
			return offset + 2;
		}

		void setWeightFor(final int index, final int weight) {
			weights[offset + 2 + (index - getStart())] = weight; // WeightOffset + (index - getStart)
		}

		void setWeightAt(final int localIndex, final int weight) {
			weights[offset + 2 + localIndex] = weight; // WeightOffset + localIndex
		}

		/**
		 * Drops the last index and folds remaining into the new last weight, so the row's total is
		 * kept: range 4..6 becomes 4..5.
		 */
		void absorbWeight(final int remaining) {
			if (getEnd() <= getStart()) {
				throw new IllegalStateException("cannot remove the only weight");
			}
			weights[offset + 1] = getEnd() - 1; // WeightEnd = end - 1
			weights[offset + 2 + (getEnd() - getStart())] += remaining; // WeightOffset + newEnd - newStart
		}
	}

	/**
	 * Per-pixel table of weighted-source contributions, the engine behind image
	 * stretching.
	 */
	public static final class WeightTable {

		private int firstIndex;

		private int spanCount;

		private int[] rows = new int[0];

		/**
		 * Compute weight rows for the destination range [{@code start},
		 * {@code end}).
		 *
		 * @param scale
		 *            divisor of {@code flip}; zero yields an empty table, a
		 *            negative value mirrors the mapping
		 * @param start
		 *            first destination pixel to emit weights for
		 * @param end
		 *            one past the last
		 * @param flip
		 *            extent mapped onto {@code scale}
		 * @param dest_len
		 *            lower clamp for source indices
		 * @param src_len
		 *            one past the highest source index
		 * @param options
		 *            interpolation and flip flags
		 * @return {@code true} on success; {@code false} for out-of-range or
		 *         oversized tables
		 */
		public boolean computeWeights(final int scale, final int start, final int end,
				final int flip, final int dest_len, final int src_len, final ImageOptions options) {
			final boolean bInterpol = options.hasAlpha;
			// Reset first, so every early return leaves an empty table on which rowAt returns
			// null.
			firstIndex = 0;
			rows = new int[0];
			if (scale == 0) {
				return true;
			}
			if (start > end) {
				return false;
			}
			firstIndex = start;
			// base is source pixels per destination pixel; a negative scale starts at flip and
			// runs backwards. E.g. flip 100 and scale 50 give base 2 and three weights per row;
			// scale -50 maps destination 0 to source 100..98.
			final double base = (double) flip / scale;
			final double offset = scale < 0 ? flip : 0;
			// Per-destination-pixel weight count = ceil(|base|) + 1.
			spanCount = (int) Math.ceil(Math.abs(base)) + 1;
			// Allocation guard against oversized tables.
			final long dwAllocNeeded = FixedMath.alignedStride(spanCount);
			// With start <= end, a negative difference only comes from int overflow.
			if (end - start < 0L) {
				return false;
			}
			// Row count times the per-row estimate may not exceed 0x20000000.
			if (end - start > 0x20000000L / dwAllocNeeded) {
				return false;
			}
			rows = new int[(end - start) * (spanCount + 2)];
			// Area weighting applies when not flipped and at least one source pixel maps to each
			// destination pixel; otherwise point or bilinear sampling is used.
			if (!options.isFlipped && !(Math.abs(base) < 1)) {
				// Reverse-mapping path. Each destination pixel draws from one
				// or more source pixels with fractional weights.
				for (int dest_pixel = start; dest_pixel < end; dest_pixel++) {
					final WeightRow pWeightRow = rowAt(dest_pixel);
					final double src_start = dest_pixel * base + offset;
					final double src_end = src_start + base;
					int start_i = (int) Math.floor(Math.min(src_start, src_end));
					int end_i = (int) Math.floor(Math.max(src_start, src_end));
					start_i = Math.max(start_i, dest_len);
					end_i = Math.min(end_i, src_len - 1);
					// Clamping emptied the range, so one index, kept within src_len - 1, stands
					// for the row.
					if (start_i > end_i) {
						start_i = Math.min(start_i, src_len - 1);
						pWeightRow.setRange(start_i, start_i);
						continue;
					}
					pWeightRow.setRange(start_i, end_i);
					// Weights sum to 65536. Each rounding error carries into the next weight, and
					// the remainder goes to end_i. E.g. base 3 gives 21845, 21846 and 21845, with
					// remainder 0.
					int total_weight = 65536;
					double total_weight_double = 0;
					for (int i = start_i; i < end_i; i++) {
						double start_pos = (i - offset) / base;
						double end_pos = (i + 1 - offset) / base;
						if (start_pos > end_pos) {
							final double temp = start_pos;
							start_pos = end_pos;
							end_pos = temp;
						}
						start_pos = Math.max(start_pos, dest_pixel);
						end_pos = Math.min(end_pos, dest_pixel + 1);
						final double weight = Math.max(0.0, end_pos - start_pos);
						final int weight_int = FixedMath.toFixed16(weight + total_weight_double);
						pWeightRow.setWeightFor(i, weight_int);
						total_weight -= weight_int;
						total_weight_double = weight - weight_int / 65536.0;
					}
					// The unsigned compare sends a negative remainder, from weights that overshot,
					// to absorbWeight instead.
					if (total_weight != 0 && Integer.compareUnsigned(total_weight, 65536) <= 0) {
						pWeightRow.setWeightFor(end_i, total_weight);
					} else if (total_weight != 0) {
						pWeightRow.absorbWeight(total_weight);
					}
				}
				return true;
			}
			// Bilinear-when-enabled / nearest-neighbour otherwise.
			// Each destination pixel maps to a single source pixel (or two
			// for interpolation).
			for (int dest_pixel = start; dest_pixel < end; dest_pixel++) {
				final WeightRow pWeightRow = rowAt(dest_pixel);
				// Source centre of the destination pixel: base 0.5 and dest 3 give 1.75.
				final double src_pixel = dest_pixel * base + base / 2 + offset;
				if (bInterpol) {
					// Bilinear: row never spans more than two source pixels.
					int start_i = (int) Math.floor(src_pixel - 0.5);
					int end_i = (int) Math.floor(src_pixel + 0.5);
					start_i = Math.max(start_i, dest_len);
					end_i = Math.min(end_i, src_len - 1);
					pWeightRow.setRange(start_i, end_i);
					// Clamping at an edge can collapse the pair; the single index then takes the
					// full weight.
					if (pWeightRow.getStart() >= pWeightRow.getEnd()) {
						pWeightRow.setWeightAt(0, 65536);
						continue;
					}
					final int end_weight = FixedMath.toFixed16(src_pixel - pWeightRow.getStart() - 0.5);
					pWeightRow.setWeightAt(1, end_weight);
					pWeightRow.setWeightAt(0, 65536 - end_weight);
				} else {
					final int src_pixel_i = (int) Math.floor(src_pixel);
					pWeightRow.setRange(Math.max(src_pixel_i, dest_len), Math.min(src_pixel_i, src_len - 1));
					pWeightRow.setWeightAt(0, 65536);
				}
			}
			return true;
		}

		public WeightRow rowAt(final int dest_pixel) {
			final int iRow = dest_pixel - firstIndex;
			final int dwEntrySize = spanCount + 2;
			// Pixels outside the table give null; the long product avoids overflow on large
			// offsets.
			if (iRow < 0 || dwEntrySize == 0 || (long) iRow * dwEntrySize >= rows.length) {
				return null;
			}
			return new WeightRow(rows, iRow * dwEntrySize, spanCount);
		}
	}
}
