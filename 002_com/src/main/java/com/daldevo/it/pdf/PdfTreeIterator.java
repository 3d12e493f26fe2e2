/*
 * Walks a PDF object graph depth-first, returning each node before its children. Each container
 * pushed on the stack gets a frame whose index records the next child to return. Streams yield
 * their dictionary, dictionaries their values in the order keys() lists them, and arrays their
 * elements, with null children skipped. next returns a pending node if there is one; otherwise it
 * advances the top frame, pops exhausted frames, and returns null once the stack is empty.
 */
package com.daldevo.it.pdf;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Depth-first pre-order iterator over a PDF object tree.
 * Maintains an explicit stack instead of call-stack recursion.
 */
public final class PdfTreeIterator {

	static final class Frame {
		final PdfObject node;
		final List<PdfKey> keys;
		/**
		 * The next child position; for a stream it records whether the dictionary has already been
		 * handed out.
		 */
		int index;
		boolean visited;

		Frame(PdfObject node, List<PdfKey> keys) {
			this.node = node;
			this.keys = keys;
		}
	}

	private final Deque<Frame> stack = new ArrayDeque<>();
	private PdfObject current;
	private PdfObject parent;
	private PdfKey currentKey = PdfKey.EMPTY;
	private int depth;

	public PdfTreeIterator(PdfObject current) {
		this.current = current;
	}

	public PdfObject next() {
		while (!stack.isEmpty() || current != null) {
			if (current != null) {
				var frame = newFrame(current);
				if (frame != null)
					stack.push(frame);
				var result = current;
				current = null;
				return result;
			}
			var top = stack.peek();
			var child = nextChild(top);
			if (child == null) {
				stack.pop();
				continue;
			}
			current = child;
			parent = top.node;
			// The index was already advanced past this child, hence index - 1.
			currentKey = top.keys != null ? top.keys.get(top.index - 1) : PdfKey.EMPTY;
			depth = stack.size();
		}
		currentKey = PdfKey.EMPTY;
		depth = 0;
		return null;
	}

	private static Frame newFrame(PdfObject node) {
		if (node instanceof PdfStream)
			return new Frame(node, null);
		if (node instanceof PdfDictionary dict)
			return new Frame(node, dict.keys());
		if (node instanceof PdfArray)
			return new Frame(node, null);
		return null;
	}

	private static PdfObject nextChild(Frame frame) {
		frame.visited = true;
		if (frame.node instanceof PdfStream stream) {
			// A stream has exactly one child, its dictionary.
			if (frame.index++ > 0)
				return null;
			return stream.getDictionary();
		}
		if (frame.node instanceof PdfDictionary dict) {
			while (frame.index < frame.keys.size()) {
				var child = dict.getValue(frame.keys.get(frame.index++));
				if (child != null)
					return child;
			}
			return null;
		}
		var array = (PdfArray) frame.node;
		while (frame.index < array.size()) {
			var child = array.get(frame.index++);
			if (child != null)
				return child;
		}
		return null;
	}
}
