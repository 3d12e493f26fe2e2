package com.daldevo.it.pdf;

import java.io.IOException;
import java.nio.file.Path;

import xss.it.pdf.document.PdfDataSource;

/**
 * A {@link TempFileHandle} that reads its bytes from a caller-supplied
 * {@link PdfDataSource}; it has no file path.
 */
public final class DataSourceBytes implements TempFileHandle {

	private final PdfDataSource source;
	private final long length;

	private DataSourceBytes(PdfDataSource source, long length) {
		this.source = source;
		this.length = length;
	}

	/**
	 * Wraps the source; the length is read once.
	 *
	 * @throws IOException when the source reports a negative
	 *                     {@linkplain PdfDataSource#size() size}
	 */
	public static DataSourceBytes open(PdfDataSource source) throws IOException {
		// The size is read once here, so later growth or shrinking of the source is not seen by
		// accepts.
		long length = source.size();
		if (length < 0) {
			throw new IOException("the data source reported a negative size: " + length);
		}
		return new DataSourceBytes(source, length);
	}

	@Override
	public long position() {
		return length;
	}

	@Override
	public boolean isExhausted() {
		return false;
	}

	@Override
	public boolean accepts(MutableByteSpan span, long position) {
		int length = span.length();
		if (length == 0) {
			return true;
		}
		// Written as a subtraction so position + length cannot overflow: with size 100 and a span
		// of 10, positions 0 to 90 pass.
		if (position < 0 || position > this.length - length) {
			return false;
		}
		var chunk = new byte[length];
		int read = 0;
		try {
			while (read < length) {
				int count = source.read(position + read, chunk, read, length - read);
				// A zero count is treated as failure so a source that stops making progress cannot
				// spin this loop.
				if (count <= 0) {
					return false;
				}
				read += count;
			}
		} catch (IOException e) {
			return false;
		}
		// The span is filled only after every byte was read, so a failed read leaves it untouched.
		for (int index = 0; index < length; index++) {
			span.setByte(index, chunk[index]);
		}
		return true;
	}

	@Override
	public Path getPath() {
		return null;
	}

	@Override
	public void close() {
		// Close failures are swallowed, so close never throws.
		try {
			source.close();
		} catch (IOException ignored) {
		}
	}
}
