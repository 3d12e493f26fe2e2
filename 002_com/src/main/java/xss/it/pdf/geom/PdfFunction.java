package xss.it.pdf.geom;

import java.util.List;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * A PDF function, mapping n input values to m output values.
 *
 * <p>The {@link Exponential} function interpolates two endpoints; {@link Stitching}
 * chains sub-functions across sub-ranges; {@link PostScript} holds a PostScript
 * calculator program.</p>
 */
public sealed interface PdfFunction permits PdfFunction.Exponential, PdfFunction.Stitching,
        PdfFunction.PostScript {

    /**
     * An exponential function mapping a [0,1] domain to the blend between two
     * colour (or value) endpoints: {@code y_j = C0_j + x^N × (C1_j − C0_j)}.
     *
     * @param c0       the values at input 0
     * @param c1       the values at input 1 (same length as c0)
     * @param exponent N, the interpolation exponent (1 = linear)
     */
    public record Exponential(float[] c0, float[] c1, float exponent) implements PdfFunction {
        /**
         * The arrays are cloned on the way in and in the accessors, so neither the caller's array
         * nor a returned one can change this function.
         */
        public Exponential(float[] c0, float[] c1, float exponent) {
            // The length gives the output count m. Element values are not checked for finiteness,
            // only the exponent is.
            if (c0 == null || c1 == null || c0.length == 0
                    || c0.length != c1.length) {
                throw new PdfArgumentException("c0 and c1 must be non-empty and of the same length");
            }
            // Rejects NaN and both infinities. Example: c0 = {0}, c1 = {1}, N = 2 gives 0.5² =
            // 0.25 at x = 0.5.
            if (!Float.isFinite(exponent)) {
                throw new PdfArgumentException("the exponent must be finite: " + exponent);
            }
            // The generated equals and hashCode compare arrays by reference. These private copies
            // mean two separately built functions are never equal.
            c0 = c0.clone();
            c1 = c1.clone();
            this.c0 = c0;
            this.c1 = c1;
            this.exponent = exponent;
        }

        @Override
        public float[] c0() {
            return c0.clone();
        }

        @Override
        public float[] c1() {
            return c1.clone();
        }
    }

    /**
     * A stitching function: partitions its domain into contiguous sub-ranges, each
     * evaluated by a sub-function. {@code bounds} holds the internal partition points;
     * {@code encode} remaps each sub-range into its sub-function's domain.
     *
     * @param domainStart the domain start
     * @param domainEnd   the domain end
     * @param functions   the sub-functions, one per sub-range
     * @param bounds      the {@code functions.size() - 1} partition points inside the domain
     * @param encode      two values (start, end) per sub-function mapping each sub-range
     *                    into that sub-function's own domain
     */
    public record Stitching(float domainStart, float domainEnd, List<PdfFunction> functions,
                             float[] bounds, float[] encode) implements PdfFunction {
        public Stitching(float domainStart, float domainEnd, List<PdfFunction> functions,
                         float[] bounds, float[] encode) {
            // Null elements are rejected before List.copyOf, which would otherwise throw
            // NullPointerException instead of PdfArgumentException.
            if (functions == null || functions.isEmpty()) {
                throw new PdfArgumentException("a stitching function needs at least one function");
            }
            for (var f : functions) {
                if (f == null) {
                    throw new PdfArgumentException("a stitching function's functions must not be null");
                }
            }
            // Three functions need 2 bounds and 6 encode values. The order of the bounds and
            // whether they lie inside the domain are not checked.
            if (bounds == null || bounds.length != functions.size() - 1) {
                throw new PdfArgumentException("bounds must have one entry fewer than functions");
            }
            if (encode == null || encode.length != 2 * functions.size()) {
                throw new PdfArgumentException("encode must have two entries per function");
            }
            // An immutable copy, so later changes to the caller's list do not reach this function.
            functions = List.copyOf(functions);
            bounds = bounds.clone();
            encode = encode.clone();
            this.domainStart = domainStart;
            this.domainEnd = domainEnd;
            this.functions = functions;
            this.bounds = bounds;
            this.encode = encode;
        }

        @Override
        public float[] bounds() {
            return bounds.clone();
        }

        @Override
        public float[] encode() {
            return encode.clone();
        }
    }

    /**
     * A PostScript calculator function (Type 4): the raw program body in PDF's PostScript
     * subset, evaluated by the reader. {@code code} must be a {@code { ... }} block.
     *
     * @param domain the input domain (two values per input)
     * @param range  the output range (two values per output)
     * @param code   the {@code { ... }} PostScript calculator program
     */
    public record PostScript(float[] domain, float[] range, String code) implements PdfFunction {
        public PostScript(float[] domain, float[] range, String code) {
            // One input gives two domain values and three outputs give six range values. Odd or
            // empty arrays are rejected.
            if (domain == null || domain.length == 0 || domain.length % 2 != 0) {
                throw new PdfArgumentException("the domain must have two values per input");
            }
            if (range == null || range.length == 0 || range.length % 2 != 0) {
                throw new PdfArgumentException("the range must have two values per output");
            }
            // A null program becomes "", which fails the brace check, so null also gets
            // PdfArgumentException. The untrimmed original is what gets stored.
            String trimmed = code == null ? "" : code.trim();
            if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
                throw new PdfArgumentException("the code must be a brace-delimited program");
            }
            domain = domain.clone();
            range = range.clone();
            this.domain = domain;
            this.range = range;
            this.code = code;
        }

        @Override
        public float[] domain() {
            return domain.clone();
        }

        @Override
        public float[] range() {
            return range.clone();
        }
    }

    /**
     * Creates a linear {@link Exponential} function from {@code c0} to {@code c1}.
     *
     * @param c0 the values at input 0
     * @param c1 the values at input 1
     * @return the exponential function
     */
    static PdfFunction exponential(float[] c0, float[] c1) {
        // Exponent 1 makes the interpolation linear. The method is package-private.
        return new Exponential(c0, c1, 1f);
    }
}
