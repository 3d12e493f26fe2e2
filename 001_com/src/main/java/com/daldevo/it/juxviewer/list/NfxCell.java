/*
 * One reusable tile of an NfxListView. The list creates cells through its cell factory, hands each
 * one an item with update, and takes it off the screen, updated with null, when its slot scrolls
 * away. The graphics node fills the cell, and a primary click on a cell asks the owner to select
 * its item.
 */
package com.daldevo.it.juxviewer.list;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

/**
 * A cell of an {@link NfxListView}: shows one item through a graphics node that subclasses
 * fill in {@link #update(Object)}. Selected cells carry the {@code :selected} pseudo-class.
 *
 * @param <T> the item type of the list
 */
public class NfxCell<T> extends Region {

    private final NfxListView<T> owner;
    private Node graphics;
    private T item;

    /**
     * @param owner the list this cell belongs to
     */
    public NfxCell(NfxListView<T> owner) {
        this.owner = owner;
        getStyleClass().add("nfx-cell");
        // A still primary click selects the item; a drag that ends on the cell does not.
        addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.isStillSincePress() && item != null) {
                owner.clicked(item);
            }
        });
    }

    /** Sets the node that draws this cell; it is sized to the whole cell. */
    public void setGraphics(Node node) {
        if (graphics != null) {
            getChildren().remove(graphics);
        }
        graphics = node;
        if (node != null) {
            getChildren().add(node);
        }
    }

    /** The item shown, or {@code null} while the cell is empty. */
    public T getItem() {
        return item;
    }

    /**
     * Shows {@code item}, or nothing for {@code null}. Subclasses call this first and then
     * fill their graphics.
     */
    public void update(T item) {
        this.item = item;
        owner.paintSelected(this);
    }

    @Override
    protected void layoutChildren() {
        if (graphics != null) {
            Insets in = getInsets();
            layoutInArea(graphics, in.getLeft(), in.getTop(),
                    getWidth() - in.getLeft() - in.getRight(),
                    getHeight() - in.getTop() - in.getBottom(),
                    0, HPos.CENTER, VPos.CENTER);
        }
    }
}
