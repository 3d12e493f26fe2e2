package com.daldevo.it.pdf;

import java.util.List;
import java.util.function.Function;

import xss.it.pdf.content.PdfContentObject;
import xss.it.pdf.content.PdfTextBlock;

/**
 * Builds the public content objects of xss.it.pdf.content from parsed page objects. The public
 * package installs the backend when its classes load.
 */
public final class ContentFactory {

    /** What the public package supplies. */
    public interface ContentBackend {
        PdfContentObject create(PageImages.ImageData image, int streamCode, List<PdfContentObject> children,
                PageObject pageObject, Matrix currentMatrix, Runnable onFlush, MatrixProvider owner);

        List<PdfTextBlock> split(List<PdfContentObject> text, MatrixProvider owner);
    }

    private static ContentBackend backend;
    /** Leads from a public object back to the page object it was built from. */
    private static Function<PdfContentObject, PageObject> wrapper;

    private ContentFactory() {
    }

    public static void setBackend(ContentBackend implementation) {
        backend = implementation;
    }

    public static void setWrapper(Function<PdfContentObject, PageObject> accessor) {
        wrapper = accessor;
    }

    private static ContentBackend backend() {
        if (backend == null) {
            ClassInitializer.initializeClass(PdfContentObject.class);
        }
        return backend;
    }

    /**
     * The public object for one page object, at index streamCode of its page; children are the
     * objects of a form, onFlush runs after an edit and owner supplies the page's matrix.
     */
    public static PdfContentObject createContentObject(PageImages.ImageData image, int streamCode,
            List<PdfContentObject> children, PageObject pageObject, Matrix currentMatrix, Runnable onFlush,
            MatrixProvider owner) {
        return backend().create(image, streamCode, children, pageObject, currentMatrix, onFlush, owner);
    }

    /** Groups the text objects among objects into blocks of lines. */
    public static List<PdfTextBlock> splitTextBlocks(List<PdfContentObject> objects, MatrixProvider owner) {
        return backend().split(objects, owner);
    }
}
