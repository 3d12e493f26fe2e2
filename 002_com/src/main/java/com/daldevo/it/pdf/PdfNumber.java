/*
 * Wraps an integer or float Number as a PDF numeric object, copying and writing it in whichever
 * form it holds.
 */
package com.daldevo.it.pdf;

public final class PdfNumber extends PdfObject {
	private Number value;
	public PdfNumber() { value = new Number(); }
	public PdfNumber(int i) { value = new Number(i); }
	public PdfNumber(float f) { value = new Number(f); }

	public PdfNumber(PdfName view) {
		value = new Number(view);
	}

	public boolean isInteger() { return value.isInteger(); }

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public PdfObject copy() {
		// The copy keeps the integer/float distinction, so a copied integer still reports
		// isInteger.
		return value.isInteger() ? new PdfNumber(value.getIntValue()) : new PdfNumber(value.getFloatValue());
	}

	@Override
	public float getFloat() { return value.getFloatValue(); }

	@Override
	public int getInt() { return value.getIntValue(); }

	@Override
	public void setBytes(PdfKey bytes) { value = new Number(bytes.view()); }

	/**
	 * Integers are written as plain digits; floats go through the compact float formatter.
	 */
	@Override
	public PdfKey getBytes() { return value.isInteger() ? PdfKey.of(value.getIntValue()) : formatFloat(getFloat()); }

	@Override
	public PdfNumber asNumber() { return this; }

	@Override
	public boolean writeTo(Sized out) {
		// The leading space separates the number from the previous token.
		return out.write(PdfName.ofAscii(" ")) && out.write(getBytes().view());
	}

	private static PdfKey formatFloat(float f) {
		PdfStringBuilder sb = new PdfStringBuilder();
		return FloatFormatter.writeCompactFloat(sb, f).toByteString();
	}
}
