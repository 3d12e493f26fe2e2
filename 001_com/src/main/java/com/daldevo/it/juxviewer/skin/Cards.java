/*
 * Manages a stack of modal cards layered over the viewer, each wrapped in its own scrim that
 * swallows mouse input. The open list mirrors the child order, so its last entry is always the
 * topmost scrim. show appends to both; close removes from both and then runs the card's callback.
 * The layer hides itself whenever the list becomes empty, so it stays out of the way between
 * dialogs.
 */
package com.daldevo.it.juxviewer.skin;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * The modal "card" layer: a single stack of scrim-backed dialogs shown over the
 * viewer ({@code jux-cards}).
 *
 * <p>While a card is open the underlying shell is blocked from pointer input, Esc
 * closes the topmost card, and focus moves into the card so keyboard-only use works.
 */
final class Cards extends StackPane {

    /** Handle returned by {@link #show}; closing it dismisses just that card. */
    interface Handle {
        void close();
    }

    /**
     * Opening order, oldest first; closeTop relies on the last element being the visible top card.
     */
    private final List<Entry> open = new ArrayList<>();

    Cards() {
        getStyleClass().add("jux-cards");
        // Only the scrims take pointer input, not the layer's own bounds.
        setPickOnBounds(false);
        setVisible(false);

        // Esc closes the topmost card.
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // A filter runs before the focused control's own handlers, so Esc pressed inside a
            // card's text field still closes the card and goes no further.
            if (event.getCode() == KeyCode.ESCAPE && !open.isEmpty()) {
                closeTop();
                event.consume();
            }
        });
    }

    /**
     * Shows {@code card} centred over a dimming, input-blocking scrim.
     *
     * @param onClose runs once when the card is closed, whatever closed it
     */
    Handle show(Region card, Runnable onClose) {
        StackPane scrim = new StackPane(card);
        scrim.getStyleClass().add("jux-card-scrim");
        StackPane.setAlignment(card, Pos.CENTER);

        card.getStyleClass().add("jux-card");
        // Cards size to their content: cap them at their preferred size so the
        // stack does not stretch them.
        if (!card.maxWidthProperty().isBound()) {
            // Skipped when bound, because setting a bound property throws.
            card.setMaxWidth(Region.USE_PREF_SIZE);
        }
        if (!card.maxHeightProperty().isBound()) {
            card.setMaxHeight(Region.USE_PREF_SIZE);
        }

        // The click-catcher: eat input so the viewer underneath never reacts.
        scrim.addEventHandler(MouseEvent.ANY, MouseEvent::consume);

        Entry entry = new Entry(scrim, onClose);
        open.add(entry);
        getChildren().add(scrim);
        setVisible(true);

        // Focus goes to the card first, then to a descendant marked jux-autofocus if there is one,
        // so the keyboard lands inside the dialog.
        card.requestFocus();
        Node first = card.lookup(".jux-autofocus");
        if (first != null) {
            first.requestFocus();
        }
        return () -> close(entry);
    }

    /** Whether a card is currently open. */
    boolean showing() {
        return !open.isEmpty();
    }

    /** Dismisses every card. */
    void closeAll() {
        while (!open.isEmpty()) {
            closeTop();
        }
    }

    private void closeTop() {
        close(open.getLast());
    }

    private void close(Entry entry) {
        // Makes closing idempotent: a Handle closed twice, or after closeAll, runs onClose only
        // once.
        if (!open.remove(entry)) {
            return; // already closed (double dismissal)
        }
        getChildren().remove(entry.scrim());
        setVisible(!open.isEmpty());
        // The callback runs after the card is removed, so code in it that calls showing or opens
        // another card sees the updated stack.
        if (entry.onClose() != null) {
            entry.onClose().run();
        }
    }

    private record Entry(StackPane scrim, Runnable onClose) {
    }
}
