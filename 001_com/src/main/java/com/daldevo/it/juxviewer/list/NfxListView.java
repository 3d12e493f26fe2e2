/*
 * A virtualised list that flows its items into a grid of equal cells. Layout works out the column
 * count from the width, the row range the scroll offset shows, and gives each index of that range a
 * cell: the one it already had, a spare one, or a new one from the cell factory. Cells whose index
 * leaves the range are updated with null and taken out of the children, so a cell that is not on
 * screen has no parent. An item change marks every shown cell for a fresh update on the next
 * layout. The vertical offset follows the scroll bar and the mouse wheel.
 */
package com.daldevo.it.juxviewer.list;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

/**
 * A virtualised grid list: rows of fixed-height cells, as many per row as fit at the
 * {@linkplain #setMinCellWidthBreakPoint minimum cell width}, up to
 * {@linkplain #setMaxCellsPerRow a maximum}. Only the cells on screen exist as children; they are
 * recycled as the list scrolls.
 *
 * @param <T> the item type
 */
public class NfxListView<T> extends Region {

    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");

    private final ScrollBar bar = new ScrollBar();
    private final Rectangle clip = new Rectangle();
    private final SelectionModel<T> selection = new SelectionModel<>(this::paintSelection);
    /** Marks the shown cells stale whenever the item list changes. */
    private final InvalidationListener itemsChanged = o -> {
        selection.retain(getItems());
        stale = true;
        requestLayout();
    };

    private ObservableList<T> items = FXCollections.observableArrayList();
    private Function<NfxListView<T>, ? extends NfxCell<T>> cellFactory = NfxCell::new;
    private SelectionModel.Mode selectionMode;
    private double cellHeight = 24;
    private double minCellWidth;
    private int maxCellsPerRow = 1;

    /** The shown cells by item index. */
    private final Map<Integer, NfxCell<T>> shown = new HashMap<>();
    /** Cells off screen, ready for reuse. */
    private final Deque<NfxCell<T>> spare = new ArrayDeque<>();
    /** The scroll position: how far the first row is above the top edge, in pixels. */
    private double offset;
    /** The column count of the last layout. */
    private int columns = 1;
    /** Whether the shown cells must be updated again, after an item change. */
    private boolean stale;

    public NfxListView() {
        getStyleClass().add("nfx-list-view");
        items.addListener(itemsChanged);
        bar.setOrientation(Orientation.VERTICAL);
        bar.setManaged(false);
        bar.valueProperty().addListener(o -> {
            if (bar.getValue() != offset) {
                offset = bar.getValue();
                requestLayout();
            }
        });
        getChildren().add(bar);
        setClip(clip);
        addEventHandler(ScrollEvent.SCROLL, e -> {
            // Only a list taller than its viewport scrolls; the event then goes no further.
            if (bar.isVisible() && e.getDeltaY() != 0) {
                offset -= e.getDeltaY();
                requestLayout();
                e.consume();
            }
        });
    }

    /** The selection, by item. */
    public SelectionModel<T> getSelectionModel() {
        return selection;
    }

    /** Lets a primary click select its cell's item; {@code null} leaves clicks unselecting. */
    public void setSelectionMode(SelectionModel.Mode mode) {
        selectionMode = mode;
    }

    /** Builds the cells; set before the list is shown, since shown cells are replaced. */
    public void setCellFactory(Function<NfxListView<T>, ? extends NfxCell<T>> factory) {
        cellFactory = factory;
        for (NfxCell<T> cell : shown.values()) {
            getChildren().remove(cell);
        }
        shown.clear();
        spare.clear();
        requestLayout();
    }

    /** Replaces the items; a selected item the new list lacks is deselected. */
    public void setItems(ObservableList<T> list) {
        items.removeListener(itemsChanged);
        items = list == null ? FXCollections.observableArrayList() : list;
        items.addListener(itemsChanged);
        itemsChanged.invalidated(items);
    }

    public ObservableList<T> getItems() {
        return items;
    }

    /** The fixed height of every row. */
    public void setCellHeight(double height) {
        cellHeight = Math.max(1, height);
        requestLayout();
    }

    /** The narrowest a cell may be before a row holds one cell fewer. */
    public void setMinCellWidthBreakPoint(double width) {
        minCellWidth = width;
        requestLayout();
    }

    /** The most cells one row holds. */
    public void setMaxCellsPerRow(int count) {
        maxCellsPerRow = Math.max(1, count);
        requestLayout();
    }

