package xss.it.pdf.annotations;

import xss.it.pdf.action.PdfAction;
import xss.it.pdf.action.PdfDestination;

/** A typed link annotation read from a page. */
public record PdfLink(float x, float y, float width, float height, int targetPageIndex, String uri,
		String filePath, PdfDestination destination, PdfAction action) {}
