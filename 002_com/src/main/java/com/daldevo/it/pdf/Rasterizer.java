package com.daldevo.it.pdf;

import java.util.Arrays;

/**
 * Anti-aliased scanline rasterizer. Paths are added in device coordinates and kept in 1/256
 * pixel units; every edge is clipped to the box set with {@link #setClipBox} and broken into cells
 * that hold the signed coverage and area it leaves in one pixel. {@link ScanlineRenderer} then
 * sweeps the cells row by row and turns the accumulated area into 0..255 coverage under the
 * winding (0) or even-odd (1) fill rule.
 *
 * <p>Polygons close on their own: a move, a close command or the end of the input joins the last
 * point back to the first.
 */
public final class Rasterizer {

    private static final int SHIFT = 8;
    private static final int SCALE = 1 << SHIFT;
    private static final int MASK = SCALE - 1;

    private static final int NO_CELL = Integer.MIN_VALUE;

    private int fillRule;

    private boolean clipping;
    private int clipX1;
    private int clipY1;
    private int clipX2;
    private int clipY2;

    private int[] cellX = new int[256];
    private int[] cellY = new int[256];
    private int[] cellCover = new int[256];
    private int[] cellArea = new int[256];
    private int cellCount;

    private int currentX = NO_CELL;
    private int currentY = NO_CELL;
    private int currentCover;
    private int currentArea;

    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    private boolean started;
    private int startX;
    private int startY;
    private int lastX;
    private int lastY;

    private long[] sortedCells;
    private int[] rowStart;
    private int scanY;

    public Rasterizer() {
        reset();
    }

    /** Drops every added path; the clip box and fill rule stay. */
    public void reset() {
        cellCount = 0;
        currentX = NO_CELL;
        currentY = NO_CELL;
        currentCover = 0;
        currentArea = 0;
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        started = false;
        sortedCells = null;
    }

    /** 0 fills by non-zero winding, any other value by even-odd. */
    public void setFillRule(int rule) {
        fillRule = rule;
    }

    /** Sets the clip box in pixels; edges outside it are moved onto its sides. */
    public void setClipBox(int left, int top, int right, int bottom) {
        clipping = true;
        clipX1 = Math.min(left, right) << SHIFT;
        clipY1 = Math.min(top, bottom) << SHIFT;
        clipX2 = Math.max(left, right) << SHIFT;
        clipY2 = Math.max(top, bottom) << SHIFT;
    }

    /** Adds every polygon {@code source} yields after rewinding it to {@code pathId}. */
    public void addPath(PathCursor source, int pathId) {
        addStroke(source, null, pathId);
    }

    /** Adds the outline {@code stroke} yields, each point mapped through {@code matrix} when set. */
    public void addStroke(PathCursor stroke, Matrix matrix, int pathId) {
        float[] point = new float[2];
        stroke.rewind(pathId);
        int code;
        while (!TokenTypes.isZero(code = stroke.next(point))) {
            float x = point[0];
            float y = point[1];
            if (matrix != null && TokenTypes.isInRange1To14(code)) {
                PointF mapped = matrix.transformPoint(new PointF(x, y));
                x = mapped.getX();
                y = mapped.getY();
            }
            if (TokenTypes.isOne(code)) {
                moveTo(upscale(x), upscale(y));
            } else if (TokenTypes.isInRange1To14(code)) {
                lineTo(upscale(x), upscale(y));
            } else if (TokenTypes.hasLowNibble15(code) && TokenTypes.getHighBit(code) != 0) {
                closePolygon();
            }
        }
    }

    /** Leftmost pixel column with coverage. */
    public int getMinX() {
        finish();
        return cellCount == 0 ? 0 : minX;
    }

    /** Topmost pixel row with coverage. */
    public int getMinY() {
        finish();
        return cellCount == 0 ? 0 : minY;
    }

    /** Rightmost pixel column with coverage, inclusive; below getMinX when there is none. */
    public int getMaxX() {
        finish();
        return cellCount == 0 ? -1 : maxX;
    }

    /** Bottom pixel row with coverage, inclusive; below getMinY when there is none. */
    public int getMaxY() {
        finish();
        return cellCount == 0 ? -1 : maxY;
    }

