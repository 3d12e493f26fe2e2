/*
 * Adapts one opened PdfDocument to the viewer's PageSource. Page sizes, renders, text characters,
 * links, outline and custom reads all go through guarded, which takes the read lock and checks
 * closed before touching the document. Each render builds fresh options from the volatile
 * annotation flag and the layerChoices map, so a toggle applies to the next render without any
 * locking, and the library's RGBA pixels are then reordered to BGRA. Permission flags are read
 * once in the constructor and cached. close takes the write lock and closes the document at most
 * once; afterwards guarded reads throw IllegalStateException, while pageLabel returns null.
 */
package com.daldevo.it.juxviewer.pdf;

import com.daldevo.it.juxviewer.view.LinkArea;
import com.daldevo.it.juxviewer.view.OutlineItem;
import com.daldevo.it.juxviewer.view.PageBitmap;
import com.daldevo.it.juxviewer.view.PageSource;
import com.daldevo.it.juxviewer.view.TextChar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Supplier;

import xss.it.pdf.PdfDocument;
import xss.it.pdf.annotations.PdfLink;
import xss.it.pdf.document.PdfLayer;
import xss.it.pdf.document.PdfPermissions;
import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.outline.PdfBookmark;
import xss.it.pdf.render.PdfImage;
import xss.it.pdf.render.PdfPage;
import xss.it.pdf.render.PdfRenderOptions;
import xss.it.pdf.text.PdfTextChar;

/**
 * The {@link PageSource} over a single opened Jux-PDF document.
 *
 * <p>Every read holds the shared side of a read/write lock and fails once the
 * document is closed; {@link #close() closing} takes the exclusive side, so a
 * close waits until in-flight reads finish.
 */
public final class JuxPageSource implements PageSource {

    /** Guards {@link #document} against a concurrent close racing a read. */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Owned by this instance and read only under the lock, apart from the constructor's permission
     * read.
     */
    private final PdfDocument document;
    private final String      name;
    /**
     * Snapshot of the permissions taken in the constructor; being final, these need no lock and
     * still answer after close.
     */
    private final boolean     copyAllowed;
    private final boolean     printAllowed;
    private final boolean     printHighQuality;

    /**
     * Volatile so a render on a worker thread sees the latest toggle without the lock; options()
     * reads it once per render.
     */
    private volatile boolean                 showAnnotations = true;
    /** Layer index -> shown, user overrides of the file's default visibility. */
    private final Map<Integer, Boolean>      layerChoices    = new ConcurrentHashMap<>();
    /** Read and written only while holding {@link #lock}. */
    private boolean closed;

    /**
     * Takes ownership of {@code document}: closed on {@link #close()}, or right
     * here if reading its permissions fails.
     */
    public JuxPageSource(PdfDocument document, String name) {
        this.document = document;
        this.name = name;
        final PdfPermissions permissions;
        // If permissions() throws, no instance will exist to close the document later, so it is
        // closed here and the same exception is rethrown.
        try {
            permissions = document.permissions();
        } catch (RuntimeException unreadablePermissions) {
            document.close();
            throw unreadablePermissions;
        }
        this.copyAllowed = permissions.copyContent();
        this.printAllowed = permissions.print();
        this.printHighQuality = permissions.printHighQuality();
    }

    /**
     * Served from the cached flags, so they never take the lock and keep working after close.
     */
    @Override public boolean allowsCopy()  { return copyAllowed; }
    @Override public boolean allowsPrint() { return printAllowed; }
    @Override public boolean printHighQuality() { return printHighQuality; }

    /**
     * Each size query takes the read lock; whatever page(i) throws for a bad index passes out
     * after the lock is released.
     */
    @Override public int     pageCount()           { return guarded(document::pageCount); }
    @Override public double  pageWidth(int i)      { return guarded(() -> (double) document.page(i).widthPoints()); }
    @Override public double  pageHeight(int i)     { return guarded(() -> (double) document.page(i).heightPoints()); }

