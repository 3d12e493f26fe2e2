/*
 * Builds all the visible chrome around a PdfView: a toolbar and an inline search bar on top, a
 * rail of side-panel toggles on the left, a draggable grip over the panel border, an empty-state
 * placeholder and a card overlay for dialogs. Every control writes to the JuxPdfViewer's
 * properties and reads them back through listeners and bindings, so the viewer holds the state and
 * the controls only mirror it. The constructor wires everything once, and the public methods are
 * entry points called from outside. dispose undoes the wiring that outlives the skin: the global
 * popup-window watcher, the key filter and the panels handed to the view.
 */
package com.daldevo.it.juxviewer.skin;

import com.daldevo.it.juxviewer.pdf.JuxPageSource;
import com.daldevo.it.juxviewer.pdf.Workers;
import com.daldevo.it.juxviewer.ui.I18n;
import com.daldevo.it.juxviewer.ui.Icon;
import com.daldevo.it.juxviewer.view.PdfView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.SetChangeListener;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.stage.FileChooser;
import javafx.stage.PopupWindow;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.Subscription;

import xss.it.juxviewer.DocumentInfo;
import xss.it.juxviewer.JuxPdfViewer;
import xss.it.juxviewer.PageMode;
import xss.it.juxviewer.SidePanel;
import xss.it.juxviewer.Spread;
import xss.it.juxviewer.Tool;
import xss.it.juxviewer.ViewerException;
import xss.it.juxviewer.ZoomMode;

/**
 * The {@link javafx.scene.control.Skin} of {@link JuxPdfViewer}.
 *
 * <p>Owns the toolbar, the inline search bar, the side-panel rail, the empty
 * state and the {@link Cards} overlay around the {@link PdfView} that paints
 * the document.
 */
public final class JuxPdfViewerSkin extends SkinBase<JuxPdfViewer> {

    /**
     * Preset zoom factors, listed in the zoom box after the two fit entries; each shows through
     * percent(), so 1.25 appears as "125%".
     */
    private static final double[] ZOOM_STEPS =
            {0.50, 0.75, 1.00, 1.25, 1.50, 2.00, 3.00, 4.00};
    /**
     * Copied onto the viewer's tooltips as their windows appear, so tooltips follow the viewer's
     * dark theme even though they live in windows of their own.
     */
    private static final PseudoClass DARK = PseudoClass.getPseudoClass("dark");

    /** Width of the grip, which sits centred on the panel border. */
    private static final double GRIP = 6;

    /** The narrowest the side panel may be dragged. */
    private static final double MIN_PANEL = 200;

    /** Least width a drag of the grip leaves the pages beside the side panel. */
    private static final double MIN_PAGES = 240;

    private final JuxPdfViewer viewer;
    private final PdfView view;
    private final I18n i18n;
    /**
     * Each new value resets the layers and attachments panels, and print() reads it to check
     * whether the shown document allows printing.
     */
    private final ReadOnlyObjectProperty<JuxPageSource> source;

    /**
     * Holds the toolbar on top and the stacked centre; it also carries the derived colour
     * variables as its inline style and the drop-target style class during a drag.
     */
    private final BorderPane root = new BorderPane();
    /**
     * While a card is showing, keyboard shortcuts and file drops are ignored, so the card keeps
     * the user's attention.
     */
    private final Cards cards = new Cards();
    private final Dialogs dialogs;
    private final LayersPanel layers;
    private final AttachmentsPanel attachments;

    /**
     * Built once by searchBar(); showSearch, hideSearch and the document listener toggle its
     * visibility, and managed follows visible so a hidden bar takes no space.
     */
    private final HBox searchBar = new HBox();
    private final TextField searchField = new TextField();
    private final ToggleButton matchCase = new ToggleButton("Aa");
    private final ToggleButton wholeWord = new ToggleButton();
    /**
     * Debounces typing: every text change restarts this pause, so a query runs only once the user
     * stops typing for 250 ms; Enter, showSearch with a query and hideSearch stop it so no late
     * second run happens.
     */
    private final PauseTransition searchDelay = new PauseTransition(Duration.millis(250));

    /**
     * The last real panel the user opened, restored when the sidebar toggle reopens the panel;
     * starting at THUMBNAILS means the first reopen shows thumbnails.
     */
    private SidePanel lastPanel = SidePanel.THUMBNAILS;

