package com.daldevo.it.pdf;

/** A soft mask (SMask) of the graphics state: its group form, matrix, transfer map and backdrop. */
public record SoftMask(
    FormXObject source, boolean luminosity, Matrix matrix, byte[] transferMap, int backdrop,
    PdfDictionary dict) {
}
