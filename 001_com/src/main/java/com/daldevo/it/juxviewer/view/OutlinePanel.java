/*
 * Shows a document's outline as a flat list of depth-tagged rows. reset bumps a token and loads
 * the outline on a worker. The result returns to the FX thread, where it is dropped if the token
 * has moved on, or kept as roots. rebuild then flattens roots through the identity-keyed open set,
 * and collect descends only into open branches. Cells call toggle when their chevron is pressed,
 * which edits the open set, rebuilds, and restores the scroll position.
 */
package com.daldevo.it.juxviewer.view;

import com.daldevo.it.juxviewer.list.NfxCell;
import com.daldevo.it.juxviewer.list.NfxListView;
import com.daldevo.it.juxviewer.list.SelectionModel;
import com.daldevo.it.juxviewer.ui.Icon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * The sidebar's table-of-contents tree, as rows in a virtualizing
 * {@link NfxListView} with single selection. The hierarchy is flattened to a
 * depth-aware list: a row per shown entry, branches opened or closed by their
 * chevron, and a primary click on a row picks the entry's page.
 *
 * <p>The outline is loaded on a worker, token-guarded against a stale load;
 * flattening happens on the FX thread.
 */
final class OutlinePanel extends StackPane {
    /**
     * Depth indent per level.
     */
    private static final double INDENT = 14;
    /**
     * Fixed row height.
     */
    private static final double ROW_HEIGHT = 30;
    /**
     * Top-level entries with at most this many children start expanded.
     */
    private static final int OPEN_LIMIT = 30;

    /**
     * Runs background loads.
     */
    private final Executor workers;
    /**
     * Picks a page.
     */
    private final IntConsumer onPick;
    private final NfxListView<Row> list = new NfxListView<>();
    private final Label empty = new Label();
    /**
     * The expanded branches, by item identity — open/closed state survives a rebuild.
     */
    private final Set<OutlineItem> open = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * These are the top-level entries of the last load that was accepted. They are read and
     * written only on the FX thread.
     */
    private List<OutlineItem> roots = List.of();
    /**
     * The generation of the latest reset. A load whose captured value no longer matches is
     * discarded.
     */
    private int token;

    /**
     * @param workers background executor for the outline loads
     * @param onPick  picks a 0-based page — outline entry activated
     */
    OutlinePanel(Executor workers, IntConsumer onPick) {
        this.workers = workers;
        this.onPick = onPick;
        getStyleClass().add("jux-pdf-side");
        list.getStyleClass().addAll("jux-flat-list", "jux-pdf-outline");
        list.setCellHeight(ROW_HEIGHT);
        list.setSelectionMode(SelectionModel.Mode.SINGLE);
        list.setCellFactory(OutlineCell::new);
        empty.getStyleClass().add("jux-pdf-outline-empty");
        empty.setWrapText(true);
        empty.setVisible(false);
        getChildren().addAll(list, empty);
    }

    /**
     * Sets the text shown when a document has no outline.
     */
    void setEmptyText(String text) {
        empty.setText(text);
    }

    /**
     * Clears the tree and loads {@code src}'s table of contents on a token-guarded worker.
     * A null source leaves it empty; a throwing {@code outline()} shows as an empty
     * outline. Top-level entries with up to {@link #OPEN_LIMIT} children start open; a
     * refused submit shows the empty label.
     */
    void reset(PageSource src) {
        // Incrementing the token before clearing makes any load still in flight for the previous
        // source stale.
        int myToken = ++token;
        roots = List.of();
        open.clear();
        list.getSelectionModel().clearSelection();
        list.setItems(FXCollections.observableArrayList());
        empty.setVisible(false);
        if (src == null) {
            return;
        }
        try {
            load(src, myToken);
        } catch (RejectedExecutionException refused) {
            empty.setVisible(true); // pool shut down under us — empty outline
        }
    }

    private void load(PageSource src, int myToken) {
        workers.execute(() -> {
                    List<OutlineItem> items;
                    try {
                        items = src.outline();
                    } catch (RuntimeException | Error failed) { // a failing outline shows as empty
                        items = List.of();
                    }
                    // Takes an unmodifiable snapshot, so the roots kept on the FX thread no longer
                    // share the list returned by the source.
                    List<OutlineItem> found = items == null ? List.of() : List.copyOf(items);
                    Platform.runLater(() -> {
                        if (myToken != token) {
                            return; // a new document raced this load
                        }
                        roots = found;
                        for (OutlineItem item : found) {
                            // A root with 12 children starts open and one with 31 stays closed. A
                            // leaf is never added, since it has nothing to open.
                            if (!item.children().isEmpty() && item.children().size() <= OPEN_LIMIT) {
                                open.add(item);
                            }
                        }
                        rebuild();
                        empty.setVisible(found.isEmpty());
                    });
                });
    }

