package com.daldevo.it.juxviewer.view;

/**
 * The words the thumbnail strip shows, gathered in one place so a front end can translate them
 * without reaching into the view.
 */
public record ThumbnailLabels(String size) {

    /** The English words. */
    public static final ThumbnailLabels ENGLISH = new ThumbnailLabels("Thumbnail size");
}
