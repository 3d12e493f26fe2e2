/*
 * Stores one table-of-contents node. The compact constructor normalises null inputs so readers
 * never need to null-check the title or the children.
 */
package com.daldevo.it.juxviewer.view;

import java.util.List;

/**
 * One entry of a document's table of contents: a title, the 0-based {@code page} it jumps
 * to (or a negative number when it has no internal destination), and {@code children}
 * nesting sub-entries.
 *
 * @param title    the entry's title
 * @param page     0-based target page, or a negative number for a destination-less entry
 * @param children the nested entries
 */
public record OutlineItem(String title, int page, List<OutlineItem> children) {
    /**
     * Canonical constructor: a {@code null} children becomes empty, otherwise it is
     * copied defensively; a {@code null} title becomes {@code ""}.
     */
    public OutlineItem {
        // List.copyOf throws NullPointerException on a null element, so every children list holds
        // only non-null entries and cannot be modified.
        children = children == null ? List.of() : List.copyOf(children);
        title = title == null ? "" : title;
    }
}
