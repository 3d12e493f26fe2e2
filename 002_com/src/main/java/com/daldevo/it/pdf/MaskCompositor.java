package com.daldevo.it.pdf;

/**
 * Sink for {@link ScanlineRenderer} that writes each run at full coverage
 * into a {@code MaskWriter}. Used by {@link AggDeviceDriver} to rasterise a
 * clip path into a coverage mask that is merged into the {@link ClipMask}.
 *
 * <p>The {@code left} / {@code top} offsets shift the runs so the resulting
 * mask starts at that corner rather than at the bitmap origin.
 */
final class MaskCompositor implements ScanlineSink {

	// Row-major coverage writer.
	private final MaskWriter mask;

	// Position of top-left of target mask in the drawn bitmap.
	private final int offsetX;

	private final int offsetY;

	// Full coverage written for every span.
	private final BytePair fullCoverage = new BytePair(255);

	MaskCompositor(final MaskWriter m, final int left, final int top) {
		mask = m;
		offsetX = left;
		offsetY = top;
	}

	@Override
	public void onRowStart(final int row) {
		// No-op — compose uses buffer.getRow() per call to find the row.
	}

	@Override
	public void compose(final RunBuffer buffer) {
		final int row = buffer.getRow();
		final int runCount = buffer.getRunIndex();
		for (int runIndex = 1; runIndex <= runCount; runIndex++) {
			final RunBuffer.Run run = buffer.getRun(runIndex);
			final int runStart = run.start;
			if (run.count > 0) {
				// A positive count takes per-pixel coverage from the buffer bytes. Otherwise one
				// coverage byte repeats up to an inclusive end of start - count - 1, e.g. start 10
				// and count -4 give 13. Both shift by the mask's offset.
				mask.writeSpan(runStart - offsetX, row - offsetY, run.count, fullCoverage,
						buffer.getBytes(), run.offset);
			} else {
				mask.writeRepeat(runStart - offsetX, row - offsetY,
						runStart - offsetX - run.count - 1, fullCoverage, buffer.getBytes()[run.offset] & 0xFF);
			}
		}
	}
}
