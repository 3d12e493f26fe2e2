/*
 * Runs a shown JuxPdfViewer through JUnit tests, acting from the test thread the way a program and
 * its user would. Every call into the viewer or its scene graph goes through fx or run, which hand
 * the work to the FX thread and wait for it. State that arrives later is polled with until, which
 * retries every 50 ms for up to 30 seconds. The viewer and stage fields are created fresh by
 * showViewer before each test and closed by closeViewer after it. Checks find the skin's nodes by
 * style class. Pixel checks scale page points to the first page image by that image's size over
 * 400 by 300.
 */
package xss.it.juxviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.print.Printer;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives a shown {@link JuxPdfViewer} with its default skin as a program and its user do, on
 * files that {@link TestPdf} writes (3 pages of 400 x 300 points). Runs on a display (Xvfb).
 */
class JuxPdfViewerTest {
    /**
     * A pixel counts as blue when its blue channel is above 0.8 and its red channel is below 0.2;
     * green is not tested.
     */
    private static final Predicate<Color> BLUE = c -> c.getBlue() > 0.8 && c.getRed() < 0.2;

    /**
     * Assigned inside the FX-thread lambda of showViewer and read again on that thread by
     * closeViewer.
     */
    private Stage stage;
    private JuxPdfViewer viewer;

    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws IllegalStateException when the toolkit is already running, so
        // several test classes can share one JVM.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // another test class started it
        }
        // Every test closes its stage, so without this the runtime could exit when the last window
        // closes, and later runLater calls would never run.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void showViewer() {
        // Stage and scene are built on the FX thread; the English locale and light theme fix the
        // labels and colours that the assertions compare against.
        viewer = fx(() -> {
            JuxPdfViewer created = new JuxPdfViewer();
            created.setTheme(ViewerTheme.LIGHT);
            created.setLocale(Locale.ENGLISH);
            stage = new Stage();
            stage.setScene(new Scene(created, 900, 700));
            stage.show();
            return created;
        });
    }

    @AfterEach
    void closeViewer() {
        // The viewer is closed before its stage, inside one FX task.
        run(() -> {
            viewer.close();
            stage.close();
        });
    }

    @Test
    void opensAFileRendersItsPagesAndCloses(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("sample.pdf");
        Files.write(file, TestPdf.sample());
        // fx returns the future as soon as open has started; the 30-second get then blocks the
        // test thread, not the FX thread, so queued FX work can still run.
        DocumentInfo info = fx(() -> viewer.open(file)).get(30, TimeUnit.SECONDS);
        assertEquals(3, info.pageCount());
        assertEquals("Jux sample", info.title());
        // 400 is the point width of every page that TestPdf writes.
        assertEquals(400, info.pageWidth());
        // Polled rather than asserted at once, in case the page count is not yet updated when the
        // future completes.
        until(() -> viewer.getPageCount() == 3);

        // "Page 1" is drawn black from (40, 37) and the layer's square blue around (300, 210).
        until(() -> any(image(page(0)), 40, 38, 60, 49, c -> c.getBrightness() < 0.3));
        // Checked once without polling, because the page image that already shows the text is
        // expected to hold the square too.
        assertTrue(fx(() -> any(image(page(0)), 295, 205, 305, 215, BLUE)));

        run(() -> viewer.close());
        // After close, the document info is null and the page count is back to zero.
        assertNull(fx(viewer::getDocumentInfo));
        assertEquals(0, (int) fx(viewer::getPageCount));
    }

    @Test
    void navigatesZoomsRotatesAndLaysOutSpreads() {
        open(TestPdf.sample());
        // Index 7 is beyond the three pages; the test expects the viewer to land on the last one,
        // index 2.
        run(() -> viewer.goToPage(7));
        until(() -> viewer.getCurrentPage() == 2);
        run(() -> viewer.previousPage());
        until(() -> viewer.getCurrentPage() == 1);
        run(() -> {
            viewer.firstPage();
            viewer.setZoom(2);
        });
        // A 400-point page at zoom 2 should be wider than 700 pixels, which shows that the zoom
        // reached the layout.
        until(() -> viewer.getCurrentPage() == 0 && page(0).getWidth() > 700);
        // Setting an explicit zoom switches the mode to CUSTOM.
        assertEquals(ZoomMode.CUSTOM, fx(viewer::getZoomMode));
        run(() -> viewer.zoomIn());
        assertTrue(fx(viewer::getZoom) > 2);
        run(() -> viewer.fitWidth());
        assertEquals(ZoomMode.FIT_WIDTH, fx(viewer::getZoomMode));
        run(() -> {
            viewer.rotateClockwise();
            viewer.setSpread(Spread.TWO);
        });
        // Pages 1 and 2 now sit side by side, each turned a quarter.
        until(() -> page(0).getRotate() == 90 && page(0).getBoundsInParent().getMinY()
                == page(1).getBoundsInParent().getMinY()
                && page(0).getBoundsInParent().getMaxX() < page(1).getBoundsInParent().getMinX());
        // The rotation is counted in quarter turns, so one clockwise turn reads 1.
        assertEquals(1, (int) fx(viewer::getViewRotation));
    }

    @Test
    void thumbnailsShowPageLabelsAndPickPages() {
        open(TestPdf.sample());
        run(() -> viewer.setSidePanel(SidePanel.THUMBNAILS));
        // The numbers under the thumbnails are the document's page labels, not plain counts.
        until(() -> texts(".jux-pdf-thumb-number").equals(List.of("i", "ii", "iii")));
        // Waits until every thumbnail sheet holds an ImageView that has an image.
        until(() -> find(".jux-pdf-thumb").stream()
                .allMatch(sheet -> image((Parent) sheet) != null));
        Node third = fx(() -> find(".jux-pdf-thumb-number").get(2));
        // A single click two pixels into the third label picks page index 2.
        click(third, 2, 2, 1);
        until(() -> viewer.getCurrentPage() == 2);
    }

    @Test
    void outlineEntriesGoToTheirPages() {
        open(TestPdf.sample());
        run(() -> viewer.setSidePanel(SidePanel.OUTLINE));
        until(() -> texts(".jux-pdf-outline-title").equals(List.of("Start", "Finish")));
        // The second outline entry, Finish, points at the last page.
        click(fx(() -> find(".jux-pdf-outline-title").get(1)), 2, 2, 1);
        until(() -> viewer.getCurrentPage() == 2);
    }

    @Test
    void searchFindsAndHighlightsMatches() {
        open(TestPdf.sample());
        // The last two arguments are match case and whole word; both off.
        run(() -> viewer.search("alpha", false, false));
        // One "alpha" on each of the three pages gives three matches once the search has finished.
        until(() -> !viewer.searchingProperty().get() && viewer.matchCountProperty().get() == 3);
        // Only the current match carries the current-match style.
        until(() -> find(".jux-pdf-search-current").size() == 1);
        run(() -> viewer.nextMatch());
        // The second match, index 1, is on page index 1, so the view follows it.
        until(() -> viewer.currentMatchProperty().get() == 1 && viewer.getCurrentPage() == 1);

        // Each search call waits for the search to finish. Case-sensitive "ALPHA" finds nothing,
        // whole-word "alph" finds nothing, and plain "alph" matches inside each "alpha".
        search("ALPHA", true, false);
        assertEquals(0, (int) fx(() -> viewer.matchCountProperty().get()));
        search("alph", false, true);
        assertEquals(0, (int) fx(() -> viewer.matchCountProperty().get()));
        search("alph", false, false);
        assertEquals(3, (int) fx(() -> viewer.matchCountProperty().get()));

        // The default skin takes a plain search request into its search bar.
        run(() -> viewer.search("beta"));
        // The one-argument search shows the skin's search bar and still counts three matches.
        until(() -> find(".jux-search-bar").getFirst().isVisible() && viewer.matchCountProperty().get() == 3);
    }

    @Test
    void selectsTextAndCopiesIt() {
        open(TestPdf.sample());
        // A double click on "alpha" (x 102 to 146, baseline 50 points from the top) selects it.
        until(() -> {
            // Point (124, 44) lies inside the word, above its baseline; the whole block is
            // retried, since page and pagePoint throw until the frames exist.
            Point2D at = pagePoint(0, 124, 44);
            // Press and release with a click count of 2 make a double click.
            mouse(page(0), at, 2, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED);
            return viewer.getSelectedText().equals("alpha");
        });
        run(() -> viewer.selectAll());
        String all = fx(viewer::getSelectedText);
        // The message argument prints the whole text if the check fails.
        assertTrue(all.startsWith("Page 1 alpha beta") && all.endsWith("Page 3 alpha beta"), all);
        run(() -> viewer.copySelection());
        // The clipboard is polled because the copy may not show there at once.
        until(() -> all.equals(Clipboard.getSystemClipboard().getString()));
    }

    @Test
    void linksJumpToPagesAndHandOnUris() {
        open(TestPdf.sample());
        // Each URI the viewer hands to the link handler is appended here; the list is thread-safe
        // because the handler runs on the FX thread and the test reads it from its own thread.
        List<String> opened = new CopyOnWriteArrayList<>();
        run(() -> viewer.setOnOpenLink(opened::add));
        // The URI link covers (40, 120) to (140, 140) in top-down points; the page link sits 40 above.
        until(() -> {
            // A pointer move over the URI link should turn the page container's cursor into a
            // hand; retried until the link areas respond.
            mouse(page(0), pagePoint(0, 90, 130), 0, MouseEvent.MOUSE_MOVED);
            return find(".jux-pdf-pages").getFirst().getCursor() == Cursor.HAND;
        });
        fx(() -> mouse(page(0), pagePoint(0, 90, 130), 1, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED));
        // Exactly one call, with the link's URI.
        assertEquals(List.of("https://example.org/"), opened);
        // A click 40 points higher lands on the page link, which jumps to page index 2.
        fx(() -> mouse(page(0), pagePoint(0, 90, 90), 1, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED));
        until(() -> viewer.getCurrentPage() == 2);
    }

    @Test
    void layersCanBeHiddenAndReset() {
        open(TestPdf.sample());
        run(() -> viewer.setSidePanel(SidePanel.LAYERS));
        // until returns the first checked box labelled Overlay once the layers panel has built it.
        CheckBox layer = until(() -> find(".check-box").stream().map(CheckBox.class::cast)
                .filter(box -> "Overlay".equals(box.getText()) && box.isSelected()).findFirst().orElse(null));
        until(() -> any(image(page(0)), 295, 205, 305, 215, BLUE));
        // Firing the box unchecks it; the blue square must then leave the rendered page, and Reset
        // brings it back.
        run(() -> layer.fire());
        until(() -> !any(image(page(0)), 295, 205, 305, 215, BLUE));
        run(() -> labeled("Reset").fire());
        until(() -> any(image(page(0)), 295, 205, 305, 215, BLUE));
    }

    @Test
    void annotationsCanBeHidden() {
        open(TestPdf.sample());
        // The annotation drawn on page index 1 is red at the same spot where the square sits on
        // page 0.
        Predicate<Color> red = c -> c.getRed() > 0.8 && c.getBlue() < 0.2;
        until(() -> any(image(page(1)), 295, 205, 305, 215, red));
        run(() -> viewer.setShowAnnotations(false));
        until(() -> !any(image(page(1)), 295, 205, 305, 215, red));
    }

    @Test
    void keysToolsAndCssSwitchesWork() {
        open(TestPdf.sample());
        // Ctrl+F opens the search bar and Ctrl+R turns the pages.
        run(() -> {
            // Fired straight at the viewer with Ctrl held, not through the focus owner.
            key(KeyCode.F);
            key(KeyCode.R);
        });
        assertTrue(fx(() -> find(".jux-search-bar").getFirst().isVisible()));
        assertEquals(1, (int) fx(viewer::getViewRotation));

        // The hand tool pans: dragging up and left scrolls down and right.
        ScrollPane scroll = fx(() -> (ScrollPane) find(".jux-pdf-scroll").getFirst());
        run(() -> {
            viewer.setZoom(3);
            viewer.setTool(Tool.HAND);
        });
        // Zoom 3 makes the page larger than the viewport, so there is scroll room both down and
        // right before the drag starts.
        until(() -> scroll.getVmax() > 0 && page(0).getWidth() > 1500);
        run(() -> {
            // The pointer moves 100 pixels up and 100 left; with the hand tool the view scrolls
            // down and right.
            mouse(page(0), new Point2D(300, 300), 1, MouseEvent.MOUSE_PRESSED);
            mouse(page(0), new Point2D(200, 200), 1, MouseEvent.MOUSE_DRAGGED);
            mouse(page(0), new Point2D(200, 200), 1, MouseEvent.MOUSE_RELEASED);
        });
        assertTrue(fx(() -> scroll.getVvalue() > 0 && scroll.getHvalue() > 0));

        // CSS hides the toolbar and sets the sidebar width and the canvas colour.
        run(() -> {
            // Custom CSS properties on the viewer's inline style drive the toolbar, sidebar and
            // canvas settings.
            viewer.setStyle("-jux-toolbar-visible: false; -jux-sidebar-width: 300; -jux-canvas-color: #102030;");
            viewer.setSidePanel(SidePanel.OUTLINE);
        });
        until(() -> viewer.getSidebarWidth() == 300 && Color.web("#102030").equals(canvas()));
        // The toolbar counts as hidden when its parent container is not visible.
        assertFalse(fx(() -> find(".jux-toolbar").getFirst().getParent().isVisible()));
        // Dragging the grip on the sidebar's edge widens it.
        Node grip = fx(() -> find(".jux-panel-grip").getFirst());
        run(() -> {
            // A 40-pixel drag to the right moves the grip's edge, so a sidebar of 300 becomes 340,
            // within half a pixel.
            mouse(grip, new Point2D(2, 100), 1, MouseEvent.MOUSE_PRESSED);
            mouse(grip, new Point2D(42, 100), 1, MouseEvent.MOUSE_DRAGGED);
        });
        assertEquals(340, fx(viewer::getSidebarWidth), 0.5);
    }

    @Test
    void attachmentsAreListed() {
        open(TestPdf.sample());
        run(() -> viewer.setSidePanel(SidePanel.ATTACHMENTS));
        until(() -> texts(".jux-attachment-name").equals(List.of("notes.txt")));
        // The hint line holds the attachment's size and its description.
        assertTrue(fx(() -> texts(".jux-hint")).contains("11 B · Release notes"));
    }

    @Test
    void propertiesShowTheDocumentInformation() {
        open(TestPdf.sample());
        run(() -> viewer.showProperties());
        List<String> values = fx(() -> texts(".jux-properties-value"));
        // The values include the file name, title, subject, page count and encryption state.
        assertTrue(values.containsAll(List.of("sample.pdf", "Jux sample", "Tests", "3", "Not encrypted")), values.toString());
    }

    @Test
    void settingsSwitchLanguageAndTheme() {
        open(TestPdf.sample());
        run(() -> {
            viewer.showSettings();
            // Language buttons are labelled in their own language; after the switch the card title
            // reads in Spanish.
            labeled("Español").fire();
        });
        assertEquals("es", fx(() -> viewer.getLocale().getLanguage()));
        assertTrue(fx(() -> texts(".jux-card-title")).contains("Ajustes"));
        // The dark theme button is found by its Spanish label, since the locale has just changed.
        run(() -> labeled("Oscuro").fire());
        assertEquals(ViewerTheme.DARK, fx(viewer::getTheme));
        assertTrue(fx(() -> viewer.getPseudoClassStates().contains(PseudoClass.getPseudoClass("dark"))));
        // The dark look reaches the drawn chrome: the viewer's canvas turns dark.
        until(() -> ((Color) canvas()).getBrightness() < 0.2);
    }

    @Test
    void printsThroughTheViewersPrintCard() {
        open(TestPdf.sample());
        List<Boolean> printed = new CopyOnWriteArrayList<>();
        run(() -> {
            viewer.setOnPrinted(printed::add);
            viewer.print();
        });
        // Waits for the print card, then for its visible Print button.
        ButtonBase print = until(() -> find(".jux-print-dialog").isEmpty() ? null : labeled("Print"));
        // The test takes one of two paths, depending on whether the machine has a default printer.
        if (Printer.getDefaultPrinter() != null) {
            // With a printer (CUPS with a PDF queue), the job runs and ends completed.
            until(() -> !print.isDisabled());
            run(() -> print.fire());
            until(() -> !printed.isEmpty());
            // The print callback gets true for a completed job.
            assertEquals(List.of(true), printed);
        } else {
            // Without one, the card says so and keeps Print disabled; the system dialog path
            // finds no job to create and reports the failure.
            until(() -> texts(".label").contains("No printer found") && print.isDisabled());
            run(() -> labeled("Print using the system dialog").fire());
            until(() -> !printed.isEmpty());
            assertEquals(List.of(false), printed);
        }
        // Either way, printing is over when the callback has run.
        assertFalse(fx(() -> viewer.printingProperty().get()));
    }

    @Test
    void asksForThePasswordAgainAfterAWrongOneAndHonoursPermissions() throws Exception {
        // The default skin asks for the password on a card; this open stays pending until a
        // correct answer or a cancel.
        CompletableFuture<DocumentInfo> opening = fx(() -> viewer.open(TestPdf.encrypted("user"), "secret.pdf"));
        answerPassword("nope");
        // A wrong password shows a visible error text and asks again.
        until(() -> find(".jux-error-text").stream().anyMatch(Node::isVisible));
        answerPassword("user");
        DocumentInfo info = opening.get(30, TimeUnit.SECONDS);
        shown();
        assertTrue(info.encrypted());
        // The encrypted sample allows neither copying nor printing.
        assertFalse(info.copyAllowed());
        assertFalse(info.printAllowed());

        // Copying is refused: the selection stays out of the clipboard.
        run(() -> {
            // The clipboard is seeded first, so a copy that should not happen would show up as a
            // change.
            ClipboardContent content = new ClipboardContent();
            content.putString("before");
            Clipboard.getSystemClipboard().setContent(content);
            viewer.selectAll();
            viewer.copySelection();
        });
        // Selecting still works; only the copy is blocked.
        assertEquals("Secret text", fx(viewer::getSelectedText));
        // There is no state to poll for a copy that must not happen, so the test waits a fixed
        // half second before checking.
        Thread.sleep(500);
        assertEquals("before", fx(() -> Clipboard.getSystemClipboard().getString()));
        // Printing is refused with a card that says why.
        run(() -> viewer.print());
        assertTrue(fx(() -> texts(".label")).contains("This document does not allow printing."));
    }

    @Test
    void reportsFilesItCannotOpen(@TempDir Path dir) throws Exception {
        List<ViewerException> errors = new CopyOnWriteArrayList<>();
        run(() -> viewer.setOnError(errors::add));
        // Plain text fails as NOT_A_PDF, and a missing file fails as READ_FAILED.
        assertEquals(ViewerException.Reason.NOT_A_PDF,
                failure(fx(() -> viewer.open("just text".getBytes(StandardCharsets.US_ASCII), "notes.txt"))).reason());
        assertEquals(ViewerException.Reason.READ_FAILED,
                failure(fx(() -> viewer.open(dir.resolve("missing.pdf")))).reason());
        // Each failed open is reported once to the error handler.
        assertEquals(2, errors.size());

        // Without an error handler the skin shows the failure on a card.
        run(() -> viewer.setOnError(null));
        Path broken = dir.resolve("broken.pdf");
        // A PDF header with no body behind it.
        Files.writeString(broken, "%PDF-1.7 and nothing else");
        failure(fx(() -> viewer.open(broken)));
        assertTrue(fx(() -> texts(".jux-card-title")).contains("Couldn't open broken.pdf"));

        // A password prompt that is given up cancels the open and leaves the viewer empty.
        run(() -> viewer.setPasswordHandler((name, wrong) -> CompletableFuture.completedFuture(null)));
        CompletableFuture<DocumentInfo> locked = fx(() -> viewer.open(TestPdf.encrypted("user"), "secret.pdf"));
        assertThrows(CancellationException.class, () -> locked.get(30, TimeUnit.SECONDS));
        assertNull(fx(viewer::getDocumentInfo));
    }

    // ------------------------------------------------------------------ helpers

    private void open(byte[] pdf) {
        // Checked exceptions from the future become AssertionError, so tests can call this without
        // a throws clause.
        try {
            fx(() -> viewer.open(pdf, "sample.pdf")).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shown();
    }

    /** The fill behind the pages. */
    private Paint canvas() {
        // The first background fill of the root region is the colour behind the pages.
        return ((Region) find(".jux-viewer-root").getFirst()).getBackground().getFills().getFirst().getFill();
    }

    /** Waits until the opened document's first page is laid out and drawn. */
    private void shown() {
        // The first page image is the sign that the opened document has been laid out and drawn.
        until(() -> !viewer.isLoading() && image(page(0)) != null);
    }

    private void search(String query, boolean matchCase, boolean wholeWord) {
        run(() -> viewer.search(query, matchCase, wholeWord));
        until(() -> !viewer.searchingProperty().get());
    }

    private void answerPassword(String password) {
        // Takes a password field whose text is empty, so after a rejected answer it waits for the
        // fresh prompt instead of reusing the field that still holds the wrong text.
        PasswordField field = until(() -> find(".password-field").stream().map(PasswordField.class::cast)
                .filter(f -> f.getText().isEmpty()).findFirst().orElse(null));
        run(() -> {
            field.setText(password);
            labeled("Open").fire();
        });
    }

    private static ViewerException failure(CompletableFuture<DocumentInfo> opening) throws Exception {
        // A failed open completes its future exceptionally; get wraps the cause, which must be a
        // ViewerException.
        ExecutionException e = assertThrows(ExecutionException.class, () -> opening.get(30, TimeUnit.SECONDS));
        return assertInstanceOf(ViewerException.class, e.getCause());
    }

    /** The frame of page {@code index}; call on the FX thread. */
    private Region page(int index) {
        // The page frames are the children of the pages container, in page order; this throws
        // until they exist, which until treats as not yet reached.
        return (Region) ((Parent) find(".jux-pdf-pages").getFirst()).getChildrenUnmodifiable().get(index);
    }

    /** A point given in page points, top-down, as a local point of the page's frame. */
    private Point2D pagePoint(int index, double x, double y) {
        Region frame = page(index);
        // Scales page points by the frame size over 400 by 300; for example, on an 800 by 600
        // frame, point (90, 130) maps to (180, 260).
        return new Point2D(x * frame.getWidth() / 400, y * frame.getHeight() / 300);
    }

    /** The image an ImageView directly under {@code parent} shows, or null. */
    private static Image image(Parent parent) {
        // Only a direct ImageView child counts, and only the first one.
        return parent.getChildrenUnmodifiable().stream().filter(ImageView.class::isInstance).findFirst()
                .map(node -> ((ImageView) node).getImage()).orElse(null);
    }

    /** Whether a pixel of the page image within the given page points passes {@code test}. */
    private static boolean any(Image image, double x0, double y0, double x1, double y1,
                               Predicate<Color> test) {
        if (image == null) {
            return false;
        }
        // Image pixels per page point; for example, an 800-pixel-wide image gives sx = 2, so x
        // from 295 to 305 scans pixels 590 to 610.
        double sx = image.getWidth() / 400, sy = image.getHeight() / 300;
        // Both ends of each range are included.
        for (int y = (int) (y0 * sy); y <= (int) (y1 * sy); y++) {
            for (int x = (int) (x0 * sx); x <= (int) (x1 * sx); x++) {
                if (test.test(image.getPixelReader().getColor(x, y))) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<Node> find(String selector) {
        // lookupAll also matches the viewer itself; the copy gives index access with get and
        // getFirst.
        return new ArrayList<>(viewer.lookupAll(selector));
    }

    private List<String> texts(String selector) {
        // Nodes that match but are not Labeled are skipped.
        return find(selector).stream().filter(Labeled.class::isInstance)
                .map(node -> ((Labeled) node).getText()).toList();
    }

    /** The shown button, link or toggle labelled {@code text}. */
    private ButtonBase labeled(String text) {
        // A breadth-first walk over every node under the viewer, skin children included, that
        // grows the list as it goes.
        List<Node> nodes = new ArrayList<>(List.of(viewer));
        for (int i = 0; i < nodes.size(); i++) {
            // Only the button's own visible flag is checked, not its ancestors'.
            if (nodes.get(i) instanceof ButtonBase button && text.equals(button.getText()) && button.isVisible()) {
                return button;
            }
            if (nodes.get(i) instanceof Parent parent) {
                nodes.addAll(parent.getChildrenUnmodifiable());
            }
        }
        // null lets callers wrap this in until.
        return null;
    }

    /** Presses Ctrl with {@code code} on the viewer, as the keyboard does. */
    private void key(KeyCode code) {
        // The booleans are shift, control, alt and meta, so only Ctrl is held.
        Event.fireEvent(viewer, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, true, false, false));
    }

    private void click(Node node, double x, double y, int clicks) {
        // Press, release and click in order, the way a real click arrives.
        fx(() -> mouse(node, new Point2D(x, y), clicks,
                MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED));
    }

    /** Fires primary-button mouse events at a local point of {@code node}, as a pointer would. */
    @SafeVarargs
    private static boolean mouse(Node node, Point2D local, int clicks, EventType<MouseEvent>... types) {
        // Mouse events carry scene and screen coordinates, so the local point is converted both
        // ways.
        Point2D scene = node.localToScene(local);
        Point2D screen = node.localToScreen(local);
        for (EventType<MouseEvent> type : types) {
            // A move has no button; every other type reports the primary button.
            boolean moved = type == MouseEvent.MOUSE_MOVED;
            // The primary button counts as down only on a press; every event is still since its
            // press and has no pick result.
            Event.fireEvent(node, new MouseEvent(type, scene.getX(), scene.getY(), screen.getX(), screen.getY(),
                    moved ? MouseButton.NONE : MouseButton.PRIMARY, clicks, false, false, false, false,
                    type == MouseEvent.MOUSE_PRESSED, false, false, false, false, true, null));
        }
        // Returns true so a call can serve as a value inside fx or until.
        return true;
    }

    /** Runs {@code work} on the FX thread and waits for it. */
    private static void run(Runnable work) {
        fx(() -> {
            work.run();
            return null;
        });
    }

    /** Runs {@code work} on the FX thread and returns its result. */
    private static <T> T fx(Callable<T> work) {
        // Already on the FX thread, the work runs directly, because queueing it and waiting would
        // block that thread for good.
        if (Platform.isFxApplicationThread()) {
            try {
                return work.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        try {
            return task.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Errors and runtime exceptions from the work are rethrown as they are, so assertion
            // failures keep their message and until can treat a runtime failure as not yet
            // reached.
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            if (e.getCause() instanceof RuntimeException failure) {
                throw failure;
            }
            // A checked failure or a 30-second timeout becomes an AssertionError.
            throw new AssertionError(e.getCause());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls {@code state} on the FX thread until it gives a value other than null or false, and
     * returns that value; fails after 30 seconds. A state that throws counts as not reached yet.
     */
    private static <T> T until(Supplier<T> state) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (true) {
            RuntimeException failure = null;
            try {
                T value = fx(state::get);
                // Both null and Boolean.FALSE mean not yet; any other value, such as a found node,
                // ends the wait and is returned.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (RuntimeException notYet) {
                // The last failure is kept so that a timeout can report it as its cause.
                failure = notYet;           // e.g. the pages are not laid out yet
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("the viewer did not get there in time", failure);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
