package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.text.PdfTextStyle;

/**
 * Immutable representation of a single laid-out text line. Records the
 * bounding box, the largest font size, and the list of {@link TextRun}
 * fragments (each with its own style) that make up the line.
 */
public record TextLine(float x, float y, float width, float height, List<TextRun> runs, float fontSize, boolean endOfLine) {

	/**
	 * @param x         left edge
	 * @param y         top edge
	 * @param width     width of the line bounding box
	 * @param height    height of the line bounding box
	 * @param runs      ordered list of {@link TextRun} fragments
	 * @param fontSize  largest font size on the line
	 * @param endOfLine the end-of-line flag
	 */
	public TextLine(float x, float y, float width, float height,
			List<TextRun> runs, float fontSize, boolean endOfLine) {
		// Defensively copy so the record is truly immutable.
		List<TextRun> list = List.copyOf(runs);
		// List.copyOf rejects a null list or a null run with NullPointerException. Later changes
		// to the caller's list do not show here.
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.runs = list;
		this.fontSize = fontSize;
		this.endOfLine = endOfLine;
	}

	/** @return the right edge of this line's bounding box. */
	public float getRight() {
		return x + width;
	}

	/** @return the bottom edge of this line's bounding box. */
	public float getBottom() {
		return y + height;
	}

	/** @return the X coordinate of the horizontal center of the line box. */
	public float getCenterX() {
		return x + width / 2.0f;
	}

	/** @return the Y coordinate of the vertical center of the line box. */
	public float getCenterY() {
		return y + height / 2.0f;
	}

	/**
	 * @return the concatenation of all run fragments' text content, in order.
	 */
	public String getText() {
		final StringBuilder sb = new StringBuilder();
		for (TextRun run : runs) {
			sb.append(run.text());
		}
		return sb.toString();
	}

	/**
	 * Returns a copy of this line translated vertically by {@code dy}.
	 */
	public TextLine translateY(float dy) {
		// Only y moves; fontSize is passed on unchanged.
		return new TextLine(x, y + dy, width, height, runs, fontSize, endOfLine);
	}

	/**
	 * @return a copy of this line with the endOfLine flag set to true.
	 */
	public TextLine markEndOfLine() {
		return new TextLine(x, y, width, height, runs, fontSize, true);
	}

	/**
	 * Appends {@code text} in {@code style} to {@code runs}, merging it into the
	 * last run when that run has an equal style. Empty text is ignored.
	 */
	public static void appendRun(List<TextRun> runs, String text, PdfTextStyle style) {
		// runs must be mutable. Merging relies on PdfTextStyle.equals, so two adjacent equal
		// styles always end up as one run.
		if (text.isEmpty()) {
			return;
		}
		if (!runs.isEmpty()) {
			final TextRun last = runs.get(runs.size() - 1);
			if (last.style().equals(style)) {
				runs.set(runs.size() - 1, new TextRun(last.text() + text, style));
				return;
			}
		}
		runs.add(new TextRun(text, style));
	}

	/**
	 * Strips leading/trailing whitespace across the whole line and drops runs
	 * that become empty, returning a fresh mutable list.
	 */
	public static List<TextRun> trimmed(List<TextRun> runs) {
		// Works on a copy and leaves the input as is. Runs that are all whitespace at either end
		// are dropped, and trimming moves on to the next run. Inner whitespace stays. Example: ["
		// ", " a ", "b "] gives ["a ", "b"].
		final List<TextRun> out = new ArrayList<>(runs);
		while (!out.isEmpty()) {
			final TextRun first = out.get(0);
			final String stripped = stripLeading(first.text());
			if (stripped.isEmpty()) {
				out.remove(0);
			} else {
				out.set(0, new TextRun(stripped, first.style()));
				break;
			}
		}
		while (!out.isEmpty()) {
			final TextRun last = out.get(out.size() - 1);
			final String stripped = stripTrailing(last.text());
			if (stripped.isEmpty()) {
				out.remove(out.size() - 1);
			} else {
				out.set(out.size() - 1, new TextRun(stripped, last.style()));
				break;
			}
		}
		return out;
	}

	private static String stripLeading(String s) {
		int i = 0;
		// Character.isWhitespace excludes no-break spaces, so U+00A0 survives trimming.
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return s.substring(i);
	}

	private static String stripTrailing(String s) {
		int j = s.length();
		while (j > 0 && Character.isWhitespace(s.charAt(j - 1))) {
			j--;
		}
		return s.substring(0, j);
	}

	/** @return the left edge. */
	public float getX() {
		return x;
	}

	/** @return the top edge. */
	public float getY() {
		return y;
	}

	/** @return the width of the line box. */
	public float getWidth() {
		return width;
	}

	/** @return the height of the line box. */
	public float getHeight() {
		return height;
	}

	/** @return the largest font size on the line. */
	public float getFontSize() {
		return fontSize;
	}

	/**
	 * A contiguous run of text that shares a single {@link PdfTextStyle}.
	 */
	public record TextRun(String text, PdfTextStyle style) {
	}
}
