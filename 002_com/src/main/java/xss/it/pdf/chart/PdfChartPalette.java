package xss.it.pdf.chart;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.geom.PdfColor;

/**
 * A series colour palette, usable as a chart's default via
 * {@link PdfChart#palette(PdfChartPalette)}.
 *
 * <p>Predefined sets ({@link #VIVID}, {@link #PASTEL}, {@link #EARTH},
 * {@link #COOL}, {@link #WARM}, {@link #MONO}) and ramps
 * ({@link #sequential}, {@link #shadesOf}); {@link #of} wraps colours from any
 * source.
 */
public final class PdfChartPalette {
    /**
     * Saturated primaries.
     */
    public static final PdfChartPalette VIVID = fromHexes(
            "#3366CC", "#DC3912", "#FF9900", "#109618", "#990099", "#0099C6",
            "#DD4477", "#66AA00", "#B82E2E", "#316395");
    /**
     * Soft pastels.
     */
    public static final PdfChartPalette PASTEL = fromHexes(
            "#7EA6E0", "#F08E7A", "#F5C77E", "#84C99B", "#C79BD1", "#7FC7DB",
            "#EE9BB4", "#B3CE7E", "#D89A9A", "#8FA8C8");
    /**
     * Muted natural tones.
     */
    public static final PdfChartPalette EARTH = fromHexes(
            "#8C6D3F", "#4E6E58", "#A8763E", "#6B8E9E", "#B5651D", "#5C7457",
            "#9C6B4F", "#7D8471", "#C08552", "#4A5D5E");
    /**
     * Blue–green–violet.
     */
    public static final PdfChartPalette COOL = fromHexes(
            "#1F6FB4", "#00838F", "#5E35B1", "#0097A7", "#3949AB", "#00695C",
            "#7B1FA2", "#0277BD", "#26A69A", "#512DA8");
    /**
     * Red–orange–gold.
     */
    public static final PdfChartPalette WARM = fromHexes(
            "#C62828", "#EF6C00", "#F9A825", "#D84315", "#AD1457", "#E65100",
            "#F57F17", "#BF360C", "#880E4F", "#FF8F00");
    /**
     * Neutral greys.
     */
    public static final PdfChartPalette MONO = shadesOf(PdfColor.of(45, 45, 45), 8);

    private final List<PdfColor> colorList;

    private PdfChartPalette(List<PdfColor> colors) {
        // List.copyOf takes an unmodifiable copy and rejects null elements. This is why colors()
        // can return the field without copying.
        colorList = List.copyOf(colors);
    }

    /**
     * Each preset's colour order comes from its argument order, and colorAt cycles in that order.
     */
    private static PdfChartPalette fromHexes(String... hexes) {
        List<PdfColor> list = new ArrayList<>(hexes.length);
        for (String hex : hexes) {
            list.add(PdfColor.ofHex(hex));
        }
        return new PdfChartPalette(list);
    }

    /**
     * Wraps existing colours as a palette.
     *
     * @throws PdfArgumentException if null, empty or holding a null colour
     */
    public static PdfChartPalette of(List<PdfColor> colors) {
        if (colors == null || colors.isEmpty()) {
            throw new PdfArgumentException("a palette needs at least one colour");
        }
        // checked per element: immutable lists reject contains(null)
        for (PdfColor color : colors) {
            if (color == null) {
                throw new PdfArgumentException("a palette cannot hold a null colour");
            }
        }
        // The list can be any List: the loop above already ruled out nulls.
        return new PdfChartPalette(colors);
    }

    /**
     * An even ramp between two colours — for intensity / heat values.
     *
     * @param from  the low end
     * @param to    the high end
     * @param steps the number of ramp steps (at least 2)
     */
    public static PdfChartPalette sequential(PdfColor from, PdfColor to, int steps) {
        if (from == null || to == null) {
            throw new PdfArgumentException("both ends of a ramp must be given");
        }
        // Fewer than 2 steps becomes 2, so the n - 1 below is never 0.
        int n = Math.max(2, steps);
        List<PdfColor> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The fraction runs from 0 to 1 inclusive. For n = 3 it is 0, 0.5 and 1, so the first
            // and last entries are mixes at the exact ends.
            list.add(from.mix(to, i / (float) (n - 1)));
        }
        return new PdfChartPalette(list);
    }

    /**
     * Lighter and darker shades of one base colour — for monochrome series sets.
     *
     * @param base  the middle colour
     * @param steps the number of shades (at least 2)
     */
    public static PdfChartPalette shadesOf(PdfColor base, int steps) {
        if (base == null) {
            throw new PdfArgumentException("base must not be null");
        }
        int n = Math.max(2, steps);
        List<PdfColor> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1);          // 0 = lightest … 1 = darkest
            // Lighten amounts fall from 0.55 at t = 0. Darken amounts rise to 0.45 at t = 1. With
            // n = 8, t = 3/7 lightens by about 0.079 and t = 4/7 darkens by about 0.064. t = 0.5
            // takes the darken branch with amount 0.
            list.add(t < 0.5f ? base.lighten((0.5f - t) * 1.1f) : base.darken((t - 0.5f) * 0.9f));
        }
        return new PdfChartPalette(list);
    }

    /**
     * A copy of this palette with every colour at the given opacity.
     */
    public PdfChartPalette withOpacity(float alpha) {
        // alpha is passed to PdfColor.withOpacity without a range check here.
        List<PdfColor> list = new ArrayList<>(colorList.size());
        for (PdfColor c : colorList) {
            list.add(c.withOpacity(alpha));
        }
        return new PdfChartPalette(list);
    }

    /**
     * A copy of this palette converted to greyscale.
     */
    public PdfChartPalette grayscale() {
        List<PdfColor> list = new ArrayList<>(colorList.size());
        for (PdfColor c : colorList) {
            list.add(c.grayscale());
        }
        return new PdfChartPalette(list);
    }

    /**
     * The palette colours, in order.
     */
    public List<PdfColor> colors() {
        // Returns the unmodifiable list itself, so callers cannot change the palette through it.
        return colorList;
    }

    /**
     * The colour at {@code index}, cycling past the end.
     */
    public PdfColor colorAt(int index) {
        // floorMod keeps negative indexes in range: with 10 colours, -1 maps to 9 and 10 maps to
        // 0. The size is never 0, since every factory makes at least one colour.
        return colorList.get(Math.floorMod(index, colorList.size()));
    }

    /**
     * The number of colours before the palette cycles.
     */
    public int size() {
        return colorList.size();
    }
}
