/*
 * Reads per-font glyph widths, ascent and descent from the bundled base14metrics.txt resource
 * once, when the class initializes, into two static maps keyed by font name. A header line
 * starting with '=' lists one or more font names that all share one width map and one bounds
 * array, so aliases see the same data. Lookups for an absent font give -1 for widths and 0 for
 * bounds.
 */
package com.daldevo.it.pdf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Base14Metrics {
    private Base14Metrics() {}

    private static final Map<String, Map<String, Integer>> widthsByFont = new HashMap<>();
    private static final Map<String, int[]> boundsByFont = new HashMap<>();

    static { loadMetrics(); }

    public static int getWidth(String font, String glyph) {
        Map<String, Integer> map = widthsByFont.get(font);
        // A null glyph and an unknown font both give -1, the same as a glyph missing from a known
        // font.
        if (map == null || glyph == null) return -1;
        Integer w = map.get(glyph);
        return w != null ? w : -1;
    }

    public static boolean hasFont(String font) {
        return widthsByFont.containsKey(font);
    }

    public static int getAscent(String font) {
        int[] bounds = boundsByFont.get(font);
        return bounds == null ? 0 : bounds[0];
    }

    public static int getDescent(String font) {
        int[] bounds = boundsByFont.get(font);
        return bounds == null ? 0 : bounds[1];
    }

    private static void loadMetrics() {
        try (InputStream in = Base14Metrics.class.getResourceAsStream("base14metrics.txt")) {
            if (in == null) return;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
            String line;
            Map<String, Integer> current = null;
            int[] currentBounds = null;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                if (line.charAt(0) == '=') {
                    current = new HashMap<>(512);
                    currentBounds = new int[2]; // [ascent, descent]
                    for (String name : line.substring(1).split(" ")) {
                        if (!name.isEmpty()) {
                            widthsByFont.put(name, current);
                            boundsByFont.put(name, currentBounds);
                        }
                    }
                    continue;
                }
                // Splitting at the last space keeps any spaces inside the key, e.g. "a b 500"
                // gives key "a b" and width 500; a line with no space, or whose only space is
                // first, is skipped.
                int sp = line.lastIndexOf(' ');
                if (sp <= 0) continue;
                String key = line.substring(0, sp);
                // A non-numeric value throws here, and the catch below then empties both maps, so
                // no font is reported at all.
                int value = Integer.parseInt(line.substring(sp + 1));
                if (currentBounds != null && "@ascent".equals(key)) { currentBounds[0] = value; continue; }
                if (currentBounds != null && "@descent".equals(key)) { currentBounds[1] = value; continue; }
                if (current != null) current.put(key, value);
            }
        } catch (IOException | RuntimeException e) {
            widthsByFont.clear();
            boundsByFont.clear();
        }
    }
}
