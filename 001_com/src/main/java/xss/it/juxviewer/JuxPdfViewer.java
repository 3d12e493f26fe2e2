/*
 * A JavaFX control that shows PDF documents by driving one PdfView, publishing that view's state
 * as read-only properties and sharing its modes through two-way bindings. Opening reads and parses
 * the file on the Workers.files() executor and hands the result back to the FX thread with
 * Platform.runLater. An open counter, openToken, marks every open and close, so a result from an
 * older load is cancelled rather than shown, and a password prompt can trigger one more load. A
 * replaced document is closed on the file worker, but only once no print job is using it. Theme,
 * locale and CSS-styleable settings are applied through listeners and through the CssMetaData in
 * the nested StyleableProperties class.
 */
package xss.it.juxviewer;

import com.daldevo.it.juxviewer.pdf.JuxPageSource;
import com.daldevo.it.juxviewer.pdf.PdfDates;
import com.daldevo.it.juxviewer.pdf.PdfFiles;
import com.daldevo.it.juxviewer.pdf.Workers;
import com.daldevo.it.juxviewer.skin.JuxPdfViewerSkin;
import com.daldevo.it.juxviewer.ui.I18n;
import com.daldevo.it.juxviewer.ui.PageRanges;
import com.daldevo.it.juxviewer.view.PdfView;
import com.daldevo.it.juxviewer.view.ThumbnailLabels;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import javafx.application.ColorScheme;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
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
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.CssMetaData;
import javafx.css.PseudoClass;
import javafx.css.SimpleStyleableBooleanProperty;
import javafx.css.SimpleStyleableDoubleProperty;
import javafx.css.SimpleStyleableObjectProperty;
import javafx.css.Styleable;
import javafx.css.StyleableBooleanProperty;
import javafx.css.StyleableDoubleProperty;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
import javafx.css.converter.BooleanConverter;
import javafx.css.converter.PaintConverter;
import javafx.css.converter.SizeConverter;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.paint.Paint;

import xss.it.pdf.PdfDocument;
import xss.it.pdf.document.PdfPermissions;

/**
 * A PDF viewer control with a toolbar, a tool rail, side panels and dialogs.
 *
 * <p>Its look can be restyled with CSS (see {@link #getClassCssMetaData()}).
 * The Java-level API (opening, page navigation, zoom, search, printing, …) is
 * the convenience layer over the interactive controls the user already has.
 *
 * <p>Embed it next to any JavaFX content:
 * <pre>{@code
 * JuxPdfViewer viewer = new JuxPdfViewer();
 * viewer.setPrefSize(900, 700);
 * HBox.setHgrow(viewer, Priority.ALWAYS);
 * hbox.getChildren().addAll(myForm, viewer);
 * viewer.open(Path.of("report.pdf"));
 * }</pre>
 */
public final class JuxPdfViewer extends Control {

    /** Pseudo-class for a dark resolved theme. */
    private static final PseudoClass DARK = PseudoClass.getPseudoClass("dark");

    /**
     * Resolved once when the class loads. requireNonNull makes class initialization fail if
     * juxviewer.css cannot be found next to JuxPdfViewerSkin, instead of leaving the control
     * without a stylesheet.
     */
    private static final String STYLESHEET = Objects.requireNonNull(JuxPdfViewerSkin.class
            .getResource("juxviewer.css")).toExternalForm();

    // --- core ----------------------------------------------------------------

    private final InvalidationListener systemScheme = o -> applyTheme();
    /**
     * The single view this control drives. createDefaultSkin gives the skin this same instance,
     * and every mirrored property below is bound to it, so the skin and the public API always see
     * the same state.
     */
    private final PdfView view = new PdfView(Workers.pages());
    /**
     * Shared with the skin. applyLocale sets its locale before reading any label text from it.
     */
    private final I18n i18n = new I18n();

    /**
     * The page source being shown, or null when the viewer is empty. Only show() writes it. The
     * skin receives the read-only side of this property.
     */
    private final ReadOnlyObjectWrapper<JuxPageSource> source = new ReadOnlyObjectWrapper<>(this, "source");
    /** Bumped on every open/close to discard results of superseded loads. */
    private int openToken;

    // --- mirrored view state -------------------------------------------------

    private final ReadOnlyObjectWrapper<DocumentInfo> documentInfo = new ReadOnlyObjectWrapper<>(this, "documentInfo");
    /**
     * These wrappers are bound one way to the view in the constructor, so their initial values are
     * replaced by the view's values at that point.
     */
    private final ReadOnlyIntegerWrapper currentPage = new ReadOnlyIntegerWrapper(this, "currentPage");
    private final ReadOnlyIntegerWrapper pageCount = new ReadOnlyIntegerWrapper(this, "pageCount");
    private final ReadOnlyDoubleWrapper zoom = new ReadOnlyDoubleWrapper(this, "zoom", 1.0);
    private final ReadOnlyObjectWrapper<ZoomMode> zoomMode = new ReadOnlyObjectWrapper<>(this, "zoomMode");
    /**
     * This property stays bound, so the open and close code switches the spinner through
     * view.loadingProperty() and never through this wrapper. Setting a bound JavaFX property
     * throws.
     */
    private final ReadOnlyBooleanWrapper loading = new ReadOnlyBooleanWrapper(this, "loading");
    private final ReadOnlyBooleanWrapper hasSelection = new ReadOnlyBooleanWrapper(this, "hasSelection");
    private final ReadOnlyIntegerWrapper matchCount = new ReadOnlyIntegerWrapper(this, "matchCount");
    /**
     * Starts at -1 (no current match), but the binding in the constructor replaces this with the
     * view's value.
     */
    private final ReadOnlyIntegerWrapper currentMatch = new ReadOnlyIntegerWrapper(this, "currentMatch", -1);
    private final ReadOnlyBooleanWrapper searching = new ReadOnlyBooleanWrapper(this, "searching");
    private final ReadOnlyBooleanWrapper printing = new ReadOnlyBooleanWrapper(this, "printing");

