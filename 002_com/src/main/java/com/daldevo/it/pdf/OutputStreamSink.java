package com.daldevo.it.pdf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link Matchable} that writes every byte span it is given to an output
 * stream. The first write failure is kept and rejects all later spans.
 */
public final class OutputStreamSink implements Matchable {
	private final OutputStream out;
	private IOException failure;

	/** Buffer reused from write to write. */
	private byte[] buffer = new byte[0];

	/**
	 * Constructor
	 *
	 * @param out the target output stream
	 */
	public OutputStreamSink(OutputStream out) {
		this.out = out;
	}

	@Override
	public boolean write(ByteSpan buf) {
		// Empty or null spans count as written even after a failure, since they write nothing.
		if (buf == null || buf.length() == 0) {
			return true;
		} else if (failure != null) {
			return false;
		} else {
			try {
				// The buffer only grows, so repeated spans of at most the largest length seen
				// allocate nothing.
				if (buffer.length < buf.length()) {
					buffer = new byte[buf.length()];
				}
				buf.copyTo(buffer, 0);
				out.write(buffer, 0, buf.length());
				return true;
			} catch (IOException e) {
				// The first IOException is kept, so every later non-empty span is rejected without
				// touching the stream.
				failure = e;
				return false;
			}
		}
	}

	public IOException getFailure(){
		return failure;
	}
}
