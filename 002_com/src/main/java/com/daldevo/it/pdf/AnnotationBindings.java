package com.daldevo.it.pdf;

import xss.it.pdf.annotations.PdfAnnotation;
import xss.it.pdf.render.PdfPage;

/**
 * Static hooks through which a host installs annotation creation, binding, binding lookup and
 * edit notification.
 */
public final class AnnotationBindings {

    /** Builds the PdfAnnotation for a model. */
    public interface AnnotationFactory {
        PdfAnnotation create(AnnotationModel model, Matrix geometry);
    }

    /** Binds a widget to its page. */
    public interface Binder {
        void bind(PdfAnnotation annotation, PdfPage page);
    }

    /** Notified when an annotation is edited. */
    public interface EditListener {
        void onEdit(PdfAnnotation annotation, Runnable dedicatedChange);
    }

    /** Looks up an annotation's binding. */
    public interface BindingLookup {
        AnnotationModel bindingOf(PdfAnnotation annotation);
    }

    private static AnnotationFactory factory;
    private static Binder binder;
    private static EditListener editListener;
    private static BindingLookup bindingLookup;

    public static void bind(PdfAnnotation annotation, PdfPage page) {
        // An unset hook triggers initialisation of PdfAnnotation, which is expected to install it;
        // if it still stays unset, the next call throws NullPointerException.
        if (binder == null) {
            // initialize PdfAnnotation so that it can install the hook
            ClassInitializer.initializeClass(PdfAnnotation.class);
        }
        binder.bind(annotation, page);
    }

    public static void setFactory(AnnotationFactory installed) {
        factory = installed;
    }

    public static void setBinder(Binder installed) {
        binder = installed;
    }

    public static void setEditListener(EditListener installed) {
        editListener = installed;
    }

    public static void notifyEdit(PdfAnnotation annotation, Runnable dedicatedChange) {
        // An edit with no listener installed is silently ignored, and unlike the other hooks no
        // initialisation is attempted.
        if (editListener != null) {
            editListener.onEdit(annotation, dedicatedChange);
        }
    }

    public static void setBindingLookup(BindingLookup installed) {
        bindingLookup = installed;
    }

    public static AnnotationModel bindingOf(PdfAnnotation annotation) {
        if (bindingLookup == null) {
            // initialize PdfAnnotation so that it can install the hook
            ClassInitializer.initializeClass(PdfAnnotation.class);
        }
        return bindingLookup.bindingOf(annotation);
    }

    public static PdfAnnotation create(AnnotationModel annotation, Matrix pageCtm) {
        if (factory == null) {
            // initialize PdfAnnotation so that it can install the hook
            ClassInitializer.initializeClass(PdfAnnotation.class);
        }
        // The page CTM is passed to the factory as the annotation's geometry.
        return factory.create(annotation, pageCtm);
    }
}