    /**
     * Whether annotations are composited into renders. A render that already
     * read the flag finishes with the old value.
     */
    public void setShowAnnotations(boolean show) { this.showAnnotations = show; }

    /**
     * One optional content layer as the file declares it. {@code shown} is the
     * viewer's current decision (the file's default, overridable); {@code inFile}
     * records whether the document marked the layer visible.
     */
    public record Layer(int index, String name, boolean shown, boolean inFile) {}

    /** The document's layers with the viewer's current visibility. */
    public List<Layer> layers() {
        // Layer indices are positions in document.layers(), the same keys that layerChoices and
        // options() use.
        return guarded(() -> {
            List<PdfLayer> file = document.layers();
            List<Layer> out = new ArrayList<>(file.size());
            for (int i = 0; i < file.size(); i++) {
                PdfLayer layer = file.get(i);
                // A null or blank layer name is shown as "-".
                String layerName = layer.name() == null || layer.name().isBlank()
                        ? "-" : layer.name();
                // An override wins, otherwise the file default applies; e.g. a layer the file
                // marks visible, after setLayerShown(i, false), yields shown=false, inFile=true.
                boolean shown = layerChoices.getOrDefault(i, layer.visible());
                out.add(new Layer(i, layerName, shown, layer.visible()));
            }
            return out;
        });
    }

    /** Override one layer's visibility. */
    public void setLayerShown(int index, boolean shown) {
        // Not guarded and not range-checked; the override takes effect on the next render, and
        // options() skips keys at or past the layer count.
        layerChoices.put(index, shown);
    }

    /** Forget every override; the file's default view applies again. */
    public void resetLayers() {
        layerChoices.clear();
    }

    @Override
    public PageBitmap render(int pageIndex, int width, int height) {
        // options() runs inside guarded, so its document.layers() call is under the lock; the byte
        // swap in bitmap runs after the lock is released, on the image already returned.
        return bitmap(guarded(() -> document.page(pageIndex).render(width, height, options())));
    }

    @Override
    public PageBitmap renderRegion(int pageIndex, double x, double y, double w, double h,
                                   int targetW, int targetH) {
        // Region coordinates are narrowed from double to float for PdfRect.
        PdfRect region = new PdfRect((float) x, (float) y, (float) w, (float) h);
        return bitmap(guarded(() -> document.page(pageIndex)
                .render(targetW, targetH, region, 0, options())));
    }

    @Override
    public List<TextChar> chars(int pageIndex) {
        // Copies each library character into a TextChar, one for one and in the library's order.
        return guarded(() -> {
            List<PdfTextChar> chars = document.page(pageIndex).chars();
            List<TextChar>    out   = new ArrayList<>(chars.size());
            for (PdfTextChar c : chars) {
                out.add(new TextChar(c.unicode(), c.x(), c.y(), c.width(), c.height()));
            }
            return out;
        });
    }

    @Override
    public List<LinkArea> links(int pageIndex) {
        return guarded(() -> {
            PdfPage        page = document.page(pageIndex);
            List<LinkArea> out  = new ArrayList<>();
            for (PdfLink link : page.links()) {
                // A direct page index is preferred; only when it is negative does a resolved
                // destination supply the page, e.g. -1 with a destination resolved to page 4 gives
                // 4.
                int target = link.targetPageIndex();
                if (target < 0 && link.destination() != null && link.destination().resolved()) {
                    target = link.destination().pageIndex();
                }
                // A blank URI is normalised to null so the filter below and callers test only for
                // null.
                String uri = link.uri() == null || link.uri().isBlank() ? null : link.uri();
                // Every kept link has a page of at least 0, a URI, or both; a URI-only link keeps
                // a negative target.
                if (target < 0 && uri == null) {
                    continue; // unresolvable — neither a page jump nor an external target
                }
                out.add(new LinkArea(link.x(), link.y(), link.width(), link.height(), target, uri));
            }
            return out;
        });
    }

    @Override
    public List<OutlineItem> outline() {
        // The whole outline tree is converted from depth 0 inside one read lock.
        return guarded(() -> convert(document.outline(), 0));
    }

