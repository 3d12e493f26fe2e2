/*
 * Represents the PDF null object, written as the keyword null after a separating space.
 */
package com.daldevo.it.pdf;

public final class PdfNull extends PdfObject {
	@Override
	public int getType() {
		return 8;
	}

	@Override
	public PdfObject copy() {
		return new PdfNull();
	}

	@Override
	public boolean writeTo(Sized out) {
        return out.write(PdfName.ofAscii(" null"));
    }
}
