package com.daldevo.it.pdf;

import xss.it.pdf.render.PdfPage;

/**
 * Static access to {@link PdfPage} internals through installed strategies.
 */
public final class PageAccess {

	/**
	 * Operations the static accessors forward to, one call each.
	 */
	public interface PageOps {
		/** The page's own dictionary. */
		PdfDictionary pageDictionary(PdfPage page);

		/** The page's resource dictionary. */
		PdfDictionary pageResources(PdfPage page);

		void setAccessHook(PdfPage page, Runnable listener);
		void setChangeHook(PdfPage page, Runnable listener);

		/** Whether the page carries an {@code Annots} entry. */
		boolean hasAnnotations(PdfPage page);

		long getContentSize(PdfPage page);

		int getPageObjectNumber(PdfPage page);

		CorePage getPageGeometry(PdfPage page);
	}

	/**
	 * Strategy for {@link PdfPage} view nodes, installed through
	 * {@link #setPageFactory}.
	 */
	public interface PageFactory {
		/** Creates a {@link PdfPage} view node over the given geometric page. */
		PdfPage create(CorePage geometry);
	}

	/**
	 * Both strategies stay null until installed; each setter replaces any earlier strategy without
	 * checks.
	 */
	private static PageFactory pageFactory;
	private static PageOps pageOps;

	public static void setPageFactory(PageFactory implementation) {
		pageFactory = implementation;
	}

	public static void setPageOps(PageOps implementation) {
		pageOps = implementation;
	}

	public static PdfDictionary pageDictionary(PdfPage page) {
		ensureInitialized();
		return pageOps.pageDictionary(page);
	}

	public static PdfDictionary pageResources(PdfPage page) {
		ensureInitialized();
		return pageOps.pageResources(page);
	}

	public static void setChangeHook(PdfPage page, Runnable listener) {
		ensureInitialized();
		pageOps.setChangeHook(page, listener);
	}

	public static void setAccessHook(PdfPage page, Runnable listener) {
		ensureInitialized();
		pageOps.setAccessHook(page, listener);
	}

	/**
	 * Initializes PdfPage when no page factory is installed yet; every pageOps accessor runs this
	 * first.
	 */
	private static void ensureInitialized() {
		if (pageFactory == null) {
			ClassInitializer.initializeClass(PdfPage.class);
		}
	}

	public static boolean hasAnnotations(PdfPage page) {
		ensureInitialized();
		return pageOps.hasAnnotations(page);
	}

	public static long getContentSize(PdfPage page) {
		ensureInitialized();
		return pageOps.getContentSize(page);
	}

	public static int getPageObjectNumber(PdfPage page) {
		ensureInitialized();
		return pageOps.getPageObjectNumber(page);
	}

	/** Creates a page view node over the given geometric page. */
	public static PdfPage createPage(CorePage geometry) {
		// If initializing PdfPage installs no factory, the next line throws NullPointerException.
		if (pageFactory == null) {
			ClassInitializer.initializeClass(PdfPage.class);
		}
		return pageFactory.create(geometry);
	}

	public static CorePage getPageGeometry(PdfPage page) {
		ensureInitialized();
		return pageOps.getPageGeometry(page);
	}
}
