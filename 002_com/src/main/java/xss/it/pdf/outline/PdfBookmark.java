package xss.it.pdf.outline;

import java.util.List;

import xss.it.pdf.action.PdfAction;
import xss.it.pdf.action.PdfDestination;

/**
 * One node of a document's outline (bookmark) tree.
 *
 * <p>Build with {@code PdfBookmark.to(title, pageIndex)} for a leaf, {@code PdfBookmark.of(title,
 * pageIndex, children...)} for a targeted node that also has children, and
 * {@code PdfBookmark.section(title, children...)} for a group node with no target page.
 *
 * @param title       the label shown for the bookmark (empty when null)
 * @param pageIndex   the zero-based target page, or -1 when there is none
 * @param destination the destination to jump to, defaulting to the target page
 * @param action      the action attached to the bookmark, or null
 * @param children    the nested bookmarks (empty means none)
 */
public record PdfBookmark(String title, int pageIndex, PdfDestination destination, PdfAction action, List<PdfBookmark> children) {
    /**
     * Values are stored as given; the static factories and the normalisations below are the only
     * checks applied.
     */
    public PdfBookmark {
        title = title == null ? "" : title;
        // Every negative index collapses to -1, the single no-target value that hasTarget tests
        // against.
        pageIndex = pageIndex < 0 ? -1 : pageIndex;
        // List.copyOf takes a snapshot and rejects null elements, so later edits to the caller's
        // list never reach the bookmark.
        children = children == null ? List.of() : List.copyOf(children);
        // Runs after the clamp above, so a default destination for any negative index is built
        // from -1.
        destination = destination == null ? PdfDestination.toPage(pageIndex) : destination;
    }

    public static PdfBookmark to(String title, int pageIndex) {
        return new PdfBookmark(title, pageIndex, PdfDestination.toPage(pageIndex), null, List.of());
    }

    public static PdfBookmark of(String title, int pageIndex, PdfBookmark... children) {
        // List.of throws on a null array or a null child, as it does in section.
        return new PdfBookmark(title, pageIndex, PdfDestination.toPage(pageIndex), null, List.of(children));
    }

    public static PdfBookmark section(String title, PdfBookmark... children) {
        return new PdfBookmark(title, -1, PdfDestination.toPage(-1), null, List.of(children));
    }

    /** Whether this bookmark points at a page. */
    public boolean hasTarget() {
        return pageIndex >= 0;
    }
}
