/*
 * Pairs one PdfTextChar with its PdfTextStyle as an immutable record.
 */
package xss.it.pdf.text;

public record PdfStyledChar(PdfTextChar ch, PdfTextStyle style) {}
