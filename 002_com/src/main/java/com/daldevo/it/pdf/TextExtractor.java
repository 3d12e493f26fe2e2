/*
 * collect walks the layout's glyphs once and joins their code points into one buffer per MCID.
 * extractText then walks a structure element's children depth first, replacing each marked-content
 * slot with the buffered text for its MCID. Each element's text is joined to what came before by a
 * tab or newline chosen from its role.
 */
package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TextExtractor {
    private static final Set<String> BLOCK_ROLES = Set.of(
            "P", "H", "H1", "H2", "H3", "H4", "H5", "H6", "Div", "Sect", "Part", "Art", "BlockQuote",
            "Caption", "TOC", "TOCI", "Index", "L", "LI", "Lbl", "LBody", "Table", "TR", "TH",
            "TD", "THead", "TBody", "TFoot", "Figure", "Formula", "Form", "Document");
    private static final Set<String> CELL_ROLES = Set.of("TH", "TD");
    private final Map<Integer, StringBuilder> textByMcid = new HashMap<>();

    private TextExtractor() {
    }

    /**
     * A glyph with no run keeps the MCID of the last run seen. A negative MCID means unmarked
     * content, and a code point of 0 adds nothing.
     */
    public static TextExtractor collect(TextLayout layout) {
        TextExtractor extractor = new TextExtractor();
        int currentMcid = -1;
        for (int index = 0; index < layout.glyphCount(); index++) {
            TextLayout.Glyph glyph = layout.glyph(index);
            if (glyph.run() != null) {
                currentMcid = glyph.run().markedContent.getMcid();
            }
            if (currentMcid >= 0 && glyph.unicode() != 0) {
                extractor.textByMcid.computeIfAbsent(currentMcid, ignored -> new StringBuilder())
                        .appendCodePoint(glyph.unicode());
            }
        }
        return extractor;
    }

    public boolean isEmpty() {
        return textByMcid.isEmpty();
    }

    public String extractText(StructElement element) {
        StringBuilder extracted = new StringBuilder();
        appendChildText(element, extracted, new HashSet<StructElement>());
        return extracted.toString().strip();
    }

    private void appendChildText(StructElement element, StringBuilder extracted,
            Set<StructElement> visited) {
        // The visited set stops cycles, and an element reached twice contributes its text only
        // once.
        if (!visited.add(element)) {
            return;
        }
        String actualText = element.getActualText().toString();
        // A non-empty ActualText replaces the whole subtree's text, and the children are not
        // visited.
        if (!actualText.isEmpty()) {
            appendText(element, extracted, actualText);
            return;
        }
        StringBuilder childText = new StringBuilder();
        for (int index = 0; index < element.getChildCount(); index++) {
            StructElement child = element.getChild(index);
            if (child != null) {
                appendChildText(child, childText, visited);
            }
            else {
                // MCID text is appended raw, with no separator; only nested elements get
                // separators through appendText.
                int contentId = element.getContentId(index);
                StringBuilder contentText = contentId >= 0 ? textByMcid.get(contentId) : null;
                if (contentText != null) {
                    childText.append(contentText);
                }
            }
        }
        appendText(element, extracted, childText.toString());
    }

    private void appendText(StructElement element, StringBuilder extracted, String text) {
        if (text.isBlank()) {
            return;
        }
        // A separator goes only between pieces and never first. TH and TD give a tab, other block
        // roles give a newline, and any other role gives 0, so inline text runs together.
        if (extracted.length() > 0) {
            char separator = separatorFor(roleName(element));
            if (separator != 0) {
                extracted.append(separator);
            }
        }
        extracted.append(text.strip());
    }

    private static char separatorFor(String role) {
        if (CELL_ROLES.contains(role)) {
            return '\t';
        }
        return BLOCK_ROLES.contains(role) ? '\n' : 0;
    }

    private static String roleName(StructElement element) {
        PdfKey role = element.getRole();
        // ISO-8859-1 maps each byte of the name to exactly one char.
        return role == null ? "" : new String(role.toBytes(), StandardCharsets.ISO_8859_1);
    }
}