    /**
     * Sorts the cells for sweeping from the top row. Returns false when nothing has coverage.
     */
    boolean rewind() {
        finish();
        if (cellCount == 0) {
            return false;
        }
        int rows = maxY - minY + 1;
        rowStart = new int[rows + 1];
        for (int i = 0; i < cellCount; i++) {
            rowStart[cellY[i] - minY + 1]++;
        }
        for (int r = 0; r < rows; r++) {
            rowStart[r + 1] += rowStart[r];
        }
        // Within a row cells are ordered by column; the cell index rides in the low 32 bits.
        int[] next = Arrays.copyOf(rowStart, rows);
        sortedCells = new long[cellCount];
        for (int i = 0; i < cellCount; i++) {
            sortedCells[next[cellY[i] - minY]++] = ((long) (cellX[i] - minX) << 32) | i;
        }
        for (int r = 0; r < rows; r++) {
            Arrays.sort(sortedCells, rowStart[r], rowStart[r + 1]);
        }
        scanY = minY;
        return true;
    }

    /**
     * Writes the next row that has coverage into {@code row} and tags it with its y. With
     * {@code aliased} each pixel is either fully covered or not at all. Returns false after the
     * last row.
     */
    boolean sweep(RunBuffer row, boolean aliased) {
        while (scanY <= maxY) {
            int r = scanY - minY;
            int end = rowStart[r + 1];
            row.clear();
            int cover = 0;
            int i = rowStart[r];
            while (i < end) {
                int cell = (int) sortedCells[i];
                int x = cellX[cell];
                int area = cellArea[cell];
                cover += cellCover[cell];
                // Cells of the same pixel are merged.
                while (++i < end && cellX[(int) sortedCells[i]] == x) {
                    cell = (int) sortedCells[i];
                    area += cellArea[cell];
                    cover += cellCover[cell];
                }
                if (area != 0) {
                    int alpha = coverage((cover << (SHIFT + 1)) - area, aliased);
                    if (alpha != 0) {
                        row.putByte(x, alpha);
                    }
                    x++;
                }
                // Between two cells the coverage of the accumulated edges holds for every pixel.
                if (i < end) {
                    int nextX = cellX[(int) sortedCells[i]];
                    if (nextX > x) {
                        int alpha = coverage(cover << (SHIFT + 1), aliased);
                        if (alpha != 0) {
                            row.fill(x, nextX - x, alpha);
                        }
                    }
                }
            }
            scanY++;
            if (row.getRunIndex() > 0) {
                row.setRow(scanY - 1);
                return true;
            }
        }
        return false;
    }

    private int coverage(int area, boolean aliased) {
        int cover = area >> (SHIFT * 2 + 1 - 8);
        if (cover < 0) {
            cover = -cover;
        }
        if (fillRule != 0) {
            cover &= 511;
            if (cover > 256) {
                cover = 512 - cover;
            }
        }
        if (cover > 255) {
            cover = 255;
        }
        if (aliased) {
            cover = cover > 127 ? 255 : 0;
        }
        return cover;
    }

    private static int upscale(float value) {
        return (int) Math.round(value * (double) SCALE);
    }

    /** Closes the open polygon and stores the cell being accumulated. */
    private void finish() {
        closePolygon();
        flushCell();
        currentX = NO_CELL;
        currentY = NO_CELL;
    }

    private void moveTo(int x, int y) {
        closePolygon();
        startX = x;
        startY = y;
        lastX = x;
        lastY = y;
        started = true;
    }

    private void lineTo(int x, int y) {
        if (!started) {
            moveTo(x, y);
            return;
        }
        clipLine(lastX, lastY, x, y);
        lastX = x;
        lastY = y;
    }

    private void closePolygon() {
        if (started && (lastX != startX || lastY != startY)) {
            clipLine(lastX, lastY, startX, startY);
            lastX = startX;
            lastY = startY;
        }
    }

    // Clip flags: 1 right of the box, 2 below it, 4 left of it, 8 above it.
    private int clipFlags(int x, int y) {
        return (x > clipX2 ? 1 : 0) | (y > clipY2 ? 2 : 0) | (x < clipX1 ? 4 : 0) | (y < clipY1 ? 8 : 0);
    }

    private int clipFlagsY(int y) {
        return (y > clipY2 ? 2 : 0) | (y < clipY1 ? 8 : 0);
    }

    private static int yAtX(int x1, int y1, int x2, int y2, int x) {
        return (int) Math.round(y1 + (double) (x - x1) * (y2 - y1) / (x2 - x1));
    }

    private static int xAtY(int x1, int y1, int x2, int y2, int y) {
        return (int) Math.round(x1 + (double) (y - y1) * (x2 - x1) / (y2 - y1));
    }