    /**
     * Opens or closes one branch and rebuilds, keeping the scroll anchored on the row
     * that was on top.
     */
    private void toggle(OutlineItem item) {
        // remove reports whether the item was present, so this single step flips the branch either
        // way.
        if (!open.remove(item)) {
            open.add(item);
        }
        List<Row> before = list.getItems();
        // The top visible entry is captured before rebuild, because rebuild replaces every Row
        // object. It is then found again by item identity.
        int first = list.firstVisibleIndex();
        OutlineItem top = first < before.size() ? before.get(first).item : null;
        rebuild();
        // When the view was already at its first row, or nothing was visible, no scrolling is
        // needed.
        if (top != null && first > 0) {
            List<Row> after = list.getItems();
            for (int i = 0; i < after.size(); i++) {
                if (after.get(i).item == top) {
                    list.applyCss();
                    list.layout(); // lay out the fresh item list before scrolling
                    list.scrollTo(i);
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the flat visible list from the roots and the open set, keeping the
     * selection (by item identity) alive across the swap.
     */
    private void rebuild() {
        // Captured before setItems, because the new rows are new objects. The selection is matched
        // again by item identity, not by Row.
        List<Row> was = list.getSelectionModel().getSelectedItems();
        OutlineItem chosen = was.isEmpty() ? null : was.getFirst().item;
        List<Row> rows = new ArrayList<>();
        for (OutlineItem item : roots) {
            collect(item, 0, rows);
        }
        list.setItems(FXCollections.observableArrayList(rows));
        if (chosen != null) {
            // If the chosen entry is now hidden inside a closed branch, nothing is selected
            // afterwards.
            rows.stream().filter(r -> r.item == chosen).findFirst().ifPresent(r -> list.getSelectionModel().select(r));
        }
    }

    /**
     * Builds a depth-first pre-order list. If root A is open with children B and C, and B is
     * closed with child D, the rows are A at depth 0, then B and C at depth 1.
     */
    private void collect(OutlineItem item, int depth, List<Row> rows) {
        rows.add(new Row(item, depth));
        if (open.contains(item)) {
            for (OutlineItem child : item.children()) {
                collect(child, depth + 1, rows);
            }
        }
    }

    /**
     * One visible outline line: the entry plus its tree depth.
     */
    private static final class Row {
        /**
         * Compared by identity, because OutlineItem is a record whose equals would treat two
         * identically titled entries with the same page and children as one.
         */
        final OutlineItem item;
        final int depth;

        Row(OutlineItem item, int depth) {
            this.item = item;
            this.depth = depth;
        }
    }

    /**
     * A tree line: depth indent, a chevron for branches, and a title that grows to the
     * panel width. A primary click on the line picks the entry's page (when it has one);
     * the chevron opens or closes the branch.
     */
    private final class OutlineCell extends NfxCell<Row> {
        private final Region indent = new Region();
        private final Button chevron = new Button();
        private final Icon chevronIcon = new Icon("chevron-right");
        private final Label title = new Label();
        private final HBox box = new HBox(2, indent, chevron, title);

        OutlineCell(NfxListView<Row> owner) {
            super(owner);
            getStyleClass().add("jux-pdf-outline-cell");
            chevron.getStyleClass().add("jux-pdf-outline-chevron");
            chevron.setGraphic(chevronIcon);
            chevron.setFocusTraversable(false);
            chevron.setOnAction(e -> {
                Row row = getItem();
                if (row != null) {
                    toggle(row.item);
                }
            });
            chevron.addEventHandler(MouseEvent.MOUSE_CLICKED, Event::consume); // a branch-glyph click must not also pick the row's page
            title.getStyleClass().add("jux-pdf-outline-title");
            title.setMaxWidth(Double.MAX_VALUE); // grow to the panel width
            HBox.setHgrow(title, Priority.ALWAYS);
            box.setAlignment(Pos.CENTER_LEFT);
            setGraphics(box);
            // Entries with a negative page have no destination, so clicking them only selects the
            // row.
            addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                Row row = getItem();
                if (e.getButton() == MouseButton.PRIMARY && row != null && row.item.page() >= 0) {
                    onPick.accept(row.item.page());
                }
            });
        }

        @Override
        public void update(Row row) {
            // Cells are reused across rows, so each update resets the indent, chevron visibility,
            // icon and title for the new row.
            super.update(row);
            if (row == null) {
                title.setText("");
                return;
            }
            // At 14 per level, depth 3 gives a 42-wide indent. Setting the minimum width as well
            // keeps the HBox from shrinking it when the title is long.
            indent.setMinWidth(row.depth * INDENT);
            indent.setPrefWidth(row.depth * INDENT);
            boolean parent = !row.item.children().isEmpty();
            chevron.setVisible(parent);
            // The icon reflects the open set at update time. toggle rebuilds the items, so every
            // visible cell is updated again with the new state.
            chevronIcon.setName(open.contains(row.item) ? "chevron-down" : "chevron-right");
            title.setText(row.item.title());
        }
    }
}
