/*
 * Shows a document's pages as a grid of thumbnails and feeds visible cells from one render loop on
 * the FX thread. A cell asks picture(), which returns a cached image or pushes the page onto the
 * front of a bounded queue and schedules a pump. The pump takes the first queued page that is
 * still shown and uncached, and render hands it to the executor. The render's completion returns
 * to the FX thread, where it caches or shows the image, or drops it, and then pumps again. A size
 * token, a document token, the cache scale and per-page versions decide which of these happens to
 * a late result. Nothing renders until reset has bound a document.
 */
package com.daldevo.it.juxviewer.view;

import com.daldevo.it.juxviewer.list.NfxCell;
import com.daldevo.it.juxviewer.list.NfxListView;
import com.daldevo.it.juxviewer.list.SelectionModel;
import com.daldevo.it.juxviewer.ui.Icon;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * The resizable thumbnail strip: a grid of page thumbnails with a size slider.
 *
 * Thumbnails render on the given executor strictly one at a time. Rendered
 * images are cached; the render queue is bounded, and when it runs dry the
 * strip {@link #sweep() sweeps} its displayed cells to re-queue any page
 * still missing a thumbnail. A size change bumps a token so renders issued
 * for the old size drop their results instead of caching them. A document
 * change bumps another token, so late results of the old document are
 * discarded.
 */
final class ThumbnailPanel extends StackPane {

    /// The tile box every thumbnail is contained in.
    private static final double BOX_W = 116;
    private static final double BOX_H = 150;

    /// The size slider's range.
    static final double MIN_SIZE = 0.6;
    static final double MAX_SIZE = 1.8;

    /// Labels for the size tooltip.
    private ThumbnailLabels labels = ThumbnailLabels.ENGLISH;

    /// The thumbnail size multiplier the slider drives.
    private final DoubleProperty size = new SimpleDoubleProperty(this, "size", 1);

    /**
     * Runs from MIN_SIZE to MAX_SIZE and starts at 1; the constructor binds it both ways to size,
     * so the slider and the +/- icons write the same property.
     */
    private final Slider sizeSlider = new Slider(MIN_SIZE, MAX_SIZE, 1);

    /// Bumped by every size change; an in-flight render carries the value it
    /// started under and drops its result if the size moved meanwhile, so an
    /// old-size image is never cached or shown at the new size.
    private int sizeToken;

    /// Decoded thumbnail images kept; the least recently used go first.
    private static final int CACHE = 160;
    /// The largest backlog of pages awaiting a render; past it the oldest are
    /// dropped, to be re-found by the sweep while they stay onscreen.
    private static final int QUEUE = 48;

    /**
     * Runs PageThumbnail renders; a refusal is detected by refused and retried after a pause.
     */
    private final Executor workers;
    /**
     * Receives the zero-based page of a primary click on a cell.
     */
    private final IntConsumer onPick;
    /**
     * Queried on every picture and setPicture call; a null or sub-1 value counts as 1.
     */
    private final Supplier<Number> outputScale;
    /**
     * Its items are the page indices 0 to count-1 set by reset.
     */
    private final NfxListView<Integer> list = new NfxListView<>();

    /**
     * Access-ordered (third argument true): a get moves the page to the end, so the first key is
     * always the least recently used one and render evicts from there.
     */
    private final Map<Integer, Image> cache = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Pages that are queued or in flight; a page dropped from the queue tail also leaves this set,
     * and a non-stale completion removes its page.
     */
    private final Set<Integer> pending = new HashSet<>();
    /**
     * The front holds the most recently requested pages and the pump takes from it; the sweep
     * appends at the back.
     */
    private final Deque<Integer> queue = new ArrayDeque<>();
    /// Retries the pump after the executor refused a render; see {@link #render(int)}.
    private final PauseTransition retry = new PauseTransition(Duration.millis(400));
    /// How often a reveal has re-deferred while the list had no height yet.
    private int revealTries;
    /// Set by reset so the next setCurrent selects and reveals even an
    /// unchanged page.
    private boolean revealAfterReset;
    /// A post-layout reveal listener is already armed.
    private boolean revealPosted;
    /// Pages whose render produced no image; the sweep skips them until they
    /// are cleared by a size change, a scale change, an invalidation or a reset.
    private final Set<Integer> failed = new HashSet<>();
    /// Per-page content versions bumped by invalidate: a render that finishes
    /// after a bump is shown in its cell but never cached. Reset with the strip.
    private final Map<Integer, Integer> versions = new HashMap<>();

    /**
     * True while one render is in flight; pump returns early while it is set, so renders never
     * overlap. Every completion clears it, stale or not.
     */
    private boolean running;
    /// Coalesces a burst of display requests into one worker pickup.
    private boolean pumpPosted;
    /// The render scale the cache holds; on a change the cached images are
    /// dropped and re-rendered the next time they are shown.
    private double cacheScale = 1;

    /**
     * Every ThumbCell registers itself here; weak keys let discarded cells be collected without
     * removal. A cell with no parent counts as not shown.
     */
    private final Set<ThumbCell> cells = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Null until reset binds a document; picture queues nothing and pump does nothing while it is
     * null.
     */
    private PageSource source;
    /** Incremented per document so a late completion of an old document never caches. */
    private volatile int token;

    /**
     * Registers the size listener after the first applyLabels, then calls resize once directly,
     * because the listener only fires on later changes.
     */
    ThumbnailPanel(Executor workers, IntConsumer onPick, Supplier<Number> outputScale) {
        this.workers = workers;
        this.onPick = onPick;
        this.outputScale = outputScale;
        // The retry restarts the loop by calling pump directly after 400 ms.
        this.retry.setOnFinished(e -> pump());
        getStyleClass().add("jux-pdf-side");
        list.getStyleClass().addAll("jux-flat-list", "jux-pdf-thumbs");
        /* Provisional; resize() below sets the height for the current size. */
        list.setCellHeight(BOX_H + 44);
        list.setSelectionMode(SelectionModel.Mode.SINGLE);
        list.setCellFactory(l -> new ThumbCell(l));
        /* A wide strip flows into more columns, up to twelve per row. */
        list.setMaxCellsPerRow(12);
        Icon smaller = new Icon("minus");
        Icon larger = new Icon("plus");
        smaller.getStyleClass().add("jux-pdf-thumbs-size-icon");
        larger.getStyleClass().add("jux-pdf-thumbs-size-icon");
        // Icons ignore the mouse by default; these two are clicked.
        smaller.setMouseTransparent(false);
        larger.setMouseTransparent(false);
        /* Step the size by 0.2 within the slider's range. */
        smaller.setOnMouseClicked(e -> size.set(Math.max(MIN_SIZE, size.get() - 0.2)));
        larger.setOnMouseClicked(e -> size.set(Math.min(MAX_SIZE, size.get() + 0.2)));
        sizeSlider.getStyleClass().add("jux-pdf-thumbs-size");
        /* Kept out of focus traversal; the +/- icons adjust the size too. */
        sizeSlider.setFocusTraversable(false);
        sizeSlider.valueProperty().bindBidirectional(size);
        HBox.setHgrow(sizeSlider, Priority.ALWAYS);
        HBox sizeRow = new HBox(6, smaller, sizeSlider, larger);
        sizeRow.setAlignment(Pos.CENTER);
        sizeSlider.setId("thumbs-size");
        // The track node exists only once a skin is installed, so the fill is redrawn on a skin
        // change as well as on a value change.
        sizeSlider.skinProperty().addListener(o -> fillTrack());
        sizeSlider.valueProperty().addListener(o -> fillTrack());
        VBox head = new VBox(sizeRow);
        head.getStyleClass().add("jux-pdf-thumbs-head");
        VBox.setVgrow(list, Priority.ALWAYS);
        getChildren().add(new VBox(head, list));
        applyLabels();
        this.size.addListener((o, was, now) -> resize());
        resize();
        /* Re-center the selection when the strip is added to a scene. */
        sceneProperty().addListener((o, was, now) -> {
            if (now != null) revealAfterLayout();
        });
    }

    /**
     * The size multiplier of the thumbnails: 1.0 is the default tile, bound
     * bidirectionally to the size slider.
     */
    DoubleProperty sizeProperty() {
        return size;
    }

    /** Install the labels; null resets to English. */
    void setLabels(ThumbnailLabels labels) {
        this.labels = labels == null ? ThumbnailLabels.ENGLISH : labels;
        applyLabels();
    }

    private void applyLabels() {
        /* The size tooltip on the slider. */
        Tooltip tip = new Tooltip(labels.size());
        tip.getStyleClass().add("jux-tooltip");
        Tooltip.install(sizeSlider, tip);
    }

    /** Colors the slider track up to the thumb with the accent color. */
    private void fillTrack() {
        // Before the skin exists the lookup finds no track and nothing is styled.
        if (!(sizeSlider.lookup(".track") instanceof Region track)) return;
        // The thumb's position as a percent of the range: size 1 gives (1 - 0.6) / 1.2 * 100 =
        // 33.3, and both gradient stops sit at that percent for a hard edge.
        double at = (sizeSlider.getValue() - MIN_SIZE) / (MAX_SIZE - MIN_SIZE) * 100;
        track.setStyle(String.format(Locale.ROOT,
                "-fx-background-color: linear-gradient(to right, -jux-accent %.1f%%, -jux-border-strong %.1f%%);",
                at, at));
    }

    /** The strip width that fits a thumbnail at this size. */
    static double widthFor(double size) {
        // Size 1 gives round(116 + 80) = 196; size 1.8 gives round(208.8 + 80) = 289.
        return Math.round(BOX_W * size + 80);
    }

    private void resize() {
        double s = size.get();
        /* Cell height: the thumbnail box plus room for the page number. */
        list.setCellHeight(Math.round(BOX_H * s + 44));
        /* Minimum cell width: the thumbnail box plus padding. */
        list.setMinCellWidthBreakPoint(Math.round(BOX_W * s + 28));
        // The cache, queue and failure set are cleared before the cells are repainted, so
        // picture() below misses and queues every visible page afresh.
        cache.clear();
        pending.clear();
        queue.clear();
        failed.clear();
        /* Images rendered at the old size no longer fit the cells: void any
         * in flight, and let the queue refill the cache at the new size. */
        sizeToken++;
        /* Resize the cells showing a page and queue their pictures again. */
        for (ThumbCell cell : cells) {
            // picture() now returns null, so each cell shows a placeholder at the new size until
            // its render arrives.
            if (cell.getItem() != null) cell.setPicture(picture(cell.getItem()));
        }
    }

    /**
     * Bind the strip to a document.
     *
     * @par Parameters
     * src   the document
     * count its page count
     * @end
     */
    void reset(PageSource src, int count) {
        // A render in flight polls epoch == token as its keep-going check, so bumping the token
        // both stops it and marks its result stale.
        token++;
        source = src;
        cache.clear();
        pending.clear();
        queue.clear();
        failed.clear();
        versions.clear();
        list.getSelectionModel().clearSelection();
        // A null source yields an empty list whatever the count.
        Integer[] idx = new Integer[src == null ? 0 : count];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        /* The selection was just cleared; the next setCurrent must select and
         * reveal its page even if it is the same one as before. */
        list.setItems(FXCollections.observableArrayList(idx));
        revealAfterReset = true;
    }

    /**
     * Show the current page as selected and reveal it.
     *
     * @par Parameters
     * page zero-based current page
     * @end
     */
    void setCurrent(int page) {
        // Out-of-range pages are ignored, which includes every page while the list is empty.
        if (page < 0 || page >= list.getItems().size()) return;
        /* An unchanged selection is skipped, unless a reset asked for a
         * reveal. */
        List<Integer> selected = list.getSelectionModel().getSelectedItems();
        // The selected Integer is unboxed here, so this compares page numbers by value.
        if (selected.size() == 1 && selected.getFirst() == page && !revealAfterReset) return;
        revealAfterReset = false;
        list.getSelectionModel().select(Integer.valueOf(page));
        revealAfterLayout();
    }

    /**
     * Reveal the selected page after the next layout pulse. While the list has
     * no height yet, the reveal re-defers up to three times.
     */
    private void revealAfterLayout() {
        Scene scene = getScene();
        // One armed listener at a time; with no scene nothing is armed, and the scene listener
        // calls this again once the strip is added.
        if (scene == null || revealPosted) return;
        revealPosted = true;
        /* A one-shot listener: it releases the guard first, then removes
         * itself outside of the pulse that invoked it. */
        Runnable[] once = new Runnable[1];
        once[0] = () -> {
            // The listener can fire on a later pulse before its removal has run; the cleared flag
            // turns those calls into no-ops.
            if (!revealPosted) return;
            revealPosted = false;
            Platform.runLater(() -> scene.removePostLayoutPulseListener(once[0]));
            List<Integer> now = list.getSelectionModel().getSelectedItems();
            /* Only a list with a real height can scroll to the row. */
            if (now.size() == 1 && list.getHeight() > 0) {
                revealTries = 0;
                list.ensureVisible(now.getFirst().intValue());
            } else if (now.size() == 1 && revealTries++ < 3) {
                Platform.runLater(this::revealAfterLayout);
            }
        };
        scene.addPostLayoutPulseListener(once[0]);
        // Forces a pulse so the listener runs even when nothing else is dirty.
        Platform.requestNextPulse();
    }

    /** Whether the executor rejected the work, possibly wrapped in a CompletionException. */
    private static boolean refused(Throwable error) {
        // Both a bare RejectedExecutionException and one wrapped in a CompletionException count as
        // a refusal; any other error does not.
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause() : error;
        return cause instanceof RejectedExecutionException;
    }

    /**
     * Void thumbnails whose page content changed: they are removed from the
     * cache and the failure set and their versions are bumped, so renders
     * already in flight cannot cache the old image. Runs on the FX thread.
     *
     * @par Parameters
     * pages zero-based pages whose content changed
     * @end
     */
    void invalidate(Iterable<Integer> pages) {
        for (Integer page : pages) {
            cache.remove(page);
            failed.remove(page);
            // An absent page starts at 1; otherwise its version grows by one, which a render
            // already in flight compares against on completion.
            versions.merge(page, 1, Integer::sum);
        }
        // The pages are not queued here; once the queue runs dry, the pump's sweep finds displayed
        // cells without a cached image and requeues them.
        schedulePump();
    }

    /** The cached picture for a page, queuing it for render on a miss. */
    private Image picture(int page) {
        double scale = scale();
        /* Images rasterized for another output scale: drop the whole cache
         * and let the queue refill it. */
        if (scale != cacheScale) {
            cache.clear();
            pending.clear();
            queue.clear();
            failed.clear();
            cacheScale = scale;
        }
        Image hit = cache.get(page);
        if (hit == null && source != null) {
            if (pending.contains(page)) {
                /* Already queued; move it to the front so the most recently
                 * shown pages render first. */
                if (queue.remove(page)) queue.addFirst(page);
            } else {
                pending.add(page);
                queue.addFirst(page);
                /* The bound: drop the oldest requests from the tail. */
                while (queue.size() > QUEUE) pending.remove(queue.removeLast());
            }
            schedulePump();
        }
        // Null on a miss; the cell then shows its placeholder.
        return hit;
    }

    /** Defer a pump to a later FX turn: one worker pickup per burst. */
    private void schedulePump() {
        if (pumpPosted) return;
        pumpPosted = true;
        // The flag is cleared before pumping, so requests made during the pump post a fresh turn.
        Platform.runLater(() -> {
            pumpPosted = false;
            pump();
        });
    }

    private void pump() {
        if (running || source == null) return;
        /* At most one sweep per run. Entries already cached or no longer
         * shown are dropped until one is found that needs rendering. */
        boolean swept = false;
        Integer next = null;
        while (next == null) {
            Integer head = queue.pollFirst();
            if (head == null) {
                // The sweep runs at most once per pump; if it queued nothing, the loop ends with
                // no render started.
                if (!swept && sweep()) { swept = true; continue; }
                return;
            }
            if (cache.containsKey(head)) { pending.remove(head); continue; }
            // A page no longer shown is dropped here; its cell's update queues it again if it
            // scrolls back into view.
            if (shown(head)) next = head; else pending.remove(head);
        }
        render(next);
    }

    /**
     * Re-queue every displayed cell that still wants a thumbnail, is not known
     * to fail and has none pending. Runs from the pump when the queue is empty.
     *
     * @return whether any page was queued
     */
    private boolean sweep() {
        boolean any = false;
        for (ThumbCell cell : cells) {
            Integer item = cell.getItem();
            // A cell without a parent is not laid out and is skipped.
            if (item == null || cell.getParent() == null) continue;
            if (cache.containsKey(item) || failed.contains(item)) continue;
            // add returns false for a page already pending, so the sweep never duplicates a queue
            // entry.
            if (pending.add(item)) { queue.addLast(item); any = true; }
        }
        return any;
    }

    /** Is the page currently laid out as a real cell? */
    private boolean shown(int page) {
        for (ThumbCell cell : cells) {
            if (cell.getParent() != null && Objects.equals(cell.getItem(), page)) return true;
        }
        return false;
    }

    private void render(int page) {
        running = true;
        // Snapshots of the document token, cache scale and page version, compared on completion to
        // classify the result.
        int epoch = token;
        double scale = cacheScale;
        int version = versions.getOrDefault(page, 0);
        /* Results of a render that straddled a size, document or scale change
         * are dropped. */
        int born = sizeToken;
        /* The render keeps going only while the document is unchanged. */
        PageThumbnail.render(source, page, BOX_W * size.get(), BOX_H * size.get(), scale,
                        workers, () -> epoch == token)
                .whenComplete((img, error) -> Platform.runLater(() -> {
                    running = false;
                    // A stale result leaves pending alone; the reset, resize or scale change that
                    // made it stale has already emptied it.
                    boolean stale = born != sizeToken || epoch != token || scale != cacheScale;
                    if (!stale) {
                        pending.remove(page);
                        if (refused(error)) {
                            /* The executor refused the work; try again shortly. */
                            retry.playFromStart();
                            return;
                        }
                        if (img == null) {
                            // A null image from any error other than a refusal marks the page
                            // failed, and the sweep skips it from then on.
                            failed.add(page);
                        } else if (version != versions.getOrDefault(page, 0)) {
                            /* The page changed while this rendered: show the
                             * image but never cache it. */
                            for (ThumbCell cell : cells) {
                                if (Objects.equals(cell.getItem(), page)) cell.setPicture(img);
                            }
                        } else {
                            cache.put(page, img);
                            while (cache.size() > CACHE) cache.remove(cache.keySet().iterator().next());
                            for (ThumbCell cell : cells) {
                                if (Objects.equals(cell.getItem(), page)) cell.setPicture(img);
                            }
                        }
                    }
                    // Every completion except a refusal continues the loop, even a stale one.
                    pump();
                }));
    }

    /**
     * If the output scale changed, drop the cached images and re-queue the
     * pages the strip is showing. Cells refill as the queue drains.
     */
    void rescale() {
        // Otherwise the first picture() call below sees the new scale, empties the cache and
        // adopts it; the following calls only queue.
        if (scale() == cacheScale) return;
        for (ThumbCell cell : cells) {
            if (cell.getItem() != null) cell.setPicture(picture(cell.getItem()));
        }
    }

    /** The output scale, at least 1; 1 when unknown. */
    private double scale() {
        Number s = outputScale.get();
        // For example 2 gives 2, 0.5 gives 1 and null gives 1.
        return s == null ? 1 : Math.max(1, s.doubleValue());
    }

    /**
     * One grid tile: the page image on a sheet above the page label.
     */
    private final class ThumbCell extends NfxCell<Integer> {

        private final ImageView view = new ImageView();
        private final StackPane sheet = new StackPane(view);
        private final Label number = new Label();
        private final VBox box = new VBox(6, sheet, number);

        ThumbCell(NfxListView<Integer> owner) {
            super(owner);
            getStyleClass().add("jux-pdf-thumb-cell");
            sheet.getStyleClass().add("jux-pdf-thumb");
            /* The sheet never grows past its preferred size. */
            sheet.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            number.getStyleClass().add("jux-pdf-thumb-number");
            view.setPreserveRatio(true);
            view.setSmooth(true);
            box.setAlignment(Pos.CENTER);
            setGraphics(box);
            /* Pick the page on a primary click that did not drag; empty
             * cells are ignored. */
            addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                Integer page = getItem();
                if (e.getButton() == MouseButton.PRIMARY && page != null
                        && e.isStillSincePress()) {
                    onPick.accept(page);
                }
            });
            // Registration lets the panel push finished images into cells and test which pages are
            // shown.
            cells.add(this);
        }

        @Override
        public void update(Integer item) {
            // An empty cell gets a null item and is blanked.
            super.update(item);
            if (item == null) {
                view.setImage(null);
                number.setText("");
                return;
            }
            String label = source == null ? null : source.pageLabel(item);
            // A missing or blank page label falls back to the one-based number, so page 0 shows
            // "1".
            number.setText(label == null || label.isBlank() ? String.valueOf(item + 1) : label);
            setPicture(picture(item));
        }

        /**
         * Show an image, or a blank placeholder for null, and size the sheet
         * to the image at the output scale.
         *
         * @par Parameters
         * img page image
         * @end
         */
        void setPicture(Image img) {
            view.setImage(img);
            if (img == null) {
                // Placeholder with a fixed aspect ratio: size 1 gives 115.5 by 150.
                sheet.setPrefSize(BOX_H * size.get() * 0.77, BOX_H * size.get());
                return;
            }
            double scale = scale();
            // Image pixels are converted to logical units, e.g. a 232 by 300 image at scale 2
            // fills 116 by 150.
            double w = img.getWidth() / scale;
            double h = img.getHeight() / scale;
            view.setFitWidth(w);
            view.setFitHeight(h);
            sheet.setPrefSize(w, h);
        }
    }
}