    // --- mirrored configuration ---------------------------------------------

    private final ObjectProperty<Tool> tool = new SimpleObjectProperty<>(this, "tool", Tool.SELECT);
    /**
     * bindBidirectional copies the view's current value into each of these properties. The
     * defaults given here therefore last only until the constructor binds them.
     */
    private final ObjectProperty<SidePanel> sidePanel = new SimpleObjectProperty<>(this, "sidePanel", SidePanel.NONE);
    private final ObjectProperty<PageMode> pageMode = new SimpleObjectProperty<>(this, "pageMode", PageMode.CONTINUOUS);
    private final ObjectProperty<Spread> spread = new SimpleObjectProperty<>(this, "spread", Spread.NONE);
    private final IntegerProperty viewRotation = new SimpleIntegerProperty(this, "viewRotation");
    /**
     * Not bound to the view. A listener pushes each change into the current source, and attempt()
     * copies the value into every newly opened source.
     */
    private final BooleanProperty showAnnotations = new SimpleBooleanProperty(this, "showAnnotations", true);
    /**
     * A null theme is treated as SYSTEM by applyTheme.
     */
    private final ObjectProperty<ViewerTheme> theme = new SimpleObjectProperty<>(this, "theme", ViewerTheme.SYSTEM);
    /**
     * Takes the JVM default locale at construction. Changes made to that default later are not
     * followed.
     */
    private final ObjectProperty<Locale> locale = new SimpleObjectProperty<>(this, "locale", Locale.getDefault());
    /**
     * Read at each password prompt. When it is null, the skin's password card is used instead.
     */
    private final ObjectProperty<PasswordHandler> passwordHandler = new SimpleObjectProperty<>(this, "passwordHandler");
    /**
     * Read each time a link is activated. When it is null, link URIs are dropped.
     */
    private final ObjectProperty<Consumer<String>> onOpenLink = new SimpleObjectProperty<>(this, "onOpenLink");
    /**
     * When this is null, failures go to the skin's showError. When no default skin is installed
     * either, only the returned future reports the failure.
     */
    private final ObjectProperty<Consumer<ViewerException>> onError = new SimpleObjectProperty<>(this, "onError");
    /**
     * Read when a print job ends; it receives whether the job completed. When it is null, the
     * outcome is only seen through the printing property.
     */
    private final ObjectProperty<Consumer<Boolean>> onPrinted = new SimpleObjectProperty<>(this, "onPrinted");

    // --- styleables ----------------------------------------------------------

    private final StyleableBooleanProperty toolbarVisible = new SimpleStyleableBooleanProperty(
            StyleableProperties.TOOLBAR_VISIBLE, this, "toolbarVisible", true);
    private final StyleableBooleanProperty railVisible = new SimpleStyleableBooleanProperty(
            StyleableProperties.RAIL_VISIBLE, this, "railVisible", true);
    private final StyleableBooleanProperty openButtonVisible = new SimpleStyleableBooleanProperty(
            StyleableProperties.OPEN_BUTTON_VISIBLE, this, "openButtonVisible", true);
    private final StyleableBooleanProperty printButtonVisible = new SimpleStyleableBooleanProperty(
            StyleableProperties.PRINT_BUTTON_VISIBLE, this, "printButtonVisible", true);
    private final StyleableDoubleProperty sidebarWidth = new SimpleStyleableDoubleProperty(
            StyleableProperties.SIDEBAR_WIDTH, this, "sidebarWidth", 220.0);
    /**
     * Also bound two ways to the view's thumbnail size in the constructor. That kind of binding
     * does not make isBound() return true, so CSS can still set this property, and a value set
     * from CSS reaches the view.
     */
    private final StyleableDoubleProperty thumbnailScale = new SimpleStyleableDoubleProperty(
            StyleableProperties.THUMBNAIL_SCALE, this, "thumbnailScale", 1.0);
    /**
     * The colour properties have no default, so they stay null until CSS or code sets them.
     */
    private final StyleableObjectProperty<Paint> accentColor = new SimpleStyleableObjectProperty<>(
            StyleableProperties.ACCENT_COLOR, this, "accentColor");
    private final StyleableObjectProperty<Paint> canvasColor = new SimpleStyleableObjectProperty<>(
            StyleableProperties.CANVAS_COLOR, this, "canvasColor");
    private final StyleableObjectProperty<Paint> selectionColor = new SimpleStyleableObjectProperty<>(
            StyleableProperties.SELECTION_COLOR, this, "selectionColor");
    private final StyleableObjectProperty<Paint> matchColor = new SimpleStyleableObjectProperty<>(
            StyleableProperties.MATCH_COLOR, this, "matchColor");
    private final StyleableObjectProperty<Paint> currentMatchColor = new SimpleStyleableObjectProperty<>(
            StyleableProperties.CURRENT_MATCH_COLOR, this, "currentMatchColor");