    /**
     * @param viewer component being skinned
     * @param view   node that paints the document
     * @param i18n   language source for every label
     * @param source source shown by the viewer; drives the per-document panels
     */
    public JuxPdfViewerSkin(
            JuxPdfViewer viewer,
            PdfView view,
            I18n i18n,
            ReadOnlyObjectProperty<JuxPageSource> source
    ) {
        super(viewer);
        this.viewer = viewer;
        this.view = view;
        this.i18n = i18n;
        this.source = source;

        dialogs = new Dialogs(cards, i18n);
        layers = new LayersPanel(i18n, view, Workers.files());
        // Failures inside the attachments panel surface as error cards through the shared Dialogs
        // instance.
        attachments = new AttachmentsPanel(i18n, Workers.files(),
                text -> dialogs.message(i18n.text("error.title"), text, true));
        // The view hosts these two panels; dispose hands null back for both so the view lets go of
        // them.
        view.setSidePanelContent(SidePanel.LAYERS, layers);
        view.setSidePanelContent(SidePanel.ATTACHMENTS, attachments);

        root.getStyleClass().add("jux-viewer-root");

        // Toolbar and search bar share one container, so hiding the toolbar also hides an open
        // search bar and frees their space.
        VBox chrome = new VBox(toolbar(), searchBar());
        root.setTop(chrome);
        chrome.visibleProperty().bind(viewer.toolbarVisibleProperty());
        chrome.managedProperty().bind(chrome.visibleProperty());

        BorderPane body = new BorderPane(view);
        Node rail = rail();
        body.setLeft(rail);
        // The grip floats over the border between the side panel and the
        // pages, in its own layer above `body`.
        StackPane center = new StackPane(body, panelGrip(body), emptyState(), cards);
        root.setCenter(center);

        getChildren().add(root);

        // --- wiring ---
        source.subscribe(s -> {
            layers.reset(s);
            attachments.reset(s);
        });
        // Whatever container the view puts on its left gets its width pinned to the viewer's
        // sidebar width, including the one present at construction.
        view.leftProperty().subscribe(this::sizeSidePanel);
        // Losing the document cancels a pending search and hides the bar; the side-panel container
        // is hidden and unmanaged so the empty state and pages can use the full width.
        viewer.documentInfoProperty().subscribe(info -> {
            if (info == null) {
                searchDelay.stop();
                searchBar.setVisible(false);
            }
            if (view.getLeft() != null) {
                view.getLeft().setVisible(info != null);
                view.getLeft().setManaged(info != null);
            }
        });
        // NONE and null are never stored, so lastPanel always names a panel the toggle can reopen.
        viewer.sidePanelProperty().subscribe(panel -> {
            if (panel != null && panel != SidePanel.NONE) lastPanel = panel;
        });
        // Any change of document, closing included, dismisses an open card, since its content
        // belonged to the previous document.
        viewer.documentInfoProperty().addListener(o -> cards.closeAll());

        // Any colour change, or a pseudo-class change such as entering dark mode, rebuilds the
        // whole inline style; the direct call below sets it at construction.
        for (ObservableValue<?> colour : List.of(viewer.accentColorProperty(),
                viewer.canvasColorProperty(), viewer.selectionColorProperty(),
                viewer.matchColorProperty(), viewer.currentMatchColorProperty())) {
            colour.addListener(o -> applyColours());
        }
        viewer.getPseudoClassStates().addListener(
                (SetChangeListener<PseudoClass>) c -> applyColours());
        applyColours();
        pageMenu();

        // Popups open in windows of their own, so they are styled as they
        // appear while the viewer sits in a scene.
        watching = viewer.sceneProperty().subscribe(scene -> {
            Window.getWindows().removeListener(popupWatcher);
            if (scene != null) Window.getWindows().addListener(popupWatcher);
        });

        dropFiles();
        // A filter, so the shortcuts are seen before the focused child handles them.
        viewer.addEventFilter(KeyEvent.KEY_PRESSED, keys);
    }

    /** Closes the card overlay if one is open. */
    public void closeCards() {
        cards.closeAll();
    }

    /** Prompts for a password via the hosted card. */
    public CompletableFuture<String> askPassword(String name, boolean wrong) {
        return dialogs.password(name, wrong);
    }

    /** Surfaces a load failure through the alert card. */
    public void showError(ViewerException e) {
        // The title names the file, or stays empty when there is no file or its path has no name
        // part; the body key comes from the reason constant, so a constant FOO_BAR looks up
        // "error.foo_bar".
        String name = e.file() != null && e.file().getFileName() != null
                ? e.file().getFileName().toString() : "";
        String key = "error." + e.reason().name().toLowerCase(Locale.ROOT);
        dialogs.message(i18n.text("error.open", name), i18n.text(key), true);
    }

    /** Opens the search bar, optionally seeding and running a query. */
    public void showSearch(String query) {
        // A null query only opens and focuses the bar. Setting a query fires the text listener,
        // which restarts the delay, so the delay is stopped and the search runs now instead of
        // again 250 ms later.
        searchBar.setVisible(true);
        if (query != null) {
            searchField.setText(query);
            searchDelay.stop();
            runSearch();
        }
        searchField.requestFocus();
        // Selecting the text lets the next keystroke replace the previous query.
        searchField.selectAll();
    }

    /** Opens the print dialog for the shown document, or tells why it cannot be printed. */
    public void print() {
        JuxPageSource shown = source.get();
        // With no document there is nothing to print, so the call does nothing.
        if (shown == null) {
            return;
        }
        if (!shown.allowsPrint()) {
            // A document that forbids printing gets an informational card, not an error card.
            dialogs.message(i18n.text("print.title"), i18n.text("print.forbidden"), false);
            return;
        }
        DocumentInfo info = viewer.getDocumentInfo();
        // The callback reports print.notReady through a plain message card; when it is called is
        // decided by PrintDialog.
        PrintDialog.open(cards, i18n, view, Workers.printing(),
                info == null ? "" : info.name(),
                () -> dialogs.message(i18n.text("print.title"),
                        i18n.text("print.notReady"), false));
    }

    /** Opens the settings sheet. */
    public void showSettings() {
        dialogs.settings(viewer);
    }

    /** Opens the document information sheet. */
    public void showProperties(DocumentInfo info) {
        dialogs.properties(info);
    }

    // --------------------------------------------------------------- toolbar

