package com.daldevo.it.pdf;

/**
 * A transfer function (TR or TR2 of an ExtGState) as three 256-entry tables, one per colour
 * channel.
 */
public final class TransferFunction {

    private final byte[][] tables;

    private TransferFunction(byte[][] tables) {
        this.tables = tables;
    }

    /**
     * One function for all channels, or an array of four (red, green, blue, gray) of which the
     * first three are used. Null when a function cannot be read or evaluated.
     */
    public static TransferFunction create(PdfObject value) {
        PdfObject object = value != null ? value.unwrap() : null;
        PdfArray array = object != null ? object.asArray() : null;
        if (array == null) {
            byte[] table = sample(PdfFunction.create(object));
            return table == null ? null : new TransferFunction(new byte[][] {table, table, table});
        }
        if (array.size() < 4) {
            return null;
        }
        byte[][] tables = new byte[3][];
        for (int channel = 0; channel < 3; channel++) {
            tables[channel] = sample(PdfFunction.create(array.getObject(channel)));
            if (tables[channel] == null) {
                return null;
            }
        }
        return new TransferFunction(tables);
    }

    /** Samples the function at i/255; the output 0..1 is rounded to a byte. */
    private static byte[] sample(PdfFunction function) {
        if (function == null) {
            return null;
        }
        byte[] table = new byte[256];
        float[] output = new float[Math.max(1, function.getOutputCount())];
        for (int i = 0; i < 256; i++) {
            if (function.evaluate(new float[] {i / 255.0f}, output) < 0) {
                return null;
            }
            table[i] = (byte) Math.max(0, Math.min(255, Math.round(output[0] * 255)));
        }
        return table;
    }

    /** Maps the red, green and blue bytes of an ARGB colour; alpha is kept. */
    public int apply(int argb) {
        int red = tables[0][(argb >> 16) & 0xFF] & 0xFF;
        int green = tables[1][(argb >> 8) & 0xFF] & 0xFF;
        int blue = tables[2][argb & 0xFF] & 0xFF;
        return (argb & 0xFF000000) | red << 16 | green << 8 | blue;
    }
}
