/*
 * The icon registry: SVG path data by name, drawn as strokes on a 24x24 grid. The stylesheet gives
 * .jux-icon-path its stroke and no fill, so every path here is an outline. An unknown name yields
 * the empty path, which draws nothing.
 */
package com.daldevo.it.juxviewer.ui;

import java.util.Map;

/**
 * The named glyphs {@link Icon} draws. Each is SVG path data on a 24x24 grid, meant to be
 * stroked.
 */
public final class Icons {

    /** A circle of radius 6.5 around (11, 11), the lens of the search glyphs. */
    private static final String LENS = "M17.5 11A6.5 6.5 0 1 1 4.5 11A6.5 6.5 0 1 1 17.5 11Z M16 16L20.5 20.5";
    /** A circle of radius 9 around the centre, the ring of the info and help glyphs. */
    private static final String RING = "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12Z";

    private static final Map<String, String> PATHS = Map.ofEntries(
            Map.entry("alert-triangle", "M12 3.5L21.5 20H2.5Z M12 9.5V14 M12 17V17.2"),
            Map.entry("actual-size", "M3 5H21V19H3Z M7 10L8.5 8.5V15.5 M15 10L16.5 8.5V15.5 M12 10.5V10.7 M12 13.5V13.7"),
            Map.entry("bookmark", "M6 3H18V21L12 16L6 21Z"),
            Map.entry("chevron-down", "M6 9L12 15L18 9"),
            Map.entry("chevron-left", "M15 6L9 12L15 18"),
            Map.entry("chevron-right", "M9 6L15 12L9 18"),
            Map.entry("chevron-up", "M6 15L12 9L18 15"),
            Map.entry("chevrons-left", "M11 7L6 12L11 17 M18 7L13 12L18 17"),
            Map.entry("chevrons-right", "M6 7L11 12L6 17 M13 7L18 12L13 17"),
            Map.entry("circle-help", RING + " M9.5 9.5A2.5 2.5 0 1 1 12 12V13.5 M12 16.8V17"),
            Map.entry("columns", "M3 4V20 M21 4V20 M7 12H17 M10 9L7 12L10 15 M14 9L17 12L14 15"),
            Map.entry("copy", "M9 9H20V20H9Z M5 15H4V4H15V5"),
            Map.entry("download", "M12 4V15 M7 10L12 15L17 10 M5 20H19"),
            Map.entry("external-link", "M14 4H20V10 M20 4L11 13 M18 14V20H4V6H10"),
            Map.entry("file-text", "M14 3H6V21H18V7Z M14 3V7H18 M9 13H15 M9 17H15"),
            Map.entry("folder-open", "M3 19V5H9L11 7H18V10 M3 19L6 11H22L19 19Z"),
            Map.entry("hand", "M8 13V6A1.5 1.5 0 0 1 11 6V11 M11 10V4A1.5 1.5 0 0 1 14 4V11"
                    + " M14 10V6A1.5 1.5 0 0 1 17 6V12 M17 9.5A1.5 1.5 0 0 1 20 9.5V14A7 7 0 0 1 13 21"
                    + "H12.5A6 6 0 0 1 7.4 18.2L4.3 13.5A1.6 1.6 0 0 1 6.8 11.6L8 13"),
            Map.entry("images", "M7 3H21V15H7Z M3 7V21H17 M7 13L11 9L14 12L17 9L21 13"),
            Map.entry("info", RING + " M12 11V16.5 M12 7.8V8"),
            Map.entry("layers", "M12 3L21 8L12 13L3 8Z M3 12L12 17L21 12 M3 16L12 21L21 16"),
            Map.entry("lock", "M5 11H19V21H5Z M8 11V7.5A4 4 0 0 1 16 7.5V11"),
            Map.entry("maximize", "M4 9V4H9 M15 4H20V9 M20 15V20H15 M9 20H4V15"),
            Map.entry("minus", "M5 12H19"),
            Map.entry("more-vertical", "M13 5A1 1 0 1 1 11 5A1 1 0 1 1 13 5Z"
                    + " M13 12A1 1 0 1 1 11 12A1 1 0 1 1 13 12Z M13 19A1 1 0 1 1 11 19A1 1 0 1 1 13 19Z"),
            Map.entry("page-continuous", "M7 2H17V11H7Z M7 13H17V22H7Z"),
            Map.entry("page-cover", "M13 3H20V11H13Z M4 13H11V21H4Z M13 13H20V21H13Z"),
            Map.entry("page-double", "M3 5H11V19H3Z M13 5H21V19H13Z"),
            Map.entry("page-one", "M7 4H17V20H7Z"),
            Map.entry("page-single", "M6 3H18V21H6Z M9 8H15 M9 12H15 M9 16H13"),
            Map.entry("panel-left", "M3 4H21V20H3Z M9 4V20"),
            Map.entry("paperclip", "M19 11.5L11.5 19A4.6 4.6 0 0 1 5 12.5L12.5 5A3 3 0 0 1 17 9.5"
                    + "L9.8 16.7A1.4 1.4 0 0 1 7.8 14.7L14.5 8"),
            Map.entry("plus", "M12 5V19 M5 12H19"),
            Map.entry("printer", "M7 9V3H17V9 M7 17H4V9H20V17H17 M7 13H17V21H7Z"),
            Map.entry("rotate-ccw", "M4.5 9A8 8 0 1 1 4 13 M4 4V9H9"),
            Map.entry("rotate-cw", "M19.5 9A8 8 0 1 0 20 13 M20 4V9H15"),
            Map.entry("search", LENS),
            Map.entry("settings", "M19 12A7 7 0 1 1 5 12A7 7 0 1 1 19 12Z M15 12A3 3 0 1 1 9 12A3 3 0 1 1 15 12Z"
                    + " M12 2.5V5 M12 19V21.5 M2.5 12H5 M19 12H21.5 M5.3 5.3L7 7 M17 17L18.7 18.7"
                    + " M5.3 18.7L7 17 M17 7L18.7 5.3"),
            Map.entry("text-cursor", "M8 4H10A2 2 0 0 1 12 6V18A2 2 0 0 1 10 20H8 M16 4H14A2 2 0 0 0 12 6"
                    + " M12 18A2 2 0 0 0 14 20H16 M9 12H15"),
            Map.entry("text-select", "M3 7V4H6 M18 4H21V7 M21 17V20H18 M6 20H3V17 M8 9H16 M8 12H16 M8 15H13"),
            Map.entry("x", "M6 6L18 18 M18 6L6 18"),
            Map.entry("zoom-in", LENS + " M8 11H14 M11 8V14"),
            Map.entry("zoom-out", LENS + " M8 11H14"));

    private Icons() {
    }

    /** The path data of the icon {@code name}, or the empty string when there is none. */
    public static String path(String name) {
        return name == null ? "" : PATHS.getOrDefault(name, "");
    }
}
