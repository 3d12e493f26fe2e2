/*
 * Displays one page as an image plus overlays inside a region the caller sizes. show places a
 * rendered image, either the whole page or a tile, as fractions of the frame. layoutChildren
 * converts those fractions into pixels on every layout, so the image follows frame resizes without
 * re-rendering. setScale rescales the overlay group and requests layout. The generation fields
 * record which render is on screen.
 */
package com.daldevo.it.juxviewer.view;

import javafx.scene.Group;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.transform.Scale;

/**
 * One page's display: an unmanaged {@link ImageView} (so the frame decides where the image
 * or tile sits) under an unmanaged, scaled overlay group holding the search highlights and
 * the selection.
 */
final class PageFrame extends Region {
    final int page;
    // The page size.
    final double pageW;
    final double pageH;
    final ImageView view = new ImageView();
    // Overlays, scaled by overlayScale: one for search hits, one for the selection.
    final Group searchLayer = new Group();
    final Group selectionLayer = new Group();
    private final Scale overlayScale = new Scale(1, 1, 0, 0);
    // Render bookkeeping.
    boolean busy;
    int shownGeneration = -1;
    int failedGeneration = -1;
    boolean whole;
    // The drawn image rect as fractions of the frame size: the whole frame, or a tile of it.
    double fx;
    double fy;
    /**
     * The defaults, with fx and fy at 0 and fw and fh at 1, make the image fill the whole frame.
     */
    double fw = 1;
    double fh = 1;
    // Overlay rebuild state.
    boolean overlayDirty = true;
    int version;

    PageFrame(int page, double pageW, double pageH) {
        this.page = page;
        this.pageW = pageW;
        this.pageH = pageH;
        getStyleClass().add("jux-pdf-page");
        view.setManaged(false);
        view.setMouseTransparent(true);
        Group overlay = new Group(searchLayer, selectionLayer);
        overlay.setManaged(false);
        overlay.setMouseTransparent(true);
        overlay.getTransforms().add(overlayScale);
        getChildren().addAll(view, overlay);
    }

    /**
     * Sets the overlay scale; the shown image is smoothed until a new one arrives.
     */
    void setScale(double scale) {
        overlayScale.setX(scale);
        overlayScale.setY(scale);
        // Smoothing is turned on while the current image is stretched to a new scale, and show
        // turns it off again once a render sized for the new scale arrives.
        view.setSmooth(true);
        requestLayout();
    }

    /**
     * Swaps in a rendered image tagged for {@code generation}, drawn at {@code (x,y,w,h)}
     * as fractions of the frame size.
     */
    void show(Image image, int generation, boolean wholePage, double x, double y, double w, double h) {
        view.setImage(image);
        view.setSmooth(false);
        shownGeneration = generation;
        whole = wholePage;
        fx = x;
        fy = y;
        fw = w;
        fh = h;
        requestLayout();
    }

    /**
     * Drops the shown image.
     */
    void clearImage() {
        view.setImage(null);
        // The value -1 marks that no generation is on screen.
        shownGeneration = -1;
        whole = false;
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth();
        double h = getHeight();
        // Example: a 600x800 frame showing a tile with fx = 0.5, fy = 0.25, fw = 0.5 and fh = 0.25
        // places the image at (300, 200) at a size of 300x200. The overlay is not positioned here;
        // it stays at the origin and is scaled only by its transform.
        view.relocate(fx * w, fy * h);
        view.setFitWidth(fw * w);
        view.setFitHeight(fh * h);
    }
}
