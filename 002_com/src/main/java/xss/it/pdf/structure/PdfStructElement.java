package xss.it.pdf.structure;

import java.util.List;

/** Read-only view of a tagged-PDF structure element. */
public record PdfStructElement(String type, String title, String altText,
        String actualText, String language, String text, List<PdfStructElement> children) {
}