    /**
     * Clips an edge to the box. Parts left or right of the box run along its side instead, so the
     * area they enclose on rows inside the box is kept; parts above or below are dropped.
     */
    private void clipLine(int x1, int y1, int x2, int y2) {
        if (!clipping) {
            line(x1, y1, x2, y2);
            return;
        }
        int f1 = clipFlags(x1, y1);
        int f2 = clipFlags(x2, y2);
        if ((f1 & 10) == (f2 & 10) && (f1 & 10) != 0) {
            return;
        }
        switch (((f1 & 5) << 1) | (f2 & 5)) {
            case 0 -> clipLineY(x1, y1, x2, y2, f1, f2);
            case 1 -> {
                int y3 = yAtX(x1, y1, x2, y2, clipX2);
                int f3 = clipFlagsY(y3);
                clipLineY(x1, y1, clipX2, y3, f1, f3);
                clipLineY(clipX2, y3, clipX2, y2, f3, f2);
            }
            case 2 -> {
                int y3 = yAtX(x1, y1, x2, y2, clipX2);
                int f3 = clipFlagsY(y3);
                clipLineY(clipX2, y1, clipX2, y3, f1, f3);
                clipLineY(clipX2, y3, x2, y2, f3, f2);
            }
            case 3 -> clipLineY(clipX2, y1, clipX2, y2, f1, f2);
            case 4 -> {
                int y3 = yAtX(x1, y1, x2, y2, clipX1);
                int f3 = clipFlagsY(y3);
                clipLineY(x1, y1, clipX1, y3, f1, f3);
                clipLineY(clipX1, y3, clipX1, y2, f3, f2);
            }
            case 6 -> {
                int y3 = yAtX(x1, y1, x2, y2, clipX2);
                int y4 = yAtX(x1, y1, x2, y2, clipX1);
                int f3 = clipFlagsY(y3);
                int f4 = clipFlagsY(y4);
                clipLineY(clipX2, y1, clipX2, y3, f1, f3);
                clipLineY(clipX2, y3, clipX1, y4, f3, f4);
                clipLineY(clipX1, y4, clipX1, y2, f4, f2);
            }
            case 8 -> {
                int y3 = yAtX(x1, y1, x2, y2, clipX1);
                int f3 = clipFlagsY(y3);
                clipLineY(clipX1, y1, clipX1, y3, f1, f3);
                clipLineY(clipX1, y3, x2, y2, f3, f2);
            }
            case 9 -> {
                int y3 = yAtX(x1, y1, x2, y2, clipX1);
                int y4 = yAtX(x1, y1, x2, y2, clipX2);
                int f3 = clipFlagsY(y3);
                int f4 = clipFlagsY(y4);
                clipLineY(clipX1, y1, clipX1, y3, f1, f3);
                clipLineY(clipX1, y3, clipX2, y4, f3, f4);
                clipLineY(clipX2, y4, clipX2, y2, f4, f2);
            }
            case 12 -> clipLineY(clipX1, y1, clipX1, y2, f1, f2);
            default -> {
            }
        }
    }

    private void clipLineY(int x1, int y1, int x2, int y2, int f1, int f2) {
        f1 &= 10;
        f2 &= 10;
        if ((f1 | f2) == 0) {
            line(x1, y1, x2, y2);
            return;
        }
        if (f1 == f2) {
            return;
        }
        int tx1 = x1;
        int ty1 = y1;
        int tx2 = x2;
        int ty2 = y2;
        if ((f1 & 8) != 0) {
            tx1 = xAtY(x1, y1, x2, y2, clipY1);
            ty1 = clipY1;
        }
        if ((f1 & 2) != 0) {
            tx1 = xAtY(x1, y1, x2, y2, clipY2);
            ty1 = clipY2;
        }
        if ((f2 & 8) != 0) {
            tx2 = xAtY(x1, y1, x2, y2, clipY1);
            ty2 = clipY1;
        }
        if ((f2 & 2) != 0) {
            tx2 = xAtY(x1, y1, x2, y2, clipY2);
            ty2 = clipY2;
        }
        line(tx1, ty1, tx2, ty2);
    }