    /** Creates an empty viewer; call {@link #open} to show a document. */
    public JuxPdfViewer() {
        // The style class through which this control is selected in CSS.
        getStyleClass().add("jux-pdf-viewer");
        // The control itself is skipped by focus traversal.
        setFocusTraversable(false);

        // Binding one way keeps the public state read-only for callers while it always matches the
        // view.
        currentPage.bind(view.currentPageProperty());
        pageCount.bind(view.pageCountProperty());
        zoom.bind(view.zoomProperty());
        zoomMode.bind(view.zoomModeProperty());
        hasSelection.bind(view.hasSelectionProperty());
        matchCount.bind(view.matchCountProperty());
        currentMatch.bind(view.currentMatchProperty());
        searching.bind(view.searchingProperty());
        printing.bind(view.printingProperty());
        loading.bind(view.loadingProperty());

        // The public modes are the view's own state, bidirectionally: a change
        // from either side (an API call, a link, the tool rail) moves both.
        tool.bindBidirectional(view.toolProperty());
        sidePanel.bindBidirectional(view.sidePanelProperty());
        pageMode.bindBidirectional(view.pageModeProperty());
        spread.bindBidirectional(view.spreadProperty());
        viewRotation.bindBidirectional(view.viewRotationProperty());
        thumbnailScale.bindBidirectional(view.thumbnailSizeProperty());

        // The handler is read at click time, so a setOnOpenLink call made after construction still
        // takes effect.
        view.setOnOpenUri(uri -> {
            var handler = getOnOpenLink();
            if (handler != null) {
                handler.accept(uri);
            }
        });
        view.setOnPrinted(completed -> {
            var handler = getOnPrinted();
            if (handler != null) {
                handler.accept(completed);
            }
        });
        // Search requests coming from the view go through search(String). With the default skin
        // installed they therefore open the search bar instead of searching directly.
        view.setOnSearchRequest(this::search);

        // Annotations are a rendering choice of the source, not a view state:
        // apply it to whatever is shown now, and to every document shown later.
        showAnnotations.addListener((observable, was, now) -> {
            // Only the source shown right now needs the flag. Sources opened later receive it in
            // attempt before show(). All pages are refreshed so the visible renderings use the new
            // setting.
            var shown = source.get();
            if (shown != null) {
                shown.setShowAnnotations(now);
                view.refreshPages(PageRanges.all(getPageCount()));
            }
        });

        // Labels follow the locale.
        locale.addListener((observable, was, now) -> applyLocale());
        // Called once here so the view has labels before any locale change occurs.
        applyLocale();

        // The OS colour scheme is only followed while the viewer is in a scene;
        // the listener is dropped whenever the scene changes.
        theme.addListener(o -> applyTheme());
        // subscribe runs the consumer at once with the current scene and again on every change.
        // The listener is removed first so that moving between scenes never registers it twice;
        // removing a listener that is not registered does nothing.
        sceneProperty().subscribe(scene -> {
            Platform.getPreferences().colorSchemeProperty().removeListener(systemScheme);
            if (scene != null) {
                Platform.getPreferences().colorSchemeProperty().addListener(systemScheme);
                applyTheme();
            }
        });
        // Sets the dark pseudo-class even while no scene is attached, from the theme and the
        // current platform colour scheme.
        applyTheme();
    }

    /** Creates a viewer and starts opening {@code file}. */
    public JuxPdfViewer(Path file) {
        // The full setup runs before the open starts, so the bindings and listeners already exist
        // when the load reports back.
        this();
        open(file);
    }

    // ------------------------------------------------------------------------
    // Control boilerplate
    // ------------------------------------------------------------------------

    @Override
    protected Skin<?> createDefaultSkin() {
        // The skin shares the control's view and I18n, and it gets only the read-only side of
        // source, so it cannot change the shown document.
        return new JuxPdfViewerSkin(this, view, i18n, source.getReadOnlyProperty());
    }

    @Override
    public String getUserAgentStylesheet() {
        return STYLESHEET;
    }

    // ------------------------------------------------------------------------
    // Opening & closing
    // ------------------------------------------------------------------------

    /**
     * Opens a document from disk. Asks for a password itself when the file is
     * encrypted ({@link PasswordHandler}). Opening never happens on the FX
     * thread: the result arrives on it, and the future is
     * {@link CompletableFuture#cancel(boolean) cancelled} if {@link #close()} superseded
     * the open while it was in flight.
     */
    public CompletableFuture<DocumentInfo> open(Path file) {
        // Equivalent to open(file, null). An encrypted file then goes straight to the password
        // prompt.
        return open(file, null);
    }

    /**
     * Opens a document from disk, supplying {@code password} up front. When it
     * is missing or wrong, a password is asked for as with {@link #open(Path)}.
     *
     * @param password may be {@code null} for an unencrypted document
     */
    public CompletableFuture<DocumentInfo> open(Path file, String password) {
        Objects.requireNonNull(file, "file");
        // getFileName returns null for a path with no name element, such as a root. In that case
        // the whole path string is used as the display name.
        var name = file.getFileName();
        return start(file, name == null ? file.toString() : name.toString(), null, password);
    }

    /**
     * Opens a document from bytes. {@code name} is the document's display
     * name ({@code null} becomes empty).
     */
    public CompletableFuture<DocumentInfo> open(byte[] bytes, String name) {
        Objects.requireNonNull(bytes, "bytes");
        // A byte-based open has no path, so path is null in any ViewerException it produces and in
        // its DocumentInfo.
        return start(null, name == null ? "" : name, bytes, null);
    }

    /**
     * Closes the current document and returns the viewer to the empty state.
     * A replacement document can be opened afterwards.
     */
    public void close() {
        // Raising the token makes every open still in flight resolve as cancelled when it reports
        // back. show(null, null) then clears the view, turns loading off and schedules the old
        // source to close.
        openToken++;
        if (getSkin() instanceof JuxPdfViewerSkin skin) {
            skin.closeCards();                  // a password card must not outlive its file
        }
        show(null, null);
    }

