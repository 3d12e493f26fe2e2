/*
 * Lays out a document's pages in rows inside a ScrollPane and renders only the pages near the
 * viewport. Measuring, rendering, text loading, search and copy run on the Executor, and their
 * results come back through Platform.runLater. Each task is stamped with counters: token for the
 * document, generation for the layout and scale, searchToken, copies, and a per-page version. A
 * result whose stamp no longer matches is dropped. computeRows and then computeLayout rebuild the
 * position arrays. Every scroll, zoom or resize leads to refreshVisible, which picks the wanted
 * pages, requests images and text, releases memory and updates the current page.
 */
package com.daldevo.it.juxviewer.view;

import com.daldevo.it.juxviewer.ui.Icon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Window;
import javafx.util.Duration;

import xss.it.juxviewer.PageMode;
import xss.it.juxviewer.SidePanel;
import xss.it.juxviewer.Spread;
import xss.it.juxviewer.Tool;
import xss.it.juxviewer.ZoomMode;

/**
 * Scrollable view of a {@link PageSource}: lazy rendering, text selection, search, and links.
 */
public class PdfView extends BorderPane {

    /** Screen pixels per PDF point at 100% zoom (96 / 72). */
    static final double PX_PER_POINT = 96.0 / 72.0;

    /**
     * Spacing in logical pixels between rows, between pages in a row, and around the whole
     * document. Half of it also decides which row or page owns a point that falls in a gap, in
     * rowAtY and pageAt.
     */
    static final double GAP = 14;
    /** Pages larger than this render by visible regions instead of as one whole image. */
    static final long WHOLE_PIXELS = 6_000_000;
    /** Ceiling for a single region image; zoomed-in crops shrink to stay under it. */
    static final long MAX_REGION_PIXELS = 12_000_000;
    /** Largest edge of one rendered image. */
    static final int MAX_SIDE = 8192;
    /** Extra device pixels rendered around the viewport so small scrolls stay crisp. */
    static final int REGION_MARGIN = 256;
    /** Budget for whole-page bitmaps kept so returning to a page does not rerender. */
    static final long CACHE_PIXELS = 24_000_000;
    /** Pages beyond the wanted range whose text is kept too. */
    static final int TEXT_MARGIN = 20;
    /** Pages with matches per batch sent to the FX thread. */
    private static final int SEARCH_BATCH_PAGES = 32;
    /** Matches per batch sent to the FX thread. */
    private static final int SEARCH_BATCH_HITS = 4000;
    /**
     * Even a small batch is sent once it has waited 100 ms, so matches keep appearing during a
     * long scan that finds little.
     */
    private static final long SEARCH_BATCH_NANOS = 100_000_000;
    /** A submitted task never runs longer than this; the remainder reschedules itself. */
    private static final long SCAN_SLICE_NANOS = 50_000_000;

    /** Movement below this distance is a click rather than a selection drag. */
    private static final double DRAG_SLOP = 4;
    /** Scroll distance of one arrow key press. */
    private static final double ARROW_STEP = 48;

    /**
     * Runs every background job: measuring, rendering, text and link loading, searching and
     * copying. Each submit catches RejectedExecutionException and undoes the state it had set,
     * such as the busy flag, loading or searching.
     */
    private final Executor workers;

    /**
     * Hosts pagesPane. Its vvalue and hvalue run from 0 to 1 and are turned into pixel offsets by
     * offY and offX, so all layout math works in pane pixels.
     */
    private final ScrollPane scroll = new ScrollPane();
    /**
     * Places every PageFrame from tops, frameX and the slot sizes, and rotates each one for the
     * view rotation.
     */
    private final PagesPane pagesPane = new PagesPane();
    /**
     * Its visibility is bound to the loading property, so it shows only while a source is being
     * measured.
     */
    private final Label loadingLabel = new Label();
    /**
     * Stacks the loading label over the scroll pane, so the label overlays the pages rather than
     * replacing them.
     */
    private final StackPane center = new StackPane();

    // ---- layout ----

    private final List<PageFrame> frames = new ArrayList<>();
    /** Top y of each page slot, one per frame. */
    private double[] tops = new double[0];
    /** Rendered size of each page, unrotated. */
    private double[] widths = new double[0];
    /**
     * Paired with widths: page size at the current scale in logical pixels, rounded and at least
     * 1, before the view rotation is applied.
     */
    private double[] heights = new double[0];
    /** Largest page size in points. */
    private double maxPageW, maxPageH;
    /** Rendered top-left x of each page inside its own row. */
    private double[] lefts = new double[0];
    /**
     * The space a page takes after view rotation. It equals widths and heights for even quarter
     * turns and is swapped for odd ones.
     */
    private double[] slotW = new double[0], slotH = new double[0];

    /** Row index of each page. */
    private int[] rowOf = new int[0];
    /** Start page of each row, plus a sentinel equal to the page count at the end. */
    private int[] rowFirst = {0};
    /**
     * For each row: its top y, the height of its tallest slot, and its width including inner gaps.
     * A lone page in a spread row counts as two slots.
     */
    private double[] rowTop = new double[0], rowH = new double[0], rowW = new double[0];

    /**
     * In SINGLE mode this is the only row laid out for display. relayout, scrollToPage and
     * turnPage keep it in step with the current page.
     */
    private int currentRow;
    /** Wheel turns page by page in SINGLE mode; this keeps a fast wheel from jumping two. */
    private long lastWheelTurn = Long.MIN_VALUE / 2;
    /**
     * Preferred size of pagesPane: the whole document extent including GAP margins, or zero with
     * no pages. In SINGLE mode it covers only the shown row.
     */
    private double totalH, totalW;

    // ---- zoom ----

    private double scale = PX_PER_POINT;
    /** Source the laid-out frames were built for. */
    private PageSource source;
    /** Bumped by dispose(); stale background tasks compare against it. */
    private volatile int token;
    /**
     * Incremented by each copySelection. A CopyScan whose number is no longer the latest stops, so
     * only the newest copy reaches the clipboard. It is atomic because worker threads read it.
     */
    private final AtomicInteger copies = new AtomicInteger();
    /** Layout generation. Async results compare against it so zoom or source changes win. */
    private volatile int generation;
    /** Pages to render: the visible ones and one on each side. */
    private volatile int wantedFrom, wantedTo = -1;

    // ---- rendering and memory ----

    private final Map<Integer, Image> cache = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Running sum of width times height of the images in cache. cachePut and uncache keep it in
     * step, and it is compared against CACHE_PIXELS.
     */
    private long cachedPixels;
    /** Character boxes per page, in page point units, from the source. */
    private final Map<Integer, TextLayout> layouts = new ConcurrentHashMap<>();
    /**
     * Link areas per page, loaded together with the text. trimText and refreshPages drop them
     * along with the layouts.
     */
    private final Map<Integer, List<LinkArea>> links = new ConcurrentHashMap<>();
    /**
     * Pages whose text load is in flight. ensureText uses the result of add as the duplicate
     * guard, so a page is loaded at most once at a time.
     */
    private final Set<Integer> loadingText = new HashSet<>();
    /** Bumped whenever a page is refreshed, so text loaded for an older version is dropped. */
    private final Map<Integer, Integer> textVersions = new HashMap<>();
    /** Page whose current match is revealed once its text arrives. */
    private int revealWhenLoaded = -1;
    /** A scrollToPage issued while the document is still measuring; applied once frames exist. */
    private int pendingPage = -1;
    /** Search token whose first match is marked without scrolling to it. */
    private int quietSearch = -1;
    /** Up to this many refreshed pages are re-searched one by one instead of restarting the search. */
    private static final int FEW_PAGES = 16;
    /**
     * The topPoints that goes with pendingPage, applied by buildFrames once the frames exist.
     */
    private double pendingTop;
    /** Counts pending-page placements, so an older anchor placement yields to a newer one. */
    private int placements;
    /** Actions run after the next layout pulse. */
    private List<Runnable> afterPulse = new ArrayList<>();
    /**
     * Registered as the scene's post-layout pulse listener. The list is swapped out before it
     * runs, so actions queued while it runs go into the fresh list for a later pulse and never
     * change the list being iterated.
     */
    private final Runnable drainLayout = () -> {
        // Most pulses have nothing queued, and this returns before any allocation.
        if (afterPulse.isEmpty()) return;
        var run = afterPulse;
        afterPulse = new ArrayList<>();
        run.forEach(Runnable::run);
    };
    /** The page last scrolled to and the offset it left, kept current until the view moves. */
    private int requestedPage = -1;
    /**
     * The offY value taken just after scrollToPage. While the view stays within 1 px of it,
     * refreshVisible keeps requestedPage as the current page instead of probing.
     */
    private double requestedOffY;
    // ---- observable state ----

    private final ReadOnlyDoubleWrapper zoom = new ReadOnlyDoubleWrapper(this, "zoom", 1.0);
    /**
     * Starts as FIT_WIDTH. Any explicit zoom switches it to CUSTOM, and only the fitted modes are
     * recomputed on resize or relayout.
     */
    private final ReadOnlyObjectWrapper<ZoomMode> zoomMode =
            new ReadOnlyObjectWrapper<>(this, "zoomMode", ZoomMode.FIT_WIDTH);
    /**
     * Zero-based index of the page shown as current, chosen by refreshVisible or set by
     * scrollToPage.
     */
    private final ReadOnlyIntegerWrapper currentPage =
            new ReadOnlyIntegerWrapper(this, "currentPage", 0);
    /**
     * Number of laid-out pages: zero until buildFrames runs and again after dispose.
     */
    private final ReadOnlyIntegerWrapper pageCount =
            new ReadOnlyIntegerWrapper(this, "pageCount", 0);
    /**
     * A change only updates the cursor. Press handling reads the tool at each press.
     */
    private final ObjectProperty<Tool> tool =
            new SimpleObjectProperty<>(this, "tool", Tool.SELECT);
    private final ObjectProperty<SidePanel> sidePanel =
            new SimpleObjectProperty<>(this, "sidePanel", SidePanel.NONE);
    /**
     * Changes trigger relayout, which keeps the current page in view.
     */
    private final ObjectProperty<PageMode> pageMode =
            new SimpleObjectProperty<>(this, "pageMode", PageMode.CONTINUOUS);
    private final ObjectProperty<Spread> spread =
            new SimpleObjectProperty<>(this, "spread", Spread.NONE);
    /**
     * Held as a canonical 0 to 3 quarter-turn count by the listener in the constructor. toFrame,
     * fromPage and the frame rotation all switch on it.
     */
    private final IntegerProperty viewRotation = new SimpleIntegerProperty(this, "viewRotation", 0);

    /**
     * True only when both endpoints exist and differ, so a collapsed caret after a plain click is
     * not a selection.
     */
    private final ReadOnlyBooleanWrapper hasSelection =
            new ReadOnlyBooleanWrapper(this, "hasSelection");
    /**
     * Size of matches, updated after every insertion or removal.
     */
    private final ReadOnlyIntegerWrapper matchCount =
            new ReadOnlyIntegerWrapper(this, "matchCount", 0);
    /**
     * Index into matches, or -1 for none. It is shifted whenever matches are inserted or removed
     * before it.
     */
    private final ReadOnlyIntegerWrapper currentMatch =
            new ReadOnlyIntegerWrapper(this, "currentMatch", -1);
    /**
     * True from search until its scan ends. The final runLater clears it only if that search is
     * still the current one.
     */
    private final ReadOnlyBooleanWrapper searching =
            new ReadOnlyBooleanWrapper(this, "searching");
    /**
     * Set while a print job runs. print returns at once while it is set, so jobs never overlap.
     */
    private final ReadOnlyBooleanWrapper printing =
            new ReadOnlyBooleanWrapper(this, "printing");
    /**
     * True from setSource until buildFrames runs or the executor refuses. Unlike the other state
     * properties it is writable from outside.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(this, "loading");
    // ---- text selection ----

    private Caret anchor, focus;
    /** Endpoints guessed while their page text was still loading, with the points they came from. */
    private Hit anchorHit;
    /**
     * The exact Caret object placed as anchor from a guess. settleGuesses compares by identity, so
     * a guess the user has since replaced is not overwritten.
     */
    private Caret anchorGuess;
    /**
     * Page point where the focus was guessed, kept so the real caret can be computed when the
     * page's text arrives.
     */
    private Hit focusHit;
    /**
     * The guessed focus Caret itself, compared by identity in settleGuesses like anchorGuess.
     */
    private Caret focusGuess;
    /**
     * selecting lasts through a primary selection drag, panning through a pan drag, and spaceHeld
     * while Space is down. spaceUsed records that a pan happened during the current Space hold, so
     * releasing Space does not also page.
     */
    private boolean selecting, panning, spaceHeld, spaceUsed;
    /**
     * Pointer position at the press, and the scroll offsets at the start of a pan. The pan offset
     * is the start offset minus the pointer's travel.
     */
    private double pressSceneX, pressSceneY, panStartX, panStartY;
    /** Link under the press, followed on release unless the pointer dragged. */
    private LinkArea pendingLink;
    /**
     * Set once the pointer moves more than DRAG_SLOP from the press. After that a pending link is
     * no longer followed.
     */
    private boolean dragged;
    /** Where the pointer is, so auto-scrolling can keep extending the selection unattended. */
    private double lastSceneX, lastSceneY;
    /**
     * Fires once per frame while a selection drag is held outside the scroll pane.
     */
    private final AnimationTimer autoScroll = new AnimationTimer() {
        @Override public void handle(long now) { autoScrollStep(); }
    };
    /**
     * Mirrors whether the timer runs, so start and stop are called only on real transitions.
     */
    private boolean autoScrolling;

    // ---- search ----

    private final List<Match> matches = new ArrayList<>();
    /**
     * Volatile because SearchScan and refresh tasks compare against it from worker threads. Every
     * new search or clear increments it.
     */
    private volatile int searchToken;
    /** A match index held through an async refresh, clamped when its pages come back. */
    private final Map<Integer, Integer> heldMatches = new HashMap<>();
    /**
     * Kept so refreshPages can run the same query again on changed pages. null means there is no
     * active search.
     */
    private SearchQuery lastSearch;
    // ---- misc ----

    private final Tooltip linkTip = new Tooltip();
    /**
     * Tracks whether the tooltip is installed, so install and uninstall are not repeated on every
     * mouse move.
     */
    private boolean linkTipInstalled;

    /**
     * One menu reused for every request. Its items are rebuilt each time it opens.
     */
    private final ContextMenu menu = new ContextMenu();
    /**
     * Copy command. It is disabled without a selection or when the source does not allow copying.
     */
    private final MenuItem copyItem = new MenuItem();
    /**
     * Selects the whole document.
     */
    private final MenuItem selectAllItem = new MenuItem();
    /**
     * Sends the start of the selection to onSearchRequest. It is shown only when a callback is set
     * and the selection has visible text.
     */
    private final MenuItem searchItem = new MenuItem();
    /**
     * Hidden and shown together with searchItem.
     */
    private final SeparatorMenuItem searchSeparator = new SeparatorMenuItem();
    /** Extension-contributed entries, appended after the built-in viewer commands. */
    private final ObservableList<MenuItem> menuExtras = FXCollections.observableArrayList();
    /** Replaceable text surface, kept separate from input and rendering. */
    private Labels labels = Labels.ENGLISH;
    /**
     * Receives external link targets. Without it, such links do nothing.
     */
    private Consumer<String> onOpenUri;
    /**
     * Receives the text chosen for a search from the context menu.
     */
    private Consumer<String> onSearchRequest;
    /**
     * Receives whether a print job completed. It is called after printing is cleared.
     */
    private Consumer<Boolean> onPrinted;