    /** Breaks one edge, in 1/256 pixel units, into cells row by row. */
    private void line(int x1, int y1, int x2, int y2) {
        int ey1 = y1 >> SHIFT;
        int ey2 = y2 >> SHIFT;
        int fy1 = y1 & MASK;
        int fy2 = y2 & MASK;
        setCell(x1 >> SHIFT, ey1);
        if (ey1 == ey2) {
            rowLine(ey1, x1, fy1, x2, fy2);
            return;
        }
        long dx = (long) x2 - x1;
        long dy = (long) y2 - y1;
        int step = 1;
        if (dx == 0) {
            // A vertical edge stays in one column; only the cover and the area change.
            int ex = x1 >> SHIFT;
            int twoFx = (x1 - (ex << SHIFT)) << 1;
            int first = SCALE;
            if (dy < 0) {
                first = 0;
                step = -1;
            }
            int delta = first - fy1;
            currentCover += delta;
            currentArea += twoFx * delta;
            ey1 += step;
            setCell(ex, ey1);
            delta = first + first - SCALE;
            int area = twoFx * delta;
            while (ey1 != ey2) {
                currentCover = delta;
                currentArea = area;
                ey1 += step;
                setCell(ex, ey1);
            }
            delta = fy2 - SCALE + first;
            currentCover += delta;
            currentArea += twoFx * delta;
            return;
        }
        long p = (SCALE - fy1) * dx;
        int first = SCALE;
        if (dy < 0) {
            p = fy1 * dx;
            first = 0;
            step = -1;
            dy = -dy;
        }
        long delta = p / dy;
        long mod = p % dy;
        if (mod < 0) {
            delta--;
            mod += dy;
        }
        int xFrom = (int) (x1 + delta);
        rowLine(ey1, x1, fy1, xFrom, first);
        ey1 += step;
        setCell(xFrom >> SHIFT, ey1);
        if (ey1 != ey2) {
            p = SCALE * dx;
            long lift = p / dy;
            long rem = p % dy;
            if (rem < 0) {
                lift--;
                rem += dy;
            }
            mod -= dy;
            while (ey1 != ey2) {
                delta = lift;
                mod += rem;
                if (mod >= 0) {
                    mod -= dy;
                    delta++;
                }
                int xTo = (int) (xFrom + delta);
                rowLine(ey1, xFrom, SCALE - first, xTo, first);
                xFrom = xTo;
                ey1 += step;
                setCell(xFrom >> SHIFT, ey1);
            }
        }
        rowLine(ey1, xFrom, SCALE - first, x2, fy2);
    }

    /** The part of an edge inside pixel row {@code ey}; y1 and y2 are the fractions in it. */
    private void rowLine(int ey, int x1, int y1, int x2, int y2) {
        int ex1 = x1 >> SHIFT;
        int ex2 = x2 >> SHIFT;
        int fx1 = x1 & MASK;
        int fx2 = x2 & MASK;
        if (y1 == y2) {
            setCell(ex2, ey);
            return;
        }
        if (ex1 == ex2) {
            int delta = y2 - y1;
            currentCover += delta;
            currentArea += (fx1 + fx2) * delta;
            return;
        }
        long p = (long) (SCALE - fx1) * (y2 - y1);
        int first = SCALE;
        int step = 1;
        long dx = (long) x2 - x1;
        if (dx < 0) {
            p = (long) fx1 * (y2 - y1);
            first = 0;
            step = -1;
            dx = -dx;
        }
        long delta = p / dx;
        long mod = p % dx;
        if (mod < 0) {
            delta--;
            mod += dx;
        }
        currentCover += (int) delta;
        currentArea += (int) ((fx1 + first) * delta);
        ex1 += step;
        setCell(ex1, ey);
        y1 += (int) delta;
        if (ex1 != ex2) {
            p = (long) SCALE * (y2 - y1 + delta);
            long lift = p / dx;
            long rem = p % dx;
            if (rem < 0) {
                lift--;
                rem += dx;
            }
            mod -= dx;
            while (ex1 != ex2) {
                delta = lift;
                mod += rem;
                if (mod >= 0) {
                    mod -= dx;
                    delta++;
                }
                currentCover += (int) delta;
                currentArea += (int) (SCALE * delta);
                y1 += (int) delta;
                ex1 += step;
                setCell(ex1, ey);
            }
        }
        int delta2 = y2 - y1;
        currentCover += delta2;
        currentArea += (fx2 + SCALE - first) * delta2;
    }

    private void setCell(int x, int y) {
        if (x != currentX || y != currentY) {
            flushCell();
            currentX = x;
            currentY = y;
            currentCover = 0;
            currentArea = 0;
        }
    }

    private void flushCell() {
        if (currentX == NO_CELL || (currentCover | currentArea) == 0) {
            return;
        }
        if (cellCount == cellX.length) {
            int size = cellCount * 2;
            cellX = Arrays.copyOf(cellX, size);
            cellY = Arrays.copyOf(cellY, size);
            cellCover = Arrays.copyOf(cellCover, size);
            cellArea = Arrays.copyOf(cellArea, size);
        }
        cellX[cellCount] = currentX;
        cellY[cellCount] = currentY;
        cellCover[cellCount] = currentCover;
        cellArea[cellCount] = currentArea;
        cellCount++;
        minX = Math.min(minX, currentX);
        minY = Math.min(minY, currentY);
        maxX = Math.max(maxX, currentX);
        maxY = Math.max(maxY, currentY);
        currentCover = 0;
        currentArea = 0;
    }
}
