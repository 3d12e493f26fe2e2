/*
 * Wraps a native colour-line handle and reads its stops and extend mode through OperationTable,
 * but only until expire() is called, after which every instance read throws. The static helpers
 * turn ColorStop arrays into native records, run a native gradient routine on them and copy the
 * records back into the caller's array, so they change their input in place.
 */
package xss.it.harfbuzz;

import com.daldevo.it.font.OperationTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ColorLine {

	private final OperationTable.ColorLineHandle handle;
	/**
	 * Cleared only by expire. Every reading method calls checkValid first, so once a line has
	 * expired no call reaches the handle.
	 */
	private boolean valid = true;

	ColorLine(OperationTable.ColorLineHandle nativeHandle) {
		this.handle = nativeHandle;
	}

	void expire() {
		valid = false;
	}

	private void checkValid() {
		if (!valid) {
			throw new ShapingArgumentException("a colour line is only valid inside the paint callback it was passed to");
		}
	}

	public int colorStopCount() {
		checkValid();
		// Called with start 0 and no buffers; its return value is taken as the total stop count.
		return OperationTable.getColorStops(handle, 0, null, null);
	}

	public int colorStops(int start, ColorStop[] into) {
		checkValid();
		if (start < 0) {
			throw new ShapingArgumentException("the first stop must not be negative: " + start);
		}
		if (into == null) {
			throw new ShapingArgumentException("an array to read the stops into is required");
		}
		// The records are created in advance so that the native call has objects to fill;
		// into.length caps how many can be read.
		OperationTable.ColorStopRecord[] nativeStops = allocStops(into.length);
		// count goes in as the capacity and is read back after the call as the number of stops
		// written. Only that many entries of into are replaced, and any later entries are left as
		// they were.
		int[] count = {into.length};
		OperationTable.getColorStops(handle, start, count, nativeStops);
		for (int i = 0; i < count[0]; i++) {
			into[i] = PaintAdapters.toColorStop(nativeStops[i]);
		}
		return count[0];
	}

	public List<ColorStop> colorStops() {
		ColorStop[] stops = new ColorStop[colorStopCount()];
		// The native count can be lower than the array length, so subList trims the unfilled tail
		// before the result is copied and wrapped read-only.
		int count = colorStops(0, stops);
		return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(stops).subList(0, count)));
	}

	public PaintExtend extend() {
		checkValid();
		return PaintExtend.fromValue(OperationTable.getExtend(handle));
	}

	public static float[] reduceLinearAnchors(float x0, float y0, float x1, float y1, float x2, float y2) {
		float[] anchors = new float[4];
		// The result is a new four-float array, filled only by the native reduceAnchors call.
		OperationTable.reduceAnchors(x0, y0, x1, y1, x2, y2, anchors);
		return anchors;
	}

	/**
	 * Changes stops in place: after normalisation, every entry is replaced by its native record,
	 * and the two returned floats are the ones the native call wrote.
	 */
	public static float[] normalizeColorStops(ColorStop[] stops) {
		OperationTable.ColorStopRecord[] nativeStops = toNativeStops(stops);
		float[] anchors = new float[2];
		OperationTable.normalizeColorStops(nativeStops, nativeStops.length, anchors);
		for (int i = 0; i < nativeStops.length; i++) {
			stops[i] = PaintAdapters.toColorStop(nativeStops[i]);
		}
		return anchors;
	}

	public static void sweepGradientTiles(
			ColorStop[] stops,
			PaintExtend extend,
			float startAngle,
			float endAngle,
			SweepGradientTileSink sink) {
		if (extend == null || sink == null) {
			throw new ShapingArgumentException("an extend mode and a tile sink are required");
		}
		OperationTable.ColorStopRecord[] nativeStops = toNativeStops(stops);
		// Each tile's native colours are converted to ARGB ints by the lambda before sink.tile
		// sees them.
		OperationTable.sweepGradientTiles(nativeStops, nativeStops.length, extend.value(), startAngle, endAngle,
				(t0, color0, t1, color1) -> sink.tile(t0, PaintAdapters.toArgb(color0), t1, PaintAdapters.toArgb(color1)));
		// As in normalizeColorStops, the caller's array is overwritten from the native records
		// after the call.
		for (int i = 0; i < nativeStops.length; i++) {
			stops[i] = PaintAdapters.toColorStop(nativeStops[i]);
		}
	}

	private static OperationTable.ColorStopRecord[] allocStops(int count) {
		OperationTable.ColorStopRecord[] nativeStops = new OperationTable.ColorStopRecord[count];
		for (int i = 0; i < count; i++) {
			nativeStops[i] = new OperationTable.ColorStopRecord();
		}
		return nativeStops;
	}

	/**
	 * Rejects a null array, and also any null entry by its index, before anything reaches native
	 * code. Colours are converted with PaintAdapters.toRgba.
	 */
	private static OperationTable.ColorStopRecord[] toNativeStops(ColorStop[] stops) {
		if (stops == null) {
			throw new ShapingArgumentException("the stops are required");
		}
		OperationTable.ColorStopRecord[] nativeStops = allocStops(stops.length);
		for (int i = 0; i < stops.length; i++) {
			if (stops[i] == null) {
				throw new ShapingArgumentException("stop " + i + " is null");
			}
			nativeStops[i].offset = stops[i].offset();
			nativeStops[i].foreground = stops[i].isForeground();
			nativeStops[i].color = PaintAdapters.toRgba(stops[i].color());
		}
		return nativeStops;
	}

	@Override
	public String toString() {
		// An expired line prints without touching the handle, because colorStopCount and extend
		// would throw.
		return valid ? "ColorLine[" + colorStopCount() + " stops, " + extend() + "]" : "ColorLine[expired]";
	}
}
