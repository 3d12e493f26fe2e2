package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xss.it.pdf.render.PdfPage;
import xss.it.pdf.structure.PdfStructElement;

/**
 * Structural PDF-to-Markdown exporter.
 * <p>
 * The converter prefers Tagged PDF structure when available and falls back to
 * geometry-based layout analysis for plain PDFs. It recognizes headings, lists,
 * tables, code blocks, captions, quotes, and figure alt-text.
 */
public final class PdfToMarkdown {
    private static final PdfKey FONT_DESCRIPTOR = PdfKey.of("FontDescriptor");
    private static final PdfKey FONT_WEIGHT = PdfKey.of("FontWeight");
    private static final Pattern BULLET_PATTERN =
            Pattern.compile("^[\\u2022\\u25E6\\u25AA\\u25AB\\u2023\\u2043\\u25CF\\u25CB\\u25A0\\u25A1\\u2013\\u2014\\u00B7*\\-\\u2219]\\s+");
    private static final Pattern NUMBERED_PATTERN = Pattern.compile("^(\\d{1,3}|[a-zA-Z])[.)]\\s+");

    public static String toMarkdown(List<PdfPage> pages) {
        // A page contributes either all structure-tree content or all line-layout content.
        List<PageResult> pageResults = new ArrayList<>(pages.size());
        // Font-size histogram over all layout lines, used to find the body text size.
        Map<Float, Integer> fontCounts = new HashMap<>();
        for (PdfPage page : pages) {
            PageResult result = extractPage(page);
            pageResults.add(result);
            if (result.structElements == null) {
                for (TextLine line : result.lines) {
                    for (Map.Entry<Float, Integer> entry : line.sizeCounts.entrySet()) {
                        fontCounts.merge(entry.getKey(), entry.getValue(), Integer::sum);
                    }
                }
            }
        }

        // Short lines set noticeably larger than body text define the heading sizes, largest first.
        float bodySize = mostFrequentSize(fontCounts);
        TreeSet<Float> headingSizes = new TreeSet<>((left, right) -> Float.compare(right, left));
        for (PageResult result : pageResults) {
            if (result.structElements != null) {
                continue;
            }
            for (TextLine line : result.lines) {
                float size = line.dominantFontSize();
                if (bodySize > 0 && size >= bodySize * 1.15f && line.text().strip().length() <= 160) {
                    headingSizes.add(size);
                }
            }
        }

        List<Float> orderedHeadingSizes = new ArrayList<>(headingSizes);
        StringBuilder out = new StringBuilder();
        for (PageResult result : pageResults) {
            String pageMarkdown = result.structElements != null
                    ? renderStructure(result.structElements)
                    : renderLines(result.lines, bodySize, orderedHeadingSizes);
            if (pageMarkdown.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append('\n');
            }
            out.append(pageMarkdown);
        }

        // Collapse runs of blank lines.
        return out.toString().replaceAll("\\n{3,}", "\n\n");
    }

