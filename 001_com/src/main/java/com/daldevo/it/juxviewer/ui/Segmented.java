/*
 * Keeps one ToggleGroup and one value property in step in both directions. A click changes the
 * group's selected toggle, which sets value through a reverse lookup. Setting value selects the
 * mapped button, which in turn fires the group listener, whose value.set is then a no-op. EvenRow
 * lays the buttons out at equal widths.
 */
package com.daldevo.it.juxviewer.ui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

/**
 * An exclusive-selection segmented control: equal-width segments, exactly one stays
 * selected, and picking another is reported through {@link #valueProperty()}.
 * <p>
 * It is a {@link ToggleGroup} of {@link ToggleButton}s styled as one control
 * ({@code .jux-segmented}, {@code .jux-segment}).
 */
public final class Segmented<T> {
    private final EvenRow root = new EvenRow();
    private final ToggleGroup group = new ToggleGroup();
    /**
     * Maps each item to its button in insertion order, which is also the order the buttons sit in
     * the row.
     */
    private final Map<T, ToggleButton> buttons = new LinkedHashMap<>();
    private final ObjectProperty<T> value = new SimpleObjectProperty<>(this, "value");

    public Segmented() {
        root.getStyleClass().add("jux-segmented");
        root.setMaxWidth(Double.MAX_VALUE);
        group.selectedToggleProperty().addListener((obs, old, now) -> {
            // Clicking the already selected button makes the group report null. Reselecting the
            // old toggle undoes that, so the value never becomes null through the UI.
            if (now == null && old != null) {
                old.setSelected(true);  // exactly one segment stays chosen
            } else if (now != null) {
                value.set(valueOf(now));
            }
        });
        value.addListener((obs, a, b) -> {
            // Only a value that has a segment moves the selection. The isSelected check stops the
            // selection change from firing the group listener a second time.
            ToggleButton button = buttons.get(b);
            if (button != null && !button.isSelected()) {
                button.setSelected(true);
            }
        });
    }

    /**
     * Appends one segment for {@code item}, labelled by {@code text}. The first
     * segment added becomes the initial selection.
     */
    public Segmented<T> add(T item, ObservableValue<String> text) {
        ToggleButton button = new ToggleButton();
        button.textProperty().bind(text);
        button.setToggleGroup(group);
        button.getStyleClass().add("jux-segment");
        // Grow to fill the parent.
        button.setMaxWidth(Double.MAX_VALUE);
        buttons.put(item, button);
        root.getChildren().add(button);
        // Only the first add finds value null. Later segments join unselected, unless value was
        // cleared in between.
        if (value.get() == null) {
            value.set(item);
            button.setSelected(true);
        }
        return this;
    }

    /** The selected segment's value. */
    public ObjectProperty<T> valueProperty() {
        return value;
    }

    /**
     * The node to place in a layout. Its width is exact: every segment as wide as the
     * widest label.
     */
    public HBox node() {
        return root;
    }

    private T valueOf(Toggle toggle) {
        // Uses a linear scan by button identity, which is cheap for the handful of segments a
        // segmented control holds.
        for (Map.Entry<T, ToggleButton> entry : buttons.entrySet()) {
            if (entry.getValue() == toggle) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * A row of equal-width segments. It reports an exact width — every segment as wide
     * as the widest label — and splits whatever width it gets evenly among them.
     */
    private static final class EvenRow extends HBox {
        private double widest() {
            double most = 0.0;
            for (Node child : getManagedChildren()) {
                most = Math.max(most, child.prefWidth(-1));
            }
            // Rounds up so that width rounding never makes a label shorter than its preferred
            // width.
            return Math.ceil(most);
        }

        private double evenWidth() {
            int n = getManagedChildren().size();
            Insets in = getInsets();
            // Example: three segments whose widest label is 40.2, spacing 2, and insets of 4 per
            // side give 8 + 3 × 41 + 2 × 2 = 135.
            return in.getLeft() + in.getRight() + n * widest() + Math.max(0, n - 1) * getSpacing();
        }

        @Override
        protected double computeMinWidth(double height) {
            return evenWidth();
        }

        @Override
        protected double computePrefWidth(double height) {
            return evenWidth();
        }

        @Override
        protected void layoutChildren() {
            List<Node> children = getManagedChildren();
            int n = children.size();
            if (n == 0) {
                return;
            }
            Insets in = getInsets();
            double gap = getSpacing();
            // For the 135-wide row above, inner is 135 − 8 − 4 = 123. The segments then span 4–45,
            // 47–88 and 90–131. Each edge is computed from the total rather than by summing
            // widths, so snapping cannot drift across segments.
            double inner = getWidth() - in.getLeft() - in.getRight() - (n - 1) * gap;
            double height = getHeight() - in.getTop() - in.getBottom();
            for (int i = 0; i < n; i++) {
                double from = snapPositionX(in.getLeft() + i * (inner / n + gap));
                double to = snapPositionX(in.getLeft() + i * gap + (i + 1) * inner / n);
                children.get(i).resizeRelocate(from, snapPositionY(in.getTop()), to - from, snapSizeY(height));
            }
        }
    }
}