    private HBox toolbar() {
        // The toggle's selected state is recomputed, never simply flipped: it is selected only
        // while a panel is open and a document is shown, and showPanel corrects whatever state a
        // click left.
        ToggleButton sidebar = iconToggle("panel-left", "toolbar.sidebar");
        Runnable showPanel = () ->
                sidebar.setSelected(viewer.getSidePanel() != SidePanel.NONE
                        && viewer.getDocumentInfo() != null);
        viewer.sidePanelProperty().addListener(o -> showPanel.run());
        viewer.documentInfoProperty().addListener(o -> showPanel.run());
        showPanel.run();
        // A click switches between no panel and lastPanel, then resyncs the toggle, which matters
        // when the viewer refuses or ignores the change.
        sidebar.setOnAction(e -> {
            viewer.setSidePanel(viewer.getSidePanel() == SidePanel.NONE
                    ? lastPanel : SidePanel.NONE);
            showPanel.run();
        });

        TextField pageField = new TextField();
        pageField.getStyleClass().add("jux-page-field");
        Label pageTotal = new Label();
        pageTotal.getStyleClass().add("jux-page-total");
        // Shows the total as "/ 12" and hides it while the document has no pages.
        pageTotal.textProperty().bind(viewer.pageCountProperty().asString("/ %d"));
        pageTotal.visibleProperty().bind(viewer.pageCountProperty().greaterThan(0));

        // The viewer counts pages from zero while the field shows them from one; an update is
        // skipped while the field has focus so it never overwrites what the user is typing.
        viewer.currentPageProperty().subscribe(p -> {
            if (!pageField.isFocused()) {
                pageField.setText(viewer.getPageCount() == 0 ? "" : String.valueOf(p.intValue() + 1));
            }
        });
        // A new page count rewrites the field even while focused, and empties it when there are no
        // pages.
        viewer.pageCountProperty().subscribe(n ->
                pageField.setText(n.intValue() == 0 ? "" : String.valueOf(viewer.getCurrentPage() + 1)));
        pageField.setOnAction(e -> {
            try {
                // The typed one-based number becomes zero-based; goToPage decides what happens to
                // a number out of range.
                viewer.goToPage(Integer.parseInt(pageField.getText().strip()) - 1);
            } catch (NumberFormatException ignored) {
                // Not a number: the field falls back to the current page below.
            }
            // The field is always rewritten with the page actually reached, so "abc" or an
            // out-of-range number reverts; focus then goes back to the pages so arrow keys move
            // through them.
            pageField.setText(String.valueOf(viewer.getCurrentPage() + 1));
            view.keyTarget().requestFocus();
        });
        // Leaving the field without Enter discards the edit and shows the current page again.
        pageField.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
            if (!isFocused && viewer.getPageCount() > 0) {
                pageField.setText(String.valueOf(viewer.getCurrentPage() + 1));
            }
        });

        Button first = iconButton("chevrons-left", "more.first", viewer::firstPage);
        Button previous = iconButton("chevron-left", "toolbar.previous", viewer::previousPage);
        Button next = iconButton("chevron-right", "toolbar.next", viewer::nextPage);
        Button last = iconButton("chevrons-right", "more.last", viewer::lastPage);
        // atFirst holds on page 0; atLast holds on the last page, and also when there are no
        // pages, since 0 >= 0 - 1.
        BooleanBinding atFirst = Bindings.createBooleanBinding(
                () -> viewer.getCurrentPage() <= 0, viewer.currentPageProperty());
        BooleanBinding atLast = Bindings.createBooleanBinding(
                () -> viewer.getCurrentPage() >= viewer.getPageCount() - 1,
                viewer.currentPageProperty(), viewer.pageCountProperty());

        Button zoomOut = iconButton("zoom-out", "toolbar.zoomOut", viewer::zoomOut);
        Button zoomIn = iconButton("zoom-in", "toolbar.zoomIn", viewer::zoomIn);
        ComboBox<String> zoomBox = zoomBox();
        // One button for two fits: in FIT_PAGE it fits the width, otherwise it fits the page, and
        // the subscription below makes its icon and tooltip name the action the next click
        // performs.
        Button fit = iconButton("maximize", "toolbar.fitPage", () -> {
            if (viewer.getZoomMode() == ZoomMode.FIT_PAGE) {
                viewer.fitWidth();
            } else {
                viewer.fitPage();
            }
        });
        viewer.zoomModeProperty().subscribe(mode -> {
            boolean page = mode == ZoomMode.FIT_PAGE;
            ((Icon) fit.getGraphic()).nameProperty().set(page ? "columns" : "maximize");
            fit.getTooltip().textProperty().unbind();
            fit.getTooltip().textProperty().bind(
                    i18n.text(page ? "toolbar.fitWidth" : "toolbar.fitPage"));
        });

        Button rotateLeft = iconButton("rotate-ccw", "view.rotateCounter",
                viewer::rotateCounterClockwise);
        Button rotateRight = iconButton("rotate-cw", "view.rotateClockwise",
                viewer::rotateClockwise);

        HBox left = new HBox(4, sidebar, separator(),
                first, previous, pageField, pageTotal, next, last, separator(),
                zoomOut, zoomBox, zoomIn, separator(), fit,
                rotateLeft, rotateRight);
        left.setAlignment(Pos.CENTER_LEFT);

        // A ToggleGroup lets a click deselect the selected button, so each handler reselects its
        // own button and one tool always stays selected; the subscription mirrors tool changes
        // made elsewhere.
        ToggleGroup tools = new ToggleGroup();
        ToggleButton select = iconToggle("text-cursor", "toolbar.select");
        ToggleButton hand = iconToggle("hand", "toolbar.hand");
        select.setToggleGroup(tools);
        hand.setToggleGroup(tools);
        viewer.toolProperty().subscribe(t -> {
            select.setSelected(t == Tool.SELECT);
            hand.setSelected(t == Tool.HAND);
        });
        select.setOnAction(e -> {
            viewer.setTool(Tool.SELECT);
            select.setSelected(true);
        });
        hand.setOnAction(e -> {
            viewer.setTool(Tool.HAND);
            hand.setSelected(true);
        });

        // Passing null opens the bar without touching the current query.
        Button search = iconButton("search", "toolbar.search", () -> showSearch(null));
        Button open = iconButton("folder-open", "toolbar.open", this::chooseFile);
        // The open and print buttons follow the viewer's visibility flags and take no space when
        // hidden.
        open.visibleProperty().bind(viewer.openButtonVisibleProperty());
        open.managedProperty().bind(open.visibleProperty());
        Button printButton = iconButton("printer", "toolbar.print", viewer::print);
        printButton.visibleProperty().bind(viewer.printButtonVisibleProperty());
        printButton.managedProperty().bind(printButton.visibleProperty());

        left.getChildren().addAll(separator(), select, hand);

        HBox right = new HBox(4, viewMenu(), search, open, printButton, moreMenu());
        right.setAlignment(Pos.CENTER_RIGHT);

        // These need a document; open, the view and more menus and the page-step buttons are
        // handled elsewhere, so opening a file stays possible with nothing shown.
        for (Node n : List.of(sidebar, pageField, zoomOut, zoomBox, zoomIn, fit,
                rotateLeft, rotateRight, select, hand, search, printButton)) {
            n.disableProperty().bind(viewer.documentInfoProperty().isNull());
        }
        first.disableProperty().bind(viewer.documentInfoProperty().isNull().or(atFirst));
        // previous shares first's disabled state and last shares next's, since both pairs fail at
        // the same end.
        previous.disableProperty().bind(first.disableProperty());
        next.disableProperty().bind(viewer.documentInfoProperty().isNull().or(atLast));
        last.disableProperty().bind(next.disableProperty());

        Region filler = new Region();
        // The growing filler pushes the right-hand group to the far edge.
        HBox.setHgrow(filler, Priority.ALWAYS);
        HBox bar = new HBox(left, filler, right);
        bar.getStyleClass().add("jux-toolbar");
        return bar;
    }

    private ComboBox<String> zoomBox() {
        ComboBox<String> box = new ComboBox<>();
        box.getStyleClass().add("jux-zoom-box");
        // Editable so the user can type any percentage as well as pick a preset.
        box.setEditable(true);
        box.setVisibleRowCount(12);

        // Items are the two localized fit labels followed by the presets, and are rebuilt when the
        // language changes since the labels are localized.
        Runnable fill = () -> {
            List<String> items = new ArrayList<>();
            items.add(i18n.get("zoom.fitWidth"));
            items.add(i18n.get("zoom.fitPage"));
            for (double step : ZOOM_STEPS) {
                items.add(percent(step));
            }
            box.getItems().setAll(items);
        };
        // Set while the box shows the current zoom, so the action that fires
        // is not taken for the user choosing an entry.
        boolean[] showing = {false};
        Runnable show = () -> {
            showing[0] = true;
            // The box and its editor both show the rounded zoom, for example 1.5 as "150%".
            String text = percent(viewer.getZoom());
            box.setValue(text);
            box.getEditor().setText(text);
            showing[0] = false;
        };

        fill.run();
        // A language change rebuilds the items and then shows the current zoom again.
        i18n.textsProperty().addListener(o -> {
            fill.run();
            show.run();
        });
        // While the editor holds focus the user is typing, so leave it.
        viewer.zoomProperty().addListener(o -> {
            if (!box.getEditor().isFocused()) show.run();
        });
        show.run();

        // Fit entries are recognised by comparing with the localized labels. Anything else is
        // parsed after dropping "%" and turning a decimal comma into a dot: "87,5 %" gives 87.5,
        // clamped to 10..6400 and divided by 100 to a zoom of 0.875; "5" clamps to 10 and gives
        // 0.10.
        box.setOnAction(e -> {
            String chosen = box.getValue();
            if (showing[0] || chosen == null) {
                return;
            }
            if (chosen.equals(i18n.get("zoom.fitWidth"))) {
                viewer.fitWidth();
            } else if (chosen.equals(i18n.get("zoom.fitPage"))) {
                viewer.fitPage();
            } else {
                try {
                    double value = Double.parseDouble(
                            chosen.replace("%", "").replace(',', '.').strip());
                    viewer.setZoom(Math.clamp(value, 10, 6400) / 100);
                } catch (NumberFormatException ignored) {
                    // Not a number: the box falls back to the current zoom below.
                }
            }
            // Deferred so the box finishes its own action handling first; the text then shows the
            // rounded zoom, so 87.5 typed reads "88%" and an unparsable entry reverts, and focus
            // returns to the pages.
            Platform.runLater(() -> {
                show.run();
                view.keyTarget().requestFocus();
            });
        });
        return box;
    }

    /**
     * Rounds to a whole percent: 0.333 gives "33%".
     */
    private static String percent(double zoom) {
        return Math.round(zoom * 100) + "%";
    }

    private MenuButton viewMenu() {
        ToggleGroup modes = new ToggleGroup();
        RadioMenuItem continuous = radio("view.continuous", modes, "page-continuous");
        RadioMenuItem single = radio("view.single", modes, "page-single");
        // The radio items mirror the viewer's page mode and spread; their actions only write the
        // viewer, whose change flows back through these subscriptions.
        viewer.pageModeProperty().subscribe(m -> {
            continuous.setSelected(m == PageMode.CONTINUOUS);
            single.setSelected(m == PageMode.SINGLE);
        });
        continuous.setOnAction(e -> viewer.setPageMode(PageMode.CONTINUOUS));
        single.setOnAction(e -> viewer.setPageMode(PageMode.SINGLE));

        ToggleGroup spreads = new ToggleGroup();
        RadioMenuItem one = radio("view.onePage", spreads, "page-one");
        RadioMenuItem two = radio("view.twoPages", spreads, "page-double");
        RadioMenuItem cover = radio("view.cover", spreads, "page-cover");
        viewer.spreadProperty().subscribe(s -> {
            one.setSelected(s == Spread.NONE);
            two.setSelected(s == Spread.TWO);
            cover.setSelected(s == Spread.COVER);
        });
        one.setOnAction(e -> viewer.setSpread(Spread.NONE));
        two.setOnAction(e -> viewer.setSpread(Spread.TWO));
        cover.setOnAction(e -> viewer.setSpread(Spread.COVER));

        MenuItem clockwise = item("view.rotateClockwise", "rotate-cw", viewer::rotateClockwise);
        MenuItem counter = item("view.rotateCounter", "rotate-ccw", viewer::rotateCounterClockwise);

        MenuButton menu = new MenuButton();
        menu.getStyleClass().add("jux-icon-button");
        menu.getStyleClass().add("jux-no-arrow");
        Icon icon = new Icon("page-continuous");
        // Any spread shows the double-page icon; without one the icon follows single or continuous
        // mode.
        Runnable showLayout = () -> icon.nameProperty().set(
                viewer.getSpread() != Spread.NONE ? "page-double"
                        : viewer.getPageMode() == PageMode.SINGLE ? "page-single" : "page-continuous");
        viewer.pageModeProperty().addListener(o -> showLayout.run());
        viewer.spreadProperty().addListener(o -> showLayout.run());
        showLayout.run();
        menu.setGraphic(icon);
        menu.setTooltip(tooltip("toolbar.view"));
        menu.getItems().addAll(continuous, single, new SeparatorMenuItem(),
                one, two, cover, new SeparatorMenuItem(), clockwise, counter);
        // The whole menu is disabled while no document is shown.
        menu.disableProperty().bind(viewer.documentInfoProperty().isNull());
        return menu;
    }

    private MenuButton moreMenu() {
        CheckMenuItem annotations = new CheckMenuItem();
        annotations.textProperty().bind(i18n.text("more.annotations"));
        // Bound both ways: ticking the item changes the viewer, and a change made elsewhere ticks
        // or unticks the item.
        annotations.selectedProperty().bindBidirectional(viewer.showAnnotationsProperty());

        MenuItem copy = item("view.copy", "copy", viewer::copySelection);
        // Copy is enabled only while there is a selection, which already implies a document.
        copy.disableProperty().bind(viewer.hasSelectionProperty().not());
        MenuItem selectAll = item("view.selectAll", "text-select", viewer::selectAll);
        MenuItem actual = item("more.actualSize", "actual-size", viewer::actualSize);
        MenuItem properties = item("more.properties", "info", viewer::showProperties);
        MenuItem settings = item("more.settings", "settings", this::showSettings);
        MenuItem about = item("more.about", "circle-help", dialogs::about);

        MenuButton menu = new MenuButton();
        menu.getStyleClass().add("jux-icon-button");
        menu.setGraphic(new Icon("more-vertical"));
        menu.getStyleClass().add("jux-no-arrow");
        menu.setTooltip(tooltip("toolbar.more"));
        menu.getItems().addAll(copy, selectAll, new SeparatorMenuItem(), actual,
                new SeparatorMenuItem(), annotations,
                new SeparatorMenuItem(), properties, about, settings);
        // These need a document; copy is gated by the selection, and about and settings stay
        // available with nothing open.
        for (MenuItem m : List.of(selectAll, actual, annotations, properties)) {
            m.disableProperty().bind(viewer.documentInfoProperty().isNull());
        }
        return menu;
    }

    // ----------------------------------------------------------------- search

    private HBox searchBar() {
        searchBar.getStyleClass().add("jux-search-bar");
        searchBar.setVisible(false);
        searchBar.managedProperty().bind(searchBar.visibleProperty());

        Icon glass = new Icon("search");

        searchField.getStyleClass().add("jux-search-field");
        searchField.promptTextProperty().bind(i18n.text("search.prompt"));
        searchDelay.setOnFinished(e -> runSearch());
        // Every text change restarts the delay, so runs happen only after a pause in typing.
        searchField.textProperty().addListener(o -> searchDelay.playFromStart());
        // Enter with no matches runs the query now, which also covers text still waiting on the
        // delay; with matches, Shift+Enter goes back and Enter forward. Escape closes the bar.
        // Both keys are consumed so they go no further.
        searchField.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER) {
                searchDelay.stop();
                if (viewer.matchCountProperty().get() == 0) {
                    runSearch();
                } else if (e.isShiftDown()) {
                    viewer.previousMatch();
                } else {
                    viewer.nextMatch();
                }
                e.consume();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                hideSearch();
                e.consume();
            }
        });

        Label count = new Label();
        count.getStyleClass().add("jux-search-count");
        // Empty for a blank query; zero matches shows "searching" or "none" depending on whether
        // the search still runs; otherwise the zero-based current match is shown from one, so
        // current 2 of 7 formats as 3 and 7, with a trailing ellipsis while searching goes on.
        // Language changes recompute it too.
        count.textProperty().bind(Bindings.createStringBinding(() -> {
            int total = viewer.matchCountProperty().get();
            int at = viewer.currentMatchProperty().get();
            if (searchField.getText().isBlank()) return "";
            if (total == 0) {
                return i18n.get(viewer.searchingProperty().get()
                        ? "search.searching" : "search.none");
            }
            return i18n.get("search.count", at + 1, total)
                    + (viewer.searchingProperty().get() ? "…" : "");
        }, viewer.matchCountProperty(), viewer.currentMatchProperty(),
                viewer.searchingProperty(), searchField.textProperty(), i18n.textsProperty()));

        matchCase.getStyleClass().add("jux-search-option");
        matchCase.setTooltip(tooltip("search.matchCase"));
        wholeWord.getStyleClass().add("jux-search-option");
        wholeWord.textProperty().bind(i18n.text("search.wholeWordShort"));
        wholeWord.setTooltip(tooltip("search.wholeWord"));
        // Toggling an option reruns the query at once, without the typing delay.
        matchCase.selectedProperty().addListener(o -> runSearch());
        wholeWord.selectedProperty().addListener(o -> runSearch());

        Button previous = iconButton("chevron-up", "search.previous", viewer::previousMatch);
        Button next = iconButton("chevron-down", "search.next", viewer::nextMatch);
        // Stepping through matches is disabled while there are none.
        previous.disableProperty().bind(viewer.matchCountProperty().isEqualTo(0));
        next.disableProperty().bind(viewer.matchCountProperty().isEqualTo(0));

        Button close = iconButton("x", "search.close", this::hideSearch);

        Region filler = new Region();
        HBox.setHgrow(filler, Priority.ALWAYS);
        searchBar.getChildren().addAll(glass, searchField, count,
                previous, next, separator(), matchCase, wholeWord, filler, close);
        searchBar.setAlignment(Pos.CENTER_LEFT);
        return searchBar;
    }

    private void runSearch() {
        // Sends the current text and both options; how a blank query is treated is up to the
        // viewer.
        viewer.search(searchField.getText(), matchCase.isSelected(), wholeWord.isSelected());
    }

    private void hideSearch() {
        // Stopping the delay first keeps a pending run from restarting the search after it is
        // cleared.
        searchDelay.stop();
        searchBar.setVisible(false);
        viewer.clearSearch();
        view.keyTarget().requestFocus();
    }

    // ------------------------------------------------------------------ rail

    private Node rail() {
        VBox rail = new VBox();
        rail.getStyleClass().add("jux-rail");
        ToggleGroup group = new ToggleGroup();
        // One toggle per panel. After a click, a selected button opens its panel; clicking the
        // open panel's button deselects it, which closes the panel. Each button's subscription
        // follows the viewer, so NONE clears them all.
        for (RailEntry entry : List.of(
                new RailEntry(SidePanel.THUMBNAILS, "images", "panel.thumbnails"),
                new RailEntry(SidePanel.OUTLINE, "bookmark", "panel.outline"),
                new RailEntry(SidePanel.LAYERS, "layers", "panel.layers"),
                new RailEntry(SidePanel.ATTACHMENTS, "paperclip", "panel.attachments")
        )) {
            ToggleButton button = iconToggle(entry.icon(), entry.key());
            button.setToggleGroup(group);
            button.setOnAction(e -> viewer.setSidePanel(
                    button.isSelected() ? entry.panel() : SidePanel.NONE));
            viewer.sidePanelProperty().subscribe(p -> button.setSelected(p == entry.panel()));
            rail.getChildren().add(button);
        }
        // The rail shows only when the viewer enables it and a document is shown.
        rail.visibleProperty().bind(viewer.railVisibleProperty()
                .and(viewer.documentInfoProperty().isNotNull()));
        rail.managedProperty().bind(rail.visibleProperty());
        return rail;
    }

    /**
     * Fixes the supplied side panel container to the viewer's sidebar width.
     * Bound once; a container whose width is already bound is left alone.
     */
    private void sizeSidePanel(Node panel) {
        // Binding min, pref and max together stops layout from stretching or shrinking the
        // container away from the sidebar width; a container seen again keeps its existing
        // binding.
        if (panel instanceof Region region && !region.prefWidthProperty().isBound()) {
            region.minWidthProperty().bind(viewer.sidebarWidthProperty());
            region.prefWidthProperty().bind(viewer.sidebarWidthProperty());
            region.maxWidthProperty().bind(viewer.sidebarWidthProperty());
        }
    }

    /**
     * The handle on the border between the side panel and the pages; dragging
     * it changes the sidebar width. It shows only while a panel is open and its
     * width is not bound.
     */
    private Pane panelGrip(BorderPane body) {
        Region grip = new Region();
        grip.getStyleClass().add("jux-panel-grip");
        grip.setCursor(Cursor.H_RESIZE);
        grip.setPrefWidth(GRIP);
        // The layer spans the body; only the grip itself takes the mouse.
        Pane layer = new Pane(grip);
        // The layer spans the whole body, so its empty parts must let clicks through to the pages
        // and panel beneath.
        layer.setPickOnBounds(false);
        grip.prefHeightProperty().bind(layer.heightProperty());
        // Centres the grip on the border: the view's left edge plus the panel width, less half the
        // grip; with the view at 48 and a 280 panel the grip sits at 325.
        grip.layoutXProperty().bind(Bindings.createDoubleBinding(
                () -> view.getLayoutX() + viewer.getSidebarWidth() - GRIP / 2,
                view.layoutXProperty(), viewer.sidebarWidthProperty()));
        grip.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> view.getLeft() != null && viewer.getDocumentInfo() != null
                        && viewer.getSidePanel() != SidePanel.NONE
                        && !viewer.sidebarWidthProperty().isBound(),
                view.leftProperty(), viewer.sidePanelProperty(), viewer.documentInfoProperty()));

        // Holds the screen x at press and the panel width at press, so each drag event applies the
        // total movement since the press.
        double[] start = new double[2];
        grip.setOnMousePressed(e -> {
            start[0] = e.getScreenX();
            start[1] = viewer.getSidebarWidth();
            e.consume();
        });
        grip.setOnMouseDragged(e -> {
            // The ceiling leaves MIN_PAGES to the pages: a body 1000 wide with the view at 48
            // gives 712. If the window is so narrow that the ceiling falls below the panel's own
            // minimum, most equals least and the width stays at that minimum; dragging +500 from
            // 280 clamps to 712.
            double ceiling = body.getWidth() - view.getLayoutX() - MIN_PAGES;
            // Leave the pages at least MIN_PAGES, unless the panel's own
            // minimum does not allow it.
            double least = narrowestPanel();
            double most = Math.max(least, ceiling);
            viewer.setSidebarWidth(
                    Math.clamp(start[1] + e.getScreenX() - start[0], least, most));
            e.consume();
        });
        // A larger thumbnail scale can need a wider panel than the one chosen.
        viewer.thumbnailScaleProperty().addListener(o -> {
            if (!viewer.sidebarWidthProperty().isBound()
                    && viewer.getSidebarWidth() < narrowestPanel()) {
                viewer.setSidebarWidth(narrowestPanel());
            }
        });
        return layer;
    }

    /**
     * The narrowest width the shown panel allows: the thumbnails need room for
     * their current scale, every other panel {@link #MIN_PANEL}.
     */
    private double narrowestPanel() {
        // For example, with thumbnails shown, a scale whose panel width is below 200 still yields
        // 200.
        return viewer.getSidePanel() == SidePanel.THUMBNAILS
                ? Math.max(MIN_PANEL, PdfView.thumbnailPanelWidth(viewer.getThumbnailScale()))
                : MIN_PANEL;
    }

    private Node emptyState() {
        Icon icon = new Icon("file-text");
        icon.getStyleClass().add("jux-empty-icon");
        Label title = new Label();
        title.textProperty().bind(i18n.text("empty.title"));
        title.getStyleClass().add("jux-empty-title");
        Label hint = new Label();
        hint.textProperty().bind(i18n.text("empty.hint"));
        hint.getStyleClass().add("jux-muted");
        Button open = new Button();
        open.textProperty().bind(i18n.text("empty.open"));
        open.setGraphic(new Icon("folder-open"));
        open.getStyleClass().add("jux-primary");
        open.setOnAction(e -> chooseFile());
        open.visibleProperty().bind(viewer.openButtonVisibleProperty());
        open.managedProperty().bind(open.visibleProperty());

        VBox empty = new VBox(icon, title, hint, open);
        empty.getStyleClass().add("jux-empty");
        // Shown only with no document and no load in progress, so it does not flash during a load;
        // empty areas let mouse events through to the body.
        empty.visibleProperty().bind(
                viewer.documentInfoProperty().isNull().and(viewer.loadingProperty().not()));
        empty.setPickOnBounds(false);
        return empty;
    }

    private void chooseFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(i18n.get("toolbar.open"));
        // Both cases of the extension are listed so files named either way are offered.
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                i18n.get("open.filter"), "*.pdf", "*.PDF"));
        // The dialog is owned by the viewer's window when it has one; it returns null on cancel,
        // and then nothing is opened.
        File file = chooser.showOpenDialog(
                viewer.getScene() == null ? null : viewer.getScene().getWindow());
        if (file != null) {
            viewer.open(file.toPath());
        }
    }

    private void dropFiles() {
        // A drag is accepted only as a copy, only when it holds a PDF and no card is open; the
        // drop-target class is added at most once.
        root.addEventHandler(DragEvent.DRAG_OVER, e -> {
            if (pdfIn(e) != null && !cards.showing()) {
                e.acceptTransferModes(TransferMode.COPY);
                if (!root.getStyleClass().contains("jux-drop-target")) {
                    root.getStyleClass().add("jux-drop-target");
                }
            }
            e.consume();
        });
        // Leaving the viewer removes the highlight; a drop removes it too.
        root.addEventHandler(DragEvent.DRAG_EXITED, e ->
                root.getStyleClass().remove("jux-drop-target"));
        // Opens the first PDF the drag carries and tells the source whether the drop succeeded.
        root.addEventHandler(DragEvent.DRAG_DROPPED, e -> {
            root.getStyleClass().remove("jux-drop-target");
            File file = pdfIn(e);
            if (file != null) {
                viewer.open(file.toPath());
            }
            e.setDropCompleted(file != null);
            e.consume();
        });
    }

    /** The first PDF carried by a drag, or {@code null} if the drag holds none. */
    private static File pdfIn(DragEvent e) {
        // Keeps regular files whose name ends in ".pdf" in any case; folders and other files are
        // skipped and only the first match counts.
        if (!e.getDragboard().hasFiles()) return null;
        return e.getDragboard().getFiles().stream()
                .filter(f -> f.isFile()
                        && f.getName().toLowerCase(Locale.ROOT).endsWith(".pdf"))
                .findFirst().orElse(null);
    }

    // ------------------------------------------------------------- shortcuts

    private static final KeyCombination FIND = new KeyCodeCombination(KeyCode.F,
            KeyCombination.SHORTCUT_DOWN);
    private static final KeyCombination OPEN = new KeyCodeCombination(KeyCode.O,
            KeyCombination.SHORTCUT_DOWN);
    private static final KeyCombination PRINT = new KeyCodeCombination(KeyCode.P,
            KeyCombination.SHORTCUT_DOWN);
    private static final KeyCombination ROTATE = new KeyCodeCombination(KeyCode.R,
            KeyCombination.SHORTCUT_DOWN);
    /**
     * With no modifier listed, shift must be up, so Shift+F3 matches PREVIOUS_HIT and never
     * NEXT_HIT.
     */
    private static final KeyCombination NEXT_HIT = new KeyCodeCombination(KeyCode.F3);
    private static final KeyCombination PREVIOUS_HIT = new KeyCodeCombination(KeyCode.F3,
            KeyCombination.SHIFT_DOWN);

    /**
     * Kept in a field so dispose can remove the very same handler instance.
     */
    private final EventHandler<KeyEvent> keys = this::onKey;

    /**
     * Subscription to the viewer's scene that keeps popupWatcher registered; cancelled in dispose.
     */
    private Subscription watching;

    /**
     * Gives the viewer's tooltips, and the popups opened from inside the
     * viewer, the viewer's stylesheet as their windows appear.
     */
    private final ListChangeListener<Window> popupWatcher =
            c -> {
                // For each new window: tooltips carrying the viewer's style class get the
                // stylesheet and the current dark state; other popups get the stylesheet only when
                // their owner node sits inside this viewer. The contains check keeps a sheet from
                // being added twice.
                while (c.next()) {
                    for (Window w : c.getAddedSubList()) {
                        if (w instanceof Tooltip tip
                                && tip.getStyleClass().contains("jux-tooltip")) {
                            List<String> sheets = tip.getScene().getStylesheets();
                            String css = getSkinnable().getUserAgentStylesheet();
                            if (!sheets.contains(css)) sheets.add(css);
                            tip.pseudoClassStateChanged(DARK,
                                    getSkinnable().getPseudoClassStates().contains(DARK));
                        } else if (w instanceof PopupWindow popup
                                && insideViewer(popup.getOwnerNode())) {
                            List<String> sheets = popup.getScene().getStylesheets();
                            String css = getSkinnable().getUserAgentStylesheet();
                            if (!sheets.contains(css)) sheets.add(css);
                        }
                    }
                }
            };

    /** {@code true} when {@code node} sits under this viewer. */
    private boolean insideViewer(Node node) {
        // Walks up the parent chain; a null owner node, or a chain ending without meeting the
        // viewer, gives false.
        for (Node n = node; n != null; n = n.getParent()) {
            if (n == getSkinnable()) return true;
        }
        return false;
    }

    /** Handles the viewer's keyboard shortcuts. */
    private void onKey(KeyEvent e) {
        // While a card is open the shortcuts are left to it.
        if (cards.showing()) return;

        // Find, print and rotate need a document; open and print also require their toolbar
        // buttons to be visible, so hidden buttons mean disabled shortcuts. F3 steps through
        // matches with or without a document. Unmatched keys return unconsumed and reach the
        // focused child.
        boolean hasDocument = viewer.getDocumentInfo() != null;
        if (FIND.match(e) && hasDocument) {
            showSearch(null);
        } else if (OPEN.match(e) && viewer.isOpenButtonVisible()) {
            chooseFile();
        } else if (PRINT.match(e) && hasDocument && viewer.isPrintButtonVisible()) {
            print();
        } else if (ROTATE.match(e) && hasDocument) {
            viewer.rotateClockwise();
        } else if (NEXT_HIT.match(e)) {
            viewer.nextMatch();
        } else if (PREVIOUS_HIT.match(e)) {
            viewer.previousMatch();
        } else {
            return;
        }
        e.consume();
    }

    // ---------------------------------------------------------------- colours

    /**
     * Derives the stylesheet's colour variables from the viewer's colours and
     * its dark state, and sets them on the root.
     */
    private void applyColours() {
        // The dark state is read by pseudo-class name from the viewer's current states.
        boolean dark = viewer.getPseudoClassStates().stream()
                .anyMatch(p -> p.getPseudoClassName().equals("dark"));
        StringBuilder style = new StringBuilder();
        // Only a plain Color yields the accent set. soft is the accent at alpha 0.22 in dark mode
        // or 0.14 in light; ink is the accent pushed a quarter toward white in dark mode or black
        // in light; text is black on a bright, pale accent (brightness above 0.75, saturation
        // below 0.6) and white otherwise, so pure yellow gets white text.
        if (viewer.getAccentColor() instanceof Color accent) {
            Color soft = Color.color(accent.getRed(), accent.getGreen(), accent.getBlue(),
                    dark ? 0.22 : 0.14);
            Color ink = dark ? accent.interpolate(Color.WHITE, 0.25)
                    : accent.interpolate(Color.BLACK, 0.25);
            Color text = accent.getBrightness() > 0.75 && accent.getSaturation() < 0.6
                    ? Color.BLACK : Color.WHITE;
            style.append("-jux-accent: ").append(css(accent)).append(';')
                    .append("-jux-accent-soft: ").append(css(soft)).append(';')
                    .append("-jux-accent-ink: ").append(css(ink)).append(';')
                    .append("-jux-accent-text: ").append(css(text)).append(';');
        }
        // Paints that are not plain colours add nothing, leaving that variable to the stylesheet's
        // default.
        put(style, "-jux-canvas", viewer.getCanvasColor());
        put(style, "-jux-selection", viewer.getSelectionColor());
        put(style, "-jux-search-hit", viewer.getMatchColor());
        put(style, "-jux-search-current", viewer.getCurrentMatchColor());
        // setStyle replaces the whole inline style, so a variable no longer produced is dropped.
        root.setStyle(style.toString());
    }

    private static void put(StringBuilder style, String name, Paint paint) {
        if (paint instanceof Color colour) {
            style.append(name).append(": ").append(css(colour)).append(';');
        }
    }

    private static String css(Color c) {
        // Channels become 0..255 and opacity keeps three decimals, so half-opaque red gives
        // "rgba(255, 0, 0, 0.500)"; Locale.ROOT keeps the decimal point a dot in every locale.
        return String.format(Locale.ROOT, "rgba(%d, %d, %d, %.3f)",
                Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255),
                Math.round(c.getBlue() * 255), c.getOpacity());
    }

    // ---------------------------------------------------------------- widgets

    private Button iconButton(String icon, String tipKey, Runnable action) {
        // The accessible text and tooltip share one localized key; the button is skipped by Tab so
        // keyboard focus stays on the pages.
        Button button = new Button();
        button.setGraphic(new Icon(icon));
        button.getStyleClass().add("jux-icon-button");
        button.setTooltip(tooltip(tipKey));
        button.accessibleTextProperty().bind(i18n.text(tipKey));
        button.setFocusTraversable(false);
        button.setOnAction(e -> action.run());
        return button;
    }

    /**
     * Same look as iconButton but without an action; each caller sets its own handler.
     */
    private ToggleButton iconToggle(String icon, String tipKey) {
        ToggleButton button = new ToggleButton();
        button.setGraphic(new Icon(icon));
        button.getStyleClass().add("jux-icon-button");
        button.setTooltip(tooltip(tipKey));
        button.accessibleTextProperty().bind(i18n.text(tipKey));
        button.setFocusTraversable(false);
        return button;
    }

    private Tooltip tooltip(String key) {
        Tooltip tip = new Tooltip();
        tip.getStyleClass().add("jux-tooltip");
        tip.textProperty().bind(i18n.text(key));
        // The tooltip appears after a 450 ms hover and its text follows the current language.
        tip.setShowDelay(Duration.millis(450));
        return tip;
    }

    private RadioMenuItem radio(String key, ToggleGroup group, String icon) {
        RadioMenuItem item = new RadioMenuItem();
        // Text follows the current language; membership in the group keeps one item of each set
        // selected.
        item.textProperty().bind(i18n.text(key));
        item.setToggleGroup(group);
        item.setGraphic(new Icon(icon));
        return item;
    }

    private MenuItem item(String key, String icon, Runnable action) {
        MenuItem item = new MenuItem();
        item.textProperty().bind(i18n.text(key));
        item.setGraphic(new Icon(icon));
        item.setOnAction(e -> action.run());
        return item;
    }

    /**
     * Fills the page surface's menu extras with the everyday viewing actions,
     * reachable without the toolbar.
     */
    private void pageMenu() {
        // The accelerators show the shortcut beside each item; Ctrl or Cmd+R and +P are also
        // handled by the key filter.
        MenuItem zoomIn = item("toolbar.zoomIn.short", "zoom-in", viewer::zoomIn);
        zoomIn.setAccelerator(new KeyCodeCombination(KeyCode.PLUS,
                KeyCombination.SHORTCUT_DOWN));
        MenuItem zoomOut = item("toolbar.zoomOut.short", "zoom-out", viewer::zoomOut);
        zoomOut.setAccelerator(new KeyCodeCombination(KeyCode.MINUS,
                KeyCombination.SHORTCUT_DOWN));
        MenuItem fitWidth = item("zoom.fitWidth", "columns", viewer::fitWidth);
        MenuItem fitPage = item("zoom.fitPage", "maximize", viewer::fitPage);
        MenuItem rotate = item("view.rotateClockwise", "rotate-cw", viewer::rotateClockwise);
        rotate.setAccelerator(new KeyCodeCombination(KeyCode.R,
                KeyCombination.SHORTCUT_DOWN));
        MenuItem printItem = item("toolbar.print.short", "printer", viewer::print);
        printItem.setAccelerator(new KeyCodeCombination(KeyCode.P,
                KeyCombination.SHORTCUT_DOWN));
        // The print item follows the same visibility flag as the toolbar's print button.
        printItem.visibleProperty().bind(viewer.printButtonVisibleProperty());
        MenuItem properties = item("more.properties", "info", viewer::showProperties);

        // setAll replaces any extras already in the view's list.
        view.menuExtras().setAll(zoomIn, zoomOut, fitWidth, fitPage, rotate,
                new SeparatorMenuItem(), printItem, properties);
    }

    private static Region separator() {
        Region line = new Region();
        line.getStyleClass().add("jux-toolbar-separator");
        return line;
    }

    @Override
    public void dispose() {
        // The scene subscription is cancelled first so it cannot re-register the watcher; then the
        // watcher, the key filter and the hosted panels are released before the children are
        // cleared.
        watching.unsubscribe();
        Window.getWindows().removeListener(popupWatcher);
        getSkinnable().removeEventFilter(KeyEvent.KEY_PRESSED, keys);
        view.setSidePanelContent(SidePanel.LAYERS, null);
        view.setSidePanelContent(SidePanel.ATTACHMENTS, null);
        getChildren().clear();
        super.dispose();
    }
}