    private static float mostFrequentSize(Map<Float, Integer> counts) {
        float largest = 0;
        int largestCount = 0;
        for (Map.Entry<Float, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > largestCount || entry.getValue() == largestCount && entry.getKey() < largest) {
                largest = entry.getKey();
                largestCount = entry.getValue();
            }
        }
        return largest;
    }

    private static PageResult extractPage(PdfPage pdfPage) {
        // Prefer the structure tree when the page is tagged with any text.
        List<PdfStructElement> structElements = pdfPage.structure();
        if (hasContent(structElements)) {
            return new PageResult(List.of(), structElements);
        }

        // Otherwise split the laid-out glyphs into text lines made of styled runs.
        CorePage page = PageAccess.getPageGeometry(pdfPage);
        if (page == null) {
            return new PageResult(List.of(), null);
        }
        page.ensureParsed();
        TextLayout layout = new TextLayout(page.getObjects(), page);

        List<TextLine> lines = new ArrayList<>();
        TextLine current = new TextLine();
        Map<PdfFontBase, int[]> fontStyleCache = new HashMap<>();

        int linePosition = 0;
        int glyphCount = layout.glyphCount();
        while (linePosition < glyphCount) {
            TextLayout.Glyph glyph = layout.glyph(linePosition);
            int code = glyph.unicode();

            if (glyph.kind() == TextLayout.GlyphType.HYPHEN) {
                current.endsWithHyphen = true;
                linePosition++;
                continue;
            }

            if (glyph.kind() == TextLayout.GlyphType.GENERATED && (code == '\r' || code == '\n')) {
                // A generated CR directly followed by LF ends the line only once.
                if (code != '\n' && linePosition + 1 < glyphCount && layout.glyph(linePosition + 1).unicode() == '\n') {
                    linePosition++;
                    continue;
                }
                addLineIfNonEmpty(lines, current);
                current = new TextLine();
                linePosition++;
                continue;
            }

            if (code == '\r' || code == '\n') {
                addLineIfNonEmpty(lines, current);
                current = new TextLine();
                linePosition++;
                continue;
            }

            if (code == 0) {
                linePosition++;
                continue;
            }

            boolean bold = false;
            boolean italic = false;
            boolean monospace = false;
            if (glyph.run() != null && glyph.run().font != null) {
                int[] flags = fontStyleCache.computeIfAbsent(glyph.run().font, PdfToMarkdown::fontStyleFlags);
                bold = flags[0] != 0;
                italic = flags[1] != 0;
                monospace = flags[2] != 0;
            } else if (!current.runs.isEmpty()) {
                TextRun last = current.runs.get(current.runs.size() - 1);
                bold = last.bold;
                italic = last.italic;
                monospace = last.monospace;
            }

            current.addChar(code, bold, italic, monospace);
            if (glyph.kind() != TextLayout.GlyphType.GENERATED && !Character.isWhitespace(code)) {
                current.endsWithHyphen = false;
                float size = Math.round(layout.glyphFontSize(linePosition) * 2f) / 2f;
                current.sizeCounts.merge(size, 1, Integer::sum);
                current.charCount++;
                if (bold) {
                    current.boldCount++;
                }
                if (monospace) {
                    current.monospaceCount++;
                }
                FloatRect2 box = glyph.box();
                current.right = Math.max(current.right, box.getTop());
                current.left = Math.min(current.left, box.getBottom());
                current.bottom = Math.min(current.bottom, box.getLeft());
                current.top = Math.max(current.top, box.getRight());
            }
            linePosition++;
        }

        addLineIfNonEmpty(lines, current);
        // Page-number lines near the top/bottom edges are dropped so they do not
        // leak into the extracted Markdown as body text.
        removePageNumbers(lines, page.getBBox());
        return new PageResult(lines, null);
    }

    // Page-number artifacts match forms like "12", "Page 4", "4 of 9", "- 3 -",
    // or Roman numerals in either case.
    private static final Pattern PAGE_NUMBER_PATTERN = Pattern.compile(
            "^(?:page\\s*)?[-\\u2013\\u2014]?\\s*(?:\\d{1,4}|[ivxlcdm]{1,7})\\s*[-\\u2013\\u2014]?(?:\\s*(?:of|/)\\s*\\d{1,4})?$",
            Pattern.CASE_INSENSITIVE);

    private static void removePageNumbers(List<TextLine> lines, FloatRect2 pageBox) {
        float pageHeight = pageBox.getTop() - pageBox.getBottom();
        if (!(pageHeight > 0)) {
            return;
        }
        // A page-number line sits within the top or bottom 15% of the page.
        float margin = pageHeight * 0.15f;
        int last = lines.size() - 1;
        for (int i = last; i >= 0; i--) {
            // Only the first or last line of the page can be a page number.
            if (i != 0 && i != last) {
                continue;
            }
            TextLine line = lines.get(i);
            boolean nearEdge = line.right >= pageBox.getTop() - margin
                    || line.left <= pageBox.getBottom() + margin;
            if (nearEdge && PAGE_NUMBER_PATTERN.matcher(line.text().strip()).matches()) {
                lines.remove(i);
            }
        }
    }

    private static void addLineIfNonEmpty(List<TextLine> lines, TextLine line) {
        if (line.charCount > 0) {
            lines.add(line);
        }
    }

    private static boolean hasContent(List<PdfStructElement> elements) {
        for (PdfStructElement element : elements) {
            if (!element.text().isBlank() || hasContent(element.children())) {
                return true;
            }
        }
        return false;
    }

    private static int[] fontStyleFlags(PdfFontBase font) {
        // Bold, italic and monospace come from the font flags and the font name;
        // an explicit FontWeight in the descriptor overrides the bold guess.
        int fontFlags = font.getFlags();
        String fontName = new String(font.getBaseFontName().toBytes(), StandardCharsets.ISO_8859_1)
                .toLowerCase(Locale.ROOT);
        // Drop a subset prefix such as "abcdef+".
        int subsetSeparator = fontName.indexOf('+');
        if (subsetSeparator == 6) {
            fontName = fontName.substring(subsetSeparator + 1);
        }

        boolean bold = (fontFlags & (1 << 18)) != 0
                || fontName.contains("bold")
                || fontName.contains("black")
                || fontName.contains("heavy")
                || fontName.contains("semibold")
                || fontName.contains("demi");
        PdfDictionary fontDict = font.getFontDict();
        PdfDictionary descriptor = fontDict == null ? null : fontDict.getDictionary(FONT_DESCRIPTOR);
        if (descriptor != null && descriptor.hasKey(FONT_WEIGHT)) {
            bold = descriptor.getFloat(FONT_WEIGHT) >= 600;
        }

        boolean italic = (fontFlags & (1 << 6)) != 0
                || fontName.contains("italic")
                || fontName.contains("oblique");
        boolean monospace = (fontFlags & 1) != 0
                || fontName.contains("courier")
                || fontName.contains("mono")
                || fontName.contains("consol");
        return new int[]{bold ? 1 : 0, italic ? 1 : 0, monospace ? 1 : 0};
    }

    private static String renderLines(List<TextLine> lines, float bodySize, List<Float> headingSizes) {
        // Group layout lines into headings, list items, paragraphs and code blocks.
        StringBuilder out = new StringBuilder();
        int lineIndex = 0;
        while (lineIndex < lines.size()) {
            TextLine line = lines.get(lineIndex);
            String text = line.text().strip();
            int headingLevel = headingLevel(line, text, bodySize, headingSizes);
            if (headingLevel > 0) {
                appendBlock(out, "#".repeat(headingLevel) + " " + escapeMarkdown(normalizeSpaces(text), true));
                lineIndex++;
                continue;
            }

            Matcher bullet = BULLET_PATTERN.matcher(text);
            Matcher numbered = NUMBERED_PATTERN.matcher(text);
            boolean isBullet = bullet.find();
            boolean isNumbered = !isBullet && numbered.find();
            if (isBullet || isNumbered) {
                List<TextLine> item = new ArrayList<>();
                item.add(line);
                int next = lineIndex + 1;
                while (next < lines.size()
                        && isSameParagraph(lines.get(next - 1), lines.get(next))
                        && lines.get(next).bottom > line.bottom + 2
                        && !isListItem(lines.get(next))
                        && headingLevel(lines.get(next), lines.get(next).text().strip(), bodySize, headingSizes) == 0) {
                    item.add(lines.get(next));
                    next++;
                }
                String marker = isBullet ? "- " : numbered.group(1) + ". ";
                String itemText = stripLeadingLabel(joinLines(item), (isBullet ? bullet.group() : numbered.group()).strip());
                appendListLine(out, marker + itemText.strip());
                lineIndex = next;
                continue;
            }

            List<TextLine> paragraph = new ArrayList<>();
            paragraph.add(line);
            int next = lineIndex + 1;
            while (next < lines.size()
                    && isSameParagraph(lines.get(next - 1), lines.get(next))
                    && !isListItem(lines.get(next))
                    && headingLevel(lines.get(next), lines.get(next).text().strip(), bodySize, headingSizes) == 0) {
                paragraph.add(lines.get(next));
                next++;
            }
            if (isCodeBlock(paragraph)) {
                StringBuilder code = new StringBuilder();
                code.append("```\n");
                for (TextLine codeLine : paragraph) {
                    code.append(codeLine.text().stripTrailing()).append('\n');
                }
                code.append("```");
                appendBlock(out, code.toString());
            } else {
                appendBlock(out, joinLines(paragraph).strip());
            }
            lineIndex = next;
        }
        return out.toString();
    }

    private static int headingLevel(TextLine line, String text, float bodySize, List<Float> headingSizes) {
        // A line is a heading when its font is clearly larger than body text, or when it
        // is a short all-bold line without trailing punctuation, monospace or bullet.
        if (text.isEmpty() || text.length() > 160) {
            return 0;
        }
        float size = line.dominantFontSize();
        if (bodySize > 0 && size >= bodySize * 1.15f) {
            int index = headingSizes.indexOf(size);
            return Math.min(6, index < 0 ? headingSizes.size() : index + 1);
        }
        boolean boldHeading = line.boldCount == line.charCount && line.charCount > 0;
        char tail = text.charAt(text.length() - 1);
        if (boldHeading && text.length() <= 80 && ".,;:!?".indexOf(tail) < 0 && line.monospaceCount == 0 &&
            !BULLET_PATTERN.matcher(text).find()) {
            return Math.min(6, headingSizes.size() + 1);
        }
        return 0;
    }

    private static boolean isListItem(TextLine line) {
        String text = line.text().strip();
        return BULLET_PATTERN.matcher(text).find() || NUMBERED_PATTERN.matcher(text).find();
    }

    private static boolean isSameParagraph(TextLine previous, TextLine current) {
        float width = Math.max(previous.width(), current.width());
        if (width <= 0) {
            return false;
        }
        if (overlapsHorizontally(previous, current)) {
            return true;
        }
        if (previous.left - current.right > width * 0.8f || current.right > previous.right) {
            return false;
        }
        float previousSize = previous.dominantFontSize();
        float currentSize = current.dominantFontSize();
        return Math.abs(previousSize - currentSize) <= Math.max(previousSize, currentSize) * 0.10f;
    }

    private static boolean overlapsHorizontally(TextLine previous, TextLine current) {
        float overlap = Math.min(previous.right, current.right) - Math.max(previous.left, current.left);
        float denom = Math.min(previous.width(), current.width());
        if (!(denom <= 0) && !(overlap < denom * 0.30f)) {
            float gap = current.bottom - previous.top;
            return gap > -1 && gap < Math.max(previous.width(), current.width()) * 2;
        }
        return false;
    }

    private static boolean isCodeBlock(List<TextLine> paragraph) {
        for (TextLine line : paragraph) {
            if (line.monospaceCount != line.charCount) {
                return false;
            }
        }
        return true;
    }

    private static String joinLines(List<TextLine> lines) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            TextLine line = lines.get(i);
            for (TextRun run : line.runs) {
                out.append(renderRun(run));
            }
            if (i + 1 < lines.size()) {
                if (line.endsWithHyphen) {
                    trimTrailingWhitespace(out);
                } else if (!overlapsHorizontally(line, lines.get(i + 1)) || lines.get(i + 1).bottom - line.top >= 1) {
                    if (!out.isEmpty() && !Character.isWhitespace(out.charAt(out.length() - 1))) {
                        out.append(' ');
                    }
                }
            }
        }
        return normalizeSpaces(out.toString());
    }

    private static String renderRun(TextRun run) {
        String raw = run.text.toString();
        String payload = raw.strip();
        if (payload.isEmpty()) {
            return raw.isEmpty() ? "" : " ";
        }
        String prefix = raw.substring(0, raw.indexOf(payload));
        String suffix = raw.substring(raw.indexOf(payload) + payload.length());

        String rendered;
        if (run.monospace) {
            rendered = payload.contains("`") ? "`` " + payload + " ``" : "`" + payload + "`";
        } else {
            rendered = escapeMarkdown(payload, false);
            if (run.bold && run.italic) {
                rendered = "***" + rendered + "***";
            } else if (run.bold) {
                rendered = "**" + rendered + "**";
            } else if (run.italic) {
                rendered = "*" + rendered + "*";
            }
        }
        return prefix + rendered + suffix;
    }

    private static void trimTrailingWhitespace(StringBuilder out) {
        while (!out.isEmpty() && Character.isWhitespace(out.charAt(out.length() - 1))) {
            out.setLength(out.length() - 1);
        }
    }

    private static String stripLeadingLabel(String text, String label) {
        String stripped = text.stripLeading();
        for (String candidate : new String[]{label, escapeMarkdown(label, false), escapeMarkdown(label, true)}) {
            if (!candidate.isEmpty() && stripped.startsWith(candidate)) {
                return stripped.substring(candidate.length());
            }
        }
        return stripped;
    }

    private static String renderStructure(List<PdfStructElement> roots) {
        // Preserve the tagged PDF semantics first, and only use generic handling for
        // nodes of other types.
        StringBuilder out = new StringBuilder();
        for (PdfStructElement root : roots) {
            appendElement(out, root, 0);
        }
        return out.toString();
    }

    private static void appendElement(StringBuilder out, PdfStructElement element, int listDepth) {
        String type = element.type();
        String text = normalizeSpaces(element.actualText().isEmpty() ? element.text() : element.actualText()).strip();
        switch (type) {
            case "H", "H1", "H2", "H3", "H4", "H5", "H6" -> {
                if (!text.isEmpty()) {
                    int level = type.length() == 2 ? type.charAt(1) - '0' : 1;
                    appendBlock(out, "#".repeat(level) + " " + escapeMarkdown(text, true));
                }
            }
            case "P", "Caption", "Note", "Quote", "Lbl", "Span", "Link", "Reference", "BibEntry" -> {
                if (!text.isEmpty()) {
                    appendBlock(out, escapeMarkdown(text, true));
                }
            }
            case "BlockQuote" -> {
                if (!text.isEmpty()) {
                    appendBlock(out, "> " + escapeMarkdown(text, false));
                }
            }
            case "Code" -> {
                if (!text.isEmpty()) {
                    appendBlock(out, "```\n" + element.text().strip() + "\n```");
                }
            }
            case "Figure", "Formula", "Form" -> {
                String alt = element.altText().strip();
                if (!alt.isEmpty()) {
                    appendBlock(out, "*" + escapeMarkdown(alt, false) + "*");
                } else if (!text.isEmpty()) {
                    appendBlock(out, escapeMarkdown(text, true));
                }
            }
            case "L" -> {
                for (PdfStructElement child : element.children()) {
                    if (child.type().equals("LI")) {
                        appendListItem(out, child, listDepth);
                    } else {
                        appendElement(out, child, listDepth + 1);
                    }
                }
                out.append('\n');
            }
            case "LI" -> appendListItem(out, element, listDepth);
            case "Table" -> appendTable(out, element);
            case "TOC" -> {
                for (PdfStructElement child : element.children()) {
                    String itemText = normalizeSpaces(child.text()).strip();
                    if (!itemText.isEmpty()) {
                        appendListLine(out, "- " + escapeMarkdown(itemText, false));
                    }
                }
                out.append('\n');
            }
            default -> {
                if (element.children().isEmpty()) {
                    if (!text.isEmpty()) {
                        appendBlock(out, escapeMarkdown(text, true));
                    }
                } else {
                    for (PdfStructElement child : element.children()) {
                        appendElement(out, child, listDepth);
                    }
                }
            }
        }
    }

    private static void appendListItem(StringBuilder out, PdfStructElement element, int listDepth) {
        String label = "";
        StringBuilder body = new StringBuilder();
        List<PdfStructElement> nested = new ArrayList<>();
        for (PdfStructElement child : element.children()) {
            switch (child.type()) {
                case "Lbl" -> label = normalizeSpaces(child.text()).strip();
                case "LBody" -> {
                    for (PdfStructElement grandChild : child.children()) {
                        if (grandChild.type().equals("L")) {
                            nested.add(grandChild);
                        }
                    }
                    body.append(normalizeSpaces(child.text()).strip());
                }
                case "L" -> nested.add(child);
                default -> body.append(normalizeSpaces(child.text()).strip());
            }
        }
        String itemText = body.length() > 0 ? body.toString() : normalizeSpaces(element.text()).strip();
        if (!label.isEmpty() && itemText.startsWith(label)) {
            itemText = itemText.substring(label.length()).strip();
        }
        for (PdfStructElement nestedList : nested) {
            String nestedText = normalizeSpaces(nestedList.text()).strip();
            if (!nestedText.isEmpty() && itemText.endsWith(nestedText)) {
                itemText = itemText.substring(0, itemText.length() - nestedText.length()).strip();
            }
        }
        Matcher numbered = Pattern.compile("^(\\d{1,3}|[a-zA-Z])[.)]?$").matcher(label);
        String marker = numbered.matches() ? numbered.group(1) + ". " : "- ";
        out.append("  ".repeat(listDepth)).append(marker).append(escapeMarkdown(itemText, false)).append('\n');
        for (PdfStructElement nestedList : nested) {
            for (PdfStructElement nestedItem : nestedList.children()) {
                appendListItem(out, nestedItem, listDepth + 1);
            }
        }
    }

    private static void appendTable(StringBuilder out, PdfStructElement table) {
        List<List<String>> rows = new ArrayList<>();
        collectTableRows(table, rows);
        if (rows.isEmpty()) {
            return;
        }

        int columns = 0;
        for (List<String> row : rows) {
            columns = Math.max(columns, row.size());
        }
        StringBuilder block = new StringBuilder();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            List<String> row = rows.get(rowIndex);
            block.append('|');
            for (int column = 0; column < columns; column++) {
                String cell = column < row.size() ? row.get(column) : "";
                block.append(' ').append(escapeMarkdown(cell, false).replace("|", "\\|")).append(" |");
            }
            block.append('\n');
            if (rowIndex == 0) {
                block.append('|');
                for (int column = 0; column < columns; column++) {
                    block.append(" --- |");
                }
                block.append('\n');
            }
        }
        block.setLength(block.length() - 1);
        appendBlock(out, block.toString());
    }

    private static void collectTableRows(PdfStructElement element, List<List<String>> rows) {
        for (PdfStructElement child : element.children()) {
            if (child.type().equals("TR")) {
                List<String> row = new ArrayList<>();
                for (PdfStructElement cell : child.children()) {
                    if (cell.type().equals("TD") || cell.type().equals("TH")) {
                        row.add(normalizeSpaces(cell.text()).strip());
                    }
                }
                rows.add(row);
            } else {
                collectTableRows(child, rows);
            }
        }
    }

    private static void appendBlock(StringBuilder out, String block) {
        if (block.isBlank()) {
            return;
        }
        if (!out.isEmpty() && !out.toString().endsWith("\n\n")) {
            out.append(out.charAt(out.length() - 1) == '\n' ? "\n" : "\n\n");
        }
        out.append(block).append('\n');
    }

    private static void appendListLine(StringBuilder out, String item) {
        if (!out.isEmpty()) {
            String suffix = out.toString();
            boolean canContinueList = suffix.lines()
                    .reduce((previous, current) -> current)
                    .map(last -> BULLET_PATTERN.matcher(last).find() || NUMBERED_PATTERN.matcher(last).find())
                    .orElse(false);
            if (!canContinueList && !suffix.endsWith("\n\n")) {
                out.append('\n');
            }
        }
        out.append(item).append('\n');
    }

    private static String normalizeSpaces(String text) {
        return text.replace('\u00a0', ' ').replaceAll("[\\s\\u0000]+", " ");
    }

    static String escapeMarkdown(String input, boolean blockStart) {
        StringBuilder out = new StringBuilder(input.length() + 8);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if ("\\`*_[]<>".indexOf(c) >= 0) {
                out.append('\\');
            }
            out.append(c);
        }
        String value = out.toString();
        if (blockStart) {
            if (value.startsWith("#") || value.startsWith(">") || value.startsWith("+") || value.startsWith("- ") || value.equals("-")) {
                value = "\\" + value;
            }
            Matcher numbered = Pattern.compile("^(\\d+)([.)])(\\s)").matcher(value);
            if (numbered.find()) {
                value = numbered.group(1) + "\\" + numbered.group(2) + value.substring(numbered.group(1).length() + 1);
            }
        }
        return value;
    }

    static final class PageResult {
        final List<TextLine> lines;
        final List<PdfStructElement> structElements;

        PageResult(List<TextLine> lines, List<PdfStructElement> structElements) {
            this.lines = lines;
            this.structElements = structElements;
        }
    }

    static final class TextRun {
        final StringBuilder text = new StringBuilder();
        final boolean bold;
        final boolean italic;
        final boolean monospace;

        TextRun(boolean bold, boolean italic, boolean monospace) {
            this.bold = bold;
            this.italic = italic;
            this.monospace = monospace;
        }
    }

    static final class TextLine {
        final List<TextRun> runs = new ArrayList<>();
        final Map<Float, Integer> sizeCounts = new HashMap<>();
        float right = -Float.MAX_VALUE;
        float left = Float.MAX_VALUE;
        float bottom = Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        int charCount;
        int boldCount;
        int monospaceCount;
        boolean endsWithHyphen;

        void addChar(int codePoint, boolean bold, boolean italic, boolean monospace) {
            TextRun run = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            if (run == null || run.bold != bold || run.italic != italic || run.monospace != monospace) {
                run = new TextRun(bold, italic, monospace);
                runs.add(run);
            }
            run.text.appendCodePoint(codePoint);
        }

        String text() {
            StringBuilder out = new StringBuilder();
            for (TextRun run : runs) {
                out.append(run.text);
            }
            return out.toString();
        }

        float dominantFontSize() {
            float best = 0;
            int bestCount = -1;
            for (Map.Entry<Float, Integer> entry : sizeCounts.entrySet()) {
                if (entry.getValue() > bestCount || entry.getValue() == bestCount && entry.getKey() > best) {
                    best = entry.getKey();
                    bestCount = entry.getValue();
                }
            }
            return best;
        }

        float width() {
            return right > left ? right - left : 0;
        }
    }
}
