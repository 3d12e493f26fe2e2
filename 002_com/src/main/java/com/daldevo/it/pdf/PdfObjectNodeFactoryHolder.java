package com.daldevo.it.pdf;

import xss.it.pdf.document.PdfObjectNode;

/**
 * Factory for {@link PdfObjectNode} views of raw {@link PdfObject values}.
 */
public final class PdfObjectNodeFactoryHolder {

	/**
	 * Strategy for view nodes, installed through {@link #setFactory}.
	 */
	public interface NodeFactory {

		/** Creates a view node over the given object within the store. */
		PdfObjectNode create(PdfObject object, ObjectTable table);
	}

	private static NodeFactory factory;

	public static void setFactory(NodeFactory implementation) {
		factory = implementation;
	}

	/** Wraps the given object within the given store into a view node. */
	public static PdfObjectNode createNode(PdfObject pdfObject, ObjectTable store) {
		// When no factory is installed yet, PdfObjectNode is initialized first; if that installs
		// none, the next line throws NullPointerException.
		if (factory == null) {
			ClassInitializer.initializeClass(PdfObjectNode.class);
		}
		return factory.create(pdfObject, store);
	}
}
