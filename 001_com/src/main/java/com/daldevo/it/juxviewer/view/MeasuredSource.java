/*
 * Presents another PageSource with a page count and page sizes taken from its own arrays, while
 * rendering, text, links, outline, labels and permissions go straight to the wrapped source. The
 * page index is passed through unchanged, so page i here is page i of the wrapped source.
 */
package com.daldevo.it.juxviewer.view;

import java.util.List;

/**
 * Wraps a {@link PageSource} to override the reported page count and page dimensions;
 * everything else, rendering included, is delegated unchanged.
 */
public final class MeasuredSource implements PageSource {
    private final PageSource source;
    private final double[] widths;
    private final double[] heights;

    MeasuredSource(PageSource source, double[] widths, double[] heights) {
        this.source = source;
        // The arrays are cloned, so later edits to the caller's arrays do not change the reported
        // sizes.
        this.widths = widths.clone();
        this.heights = heights.clone();
    }

    @Override
    public int pageCount() {
        // The count follows widths alone, so heights must have an entry for every page the count
        // reports.
        return widths.length;
    }

    @Override
    public double pageWidth(int page) {
        return widths[page];
    }

    @Override
    public double pageHeight(int page) {
        return heights[page];
    }

    @Override
    public PageBitmap render(int page, int pixelWidth, int pixelHeight) {
        // Renders at the caller's pixel size, whatever size the wrapped source would report for
        // that page.
        return source.render(page, pixelWidth, pixelHeight);
    }

    @Override
    public PageBitmap renderRegion(int page, double x, double y, double w, double h, int pixelWidth, int pixelHeight) {
        return source.renderRegion(page, x, y, w, h, pixelWidth, pixelHeight);
    }

    @Override
    public List<TextChar> chars(int page) {
        return source.chars(page);
    }

    @Override
    public List<LinkArea> links(int page) {
        return source.links(page);
    }

    @Override
    public List<OutlineItem> outline() {
        return source.outline();
    }

    @Override
    public String pageLabel(int page) {
        return source.pageLabel(page);
    }

    @Override
    public boolean allowsCopy() {
        return source.allowsCopy();
    }

    @Override
    public boolean allowsPrint() {
        return source.allowsPrint();
    }

    @Override
    public boolean printHighQuality() {
        return source.printHighQuality();
    }

    @Override
    public void close() {
        // Leaves the wrapped source open.
    }
}