    // ---- views and panels ----

    private ThumbnailPanel thumbnails;
    /** Thumbnail size is a view preference, not panel state: the panel may not exist yet. */
    private final DoubleProperty thumbnailSize = new SimpleDoubleProperty(this, "thumbnailSize", 1.0);
    /**
     * Applied when the thumbnail panel is created, or at once if it already exists.
     */
    private ThumbnailLabels thumbnailLabels = ThumbnailLabels.ENGLISH;
    /**
     * Created lazily the first time the OUTLINE side panel is chosen.
     */
    private OutlinePanel outline;
    /** Current output scale (device pixels per logical pixel), tracked from the scene's window. */
    private final ObservableValue<Number> windowScale = sceneProperty()
            .flatMap(Scene::windowProperty)
            .flatMap(Window::outputScaleXProperty);
    /**
     * Last positive output scale seen. It is 1.0 until a window is known, and the window-scale
     * listener compares against it so an unchanged value does not rerender.
     */
    private double lastOutputScale = 1.0;
    /** Externally provided panels swapped into the side slot when the side panel selects them. */
    private final Map<SidePanel, javafx.scene.Node> otherPanels = new HashMap<>();

    /**
     * Wires the scroll pane, input handlers, menu and property listeners. No document is shown
     * until setSource.
     */
    public PdfView(Executor workers) {
        // The executor is required because nothing can render without it.
        this.workers = Objects.requireNonNull(workers, "workers");

        getStyleClass().add("jux-pdf-view");

        // The pages pane is the scroll content, so ScrollPane offsets move every page together.
        scroll.setContent(pagesPane);
        scroll.getStyleClass().addAll("jux-scroll", "jux-pdf-scroll");
        // Zooming must be able to exceed the viewport; fit modes choose a smaller value.
        scroll.setFitToWidth(false);
        scroll.setFitToHeight(false);
        // SELECT uses drag for text; HAND explicitly opts into document dragging.
        scroll.setPannable(false);
        // Focus on the scroll pane is what lets the key filters below receive keys.
        scroll.setFocusTraversable(true);

        loadingLabel.getStyleClass().add("jux-pdf-loading");
        // The label appears only while measuring runs.
        loadingLabel.visibleProperty().bind(loading);
        // Mouse-transparent so clicks pass through to the scroll pane under it.
        loadingLabel.setMouseTransparent(true);

        center.getChildren().addAll(scroll, loadingLabel);
        // The stack of scroll pane and label fills the BorderPane center. The left slot is kept
        // for side panels.
        setCenter(center);
        // Deferred layout actions drain after each layout pulse of the current scene.
        sceneProperty().addListener((o, was, now) -> {
            // The pulse listener moves with the view from one scene to the next.
            if (was != null) was.removePostLayoutPulseListener(drainLayout);
            if (now != null) {
                now.addPostLayoutPulseListener(drainLayout);
                // Asks for a pulse so actions queued while detached drain soon.
                Platform.requestNextPulse();
            } else if (!afterPulse.isEmpty()) {
                // Detached before the next pulse: still run the deferred actions.
                var run = afterPulse;
                afterPulse = new ArrayList<>();
                // Runs them on a later FX turn, since no scene pulse will come.
                Platform.runLater(() -> run.forEach(Runnable::run));
            }
        });
        // Resize handling and refitting start here. See viewportChanged.
        scroll.viewportBoundsProperty().addListener((o, was, b) -> viewportChanged(was, b));
        // Every scroll step re-evaluates which pages are wanted and which page is current.
        scroll.vvalueProperty().addListener(o -> refreshVisible());
        scroll.hvalueProperty().addListener(o -> refreshVisible());
        // Moving to a display with a different backing scale must re-render everything crisply.
        windowScale.addListener(o -> {
            // Ignores null, non-positive or unchanged scales, for example when the window is still
            // unknown.
            var now = windowScale.getValue();
            if (now == null || now.doubleValue() <= 0 || now.doubleValue() == lastOutputScale) return;
            lastOutputScale = now.doubleValue();
            // Incrementing generation makes every shown image stale, so requestRender produces new
            // images at the new device density.
            generation++;
            refreshVisible();
            if (thumbnails != null) thumbnails.rescale();
        });
        // These are filters, so they run before the ScrollPane's own handling. A consumed
        // Ctrl+wheel zooms without also scrolling the viewport.
        scroll.addEventFilter(ScrollEvent.SCROLL, e -> onScroll(e));
        scroll.addEventFilter(KeyEvent.KEY_PRESSED, e -> onKeyPressed(e));
        scroll.addEventFilter(KeyEvent.KEY_RELEASED, e -> onKeyReleased(e));
        // If focus leaves while Space is held, no release will arrive. Clearing spaceHeld here
        // keeps the hand cursor and pan mode from sticking.
        scroll.focusedProperty().addListener((o, was, now) -> {
            if (!now && spaceHeld) {
                spaceHeld = false;
                pagesPane.setCursor(tool.get() == Tool.HAND ? Cursor.OPEN_HAND : Cursor.DEFAULT);
            }
        });

        // The pane receives drags even when the cursor leaves the viewport, so extending a
        // selection toward an off-screen page never dead-ends at the edge.
        pagesPane.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> onPressed(e));
        // Dragging either pans or extends the selection, depending on what the press started.
        pagesPane.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> onDragged(e));
        // Release ends pan or selection and follows a clicked link.
        pagesPane.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> onReleased(e));
        // Moves only update the cursor and the link tooltip.
        pagesPane.addEventHandler(MouseEvent.MOUSE_MOVED, e -> onMoved(e));
        // The menu opens only over pages, and only once a document has frames.
        pagesPane.addEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> onContextMenu(e));
        // A click elsewhere must dismiss the menu and only dismiss it.
        addEventFilter(MouseEvent.MOUSE_PRESSED, e -> closeMenuOnPress(e));
        // Any scroll or zoom change closes the menu, since its position no longer matches the
        // content under it.
        addEventFilter(ScrollEvent.SCROLL, e -> menu.hide());
        zoom.addListener((o, was, now) -> menu.hide());

        // A 350 ms delay keeps the tooltip from flashing while the pointer crosses links.
        linkTip.setShowDelay(Duration.millis(350));
        linkTip.getStyleClass().add("jux-tooltip");

        copyItem.setGraphic(new Icon("copy"));
        selectAllItem.setGraphic(new Icon("text-select"));
        // The accelerators are shown in the menu. The keys themselves are handled by onKeyPressed
        // while the scroll pane has focus.
        copyItem.setAccelerator(javafx.scene.input.KeyCombination.keyCombination("Shortcut+C"));
        selectAllItem.setAccelerator(javafx.scene.input.KeyCombination.keyCombination("Shortcut+A"));
        searchItem.setGraphic(new Icon("search"));
        copyItem.setOnAction(e -> copySelection());
        selectAllItem.setOnAction(e -> selectAll());
        // Builds the query from the current selection when the item is chosen, not when the menu
        // opened.
        searchItem.setOnAction(e -> {
            // Searches for the start of the selection, at most 120 characters.
            String text = selectedPrefix(120);
            if (onSearchRequest != null && !text.isEmpty()) {
                onSearchRequest.accept(text.length() > 120 ? text.substring(0, 120) : text);
            }
        });
        // The initial item list. onContextMenu replaces it each time to append the extras.
        menu.getItems().addAll(copyItem, selectAllItem, searchSeparator, searchItem);
        menu.getStyleClass().add("jux-pdf-menu");
        // Sets the texts from the current labels, which start as English.
        applyLabels();

        // A null event gives the tool's default cursor, OPEN_HAND or DEFAULT, without hit testing.
        tool.addListener(o -> updateCursor(null));
        // Swaps the BorderPane left slot to the chosen panel.
        sidePanel.addListener((o, was, now) -> showSidePanel(now));
        // Paging mode changes row visibility and document height, so the layout is rebuilt.
        pageMode.addListener(o -> relayout());
        // Spread changes how pages group into rows.
        spread.addListener(o -> relayout());
        viewRotation.addListener((o, was, now) -> {
            // Accept any integer and store the canonical quarter turn.
            int turns = Math.floorMod(now.intValue(), 4);
            // Writing the normalized value fires this listener again, and that second call relays
            // out. For example, 5 becomes 1 and -1 becomes 3, each costing exactly one relayout.
            if (turns != now.intValue()) viewRotation.set(turns);
            else relayout();
        });
    }

    /** Continuous media flow or one page at a time. */
    public ObjectProperty<PageMode> pageModeProperty() { return pageMode; }

    /** Side-by-side layout; {@code COVER} leaves page 1 alone like a book's jacket. */
    public ObjectProperty<Spread> spreadProperty() { return spread; }

    /** Rotate the view a quarter turn clockwise or counter-clockwise. */
    public void rotateViewClockwise() {
        // floorMod wraps 3 + 1 to 0.
        viewRotation.set(Math.floorMod(viewRotation.get() + 1, 4));
    }

    public void rotateViewCounterClockwise() {
        // floorMod wraps 0 - 1 to 3.
        viewRotation.set(Math.floorMod(viewRotation.get() - 1, 4));
    }

    /** Rendering rotation in quarter turns; navigation remains in canonical page coordinates. */
    public IntegerProperty viewRotationProperty() { return viewRotation; }

    /**
     * Rebuilds rows and layout after a mode, spread or rotation change while keeping the current
     * page. It does nothing before frames exist.
     */
    private void relayout() {
        if (frames.isEmpty()) return;

        int page = currentPage.get();
        computeRows();
        // The row is looked up before layout, because SINGLE mode lays out only that row.
        currentRow = rowOf[Math.clamp(page, 0, frames.size() - 1)];
        // CUSTOM keeps its pixel scale. Fitted modes recompute because pairing or rotation changes
        // row widths.
        double s = zoomMode.get() == ZoomMode.CUSTOM ? scale : fittedScale(zoomMode.get());
        applyScale(s, null);
        scrollToPage(page);
    }

    // ---------------------------------------------------------------- public API

    /**
     * Drops the rendered images, text, links and matches of the given pages and loads them again.
     */
    public void refreshPages(Iterable<Integer> pages) {
        // Collects every page that really changed, so later steps touch only those.
        boolean selectionStale = false;
        var changed = new ArrayList<Integer>();
        for (Integer p : pages) {
            // null, negative and out-of-range entries are skipped without error.
            if (p == null || p < 0 || p >= frames.size()) continue;
            uncache(p);
            PageFrame f = frames.get(p);
            // A render already in flight compares against version, so its result counts as
            // outdated and triggers a new render.
            f.version++;
            // -2 never equals any generation, so requestRender cannot skip this page as already
            // shown.
            f.shownGeneration = -2;
            // Lets a page that failed in this generation try to render once more.
            f.failedGeneration = -1;
            // Any text load in flight for this page carries the old version and is discarded on
            // arrival.
            textVersions.merge(p, 1, Integer::sum);
            layouts.remove(p);
            links.remove(p);
            loadingText.remove(p);
            f.selectionLayer.getChildren().clear();
            f.searchLayer.getChildren().clear();
            f.overlayDirty = true;
            // A selection end on a refreshed page is cleared because its caret index refers to the
            // old text.
            if (anchor != null && anchor.page == p || focus != null && focus.page == p)
                selectionStale = true;
            changed.add(p);
        }
        if (selectionStale) clearSelection();
        if (!changed.isEmpty()) refreshMatches(changed);
        // Thumbnails get the same page list so they reload as well.
        if (thumbnails != null) thumbnails.invalidate(pages);
        // Wanted pages request their new images and text at once.
        refreshVisible();
    }

    /**
     * Searches refreshed pages again: a few pages one by one when no scan is running, otherwise
     * the whole document from the start.
     */
    private void refreshMatches(List<Integer> pages) {
        // Does nothing without a previous search.
        SearchQuery q = lastSearch;
        if (q == null) return;

        // A running scan, or more than FEW_PAGES changes, restarts the whole search rather than
        // patching it page by page.
        if (searching.get() || pages.size() > FEW_PAGES) {
            search(q.query(), q.matchCase(), q.wholeWord());
            // The restarted search marks its first match without scrolling to it.
            quietSearch = searchToken;
            return;
        }
        // Old matches are removed first. removeMatches holds the current match's index per page so
        // it can be restored when results return.
        for (int p : pages) removeMatches(p);
        refreshOverlays();
        var src = source;
        // Stamps for the tasks: a new document or new search invalidates them.
        int myToken = token, mySearch = searchToken;
        for (int p : pages) {
            // The version is read on the FX thread before submitting, so a later refresh of the
            // same page invalidates this task.
            int version = textVersions.getOrDefault(p, 0);
            try {
                workers.execute(() -> {
                    // Reads straight from the source on the worker, since the page's cached layout
                    // was just removed.
                    List<int[]> found = loadLayout(src, p)
                            .find(q.query(), q.matchCase(), q.wholeWord());
                    Platform.runLater(() -> {
                        // Checks all three stamps: a stale result must not add matches.
                        if (myToken != token || mySearch != searchToken
                                || version != textVersions.getOrDefault(p, 0)) return;
                        // The page's old matches were removed above; these replace them.
                        if (found.isEmpty()) heldMatches.remove(p);
                        else addMatches(p, found, true);
                    });
                });
            } catch (java.util.concurrent.RejectedExecutionException refused) {
                // Once the executor refuses, no further pages are submitted. Their old matches
                // stay removed.
                break;
            }
        }
    }

    /**
     * Removes one page's matches and keeps currentMatch pointing sensibly. With pages
     * [1,1,3,3,3,5] and page 3, from is 2, to is 5 and removed is 3. A current of 5 becomes 2. A
     * current of 3 holds offset 1 for page 3 and moves to index 2, now page 5.
     */
    private void removeMatches(int page) {
        int from = firstMatchOf(page);
        if (from < 0) return;
        int to = from;
        while (to < matches.size() && matches.get(to).page == page) to++;
        matches.subList(from, to).clear();
        int removed = to - from;
        int current = currentMatch.get();
        // A current match after the block only shifts down.
        if (current >= to) currentMatch.set(current - removed);
        else if (current >= from) {
            heldMatches.put(page, current - from);
            // from % size wraps to 0 when the removed block was last, or gives -1 when nothing
            // remains.
            currentMatch.set(matches.isEmpty() ? -1 : from % matches.size());
            // The newly current match's page must redraw its highlight.
            if (currentMatch.get() >= 0)
                frames.get(matches.get(currentMatch.get()).page).overlayDirty = true;
        }
        // The count is updated once after the removal.
        matchCount.set(matches.size());
    }

    public ReadOnlyDoubleProperty zoomProperty() { return zoom.getReadOnlyProperty(); }
    public ReadOnlyObjectProperty<ZoomMode> zoomModeProperty() { return zoomMode.getReadOnlyProperty(); }
    public ReadOnlyIntegerProperty currentPageProperty() { return currentPage.getReadOnlyProperty(); }
    public ReadOnlyIntegerProperty pageCountProperty() { return pageCount.getReadOnlyProperty(); }
    public ObjectProperty<Tool> toolProperty() { return tool; }
    public ObjectProperty<SidePanel> sidePanelProperty() { return sidePanel; }

    public ReadOnlyBooleanProperty hasSelectionProperty() { return hasSelection.getReadOnlyProperty(); }
    public ReadOnlyIntegerProperty matchCountProperty() { return matchCount.getReadOnlyProperty(); }
    public ReadOnlyIntegerProperty currentMatchProperty() { return currentMatch.getReadOnlyProperty(); }
    public ReadOnlyBooleanProperty searchingProperty() { return searching.getReadOnlyProperty(); }
    public ReadOnlyBooleanProperty printingProperty() { return printing.getReadOnlyProperty(); }
    /**
     * The only writable state property besides the view settings. Callers may set loading
     * themselves.
     */
    public javafx.beans.property.BooleanProperty loadingProperty() { return loading; }

    /** Replaces the menu, loading and tooltip texts; null restores English. */
    public void setLabels(Labels labels) {
        this.labels = labels == null ? Labels.ENGLISH : labels;
        // Applies the new texts to the menu, loading label and outline at once.
        applyLabels();
    }

    // ---- extension points ----

    /** Action for links that point outside the document. */
    public void setOnOpenUri(Consumer<String> action) { onOpenUri = action; }

    /** Receives the selected text when searching for it is chosen from the context menu. */
    public void setOnSearchRequest(Consumer<String> action) { onSearchRequest = action; }

    /** Receives whether a print job completed. */
    public void setOnPrinted(Consumer<Boolean> action) { onPrinted = action; }

    /**
     * The search item's text is not set here, because it embeds the selection and is built when
     * the menu opens. pageTooltip is read at hover time.
     */
    private void applyLabels() {
        copyItem.setText(labels.copy());
        selectAllItem.setText(labels.selectAll());
        loadingLabel.setText(labels.loading());
        if (outline != null) outline.setEmptyText(labels.outlineEmpty());
    }

    // ---------------------------------------------------------------- loading

    /**
     * Switches documents. Measuring runs on a worker thread and the layout builds on the FX
     * thread.
     */
    public void setSource(PageSource newSource) {
        // dispose increments token first, so every task of the previous source stops or discards
        // its result.
        dispose();
        source = newSource;
        // A null source leaves the view empty and not loading.
        if (newSource == null) return;

        // Captured after dispose, so only this source's tasks match it.
        int myToken = token;
        loading.set(true);
        try {
            // Measuring happens on a worker. Frames are built when its result arrives on the FX
            // thread.
            measure(newSource, myToken);
        } catch (java.util.concurrent.RejectedExecutionException refused) {
            loading.set(false);   // the executor refused the task
        }
    }

    /**
     * Reads the page count and every page size on a worker. A size that is invalid or throws falls
     * back to 612 by 792 points.
     */
    private void measure(PageSource newSource, int myToken) {
        workers.execute(() -> {
            int n;
            double[] w, h;
            try {
                // A negative page count is treated as an empty document.
                n = Math.max(0, newSource.pageCount());
                w = new double[n];
                h = new double[n];
                for (int i = 0; i < n; i++) {
                    if (myToken != token) return;   // superseded; never touch its engine again
                    try {
                        w[i] = safeSize(newSource.pageWidth(i), 612);
                        h[i] = safeSize(newSource.pageHeight(i), 792);
                    } catch (RuntimeException | Error broken) {
                        // One broken page must not destroy a file measurable everywhere else.
                        w[i] = 612;
                        h[i] = 792;
                    }
                }
            } catch (RuntimeException | Error failed) {
                // A source that cannot be measured shows as an empty document.
                n = 0;
                w = new double[0];
                h = new double[0];
            }
            // Effectively final copies for the lambda below.
            int count = n;
            double[] pw = w, ph = h;
            Platform.runLater(() -> {
                // A newer setSource or dispose since submission discards this result.
                if (myToken != token) return;
                // Builds the frames only while this source is still current.
                buildFrames(count, pw, ph);
            });
        });
    }

    public PageSource getSource() { return source; }

    /**
     * The open source, wrapped with the page sizes measured when it was opened.
     */
    public PageSource measuredSource() {
        // Returns null without a source, and the source itself before measuring finished.
        if (source == null) return null;
        if (frames.isEmpty()) return source;

        // Copies the measured page sizes out of the frames.
        double[] w = new double[frames.size()], h = new double[frames.size()];
        for (int i = 0; i < w.length; i++) {
            w[i] = frames.get(i).pageW;
            h[i] = frames.get(i).pageH;
        }
        // Wraps the source with the sizes used for layout, as printing uses it.
        return new MeasuredSource(source, w, h);
    }

    /**
     * Resets all per-document state. Incrementing token, generation and searchToken makes every
     * background task discard its result. View preferences such as scale, zoom mode, page mode,
     * spread, rotation and tool are kept.
     */
    public void dispose() {
        token++;
        generation++;
        searchToken++;
        source = null;
        loading.set(false);
        frames.clear();
        pagesPane.getChildren().clear();
        tops = new double[0]; widths = new double[0]; heights = new double[0];
        lefts = new double[0]; slotW = new double[0]; slotH = new double[0];
        // A table holding only the sentinel means zero rows.
        rowOf = new int[0]; rowFirst = new int[]{0};
        rowTop = new double[0]; rowH = new double[0]; rowW = new double[0];
        currentRow = 0;
        totalH = 0; totalW = 0; maxPageW = 0; maxPageH = 0;
        cache.clear();
        cachedPixels = 0;
        layouts.clear();
        links.clear();
        loadingText.clear();
        textVersions.clear();
        lastSearch = null;
        revealWhenLoaded = -1;
        anchor = null; focus = null;
        anchorHit = null; anchorGuess = null; focusHit = null; focusGuess = null;
        hasSelection.set(false);
        matches.clear();
        matchCount.set(0);
        currentMatch.set(-1);
        searching.set(false);
        pendingPage = -1;
        requestedPage = -1;
        // An empty wanted range, from 0 to -1, makes the range checks in render and text tasks
        // fail.
        wantedFrom = 0;
        wantedTo = -1;
        stopAutoScroll();
        selecting = false;
        panning = false;
        pendingLink = null;
        hideLinkTip();
        menu.hide();
        pageCount.set(0);
        currentPage.set(0);
        if (thumbnails != null) thumbnails.reset(null, 0);
        if (outline != null) outline.reset(null);
        // Lets the empty pane shrink to nothing.
        pagesPane.requestLayout();
    }

    /**
     * Runs on the FX thread with the measured sizes. It builds the frames, fits or restores the
     * zoom, and applies any page requested while loading.
     */
    private void buildFrames(int n, double[] w, double[] h) {
        // Measuring is finished once the frames are being built.
        loading.set(false);

        for (int i = 0; i < n; i++) {
            frames.add(new PageFrame(i, w[i], h[i]));
            maxPageW = Math.max(maxPageW, w[i]);
            maxPageH = Math.max(maxPageH, h[i]);
        }
        // One child per frame, in page order.
        pagesPane.getChildren().setAll(frames);
        // Position arrays sized to the page count. computeLayout fills them.
        tops = new double[n];
        widths = new double[n];
        heights = new double[n];
        lefts = new double[n];
        slotW = new double[n];
        slotH = new double[n];
        // Rows must exist before applyScale, because computeLayout walks rowFirst.
        computeRows();
        currentRow = 0;

        pageCount.set(n);
        currentPage.set(0);

        ZoomMode mode = zoomMode.get();
        // CUSTOM reuses the zoom factor kept from before. For example, zoom 1.5 gives a scale of
        // 2.0 pixels per point.
        double s = mode == ZoomMode.CUSTOM
                ? zoom.get() * PX_PER_POINT
                : fittedScale(mode);
        applyScale(s, null);
        // A new document starts at the top and centered horizontally.
        scroll.setVvalue(0);
        scroll.setHvalue(0.5);
        if (thumbnails != null) thumbnails.reset(source, n);
        if (outline != null) outline.reset(source);
        // A scrollToPage issued while measuring is applied now.
        if (pendingPage >= 0) {
            int page = pendingPage;
            double top = pendingTop;
            // Consumed before use, so it is applied only once.
            pendingPage = -1;
            scrollToPage(page, top);
            // Layout may not have settled yet; placing once more after it does lands a
            // mid-page position correctly.
            int myToken = token;
            afterLayout(() -> {
                if (myToken != token) return;
                // Incrementing placements makes a re-anchor queued earlier by viewportChanged give
                // way to this placement.
                placements++;
                scrollToPage(page, top);
            });
        }
        // The first renders are requested once the new layout has a measured viewport.
        afterLayout(this::refreshVisible);
    }

    /** Sizes outside this range are not real documents: NaN and infinities break layout silently. */
    private static double safeSize(double size, double fallback) {
        // For example, 0.5, NaN and infinity fall back, while 595 passes unchanged.
        return Double.isFinite(size) && size > 1 && size < 200_000 ? size : fallback;
    }

    // ---------------------------------------------------------------- layout

    private void computeLayout() {
        // Converts page sizes to pixels, then stacks rows. For a two-page row of 600 px slots,
        // lefts are 0 and 614 and the row is 1214 wide. Rows of height 800 start at y 14 and 828.
        int n = frames.size();
        boolean turned = viewRotation.get() % 2 != 0;
        boolean single = pageMode.get() == PageMode.SINGLE;
        for (int i = 0; i < n; i++) {
            PageFrame f = frames.get(i);
            // Whole pixels keep frames aligned to the pixel grid. The minimum of 1 keeps a tiny
            // page from collapsing to nothing.
            widths[i] = Math.max(1L, Math.round(f.pageW * scale));
            heights[i] = Math.max(1L, Math.round(f.pageH * scale));
            // An odd quarter turn swaps the slot's width and height.
            slotW[i] = turned ? heights[i] : widths[i];
            slotH[i] = turned ? widths[i] : heights[i];
        }
        // The sentinel entry makes the row count one less than the table length.
        int rows = rowFirst.length - 1;
        rowTop = new double[rows];
        rowH = new double[rows];
        rowW = new double[rows];

        // y starts below a GAP top margin.
        double y = GAP, widest = 0;
        for (int r = 0; r < rows; r++) {
            int from = rowFirst[r], to = rowFirst[r + 1];
            double x = 0, tall = 0;
            for (int i = from; i < to; i++) {
                lefts[i] = x;
                x += slotW[i] + GAP;
                tall = Math.max(tall, slotH[i]);
            }
            // Removes the gap added after the row's last page.
            double wide = x - GAP;
            // A lone page in a spread row takes two slots' width; the cover sits in the right slot.
            if (to - from == 1 && spread.get() != Spread.NONE) {
                // A 600 px lone page gets width 1214, matching a full pair row, so spread rows
                // keep one width. Apart from the COVER first row, a lone page keeps its left slot.
                wide = 2 * slotW[from] + GAP;
                if (spread.get() == Spread.COVER && r == 0) lefts[from] = slotW[from] + GAP;
            }
            rowW[r] = wide;
            rowH[r] = tall;
            // In SINGLE mode every row sits at the same top, and only the visible one matters.
            rowTop[r] = single ? GAP : y;
            if (!single) y += tall + GAP;
            // In SINGLE mode only the shown row may widen the document.
            if (!single || r == currentRow) widest = Math.max(widest, wide);
            for (int i = from; i < to; i++)
                tops[i] = rowTop[r] + Math.floor((tall - slotH[i]) / 2);
        }
        if (single && rows > 0) {
            currentRow = Math.clamp(currentRow, 0, rows - 1);
            // In SINGLE mode the document is as tall as the shown row plus the two margins.
            y = GAP + rowH[currentRow] + GAP;
        }
        // Hidden frames in SINGLE mode take no input and draw nothing.
        for (int i = 0; i < n; i++)
            frames.get(i).setVisible(!single || rowOf[i] == currentRow);
        totalH = n == 0 ? 0 : y;
        // The widest row plus a GAP margin on each side.
        totalW = n == 0 ? 0 : widest + 2 * GAP;
    }

    /** Groups pages into rows for the chosen spread. */
    private void computeRows() {
        // Groups pages into rows. With COVER and 5 pages the rows are [0], [1,2] and [3,4], so
        // rowFirst is {0,1,3,5}. With TWO they are {0,2,4,5}.
        int n = frames.size();
        rowOf = new int[n];
        var starts = new ArrayList<Integer>();
        int end;
        for (int i = 0; i < n; i = end) {
            starts.add(i);
            int size = switch (spread.get()) {
                case NONE -> 1;
                case TWO -> 2;
                // The cover stands alone; everything after it pairs up.
                case COVER -> i == 0 ? 1 : 2;
            };
            // Clipped at n, so an odd last page forms a row of one.
            end = Math.min(n, i + size);
            for (int j = i; j < end; j++) rowOf[j] = starts.size() - 1;
        }
        rowFirst = new int[starts.size() + 1];
        for (int r = 0; r < starts.size(); r++) rowFirst[r] = starts.get(r);
        // The sentinel lets rowFirst[r + 1] bound every row, the last one included.
        rowFirst[starts.size()] = n;
    }

    /**
     * Centers the row in the pane but never closer than GAP to the left edge, and rounds down to a
     * whole pixel. With a pane of 1000 and a row of 614, the row starts at 193.
     */
    private double frameX(int i, double paneW) {
        return Math.floor(Math.max(GAP, (paneW - rowW[rowOf[i]]) / 2)) + lefts[i];
    }

    /** Frame-local (unrotated) coordinates from a point in the page's rotated slot. */
    private double[] toFrame(int i, double sx, double sy) {
        // Inverts the rotation used by fromPage. For one quarter turn, slot point (sx, sy) maps to
        // frame point (sy, h - sx).
        double w = widths[i], h = heights[i];
        return switch (viewRotation.get()) {
            case 1 -> new double[] {sy, h - sx};
            case 2 -> new double[] {w - sx, h - sy};
            case 3 -> new double[] {w - sy, sx};
            default -> new double[] {sx, sy};
        };
    }

    /**
     * Turns page points into pane pixels: scale, rotate into the slot, then offset by the slot's
     * position. Used to place anchors, scroll targets and match reveals.
     */
    private double[] fromPage(int i, double px, double py, double paneW) {
        double u = px * scale, v = py * scale, w = widths[i], h = heights[i];
        double[] s = switch (viewRotation.get()) {
            case 1 -> new double[] {h - v, u};
            case 2 -> new double[] {w - u, h - v};
            case 3 -> new double[] {v, w - u};
            default -> new double[] {u, v};
        };
        return new double[] {frameX(i, paneW) + s[0], tops[i] + s[1]};
    }

    /** The row under a y coordinate. In SINGLE mode this is the shown row, always. */
    private int rowAtY(double y) {
        // Number of rows, excluding the sentinel.
        int rows = rowFirst.length - 1;
        // Clamped so an empty document still returns row 0.
        if (pageMode.get() == PageMode.SINGLE) return Math.clamp(currentRow, 0, Math.max(0, rows - 1));
        int lo = 0, hi = rows - 1;
        while (lo < hi) {
            // Rounding mid upward guarantees progress with lo = mid. The search finds the last row
            // whose top is at or above y, and 0 when y is above the first row.
            int mid = (lo + hi + 1) >>> 1;
            if (rowTop[mid] <= y) lo = mid; else hi = mid - 1;
        }
        // A point in the gap below a row belongs to the nearer row.
        if (lo + 1 < rows && y > rowTop[lo] + rowH[lo] + GAP / 2) return lo + 1;
        return lo;
    }

    /** Page whose slot contains a document x coordinate (or is nearest it, in a gap). */
    private int pageAt(double x, double y, double paneW) {
        // The row comes first, then the page within it.
        int r = rowAtY(y);
        int page = rowFirst[r];
        for (int i = rowFirst[r] + 1; i < rowFirst[r + 1]; i++)
            if (x >= frameX(i, paneW) - GAP / 2) page = i;
        return page;
    }

    /** The visible part of a page in frame-local image coordinates, px. */
    private double[] visibleInFrame(int i) {
        // A page in a hidden row shows nothing.
        if (pageMode.get() == PageMode.SINGLE && rowOf[i] != currentRow)
            return new double[] {0, 0, 0, 0};
        // Slot position in pane pixels.
        double sl = frameX(i, contentW());
        double st = tops[i];
        double left = Math.max(offX(), sl) - sl;
        double top = Math.max(offY(), st) - st;
        double right = Math.min(offX() + vpW(), sl + slotW[i]) - sl;
        double bottom = Math.min(offY() + vpH(), st + slotH[i]) - st;
        // A slot entirely outside the viewport yields an empty box.
        if (right <= left || bottom <= top) return new double[] {0, 0, 0, 0};
        // Map the two opposite corners back through the turn to get an axis box in the frame.
        double[] a = toFrame(i, left, top), b = toFrame(i, right, bottom);
        return new double[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]),
                Math.max(a[0], b[0]), Math.max(a[1], b[1])};
    }

    /**
     * The pane is never smaller than the viewport, matching the minimum size set in
     * viewportChanged, so offsets and centering use the same width.
     */
    private double contentW() { return Math.max(totalW, vpW()); }
    private double contentH() { return Math.max(totalH, vpH()); }

    /**
     * Zero before the first layout. Callers treat that as nothing visible.
     */
    private double vpW() {
        Bounds b = scroll.getViewportBounds();
        return b == null ? 0 : b.getWidth();
    }

    private double vpH() {
        Bounds b = scroll.getViewportBounds();
        return b == null ? 0 : b.getHeight();
    }

    /**
     * Turns vvalue into pixels. With contentH 5000 and a viewport of 800, the range is 4200, so a
     * vvalue of 0.5 means an offset of 2100.
     */
    private double offY() {
        double range = contentH() - vpH();
        return range > 0 ? scroll.getVvalue() * range : 0;
    }

    /**
     * The horizontal counterpart of offY.
     */
    private double offX() {
        double range = contentW() - vpW();
        return range > 0 ? scroll.getHvalue() * range : 0;
    }

    /**
     * Clamps to the scroll range. Content that fits gives 0.
     */
    private void setOffY(double y) {
        double range = contentH() - vpH();
        scroll.setVvalue(range > 0 ? clamp(y / range, 0, 1) : 0);
    }

    private void setOffX(double x) {
        double range = contentW() - vpW();
        // Content that fits leaves hvalue at 0.5.
        scroll.setHvalue(range > 0 ? clamp(x / range, 0, 1) : 0.5);
    }

    /**
     * Only a viewport that actually changed size may refit the document.
     *
     * <p>Scrollbar policy can change the viewport without changing the window size; treating every
     * such message as a resize creates a feedback loop.
     */
    private void viewportChanged(Bounds was, Bounds now) {
        // Shrink slightly below layout size: otherwise an automatically visible scrollbar can sit
        // at exactly maxWidth and switch layout between HSB-on and HSB-off states in a loop.
        pagesPane.setMinSize(Math.max(0, now.getWidth() - 0.01), Math.max(0, now.getHeight() - 0.01));

        // Changes under half a pixel count as no resize.
        boolean resized = was == null
                || Math.abs(was.getWidth() - now.getWidth()) > 0.5
                || Math.abs(was.getHeight() - now.getHeight()) > 0.5;
        // Only fitted modes refit, and only once a document is laid out.
        if (resized && zoomMode.get() != ZoomMode.CUSTOM && !frames.isEmpty()) {
            double s = fittedScale(zoomMode.get());
            // Reapplies only when the fitted scale actually changes, which ends the scrollbar
            // feedback described above.
            if (Math.abs(s - scale) > 1e-4) {
                // Preserve the document point under the viewport's horizontal center while fit
                // width/fit page replaces every page slot size.
                Anchor keep = captureAnchor(vpW() / 2, 0);
                // Applies the new scale while keeping the captured point in place.
                applyScale(s, keep);
                // Place the anchor again once layout has settled, unless something newer moved the view.
                int myToken = token, myGeneration = generation, myPlacements = placements;
                afterLayout(() -> {
                    // Skips the re-anchor when anything newer moved the view.
                    if (myToken != token || myGeneration != generation || myPlacements != placements) return;
                    placeAnchor(keep);
                });
                // applyScale already queued a refreshVisible.
                return;
            }
        }
        // A resize that did not change the scale only re-evaluates the visible pages.
        refreshVisible();
    }

    /**
     * For every row, finds the scale at which it fits the viewport width, and its height for
     * FIT_PAGE. The smallest wins so every row fits. With a viewport of 1000 and one 612 point
     * page, (1000 - 28 - 1) / 612 is about 1.587.
     */
    private double fittedScale(ZoomMode mode) {
        double w = vpW(), h = vpH();
        // Keeps the current scale until there is a viewport and a measured page.
        if (w <= 0 || maxPageW <= 0) return scale;

        boolean turned = viewRotation.get() % 2 != 0;
        boolean pairs = spread.get() != Spread.NONE;
        double byWidth = Double.MAX_VALUE, byHeight = Double.MAX_VALUE;
        for (int r = 0; r + 1 < rowFirst.length; r++) {
            double across = 0, tall = 0;
            int count = rowFirst[r + 1] - rowFirst[r];
            for (int i = rowFirst[r]; i < rowFirst[r + 1]; i++) {
                PageFrame f = frames.get(i);
                across += turned ? f.pageH : f.pageW;
                tall = Math.max(tall, turned ? f.pageW : f.pageH);
            }
            // A lone page in a spread counts as a pair, matching computeLayout.
            if (pairs && count == 1) { across *= 2; count = 2; }
            // Subtracts the two side margins, 1 px of slack and the gaps between pages in the row.
            if (across > 0) byWidth = Math.min(byWidth, (w - 2 * GAP - 1 - (count - 1) * GAP) / across);
            if (tall > 0) byHeight = Math.min(byHeight, (h - 2 * GAP) / tall);
        }
        // With no rows the current scale stays.
        if (byWidth == Double.MAX_VALUE) return scale;

        // FIT_PAGE takes the smaller of the width and height fits, so a whole page fits the
        // viewport.
        double s = mode == ZoomMode.FIT_PAGE ? Math.min(byWidth, byHeight) : byWidth;
        // Zoom 10% to 800%, in pixels per point.
        return clamp(s, 0.13333333333333333, 10.666666666666666);
    }

    /**
     * The order matters: positions first, then frame sizes, the zoom property, a synchronous
     * layout so the content size is current, and only then the anchor placement.
     */
    private void applyScale(double newScale, Anchor keep) {
        scale = newScale;
        // In-flight renders at the old scale no longer match and are dropped.
        generation++;
        computeLayout();
        for (PageFrame f : frames) f.setScale(scale);
        zoom.set(scale / PX_PER_POINT);
        settleContent();
        placeAnchor(keep);
        // Visible pages are requested again once the new layout has settled.
        afterLayout(this::refreshVisible);
    }

    // ---------------------------------------------------------------- zoom

    private void placeAnchor(Anchor keep) {
        // An anchor on a page that no longer exists is ignored.
        if (keep == null || keep.page >= frames.size()) return;
        // Where the anchor point now lies in the pane. Subtracting the viewport position puts it
        // back at the same spot on screen.
        double[] c = fromPage(keep.page, keep.px, keep.py, contentW());
        setOffY(c[1] - keep.vy);
        setOffX(c[0] - keep.vx);
    }

    /**
     * layout() runs the pass synchronously, so contentH and the scroll range reflect the new size
     * before any offset is set.
     */
    private void settleContent() {
        pagesPane.requestLayout();
        scroll.requestLayout();
        scroll.layout();
    }

    /** The document point presently under the viewport coordinate. */
    private Anchor captureAnchor(double vx, double vy) {
        // Without frames there is nothing to anchor.
        if (frames.isEmpty()) return null;
        // Viewport coordinates become pane coordinates by adding the scroll offsets.
        double cy = offY() + vy;
        double cx = offX() + vx;
        Hit h = hit(cx, cy, contentW());
        // Keeps both the page point and its viewport position.
        return new Anchor(h.page, h.px, h.py, vx, vy);
    }

    /** Runs an action after the next layout pulse, or later on the FX thread outside a scene. */
    private void afterLayout(Runnable action) {
        // Outside a scene no pulse listener is registered, so a later FX turn is used instead.
        if (getScene() == null) { Platform.runLater(action); return; }
        // One pulse runs whatever arrived meanwhile.
        afterPulse.add(action);
        // Requests the pulse so the queued action actually runs.
        Platform.requestNextPulse();
    }

    /**
     * Clamps through ZoomSteps and keeps the viewport center fixed.
     */
    public void setZoom(double factor) {
        zoomAround(ZoomSteps.clamp(factor), vpW() / 2, vpH() / 2);
    }

    private void zoomAround(double factor, double vx, double vy) {
        // CUSTOM is set even before a document exists.
        zoomMode.set(ZoomMode.CUSTOM);
        double s = ZoomSteps.clamp(factor) * PX_PER_POINT;
        if (frames.isEmpty()) {
            // Remembered so buildFrames restores this zoom for the document that is loading.
            zoom.set(s / PX_PER_POINT);
            scale = s;
            return;
        }
        // A request that does not change the scale does nothing.
        if (Math.abs(s - scale) < 1e-9) return;
        // Keeps the document point under (vx, vy) in place across the new scale.
        applyScale(s, captureAnchor(vx, vy));
    }

    /**
     * ZoomSteps gives the next step above or below the current zoom.
     */
    public void zoomIn() { setZoom(ZoomSteps.up(zoom.get())); }
    public void zoomOut() { setZoom(ZoomSteps.down(zoom.get())); }
    public void actualSize() { setZoom(1.0); }
    public void fitWidth() { fit(ZoomMode.FIT_WIDTH); }
    public void fitPage() { fit(ZoomMode.FIT_PAGE); }

    /**
     * Sets the mode, refits and keeps the current page at the top.
     */
    private void fit(ZoomMode mode) {
        zoomMode.set(mode);
        if (frames.isEmpty()) return;
        int page = currentPage.get();
        applyScale(fittedScale(mode), null);
        scrollToPage(page);
    }

    // ---------------------------------------------------------------- navigation

    public void scrollToPage(int page) { scrollToPage(page, 0); }

    /** Scrolls so that the point {@code topPoints} down the page sits near the viewport top. */
    public void scrollToPage(int page, double topPoints) {
        // NaN or infinity falls back to the page top.
        if (!Double.isFinite(topPoints)) topPoints = 0;
        if (frames.isEmpty()) {
            // Still measuring: remember the request for when the frames exist.
            if (loading.get()) { pendingPage = page; pendingTop = topPoints; }
            // With no document loading, the request is dropped.
            return;
        }
        // Out-of-range pages clamp to the first or last page.
        int p = (int) clamp(page, 0, frames.size() - 1);
        if (pageMode.get() == PageMode.SINGLE && rowOf[p] != currentRow) {
            // Switches the shown row first, because only that row is laid out for display.
            currentRow = rowOf[p];
            computeLayout();
            // The rebuilt pane has to be measured before its scroll position means anything:
            // without this the value below is clamped against the old document height.
            settleContent();
        }
        if (topPoints <= 0) {
            // Leaves half a gap visible above the page.
            setOffY(tops[p] - GAP / 2);
        } else {
            // fromPage turns the page point into view coordinates for any rotation.
            double[] at = fromPage(p, 0, topPoints, contentW());
            // The target is clamped to the slot's bottom. At scale 2 with no rotation, topPoints
            // 100 lands 200 px below the slot's top.
            setOffY(Math.min(at[1], tops[p] + slotH[p]) - GAP / 2);
        }
        // Recorded so refreshVisible keeps this page current while the view stays here.
        requestedPage = p; requestedOffY = offY();
        // Set directly, since the probe in refreshVisible could pick a neighbouring row.
        currentPage.set(p);
        refreshVisible();
    }

    /**
     * Goes to the first page of the next row, or to the last page from the last row. With COVER
     * rows {0,1,3,5}, page 1 goes to page 3.
     */
    public void nextPage() {
        if (frames.isEmpty()) return;
        int r = rowOf[Math.clamp(currentPage.get(), 0, frames.size() - 1)];
        scrollToPage(r + 1 < rowFirst.length - 1 ? rowFirst[r + 1] : frames.size() - 1);
    }

    /**
     * Goes to the first page of the previous row. With COVER rows {0,1,3,5}, page 3 goes to page 1
     * and page 0 stays.
     */
    public void previousPage() {
        if (frames.isEmpty()) return;
        int r = rowOf[Math.clamp(currentPage.get(), 0, frames.size() - 1)];
        scrollToPage(r > 0 ? rowFirst[r - 1] : 0);
    }

    /** In SINGLE mode, shows the next or previous row once the current one cannot scroll further. */
    private boolean turnPage(boolean forward) {
        // Applies only to SINGLE mode with a document.
        if (pageMode.get() != PageMode.SINGLE || frames.isEmpty()) return false;
        double range = contentH() - vpH();
        // A row still able to scroll further within half a pixel is scrolled rather than turned.
        if (forward && range > 0.5 && offY() < range - 0.5) return false;
        if (!forward && offY() > 0.5) return false;
        int rows = rowFirst.length - 1;
        // No row exists past the first or last.
        if (forward ? currentRow >= rows - 1 : currentRow <= 0) return false;
        int r = currentRow + (forward ? 1 : -1);
        scrollToPage(rowFirst[r]);
        // Arriving from below should land at the new page's end, as flipping a book does.
        if (!forward) {
            // Setting the full content height clamps to the very bottom.
            setOffY(contentH());
            refreshVisible();
        }
        return true;
    }

    public void firstPage() { scrollToPage(0); }
    public void lastPage() { scrollToPage(Math.max(0, frames.size() - 1)); }

    // ---------------------------------------------------------------- lazy rendering

    private void refreshVisible() {
        // Nothing happens until there are frames and a measured viewport.
        if (frames.isEmpty() || vpH() <= 0) return;

        double top = offY(), bottom = top + vpH();
        int firstRow = rowAtY(top), lastRow = firstRow;
        // In CONTINUOUS mode every row reaching into the viewport is visible.
        if (pageMode.get() == PageMode.CONTINUOUS) {
            // When the top edge is in the lower half of a gap, rowAtY picked the row below, and
            // the row above is included too.
            if (firstRow > 0 && rowTop[firstRow] > top) firstRow--;
            lastRow = firstRow;
            while (lastRow + 2 < rowFirst.length && rowTop[lastRow + 1] < bottom) lastRow++;
        }
        // Page range of the visible rows.
        int first = rowFirst[firstRow];
        int last = rowFirst[lastRow + 1] - 1;
        // One page above and below is prepared too, so scrolling finds it ready.
        wantedFrom = Math.max(0, first - 1);
        wantedTo = Math.min(frames.size() - 1, last + 1);
        // Each visible page gets its image, text and overlays.
        for (int i = first; i <= last; i++) wantPage(frames.get(i));
        if (wantedFrom < first) wantPage(frames.get(wantedFrom));
        if (wantedTo > last) wantPage(frames.get(wantedTo));

        // Text memory is trimmed before the current page is chosen.
        trimText();
        // Images of pages well outside the wanted range are released; the two-page margin keeps
        // a scroll reversal from rebuilding them at once.
        for (int i = 0; i < frames.size(); i++)
            if ((i < wantedFrom - 2 || i > wantedTo + 2)
                    && frames.get(i).view.getImage() != null)
                frames.get(i).clearImage();

        // The current page is the one at 35% of the viewport height, or the page just scrolled
        // to while the view has not moved, or the last row at the bottom of the document.
        int probe = rowFirst[rowAtY(top + vpH() * 0.35)];
        // For example, with vpH 800 and top 1000 the probe is taken at y 1280, unless the
        // requested page is still in view at the same offset.
        if (requestedPage >= 0 && Math.abs(top - requestedOffY) < 1
                && requestedPage >= first && requestedPage <= last) {
            probe = requestedPage;
        } else {
            requestedPage = -1;
            // At the very bottom in CONTINUOUS mode the first page of the last row becomes
            // current, even if the 35% line never reaches it.
            if (contentH() - vpH() > 0 && top >= contentH() - vpH() - 1 && pageMode.get() == PageMode.CONTINUOUS)
                probe = rowFirst[rowFirst.length - 2];
        }
        // The property is written only on change, so listeners fire only then.
        if (currentPage.get() != probe) currentPage.set(probe);
        if (thumbnails != null) thumbnails.setCurrent(probe);
    }

    /**
     * Prepares one page: image, text and links, and a highlight rebuild if dirty.
     */
    private void wantPage(PageFrame f) {
        requestRender(f);
        ensureText(f.page);
        if (f.overlayDirty) rebuildOverlay(f);
    }

    /** Device pixels per logical pixel, keeping the last valid value. */
    private double outputScale() {
        // The last valid scale is kept when the window is absent or reports no value.
        var s = windowScale.getValue();
        if (s != null && s.doubleValue() > 0) lastOutputScale = s.doubleValue();
        return lastOutputScale;
    }

    /** Starts a render if the shown image is insufficient; the previous image stays visible meanwhile. */
    private void requestRender(PageFrame f) {
        // One render per page at a time, and none for a page that already failed at this
        // generation.
        if (source == null || f.busy || f.failedGeneration == generation) return;

        int i = f.page;
        // Render at device pixels, so high-density screens get a sharp image.
        double dev = outputScale();
        double lw = widths[i], lh = heights[i];
        // A 612 by 792 point page at 100% is 816 by 1056 logical pixels. On a 2x display that is
        // 1632 by 2112 device pixels, about 3.4 million, so it renders whole.
        long dw = Math.max(1, Math.round(lw * dev)), dh = Math.max(1, Math.round(lh * dev));

        // Whole rendering requires both the pixel count and each edge within limits.
        if (dw * dh <= WHOLE_PIXELS && dw <= MAX_SIDE && dh <= MAX_SIDE) {
            // Small enough to render whole; a whole image of this generation needs nothing more.
            if (f.whole && f.shownGeneration == generation) return;
            // A cached image is reused only at the exact size, so images from another zoom are
            // never shown.
            Image cached = cache.get(i);
            if (cached != null && (long) cached.getWidth() == dw && (long) cached.getHeight() == dh) {
                // Shows the cached image at once, with no background work.
                f.show(cached, generation, true, 0, 0, 1, 1);
                return;
            }
            // A whole page is requested in page points, at device pixel size.
            submit(f, true, 0, 0, f.pageW, f.pageH, (int) dw, (int) dh);
            return;
        }

        // Large pages render only their visible part.
        double[] vis = visibleInFrame(i);
        // Clips the visible box to the page's own pixel bounds.
        double visLeft = Math.max(0, vis[0]), visTop = Math.max(0, vis[1]);
        double visRight = Math.min(lw, vis[2]), visBottom = Math.min(lh, vis[3]);
        if (visRight <= visLeft || visBottom <= visTop) return;

        // scale is pixels per point. Dividing by it turns pixel bounds into page fractions for covers.
        // Small scrolls stay inside the rendered margin; leaving it requests another crisp crop.
        if (!f.whole && f.shownGeneration == generation
                && covers(f, visLeft / scale / f.pageW, visTop / scale / f.pageH,
                Math.min(1, visRight / scale / f.pageW), Math.min(1, visBottom / scale / f.pageH)))
            return;

        // The margin is REGION_MARGIN device pixels, expressed in logical pixels.
        double margin = REGION_MARGIN / dev;
        double left = Math.max(0, visLeft - margin), top = Math.max(0, visTop - margin);
        double right = Math.min(lw, visRight + margin), bottom = Math.min(lh, visBottom + margin);

        // Device size of the crop with its margin.
        long pw = Math.max(1, Math.round((right - left) * dev));
        long ph = Math.max(1, Math.round((bottom - top) * dev));
        // 5000 by 4000 is 20 million pixels, so both edges shrink by sqrt(0.6), about 0.775, to
        // 3872 by 3098, just under 12 million. The crop then has fewer pixels than the device.
        if (pw * ph > MAX_REGION_PIXELS) {
            double shrink = Math.sqrt((double) MAX_REGION_PIXELS / (pw * ph));
            pw = Math.max(1, (long) (pw * shrink));
            ph = Math.max(1, (long) (ph * shrink));
        }
        // Each edge is then capped at MAX_SIDE.
        pw = Math.min(pw, MAX_SIDE);
        ph = Math.min(ph, MAX_SIDE);
        // Converts pixel bounds back into page points for renderRegion.
        submit(f, false, left / scale, top / scale,
                (right - left) / scale, (bottom - top) / scale, (int) pw, (int) ph);
    }

    /** Caches a whole-page image, evicting least-recently-used ones over the pixel budget. */
    private void cachePut(int page, Image image) {
        // Removing first keeps cachedPixels from counting a replaced image twice.
        uncache(page);
        cache.put(page, image);
        cachedPixels += pixels(image);
        // Keeps at least the newest image, even if it alone is over budget.
        while (cachedPixels > CACHE_PIXELS && cache.size() > 1)
            uncache(cache.keySet().iterator().next());   // iteration order is least-recently-used
    }

    /**
     * Subtracts the pixels only if the page was actually cached.
     */
    private void uncache(int page) {
        Image gone = cache.remove(page);
        if (gone != null) cachedPixels -= pixels(gone);
    }

    /**
     * long keeps large width times height products from overflowing.
     */
    private static long pixels(Image image) {
        return (long) image.getWidth() * (long) image.getHeight();
    }

    /** Pixels currently held by the whole-page cache. */
    long cachedPixels() { return cachedPixels; }

    /**
     * fx, fy, fw and fh are the page fractions of the shown crop. eps absorbs rounding, so an
     * exact fit still counts as covered.
     */
    private static boolean covers(PageFrame f, double left, double top, double right, double bottom) {
        double eps = 1e-6;
        return f.fx <= left + eps && f.fy <= top + eps
                && f.fx + f.fw >= right - eps && f.fy + f.fh >= bottom - eps;
    }

    private void submit(
            PageFrame f, boolean whole, double x, double y, double w, double h, int pw, int ph) {
        // Captures source and stamps now, so the worker compares against the state at request
        // time.
        var src = source;
        int myToken = token, myGeneration = generation, myVersion = f.version;
        // Set before submitting, so requestRender does not start a second render while this one
        // runs.
        f.busy = true;
        try {
            submitRender(f, whole, x, y, w, h, pw, ph, src, myToken, myGeneration, myVersion);
        } catch (java.util.concurrent.RejectedExecutionException refused) {
            // the executor refused the task
            f.busy = false;
        }
    }

    private void submitRender(PageFrame f, boolean whole, double x, double y, double w, double h,
            int pw, int ph, PageSource src, int myToken, int myGeneration, int myVersion) {
        // Worker side: render, then hand the image to the FX thread.
        workers.execute(() -> {
            Image img = null;
            boolean failed = false;
            // A stale or unwanted task skips rendering. Its result stays null and is not recorded
            // as a failure.
            if (myToken == token && myGeneration == generation
                    && f.page >= wantedFrom && f.page <= wantedTo) {
                try {
                    // A whole page or only the requested rectangle in points, at the requested
                    // pixel size.
                    PageBitmap bmp = whole ? src.render(f.page, pw, ph)
                            : src.renderRegion(f.page, x, y, w, h, pw, ph);
                    img = Bitmaps.toImage(bmp);
                    // A null conversion is treated like a failed render.
                    failed = img == null;
                } catch (RuntimeException | Error renderFailed) {
                    failed = true;      // a page that will never render must not retry forever
                }
            }
            Image result = img;
            boolean broken = failed;
            Platform.runLater(() -> {
                // Cleared even for stale results, so the page can be requested again.
                f.busy = false;
                if (myToken != token) return;
                // Recording the failure stops retries until the generation changes or refreshPages
                // resets it.
                if (broken && myGeneration == generation) f.failedGeneration = myGeneration;

                // The same two-page margin refreshVisible keeps before releasing images.
                boolean near = f.page >= wantedFrom - 2 && f.page <= wantedTo + 2;
                // Whether the page was refreshed while this render ran.
                boolean current = myVersion == f.version;
                if (result != null && myGeneration == generation) {
                    if (whole && current) {
                        // A whole page is kept for returning to it.
                        cachePut(f.page, result);
                        // Apply only when still wanted; far completions remain available in cache.
                        if (near) f.show(result, myGeneration, true, 0, 0, 1, 1);
                    } else if (whole && near) {
                        // An outdated version: show it rather than stay blank.
                        f.show(result, myGeneration, true, 0, 0, 1, 1);
                    } else if (near) {
                        // A region belongs to one exact rectangle and cannot be reused elsewhere.
                        f.show(result, myGeneration, false, x / f.pageW, y / f.pageH, w / f.pageW, h / f.pageH);
                    }
                    // An outdated version must render again.
                    if (!current) f.shownGeneration = -2;
                }
                // A page that became wanted while busy renders again without waiting for a scroll.
                if (f.page >= wantedFrom && f.page <= wantedTo) requestRender(f);
            });
        });
    }

    /**
     * Loads a page's text and links in the background unless they are loaded or loading.
     */
    private void ensureText(int page) {
        // Returns early without a source, when text is loaded, or when add reports a load already
        // in flight.
        if (source == null || layouts.containsKey(page) || !loadingText.add(page)) return;
        try {
            // The version is captured now, so a refresh during the load invalidates it.
            loadText(source, page, token, textVersions.getOrDefault(page, 0));
        } catch (java.util.concurrent.RejectedExecutionException refused) {
            // Refused by the executor: unmarked so a later call can try again.
            loadingText.remove(page);
        }
    }

    /**
     * Loads one page's text and links on a worker. Pages already far from the wanted range skip
     * the work.
     */
    private void loadText(PageSource src, int page, int myToken, int version) {
        workers.execute(() -> {
            // A new document makes the task return without touching its source.
            if (myToken != token) return;
            // Scrolled away before the task ran: the text is not read, only the loading mark is
            // cleared on the FX thread.
            if (page < wantedFrom - TEXT_MARGIN || page > wantedTo + TEXT_MARGIN) {
                Platform.runLater(() -> {
                    if (myToken != token) return;
                    // A refresh has already cleared the mark for a newer version, so it is left
                    // alone.
                    if (version == textVersions.getOrDefault(page, 0)) loadingText.remove(page);
                    // Wanted again meanwhile: load it now.
                    if (page >= wantedFrom && page <= wantedTo) ensureText(page);
                });
                return;
            }
            // loadLayout never throws. A failing page yields empty text.
            TextLayout layout = loadLayout(src, page);
            List<LinkArea> pageLinks;
            try {
                // A snapshot of the links. Failure to read them gives the page no links.
                pageLinks = List.copyOf(src.links(page));
            } catch (RuntimeException | Error failed) {
                pageLinks = List.of();
            }
            final List<LinkArea> found = pageLinks;
            Platform.runLater(() -> {
                if (myToken != token) return;
                // Text of an older version is dropped; a wanted page asks again.
                if (version != textVersions.getOrDefault(page, 0)) {
                    if (page >= wantedFrom && page <= wantedTo) ensureText(page);
                    return;
                }
                // The in-flight mark is cleared before storing, so a later ensureText sees the
                // loaded layout.
                loadingText.remove(page);
                layouts.put(page, layout);
                links.put(page, found);
                // Turns any guessed selection end on this page into an exact caret.
                settleGuesses(page);
                // Highlights are redrawn with the real text.
                if (page < frames.size()) {
                    PageFrame f = frames.get(page);
                    f.overlayDirty = true;
                    rebuildOverlay(f);
                }
                // A match selected before its page's text arrived is scrolled to now, if it is
                // still current.
                if (page == revealWhenLoaded) {
                    revealWhenLoaded = -1;
                    int index = currentMatch.get();
                    if (index >= 0 && index < matches.size() && matches.get(index).page == page)
                        reveal(matches.get(index));
                }
            });
        });
    }

    /** Replaces any endpoint that was guessed before this page's text arrived. */
    private void settleGuesses(int page) {
        // Starts from the current endpoints. Only guessed ones on this page change.
        Caret a = anchor, b = focus;
        if (anchorHit != null && anchorHit.page() == page) {
            // Identity comparison: the guess is replaced only if that endpoint is still the
            // guessed caret.
            if (anchor == anchorGuess) a = caretAt(anchorHit);
            anchorHit = null;
            anchorGuess = null;
        }
        if (focusHit != null && focusHit.page() == page) {
            if (focus == focusGuess) b = caretAt(focusHit);
            focusHit = null;
            focusGuess = null;
        }
        // Calls setSelection only when an endpoint changed, which limits overlay rebuilds.
        if (a != anchor || b != focus) setSelection(a, b);
    }

    /**
     * Drops text outside the wanted range and its margin, except pages holding a selection end
     * or the current match.
     */
    private void trimText() {
        // Text is kept TEXT_MARGIN pages beyond the wanted range on both sides.
        int from = wantedFrom - TEXT_MARGIN, to = wantedTo + TEXT_MARGIN;
        int anchorPage = anchor == null ? -1 : anchor.page;
        int focusPage = focus == null ? -1 : focus.page;
        int c = currentMatch.get();
        int matchPage = c >= 0 && c < matches.size() ? matches.get(c).page : -1;
        // Iterates over a copy of the keys, since entries are removed during the loop.
        for (Integer p : List.copyOf(layouts.keySet()))
            if ((p < from || p > to) && p != anchorPage && p != focusPage && p != matchPage) {
                layouts.remove(p);
                links.remove(p);
                if (p < frames.size()) {
                    PageFrame f = frames.get(p);
                    f.selectionLayer.getChildren().clear();
                    f.searchLayer.getChildren().clear();
                    f.overlayDirty = true;
                }
            }
    }

    // ---------------------------------------------------------------- text selection

    private static TextLayout loadLayout(PageSource src, int page) {
        // A failing source yields TextLayout.EMPTY, so callers always get a layout.
        try {
            return new TextLayout(src.chars(page));
        } catch (RuntimeException | Error failed) {
            return TextLayout.EMPTY;
        }
    }

    /** Loaded text of a page, or the page's text read on the calling thread. */
    private TextLayout layoutNow(PageSource src, int page) {
        // Also called from worker scans. An unloaded page is read on the calling thread and is not
        // stored.
        TextLayout known = layouts.get(page);
        return known != null ? known : loadLayout(src, page);
    }

    // ---------------------------------------------------------------- text

    /**
     * Text ranges for the current selection, one per page, with their boxes in page points.
     *
     * <p>The caller owns the markup or drawings.
     **/
    public List<SelectedSpan> selectedSpans() {
        // Empty without a selection or a source.
        if (!hasSelection.get() || source == null) return List.of();
        Caret[] range = ordered();
        var spans = new ArrayList<SelectedSpan>();
        for (int p = range[0].page; p <= range[1].page; p++) {
            TextLayout layout = layoutNow(source, p);
            // Clamping turns carets such as Integer.MAX_VALUE, from selectAll or a guess, into the
            // page's length.
            int from = Math.min(p == range[0].page ? range[0].caret : 0, layout.size());
            int to = Math.min(p == range[1].page ? range[1].caret : layout.size(), layout.size());
            // Pages with no selected text are left out.
            if (to > from) spans.add(new SelectedSpan(p, layout.boxes(from, to), layout.text(from, to)));
        }
        return spans;
    }

    /**
     * Text layout of a page, or an empty one when there is no such page.
     */
    public TextLayout textLayout(int page) {
        // The source is read once, so a concurrent switch cannot mix two documents.
        var src = source;
        return src != null && page >= 0 && page < frames.size() ? layoutNow(src, page) : TextLayout.EMPTY;
    }

    /**
     * Reads unloaded pages synchronously on the calling thread. The wanted check always passes, so
     * the result is never null.
     */
    public String selectedText() {
        if (!hasSelection.get() || source == null) return "";
        return buildText(source, ordered(), () -> true);
    }

    /** Selection capped at {@code limit} characters and built from at most five pages. */
    private String selectedPrefix(int limit) {
        // Empty without a selection or a source.
        if (!hasSelection.get() || source == null) return "";
        Caret[] range = ordered();
        var out = new StringBuilder();
        // A selection from page 2 to page 30 reads only pages 2 to 6.
        int lastPage = Math.min(range[1].page, range[0].page + 4);
        // Stops reading pages once the limit is reached.
        for (int p = range[0].page; p <= lastPage && out.length() < limit; p++) {
            TextLayout layout = layoutNow(source, p);
            int from = p == range[0].page ? range[0].caret : 0;
            int to = p == range[1].page ? range[1].caret : layout.size();
            String text = layout.text(Math.min(from, layout.size()), Math.min(to, layout.size()));
            if (!text.isEmpty()) out.append(out.isEmpty() ? "" : " ").append(text);
        }
        // Runs of whitespace, line breaks included, fold to single spaces, so a query from several
        // lines reads as one line.
        String folded = out.toString().strip().replaceAll("\\s+", " ");
        return folded.length() > limit ? folded.substring(0, limit) : folded;
    }

    /**
     * Text of a range, one line break between pages, or null once {@code wanted} turns false.
     */
    private String buildText(PageSource src, Caret[] range, java.util.function.BooleanSupplier wanted) {
        // Joins pages with '\n' and skips pages with no selected text.
        StringBuilder out = new StringBuilder();
        for (int p = range[0].page; p <= range[1].page; p++) {
            // Checked before each page, so a long range can stop between pages.
            if (!wanted.getAsBoolean()) return null;
            TextLayout layout = layoutNow(src, p);
            int from = p == range[0].page ? range[0].caret : 0;
            int to = p == range[1].page ? range[1].caret : layout.size();
            String text = layout.text(from, to);
            if (!text.isEmpty()) {
                if (!out.isEmpty()) out.append('\n');
                out.append(text);
            }
        }
        return out.toString();
    }

    /**
     * Gathers the text on a worker in time slices, then sets the clipboard on the FX thread.
     */
    public void copySelection() {
        // Does nothing without a selection or when the source does not allow copying.
        if (!hasSelection.get() || source == null || !source.allowsCopy()) return;

        var src = source;
        Caret[] range = ordered();
        // Incrementing copies stops any older CopyScan still running.
        int myToken = token, myCopy = copies.incrementAndGet();
        try {
            // The scan reschedules itself, so a long selection never holds a worker for long.
            workers.execute(new CopyScan(src, range, myToken, myCopy));
        } catch (java.util.concurrent.RejectedExecutionException refused) {
            // the executor refused the task; nothing is copied
        }
    }

    /** Everything, across all pages. */
    public void selectAll() {
        // Selecting needs at least one page.
        if (frames.isEmpty()) return;
        // Integer.MAX_VALUE means the end of the last page. Every reader clamps it to that page's
        // length.
        setSelection(new Caret(0, 0), new Caret(frames.size() - 1, Integer.MAX_VALUE));
    }

    public void clearSelection() { setSelection(null, null); }

    private void setSelection(Caret a, Caret b) {
        // The old range is captured before the endpoints change, so its pages can be redrawn
        // without highlight.
        Caret[] before = hasSelection.get() ? ordered() : null;
        anchor = a;
        focus = b;
        // Equal endpoints make a caret, not a selection.
        hasSelection.set(a != null && b != null && a.compareTo(b) != 0);
        Caret[] after = hasSelection.get() ? ordered() : null;
        // Only pages of the old and new ranges need their overlays rebuilt.
        markDirty(before);
        markDirty(after);
        // Only wanted pages redraw now. Others stay dirty until they are wanted.
        refreshOverlays();
    }

    /**
     * The range is clamped to the frames, so a guessed or stale end page cannot index past them.
     */
    private void markDirty(Caret[] range) {
        if (range == null) return;
        for (int p = range[0].page; p <= Math.min(range[1].page, frames.size() - 1); p++)
            frames.get(p).overlayDirty = true;
    }

    /**
     * Needs both endpoints. Every caller checks hasSelection first.
     */
    private Caret[] ordered() {
        return anchor.compareTo(focus) <= 0 ? new Caret[] {anchor, focus} : new Caret[] {focus, anchor};
    }

    /** Rebuilds the dirty overlays of the wanted pages. */
    private void refreshOverlays() {
        // Dirty pages outside the wanted range wait for wantPage.
        for (int i = Math.max(0, wantedFrom); i <= Math.min(wantedTo, frames.size() - 1); i++) {
            PageFrame f = frames.get(i);
            if (f.overlayDirty) rebuildOverlay(f);
        }
    }

    /**
     * Redraws one page's selection and search highlights from its loaded text.
     */
    private void rebuildOverlay(PageFrame f) {
        TextLayout layout = layouts.get(f.page);
        if (layout == null) return;    // rebuilt once the text arrives

        // Cleared before drawing. A page without text stays dirty for the next call.
        f.overlayDirty = false;
        f.selectionLayer.getChildren().clear();
        f.searchLayer.getChildren().clear();

        if (hasSelection.get()) {
            Caret[] range = ordered();
            if (f.page >= range[0].page && f.page <= range[1].page) {
                // Pages inside the range are selected fully. The end pages use their carets.
                int from = f.page == range[0].page ? range[0].caret : 0;
                int to = f.page == range[1].page ? range[1].caret : layout.size();
                for (double[] box : layout.boxes(from, to))
                    f.selectionLayer.getChildren().add(box(box, "jux-pdf-selection"));
            }
        }

        int current = currentMatch.get();
        // firstMatchOf jumps to the page's first match, and the loop walks while matches stay on
        // this page.
        for (int m = firstMatchOf(f.page); m >= 0 && m < matches.size() && matches.get(m).page == f.page; m++) {
            Match match = matches.get(m);
            // The current match gets its own style so it stands out from the other hits.
            String style = m == current ? "jux-pdf-search-current" : "jux-pdf-search-hit";
            for (double[] box : layout.boxes(match.start, match.end))
                f.searchLayer.getChildren().add(box(box, style));
        }
    }

    /**
     * box is x, y, width, height in page points. A 10 point tall box gets a pad of 0.8.
     */
    private static Rectangle box(double[] box, String style) {
        // A small pad around the glyph box, at most one point.
        double pad = Math.min(1.0, box[3] * 0.08);
        Rectangle r = new Rectangle(box[0] - pad, box[1] - pad, box[2] + 2 * pad, box[3] + 2 * pad);
        r.getStyleClass().add(style);
        r.setArcWidth(2);
        r.setArcHeight(2);
        return r;
    }

    // ---------------------------------------------------------------- search

    /**
     * Searches on a worker thread and reports matches in batches.
     * A blank query only clears the previous result.
     */
    public void search(String query, boolean matchCase, boolean wholeWord) {
        // Every call first clears the previous result and stops its scan.
        clearSearch();
        if (source == null || frames.isEmpty() || query == null || query.isBlank()) return;

        // This search's own token, checked by its scan and every batch.
        int mySearch = ++searchToken;
        int myToken = token;
        var src = source;
        int n = frames.size();
        // Kept for refreshPages.
        lastSearch = new SearchQuery(query, matchCase, wholeWord);
        // The scan starts at the current page and wraps around.
        int start = currentPage.get();
        // Cleared by the scan's last step, or below if the executor refuses.
        searching.set(true);
        try {
            workers.execute(new SearchScan(
                    src, query, matchCase, wholeWord, mySearch, myToken, start, n));
        } catch (java.util.concurrent.RejectedExecutionException refused) {
            searching.set(false);
        }
    }

    /**
     * A batch from an older search is dropped on arrival.
     */
    private void postMatches(int mySearch, List<Map.Entry<Integer, List<int[]>>> batch) {
        Platform.runLater(() -> {
            if (mySearch != searchToken) return;
            // Not a refresh, so the first match found is selected.
            batch.forEach(entry -> addMatches(entry.getKey(), entry.getValue(), false));
        });
    }

    /**
     * Inserts one page's matches in page order and shifts currentMatch. With matches on pages
     * [1,1,5] and 2 new on page 3, they go in at index 2. A current of 2 (page 5) becomes 4.
     */
    private void addMatches(int page, List<int[]> found, boolean refresh) {
        // Insert at the page's place, so matches stay in document order.
        int lo = 0, hi = matches.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (matches.get(mid).page < page) lo = mid + 1; else hi = mid;
        }
        int at = lo;
        var batch = new ArrayList<Match>(found.size());
        for (int[] range : found) batch.add(new Match(page, range[0], range[1]));
        matches.addAll(at, batch);
        int current = currentMatch.get();
        // Only a refresh restores a held index.
        Integer held = refresh ? heldMatches.remove(page) : null;
        if (held != null) {
            // The previously current match loses its highlight.
            if (current >= 0) {
                // The old current index is located in the list after insertion, shifted if it was
                // at or after the insertion point.
                int was = matches.get(current >= at ? current + batch.size() : current).page;
                if (was < frames.size()) frames.get(was).overlayDirty = true;
            }
            // The held offset is clamped to the new matches. Held 3 with 2 found selects at + 1.
            currentMatch.set(at + Math.min(held, batch.size() - 1));
        } else if (current >= at) currentMatch.set(current + batch.size());
        matchCount.set(matches.size());
        // The page with new matches redraws.
        if (page < frames.size()) frames.get(page).overlayDirty = true;
        if (currentMatch.get() < 0 && !refresh && quietSearch == searchToken) {
            // A restarted search marks its first match without scrolling to it.
            currentMatch.set(at);
            refreshOverlays();
        } else if (currentMatch.get() < 0 && !refresh) selectMatch(at);
        else refreshOverlays();
    }

    /**
     * Wraps from the last match to the first.
     */
    public void nextMatch() {
        if (matches.isEmpty()) return;
        // With no current match, (-1 + 1) % size selects the first one.
        selectMatch((currentMatch.get() + 1) % matches.size());
    }

    /**
     * From the first match, or from none, goes to the last.
     */
    public void previousMatch() {
        if (matches.isEmpty()) return;
        int c = currentMatch.get();
        selectMatch(c <= 0 ? matches.size() - 1 : c - 1);
    }

    /**
     * Incrementing searchToken stops the running scan and drops its pending batches. Pages that
     * had matches are redrawn without them.
     */
    public void clearSearch() {
        searchToken++;
        lastSearch = null;
        heldMatches.clear();
        var pages = new java.util.HashSet<Integer>();
        for (Match m : matches) pages.add(m.page);
        matches.clear();
        matchCount.set(0);
        currentMatch.set(-1);
        searching.set(false);
        for (int p : pages) if (p < frames.size()) frames.get(p).overlayDirty = true;
        refreshOverlays();
    }

    /**
     * Moves the current highlight, scrolls to the match and redraws.
     */
    private void selectMatch(int index) {
        int old = currentMatch.get();
        // The previous current match's page loses its highlight.
        if (old >= 0 && old < matches.size()) frames.get(matches.get(old).page).overlayDirty = true;
        currentMatch.set(index);
        Match m = matches.get(index);
        PageFrame f = frames.get(m.page);
        f.overlayDirty = true;
        // reveal scrolls. refreshVisible then loads the newly visible pages.
        reveal(m);
        refreshVisible();
        refreshOverlays();
    }

    /**
     * Scrolls so the match's first box is centered vertically, adding a horizontal scroll only
     * when the box would be off screen.
     */
    private void reveal(Match m) {
        // Without the page's text the match is revealed once the text arrives.
        TextLayout layout = layouts.get(m.page);
        List<double[]> boxes = layout == null ? List.of() : layout.boxes(m.start, m.end);
        if (boxes.isEmpty()) {
            // When the layout exists but yields no boxes, there is nothing to wait for.
            revealWhenLoaded = layout == null ? m.page : -1;
            scrollToPage(m.page);
            return;
        }
        revealWhenLoaded = -1;
        // Only the first box is centered, even for a match spanning lines.
        double[] b = boxes.getFirst();
        // In SINGLE mode the match's row has to be shown first.
        if (pageMode.get() == PageMode.SINGLE && rowOf[m.page] != currentRow) scrollToPage(m.page);
        // Canonical page coordinates are turned into view coordinates before viewport scrolling.
        double[] p = fromPage(m.page, b[0], b[1], contentW());
        double[] q = fromPage(m.page, b[0] + b[2], b[1] + b[3], contentW());
        // Both corners pass through fromPage, so the center is correct under any rotation.
        double cy = (p[1] + q[1]) / 2;
        setOffY(cy - vpH() / 2);
        // Very wide zooms can leave a line partly off screen; keep the match itself visible.
        double left = Math.min(p[0], q[0]), right = Math.max(p[0], q[0]);
        // Scrolls horizontally only when part of the box is outside the viewport.
        if (left < offX() || right > offX() + vpW())
            setOffX((left + right) / 2 - vpW() / 2);
    }

    /**
     * Binary search for the lowest index on or after the page. It returns -1 when the page has no
     * match.
     */
    private int firstMatchOf(int page) {
        int lo = 0, hi = matches.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (matches.get(mid).page < page) lo = mid + 1; else hi = mid;
        }
        return lo < matches.size() && matches.get(lo).page == page ? lo : -1;
    }

    // ---------------------------------------------------------------- hit testing

    /** The page under a pane point, and the point in that page's points. */
    private Hit hit(double x, double y) { return hit(x, y, pagesPane.getWidth()); }

    /**
     * With no rotation at scale 2, a point 100 px right and 40 px down inside the slot is page
     * point (50, 20).
     */
    private Hit hit(double x, double y, double paneW) {
        int page = pageAt(x, y, paneW);
        double[] local = toFrame(page, x - frameX(page, paneW), y - tops[page]);
        return new Hit(page, local[0] / scale, local[1] / scale);
    }

    /** The caret nearest a point; a guess at the page's start or end while its text loads. */
    private Caret caretAt(Hit h) {
        // Uses the loaded text, or guesses without it.
        TextLayout layout = layouts.get(h.page);
        if (layout == null) {
            // Nothing to measure against: the point alone still orders the endpoints near
            // enough, and the exact ones are found once the page's text arrives.
            ensureText(h.page);
            // The lower half of the page guesses the page end and the upper half the start.
            return new Caret(h.page, h.py > frames.get(h.page).pageH / 2 ? Integer.MAX_VALUE : 0);
        }
        PageFrame f = frames.get(h.page);
        // Above the page is the first caret and below it the last.
        if (h.py < 0) return new Caret(h.page, 0);
        if (h.py > f.pageH) return new Caret(h.page, layout.size());
        // Inside the page, the layout finds the nearest caret.
        return new Caret(h.page, layout.caretAt(h.px, h.py));
    }

    /**
     * The first link containing the point wins. Pages without loaded links have none.
     */
    private LinkArea linkAt(Hit h) {
        List<LinkArea> pageLinks = links.get(h.page);
        if (pageLinks == null) return null;
        for (LinkArea link : pageLinks)
            if (link.contains(h.px, h.py)) return link;
        return null;
    }

    // ---------------------------------------------------------------- mouse

    private void onPressed(MouseEvent e) {
        // Focus on the scroll pane lets key shortcuts follow a click.
        scroll.requestFocus();
        if (frames.isEmpty()) return;
        // A context-menu request may also arrive as the press itself, depending on platform.
        if (e.isPopupTrigger() && e.getButton() == MouseButton.SECONDARY) return;

        // The press point is the base for the drag slop and pan distance.
        pressSceneX = e.getSceneX();
        pressSceneY = e.getSceneY();
        lastSceneX = pressSceneX;
        lastSceneY = pressSceneY;
        dragged = false;
        pendingLink = null;

        // Middle-button drag always pans; primary pans with the hand tool or while Space is held.
        boolean pan = e.getButton() == MouseButton.MIDDLE
                || (e.getButton() == MouseButton.PRIMARY
                        && (tool.get() == Tool.HAND || spaceHeld));
        // A pan stores start offsets and consumes the press, so no selection starts.
        if (pan) {
            panning = true;
            // A pan while Space is held marks it used, so the release does not page.
            spaceUsed = spaceHeld;
            panStartX = offX();
            panStartY = offY();
            pagesPane.setCursor(Cursor.CLOSED_HAND);
            e.consume();
            return;
        }

        // Only the primary button selects or follows links.
        if (e.getButton() != MouseButton.PRIMARY) return;

        // Pointer position in page points.
        Hit h = hit(e.getX(), e.getY());
        // Remembered for release, where it is followed only if no drag happened.
        pendingLink = linkAt(h);
        // Without the page's text the caret is guessed and settled once the text arrives.
        boolean guessed = !layouts.containsKey(h.page);
        Caret at = caretAt(h);

        TextLayout layout = layouts.get(h.page);
        // A second click selects a word, a third or later a line, when the page has text.
        if (e.getClickCount() >= 2 && layout != null && layout.size() > 0) {
            int index = layout.charAt(h.px, h.py);
            // A click beside the text uses the nearest caret, clamped to the last character.
            if (index < 0) index = Math.min(Math.max(at.caret, 0), layout.size() - 1);
            // Exactly 2 clicks picks a word. More clicks pick the whole line.
            int[] range = e.getClickCount() == 2 ? layout.wordAt(index) : layout.lineRange(index);
            setSelection(new Caret(h.page, range[0]), new Caret(h.page, range[1]));
            // A word or line selection is complete, and no drag or link follows.
            selecting = false;
            pendingLink = null;
        } else if (e.isShiftDown() && anchor != null) {
            // Shift-click keeps the existing anchor and moves only the focus.
            setSelection(anchor, at);
            focusHit = guessed ? h : null; focusGuess = guessed ? at : null;   // endpoints are independent
            selecting = true;
        } else {
            // A plain press starts a collapsed selection, so hasSelection stays false until the
            // drag moves.
            setSelection(at, at);
            // Keep the point, so the guess is replaced once the text arrives.
            anchorHit = guessed ? h : null; anchorGuess = guessed ? at : null;
            // Both ends come from the same point, so both are settled from the same guess.
            focusHit = anchorHit; focusGuess = anchorGuess;
            selecting = true;
        }
        // Consumed so the scroll pane does not act on the press.
        e.consume();
    }

    private void onDragged(MouseEvent e) {
        // Always updated, so auto-scrolling continues from the last known pointer.
        lastSceneX = e.getSceneX();
        lastSceneY = e.getSceneY();
        // A 3 px wobble stays a click, while 5 px becomes a drag.
        if (!dragged && Math.hypot(lastSceneX - pressSceneX, lastSceneY - pressSceneY) > DRAG_SLOP) {
            dragged = true;
            pendingLink = null;   // a selection drag is not a click
        }

        if (panning) {
            // Dragging 50 px down scrolls up by 50, so the content follows the pointer.
            setOffX(panStartX - (lastSceneX - pressSceneX));
            setOffY(panStartY - (lastSceneY - pressSceneY));
            e.consume();
            return;
        }
        // Selection extends only after the slop is exceeded, so a click does not select.
        if (selecting && !frames.isEmpty() && dragged) {
            extendTo(e.getX(), e.getY());
            // Outside the scroll pane the selection keeps extending by auto-scrolling.
            var inScroll = scroll.sceneToLocal(lastSceneX, lastSceneY);
            // A null conversion counts as inside, which stops auto-scrolling.
            boolean outside = inScroll != null && (inScroll.getY() < 0 || inScroll.getY() > scroll.getHeight()
                    || inScroll.getX() < 0 || inScroll.getX() > scroll.getWidth());
            // Starts the timer once on leaving the pane and stops it on return.
            if (outside && !autoScrolling) { autoScrolling = true; autoScroll.start(); }
            else if (!outside) stopAutoScroll();
            e.consume();
        }
    }

    /** Pointer coordinates are normalized to page points and resolved to text caret. */
    private void extendTo(double x, double y) {
        // Keep tracking beyond page slots too, so selection reaches the first/last character.
        double cy = clamp(y, 0, Math.max(0, totalH - 1));
        // The clamped y keeps hit inside the document's rows.
        Hit h = hit(x, cy);
        boolean guessed = !layouts.containsKey(h.page);
        Caret at = caretAt(h);
        // setSelection runs only when the caret actually moves, avoiding overlay rebuilds on every
        // drag event.
        if (focus == null || at.compareTo(focus) != 0) setSelection(anchor, at);
        // A guessed focus keeps its point and caret for settleGuesses.
        focusHit = guessed ? h : null;
        focusGuess = guessed ? focus : null;
    }

    /**
     * Outside the pane there is nothing for the pointer to point at, so the selection has to
     * keep moving while it is held there — which a pause cannot do without an event arriving.
     * The distance past the edge sets the speed.
     */
    private void autoScrollStep() {
        // Stops once the drag ends, the view detaches or the document empties.
        if (!selecting || getScene() == null || frames.isEmpty()) { stopAutoScroll(); return; }
        var p = scroll.sceneToLocal(lastSceneX, lastSceneY);
        if (p == null) return;   // no resolvable window: no scrolling, not a loop at an assumed speed
        // Distance past the edge, negative above or left and zero inside.
        double dy = p.getY() < 0 ? p.getY() : p.getY() > scroll.getHeight() ? p.getY() - scroll.getHeight() : 0;
        double dx = p.getX() < 0 ? p.getX() : p.getX() > scroll.getWidth() ? p.getX() - scroll.getWidth() : 0;
        // Back inside the pane, ordinary drag events take over.
        if (dx == 0 && dy == 0) { stopAutoScroll(); return; }
        // The speed is 0.4 of the overshoot, capped at 60 px per frame, so 50 px below scrolls 20
        // px each frame.
        setOffY(offY() + clamp(dy * 0.4, -60, 60));
        setOffX(offX() + clamp(dx * 0.4, -60, 60));
        // x/y converted from local to contents
        var vp = new Point2D(clamp(p.getX(), 0, vpW()), clamp(p.getY(), 0, vpH()));
        // Extends to the pointer's clamped viewport point plus its overshoot, in pane coordinates.
        extendTo(offX() + vp.getX() + dx, offY() + vp.getY() + dy);
    }

    /**
     * Stops only a running timer.
     */
    private void stopAutoScroll() {
        if (autoScrolling) { autoScrolling = false; autoScroll.stop(); }
    }

    private void onReleased(MouseEvent e) {
        // Any release ends auto-scrolling.
        stopAutoScroll();
        // A pan ends with the cursor restored for the current tool and position.
        if (panning) {
            panning = false;
            updateCursor(e);
            e.consume();
            return;
        }
        // The selection drag ends. The selection itself stays.
        selecting = false;

        // A link is followed only for an undragged primary click.
        if (pendingLink != null && !dragged && e.getButton() == MouseButton.PRIMARY) {
            LinkArea link = pendingLink;
            pendingLink = null;
            // A click on a link is navigation, not selection: the word it landed on is not wanted.
            clearSelection();
            // follow runs after the selection is cleared.
            follow(link);
            e.consume();
        }
    }

    /**
     * An internal target scrolls within the document. Otherwise a non-blank URI goes to onOpenUri,
     * and without a callback nothing happens.
     */
    private void follow(LinkArea link) {
        if (link.targetPage() >= 0) scrollToPage(link.targetPage());
        else if (link.uri() != null && !link.uri().isBlank() && onOpenUri != null)
            onOpenUri.accept(link.uri());
    }

    private void onMoved(MouseEvent e) {
        updateCursor(e);
    }

    /**
     * Picks the cursor and link tooltip for the pointer.
     */
    private void updateCursor(MouseEvent e) {
        if (tool.get() == Tool.HAND || spaceHeld) {
            pagesPane.setCursor(Cursor.OPEN_HAND);
            hideLinkTip();
            return;
        }
        // A null event, from a tool change, gives the plain cursor.
        if (e == null || frames.isEmpty()) { pagesPane.setCursor(Cursor.DEFAULT); return; }

        Hit h = hit(e.getX(), e.getY());
        LinkArea link = linkAt(h);
        if (link != null) {
            pagesPane.setCursor(Cursor.HAND);
            // Internal links show a one-based page number: target 0 reads "Page 1" with English
            // labels.
            String text = link.targetPage() >= 0
                    ? String.format(labels.pageTooltip(), link.targetPage() + 1)
                    : link.uri();
            if (text != null && !text.isBlank()) {
                linkTip.setText(text);
                // Installed once. Later moves only change its text.
                if (!linkTipInstalled) { Tooltip.install(pagesPane, linkTip); linkTipInstalled = true; }
            }
            return;
        }
        hideLinkTip();

        TextLayout layout = layouts.get(h.page);
        // The text cursor appears only over an actual glyph.
        boolean onText = layout != null && layout.charAt(h.px, h.py) >= 0;
        pagesPane.setCursor(onText ? Cursor.TEXT : Cursor.DEFAULT);
    }

    /**
     * Uninstalls only when installed.
     */
    private void hideLinkTip() {
        if (linkTipInstalled) { Tooltip.uninstall(pagesPane, linkTip); linkTipInstalled = false; }
    }

    /** Items appended after the built-in viewer commands when the menu opens. */
    public ObservableList<MenuItem> menuExtras() { return menuExtras; }

    /** Width of the thumbnail column at a given thumbnail size: external layout needs this. */
    public static double thumbnailPanelWidth(double size) { return ThumbnailPanel.widthFor(size); }

    public DoubleProperty thumbnailSizeProperty() { return thumbnailSize; }

    /** Applies to the thumbnail panel now, or when it is created. */
    public void setThumbnailLabels(ThumbnailLabels labels) {
        // null restores English.
        this.thumbnailLabels = labels == null ? ThumbnailLabels.ENGLISH : labels;
        if (thumbnails != null) thumbnails.setLabels(thumbnailLabels);
    }

    /**
     * Consuming the press means a click that closes the menu does not also start a selection.
     */
    private void closeMenuOnPress(MouseEvent e) {
        if (menu.isShowing()) { menu.hide(); e.consume(); }
    }

    /**
     * Rebuilds the menu for the current selection and extras, then shows it at the pointer.
     */
    private void onContextMenu(ContextMenuEvent e) {
        if (frames.isEmpty()) return;
        // Rebuilt each time so the extras reflect the current list.
        menu.getItems().setAll(copyItem, selectAllItem, searchSeparator, searchItem);
        if (!menuExtras.isEmpty()) {
            menu.getItems().add(new javafx.scene.control.SeparatorMenuItem());
            menu.getItems().addAll(menuExtras);
        }
        boolean selected = hasSelection.get();
        // Copy is disabled without a selection or without permission to copy.
        copyItem.setDisable(!selected || source == null || !source.allowsCopy());
        // The search item needs both a selection and a receiver.
        searchItem.setVisible(selected && onSearchRequest != null);
        searchSeparator.setVisible(searchItem.isVisible());
        if (selected) {
            // Only enough characters to label the item are worth materializing.
            String preview = selectedPrefix(29);
            // A selection of only whitespace hides the search item.
            if (preview.isEmpty()) { searchItem.setVisible(false); searchSeparator.setVisible(false); }
            // 29 characters are fetched so a longer selection shows as the first 28 plus an
            // ellipsis.
            if (preview.length() > 28) preview = preview.substring(0, 28) + "…";
            searchItem.setText(String.format(labels.searchFor(), preview));
        }
        // Shown at the pointer's screen position.
        menu.show(pagesPane, e.getScreenX(), e.getScreenY());
        e.consume();
    }

    /**
     * Handles SINGLE-mode wheel paging and Ctrl+wheel zoom. Other scrolls reach the ScrollPane.
     */
    private void onScroll(ScrollEvent e) {
        if (!e.isControlDown() && pageMode.get() == PageMode.SINGLE && e.getDeltaY() != 0) {
            // A scrolled wheel reports quickly enough to sail past the page it asked to stop on.
            long now = System.nanoTime();
            // Two wheel events 100 ms apart turn at most one page. The second is swallowed.
            if (now - lastWheelTurn > 250_000_000 && turnPage(e.getDeltaY() < 0)) {
                lastWheelTurn = now;
                e.consume();
            } else if (now - lastWheelTurn <= 250_000_000) e.consume();
            // Ctrl+wheel is not handled in SINGLE mode, since this branch returns first.
            return;
        }
        // Ctrl+wheel zooms one step around the pointer.
        if (e.isControlDown() && !frames.isEmpty() && e.getDeltaY() != 0) {
            Point2D p = scroll.sceneToLocal(e.getSceneX(), e.getSceneY());
            double factor = e.getDeltaY() > 0 ? ZoomSteps.up(zoom.get()) : ZoomSteps.down(zoom.get());
            // Without a resolvable pointer, zooms around the viewport center.
            if (p == null) zoomAround(factor, vpW() / 2, vpH() / 2);
            else {
                // Subtracts the scroll pane's insets and clamps, so the anchor is inside the
                // viewport.
                Insets in = scroll.getInsets();
                zoomAround(factor,
                        Math.clamp(p.getX() - in.getLeft(), 0, vpW()),
                        Math.clamp(p.getY() - in.getTop(), 0, vpH()));
            }
            // Consumed so the viewport does not also scroll.
            e.consume();
            return;
        }
    }

    /**
     * Keyboard commands, active only with a document.
     */
    private void onKeyPressed(KeyEvent e) {
        if (frames.isEmpty()) return;
        KeyCode code = e.getCode();
        // The shortcut modifier is the platform's command key.
        boolean ctrl = e.isShortcutDown();
        boolean handled = true;
        if (ctrl && code == KeyCode.C) copySelection();
        else if (ctrl && code == KeyCode.A) selectAll();
        else if (ctrl && (code == KeyCode.PLUS || code == KeyCode.EQUALS || code == KeyCode.ADD)) zoomIn();
        else if (ctrl && (code == KeyCode.MINUS || code == KeyCode.SUBTRACT)) zoomOut();
        else if (ctrl && (code == KeyCode.DIGIT0 || code == KeyCode.NUMPAD0)) actualSize();
        else if (code == KeyCode.ESCAPE && hasSelection.get()) clearSelection();
        else if (code == KeyCode.PAGE_DOWN) { if (!turnPage(true)) setOffY(offY() + vpH() * 0.9); }
        else if (code == KeyCode.PAGE_UP) { if (!turnPage(false)) setOffY(offY() - vpH() * 0.9); }
        else if (code == KeyCode.HOME) firstPage();
        else if (code == KeyCode.END) lastPage();
        else if (code == KeyCode.DOWN) { if (!turnPage(true)) setOffY(offY() + ARROW_STEP); }
        else if (code == KeyCode.UP) { if (!turnPage(false)) setOffY(offY() - ARROW_STEP); }
        else if (code == KeyCode.RIGHT) {
            // Left and right arrows scroll horizontally when the document is wider than the
            // viewport, and otherwise change pages.
            if (totalW > vpW()) setOffX(offX() + ARROW_STEP);
            else nextPage();
        } else if (code == KeyCode.LEFT) {
            if (totalW > vpW()) setOffX(offX() - ARROW_STEP);
            else previousPage();
        } else if (code == KeyCode.SPACE) {
            // Key repeat while held does not reset spaceUsed.
            if (!spaceHeld) {
                spaceHeld = true;
                spaceUsed = false;
                pagesPane.setCursor(Cursor.OPEN_HAND);
            }
        } else {
            handled = false;
        }
        // Consumed only for keys handled here. Others reach the ScrollPane.
        if (handled) e.consume();
    }

    private void onKeyReleased(KeyEvent e) {
        // Only a release matching a Space press counts.
        if (e.getCode() == KeyCode.SPACE && spaceHeld) {
            spaceHeld = false;
            // A tap without any pan pages or scrolls. A hold used for panning does not.
            if (!spaceUsed && !panning) {
                // A tap of Space goes down, Shift+Space goes up: turning the page when it can,
                // scrolling otherwise.
                if (!turnPage(!e.isShiftDown())) setOffY(offY() + (e.isShiftDown() ? -1 : 1) * vpH() * 0.9);
            }
            // The cursor returns to the tool's default.
            pagesPane.setCursor(tool.get() == Tool.HAND ? Cursor.OPEN_HAND : Cursor.DEFAULT);
            e.consume();
        }
    }

    /* ---------------- side panels, print ---------------- */

    private void showSidePanel(SidePanel panel) {
        // Panels are created lazily and reused. Choosing another panel only swaps the left slot.
        if (panel == SidePanel.THUMBNAILS) {
            if (thumbnails == null) {
                // A thumbnail click scrolls to its page, and the thumbnails render at the view's
                // output scale.
                thumbnails = new ThumbnailPanel(workers, this::scrollToPage, this::outputScale);
                thumbnails.reset(frames.isEmpty() ? null : source, frames.size());
                thumbnails.setCurrent(currentPage.get());
                thumbnails.setLabels(thumbnailLabels);
                // The size is kept on the view, so it survives before the panel exists.
                thumbnails.sizeProperty().bindBidirectional(thumbnailSize);
            }
            setLeft(thumbnails);
        } else if (panel == SidePanel.OUTLINE) {
            if (outline == null) {
                // An outline entry scrolls to its target page.
                outline = new OutlinePanel(workers, this::scrollToPage);
                outline.setEmptyText(labels.outlineEmpty());
                outline.reset(frames.isEmpty() ? null : source);
            }
            setLeft(outline);
        } else
            setLeft(panel == null ? null : otherPanels.get(panel));
    }

    /** Slots an external panel for a {@link SidePanel} kind; null removes it. */
    public void setSidePanelContent(SidePanel kind, javafx.scene.Node panel) {
        // A null panel removes the entry.
        if (panel == null) otherPanels.remove(kind); else otherPanels.put(kind, panel);
        // Replaces the shown panel at once when it is the selected kind.
        if (sidePanel.get() == kind) showSidePanel(kind);
    }

    /** Prints every page. */
    public void print(javafx.stage.Window owner, String jobName) {
        // An empty list means every page.
        print(owner, jobName, List.of());
    }

    /** Prints the given pages; an empty list prints every page. */
    public void print(javafx.stage.Window owner, String jobName, List<Integer> pages) {
        // Printing needs a laid-out document and no other job running.
        if (source == null || frames.isEmpty() || printing.get()) return;
        if (!source.allowsPrint()) return;
        // Set before starting, so the callback or failure below always clears it.
        printing.set(true);
        try {
            // PdfPrinting reports completion through printed.
            PdfPrinting.print(source, frames.size(), owner, jobName, pages, this::printed);
        } catch (RuntimeException e) {
            // A job that failed to start still ends the printing state.
            printed(false);
        }
    }

    /** Prints with the given paper and margin settings. */
    public void print(PrintLayout.Settings settings, String jobName) {
        // The same guards as the other print overload.
        if (source == null || frames.isEmpty() || printing.get() || !source.allowsPrint()) return;
        printing.set(true);
        try {
            // Uses the measured source, so paper layout works from the same sizes as the view.
            PdfPrinting.print(measuredSource(), settings, jobName, this::printed);
        } catch (RuntimeException e) {
            printed(false);
        }
    }

    /**
     * Clears printing before notifying, so the callback can start a new job.
     */
    private void printed(boolean completed) {
        printing.set(false);
        if (onPrinted != null) onPrinted.accept(completed);
    }

    // ---------------------------------------------------------------- helpers

    private static double clamp(double v, double lo, double hi) {
        // Bounds v to [lo, hi]. NaN comes out as lo.
        return Math.max(lo, Math.min(hi, v));
    }

    /** The node that should hold key focus so that keyboard shortcuts reach the viewer. */
    public Node keyTarget() {
        // The scroll pane is the node that holds the key filters.
        return scroll;
    }

    // ---------------------------------------------------------------- internal types

    /** View-independent point used to preserve reading position across zoom relayout. */
    private record Anchor(int page, double px, double py, double vx, double vy) {}

    /** Viewer text; extensions may provide any localized instance at runtime. */
    public record Labels(String copy, String selectAll, String searchFor, String outlineEmpty, String loading,
            String pageTooltip) {
        /**
         * %s receives the selection preview and %d the one-based page number.
         */
        public static final Labels ENGLISH = new Labels(
                "Copy", "Select all", "Search for “%s”", "This document has no bookmarks", "Loading…",
                "Page %d");

        /**
         * Five-argument form with the English page tooltip.
         */
        public Labels(String copy, String selectAll, String searchFor, String outlineEmpty, String loading) {
            this(copy, selectAll, searchFor, outlineEmpty, loading, "Page %d");
        }
    }

    /** One page's share of a selection: its boxes in page points and its text. */
    public record SelectedSpan(int page, List<double[]> boxes, String text) {}

    /**
     * Gathers the selected text in time slices, then puts it on the clipboard.
     */
    private final class CopyScan implements Runnable {
        /**
         * The source captured at copy time, used even if the view switches.
         */
        private final PageSource src;
        private final Caret[] range;
        private final int myToken, myCopy;
        private final StringBuilder out = new StringBuilder();
        /**
         * Progress cursor kept across time slices, so a rescheduled run continues where it
         * stopped.
         */
        private int page;

        CopyScan(PageSource src, Caret[] range, int myToken, int myCopy) {
            this.src = src; this.range = range;
            this.myToken = myToken; this.myCopy = myCopy;
            this.page = range[0].page;
        }

        @Override public void run() {
            // Each run works at most SCAN_SLICE_NANOS before yielding.
            long sliceEnd = System.nanoTime() + SCAN_SLICE_NANOS;
            while (page <= range[1].page) {
                // A newer copy or another document stops this one.
                if (myToken != token || myCopy != copies.get()) return;
                // Reads on the worker, using the shared layout when loaded.
                TextLayout layout = layoutNow(src, page);
                int from = page == range[0].page ? range[0].caret : 0;
                int to = page == range[1].page ? range[1].caret : layout.size();
                String text = layout.text(from, to);
                if (!text.isEmpty()) {
                    if (!out.isEmpty()) out.append('\n');
                    out.append(text);
                }
                page++;
                // Past the slice with pages left, the same instance is resubmitted. Its builder
                // and page counter carry over.
                if (page <= range[1].page && System.nanoTime() > sliceEnd) {
                    // If the executor refuses, the copy is abandoned.
                    try { workers.execute(this); } catch (java.util.concurrent.RejectedExecutionException e) { /* refused */ }
                    return;
                }
            }
            String text = out.toString();
            Platform.runLater(() -> {
                // An empty result leaves the clipboard unchanged.
                if (myToken != token || text.isEmpty()) return;
                ClipboardContent content = new ClipboardContent();
                content.putString(text);
                Clipboard.getSystemClipboard().setContent(content);
            });
        }
    }

    /**
     * Searches page by page from the start page, in time slices, sending matches in batches.
     */
    private final class SearchScan implements Runnable {
        private final PageSource src;
        private final String query;
        private final boolean matchCase, wholeWord;
        private final int mySearch, myToken, start, n;
        /**
         * Pages scanned so far, across all slices.
         */
        private int done;
        /** Matches not yet sent, one entry per page. */
        private List<Map.Entry<Integer, List<int[]>>> batch = new ArrayList<>();
        /**
         * Matches in the unsent batch, compared against SEARCH_BATCH_HITS.
         */
        private int hits;
        /**
         * The first non-empty batch is sent at once, so the first match appears quickly.
         */
        private boolean sentAny;
        /**
         * Time of the last send, for the age limit.
         */
        private long sentAt = System.nanoTime();

        SearchScan(PageSource src, String query, boolean matchCase, boolean wholeWord,
                int mySearch, int myToken, int start, int n) {
            this.src = src; this.query = query;
            this.matchCase = matchCase; this.wholeWord = wholeWord;
            this.mySearch = mySearch; this.myToken = myToken;
            this.start = start; this.n = n;
        }

        /**
         * Scans until all n pages are done or the slice runs out.
         */
        @Override public void run() {
            long sliceEnd = System.nanoTime() + SCAN_SLICE_NANOS;
            while (done < n) {
                // A newer query, or any source change, must stop this scan immediately.
                if (mySearch != searchToken || myToken != token) return;
                // Starting at 7 with 10 pages, the order is 7, 8, 9, 0, and so on up to 6.
                int page = (start + done) % n;
                List<int[]> found = layoutNow(src, page).find(query, matchCase, wholeWord);
                done++;
                if (!found.isEmpty()) {
                    // A page's matches are never split across sends, only many pages per one.
                    batch.add(Map.entry(page, found));
                    hits += found.size();
                }
                // Sends on the first find, or when pages, hits or age reach their limits.
                if (!batch.isEmpty()
                        && (!sentAny || batch.size() >= SEARCH_BATCH_PAGES
                                || hits >= SEARCH_BATCH_HITS
                                || System.nanoTime() - sentAt > SEARCH_BATCH_NANOS)) {
                    postMatches(mySearch, batch);
                    batch = new ArrayList<>();
                    hits = 0;
                    sentAny = true;
                    sentAt = System.nanoTime();
                }
                // Yields between pages once the slice is spent.
                if (done < n && System.nanoTime() > sliceEnd) {
                    // A refused reschedule ends the scan: the batch is sent and searching is
                    // cleared.
                    try { workers.execute(this); return; } catch (java.util.concurrent.RejectedExecutionException e) { break; }
                }
            }
            // Sends what remains.
            if (!batch.isEmpty()) postMatches(mySearch, batch);
            // Clears searching only if no newer search started.
            Platform.runLater(() -> { if (mySearch == searchToken) searching.set(false); });
        }
    }

    /** A document position, ordered first by page and then by caret within that page. */
    private record Caret(int page, int caret) implements Comparable<Caret> {
        /**
         * Orders first by page, then by caret within the page.
         */
        @Override public int compareTo(Caret o) {
            return page != o.page ? Integer.compare(page, o.page) : Integer.compare(caret, o.caret);
        }
    }

    /** One document match: a page and a character range on it. */
    private record Match(int page, int start, int end) {}

    /** The last query, kept to search refreshed pages again. */
    private record SearchQuery(String query, boolean matchCase, boolean wholeWord) {}

    /** A point on a page, in page points. */
    private record Hit(int page, double px, double py) {}

    /** Document content positioned and sized by measured page slots. */
    private final class PagesPane extends Pane {
        /**
         * Adds the style class for the pages area.
         */
        PagesPane() {
            getStyleClass().add("jux-pdf-pages");
        }

        /**
         * Sizes come from computeLayout. The ScrollPane takes them as the content size.
         */
        @Override protected double computePrefWidth(double height) {
            return totalW;
        }

        @Override protected double computePrefHeight(double width) {
            return totalH;
        }

        /**
         * Places each frame unrotated at its page size, centered in its slot, then rotates it.
         */
        @Override protected void layoutChildren() {
            double w = getWidth();
            // Every page rotates about its own center inside its slot.
            double angle = 90.0 * viewRotation.get();
            for (int i = 0; i < frames.size(); i++) {
                // Rotation turns about the frame's center. For a 600 by 800 page in an 800 by 600
                // slot, the frame sits 100 px right and 100 px up, so after a quarter turn it
                // fills the slot.
                double x = frameX(i, w) + (slotW[i] - widths[i]) / 2;
                double y = tops[i] + (slotH[i] - heights[i]) / 2;
                PageFrame f = frames.get(i);
                // Position and size follow the current layout arrays.
                f.resizeRelocate(x, y, widths[i], heights[i]);
                f.setRotate(angle);
            }
        }
    }
}
