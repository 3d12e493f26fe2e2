/*
 * Turns print settings into sheets, working entirely in points. sheets() splits the page list into
 * groups the size of the pages-per-sheet grid. For each group it decides the orientation, derives
 * the usable area from the printer layout or from custom or no margins, divides it into equal
 * cells separated by a gutter, and scales and centres each page in its cell. node() then turns a
 * sheet into a fixed-size pane of clipped image views, drawing images from a caller callback, and
 * grey() converts bitmaps for monochrome jobs. Page sizes go through a fallback, so broken page
 * metadata still produces a layout.
 */
package com.daldevo.it.juxviewer.view;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

/**
 * Print layout composition — which pages go on which sheet, and their placement
 * and scale in paper space — kept free of any dialog or printer-job code. The
 * caller collects the {@link Settings}, composes {@link Sheet}s and prints one
 * node per sheet via {@link #node}.
 *
 * <p>All spatial values are PDF points.
 */
public final class PrintLayout {

    public enum Orientation { AUTO, PORTRAIT, LANDSCAPE }

    /** Which driver margins to apply. {@code CUSTOM} uses
     *  {@link Settings#customMargins()} (points: top, right, bottom, left). */
    public enum Margins { DEFAULT, NONE, MINIMUM, CUSTOM }

    /** Duplex sides. */
    public enum Sides { ONE, LONG_EDGE, SHORT_EDGE }

    /** How each page is scaled into its cell. */
    public enum Scale { FIT, FIT_PAPER, ACTUAL, CUSTOM }

    /** The user-chosen settings the layout dialog collects. */
    public record Settings(
            Printer printer,
            Paper paper,
            List<Integer> pages,                 // 0-based, in print order
            int copies,
            boolean collate,
            Orientation orientation,
            boolean color,
            Margins margins,
            Scale scale,
            int scalePercent,                    // only for CUSTOM
            int pagesPerSheet,                   // 1, 2, 4, 6, 9, 16
            Sides sides,
            double[] customMargins,              // top,right,bottom,left in points
            int dpi) {}                         // print resolution; 0 = printer default

    /** The supported pages-per-sheet counts. */
    public static final int[] PAGES_PER_SHEET = {1, 2, 4, 6, 9, 16};

    /** One placed page on a sheet: source page, its rect, and the cell it is clipped to (points). */
    public record Slot(int page, double x, double y, double w, double h,
                       double clipX, double clipY, double clipW, double clipH) {}

    /** One printed sheet: its size + the slots it carries. */
    public record Sheet(double width, double height, boolean landscape, List<Slot> slots) {}

    /** Space between neighbouring cells on a multi-page sheet (points). */
    private static final double GUTTER = 6;

    private PrintLayout() {}

    // ---- composition -----------------------------------------------------

    /** The sheets a {@link Settings} prints — one per pages-per-sheet group. The
     *  orientation is decided per group from its first page. */
    public static List<Sheet> sheets(
            PageSource src, Settings s) {
        List<Sheet> out = new ArrayList<>();
        // An unsupported count falls back to a 1 by 1 grid.
        int[] g = grid(s.pagesPerSheet());
        int perSheet = g[0] * g[1];
        List<Integer> pages = s.pages();
        // The last group may be short. Example: 10 pages at 4 per sheet give groups of 4, 4 and 2,
        // and only non-empty groups are built.
        for (int i = 0; i < pages.size(); i += perSheet) {
            // The group is a view onto the settings list and is consumed at once by sheet().
            List<Integer> group = pages.subList(
                    i, Math.min(pages.size(), i + perSheet));
            out.add(sheet(src, s, group));
        }
        return out;
    }

    /** columns × rows for a pages-per-sheet count. */
    public static int[] grid(int pagesPerSheet) {
        // Entries are columns then rows for a portrait sheet. sheet() swaps them on landscape.
        return switch (pagesPerSheet) {
            case 2 -> new int[]{1, 2};
            case 4 -> new int[]{2, 2};
            case 6 -> new int[]{2, 3};
            case 9 -> new int[]{3, 3};
            case 16 -> new int[]{4, 4};
            default -> new int[]{1, 1};
        };
    }

