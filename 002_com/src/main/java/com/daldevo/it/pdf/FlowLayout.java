/*
 * Breaks a flat list of items, each carrying a character code and font, into lines and positions
 * them, taking every width, metric, alignment and wrap setting from a LayoutHost. layout() picks
 * one of two paths: when the host reports cells, each item is centred in a fixed-width cell on the
 * first line; otherwise rebuild() clears the lines, measure() wraps items greedily at break
 * opportunities and records each line's index range, and alignLines() assigns x and y to lines and
 * items, handling alignment and bidirectional runs. Caret navigation steps through (block, line,
 * index) positions using those line ranges. Item edits leave the lines untouched, so their ranges
 * stay as last computed until layout runs again.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

public final class FlowLayout {
    /**
     * Lines in top-to-bottom order; their start..end ranges index into items in ascending order,
     * which the binary search in locateLine relies on.
     */
    private final List<Line> lines = new ArrayList<>();
    private final List<LayoutItem> items = new ArrayList<>();
    private final LayoutHost host;
    /**
     * Supplies the block number copied into positions made by addLine and resetPositions;
     * firstPosition and lastPosition return this object itself, not a copy, when there are no
     * lines.
     */
    private Position cursor = new Position();
    private FloatRect contentSize = new FloatRect();

    public FlowLayout(LayoutHost host) {
        this.host = host;
    }

    /**
     * Gives each line a cursor of (cursor.block, its index, -1). addLine never sets a line's
     * cursor, so this must run after lines are built before startPosition and endPosition, and
     * thus navigation, report the right line numbers.
     */
    public void resetPositions() {
        for (int i = 0; i < lines.size(); i++) {
            lines.get(i).cursor = new Position(cursor.block, i, -1);
        }
    }

    /**
     * Inserts a copy of item at pos.index clamped to 0..size, so index 10 with 3 items appends at
     * 3; the returned position is pos unchanged and no line range is adjusted.
     */
    public Position insertItem(Position pos, LayoutItem item) {
        int idx = MathUtils.clampInt(pos.index, 0, items.size());
        items.add(idx, new LayoutItem(item));
        return pos;
    }

    /**
     * Line copies the bounds, which lets measure reuse one LineBounds for every line; the returned
     * position sits on the new line with index -1, before its first item.
     */
    public Position addLine(LineBounds bounds) {
        lines.add(new Line(bounds));
        return new Position(cursor.block, lines.size() - 1, -1);
    }

    public FloatRect layout() {
        if (host.cellCount() > 0) {
            return layoutSingleLine();
        }
        return rebuild();
    }

    /**
     * Runs the wrapping pass without storing lines; widthLimit goes through as measure's height
     * argument, which feeds the host's size-dependent metric and advance calls.
     */
    public Dimension measureSize(float widthLimit) {
        FloatRect bounds = measure(false, widthLimit);
        return new Dimension(bounds.width(), bounds.height());
    }

    public Position firstPosition() {
        if (lines.isEmpty()) {
            return cursor;
        }
        return lines.get(0).startPosition();
    }

    public Position lastPosition() {
        if (lines.isEmpty()) {
            return cursor;
        }
        return lines.get(lines.size() - 1).endPosition();
    }

    /**
     * For a line covering items 5..9: index 5 gives (line, -1), index 7 gives 6, index 12 clamps
     * to 9, and index -1 moves to the previous line's end position, or returns pos on the first
     * line.
     */
    public Position previousPosition(Position pos) {
        if (pos.line < 0) {
            return firstPosition();
        }
        if (pos.line >= lines.size()) {
            return lastPosition();
        }
        Line line = lines.get(pos.line);
        if (pos.index == line.bounds.start) {
            return new Position(pos.block, pos.line, -1);
        }
        if (pos.index >= line.bounds.start) {
            return line.stepBack(pos);
        }
        if (!isValidIndex(lines, pos.line - 1)) {
            return pos;
        }
        Line prevLine = lines.get(pos.line - 1);
        return prevLine.endPosition();
    }

    /**
     * For a line covering items 5..9: index -1 gives 5, index 7 gives 8, and index 9 moves to the
     * next line's start (index -1), or returns pos on the last line.
     */
    public Position nextPosition(Position pos) {
        if (pos.line < 0) {
            return firstPosition();
        }
        if (pos.line >= lines.size()) {
            return lastPosition();
        }
        Line line = lines.get(pos.line);
        if (pos.index < line.bounds.end) {
            return line.stepForward(pos);
        }
        if (!isValidIndex(lines, pos.line + 1)) {
            return pos;
        }
        Line nextLine = lines.get(pos.line + 1);
        return nextLine.startPosition();
    }

    /**
     * Binary search for the line whose inclusive start..end range holds pos.index, writing the
     * result into pos.line; with no lines, or an index that falls outside every range, pos is left
     * unchanged.
     */
    public void locateLine(Position pos) {
        int start = 0;
        int end = lines.size() - 1;
        int mid = (start + end) / 2;
        while (start <= end) {
            Line change = lines.get(mid);
            if (pos.index < change.bounds.start) {
                end = mid - 1;
                mid = (start + end) / 2;
                continue;
            }
            if (pos.index > change.bounds.end) {
                start = mid + 1;
                mid = (start + end) / 2;
                continue;
            }
            pos.line = mid;
            break;
        }
    }

    public void setCursor(Position pos) {
        cursor = pos.copy();
    }

    /**
     * Only the cursor's block number changes; its line and index stay as they are.
     */
    public void setCursorIndex(int index) {
        cursor.block = index;
    }

    /**
     * Hands out the stored rectangle itself, whereas setContentSize keeps a copy of its argument.
     */
    public FloatRect getContentSize() {
        return contentSize;
    }

    public void setContentSize(FloatRect size) {
        contentSize = size.copy();
    }

    public Line getLine(int row) {
        return isValidIndex(lines, row) ? lines.get(row) : null;
    }

    public int itemCount() {
        return items.size();
    }

    public LayoutItem getItem(int index) {
        return isValidIndex(items, index) ? items.get(index) : null;
    }

    /**
     * Truncates the items from index onward; an index outside 0..size-1, including size itself,
     * leaves the list unchanged.
     */
    public void removeItemsFrom(int index) {
        if (!isValidIndex(items, index)) {
            return;
        }
        items.subList(index, items.size()).clear();
    }

    /**
     * Places every item in its own cell of width host.width()/cellCount on the existing first line
     * and rewrites that line's bounds; items past cellCount are skipped, and without a line
     * already present only an empty rect comes back.
     */
    private FloatRect layoutSingleLine() {
        if (lines.isEmpty()) {
            return new FloatRect();
        }
        float cellWidth = host.width() / (host.cellCount() <= 0 ? 1 : host.cellCount());
        float ascent = host.fontAscent(host.font(), host.fontSize());
        float descent = host.fontDescent(host.font(), host.fontSize());
        float maxWidth = 0f;
        // Baseline of the single line, fixed from the font ascent before item ascents are merged
        // in below.
        float maxHeight = host.lineSpacing() + ascent;
        int startX = 0;
        Line firstLine = lines.get(0);
        switch (host.alignment()) {
            case 0:
                firstLine.bounds.x = cellWidth * 0.5f;
                break;
            case 1: {
                // Centring uses integer division: 10 cells and 3 items leave 7 empty, so startX is
                // 3 and the first item sits in cell 3.
                int emptyCells = host.cellCount() - items.size();
                startX = emptyCells / 2;
                firstLine.bounds.x = startX * cellWidth - cellWidth * 0.5f;
                break;
            }
            case 2: {
                startX = host.cellCount() - items.size();
                firstLine.bounds.x = startX * cellWidth - cellWidth * 0.5f;
                break;
            }
            default:
                break;
        }
        for (int i = 0, total = items.size(); i < total; i++) {
            if (i >= host.cellCount()) {
                break;
            }
            float nextSpacing = 0f;
            // The following item's spacing is zeroed before it is measured, so its width enters
            // the gap formula without any spacing left from a previous layout.
            if (isValidIndex(items, i + 1)) {
                LayoutItem next = items.get(i + 1);
                next.spacing = 0f;
                nextSpacing = host.itemWidth(next);
            }
            LayoutItem item = items.get(i);
            item.spacing = 0f;
            float itemWidth = host.itemWidth(item);
            float itemAscent = host.itemAscent(item);
            float itemDescent = host.itemDescent(item);
            // centre each item in its own cell
            float offsetX = (float)(cellWidth * (i + startX + 0.5) - itemWidth * 0.5f);
            // With cellWidth 20, startX 3, i 0 and itemWidth 8, offsetX is 20*3.5 - 4 = 66.
            item.x = offsetX;
            item.y = maxHeight;
            if (i == 0) {
                firstLine.bounds.x = offsetX;
            }
            if (i != items.size() - 1) {
                // Gap from this item's right edge to the next item's left edge when both are
                // centred in adjacent cells: widths 8 and 10 with cellWidth 20 give 20 - 9 = 11; a
                // negative gap is clamped to 0.
                float extra = cellWidth - (itemWidth + nextSpacing) * 0.5f;
                item.spacing = extra > 0 ? extra : 0f;
            } else {
                item.spacing = 0f;
            }
            // Ends as the right edge of the last item placed, since items move left to right.
            maxWidth = offsetX + itemWidth;
            ascent = Math.max(ascent, itemAscent);
            descent = Math.min(descent, itemDescent);
        }
        firstLine.bounds.start = 0;
        firstLine.bounds.end = items.size() - 1;
        firstLine.bounds.y = maxHeight;
        firstLine.bounds.width = maxWidth - firstLine.bounds.x;
        firstLine.bounds.ascent = ascent;
        firstLine.bounds.descent = descent;
        // Descents are merged with min and subtracted, so they act as negative offsets below the
        // baseline and the height reaches the lowest descender.
        return new FloatRect(0, 0, maxWidth, maxHeight - descent);
    }

    private FloatRect rebuild() {
        // Lines must be cleared first because measure(true, ...) appends through addLine.
        lines.clear();
        return alignLines(measure(true, 0f));
    }

    /**
     * Greedy wrap over the items; when buildLines is true it appends each finished line via
     * addLine, and either way it returns the widest line and the summed line heights.
     */
    private FloatRect measure(boolean buildLines, float height) {
        LineBounds workingLine = new LineBounds();
        // With no items a single line of height lineSpacing + ascent - descent is reported; when
        // building, a placeholder line with start and end -1 is added so navigation has a line to
        // land on.
        if (items.isEmpty()) {
            float ascent;
            float descent;
            if (buildLines) {
                ascent = host.emptyAscent();
                descent = host.emptyDescent();
                workingLine.start = -1;
                workingLine.end = -1;
                workingLine.width = 0f;
                workingLine.ascent = ascent;
                workingLine.descent = descent;
                addLine(workingLine);
            } else {
                ascent = host.fontAscent(host.font(), height);
                descent = host.fontDescent(host.font(), height);
            }
            float singleHeight = host.lineSpacing() + ascent - descent;
            return new FloatRect(0, 0, 0, singleHeight);
        }
        float totalHeight = 0;
        float maxWidth = 0;
        float currentWidth = 0;
        float lastWidth = 0;
        float ascent = 0;
        float lastAscent = 0;
        float descent = 0;
        float lastDescent = 0;
        int lastIndex = 0;
        boolean breakPending = false;
        int splittableCount = 0;
        int count = 0;
        float spacing = 0;
        // Padding is subtracted once; a result of 0 turns wrapping off further down.
        float availableWidth = Math.max(host.width() - host.padding(), 0f);
        int size = items.size();
        int startIndex = 0;
        boolean splitBefore = false;
        int i = 0;
        while (i < size) {
            LayoutItem item = items.get(i);
            // For the first item the previous item is the item itself, so the boundary test
            // compares it with itself.
            LayoutItem last = i > 0 ? items.get(i - 1) : item;
            float prevAscent = ascent;
            float prevDescent = descent;
            float width;
            if (buildLines) {
                ascent = Math.max(ascent, host.itemAscent(item));
                descent = Math.min(descent, host.itemDescent(item));
                width = host.itemWidth(item);
            } else {
                ascent = Math.max(ascent, host.itemAscentAt(item, height));
                descent = Math.min(descent, host.itemDescentAt(item, height));
                width = host.advance(item.font, item.code, host.textScale(), height, item.spacing);
            }
            // find the places where a line may be broken
            if (!splitBefore) {
                // An opening bracket marks a break before itself and starts a run in which
                // following separators and brackets add no breaks; the first other item ends that
                // run without being tested as a boundary.
                if (CharClasses.isOpeningBracket(item.code)) {
                    splitBefore = true;
                    breakPending = true;
                } else if (CharClasses.isWordBoundary(last.code, item.code)) {
                    breakPending = true;
                }
            } else if (!CharClasses.isSeparator(item.code) && !CharClasses.isOpeningBracket(item.code)) {
                splitBefore = false;
            }
            if (breakPending) {
                breakPending = false;
                // A break before a line's first item is not counted, so wrapping never rewinds to
                // the line start and emits an empty line.
                if (count > 0) {
                    splittableCount++;
                }
                // Snapshot of the line as it would end just before item i: its width and the
                // metrics from before this item.
                lastIndex = i;
                lastWidth = currentWidth;
                lastAscent = prevAscent;
                lastDescent = prevDescent;
            }
            count++;
            // Nothing in this block advances i except the single-item case, so the overflowing
            // item is measured again as the first item of the new line.
            if (host.isWrapEnabled() && availableWidth > 0 && currentWidth + width > availableWidth) {
                // wrap at the last break opportunity, or after a single oversized item
                if (splittableCount > 0) {
                    // Example with widths 40, 40, 40, a break before item 2 and 100 available: at
                    // item 2 the total would be 120, so i rewinds to 2, the line keeps items 0..1
                    // at width 80, and item 2 starts the next line.
                    i = lastIndex;
                    currentWidth = lastWidth;
                    ascent = lastAscent;
                    descent = lastDescent;
                } else if (count > 1) {
                    ascent = prevAscent;
                    descent = prevDescent;
                }
                // A single item wider than the space is kept on a line of its own, advancing i so
                // the loop cannot stall on it.
                if (count == 1) {
                    currentWidth = width;
                    i++;
                }
                int lineEnd = i - 1;
                if (buildLines) {
                    workingLine.start = startIndex;
                    workingLine.end = lineEnd;
                    workingLine.width = currentWidth;
                    workingLine.ascent = ascent;
                    workingLine.descent = descent;
                    addLine(workingLine);
                }
                // Each line adds its ascent, the line spacing and its descent depth.
                totalHeight = totalHeight + (ascent + host.lineSpacing()) - descent;
                maxWidth = Math.max(currentWidth, maxWidth);
                startIndex = i;
                currentWidth = 0;
                ascent = 0;
                descent = 0;
                count = 0;
                splittableCount = 0;
                breakPending = false;
                continue;
            }
            currentWidth += width;
            i++;
        }
        // Emits whatever is left after the last wrap; startIndex equals size only when the final
        // wrap took every item.
        if (startIndex <= size - 1) {
            int lineEnd = size - 1;
            if (buildLines) {
                workingLine.start = startIndex;
                workingLine.end = lineEnd;
                workingLine.width = currentWidth;
                workingLine.ascent = ascent;
                workingLine.descent = descent;
                addLine(workingLine);
            }
            totalHeight = totalHeight + (ascent + host.lineSpacing()) - descent;
            maxWidth = Math.max(currentWidth, maxWidth);
        }
        return new FloatRect(0, 0, maxWidth, totalHeight);
    }

    /**
     * Sets each line's and item's x relative to the left edge of the whole block and y at the line
     * baseline, and returns the block's rectangle shifted by the block-level alignment offset.
     */
    private FloatRect alignLines(FloatRect targetRect) {
        float paddingLeft = host.padding();
        float width = Math.max(host.width() - paddingLeft, 0f);
        float originX = 0;
        switch (host.alignment()) {
            case 1:
                originX = (width - targetRect.width()) * 0.5f;
                break;
            case 2:
                originX = width - targetRect.width();
                break;
            default:
                originX = 0;
                break;
        }
        // originY holds the block's horizontal offset and is subtracted from every x below, so
        // lines and items end up relative to the block's left edge.
        float originY = originX;
        float top = 0;
        FloatRect bounds = new FloatRect(originY, top, originY + targetRect.width(), targetRect.height());
        float offsetY = 0;
        for (Line line : lines) {
            float extraSpace = 0;
            switch (host.alignment()) {
                case 1:
                    // Each line is aligned by its own width: with width 200, padding 10, block
                    // width 120 and line width 80 centred, originY is 40, line start 70, and
                    // bounds.x becomes 30.
                    extraSpace = (width - line.bounds.width) * 0.5f;
                    break;
                case 2:
                    extraSpace = width - line.bounds.width;
                    break;
                default:
                    extraSpace = 0;
                    break;
            }
            float startX = extraSpace;
            float originXAdjusted = startX + paddingLeft;
            // The baseline sits one line spacing plus the line's ascent below where the previous
            // line ended.
            float baselineY = offsetY + host.lineSpacing() + line.bounds.ascent;
            line.bounds.x = originXAdjusted - originY;
            line.bounds.y = baselineY - top;
            // A subList view, so the x, y and rightToLeft written below land on the stored items;
            // the placeholder range -1..-1 clamps to an empty list.
            List<LayoutItem> lineItems = itemsInRange(line.bounds.start, line.bounds.end + 1);
            WideStringBuilder bidiSource = new WideStringBuilder();
            for (LayoutItem item : lineItems) {
                bidiSource.append(item.code);
            }
            // Runs are computed over the codes of this line only; rtlBase records whether the
            // line's overall direction is right to left.
            BidiRuns runs = new BidiRuns(bidiSource.toText());
            boolean rtlBase = runs.direction() == BidiRunTracker.Direction.RIGHT;
            for (BidiRunTracker.Run run : runs) {
                int runStart = run.start();
                // Run bounds are clamped to the number of items so a run can never index past this
                // line's items.
                int runEnd = Math.min(runStart + run.length(), lineItems.size());
                if (runStart >= runEnd) {
                    continue;
                }
                // Right-to-left runs, and neutral runs on a right-to-left line, are laid out from
                // their last item to their first, so the last logical item lands leftmost.
                boolean reversed = run.direction() == BidiRunTracker.Direction.RIGHT || run.direction() == BidiRunTracker.Direction.NEUTRAL && rtlBase;
                if (reversed) {
                    for (int i = runEnd - 1; i >= runStart; i--) {
                        LayoutItem item = lineItems.get(i);
                        item.rightToLeft = true;
                        item.x = originXAdjusted - originY;
                        item.y = baselineY - top;
                        originXAdjusted += host.itemWidth(item);
                    }
                } else {
                    for (int i = runStart; i < runEnd; i++) {
                        LayoutItem item = lineItems.get(i);
                        item.rightToLeft = false;
                        item.x = originXAdjusted - originY;
                        item.y = baselineY - top;
                        originXAdjusted += host.itemWidth(item);
                    }
                }
            }
            // The next line begins at this line's baseline minus its (negative) descent.
            offsetY = baselineY - line.bounds.descent;
        }
        return bounds;
    }

    /**
     * The three helpers read a position index as the caret just after that item: removeBefore
     * drops items 0..index, removeAfter drops everything past index, and removeBetween keeps item
     * start and drops start+1..end.
     */
    private void removeBefore(int index) {
        removeRange(0, index + 1);
    }

    private void removeAfter(int index) {
        removeRange(index + 1, itemCount());
    }

    private void removeBetween(int start, int end) {
        removeRange(start + 1, end + 1);
    }

    /**
     * Both ends are clamped to the list size and an empty or inverted range is ignored.
     */
    private void removeRange(int start, int end) {
        int endIndex = MathUtils.clampInt(end, 0, items.size());
        int startIndex = MathUtils.clampInt(start, 0, endIndex);
        if (startIndex < endIndex) {
            items.subList(startIndex, endIndex).clear();
        }
    }

    private List<LayoutItem> itemsInRange(int start, int end) {
        int endIndex = MathUtils.clampInt(end, 0, items.size());
        int startIndex = MathUtils.clampInt(start, 0, endIndex);
        return items.subList(startIndex, endIndex);
    }

    /**
     * Picks the removal from where the selection sits relative to the first and last positions: an
     * inner range, a tail, a head, or everything. The lines are not rebuilt here.
     */
    public void deleteSelection(Selection selection) {
        Position first = firstPosition();
        Position last = lastPosition();
        if (selection.start.isAfter(first)) {
            if (selection.end.isBefore(last)) {
                removeBetween(selection.start.index, selection.end.index);
            } else {
                removeAfter(selection.start.index);
            }
        } else if (selection.end.isBefore(last)) {
            removeBefore(selection.end.index);
        } else {
            items.clear();
        }
    }

    private static boolean isValidIndex(List<?> list, int index) {
        return index >= 0 && index < list.size();
    }

    /**
     * One laid-out row: bounds holds its item range and geometry, and cursor carries the block and
     * line numbers that resetPositions assigns.
     */
    public static final class Line {
        public LineBounds bounds;
        public Position cursor = new Position();

        public Line(LineBounds bounds) {
            this.bounds = new LineBounds(bounds);
        }

        public Position startPosition() {
            return new Position(cursor.block, cursor.line, -1);
        }

        public Position endPosition() {
            return new Position(cursor.block, cursor.line, bounds.end);
        }

        /**
         * An index past the line's end snaps back to the end; any other index simply moves one
         * earlier.
         */
        public Position stepBack(Position pos) {
            if (pos.index > bounds.end) {
                return new Position(pos.block, pos.line, bounds.end);
            } else {
                return new Position(pos.block, pos.line, pos.index - 1);
            }
        }

        /**
         * An index before the line's start snaps to the start; any other index simply moves one
         * later.
         */
        public Position stepForward(Position pos) {
            if (pos.index < bounds.start) {
                return new Position(pos.block, pos.line, bounds.start);
            } else {
                return new Position(pos.block, pos.line, pos.index + 1);
            }
        }
    }
}