    @Override
    public String pageLabel(int pageIndex) {
        // Non-blocking: a close in flight degrades to "no label" instead of waiting.
        if (!lock.readLock().tryLock()) {
            return null;
        }
        try {
            if (closed) {
                return null;
            }
            Optional<String> label = document.pageLabel(pageIndex);
            return label.orElse(null);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Run a read against the open document under the same guard as the built-in
     * reads: blocks while a close runs, and fails with an
     * {@link IllegalStateException} if the document is already closed.
     */
    public <T> T read(Function<PdfDocument, T> work) {
        // The function gets the document itself; any reference it keeps after returning is no
        // longer covered by the lock or the closed check.
        return guarded(() -> work.apply(document));
    }

    @Override
    public void close() {
        // The write lock waits until every reader has released; the closed flag turns a second
        // close into a no-op.
        lock.writeLock().lock();
        try {
            if (!closed) {
                // The flag is set before document.close(), so even if that call throws, later
                // reads see closed and fail fast.
                closed = true;
                document.close();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** The render options honouring the viewer's annotation and layer modes. */
    private PdfRenderOptions options() {
        // Starts from the library defaults and reassigns after each layerVisible call, since each
        // call's result is what gets carried forward.
        PdfRenderOptions options = PdfRenderOptions.defaults();
        if (!layerChoices.isEmpty()) {
            List<PdfLayer> file = document.layers();
            for (Map.Entry<Integer, Boolean> choice : layerChoices.entrySet()) {
                // Overrides whose index is at or past the file's layer count are ignored.
                if (choice.getKey() < file.size()) {
                    options = options.layerVisible(file.get(choice.getKey()), choice.getValue());
                }
            }
        }
        return showAnnotations ? options : options.renderAnnotations(false);
    }

    /**
     * Run a read while holding the shared side of the lock, after the closed
     * check. Blocks while a close holds the exclusive side, so a read can never
     * touch a half-closed document.
     */
    private <T> T guarded(Supplier<T> call) {
        // Blocks while a close holds the write lock, then checks closed, so a close that already
        // finished is always seen.
        lock.readLock().lock();
        try {
            if (closed) {
                throw new IllegalStateException("The document " + name + " is closed");
            }
            // Exceptions from the call pass straight through; the finally releases the lock either
            // way.
            return call.get();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Maximum outline nesting depth the viewer converts; deeper levels are
     * dropped so a deep or cyclic outline cannot overflow the recursion.
     */
    private static final int MAX_OUTLINE_DEPTH = 64;

    /**
     * Levels 0 to 63 are converted; at depth 64 an empty list is returned, so items at depth 63
     * end up with no children.
     */
    private static List<OutlineItem> convert(List<PdfBookmark> bookmarks, int depth) {
        if (depth >= MAX_OUTLINE_DEPTH) {
            return List.of();
        }
        List<OutlineItem> out = new ArrayList<>(bookmarks.size());
        for (PdfBookmark b : bookmarks) {
            // Same fallback as for links, but an item with no page is kept with its negative page
            // rather than dropped.
            int page = b.pageIndex();
            if (page < 0 && b.destination() != null && b.destination().resolved()) {
                page = b.destination().pageIndex();
            }
            // A null title becomes an empty string.
            out.add(new OutlineItem(b.title() == null ? "" : b.title(), page,
                    convert(b.children(), depth + 1)));
        }
        return out;
    }

    /**
     * The library renders to RGBA; swap red and blue in place to get BGRA.
     */
    private static PageBitmap bitmap(PdfImage image) {
        // Swaps bytes 0 and 2 of every 4-byte pixel in the array rgba() returned, leaving green
        // and alpha alone; e.g. 10,20,30,255 becomes 30,20,10,255. The i + 3 bound skips a
        // trailing partial pixel.
        byte[] px = image.rgba();
        for (int i = 0; i + 3 < px.length; i += 4) {
            byte r = px[i];
            px[i] = px[i + 2];
            px[i + 2] = r;
        }
        return new PageBitmap(image.width(), image.height(), px);
    }
}
