/*
 * Converts between native color values and packed ARGB ints, and builds native callback tables
 * that forward each paint or draw operation to a PaintSink or GlyphOutlineSink. A paint table
 * hands its clip path callback a draw table made by buildPath, so outline calls reach the outline
 * sink the paint sink returned. Both tables are made immutable once all callbacks are installed.
 * Gradient color lines are wrapped and image bytes copied so the sink gets Java objects.
 */
package xss.it.harfbuzz;

import com.daldevo.it.font.Canvas;
import com.daldevo.it.font.OperationTable;
import com.daldevo.it.font.HbBlob;
import com.daldevo.it.font.Unicode;

import java.util.Arrays;
import java.util.OptionalInt;

/**
 * Bridges a {@link PaintSink} and a {@link GlyphOutlineSink} to the native paint and draw callback tables.
 */
final class PaintAdapters {

	private PaintAdapters() {
	}

	/** Converts a native color to a packed ARGB int. */
	static int toArgb(int color) {
		// Packs alpha, red, green and blue into bits 24, 16, 8 and 0; alpha 0xFF, red 0x12, green
		// 0x34 and blue 0x56 give 0xFF123456.
		return (Unicode.getAlpha(color) << 24) | (Unicode.getRed(color) << 16) | (Unicode.getGreen(color) << 8)
			| Unicode.getBlue(color);
	}

	/** Converts a packed ARGB int to a native color. */
	static int toRgba(int argb) {
		// Unsigned shifts keep alpha non-negative: 0xFF123456 splits into blue 0x56, green 0x34,
		// red 0x12 and alpha 0xFF, passed in that order.
		return Unicode.fromBgra(argb & 0xff, (argb >>> 8) & 0xff, (argb >>> 16) & 0xff, argb >>> 24);
	}

	/** Converts a native color stop to a {@link ColorStop}. */
	static ColorStop toColorStop(OperationTable.ColorStopRecord stop) {
		return new ColorStop(stop.offset, stop.foreground, toArgb(stop.color));
	}

	/**
	 * Builds an immutable paint callback table that forwards to {@code sink}; the glyph callbacks receive
	 * {@code font}.
	 */
	static OperationTable buildPaint(final PaintSink sink, final Font font) {
		OperationTable table = OperationTable.create();
		// Every callback ignores the native source and p arguments and talks only to the sink.
		OperationTable.setPushTransform(table, (source, p, xx, xy, yx, yy, dx, dy) ->
			sink.pushTransform(xx, xy, yx, yy, dx, dy));
		OperationTable.setPopTransform(table, (source, p) -> sink.popTransform());
		// The glyph callbacks pass the Font given to buildPaint, not the native font argument.
		OperationTable.setColorGlyph(table, (source, p, glyphId, nativeFont) ->
			sink.colorGlyph(glyphId, font));
		OperationTable.setPushClipGlyph(table, (source, p, glyphId, nativeFont) ->
			sink.pushClipGlyph(glyphId, font));
		OperationTable.setPushClipRectangle(table, (source, p, left, top, right, bottom) ->
			sink.pushClipRectangle(left, top, right, bottom));
		/* The new outline sink is passed back through out[0] along with the draw table that feeds it */
		OperationTable.setPushClipPathStart(table, (source, p, out) -> {
			GlyphOutlineSink startSink = sink.pushClipPathStart();
			out[0] = startSink;
			// A null outline sink yields no draw table; otherwise the outline commands go to that
			// sink through buildPath.
			return startSink == null ? null : buildPath(startSink);
		});
		OperationTable.setPushClipPathEnd(table, (source, p) -> sink.pushClipPathEnd());
		OperationTable.setPopClip(table, (source, p) -> sink.popClip());
		OperationTable.setColor(table, (source, p, isForeground, color) ->
			sink.color(isForeground, toArgb(color)));
		OperationTable.setImage(table, (source, p, data, width, height, format, slant, extents) -> {
			// The image bytes are copied into a new array the sink owns; extents, when present,
			// are read as four ints in order into GlyphExtents.
			byte[] rawBytes = copyBytes(data);
			return sink.image(rawBytes, width, height, Tag.of(format), slant,
				extents == null ? null : new GlyphExtents(extents[0], extents[1], extents[2], extents[3]));
		});
		OperationTable.setLinearGradient(table, (source, p, nativeLine, x0, y0, x1, y1, x2, y2) -> {
			ColorLine colorLine = new ColorLine(nativeLine);
			// The finally calls expire on the color line even when the sink throws.
			try {
				sink.linearGradient(colorLine, x0, y0, x1, y1, x2, y2);
			} finally {
				colorLine.expire();
			}
		});
		OperationTable.setRadialGradient(table, (source, p, nativeLine, x0, y0, r0, x1, y1, r1) -> {
			ColorLine colorLine = new ColorLine(nativeLine);
			try {
				sink.radialGradient(colorLine, x0, y0, r0, x1, y1, r1);
			} finally {
				colorLine.expire();
			}
		});
		OperationTable.setSweepGradient(table, (source, p, nativeLine, centerX, centerY, startAngle, endAngle) -> {
			ColorLine colorLine = new ColorLine(nativeLine);
			try {
				sink.sweepGradient(colorLine, centerX, centerY, startAngle, endAngle);
			} finally {
				colorLine.expire();
			}
		});
		OperationTable.setPushGroup(table, (source, p) -> sink.pushGroup());
		OperationTable.setPushGroupFor(table, (source, p, compositeMode) ->
			sink.pushGroupFor(PaintCompositeMode.fromIndex(compositeMode)));
		OperationTable.setPopGroup(table, (source, p, compositeMode) ->
			sink.popGroup(PaintCompositeMode.fromIndex(compositeMode)));
		OperationTable.setCustomPaletteColor(table, (source, p, colorIndex, color) -> {
			OptionalInt argb = sink.customPaletteColor(colorIndex);
			// A null or empty answer returns false; otherwise the ARGB value is converted back to
			// a native color and written to color[0] before returning true.
			if (argb == null || argb.isEmpty()) {
				return false;
			}
			color[0] = toRgba(argb.getAsInt());
			return true;
		});
		OperationTable.makeImmutable(table);
		return table;
	}

	/** Builds an immutable draw callback table that forwards to {@code outlineSink}. */
	static Canvas buildPath(final GlyphOutlineSink outlineSink) {
		Canvas path = Canvas.create();
		Canvas.setMoveTo(path, (source, p, state, x, y) -> outlineSink.moveTo(x, y));
		Canvas.setLineTo(path, (source, p, state, x, y) -> outlineSink.lineTo(x, y));
		Canvas.setQuadraticTo(path, (source, p, state, x, y, toX, toY) -> outlineSink.quadTo(x, y, toX, toY));
		Canvas.setCubicTo(path, (source, p, state, x, y, x1, y1, toX, toY) ->
			outlineSink.cubicTo(x, y, x1, y1, toX, toY));
		Canvas.setClosePath(path, (source, p, state) -> outlineSink.closePath());
		Canvas.makeImmutable(path);
		return path;
	}

	/** Copies the bytes a native blob covers into a new array. */
	private static byte[] copyBytes(HbBlob data) {
		int length = HbBlob.getLength(data);
		// An empty blob returns an empty array without reading the data or its offset.
		if (length == 0) {
			return new byte[0];
		}
		int position = data.getOffset();
		// The copy starts at the blob's offset into the backing array and spans its length, so for
		// offset 10 and length 4 it covers indexes 10 to 13.
		return Arrays.copyOfRange(HbBlob.getData(data, null), position, position + length);
	}
}
