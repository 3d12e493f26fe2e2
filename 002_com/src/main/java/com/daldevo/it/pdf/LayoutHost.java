package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Variable text: the text of a form field or an annotation laid out in a box, as its appearance
 * stream shows it. The text is split into blocks (paragraphs, one {@link FlowLayout} each) at line
 * breaks when the box is multi-line; each block is wrapped into lines and aligned. Sizes come from
 * the fonts of a {@link FontProvider}.
 *
 * <p>Use: set the box and the options, {@link #beginLayout()}, {@link #setText}, then
 * {@link #endLayout()}; read the laid-out characters with {@link #getRuns()}. Inside, y grows
 * downwards from the top of the box; {@link #getBounds()} and the cursor give page space.</p>
 */
public final class LayoutHost {

    /** The sizes auto size picks from, smallest first; multi-line text uses the first quarter. */
    private static final int[] FONT_SIZES = {4, 6, 8, 9, 10, 12, 14, 18, 20, 25, 30, 35, 40, 45, 50, 55, 60, 70,
            80, 90, 100, 110, 120, 130, 144};

    private final FontAdapter adapter;
    private final List<FlowLayout> blocks = new ArrayList<>();
    private FloatRect2 bounds = FloatRect2.EMPTY;
    private FloatRect content = new FloatRect();
    private boolean multiline;
    private boolean wordWrap;
    private boolean autoSize;
    private int alignment;
    private int verticalAlignment;
    private int maxLength;
    private int combLength;
    private char passwordChar;
    private float fontSize;
    private boolean initialized;

    public LayoutHost(FontAdapter adapter) {
        this.adapter = adapter;
    }

    public FontAdapter getAdapter() {
        return adapter;
    }

    /** The box, in page space. */
    public void setBounds(FloatRect2 bounds) {
        this.bounds = bounds;
    }

    /** 0 left, 1 centred, 2 right (the Q entry of a field). */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /** 0 top, 1 centred, 2 bottom: where the laid-out text sits in the height of the box. */
    public void setVerticalAlign(int verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public void setWordWrap(boolean wordWrap) {
        this.wordWrap = wordWrap;
    }

    /** Picks the largest font size at which the text fits the box. */
    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /** Measures every character as this one (password fields); 0 for none. */
    public void setPasswordChar(char passwordChar) {
        this.passwordChar = passwordChar;
    }

    /** Places the characters one per cell of that many equal cells (comb fields); 0 for none. */
    public void setCombLength(int combLength) {
        this.combLength = combLength;
    }

    /** Keeps at most that many characters; 0 for no limit. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /** Starts with one empty block, laid out, unless that was done already. */
    public void beginLayout() {
        if (initialized) {
            return;
        }
        if (blocks.isEmpty()) {
            blocks.add(new FlowLayout(this));
        }
        rearrange();
        initialized = true;
    }

    /**
     * Replaces the text. A CR, LF or CR LF starts a new block in multi-line text and is dropped
     * otherwise; a tab becomes a space. Characters past the maximum length or the comb length are
     * dropped, line breaks counting as characters.
     */
    public void setText(Chars text) {
        blocks.clear();
        FlowLayout block = new FlowLayout(this);
        blocks.add(block);
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if ((maxLength > 0 && count >= maxLength) || (combLength > 0 && count >= combLength)) {
                break;
            }
            char ch = text.charAt(i);
            if (ch == '\r' || ch == '\n') {
                if (multiline) {
                    char pair = ch == '\r' ? '\n' : '\r';
                    if (i + 1 < text.length() && text.charAt(i + 1) == pair) {
                        i++;
                    }
                    block = new FlowLayout(this);
                    blocks.add(block);
                }
            } else {
                if (ch == '\t') {
                    ch = ' ';
                }
                int font = passwordChar != 0 ? font() : adapter.fontIndexFor(ch);
                block.insertItem(new Position(blocks.size() - 1, -1, block.itemCount()), new LayoutItem(ch, font));
            }
            count++;
        }
    }

    /** Lays all blocks out again, after choosing the font size when auto size is on. */
    public void endLayout() {
        rearrange();
    }

    /** The box the laid-out text covers, in page space. */
    public FloatRect2 getBounds() {
        float top = bounds.getTop() - verticalOffset();
        return new FloatRect2(bounds.getLeft() + content.left, top - content.bottom,
                bounds.getLeft() + content.right, top - content.top);
    }

    /** A cursor over the laid-out characters, block by block. */
    public RunCursor getRuns() {
        return new RunCursor();
    }

    private void rearrange() {
        if (autoSize) {
            fontSize = autoFontSize();
        }
        float y = 0;
        FloatRect all = null;
        for (int i = 0; i < blocks.size(); i++) {
            FlowLayout block = blocks.get(i);
            block.setCursorIndex(i);
            // A comb places its items on the block's first line, which must exist.
            if (cellCount() > 0 && block.getLine(0) == null) {
                block.addLine(new LineBounds());
            }
            FloatRect rect = block.layout();
            rect = new FloatRect(rect.left, rect.top + y, rect.right, rect.bottom + y);
            block.setContentSize(rect);
            block.resetPositions();
            y += rect.height();
            all = all == null ? rect.copy() : new FloatRect(Math.min(all.left, rect.left), Math.min(all.top, rect.top),
                    Math.max(all.right, rect.right), Math.max(all.bottom, rect.bottom));
        }
        content = all != null ? all : new FloatRect();
    }

    /** The largest step size at which no block is wider, and all blocks together not higher, than the box. */
    private float autoFontSize() {
        int total = multiline ? FONT_SIZES.length / 4 : FONT_SIZES.length;
        if (width() <= 0) {
            return 0;
        }
        int left = 0;
        int right = total - 1;
        int mid = total / 2;
        while (left <= right) {
            if (isBigger(FONT_SIZES[mid])) {
                right = mid - 1;
            } else {
                left = mid + 1;
            }
            mid = (left + right) / 2;
        }
        return FONT_SIZES[mid];
    }

    private boolean isBigger(float size) {
        float width = 0;
        float height = 0;
        for (FlowLayout block : blocks) {
            Dimension d = block.measureSize(size);
            width = Math.max(width, d.width());
            height += d.height();
            if (width > width() || height > bounds.getHeight()) {
                return true;
            }
        }
        return false;
    }

    // ---- what a block asks while it lays itself out ----

    /** The comb length; 0 when the text is not placed in cells. */
    public int cellCount() {
        return combLength;
    }

    /** The width of the box. */
    public float width() {
        return bounds.getWidth();
    }

    public int alignment() {
        return alignment;
    }

    public boolean isWrapEnabled() {
        return wordWrap;
    }

    /** The indent of every line. */
    public float padding() {
        return 0;
    }

    /** The extra space between lines. */
    public float lineSpacing() {
        return 0;
    }

    /** The horizontal scale, in percent. */
    public int textScale() {
        return 100;
    }

    /** The index of the font that text without a font of its own uses. */
    public int font() {
        return 0;
    }

    public float fontSize() {
        return fontSize;
    }

    public float fontAscent(int font, float size) {
        return adapter.ascent(font) * size / 1000f;
    }

    public float fontDescent(int font, float size) {
        return adapter.descent(font) * size / 1000f;
    }

    public float emptyAscent() {
        return fontAscent(font(), fontSize);
    }

    public float emptyDescent() {
        return fontDescent(font(), fontSize);
    }

    /** The advance of a character: its width at the size, scaled, plus the space after it. */
    public float advance(int font, char code, int scale, float size, float spacing) {
        char shown = passwordChar != 0 ? passwordChar : code;
        return adapter.charWidth(font, shown) * size / 1000f * scale / 100f + spacing;
    }

    public float itemWidth(LayoutItem item) {
        return advance(item.font, item.code, textScale(), fontSize, item.spacing);
    }

    public float itemAscent(LayoutItem item) {
        return itemAscentAt(item, fontSize);
    }

    public float itemDescent(LayoutItem item) {
        return itemDescentAt(item, fontSize);
    }

    public float itemAscentAt(LayoutItem item, float size) {
        return fontAscent(item.font, size);
    }

    public float itemDescentAt(LayoutItem item, float size) {
        return fontDescent(item.font, size);
    }

    private PointF toPage(float x, float y) {
        return new PointF(bounds.getLeft() + x, bounds.getTop() - verticalOffset() - y);
    }

    /** How far below the top of the box the text starts. */
    private float verticalOffset() {
        float room = bounds.getHeight() - content.height();
        return verticalAlignment == 1 ? room / 2 : verticalAlignment == 2 ? room : 0;
    }

    /**
     * The fonts of the text by index, with the metrics layout needs. A character goes to font 0
     * when that can show it, else to font 1, else to none (-1).
     */
    public static final class FontAdapter {
        private final FontProvider fonts;

        public FontAdapter(FontProvider fonts) {
            this.fonts = fonts;
        }

        public FontProvider fontProvider() {
            return fonts;
        }

        int fontIndexFor(char ch) {
            for (int index = 0; index < 2; index++) {
                PdfFontBase font = fonts.getFont(index);
                if (font != null && font.getCharCode(ch) >= 0) {
                    return index;
                }
            }
            return -1;
        }

        /** The advance of a character in thousandths of the font size; 0 without a font or code. */
        int charWidth(int fontIndex, char ch) {
            PdfFontBase font = fonts.getFont(fontIndex);
            if (font == null) {
                return 0;
            }
            int code = font.getCharCode(ch);
            return code >= 0 ? font.getGlyphWidth(code) : 0;
        }

        int ascent(int fontIndex) {
            PdfFontBase font = fonts.getFont(fontIndex);
            return font != null ? font.getAscent() : 0;
        }

        int descent(int fontIndex) {
            PdfFontBase font = fonts.getFont(fontIndex);
            return font != null ? font.getDescent() : 0;
        }
    }

    /**
     * Walks the laid-out text: each block's start (item -1), then its items. {@link #hasNext()}
     * moves to the next place and {@link #current()} returns it.
     */
    public final class RunCursor {
        private final List<Position> places = new ArrayList<>();
        private int at;

        RunCursor() {
            for (int b = 0; b < blocks.size(); b++) {
                FlowLayout block = blocks.get(b);
                places.add(new Position(b, 0, -1));
                for (int i = 0; i < block.itemCount(); i++) {
                    Position place = new Position(b, 0, i);
                    block.locateLine(place);
                    places.add(place);
                }
            }
        }

        /** Moves to the place just before the item with that number, counting all blocks. */
        public void seek(int index) {
            int items = 0;
            for (int i = 0; i < places.size(); i++) {
                if (places.get(i).index >= 0 && items++ == index) {
                    at = i - 1;
                    return;
                }
            }
            at = places.size() - 1;
        }

        public boolean hasNext() {
            if (at + 1 >= places.size()) {
                return false;
            }
            at++;
            return true;
        }

        public Position current() {
            return places.get(Math.max(at, 0)).copy();
        }

        /** Fills in the character at the current place; false at a block start. */
        public boolean nextGlyph(GlyphInfo glyph) {
            Position place = current();
            if (place.index < 0) {
                return false;
            }
            FlowLayout block = blocks.get(place.block);
            LayoutItem item = block.getItem(place.index);
            FloatRect rect = block.getContentSize();
            glyph.position = toPage(item.x + rect.left, item.y + rect.top);
            glyph.fontIndex = item.font;
            glyph.fontSize = fontSize;
            glyph.code = item.code;
            glyph.wordSpace = combLength > 0;
            return true;
        }

        /** Fills in the line of the current place: its start point, width, ascent and descent. */
        public boolean nextState(LayoutState state) {
            Position place = current();
            FlowLayout block = blocks.get(place.block);
            FlowLayout.Line line = block.getLine(place.line);
            if (line == null) {
                return false;
            }
            FloatRect rect = block.getContentSize();
            state.start = new Position(place.block, place.line, line.bounds.start - 1);
            state.end = new Position(place.block, place.line, line.bounds.end);
            state.alignment = toPage(line.bounds.x + rect.left, line.bounds.y + rect.top);
            state.lineWidth = line.bounds.width;
            state.spacing = line.bounds.ascent;
            state.offset = line.bounds.descent;
            return true;
        }
    }
}