    /** Whether the sheet for a group starting at {@code first} is landscape:
     *  Auto follows the group's first page, Portrait/Landscape force it; for
     *  2 and 6 pages per sheet the result is swapped. */
    public static boolean landscape(
            PageSource src, Settings s, int first) {
        boolean base = switch (s.orientation()) {
            // Auto compares the first page's size after fallback, so an unreadable page counts as
            // portrait Letter.
            case AUTO -> pageWidth(src, first) > pageHeight(src, first);
            case PORTRAIT -> false;
            case LANDSCAPE -> true;
        };
        int pps = s.pagesPerSheet();
        // The 2 and 6 grids have more rows than columns, so their orientation is flipped. Example:
        // two portrait pages on Auto give a landscape sheet, where sheet() lays them out as 2
        // columns by 1 row.
        return pps == 2 || pps == 6 ? !base : base;
    }

    /** The {@link PageLayout} for one sheet — paper in the sheet's orientation, with
     *  the driver's default margins when {@code DEFAULT} margins are chosen and the
     *  scale is not {@code FIT_PAPER}, otherwise the hardware minimum. Null when
     *  {@link Settings#printer()} is null. */
    public static PageLayout pageLayout(Settings s, boolean landscape) {
        if (s.printer() == null) return null;
        // Fit-to-paper always uses the hardware minimum, and sheet() then ignores margins
        // altogether.
        Printer.MarginType margin = s.margins() == Margins.DEFAULT
                && s.scale() != Scale.FIT_PAPER
                ? Printer.MarginType.DEFAULT : Printer.MarginType.HARDWARE_MINIMUM;
        return s.printer().createPageLayout(s.paper(),
                landscape ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT,
                margin);
    }

    private static Sheet sheet(
            PageSource src, Settings s, List<Integer> group) {
        // getFirst needs a non-empty group, which sheets() guarantees.
        boolean landscape = landscape(src, s, group.getFirst());

        double paperW = s.paper().getWidth(), paperH = s.paper().getHeight();
        // The paper is re-oriented by its longer side, so the sheet size does not depend on how
        // the paper reports width and height.
        double sw = landscape ? Math.max(paperW, paperH) : Math.min(paperW, paperH);
        double sh = landscape ? Math.min(paperW, paperH) : Math.max(paperW, paperH);
        PageLayout area = pageLayout(s, landscape);
        // Without a printer there is no layout, so a 36-point margin is assumed on every side.
        double mx = area == null ? 36 : area.getLeftMargin();
        double my = area == null ? 36 : area.getTopMargin();
        double aw = area == null ? sw - 72 : area.getPrintableWidth();
        double ah = area == null ? sh - 72 : area.getPrintableHeight();
        // No margins or fit-to-paper use the whole sheet from its corner.
        if (s.margins() == Margins.NONE || s.scale() == Scale.FIT_PAPER) {
            mx = 0;
            my = 0;
            aw = sw;
            ah = sh;
        } else if (s.margins() == Margins.CUSTOM && s.customMargins() != null
                && s.customMargins().length >= 4) {
            double[] m = s.customMargins(); // top, right, bottom, left
            // The usable area is kept at least 36 points. Example: Letter portrait with 72-point
            // margins all round gives 468 by 648 at offset 72, 72.
            aw = Math.max(36, sw - m[1] - m[3]);
            ah = Math.max(36, sh - m[0] - m[2]);
            // The offset is clamped so the area stays on the sheet. With 400-point side margins on
            // Letter, aw is 36 and mx stays 400 because it is within 612 - 36.
            mx = Math.clamp(m[3], 0, Math.max(0, sw - aw));
            my = Math.clamp(m[0], 0, Math.max(0, sh - ah));
        }

        int[] g = grid(s.pagesPerSheet());
        // On a landscape sheet columns and rows swap, so a 2 by 3 grid becomes 3 columns by 2
        // rows.
        int cols = landscape ? g[1] : g[0], rows = landscape ? g[0] : g[1];
        // The gutter applies only with several cells and a real printer.
        double gap = cols * rows > 1 && s.printer() != null ? GUTTER : 0;
        // Example: aw 468 with 2 columns and a 6-point gap gives cells (468 - 6) / 2 = 231 points
        // wide.
        double cellW = Math.max(1, (aw - gap * (cols - 1)) / cols);
        double cellH = Math.max(1, (ah - gap * (rows - 1)) / rows);

        List<Slot> slots = new ArrayList<>();
        for (int i = 0; i < group.size(); i++) {
            int page = group.get(i);
            // Cells fill row by row, left to right, from the margin origin.
            double cx = mx + (i % cols) * (cellW + gap);
            double cy = my + (i / cols) * (cellH + gap);
            double pw = pageWidth(src, page);
            double ph = pageHeight(src, page);
            double f = switch (s.scale()) {
                // Fit takes the smaller axis ratio, so the page fills the cell on one axis.
                // Example: 612 by 792 into a 231 by 321 cell gives 0.377.
                case FIT, FIT_PAPER -> Math.min(cellW / pw, cellH / ph);
                case ACTUAL -> 1;
                // A custom percentage below 10 is raised to 10. Actual and custom sizes may
                // overflow the cell, and the clip in node() trims the excess.
                case CUSTOM -> Math.max(10, s.scalePercent()) / 100.0;
            };
            double w = pw * f, h = ph * f;
            // The page is centred in its cell. An oversized page gets a negative offset from the
            // cell, while the clip rectangle stays the cell itself.
            slots.add(new Slot(page, cx + (cellW - w) / 2, cy + (cellH - h) / 2,
                    w, h, cx, cy, cellW, cellH));
        }
        return new Sheet(sw, sh, landscape, slots);
    }