    /**
     * Runs on the FX thread. Each call takes a fresh token. For example, if open A takes token 1
     * and open B takes token 2, A's result finds 1 != openToken and is cancelled. Search is
     * cleared and the spinner turned on before the read is queued.
     */
    private CompletableFuture<DocumentInfo> start(Path path, String name, byte[] bytes, String password) {
        CompletableFuture<DocumentInfo> result = new CompletableFuture<>();
        int token = ++openToken;
        if (getSkin() instanceof JuxPdfViewerSkin skin) {
            skin.closeCards();     // the opening cards belong to the superseded document
        }
        view.clearSearch();
        view.loadingProperty().set(true);
        try {
            Workers.files().execute(() -> {
                try {
                    // Given bytes are used as they are. Otherwise the file is read here on the
                    // file worker, never on the FX thread.
                    byte[] data = bytes != null ? bytes : PdfFiles.read(path);
                    attempt(token, path, name, data, password, false, result);
                } catch (ViewerException e) {
                    // Failures are reported on the FX thread, because failed() reads openToken and
                    // changes view state.
                    Platform.runLater(() -> failed(token, e, result));
                } catch (RuntimeException | Error e) {
                    // Any other exception or Error is wrapped as READ_FAILED, so callers only ever
                    // receive ViewerException.
                    ViewerException wrapped = new ViewerException(
                            ViewerException.Reason.READ_FAILED, path, e.getMessage(), e);
                    Platform.runLater(() -> failed(token, wrapped, result));
                }
            });
        } catch (RejectedExecutionException e) {
            // The file worker refused the task: leave no spinner nor future pending.
            view.loadingProperty().set(false);
            // The token has already been raised, so an earlier open still in flight will also be
            // cancelled. The document currently shown stays as it is, because show() is never
            // reached.
            result.cancel(false);
        }
        return result;
    }

    /**
     * Loads the document off the FX thread; on a password failure asks for a
     * password and retries. {@code data} of a disk-opened document stays in
     * scope for exactly this.
     */
    private void attempt(int token, Path path, String name, byte[] data, String password, boolean retry,
                         CompletableFuture<DocumentInfo> result) {
        // Runs on the file worker. Its first call comes from start() and each retry comes from
        // askPassword(). retry records that a password has already been tried.
        JuxPageSource opened = null;
        PdfDocument document = null;
        DocumentInfo info;
        try {
            document = PdfFiles.load(data, password, path);
            opened = new JuxPageSource(document, name);
            // The size recorded is the byte length of the data actually loaded, whether it came
            // from disk or from the caller.
            info = describe(document, name, path, data.length);
        } catch (ViewerException e) {
            // The decision is made on the FX thread so openToken is read where it is written. A
            // superseded open is cancelled, errors other than password errors go to failed(), and
            // password errors lead to a prompt. wrong is true after any retry: a second
            // PASSWORD_REQUIRED that follows an entered password is still shown as a wrong
            // password.
            Platform.runLater(() -> {
                if (token != openToken) {
                    result.cancel(false);       // superseded while loading
                } else if (e.reason() != ViewerException.Reason.PASSWORD_REQUIRED
                        && e.reason() != ViewerException.Reason.WRONG_PASSWORD) {
                    failed(token, e, result);
                } else {
                    askPassword(token, path, name, data,
                            retry || e.reason() == ViewerException.Reason.WRONG_PASSWORD, result);
                }
            });
            // data is passed on to askPassword so that a retry does not read the file again.
            return;
        } catch (RuntimeException | Error e) {
            // Release whatever was opened before the failure.
            closeQuietly(opened, document);
            ViewerException wrapped = new ViewerException(
                    ViewerException.Reason.READ_FAILED, path, e.getMessage(), e);
            Platform.runLater(() -> failed(token, wrapped, result));
            return;
        }
        // An effectively final copy, so the FX-thread lambda below can capture it.
        JuxPageSource ready = opened;
        Platform.runLater(() -> {
            if (token != openToken) {            // superseded while loading
                // A load that finished after being superseded is closed on the file worker, which
                // keeps the closing work off the FX thread, and its future is cancelled.
                Workers.files().execute(ready::close);
                result.cancel(false);
            } else {
                // Copies the current annotation setting before the source becomes visible, so a
                // toggle made while loading is not lost.
                ready.setShowAnnotations(isShowAnnotations());
                show(ready, info);
                result.complete(info);
            }
        });
    }

    /**
     * Asks for a password and retries — through the password handler when one
     * is set, on the viewer's modal card otherwise. Cancelling the ask
     * cancels the open, so a caller's loading state is never stuck.
     */
    private void askPassword(int token, Path path, String name, byte[] data, boolean wrong,
                             CompletableFuture<DocumentInfo> result) {
        // Runs on the FX thread. A password handler set by the caller takes precedence over the
        // skin's card. With neither available, a null answer makes the code below cancel the open.
        PasswordHandler handler = getPasswordHandler();
        CompletableFuture<String> answer;
        if (handler != null) {
            answer = handler.ask(name, wrong);
        } else if (getSkin() instanceof JuxPdfViewerSkin skin) {
            answer = skin.askPassword(name, wrong);
        } else {
            answer = CompletableFuture.completedFuture(null);   // no skin, no dialog: cancel
        }
        // whenComplete may run on any thread, so the result is handed to the FX thread first. A
        // retry happens only if this open is still current, the answer completed without an error
        // and the password is non-null. The retry then runs on the file worker with retry set to
        // true.
        answer.whenComplete((password, error) -> Platform.runLater(() -> {
            if (token == openToken && error == null && password != null) {
                Workers.files().execute(() -> attempt(token, path, name, data, password, true, result));
            } else {
                // A superseded open leaves the spinner alone, because the newer open now owns it.
                if (token == openToken) {
                    view.loadingProperty().set(false);
                }
                result.cancel(false);
            }
        }));
    }

    /**
     * When the page source was created, only the source is closed. The bare document is closed
     * only when creating the source failed. Exceptions raised while closing are swallowed so the
     * original failure is the one reported.
     */
    private static void closeQuietly(JuxPageSource opened, PdfDocument document) {
        try {
            if (opened != null) {
                opened.close();
            } else if (document != null) {
                document.close();
            }
        } catch (RuntimeException ignored) {
            // cleanup after a failed open: the original failure is what reaches the caller
        }
    }

