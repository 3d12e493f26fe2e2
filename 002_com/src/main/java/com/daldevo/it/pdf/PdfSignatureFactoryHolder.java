package com.daldevo.it.pdf;

import xss.it.pdf.form.PdfSignature;

/**
 * Factory for {@link PdfSignature} views of signature dictionaries.
 */
public final class PdfSignatureFactoryHolder {

	/**
	 * Strategy for signature views, installed through {@link #setFactory}.
	 */
	public interface SignatureFactory {

		/** Creates a signature view over the given dictionary and document bytes. */
		PdfSignature create(SignatureDictionary signatureDict, byte[] documentBytes, String fieldName);
	}

	private static SignatureFactory factory;

	public static void setFactory(SignatureFactory implementation) {
		factory = implementation;
	}

	/**
	 * Wraps the given signature dictionary into a view over the document
	 * bytes.
	 */
	public static PdfSignature createSignature(SignatureDictionary source, byte[] file, String fieldName) {
		// When no factory is installed yet, PdfSignature is initialized first; if that installs
		// none, the next line throws NullPointerException.
		if (factory == null) {
			ClassInitializer.initializeClass(PdfSignature.class);
		}
		return factory.create(source, file, fieldName);
	}
}
