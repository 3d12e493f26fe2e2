/*
 * Reports whether the SVG document class can be loaded and its module read from this class's
 * module, checking once and then returning the cached answer.
 */
package com.daldevo.it.pdf;

public final class SvgSupport {

    private static volatile Boolean svgAvailable;

    private SvgSupport() {
    }

    public static boolean isSvgAvailable() {
        Boolean available = svgAvailable;
        if (available == null) {
            available = canReadSvgModule();
            svgAvailable = available;
        }
        return available;
    }

    private static boolean canReadSvgModule() {
        try {
            // Loads without initializing the class.
            Class<?> svgDocument = Class.forName("xss.it.svg.SvgDocument",
                    false, SvgSupport.class.getClassLoader());
            return SvgSupport.class.getModule().canRead(svgDocument.getModule());
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
