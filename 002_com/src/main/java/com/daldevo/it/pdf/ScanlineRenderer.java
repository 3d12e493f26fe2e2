package com.daldevo.it.pdf;

/** Sweeps the coverage of a {@link Rasterizer} row by row into a {@link ScanlineSink}. */
public final class ScanlineRenderer {

    private ScanlineRenderer() {
    }

    /**
     * Hands every row with coverage to {@code sink}, using {@code buffer} for the runs. With
     * {@code aliased} each pixel is either fully covered or not at all.
     */
    public static void render(Rasterizer rasterizer, RunBuffer buffer, ScanlineSink sink, boolean aliased) {
        if (!rasterizer.rewind()) {
            return;
        }
        buffer.reset(rasterizer.getMinX(), rasterizer.getMaxX());
        while (rasterizer.sweep(buffer, aliased)) {
            sink.onRowStart(buffer.getRow());
            sink.compose(buffer);
        }
    }
}