    /** Scrolls so the row of {@code index} is on screen, centring it when it is not. */
    public void ensureVisible(int index) {
        if (index < 0 || index >= items.size()) return;
        double top = index / columns * cellHeight;
        double view = viewHeight();
        if (top < offset || top + cellHeight > offset + view) {
            offset = top - (view - cellHeight) / 2;
            requestLayout();
        }
    }

    /** Scrolls so the row of {@code index} is the top row. */
    public void scrollTo(int index) {
        if (index < 0 || index >= items.size()) return;
        offset = index / columns * cellHeight;
        requestLayout();
    }

    /** The index of the first cell in the top row on screen. */
    public int firstVisibleIndex() {
        return (int) Math.floor(offset / cellHeight) * columns;
    }

    /** Called by a cell on a primary click. */
    void clicked(T item) {
        if (selectionMode != null) {
            selection.select(item);
        }
    }

    /** Shows whether the cell's item is selected. */
    void paintSelected(NfxCell<T> cell) {
        cell.pseudoClassStateChanged(SELECTED, selection.isSelected(cell.getItem()));
    }

    private void paintSelection() {
        for (NfxCell<T> cell : shown.values()) {
            paintSelected(cell);
        }
    }

    private double viewHeight() {
        Insets in = getInsets();
        return Math.max(0, getHeight() - in.getTop() - in.getBottom());
    }

    @Override
    protected void layoutChildren() {
        Insets in = getInsets();
        double width = getWidth() - in.getLeft() - in.getRight();
        double height = viewHeight();
        clip.setWidth(getWidth());
        clip.setHeight(getHeight());
        int count = items.size();

        // Columns first over the whole width; if the rows then overflow, the bar takes its share.
        columns = columnsFor(width);
        double total = Math.ceil((double) count / columns) * cellHeight;
        boolean scrolls = total > height;
        if (scrolls) {
            double barWidth = snapSizeX(bar.prefWidth(-1));
            width -= barWidth;
            columns = columnsFor(width);
            total = Math.ceil((double) count / columns) * cellHeight;
            bar.resizeRelocate(in.getLeft() + width, in.getTop(), barWidth, height);
        }
        offset = Math.clamp(offset, 0, Math.max(0, total - height));
        bar.setVisible(scrolls);
        bar.setMax(Math.max(0, total - height));
        bar.setVisibleAmount(total <= 0 ? 0 : height / total * bar.getMax());
        bar.setUnitIncrement(cellHeight / 2);
        bar.setBlockIncrement(height);
        bar.setValue(offset);

        // The indices of the rows that meet the viewport.
        int from = Math.min(count, (int) Math.floor(offset / cellHeight) * columns);
        int to = Math.min(count, (int) Math.ceil((offset + height) / cellHeight) * columns);

        // Cells that left the range, or whose item changed, go back to the spares empty.
        for (Iterator<Map.Entry<Integer, NfxCell<T>>> it = shown.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, NfxCell<T>> entry = it.next();
            if (entry.getKey() < from || entry.getKey() >= to || stale) {
                it.remove();
                NfxCell<T> cell = entry.getValue();
                getChildren().remove(cell);
                cell.update(null);
                spare.push(cell);
            }
        }
        stale = false;

        double cellWidth = columns == 0 ? 0 : width / columns;
        for (int i = from; i < to; i++) {
            NfxCell<T> cell = shown.get(i);
            if (cell == null) {
                cell = spare.isEmpty() ? cellFactory.apply(this) : spare.pop();
                shown.put(i, cell);
                getChildren().add(cell);
                // Styled now, since this layout pass has already run CSS for its children.
                cell.applyCss();
                cell.update(items.get(i));
            }
            int row = i / columns;
            int column = i % columns;
            double x = snapPositionX(in.getLeft() + column * cellWidth);
            double right = snapPositionX(in.getLeft() + (column + 1) * cellWidth);
            cell.resizeRelocate(x, snapPositionY(in.getTop() + row * cellHeight - offset),
                    right - x, cellHeight);
        }
    }

    /** As many columns as fit {@code width} at the minimum cell width, within 1 and the maximum. */
    private int columnsFor(double width) {
        if (minCellWidth <= 0) return maxCellsPerRow;
        return Math.clamp((int) Math.floor(width / minCellWidth), 1, maxCellsPerRow);
    }

    @Override
    protected double computePrefWidth(double height) {
        Insets in = getInsets();
        return in.getLeft() + in.getRight() + Math.max(minCellWidth, 0);
    }

    @Override
    protected double computePrefHeight(double width) {
        Insets in = getInsets();
        return in.getTop() + in.getBottom() + cellHeight * 4;
    }
}
