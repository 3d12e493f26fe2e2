/*
 * Drives printing through the JavaFX PrinterJob. Both print entry points configure the job on the
 * calling thread, move the blocking page rendering to a daemon thread, and always report the
 * outcome to done on the FX thread through Platform.runLater. The plain path turns the chosen
 * pages into dialog ranges, shows the system dialog over an invisible anchor stage, reads the
 * confirmed ranges back, and run() fits each page to the paper. The layout path applies copies,
 * collation, duplex, resolution and colour, has PrintLayout compose the sheets, and runSheets
 * prints one node per sheet. Both paths limit the render dpi through allowedDpi, cap the raster
 * pixel count, and cancel the job on any failure.
 */
package com.daldevo.it.juxviewer.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.print.Collation;
import javafx.print.JobSettings;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintColor;
import javafx.print.PrintResolution;
import javafx.print.PrintSides;
import javafx.print.Printer;
import javafx.print.PrinterAttributes;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Printing of a {@link PageSource}. The plain system dialog path prints one page
 * per sheet at its own orientation, fit to the paper; the layout-settings path
 * ({@link #print(PageSource, PrintLayout.Settings, String, Consumer)}) prints the
 * sheets composed by {@link PrintLayout}. Pages are rasterised via
 * {@link PageSource#render}, with the pixel count per page capped.
 */
final class PdfPrinting {

    /** Highest dpi taken from the printer's reported resolution. */
    private static final int MAX_DPI = 300;
    /** Per-page raster cap (~48 MB BGRA) — bounds worst case for a page far larger than the paper. */
    private static final long MAX_PIXELS = 12_000_000L;
    /** Larger raster cap for the layout-settings path. */
    private static final long MAX_SHEET_PIXELS = 24_000_000L;

    /** Reduced printing quality — used when the source does not allow
     *  high-quality printing ({@link PageSource#printHighQuality()}). */
    static final int LOW_QUALITY_DPI = 150;

    /** Expected size of the system print dialog, used to centre it on the owner. */
    private static final double SYSTEM_DIALOG_W = 560;

    private static final double SYSTEM_DIALOG_H = 480;

    private PdfPrinting() {}

    // An invisible, owned, window-modal Stage serves as the print dialog's owner,
    // positioned so the dialog lands centred over the owner window.
    private static Stage anchor(Window owner) {
        // Returns null when there is no visible owner to centre on. The caller then passes the
        // owner itself, possibly null, to the dialog.
        if (owner == null || !owner.isShowing()) return null;
        Stage s = new Stage(StageStyle.UTILITY);
        s.initOwner(owner);
        s.initModality(Modality.WINDOW_MODAL);
        // Full transparency and a 1 by 1 size keep the anchor invisible. It exists only to own and
        // place the dialog.
        s.setOpacity(0); s.setWidth(1); s.setHeight(1);
        // Centre the dialog's expected size on the owner window.
        s.setX(owner.getX() + Math.max(0, (owner.getWidth() - SYSTEM_DIALOG_W) / 2));
        s.setY(owner.getY() + Math.max(0, (owner.getHeight() - SYSTEM_DIALOG_H) / 2));
        // The anchor has to be showing before it can act as the dialog's owner.
        s.show();
        return s;
    }

    /**
     * Opens the plain system dialog, preselecting the chosen pages, and prints the
     * pages the user confirms. {@code done} receives whether the job completed.
     */
    static void print(
            PageSource src, int n, Window owner, String jobName,
            List<Integer> chosen, Consumer<Boolean> done) {
        // createPrinterJob yields null when no printer is available, which is reported as an
        // unsuccessful job.
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job == null) {
            done.accept(false);
            return;
        }
        JobSettings settings = job.getJobSettings();
        if (jobName != null && !jobName.isBlank()) settings.setJobName(jobName);
        // The chosen 0-based pages become 1-based runs. Example: [0, 1, 2, 5] with n = 10 gives
        // ranges 1-3 and 6-6.
        PageRange[] offered = ranges(chosen, n);
        // When no chosen page is valid, the dialog offers the whole document, 1 to n.
        settings.setPageRanges(offered.length == 0 ? new PageRange[]{new PageRange(1, n)} : offered);

        Stage anchor = anchor(owner);
        boolean ok;
        // showPrintDialog blocks until the user answers. The finally hides the anchor even if the
        // dialog throws.
        try { ok = job.showPrintDialog(anchor != null ? anchor : owner); }
        finally { if (anchor != null) anchor.hide(); }

        if (!ok) {
            // A declined dialog still cancels the created job before reporting false.
            job.cancelJob();
            done.accept(false);
            return;
        }

        // The ranges are read back after the dialog because the user may have changed them there.
        // The page list is fixed before the worker thread starts.
        List<Integer> pages = chosenPages(job.getJobSettings().getPageRanges(), n);
        // Rendering and printing block, so they run on a daemon thread, which does not keep the
        // JVM alive on exit.
        Thread.ofPlatform().daemon().name("jux-print").start(() -> {
            boolean success = false;
            // The result is copied into a local before runLater because the lambda needs an
            // effectively final value. done is called exactly once on the FX thread, with false if
            // run threw.
            try { success = run(job, src, pages); }
            finally { boolean result = success; Platform.runLater(() -> done.accept(result)); }
        });
    }

    /**
     * Prints with the page-layout settings: chosen printer, paper, scale/margins,
     * pages-per-sheet grid, pages (0-based, in print order), copies, collation,
     * duplex, colour and resolution.
     */
    static void print(PageSource src, PrintLayout.Settings settings,
                      String jobName, Consumer<Boolean> done) {
        // Without a chosen printer no job is created, and the next check reports failure.
        PrinterJob job = settings.printer() == null ? null
                : PrinterJob.createPrinterJob(settings.printer());
        if (job == null || settings.pages().isEmpty()) {
            // A job created for an empty page list is cancelled, so it is not left open.
            if (job != null) job.cancelJob();
            done.accept(false);
            return;
        }
        JobSettings js = job.getJobSettings();
        if (jobName != null && !jobName.isBlank()) js.setJobName(jobName);
        // Copy counts of zero or below are raised to one.
        js.setCopies(Math.max(1, settings.copies()));
        js.setCollation(settings.collate() ? Collation.COLLATED : Collation.UNCOLLATED);
        PrinterAttributes a = settings.printer().getPrinterAttributes();
        PrintSides wanted = switch (settings.sides()) {
            case LONG_EDGE -> PrintSides.DUPLEX;
            case SHORT_EDGE -> PrintSides.TUMBLE;
            case ONE -> PrintSides.ONE_SIDED;
        };
        Set<PrintSides> supported = a.getSupportedPrintSides();
        // The requested sides are applied only when the printer lists them. Otherwise the job
        // keeps its default, apart from the duplex fallback below.
        if (supported.contains(wanted)) {
            js.setPrintSides(wanted);
        } else if (wanted != PrintSides.ONE_SIDED) {
            // The requested duplex mode isn't offered by the selected printer:
            // fall back to the other duplex mode if available, otherwise leave
            // the printer default.
            PrintSides fallback = wanted == PrintSides.DUPLEX
                    ? PrintSides.TUMBLE : PrintSides.DUPLEX;
            // Example: LONG_EDGE maps to DUPLEX. If the printer offers only TUMBLE, the job is
            // printed tumbled instead.
            if (supported.contains(fallback)) js.setPrintSides(fallback);
        }
        // Dot density: pick the printer resolution whose larger axis matches the
        // requested dpi (Auto keeps the driver default).
        for (PrintResolution r : a.getSupportedPrintResolutions()) {
            // A dpi of 0 matches nothing, so the driver resolution is kept. Otherwise the first
            // listed resolution wins, e.g. a 600 by 300 entry matches a requested 600.
            if (settings.dpi() > 0
                    && Math.max(r.getCrossFeedResolution(), r.getFeedResolution())
                            == settings.dpi()) {
                js.setPrintResolution(r);
                break;
            }
        }
        // Drafts can save ink by dropping to greyscale when the driver offers it
        // (the page renders are luminance-converted to match, below).
        if (!settings.color()
                && a.getSupportedPrintColors().contains(PrintColor.MONOCHROME)) {
            // Monochrome is set only when the printer offers it. The bitmaps are still greyed in
            // runSheets whenever colour is off.
            js.setPrintColor(PrintColor.MONOCHROME);
        }
        // Sheets are composed here on the calling thread, so page sizes are queried before the
        // print thread starts. Only rendering happens on the worker.
        var sheets = PrintLayout.sheets(src, settings);
        Thread.ofPlatform().daemon().name("jux-print").start(() -> {
            boolean success = false;
            try { success = runSheets(job, src, settings, sheets); }
            finally { boolean result = success; Platform.runLater(() -> done.accept(result)); }
        });
    }

    /** Prints the pre-composed sheets — one printed page per sheet. */
    private static boolean runSheets(PrinterJob job, PageSource src,
                                     PrintLayout.Settings settings,
                                     List<PrintLayout.Sheet> sheets) {
        try {
            // A chosen dpi (clamped to 72..600) overrides the driver resolution;
            // otherwise the printer's resolution is used, clamped. Either way the
            // per-slot pixel count is capped below.
            int dpi = allowedDpi(src, settings.dpi() > 0
                    ? Math.max(72, Math.min(600, settings.dpi()))
                    : dpi(job.getJobSettings().getPrintResolution()));
            // Pixels per point at the chosen dpi, since a point is 1/72 inch. Example: 300 dpi
            // gives about 4.167.
            double perPoint = dpi / 72.0;
            for (PrintLayout.Sheet sheet : sheets) {
                PageLayout layout = PrintLayout.pageLayout(settings, sheet.landscape());
                Node node = PrintLayout.node(sheet, slot -> {
                    // Each slot is rendered at its printed size in points times perPoint. Example:
                    // a 288 by 396 point slot at 300 dpi is 1200 by 1650 pixels, far under the
                    // cap.
                    long pw = Math.max(1, Math.round(slot.w() * perPoint));
                    long ph = Math.max(1, Math.round(slot.h() * perPoint));
                    // Both axes shrink by the square root of the excess, keeping the aspect ratio.
                    // Example: 2000 by 2000 points at 600 dpi is about 16,667 squared pixels, and
                    // f ≈ 0.294 brings each side to about 4,899.
                    if (pw * ph > MAX_SHEET_PIXELS) {
                        double f = Math.sqrt(MAX_SHEET_PIXELS / (double) (pw * ph));
                        pw = Math.max(1, (long) (pw * f));
                        ph = Math.max(1, (long) (ph * f));
                    }
                    // The cap keeps both sides well within int range, so the casts do not
                    // overflow.
                    var bitmap = src.render(slot.page(), (int) pw, (int) ph);
                    // A null bitmap becomes a null image, which node() skips, so that slot prints
                    // blank.
                    if (bitmap == null) return null;
                    // Greying works in place on the fresh bitmap, so the raster matches the
                    // monochrome job setting.
                    if (!settings.color()) PrintLayout.grey(bitmap);
                    return Bitmaps.toImage(bitmap);
                });
                // The node is laid out in paper coordinates — pull it back by the
                // margins so it lines up with the printable area's origin.
                node.setTranslateX(-layout.getLeftMargin());
                node.setTranslateY(-layout.getTopMargin());
                // A page the job refuses cancels the whole job and reports failure. No further
                // sheets are rendered.
                if (!job.printPage(layout, node)) {
                    job.cancelJob();
                    return false;
                }
            }
            // The job's overall success is whatever endJob reports after the last sheet.
            return job.endJob();
        } catch (RuntimeException | OutOfMemoryError ex) {
            // Running out of memory on a large raster is caught together with runtime failures, so
            // the job is cancelled and done still gets false.
            job.cancelJob();
            return false;
        }
    }

    /** 0-based page indices → 1-based inclusive print ranges of consecutive pages;
     *  indices outside {@code [0, n)} are skipped. */
    static PageRange[] ranges(List<Integer> pages, int n) {
        // Runs keep the input order and are never sorted. Example: [3, 4, 2, 7] with n = 8 gives
        // ranges 4-5, 3-3 and 8-8.
        List<PageRange> out = new ArrayList<>();
        int runStart = -1, prev = -1;
        for (int p : pages) {
            // Skipped indices do not break a run. [1, 99, 2] with n = 10 still yields the single
            // range 2-3.
            if (p < 0 || p >= n) continue;
            // runStart below zero marks that no valid page has been seen yet, so the first valid
            // page always opens a run.
            if (runStart < 0 || p != prev + 1) {
                if (runStart >= 0) out.add(new PageRange(runStart + 1, prev + 1));
                runStart = p;
            }
            prev = p;
        }
        // The last open run is flushed here. An input with no valid page yields an empty array.
        if (runStart >= 0) out.add(new PageRange(runStart + 1, prev + 1));
        return out.toArray(PageRange[]::new);
    }

    /** 1-based inclusive print ranges → 0-based page indices; no ranges means every page. */
    static List<Integer> chosenPages(PageRange[] ranges, int n) {
        List<Integer> out = new ArrayList<>();
        // A null or empty range set means every page, 0 to n - 1.
        if (ranges == null || ranges.length == 0) {
            for (int i = 0; i < n; i++) out.add(i);
            return out;
        }
        for (PageRange r : ranges) {
            // Each range is clamped to 1..n. A range whose end lies before its start contributes
            // nothing, and overlapping ranges give duplicate pages.
            for (int p = Math.max(1, r.getStartPage()); p <= Math.min(n, r.getEndPage()); p++) {
                out.add(p - 1);
            }
        }
        return out;
    }

    /**
     * Prints one page per sheet on the paper chosen in the dialog, scaled to fit, and returns
     * whether the job completed.
     */
    private static boolean run(PrinterJob job, PageSource src, List<Integer> pages) {
        try {
            Printer printer = job.getPrinter();
            // Per-page layout: the driver's paper + its default margins, in the
            // page's own orientation, scaled to fit.
            Paper paper = job.getJobSettings().getPageLayout().getPaper();
            // The dpi comes from the dialog's resolution, clamped by dpi(), then limited by
            // allowedDpi.
            int dpi = allowedDpi(src,
                    dpi(job.getJobSettings().getPrintResolution()));
            for (int i : pages) {
                double pdfW = PrintLayout.pageWidth(src, i);
                double pdfH = PrintLayout.pageHeight(src, i);
                // The orientation is chosen per page: a page wider than tall prints landscape,
                // while a square page prints portrait.
                PageOrientation orient = pdfW > pdfH
                        ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT;
                // A fresh layout is built for each page, so mixed orientations in one job each get
                // their own margins.
                PageLayout layout = printer.createPageLayout(
                        paper, orient, Printer.MarginType.DEFAULT);
                double availW = layout.getPrintableWidth(), availH = layout.getPrintableHeight();
                // A uniform fit keeps the aspect ratio. Example: a 612 by 792 page on a 540 by 720
                // printable area gives min(0.882, 0.909) = 0.882, so 540 by 698.8 points.
                double scale = Math.min(availW / pdfW, availH / pdfH);
                double pxW = pdfW * scale, pxH = pdfH * scale;
                // Render at ~printer-dpi, shrunk if the page is pathologically larger.
                double perPoint = dpi / 72.0;
                // At 300 dpi that example is 2250 by 2912 pixels, about 6.55 million, under
                // MAX_PIXELS.
                long rw = Math.max(1, Math.round(pxW * perPoint));
                long rh = Math.max(1, Math.round(pxH * perPoint));
                // Same square-root shrink as the sheet path, but against the lower per-page cap.
                if (rw * rh > MAX_PIXELS) {
                    double f = Math.sqrt(MAX_PIXELS / (double) (rw * rh));
                    rw = Math.max(1, (long) (rw * f));
                    rh = Math.max(1, (long) (rh * f));
                }
                WritableImage fx = Bitmaps.toImage(src.render(i, (int) rw, (int) rh));
                // A page whose render yields no image is skipped, and the job continues with the
                // next page.
                if (fx == null) continue;
                ImageView view = new ImageView(fx);
                view.setSmooth(true);
                // The view is sized in points to the fitted page, so the extra pixels raise print
                // sharpness rather than size.
                view.setFitWidth(pxW);
                view.setFitHeight(pxH);
                if (!job.printPage(layout, view)) {
                    job.cancelJob();
                    return false;
                }
            }
            return job.endJob();
        } catch (RuntimeException | OutOfMemoryError ex) {
            job.cancelJob();
            return false;
        }
    }

    /** The dpi a job prints at: {@code want} when the source allows high-quality
     *  printing, otherwise no higher than {@link #LOW_QUALITY_DPI}. */
    static int allowedDpi(PageSource src, int want) {
        // Example: a request for 300 becomes 150 when high quality is not allowed, while a request
        // for 100 stays 100.
        return src.printHighQuality() ? want : Math.min(want, LOW_QUALITY_DPI);
    }

    /** dpi from the printer's resolution, clamped to [150, {@link #MAX_DPI}]. */
    private static int dpi(PrintResolution r) {
        // A missing resolution counts as MAX_DPI. Otherwise the larger of the two axes is used.
        int dpi = r == null ? MAX_DPI
                : Math.max(r.getCrossFeedResolution(), r.getFeedResolution());
        // Example: a 600 dpi printer is clamped to 300, and 100 dpi is raised to 150.
        return Math.max(150, Math.min(MAX_DPI, dpi));
    }
}
