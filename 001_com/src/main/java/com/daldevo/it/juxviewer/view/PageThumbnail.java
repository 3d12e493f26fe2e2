/*
 * Renders a page thumbnail off the calling thread. A fit factor is worked out from the page's
 * natural size against a bounding box, then raised by the output scale, and the page is rasterised
 * at that pixel size on the given executor. Every entry point goes through one supplyAsync
 * boundary, and the stillWanted check runs on the worker before any page query. A submission the
 * executor refuses becomes a failed future instead of a thrown exception, and failed() lets
 * callers separate real page errors from rejection or cancellation.
 */
package com.daldevo.it.juxviewer.view;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import javafx.scene.image.Image;

/**
 * Renders one page as a small scaled-to-fit image.
 *
 * <p>The page is fitted inside {@code maxWidth} by {@code maxHeight} points, multiplied
 * by {@code outputScale} so the image stays crisp where it is actually painted (e.g. on
 * a HiDPI screen), and rendered on the given executor. A landscape page is therefore
 * naturally wider than a portrait one of the same height, and neither is ever distorted.
 */
public final class PageThumbnail {

    private PageThumbnail() {}

    /**
     * Renders page {@code page} scaled to fit {@code maxWidth} by {@code maxHeight}
     * points and returns it as a drawable JavaFX image.
     *
     * @param source  the document to render from
     * @param page    zero-based page index
     * @param maxWidth largest acceptable output width, in points
     * @param maxHeight largest acceptable output height, in points
     * @param outputScale pixels per point, so the image stays sharp on HiDPI
     * @param workers where the (blocking) render runs
     * @return the rendered image, or a failed future if the page can't be rendered
     */
    public static CompletableFuture<Image> render(PageSource source, int page,
                                                  double maxWidth, double maxHeight,
                                                  double outputScale, Executor workers) {
        // An always-true supplier means this overload never skips the render, so it completes with
        // an image or fails.
        return render(source, page, maxWidth, maxHeight, outputScale, workers, () -> true);
    }

    /**
     * As {@link #render(PageSource, int, double, double, double, Executor)}, but also
     * skips the (potentially heavy) render when {@code stillWanted} reports the result
     * would be thrown away, so a cancelled request never burns a worker. A skipped
     * render completes with a {@code null} image rather than failing.
     */
    public static CompletableFuture<Image> render(PageSource source, int page,
                                                  double maxWidth, double maxHeight,
                                                  double outputScale, Executor workers,
                                                  BooleanSupplier stillWanted) {
        // supplyAsync hands the task to the executor straight away, so a refusing executor throws
        // here on the caller's thread rather than inside the future.
        try {
            return supplyRender(source, page, maxWidth, maxHeight, outputScale, workers,
                    stillWanted);
        } catch (RejectedExecutionException rejected) {
            // A rejected submission (e.g. the executor shut down) is reported as a failed
            // future; failed(...) tells it apart from a genuine render failure.
            return CompletableFuture.failedFuture(rejected);
        }
    }

    /** Whether a render failure represents a genuine page failure rather than shutdown. */
    public static boolean failed(Throwable error) {
        // Futures chained after supplyAsync report errors wrapped in CompletionException, so one
        // level is unwrapped before the cause is classified.
        Throwable cause = error instanceof CompletionException
                && error.getCause() != null ? error.getCause() : error;
        // A null error counts as no failure, so callers may pass the second argument of a
        // whenComplete callback unchecked.
        return cause != null
                && !(cause instanceof RejectedExecutionException)
                && !(cause instanceof CancellationException);
    }

    /**
     * Creates the single asynchronous boundary used by {@link #render}. Rejection is
     * therefore recognised for every supplier at once rather than patched around one
     * call site.
     */
    private static CompletableFuture<Image> supplyRender(PageSource source, int page,
                                                         double maxWidth, double maxHeight,
                                                         double outputScale,
                                                         Executor workers,
                                                         BooleanSupplier stillWanted) {
        return CompletableFuture.supplyAsync(() -> {
            // The check runs when a worker picks the task up, so a request dropped while still
            // queued costs no page query or render.
            if (!stillWanted.getAsBoolean()) return null;
            double pw = source.pageWidth(page), ph = source.pageHeight(page);
            // Each size is floored at 1 to avoid dividing by zero on a degenerate page. Example: a
            // 612 by 792 page in a 120 by 160 box gives min(0.196, 0.202) = 0.196.
            double fit = Math.min(maxWidth / Math.max(pw, 1), maxHeight / Math.max(ph, 1));
            // A scale below 1 is treated as 1, so the bitmap is never smaller than the fitted
            // point size. Continuing the example at scale 2, scale is 0.392.
            double scale = fit * Math.max(outputScale, 1);
            // Each axis is rounded and kept at least 1 pixel, so render is never asked for an
            // empty bitmap. The example gives 240 by 311 pixels.
            int w = Math.max(1, (int) Math.round(pw * scale));
            int h = Math.max(1, (int) Math.round(ph * scale));
            return Bitmaps.toImage(source.render(page, w, h));
        }, workers);
    }
}