    /** Page size in PDF points, or a US-Letter fallback when the source's query
     *  throws or reports a non-finite, degenerate (≤ 1 point) or absurdly large size. */
    static double pageWidth(
            PageSource src, int page) {
        try {
            // Letter width is 612 points.
            return usable(src.pageWidth(page), 612);
        } catch (RuntimeException nativePageFailure) {
            return 612;
        }
    }

    static double pageHeight(
            PageSource src, int page) {
        try {
            // Letter height is 792 points.
            return usable(src.pageHeight(page), 792);
        } catch (RuntimeException nativePageFailure) {
            return 792;
        }
    }

    private static double usable(double nativeSize, double fallback) {
        // Accepted sizes lie strictly between 1 and 200,000 points. NaN and infinities fail
        // isFinite.
        return Double.isFinite(nativeSize) && nativeSize > 1 && nativeSize < 200_000
                ? nativeSize : fallback;
    }

    /** A node that draws a sheet for printing: one ImageView per slot, from the
     *  {@code images} callback, sized to the slot and clipped to the page's cell —
     *  a scaled-up page must never bleed into the gutter between cells. Slots
     *  whose image is null are skipped. */
    public static Node node(
            Sheet sheet, Function<Slot, Image> images) {
        Pane pane = new Pane();
        pane.setPrefSize(sheet.width(), sheet.height());
        pane.setMinSize(sheet.width(), sheet.height());
        // Pinning min, pref and max to the sheet size stops layout from resizing the pane to fit
        // its children.
        pane.setMaxSize(sheet.width(), sheet.height());
        for (Slot slot : sheet.slots()) {
            Image img = images.apply(slot);
            if (img == null) continue;
            ImageView view = new ImageView(img);
            view.setSmooth(true);
            view.setFitWidth(slot.w());
            view.setFitHeight(slot.h());
            view.relocate(slot.x(), slot.y());
            // The clip is in the view's local coordinates, hence the subtraction. Example: slot x
            // 100 with clipX 80 puts the clip's left edge at -20.
            view.setClip(new Rectangle(
                    slot.clipX() - slot.x(), slot.clipY() - slot.y(),
                    slot.clipW(), slot.clipH()));
            pane.getChildren().add(view);
        }
        return pane;
    }

    /** A page bitmap as a JavaFX image, via {@link Bitmaps}. */
    public static Image image(PageBitmap b) {
        return Bitmaps.toImage(b);
    }

    /** Luminance conversion for greyscale prints, done in place on the bitmap's
     *  BGRA bytes (alpha untouched). */
    public static PageBitmap grey(
            PageBitmap b) {
        byte[] p = b.bgra();
        // The i + 3 bound stops before a trailing partial pixel, so the loop never reads past the
        // array.
        for (int i = 0; i + 3 < p.length; i += 4) {
            int blue = p[i] & 0xff, green = p[i + 1] & 0xff, red = p[i + 2] & 0xff;
            // These are the Rec. 601 luma weights, which sum to 1, so the result stays within
            // 0..255. Example: pure red 255 gives 76.245, rounded to 76.
            byte y = (byte) Math.round(0.299 * red + 0.587 * green + 0.114 * blue);
            p[i] = y;
            p[i + 1] = y;
            p[i + 2] = y;
        }
        // The same bitmap is returned, already modified, which allows chained calls.
        return b;
    }
}