    /**
     * Runs on the FX thread. For the current open, the spinner is turned off and the error goes to
     * onError or else to the skin. Only after that is the future completed exceptionally, so the
     * error has been shown before the caller's future reports it.
     */
    private void failed(int token, ViewerException e, CompletableFuture<DocumentInfo> result) {
        if (token != openToken) {        // superseded while loading: the newer open owns the spinner
            result.cancel(false);
            return;
        }
        view.loadingProperty().set(false);
        var handler = getOnError();
        if (handler != null) {
            handler.accept(e);
        } else if (getSkin() instanceof JuxPdfViewerSkin skin) {
            skin.showError(e);
        }
        result.completeExceptionally(e);
    }

    /**
     * The view switches to the new source before the source property changes, so the skin sees
     * both in step. For example, show(B, infoB) while A is printing shows B at once, and A stays
     * open until printing ends.
     */
    private void show(JuxPageSource next, DocumentInfo info) {
        JuxPageSource old = source.get();
        view.setSource(next);
        source.set(next);
        documentInfo.set(info);
        // With no document left, a pending loading state must not stay on.
        if (next == null) {
            view.loadingProperty().set(false);
        }
        if (old != null) {
            // The old source is not closed immediately, because a print job may still be reading
            // from it.
            closeAfterPrinting(old);
        }
    }

