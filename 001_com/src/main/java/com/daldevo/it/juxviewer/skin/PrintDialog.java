/*
 * Builds and runs a print dialog as a card: a scrolling preview of printed sheets on the left and
 * a column of print settings on the right. Every setting change restarts a short pause, and the
 * pause rebuilds the sheet list from PrintLayout and lays out placeholder frames sized in points
 * times previewScale. Only frames near the viewport are painted, on the worker executor. A shared
 * generation counter lets paints from an older layout, or from a closed card, throw away their
 * result. Printers, the time of their lookup and the chosen settings are static, so they carry
 * over to later opens in the same session.
 */
package com.daldevo.it.juxviewer.skin;

import com.daldevo.it.juxviewer.ui.I18n;
import com.daldevo.it.juxviewer.ui.Icon;
import com.daldevo.it.juxviewer.ui.PageRanges;
import com.daldevo.it.juxviewer.ui.Segmented;
import com.daldevo.it.juxviewer.view.PageBitmap;
import com.daldevo.it.juxviewer.view.PageSource;
import com.daldevo.it.juxviewer.view.PdfView;
import com.daldevo.it.juxviewer.view.PrintLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.Paper;
import javafx.print.PrintSides;
import javafx.print.Printer;
import javafx.print.PrinterAttributes;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * The print dialog: a card showing a preview of the sheets on the left,
 * grouped settings on the right, and print and cancel buttons.
 * <p>
 * {@link #open} shows the card on the printers found by an earlier lookup
 * when there are any; otherwise the printers are looked up on the workers
 * first. Each printer's descriptor is warmed one at a time behind a lookup.
 * <p>
 * Only the sheets near the viewport are drawn. A change to the settings lays
 * out placeholders at the sheets' size at once, paints the pictures on worker
 * threads, and bumps a generation that stale paints check before touching the
 * scene.
 */
final class PrintDialog {

    /**
     * Host for the card; its scene's window also supplies the output scale used for preview
     * pixels.
     */
    private final Cards cards;
    private final I18n i18n;
    private final PdfView view;
    /**
     * The measured source taken when the dialog is built; page counts, sheet layout and preview
     * bitmaps all come from it.
     */
    private final PageSource source;
    private final Window window;
    private final Executor workers;
    private final String jobName;
    /**
     * The view's current page, captured once when the dialog is built, so the Current choice keeps
     * meaning that page.
     */
    private final int currentPage;
    private final List<Printer> printers;

    /**
     * The chosen printer; the destination combo writes it, and every change refills papers, sides
     * and qualities.
     */
    private final ObjectProperty<Printer> printer = new SimpleObjectProperty<>();
    private final ObjectProperty<Paper> paper = new SimpleObjectProperty<>();
    private final ObjectProperty<Pages> pages = new SimpleObjectProperty<>(Pages.ALL);
    private final TextField custom = new TextField();
    /**
     * Spinner range one to 999, which matches the three-digit limit numbersOnly puts on its
     * editor.
     */
    private final Spinner<Integer> copies = new Spinner<>(1, 999, 1);
    private final CheckBox collate = new CheckBox();
    private final Segmented<PrintLayout.Orientation> layout = new Segmented<>();
    private final Segmented<Boolean> color = new Segmented<>();

    private final ComboBox<Paper> paperList;
    /**
     * Pages per sheet; only values from PrintLayout.PAGES_PER_SHEET are offered, and perSheetOf
     * forces restored values into that set.
     */
    private final ObjectProperty<Integer> perSheet = new SimpleObjectProperty<>(1);
    private final ObjectProperty<PrintLayout.Margins> margins =
            new SimpleObjectProperty<>(PrintLayout.Margins.DEFAULT);
    /**
     * The four margin spinners, in the order of MARGIN_SIDES; customMargins and print read them by
     * index.
     */
    private final List<Spinner<Double>> marginFields = new ArrayList<>();
    private static final String[] MARGIN_SIDES = {"top", "bottom", "left", "right"};
    private final ObjectProperty<PrintLayout.Scale> scale = new SimpleObjectProperty<>(PrintLayout.Scale.FIT);
    /**
     * Resolution in dots per inch; zero stands for the printer's own default and is the value
     * fillPapers resets to.
     */
    private final ObjectProperty<Integer> dpi = new SimpleObjectProperty<>(0);
    private final ComboBox<Integer> qualityList;
    private final Spinner<Integer> percent = new Spinner<>(10, 400, 100, 10);
    private final CheckBox twoSided = new CheckBox();
    private final Segmented<PrintLayout.Sides> flip = new Segmented<>();
    /**
     * Whether the extra settings section is expanded; it drives both the section's visibility and
     * the chevron icon.
     */
    private final BooleanProperty more = new SimpleBooleanProperty(false);

    private final Label total = new Label();
    private final javafx.scene.control.Button printButton = new javafx.scene.control.Button();
    private final VBox sheetsBox = new VBox(24);
    private final ScrollPane previewScroll = new ScrollPane(sheetsBox);
    /**
     * The sheets from the last successful layout; it is empty when the range is invalid or selects
     * no pages, and that blocks printing.
     */
    private List<PrintLayout.Sheet> sheets = List.of();
    /**
     * One frame per sheet, in the same order as sheetsBox's children, so an index refers to the
     * same sheet in both.
     */
    private final List<StackPane> frames = new ArrayList<>();
    /**
     * Sheet index to painted group. A null value marks a paint still running, which stops
     * drawVisible from requesting the same sheet twice.
     */
    private final Map<Integer, Node> drawn = new HashMap<>();
    /**
     * Written on the FX thread and read by workers; volatile so that a running paint sees a bump
     * right away.
     */
    private volatile int generation;
    /** Drawn sheets beyond this count are recycled once they leave the viewport's neighbourhood. */
    private static final int KEEP_SHEETS = 24;
    private static final double SHEET_GAP = 24.0;
    /** The most pixels a single preview slot is rendered with. */
    private static final double PREVIEW_PIXELS = 8E06;
    /**
     * Points to preview pixels, set by layOut to fit the widest sheet in the viewport; render
     * reads it for bitmap sizes and the final transform.
     */
    private double previewScale = 1.0;
    /**
     * Restarting this pause on every change means only the last change of a burst leads to a
     * layout.
     */
    private final PauseTransition relayout = new PauseTransition(Duration.millis(140.0));

    /** The printers found by the last lookup, sorted with the default first. */
    private static volatile List<Printer> known;
    /** When the printers were last looked up, for the timed refresh. */
    private static volatile long lookedUpAt = Long.MIN_VALUE / 2;
    /** A list older than this is refreshed in the background. */
    private static final long LOOKUP_EVERY = 60L * 1_000_000_000L;
    /** Whether a worker is warming descriptors, so only one runs. */
    private static final AtomicBoolean WARMING = new AtomicBoolean();
    /** Settings remembered across opens for the session. */
    private static final Map<String, String> REMEMBERED = new ConcurrentHashMap<>();

    /** The shown card, closed by cancel, print and the system dialog link. */
    private Cards.Handle handle;

    /**
     * Opens the print dialog, or runs {@code onError} if there is nothing to
     * print. The card appears immediately on the printers known from an
     * earlier lookup; otherwise the printers are looked up on {@code workers}
     * before the card is shown.
     */
    static void open(Cards cards, I18n i18n, PdfView view, Executor workers,
                     String jobName, Runnable onError) {
        // An empty or closed document has nothing to print, so the error callback runs and no card
        // appears.
        if (view.pageCountProperty().get() == 0 || view.getSource() == null) {
            onError.run();
            return;
        }
        List<Printer> known = PrintDialog.known;
        if (known != null) {
            // The list may be up to a minute old, but showing it at once beats waiting on the
            // print service.
            new PrintDialog(cards, i18n, view, workers, jobName, known).show();
            /* A list older than a minute is refreshed in the background for the next open. */
            if (System.nanoTime() - lookedUpAt > LOOKUP_EVERY) {
                workers.execute(() -> findPrinters(workers));
            }
            return;
        }
        // No earlier lookup exists: query on a worker, because the print service can block, and
        // build the card on the FX thread afterwards.
        workers.execute(() -> {
            List<Printer> found = findPrinters(workers);
            Platform.runLater(() -> {
                /* The document may have closed while the printers were looked up. */
                if (view.getSource() == null || view.pageCountProperty().get() <= 0) {
                    return;
                }
                new PrintDialog(cards, i18n, view, workers, jobName, found).show();
            });
        });
    }

    /**
     * Queries the print service on the calling thread: the printers sorted
     * default-first, then by name, remembered for the session, and their
     * descriptors warmed behind the call.
     */
    private static List<Printer> findPrinters(Executor workers) {
        // Copied into a mutable list because the set returned by getAllPrinters is sorted here.
        List<Printer> found = new ArrayList<>(Printer.getAllPrinters());
        Printer fallback = Printer.getDefaultPrinter();
        // Sorting on the inverted equality puts false, meaning the default printer, first, since
        // false orders before true; without a default printer every key is true and names decide
        // the order.
        found.sort(Comparator
                .comparing((Printer p) -> !p.equals(fallback))
                .thenComparing(Printer::getName));
        // Published as an unmodifiable copy so that readers on other threads share one fixed list.
        known = List.copyOf(found);
        lookedUpAt = System.nanoTime();
        /*
         * Warms every descriptor, one printer at a time, on a worker; only one
         * warm-up runs at a time and its errors are ignored.
         */
        if (WARMING.compareAndSet(false, true)) {
            List<Printer> list = known;
            workers.execute(() -> {
                try {
                    for (Printer p : list) {
                        try {
                            // The results are thrown away; the calls only read each descriptor
                            // ahead of time, and a printer that fails does not stop the rest.
                            PrinterAttributes attributes = p.getPrinterAttributes();
                            attributes.getSupportedPapers();
                            attributes.getDefaultPaper();
                            attributes.getSupportedPrintSides();
                            attributes.getSupportedPrintResolutions();
                        } catch (RuntimeException ignored) {
                            // A printer whose descriptor cannot be read is skipped.
                        }
                    }
                } finally {
                    WARMING.set(false);
                }
            });
        }
        return known;
    }

    private PrintDialog(Cards cards, I18n i18n, PdfView view, Executor workers,
                        String jobName, List<Printer> printers) {
        this.cards = cards;
        this.i18n = i18n;
        this.view = view;
        this.workers = workers;
        this.jobName = jobName;
        // With no scene there is no window; render then uses an output scale of one and the system
        // print link passes a null owner.
        this.window = cards.getScene() == null ? null : cards.getScene().getWindow();
        this.source = view.measuredSource();
        this.currentPage = view.currentPageProperty().get();
        this.printers = printers;
        this.paperList = combo(Paper::getName);
        // Both null and zero show the printer-default label; any other value is shown as a dpi
        // figure.
        this.qualityList = combo(d -> d == null || d <= 0
                ? i18n.get("print.quality.printer")
                : i18n.get("print.quality.dpi", d));
    }

    private void show() {
        Label title = new Label();
        title.textProperty().bind(i18n.text("print.title"));
        title.getStyleClass().add("jux-card-title");
        total.getStyleClass().add("jux-muted");

        sheetsBox.setAlignment(Pos.TOP_CENTER);
        sheetsBox.getStyleClass().add("jux-print-sheets");
        sheetsBox.setPadding(new Insets(SHEET_GAP));
        previewScroll.setFitToWidth(true);
        previewScroll.getStyleClass().addAll("jux-scroll", "jux-print-preview");
        // Scrolling never changes sheet sizes, so it only paints what has come into range.
        previewScroll.vvalueProperty().addListener(observable -> drawVisible());
        previewScroll.viewportBoundsProperty().addListener((observable, a, b) -> {
            /*
             * The preview fits the viewport width, so a real width change
             * re-lays out every sheet; a small change only redraws what is
             * visible.
             */
            if (a == null || Math.abs(a.getWidth() - b.getWidth()) > 32) {
                relayout.playFromStart();
            } else {
                drawVisible();
            }
        });

        ScrollPane settingsScroll = new ScrollPane(settingsColumn());
        settingsScroll.setFitToWidth(true);
        settingsScroll.getStyleClass().addAll("jux-scroll", "jux-print-settings");
        settingsScroll.setPrefWidth(360);
        settingsScroll.setMinWidth(300);
        settingsScroll.setMinHeight(0);
        previewScroll.setMinSize(0, 0);
        HBox.setHgrow(previewScroll, Priority.ALWAYS);
        HBox body = new HBox(20, previewScroll, settingsScroll);
        body.setMinHeight(0);

        Hyperlink system = new Hyperlink();
        system.textProperty().bind(i18n.text("print.system"));
        system.setGraphic(new Icon("external-link"));
        system.setOnAction(event -> {
            /*
             * Only the page selection is carried over to the system dialog;
             * an invalid range passes no pages.
             */
            List<Integer> chosen;
            try {
                // chosenPages throws PageRanges.Invalid on a bad custom range; that case is caught
                // and hands over an empty list.
                chosen = chosenPages();
            } catch (PageRanges.Invalid exception) {
                chosen = List.of();
            }
            // The card closes before the system dialog opens, so the two are never shown together.
            handle.close();
            view.print(window, jobName, chosen);
        });

        javafx.scene.control.Button cancel = new javafx.scene.control.Button();
        cancel.textProperty().bind(i18n.text("common.cancel"));
        cancel.getStyleClass().add("jux-ghost");
        cancel.setCancelButton(true);
        printButton.textProperty().bind(i18n.text("print.print"));
        printButton.setGraphic(new Icon("printer"));
        printButton.getStyleClass().add("jux-primary");
        printButton.setDefaultButton(true);

        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox footer = new HBox(8, system, gap, cancel, printButton);
        footer.setAlignment(Pos.CENTER_LEFT);

        BorderPane card = new BorderPane(body);
        VBox head = new VBox(2, title, total);
        card.setTop(head);
        BorderPane.setMargin(head, new Insets(0, 0, 14, 0));
        card.setBottom(footer);
        BorderPane.setMargin(footer, new Insets(14, 0, 0, 0));
        card.getStyleClass().add("jux-print-dialog");
        // The card takes 90% of the host's width and 88% of its height, capped at 1040 by 700;
        // binding min and max to the preferred size pins it there.
        card.prefWidthProperty().bind(cards.widthProperty().map(width -> Math.min(1040, width.doubleValue() * 0.9)));
        card.prefHeightProperty().bind(cards.heightProperty().map(height -> Math.min(700, height.doubleValue() * 0.88)));
        card.minWidthProperty().bind(card.prefWidthProperty());
        card.maxWidthProperty().bind(card.prefWidthProperty());
        card.minHeightProperty().bind(card.prefHeightProperty());
        card.maxHeightProperty().bind(card.prefHeightProperty());

        /*
         * Settings change in bursts while a spinner is held or text typed;
         * the layout runs once, 140 ms after the burst ends.
         */
        relayout.setOnFinished(event -> layOut());
        // When the view stops printing, the print button can become enabled again, so the total
        // and its button state are refreshed.
        InvalidationListener printingEnds = observable -> updateTotal();
        view.printingProperty().addListener(printingEnds);
        // The close callback runs for every way the card closes. It cancels running paints and
        // removes the listener, so the view does not keep this dialog reachable.
        handle = cards.show(card, () -> {
            // Bumping the generation makes paints still running drop their results.
            generation++;
            view.printingProperty().removeListener(printingEnds);
        });
        // Wired after handle is assigned, because both actions close the card through it.
        cancel.setOnAction(event -> handle.close());
        printButton.setOnAction(event -> print());
        // The first layout runs right away rather than after the pause, so the preview starts
        // filling as soon as the card appears.
        layOut();
    }

    private VBox settingsColumn() {
        ComboBox<Printer> destination = combo(Printer::getName);
        destination.getItems().setAll(printers);
        String remembered = REMEMBERED.getOrDefault("printer", "");
        // Restores the printer remembered by name; if it is missing from the list, the first one
        // is used, which after sorting is the default. With no printers the value is null.
        printer.set(printers.stream().filter(p -> p.getName().equals(remembered)).findFirst()
                .orElse(printers.isEmpty() ? null : printers.getFirst()));
        destination.setValue(printer.get());
        destination.valueProperty().addListener((observable, a, chosen) -> {
            if (chosen != null) { printer.set(chosen); }
        });
        // The listener is added after the initial value is set, so the explicit fillPapers call
        // below does the first fill.
        printer.addListener(observable -> fillPapers());
        fillPapers();

        ComboBox<Pages> pageList = enumList(pages, Pages.values(), "print.pages.");
        custom.promptTextProperty().bind(i18n.text("print.pages.prompt"));
        custom.visibleProperty().bind(pages.isEqualTo(Pages.CUSTOM));
        custom.managedProperty().bind(custom.visibleProperty());
        /*
         * A range is re-laid out while it is being typed, so changes are
         * batched the same way as every other setting.
         */
        custom.textProperty().addListener(observable -> relayout.playFromStart());
        // Choosing a page option lays out immediately, without the pause, and moves focus into the
        // range field when Custom is picked.
        pages.addListener(observable -> {
            layOut();
            if (pages.get() == Pages.CUSTOM) { custom.requestFocus(); }
        });

        copies.setEditable(true);
        copies.setPrefWidth(110);
        numbersOnly(copies, false);
        collate.textProperty().bind(i18n.text("print.collate"));
        collate.setSelected(true);
        /* Collating only matters for more than one copy. */
        collate.visibleProperty().bind(copies.valueProperty().map(n -> n != null && n > 1).orElse(false));
        /* A copy count changes the total but never the sheets, so only the total updates. */
        copies.valueProperty().addListener(observable -> updateTotal());
        HBox copiesBox = new HBox(14, copies, collate);
        copiesBox.setAlignment(Pos.CENTER_LEFT);

        layout.add(PrintLayout.Orientation.AUTO, i18n.text("print.layout.auto"))
                .add(PrintLayout.Orientation.PORTRAIT, i18n.text("print.layout.portrait"))
                .add(PrintLayout.Orientation.LANDSCAPE, i18n.text("print.layout.landscape"));
        // An unknown remembered name falls back to the enum's first constant, through enumOf.
        layout.valueProperty().set(enumOf(PrintLayout.Orientation.class,
                REMEMBERED.getOrDefault("layout", "AUTO")));
        color.add(true, i18n.text("print.color.color")).add(false, i18n.text("print.color.grey"));
        color.valueProperty().set(Boolean.parseBoolean(REMEMBERED.getOrDefault("color", "true")));

        /* The list rows name the paper; the button names the selection. */
        paperList.valueProperty().bindBidirectional(paper);

        ComboBox<Integer> perSheetList = combo(String::valueOf);
        perSheetList.getItems().setAll(Arrays.stream(PrintLayout.PAGES_PER_SHEET).boxed().toList());
        perSheet.set(perSheetOf(REMEMBERED.getOrDefault("perSheet", "1")));
        perSheetList.valueProperty().bindBidirectional(perSheet);
        ComboBox<PrintLayout.Margins> marginsList = enumList(margins, PrintLayout.Margins.values(), "print.margins.");
        margins.set(enumOf(PrintLayout.Margins.class, REMEMBERED.getOrDefault("margins", "DEFAULT")));
        /* One margin field per side, in millimetres, in a two-column grid. */
        GridPane marginGrid = new GridPane();
        for (int i = 0; i < 4; i++) {
            // Restored figures are clamped to the spinner's 0–100 mm range; a missing or
            // unreadable figure becomes 10 mm.
            double kept = numberOf(REMEMBERED.getOrDefault("margin." + MARGIN_SIDES[i], "10"), 10, 0, 100);
            Spinner<Double> field = new Spinner<>(0.0, 100.0, kept, 1.0);
            field.setEditable(true);
            // The converter is set before numbersOnly, because numbersOnly's focus handler uses it
            // to refill a blank editor.
            field.getValueFactory().setConverter(millimetres(field));
            /* A millimetre figure with two decimals at the most; anything
             * else never reaches the spinner. */
            numbersOnly(field, true);
            field.setMaxWidth(Double.MAX_VALUE);
            field.valueProperty().addListener(observable -> relayout.playFromStart());
            marginFields.add(field);
            Label side = new Label();
            side.textProperty().bind(i18n.text("print.margin." + MARGIN_SIDES[i]));
            side.getStyleClass().add("jux-hint");
            // Sides fill the grid row by row: top at (0,0), bottom at (1,0), left at (0,1), right
            // at (1,1).
            marginGrid.add(new VBox(4, side, field), i % 2, i / 2);
        }
        marginGrid.setHgap(12);
        marginGrid.setVgap(10);
        for (int i = 0; i < 2; i++) {
            ColumnConstraints half = new ColumnConstraints();
            half.setPercentWidth(50);
            marginGrid.getColumnConstraints().add(half);
        }
        marginGrid.visibleProperty().bind(margins.isEqualTo(PrintLayout.Margins.CUSTOM));
        marginGrid.managedProperty().bind(marginGrid.visibleProperty());
        ComboBox<PrintLayout.Scale> scaleList = enumList(scale, PrintLayout.Scale.values(), "print.scale.");
        scale.set(enumOf(PrintLayout.Scale.class, REMEMBERED.getOrDefault("scale", "FIT")));
        // Restored as a whole number between 10 and 400, so a remembered value of 20.7 becomes 20.
        percent.getValueFactory().setValue((int) numberOf(REMEMBERED.getOrDefault("scalePercent", "100"), 100, 10, 400));
        percent.setEditable(true);
        percent.setPrefWidth(110);
        numbersOnly(percent, false);
        percent.visibleProperty().bind(scale.isEqualTo(PrintLayout.Scale.CUSTOM));
        percent.managedProperty().bind(percent.visibleProperty());
        qualityList.valueProperty().bindBidirectional(dpi);
        twoSided.textProperty().bind(i18n.text("print.twoSided"));
        flip.add(PrintLayout.Sides.LONG_EDGE, i18n.text("print.flip.long"))
                .add(PrintLayout.Sides.SHORT_EDGE, i18n.text("print.flip.short"));
        // The flip choice only shows while two-sided is ticked; sides() still ignores it when the
        // checkbox is disabled.
        flip.node().visibleProperty().bind(twoSided.selectedProperty());
        flip.node().managedProperty().bind(flip.node().visibleProperty());
        twoSided.selectedProperty().addListener(observable -> updateTotal());
        // fillPapers disables the checkbox before it reads the printer and may then enable it, and
        // each switch updates the total, because sides() counts only enabled two-sided.
        twoSided.disabledProperty().addListener(observable -> updateTotal());

        // These listeners are added after the remembered values are restored, so restoring does
        // not queue a layout; later changes, including fillPapers resetting paper and dpi, all
        // fold into one pause.
        for (Observable o : List.of(printer, paper, layout.valueProperty(), color.valueProperty(),
                perSheet, margins, scale, percent.valueProperty(), dpi)) {
            o.addListener(observable -> relayout.playFromStart());
        }

        Button moreButton = new Button();
        moreButton.getStyleClass().addAll("jux-ghost", "jux-print-more");
        moreButton.textProperty().bind(i18n.text("print.more"));
        Icon chevron = new Icon("chevron-down");
        moreButton.setGraphic(chevron);
        moreButton.setOnAction(event -> more.set(!more.get()));
        more.subscribe(open -> chevron.nameProperty()
                .set(open ? "chevron-up" : "chevron-down"));
        VBox moreBox = new VBox(18,
                row("print.paper", paperList),
                row("print.perSheet", perSheetList),
                row("print.margins", new VBox(10, marginsList, marginGrid)),
                row("print.scale", new VBox(10, scaleList, percent)),
                row("print.quality", qualityList),
                row("print.sides", new VBox(10, twoSided, flip.node())));
        moreBox.visibleProperty().bind(more);
        moreBox.managedProperty().bind(more);
        /* A hint is shown when the chosen printer's name mentions PDF. */
        Label pdfHint = new Label();
        pdfHint.textProperty().bind(i18n.text("print.pdfHint"));
        pdfHint.setWrapText(true);
        pdfHint.getStyleClass().add("jux-hint");
        // map gives null while no printer is chosen, and orElse turns that into hidden.
        pdfHint.visibleProperty().bind(printer.map(p -> p.getName()
                .toLowerCase(Locale.ROOT).contains("pdf")).orElse(false));
        pdfHint.managedProperty().bind(pdfHint.visibleProperty());

        VBox column = new VBox(18,
                new VBox(8, row("print.destination", destination), pdfHint),
                row("print.pages", new VBox(10, pageList, custom)),
                row("print.copies", copiesBox),
                row("print.layout", layout.node()),
                row("print.color", color.node()),
                moreButton, moreBox);
        column.getStyleClass().add("jux-print-column");
        return column;
    }

    /**
     * A combo box that shows its values through {@code text}, both on the
     * button and in the list rows. Selection stays with the standard
     * ComboBoxBase and its bidirectional bindings.
     */
    private <T> ComboBox<T> combo(Function<T, String> text) {
        ComboBox<T> box = new ComboBox<>(FXCollections.observableArrayList());
        box.setMaxWidth(Double.MAX_VALUE);
        /* The converter names the current value on the button. */
        box.setConverter(new StringConverter<>() {
            @Override
            public String toString(T value) {
                // A null value shows an empty string rather than reaching text.
                return value == null ? "" : text.apply(value);
            }

            @Override
            public T fromString(String string) {
                /* Read-only: the combo is not editable, so nothing is parsed. */
                return null;
            }
        });
        /* The rows use the same conversion. */
        box.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or null cells clear their text, because cells are reused and would
                // otherwise keep a stale label.
                setText(empty || item == null ? null : text.apply(item));
            }
        });
        return box;
    }

    /** An enum choice shown through its message, since raw enum names land on screen otherwise. */
    private <E extends Enum<E>> ComboBox<E> enumList(ObjectProperty<E> value, E[] values, String prefix) {
        // The message key is the prefix plus the camel-cased constant, for example
        // "print.margins." followed by key(CUSTOM), which is "custom".
        ComboBox<E> box = combo(v -> i18n.get(prefix + key(v)));
        box.getItems().setAll(values);
        box.valueProperty().bindBidirectional(value);
        return box;
    }

    /** SCREAMING_CASE becomes the camelCase the message file uses (LONG_EDGE -&gt; longEdge). */
    private static String key(Enum<?> value) {
        // A single-word constant such as FIT splits into one part and comes out as "fit".
        String[] parts = value.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            out.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
        }
        return out.toString();
    }

    private VBox row(String key, Node control) {
        Label name = new Label();
        name.textProperty().bind(i18n.text(key));
        name.getStyleClass().add("jux-print-label");
        // Stretching regions to the column's width makes every control line up with the settings
        // column.
        if (control instanceof Region region) { region.setMaxWidth(Double.MAX_VALUE); }
        return new VBox(8, name, control);
    }

    /** A remembered per-sheet value that is not offered or not a number means one page per sheet. */
    private static int perSheetOf(String text) {
        try {
            int n = Integer.parseInt(text.strip());
            // A figure that parses but is not one of the offered counts also becomes one.
            return Arrays.stream(PrintLayout.PAGES_PER_SHEET).anyMatch(x -> x == n) ? n : 1;
        } catch (NumberFormatException damaged) {
            return 1;
        }
    }

    /** A remembered figure, clamped to its range; anything unreadable means the fallback. */
    private static double numberOf(String text, double fallback, double min, double max) {
        try {
            double v = Double.parseDouble(text.strip());
            // Double.parseDouble accepts "NaN" and "Infinity", so they are sent to the fallback. A
            // finite value is clamped: a margin of "250" with range 0–100 gives 100.
            return Double.isFinite(v) ? Math.clamp(v, min, max) : fallback;
        } catch (NumberFormatException damaged) {
            return fallback;
        }
    }

    /** A remembered option; an unknown name means the first choice. */
    private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException unknown) {
            // The first declared constant is used whatever name was given.
            return type.getEnumConstants()[0];
        }
    }

    /**
     * Confines a spinner's editor to at most three digits and, with
     * {@code decimals}, an optional fraction of up to two digits after a
     * point or comma.
     */
    private static <T> void numbersOnly(Spinner<T> spinner, boolean decimals) {
        // The empty string matches both patterns, so a field can be cleared while typing. "12,75"
        // passes the decimal pattern, while "1000" and "12.345" are rejected.
        String pattern = decimals ? "\\d{0,3}([.,]\\d{0,2})?" : "\\d{0,3}";
        spinner.getEditor().setTextFormatter(new TextFormatter<T>(change ->
                change.getControlNewText().matches(pattern) ? change : null));
        /* A field left blank shows its value again when it loses focus. */
        spinner.getEditor().focusedProperty().addListener((observable, was, now) -> {
            // The value has not changed at this point; only the visible text is restored from the
            // converter.
            if (!now && spinner.getEditor().getText().isBlank() && spinner.getValue() != null) {
                spinner.getEditor().setText(spinner.getValueFactory().getConverter().toString(spinner.getValue()));
            }
        });
    }

    /** A margin field shows 10, not 10.0, and anything unparsable keeps the last value. */
    private static StringConverter<Double> millimetres(Spinner<Double> field) {
        return new StringConverter<>() {
            @Override
            public String toString(Double value) {
                if (value == null) {
                    return "";
                }
                // Whole numbers drop the fraction. Others are rounded half up to two decimals with
                // trailing zeros stripped: 12.345 gives "12.35", 12.50 gives "12.5".
                return value == Math.rint(value)
                        ? String.valueOf(value.longValue())
                        : BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
                                .stripTrailingZeros().toPlainString();
            }

            @Override
            public Double fromString(String text) {
                try {
                    // A comma is accepted as the decimal mark, so "7,5" reads as 7.5.
                    return Double.parseDouble(text.strip().replace(',', '.'));
                } catch (NumberFormatException e) {
                    // Anything unparsable returns the spinner's current value, so the value stays
                    // as it was.
                    return field.getValue();
                }
            }
        };
    }

    /** The copy count, at least one, also while the field is mid-edit. */
    private int copyCount() {
        Integer n = copies.getValue();
        // Guards against a null value as well as anything below one.
        return n == null ? 1 : Math.max(1, n);
    }

    private void fillPapers() {
        Printer p = printer.get();
        // Two-sided stays disabled until the new printer's sides are known; with no printer it
        // stays disabled.
        twoSided.setDisable(true);
        // With no printer, A4 and Letter are offered so the preview can still be laid out.
        List<Paper> list = new ArrayList<>(p == null
                ? List.of(Paper.A4, Paper.NA_LETTER)
                : p.getPrinterAttributes().getSupportedPapers());
        // Sorted by name for a stable, readable list, because the printer's own set has no order
        // to rely on.
        list.sort(Comparator.comparing(Paper::getName));
        paperList.getItems().setAll(list);
        /* The current paper is kept when the printer knows it, else the
         * remembered one, else the printer's default. */
        String rememberedPaper = REMEMBERED.getOrDefault("paper", "");
        Paper now = paper.get();
        // Papers are matched by name, not by identity, so a paper from the previous printer's list
        // carries over when the new printer offers one with the same name.
        Paper keep = list.stream().filter(x -> now != null && x.getName().equals(now.getName())).findFirst()
                .or(() -> list.stream().filter(x -> x.getName().equals(rememberedPaper)).findFirst())
                .orElse(p == null ? Paper.A4 : p.getPrinterAttributes().getDefaultPaper());
        paper.set(keep);

        /* "Printer default" (0) comes first, then the printer's resolutions,
         * highest first. */
        List<Integer> qualities = new ArrayList<>();
        qualities.add(0);
        if (p != null) {
            Set<PrintSides> supported = p.getPrinterAttributes().getSupportedPrintSides();
            // Either duplex mode counts as two-sided support; without one, the checkbox is also
            // cleared, so sides() falls back to one-sided.
            boolean duplex = supported.contains(PrintSides.DUPLEX) || supported.contains(PrintSides.TUMBLE);
            twoSided.setDisable(!duplex);
            if (!duplex) {
                twoSided.setSelected(false);
            }
            p.getPrinterAttributes().getSupportedPrintResolutions().stream()
                    .map(r -> Math.max(r.getCrossFeedResolution(), r.getFeedResolution()))
                    .distinct().sorted(Comparator.reverseOrder()).forEach(qualities::add);
        }
        qualityList.getItems().setAll(qualities);
        // Every printer change resets quality to the printer default, because an earlier dpi
        // figure may not apply to the new printer.
        dpi.set(0);
    }

    /** The pages the current selection denotes. */
    private List<Integer> chosenPages() {
        int n = source.pageCount();
        return switch (pages.get()) {
            case ALL -> PageRanges.all(n);
            // Clamped into range, so a current page of 12 in a 10-page source gives 9; an empty
            // source gives page 0.
            case CURRENT -> List.of(Math.clamp(currentPage, 0, Math.max(0, n - 1)));
            case ODD -> PageRanges.parse("odd", n);
            case EVEN -> PageRanges.parse("even", n);
            // A range the parser rejects throws PageRanges.Invalid, which passes through
            // settings() to its callers.
            case CUSTOM -> PageRanges.parse(custom.getText(), n);
        };
    }

    private PrintLayout.Settings settings() {
        Integer pct = percent.getValue();
        // Missing values get defaults (A4 paper, 100%) so the record can be built mid-edit;
        // chosenPages may still throw for a bad range.
        return new PrintLayout.Settings(printer.get(),
                paper.get() == null ? Paper.A4 : paper.get(), chosenPages(), copyCount(), collate.isSelected(),
                layout.valueProperty().get(), Boolean.TRUE.equals(color.valueProperty().get()),
                margins.get(), scale.get(), pct == null ? 100 : pct, perSheet.get(),
                sides(), customMargins(), dpi.get());
    }

    /** The chosen flip when two-sided printing is selected and available, else one-sided. */
    private PrintLayout.Sides sides() {
        // A checked but disabled box, left over from an earlier printer, counts as one-sided.
        return twoSided.isSelected() && !twoSided.isDisabled()
                ? flip.valueProperty().get() : PrintLayout.Sides.ONE;
    }

    /**
     * The four margin fields in {@code top, right, bottom, left} order, in
     * points from the millimetre figures shown on screen; an empty field
     * counts as 10 mm.
     */
    private double[] customMargins() {
        // 72 points per inch over 25.4 mm per inch: the 10 mm default comes to about 28.35 points.
        double toPoints = 72.0 / 25.4;
        double[] mm = new double[4];
        for (int i = 0; i < 4; i++) {
            Double v = marginFields.get(i).getValue();
            mm[i] = v == null ? 10 : v;
        }
        // MARGIN_SIDES order is top, bottom, left, right, so indexes 0, 3, 1, 2 give top, right,
        // bottom, left.
        return new double[] { mm[0] * toPoints, mm[3] * toPoints,
                mm[1] * toPoints, mm[2] * toPoints };
    }

    /**
     * Computes the sheet layout, sizes the placeholders from the pages'
     * dimensions and draws the viewport's share of them.
     */
    private void layOut() {
        // The scroll position is saved because clearing the sheets resets it; it is put back on
        // the next pulse, when the new content has a height.
        double scrolled = previewScroll.getVvalue();
        // Bumped before anything else, so paints still running for the old sheets are dropped.
        generation++;
        drawn.clear();
        frames.clear();
        sheetsBox.getChildren().clear();
        PrintLayout.Settings now;
        try {
            now = settings();
        } catch (PageRanges.Invalid invalid) {
            sheets = List.of();
            // The check keeps the class from being added twice; the list allows duplicates, and
            // remove drops only one, which would leave the field marked.
            if (!custom.getStyleClass().contains("jux-invalid")) {
                custom.getStyleClass().add("jux-invalid");
            }
            updateTotal();
            return;
        }
        custom.getStyleClass().remove("jux-invalid");
        // An empty selection skips PrintLayout.sheets entirely; updateTotal then reports bad
        // pages.
        sheets = now.pages().isEmpty() ? List.of() : PrintLayout.sheets(source, now);

        Bounds vp = previewScroll.getViewportBounds();
        // Before the viewport has a width, 600 is assumed. The gap on both sides is taken away, so
        // a 600 viewport leaves 552.
        double room = (vp == null || vp.getWidth() <= 0 ? 600 : vp.getWidth()) - 2 * SHEET_GAP;
        double widest = sheets.stream().mapToDouble(PrintLayout.Sheet::width).max().orElse(612);
        // Fits the widest sheet, bounded between 0.15 and 1.5: 552 room over a 612-point sheet
        // gives a scale of about 0.90.
        previewScale = Math.max(0.15, Math.min(room / widest, 1.5));
        for (int i = 0; i < sheets.size(); i++) {
            PrintLayout.Sheet sheet = sheets.get(i);
            StackPane paperFrame = new StackPane();
            paperFrame.getStyleClass().add("jux-print-paper");
            double w = sheet.width() * previewScale;
            double h = sheet.height() * previewScale;
            paperFrame.setMinSize(w, h);
            paperFrame.setPrefSize(w, h);
            paperFrame.setMaxSize(w, h);
            paperFrame.setAlignment(Pos.TOP_LEFT);
            // Sheet numbers shown are one-based: the first of five reads as sheet 1 of 5.
            Label number = new Label(i18n.get("print.sheet", i + 1, sheets.size()));
            number.getStyleClass().add("jux-hint");
            VBox item = new VBox(6, paperFrame, number);
            item.setAlignment(Pos.TOP_CENTER);
            frames.add(paperFrame);
            sheetsBox.getChildren().add(item);
        }
        updateTotal();
        Platform.runLater(() -> {
            previewScroll.setVvalue(scrolled);
            drawVisible();
        });
    }

    private void updateTotal() {
        // Printing is blocked while the view is already printing.
        boolean ready = !sheets.isEmpty() && printer.get() != null && !view.printingProperty().get();
        // The error class is removed first so that a valid total, reached after an error, shows
        // normally.
        total.getStyleClass().remove("jux-error-text");
        if (printer.get() == null) {
            total.setText(i18n.get("print.noPrinter"));
            total.getStyleClass().add("jux-error-text");
        } else if (sheets.isEmpty()) {
            total.setText(i18n.get("print.badPages"));
            total.getStyleClass().add("jux-error-text");
        } else {
            // Two-sided halves the physical sheets and rounds up: 5 sheets give 3, and with 2
            // copies the total reads 6.
            int perCopy = sides() == PrintLayout.Sides.ONE
                    ? sheets.size() : (sheets.size() + 1) / 2;
            total.setText(i18n.get("print.total", perCopy * copyCount()));
        }
        printButton.setDisable(!ready);
    }

    /**
     * Draws the sheets within a viewport's height of the visible area and,
     * once more than {@link #KEEP_SHEETS} are drawn, clears the ones further
     * away.
     */
    private void drawVisible() {
        if (frames.isEmpty()) {
            return;
        }
        // CSS and layout are forced so that the bounds read below match the frames just added, not
        // the previous pass.
        previewScroll.applyCss();
        previewScroll.layout();
        Bounds vp = previewScroll.getViewportBounds();
        double contentH = sheetsBox.getHeight();
        // The content's top edge, in pixels, from the scroll fraction: vvalue 0.5 with content
        // 3500 high in a 700 viewport gives 1400.
        double top = Math.max(0, previewScroll.getVvalue() * (contentH - vp.getHeight()));
        double bottom = top + vp.getHeight();
        // Captured once so that every paint started in this pass is tied to the current layout.
        int gen = generation;
        PrintLayout.Settings now;
        try {
            now = settings();
        } catch (PageRanges.Invalid invalid) {
            return;
        }
        // Colour is read from current settings rather than stored, because a colour change only
        // schedules a relayout.
        boolean grey = !now.color();
        for (int i = 0; i < frames.size(); i++) {
            Node item = sheetsBox.getChildren().get(i);
            double y = item.getBoundsInParent().getMinY();
            double y2 = item.getBoundsInParent().getMaxY();
            // Range is one viewport height above and below: with top 1400 and height 700, items
            // overlapping 700 to 2800 count as near.
            boolean near = y2 >= top - vp.getHeight() && y <= bottom + vp.getHeight();
            if (near && !drawn.containsKey(i)) {
                // The null entry reserves the slot, so a scroll before the paint finishes does not
                // start it again.
                drawn.put(i, null);
                render(i, gen, grey);
            } else if (!near && drawn.size() > KEEP_SHEETS && drawn.get(i) != null) {
                frames.get(i).getChildren().clear();
                drawn.remove(i);
            }
        }
    }

    /**
     * Paints a sheet's slots on a worker thread at the preview's pixel
     * density and puts the finished sheet into its frame, unless the
     * generation has moved on.
     */
    private void render(int index, int gen, boolean grey) {
        PrintLayout.Sheet sheet = sheets.get(index);
        // Device pixels per point: on a display scaled 2× with a preview scale of 0.9, each point
        // renders as 1.8 pixels.
        double pixels = previewScale * (window == null ? 1 : window.getOutputScaleX());
        workers.execute(() -> {
            Map<PrintLayout.Slot, Image> images = new HashMap<>();
            for (PrintLayout.Slot slot : sheet.slots()) {
                // Checked before every slot, so a layout or close during a long sheet stops
                // further rendering.
                if (gen != generation) {
                    return;
                }
                double w0 = Math.max(1, slot.w() * pixels);
                double h0 = Math.max(1, slot.h() * pixels);
                /* Caps each slot's bitmap at PREVIEW_PIXELS pixels. */
                double shrink = Math.min(1, Math.sqrt(PREVIEW_PIXELS / (w0 * h0)));
                int w = Math.max(1, (int) Math.round(w0 * shrink));
                int h = Math.max(1, (int) Math.round(h0 * shrink));
                try {
                    PageBitmap bitmap = source.render(slot.page(), w, h);
                    if (bitmap != null) {
                        images.put(slot, PrintLayout.image(grey ? PrintLayout.grey(bitmap) : bitmap));
                    }
                } catch (RuntimeException | Error closed) {
                    /* A failed render leaves the sheet undrawn. */
                    return;
                }
            }
            // Scene changes must happen on the FX thread; the generation is checked again there,
            // since it may have moved on during rendering.
            Platform.runLater(() -> {
                if (gen != generation || index >= frames.size()) {
                    return;
                }
                // The node is built in points and scaled to the preview, and the Group's bounds
                // include that transform, so the picture matches the frame's size.
                Node node = PrintLayout.node(sheet, images::get);
                node.getTransforms().add(new Scale(previewScale, previewScale));
                Group group = new Group(node);
                frames.get(index).getChildren().setAll(group);
                // Replacing the null marker records a finished paint, which drawVisible may later
                // recycle.
                drawn.put(index, group);
            });
        });
    }

    private void print() {
        // Guards the default-button path, which can fire while printing is blocked.
        if (sheets.isEmpty() || printButton.isDisabled() || view.getSource() == null) {
            return;
        }
        PrintLayout.Settings now;
        try {
            now = settings();
        } catch (PageRanges.Invalid invalid) {
            return;
        }
        if (now.pages().isEmpty()) {
            return;
        }
        /* Remembered for the next open; the page range is not. */
        if (now.printer() != null) { REMEMBERED.put("printer", now.printer().getName()); }
        REMEMBERED.put("paper", now.paper().getName());
        REMEMBERED.put("layout", now.orientation().name());
        REMEMBERED.put("color", String.valueOf(now.color()));
        REMEMBERED.put("perSheet", String.valueOf(now.pagesPerSheet()));
        REMEMBERED.put("margins", margins.get().name());
        for (int i = 0; i < 4; i++) {
            Double mm = marginFields.get(i).getValue();
            if (mm != null) {
                REMEMBERED.put("margin." + MARGIN_SIDES[i], String.valueOf(mm));
            }
        }
        REMEMBERED.put("scale", scale.get().name());
        if (percent.getValue() != null) {
            REMEMBERED.put("scalePercent", String.valueOf(percent.getValue()));
        }
        // The card closes first, which bumps the generation and stops any preview paints, before
        // the print job starts.
        handle.close();
        view.print(now, jobName);
    }

    /**
     * The page choices offered, shown through their "print.pages." messages.
     */
    private enum Pages { ALL, CURRENT, ODD, EVEN, CUSTOM }
}
