/*
 * Draws a named glyph as an unmanaged SVGPath child whose content comes from Icons.path for the
 * current name. A listener on the name property swaps the path whenever the name changes, and
 * layout rescales the path so the 24-unit grid fills the smaller side of the region.
 */
package com.daldevo.it.juxviewer.ui;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Region;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;

/**
 * A vector icon from the {@link Icons} registry. Icons live on a 24x24 grid and scale
 * to fill the node, so the glyph grows with the component.
 */
public class Icon extends Region {
    private static final double GRID = 24.0;

    private final StringProperty name = new SimpleStringProperty(this, "name");
    private final SVGPath path = new SVGPath();
    private final Scale scale = new Scale(1, 1, 0, 0);

    /**
     * @param iconName a registered {@link Icons} name
     */
    public Icon(String iconName) {
        getStyleClass().add("jux-icon");
        path.getStyleClass().add("jux-icon-path");
        path.setManaged(false);
        path.getTransforms().add(scale);
        getChildren().add(path);
        name.addListener((obs, old, now) -> path.setContent(Icons.path(now)));
        name.set(iconName);
        // The content is also set directly, because the listener fires only when the name differs
        // from its initial null.
        path.setContent(Icons.path(iconName));
        setMouseTransparent(true);
    }

    /** The icon name; setting a registered name swaps the glyph. */
    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String iconName) {
        name.set(iconName);
    }

    @Override
    protected void layoutChildren() {
        // Uses the smaller side so the square grid fits. A 48x36 region gives k = 36 / 24 = 1.5,
        // and the glyph is drawn at 36x36 from the top-left corner, since the scale pivots at 0,0.
        double k = Math.min(getWidth(), getHeight()) / GRID;
        scale.setX(k);
        scale.setY(k);
    }
}
