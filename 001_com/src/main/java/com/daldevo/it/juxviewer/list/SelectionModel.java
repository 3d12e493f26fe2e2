/*
 * Keeps the selected items of one NfxListView in an observable list. select replaces the content
 * in SINGLE mode, clearSelection empties it, and retain drops the items a new item list no longer
 * holds. Every change tells the list, which repaints the selected state of its shown cells.
 */
package com.daldevo.it.juxviewer.list;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The selection of an {@link NfxListView}, by item.
 *
 * @param <T> the item type of the list
 */
public final class SelectionModel<T> {

    /** How many items the user may select at once. */
    public enum Mode {
        /** One item at a time: selecting another replaces it. */
        SINGLE
    }

    private final ObservableList<T> selected = FXCollections.observableArrayList();
    private final ObservableList<T> readOnly = FXCollections.unmodifiableObservableList(selected);

    SelectionModel(Runnable changed) {
        // Any change, from the API or from a click, repaints the shown cells.
        selected.addListener((javafx.beans.InvalidationListener) o -> changed.run());
    }

    /** The selected items, oldest first; a live, read-only view. */
    public List<T> getSelectedItems() {
        return readOnly;
    }

    /** Deselects everything. */
    public void clearSelection() {
        selected.clear();
    }

    /** Selects {@code item} alone; {@code null} clears the selection. */
    public void select(T item) {
        // The list holds one mode, SINGLE, so a new selection always replaces the old one.
        if (item == null) {
            selected.clear();
        } else if (selected.size() != 1 || !selected.getFirst().equals(item)) {
            selected.setAll(List.of(item));
        }
    }

    /** Whether {@code item} is selected. */
    boolean isSelected(T item) {
        return item != null && selected.contains(item);
    }

    /** Drops the selected items that {@code items} no longer holds. */
    void retain(List<T> items) {
        // retainAll reports a change only when it drops an item.
        selected.retainAll(items);
    }
}