    /**
     * Closes a superseded source once no print job is using it, as tracked by
     * the view's printing flag.
     */
    private void closeAfterPrinting(JuxPageSource old) {
        // When nothing is printing, the old source is closed at once on the file worker.
        if (!view.printingProperty().get()) {
            Workers.files().execute(old::close);
            return;
        }
        // A one-time listener that removes itself as soon as printing turns false, then closes the
        // source on the file worker. Calling get() inside it also validates the property again, so
        // later changes keep sending invalidation events until that happens.
        view.printingProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable o) {
                if (!view.printingProperty().get()) {
                    view.printingProperty().removeListener(this);
                    Workers.files().execute(old::close);
                }
            }
        });
    }

    /**
     * Runs on the file worker. Width and height come from the first page and stay 0 for a document
     * with no pages. Text fields go through text() and dates go through PdfDates.parse, and the
     * encryption flag and the print and copy permissions are copied from the document.
     */
    private static DocumentInfo describe(PdfDocument document, String name, Path path, long size) {
        int pages = document.pageCount();
        double w = 0, h = 0;
        if (pages > 0) {
            w = document.page(0).widthPoints();
            h = document.page(0).heightPoints();
        }
        PdfPermissions rights = document.permissions();
        return new DocumentInfo(name, path, size, pages, w, h,
                text(document.version()), text(document.title()), text(document.author()),
                text(document.subject()), text(document.keywords()), text(document.creator()),
                text(document.producer()),
                PdfDates.parse(document.creationDate()), PdfDates.parse(document.modificationDate()),
                document.encrypted(), rights.print(), rights.copyContent());
    }

    /**
     * Returns "" for null and strips surrounding whitespace otherwise, so " Report " becomes
     * "Report".
     */
    private static String text(String value) {
        return value == null ? "" : value.strip();
    }

    // ------------------------------------------------------------------------
    // Navigation & zoom
    // ------------------------------------------------------------------------

    /** Scrolls to page {@code page} (0-based, clamped to the document). */
    public void goToPage(int page) {
        // Before the page count is known, only the lower bound can be applied.
        if (getPageCount() > 0) {
            // For example, with 10 pages, goToPage(15) scrolls to page 9 and goToPage(-3) scrolls
            // to page 0. With no source open, the call does nothing.
            view.scrollToPage(Math.clamp(page, 0, getPageCount() - 1));
        } else if (source.get() != null) {
            // A source is shown but no pages have been counted yet, so only negative page numbers
            // are corrected.
            view.scrollToPage(Math.max(0, page));
        }
    }

    public void nextPage() {
        // The navigation and zoom methods below hand the call straight to the view. Any resulting
        // change comes back through the mirrored currentPage, zoom and zoomMode properties.
        view.nextPage();
    }

    public void previousPage() {
        view.previousPage();
    }

    public void firstPage() {
        view.firstPage();
    }

    public void lastPage() {
        view.lastPage();
    }

    public void setZoom(double factor) {
        // The factor is passed to the view unchanged. The zoom property reports whatever value the
        // view keeps.
        view.setZoom(factor);
    }

    public void zoomIn() {
        view.zoomIn();
    }

    public void zoomOut() {
        view.zoomOut();
    }

    public void actualSize() {
        view.actualSize();
    }

    public void fitWidth() {
        view.fitWidth();
    }

    public void fitPage() {
        view.fitPage();
    }

    public void rotateClockwise() {
        // If the view changes its rotation property, the change appears in viewRotationProperty
        // through the two-way binding.
        view.rotateViewClockwise();
    }

    public void rotateCounterClockwise() {
        view.rotateViewCounterClockwise();
    }

    // ------------------------------------------------------------------------
    // Search, selection, printing
    // ------------------------------------------------------------------------

    /** Searches the document text; a {@code null} or blank query clears the search. */
    public void search(String query, boolean matchCase, boolean wholeWord) {
        // A blank query such as "   " clears the search instead of searching for spaces.
        if (query == null || query.isBlank()) {
            view.clearSearch();
        } else {
            view.search(query, matchCase, wholeWord);
        }
    }

    /**
     * Shows the search bar with the query; without the default skin, searches
     * case-insensitively instead.
     */
    public void search(String query) {
        // With the default skin, the search bar opens with the query. Searches requested by the
        // view also come through here.
        if (getSkin() instanceof JuxPdfViewerSkin skin) {
            skin.showSearch(query);
        } else {
            search(query, false, false);
        }
    }

    public void nextMatch() {
        view.nextMatch();
    }

    public void previousMatch() {
        view.previousMatch();
    }

    public void clearSearch() {
        view.clearSearch();
    }

    /** The currently selected text. */
    public String getSelectedText() {
        // The text comes from the view when called. It is not stored by this control.
        return view.selectedText();
    }

    public void copySelection() {
        view.copySelection();
    }

    public void selectAll() {
        view.selectAll();
    }

    public void clearSelection() {
        view.clearSelection();
    }

    /** Prints through the skin, or without it directly from the scene's window. */
    public void print() {
        // With the default skin installed, printing goes through it. Otherwise the view prints
        // directly to the scene's window, using the document name or "" as the job name. Outside a
        // scene the call does nothing.
        if (getSkin() instanceof JuxPdfViewerSkin skin) {
            skin.print();
        } else if (getScene() != null) {
            DocumentInfo info = getDocumentInfo();
            view.print(getScene().getWindow(), info == null ? "" : info.name());
        }
    }

    // ------------------------------------------------------------------------
    // Dialogs
    // ------------------------------------------------------------------------

    /** Shows the Document Properties dialog, when a document is open. */
    public void showProperties() {
        // Does nothing without the default skin or when no document is open.
        if (getSkin() instanceof JuxPdfViewerSkin skin && getDocumentInfo() != null) {
            skin.showProperties(getDocumentInfo());
        }
    }

    /** Shows the Settings dialog. */
    public void showSettings() {
        if (getSkin() instanceof JuxPdfViewerSkin skin) {
            skin.showSettings();
        }
    }

    // ------------------------------------------------------------------------
    // Properties — state
    // ------------------------------------------------------------------------

    public ReadOnlyObjectProperty<DocumentInfo> documentInfoProperty() {
        // Callers get only the read-only side. The value changes only through show(), and the
        // other state properties change only through their bindings to the view.
        return documentInfo.getReadOnlyProperty();
    }

    public DocumentInfo getDocumentInfo() {
        return documentInfo.get();
    }

    public ReadOnlyIntegerProperty currentPageProperty() {
        return currentPage.getReadOnlyProperty();
    }

    public int getCurrentPage() {
        return currentPage.get();
    }

    public ReadOnlyIntegerProperty pageCountProperty() {
        return pageCount.getReadOnlyProperty();
    }

    public int getPageCount() {
        return pageCount.get();
    }

    public ReadOnlyDoubleProperty zoomProperty() {
        return zoom.getReadOnlyProperty();
    }

    public double getZoom() {
        return zoom.get();
    }

    public ReadOnlyObjectProperty<ZoomMode> zoomModeProperty() {
        return zoomMode.getReadOnlyProperty();
    }

    public ZoomMode getZoomMode() {
        return zoomMode.get();
    }

    public ReadOnlyBooleanProperty loadingProperty() {
        return loading.getReadOnlyProperty();
    }

    public boolean isLoading() {
        return loading.get();
    }

    public ReadOnlyBooleanProperty hasSelectionProperty() {
        return hasSelection.getReadOnlyProperty();
    }

    public ReadOnlyIntegerProperty matchCountProperty() {
        return matchCount.getReadOnlyProperty();
    }

    public ReadOnlyIntegerProperty currentMatchProperty() {
        return currentMatch.getReadOnlyProperty();
    }

    public ReadOnlyBooleanProperty searchingProperty() {
        return searching.getReadOnlyProperty();
    }

    public ReadOnlyBooleanProperty printingProperty() {
        return printing.getReadOnlyProperty();
    }

    // ------------------------------------------------------------------------
    // Properties — mode
    // ------------------------------------------------------------------------

    public ObjectProperty<Tool> toolProperty() {
        // Returns the writable property itself. It is bound two ways to the view, so a value set
        // here moves the view and the tool rail as well.
        return tool;
    }

    public Tool getTool() {
        return tool.get();
    }

    public void setTool(Tool value) {
        tool.set(value);
    }

    public ObjectProperty<SidePanel> sidePanelProperty() {
        return sidePanel;
    }

    public SidePanel getSidePanel() {
        return sidePanel.get();
    }

    public void setSidePanel(SidePanel value) {
        sidePanel.set(value);
    }

    public ObjectProperty<PageMode> pageModeProperty() {
        return pageMode;
    }

    public PageMode getPageMode() {
        return pageMode.get();
    }

    public void setPageMode(PageMode value) {
        pageMode.set(value);
    }

    public ObjectProperty<Spread> spreadProperty() {
        return spread;
    }

    public Spread getSpread() {
        return spread.get();
    }

    public void setSpread(Spread value) {
        spread.set(value);
    }

    public IntegerProperty viewRotationProperty() {
        return viewRotation;
    }

    public int getViewRotation() {
        return viewRotation.get();
    }

    public void setViewRotation(int value) {
        viewRotation.set(value);
    }

    public BooleanProperty showAnnotationsProperty() {
        // Setting this triggers the listener from the constructor, which re-renders every page of
        // the shown document.
        return showAnnotations;
    }

    public boolean isShowAnnotations() {
        return showAnnotations.get();
    }

    public void setShowAnnotations(boolean value) {
        showAnnotations.set(value);
    }

    public ObjectProperty<ViewerTheme> themeProperty() {
        // Changes trigger applyTheme, which turns the dark pseudo-class on or off.
        return theme;
    }

    public ViewerTheme getTheme() {
        return theme.get();
    }

    public void setTheme(ViewerTheme value) {
        theme.set(value);
    }

    public ObjectProperty<Locale> localeProperty() {
        // Changes trigger applyLocale, which rebuilds the view's labels.
        return locale;
    }

    public Locale getLocale() {
        return locale.get();
    }

    public void setLocale(Locale value) {
        locale.set(value);
    }

    // ------------------------------------------------------------------------
    // Properties — behaviour
    // ------------------------------------------------------------------------

    public ObjectProperty<PasswordHandler> passwordHandlerProperty() {
        // Consulted only when a load reports PASSWORD_REQUIRED or WRONG_PASSWORD.
        return passwordHandler;
    }

    public PasswordHandler getPasswordHandler() {
        return passwordHandler.get();
    }

    public void setPasswordHandler(PasswordHandler value) {
        passwordHandler.set(value);
    }

    public ObjectProperty<Consumer<String>> onOpenLinkProperty() {
        return onOpenLink;
    }

    public Consumer<String> getOnOpenLink() {
        return onOpenLink.get();
    }

    public void setOnOpenLink(Consumer<String> value) {
        onOpenLink.set(value);
    }

    public ObjectProperty<Consumer<ViewerException>> onErrorProperty() {
        // The handler is read when a failure is reported, not when the open starts.
        return onError;
    }

    public Consumer<ViewerException> getOnError() {
        return onError.get();
    }

    public void setOnError(Consumer<ViewerException> value) {
        onError.set(value);
    }

    public ObjectProperty<Consumer<Boolean>> onPrintedProperty() {
        // Called on the FX thread with false for a job that failed, found no printer or was
        // declined in the system dialog.
        return onPrinted;
    }

    public Consumer<Boolean> getOnPrinted() {
        return onPrinted.get();
    }

    public void setOnPrinted(Consumer<Boolean> value) {
        onPrinted.set(value);
    }

    // ------------------------------------------------------------------------
    // Properties — styleables
    // ------------------------------------------------------------------------

    public BooleanProperty toolbarVisibleProperty() {
        // The styleable properties can be set either from code or from CSS. CSS values are applied
        // only while a property is not bound one way, as the isSettable checks below require.
        return toolbarVisible;
    }

    public boolean isToolbarVisible() {
        return toolbarVisible.get();
    }

    public void setToolbarVisible(boolean value) {
        toolbarVisible.set(value);
    }

    public BooleanProperty railVisibleProperty() {
        return railVisible;
    }

    public boolean isRailVisible() {
        return railVisible.get();
    }

    public void setRailVisible(boolean value) {
        railVisible.set(value);
    }

    public BooleanProperty openButtonVisibleProperty() {
        return openButtonVisible;
    }

    public boolean isOpenButtonVisible() {
        return openButtonVisible.get();
    }

    public void setOpenButtonVisible(boolean value) {
        openButtonVisible.set(value);
    }

    public BooleanProperty printButtonVisibleProperty() {
        return printButtonVisible;
    }

    public boolean isPrintButtonVisible() {
        return printButtonVisible.get();
    }

    public void setPrintButtonVisible(boolean value) {
        printButtonVisible.set(value);
    }

    public DoubleProperty sidebarWidthProperty() {
        return sidebarWidth;
    }

    public double getSidebarWidth() {
        return sidebarWidth.get();
    }

    public void setSidebarWidth(double value) {
        sidebarWidth.set(value);
    }

    public DoubleProperty thumbnailScaleProperty() {
        return thumbnailScale;
    }

    public double getThumbnailScale() {
        return thumbnailScale.get();
    }

    public void setThumbnailScale(double value) {
        thumbnailScale.set(value);
    }

    public ObjectProperty<Paint> accentColorProperty() {
        return accentColor;
    }

    public Paint getAccentColor() {
        return accentColor.get();
    }

    public void setAccentColor(Paint value) {
        accentColor.set(value);
    }

    public ObjectProperty<Paint> canvasColorProperty() {
        return canvasColor;
    }

    public Paint getCanvasColor() {
        return canvasColor.get();
    }

    public void setCanvasColor(Paint value) {
        canvasColor.set(value);
    }

    public ObjectProperty<Paint> selectionColorProperty() {
        return selectionColor;
    }

    public Paint getSelectionColor() {
        return selectionColor.get();
    }

    public void setSelectionColor(Paint value) {
        selectionColor.set(value);
    }

    public ObjectProperty<Paint> matchColorProperty() {
        return matchColor;
    }

    public Paint getMatchColor() {
        return matchColor.get();
    }

    public void setMatchColor(Paint value) {
        matchColor.set(value);
    }

    public ObjectProperty<Paint> currentMatchColorProperty() {
        return currentMatchColor;
    }

    public Paint getCurrentMatchColor() {
        return currentMatchColor.get();
    }

    public void setCurrentMatchColor(Paint value) {
        currentMatchColor.set(value);
    }

    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        // Control's own metadata followed by the eleven entries declared in StyleableProperties,
        // in an unmodifiable list.
        return StyleableProperties.STYLEABLES;
    }

    @Override
    protected List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData() {
        // Every instance reports the same class-level list.
        return getClassCssMetaData();
    }

    // ------------------------------------------------------------------------
    // Reactions to configuration
    // ------------------------------------------------------------------------

    private void applyLocale() {
        // The locale is set before any label is read, so every label in one Labels object comes
        // from the same locale. New label objects are built on every change.
        i18n.setLocale(getLocale());
        view.setLabels(new PdfView.Labels(i18n.get("view.copy"), i18n.get("view.selectAll"),
                i18n.get("view.searchFor"), i18n.get("view.outlineEmpty"), i18n.get("view.loading"),
                i18n.get("view.pageTooltip")));
        view.setThumbnailLabels(new ThumbnailLabels(i18n.get("thumbs.size")));
    }

    private void applyTheme() {
        // A null theme counts as SYSTEM. SYSTEM reads the platform colour scheme at the moment of
        // the call; later changes to it arrive through the systemScheme listener while the control
        // is in a scene.
        boolean dark = switch (getTheme() == null ? ViewerTheme.SYSTEM : getTheme()) {
            case LIGHT -> false;
            case DARK -> true;
            case SYSTEM -> Platform.getPreferences().getColorScheme() == ColorScheme.DARK;
        };
        pseudoClassStateChanged(DARK, dark);
    }

    // ------------------------------------------------------------------------
    // Styleables
    // ------------------------------------------------------------------------

    private static final class StyleableProperties {

        /**
         * Maps a viewer to one of its styleable properties, so flag() and paint() can share one
         * CssMetaData form for all their fields.
         */
        private interface Field<T> {
            StyleableProperty<T> of(JuxPdfViewer viewer);
        }

        /**
         * isSettable returns false while the property is bound one way, so CSS never fights a
         * binding. The cast works because SimpleStyleableBooleanProperty is a BooleanProperty. The
         * initial value TRUE matches the Java default of every flag field.
         */
        private static CssMetaData<JuxPdfViewer, Boolean> flag(String name, Field<Boolean> field) {
            return new CssMetaData<>(name, BooleanConverter.getInstance(), Boolean.TRUE) {
                @Override
                public boolean isSettable(JuxPdfViewer viewer) {
                    return !((BooleanProperty) field.of(viewer)).isBound();
                }

                @Override
                public StyleableProperty<Boolean> getStyleableProperty(JuxPdfViewer viewer) {
                    return field.of(viewer);
                }
            };
        }

        private static CssMetaData<JuxPdfViewer, Paint> paint(String name, Field<Paint> field) {
            // No initial value is given, so a colour that is not set in CSS stays null.
            return new CssMetaData<>(name, PaintConverter.getInstance()) {
                @Override
                public boolean isSettable(JuxPdfViewer viewer) {
                    return !((ObjectProperty<?>) field.of(viewer)).isBound();
                }

                @Override
                public StyleableProperty<Paint> getStyleableProperty(JuxPdfViewer viewer) {
                    return field.of(viewer);
                }
            };
        }

        /**
         * The CSS property names use the -jux- prefix to set them apart from the standard -fx-
         * properties.
         */
        static final CssMetaData<JuxPdfViewer, Boolean> TOOLBAR_VISIBLE =
                flag("-jux-toolbar-visible", v -> v.toolbarVisible);

        static final CssMetaData<JuxPdfViewer, Boolean> RAIL_VISIBLE =
                flag("-jux-rail-visible", v -> v.railVisible);

        static final CssMetaData<JuxPdfViewer, Boolean> OPEN_BUTTON_VISIBLE =
                flag("-jux-open-button-visible", v -> v.openButtonVisible);

        static final CssMetaData<JuxPdfViewer, Boolean> PRINT_BUTTON_VISIBLE =
                flag("-jux-print-button-visible", v -> v.printButtonVisible);

        static final CssMetaData<JuxPdfViewer, Number> SIDEBAR_WIDTH =
                new CssMetaData<>("-jux-sidebar-width", SizeConverter.getInstance(), 220.0) {
                    @Override
                    public boolean isSettable(JuxPdfViewer viewer) {
                        return !viewer.sidebarWidth.isBound();
                    }

                    @Override
                    public StyleableProperty<Number> getStyleableProperty(JuxPdfViewer viewer) {
                        return viewer.sidebarWidth;
                    }
                };

        static final CssMetaData<JuxPdfViewer, Number> THUMBNAIL_SCALE =
                new CssMetaData<>("-jux-thumbnail-scale", SizeConverter.getInstance(), 1.0) {
                    @Override
                    public boolean isSettable(JuxPdfViewer viewer) {
                        // Returns true even while the property is bound two ways to the view, so a
                        // value set in CSS passes through to the view's thumbnail size.
                        return !viewer.thumbnailScale.isBound();
                    }

                    @Override
                    public StyleableProperty<Number> getStyleableProperty(JuxPdfViewer viewer) {
                        return viewer.thumbnailScale;
                    }
                };

        static final CssMetaData<JuxPdfViewer, Paint> ACCENT_COLOR =
                paint("-jux-accent-color", v -> v.accentColor);

        static final CssMetaData<JuxPdfViewer, Paint> CANVAS_COLOR =
                paint("-jux-canvas-color", v -> v.canvasColor);

        static final CssMetaData<JuxPdfViewer, Paint> SELECTION_COLOR =
                paint("-jux-selection-color", v -> v.selectionColor);

        static final CssMetaData<JuxPdfViewer, Paint> MATCH_COLOR =
                paint("-jux-match-color", v -> v.matchColor);

        static final CssMetaData<JuxPdfViewer, Paint> CURRENT_MATCH_COLOR =
                paint("-jux-current-match-color", v -> v.currentMatchColor);

        /**
         * Both JuxPdfViewer.getClassCssMetaData and getControlCssMetaData return this list.
         */
        static final List<CssMetaData<? extends Styleable, ?>> STYLEABLES;

        static {
            // Static initializers run in the order they appear, so this block has to follow the
            // constant declarations; placed earlier, it would add nulls to the list. Control's
            // metadata is copied first, so the inherited properties stay styleable.
            List<CssMetaData<? extends Styleable, ?>> all = new ArrayList<>(Control.getClassCssMetaData());
            Collections.addAll(all,
                    TOOLBAR_VISIBLE, RAIL_VISIBLE, OPEN_BUTTON_VISIBLE, PRINT_BUTTON_VISIBLE,
                    SIDEBAR_WIDTH, THUMBNAIL_SCALE, ACCENT_COLOR, CANVAS_COLOR,
                    SELECTION_COLOR, MATCH_COLOR, CURRENT_MATCH_COLOR);
            STYLEABLES = Collections.unmodifiableList(all);
        }
    }
}
