package com.daldevo.it.pdf;

import xss.it.pdf.PdfDocument;

/**
 * Holds an installed service implementation.
 */
public final class ServiceHolder {

    /**
     * Replaced on each setService call; null clears it.
     */
    private static Service service;

    public static void setService(Service svc) {
        service = svc;
    }

    public interface Service {
        /** The core document of a public one. */
        CoreDocument coreDocument(PdfDocument document);
    }
}
