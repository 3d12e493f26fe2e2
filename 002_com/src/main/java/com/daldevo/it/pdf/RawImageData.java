package com.daldevo.it.pdf;

/** Raw image data with its source, matrix and decoding parameters. */
public record RawImageData(
    FormXObject source, boolean interpolate, Matrix matrix, byte[] data, int bitsPerComponent,
    PdfDictionary decodeDict) {
}
