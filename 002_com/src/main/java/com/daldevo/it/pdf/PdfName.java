package com.daldevo.it.pdf;

public final class PdfName extends PdfObject {
	private PdfKey bytes;

	public PdfName(PdfKey bytes) {
		this.bytes = bytes;
	}

	@Override
	public int getType() { return 4; }

	@Override
	public PdfObject copy() {
		// The copy shares the same PdfKey.
		return new PdfName(bytes);
	}

	@Override
	public PdfKey getBytes2() { return bytes; }

	@Override
	public ByteString getRange() { return FilterChain.fromSpan(bytes.span()); }

	@Override
	public void setBytes(PdfKey bytes) {
		this.bytes = bytes;
	}

	@Override
	public PdfName asName() { return this; }

	@Override
	public boolean matches(Sized other) {
		// The slash is checked first. When the converted name is empty, only the slash is
		// compared.
		if (!other.matches(ByteStringView.ofAscii("/")))
			return false;
		PdfKey name = ActionUtil.toName(bytes);
		return name.isEmpty() || other.matches(name.view());
	}
}
