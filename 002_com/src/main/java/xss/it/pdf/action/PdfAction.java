package xss.it.pdf.action;

import java.util.List;

/**
 * A PDF action.
 *
 * <p>All implementations are immutable value objects.
 */
public sealed interface PdfAction
        permits PdfAction.GoTo, PdfAction.RemoteGoTo, PdfAction.Uri, PdfAction.Launch,
                PdfAction.Named, PdfAction.JavaScript, PdfAction.Hide,
                PdfAction.Form, PdfAction.Other {

    /**
     * Most records return a fixed kind. RemoteGoTo and Form pick it from a component, and Other
     * returns the type it was built with.
     */
    Type type();

    /**
     * Follow-up actions to run after this one.
     */
    List<PdfAction> next();

    /**
     * The kinds of PDF actions.
     */
    enum Type {
        UNKNOWN,
        GO_TO,
        GO_TO_REMOTE,
        GO_TO_EMBEDDED,
        LAUNCH,
        THREAD,
        URI,
        SOUND,
        MOVIE,
        HIDE,
        NAMED,
        SUBMIT_FORM,
        RESET_FORM,
        IMPORT_DATA,
        JAVASCRIPT,
        SET_OCG_STATE,
        RENDITION,
        TRANSITION,
        GO_TO_3D_VIEW
    }

    /**
     * {@code GoTo} — navigate inside the current document.
     */
    record GoTo(PdfDestination destination, List<PdfAction> next) implements PdfAction {
        @Override
        public Type type() {
            return Type.GO_TO;
        }
    }

    /**
     * {@code GoToR} / {@code GoToE} — navigate in another document.
     *
     * <p>For an embedded target the optional {@linkplain #target() target} describes the
     * path to the embedded file.
     */
    record RemoteGoTo(String filePath, PdfDestination destination, boolean embedded,
                      EmbeddedTarget target, List<PdfAction> next) implements PdfAction {
        /**
         * Builds a RemoteGoTo without an embedded target; target is null.
         */
        public RemoteGoTo(String filePath, PdfDestination destination, boolean embedded,
                          List<PdfAction> next) {
            this(filePath, destination, embedded, null, next);
        }

        @Override
        public Type type() {
            // Only the embedded flag selects GoToE over GoToR. A non-null target does not change
            // the type.
            return embedded ? Type.GO_TO_EMBEDDED : Type.GO_TO_REMOTE;
        }
    }

    /**
     * One step of an embedded-file navigation chain.
     *
     * <p>{@link #child(String) child(fileName)} navigates into the embedded file named
     * {@code fileName}; {@link #parent()} navigates back up to the enclosing document. The
     * {@link #next} chain carries deeper nesting.
     */
    record EmbeddedTarget(boolean toParent, String fileName, int pageIndex, String pageDestination,
                          int annotationIndex, String annotationName, EmbeddedTarget next) {
        /**
         * A hop into the embedded child file {@code fileName}.
         */
        public static EmbeddedTarget child(String fileName) {
            // A child hop names only the file. The -1 and null values mark the page, destination
            // and annotation fields as not given.
            return new EmbeddedTarget(false, fileName, -1, null, -1, null, null);
        }

        /**
         * A hop back to the parent (enclosing) document.
         */
        public static EmbeddedTarget parent() {
            // A parent hop carries no file name and gives no page or annotation.
            return new EmbeddedTarget(true, null, -1, null, -1, null, null);
        }
    }

    /**
     * {@code URI} — open a web resource.
     */
    record Uri(String uri, List<PdfAction> next) implements PdfAction {
        @Override
        public Type type() {
            return Type.URI;
        }
    }

    /**
     * {@code Launch} — launch an application or document.
     */
    record Launch(String filePath, List<PdfAction> next) implements PdfAction {
        @Override
        public Type type() {
            return Type.LAUNCH;
        }
    }

    /**
     * {@code Named} — a viewer-defined action such as {@code NextPage}.
     */
    record Named(String name, List<PdfAction> next) implements PdfAction {
        @Override
        public Type type() {
            return Type.NAMED;
        }
    }

    /**
     * {@code JavaScript} — run a script.
     */
    record JavaScript(String script, List<PdfAction> next) implements PdfAction {
        @Override
        public Type type() {
            return Type.JAVASCRIPT;
        }
    }

    /**
     * {@code Hide} — show or hide annotations or fields.
     */
    record Hide(boolean hide, List<String> fieldNames, List<PdfAction> next)
            implements PdfAction {
        @Override
        public Type type() {
            return Type.HIDE;
        }
    }

    /**
     * {@code SubmitForm} / {@code ResetForm}.
     */
    record Form(boolean reset, List<String> fieldNames, String url, int flags,
                List<PdfAction> next) implements PdfAction {
        /**
         * Mask for the flags component; test it with (flags & EXCLUDE) != 0.
         */
        public static final int EXCLUDE = 0x1;

        public Form(boolean reset, List<String> fieldNames, List<PdfAction> next) {
            // Form without a URL: url is the empty string and flags is 0.
            this(reset, fieldNames, "", 0, next);
        }

        @Override
        public Type type() {
            // reset alone chooses ResetForm over SubmitForm, whatever url and flags hold.
            return reset ? Type.RESET_FORM : Type.SUBMIT_FORM;
        }
    }

    /**
     * Any other action type.
     */
    record Other(Type type, List<PdfAction> next) implements PdfAction {
    }
}
