/*
 * Base for an object placed on a page that reacts to pointer, key and focus input and reports
 * where it lies through contains and getExtent. Subclasses implement the protected handlers.
 * Outside code calls the public static ...Of methods, which forward to the object behind a
 * ListenerRef or to one passed directly, and return the handler's boolean unchanged. The Context
 * given at construction is kept for the object's whole life and supplies its page. By default
 * there is no widget or annotation, the priority is 5 and reset does nothing.
 */
package com.daldevo.it.pdf;

public abstract class AbstractSurfaceHost extends Observable {
    private final Context host;

    protected AbstractSurfaceHost(Context host) {
        this.host = host;
    }

    public WidgetAnnotation getWidget() {
        return null;
    }

    public void reset() {
    }

    public int getPriority() {
        return 5;
    }

    public AnnotationModel getAnnotation() {
        return null;
    }

    public abstract AnnotationModel.Subtype getSubtype();

    protected abstract void onMouseEnter(int modifiers);

    protected abstract void onMouseExit(int modifiers);

    protected abstract boolean onMouseDown(int modifiers, PointF point);

    protected abstract boolean onMouseUp(int modifiers, PointF point);

    protected abstract boolean onMouseMove(int modifiers, PointF point);

    protected abstract boolean onKeyDown(int keyCode, int modifiers);

    public abstract boolean contains(PointF point);

    public abstract FloatRect2 getExtent();

    protected abstract boolean onFocus();

    protected abstract boolean onBlur();

    /**
     * Each forwarder calls ref.get() at call time, so the handler runs on whatever object the
     * reference returns at that moment.
     */
    public static void onMouseEnterOf(ListenerRef<AbstractSurfaceHost> ref, int modifiers) {
        ref.get().onMouseEnter(modifiers);
    }

    public static void onMouseExitOf(ListenerRef<AbstractSurfaceHost> ref, int modifiers) {
        ref.get().onMouseExit(modifiers);
    }

    public static boolean onMouseDownOf(ListenerRef<AbstractSurfaceHost> ref, int modifiers, PointF point) {
        return ref.get().onMouseDown(modifiers, point);
    }

    public static boolean onMouseUpOf(ListenerRef<AbstractSurfaceHost> ref, int modifiers, PointF point) {
        return ref.get().onMouseUp(modifiers, point);
    }

    public static boolean onMouseMoveOf(ListenerRef<AbstractSurfaceHost> ref, int modifiers, PointF point) {
        return ref.get().onMouseMove(modifiers, point);
    }

    public static boolean onKeyDownOf(ListenerRef<AbstractSurfaceHost> ref, int keyCode, int modifiers) {
        return ref.get().onKeyDown(keyCode, modifiers);
    }

    /**
     * Focus and blur take the host itself rather than a ListenerRef.
     */
    public static boolean onFocusOf(AbstractSurfaceHost surfaceHost) {
        return surfaceHost.onFocus();
    }

    public static boolean onBlurOf(AbstractSurfaceHost surfaceHost) {
        return surfaceHost.onBlur();
    }

    /**
     * Asks the Context for the page on every call; nothing is cached here.
     */
    public CorePage getPage() {
        return this.host.getPage();
    }

    public Context getContext() {
        return this.host;
    }
}
