package com.daldevo.it.pdf;

/**
 * Base for surfaces attached to a Context. Subclasses supply region editing, hit testing and
 * readiness state.
 */
public abstract class AbstractSurfaceHost extends Observable {
    private final Context host;

    protected AbstractSurfaceHost(Context host) {
        this.host = host;
    }

    /**
     * Returns null by default; subclasses may override.
     */
    public WidgetAnnotation getWidget() {
        return null;
    }

    public void reset() {
    }

    /**
     * Default priority is 5; subclasses may override.
     */
    public int getPriority() {
        return 5;
    }

    public AnnotationModel getAnnotation() {
        return null;
    }

    public abstract AnnotationModel.Subtype getSubtype();

    protected abstract void setMode(int mode);

    protected abstract void setOffset(int offset);

    protected abstract boolean trySetRegion(int index, PointF point);

    protected abstract boolean tryAddRegion(int index, PointF point);

    protected abstract boolean tryRemoveRegion(int index, PointF point);

    protected abstract boolean isInside(int x, int y);

    public abstract boolean contains(PointF point);

    public abstract FloatRect2 getExtent();

    protected abstract boolean isReady();

    protected abstract boolean isLocked();

    /**
     * These helpers forward to ref.get(). If that returns null, the call throws
     * NullPointerException.
     */
    public static void setModeOf(ListenerRef<AbstractSurfaceHost> ref, int mode) {
        ref.get().setMode(mode);
    }

    public static void setOffsetOf(ListenerRef<AbstractSurfaceHost> ref, int offset) {
        ref.get().setOffset(offset);
    }

    public static boolean trySetRegionOf(ListenerRef<AbstractSurfaceHost> ref, int index, PointF point) {
        return ref.get().trySetRegion(index, point);
    }

    public static boolean tryAddRegionOf(ListenerRef<AbstractSurfaceHost> ref, int index, PointF point) {
        return ref.get().tryAddRegion(index, point);
    }

    public static boolean tryRemoveRegionOf(ListenerRef<AbstractSurfaceHost> ref, int index, PointF point) {
        return ref.get().tryRemoveRegion(index, point);
    }

    public static boolean isInsideOf(ListenerRef<AbstractSurfaceHost> ref, int x, int y) {
        return ref.get().isInside(x, y);
    }

    public static boolean checkReady(AbstractSurfaceHost surfaceHost) {
        return surfaceHost.isReady();
    }

    public static boolean checkLocked(AbstractSurfaceHost surfaceHost) {
        return surfaceHost.isLocked();
    }

    /**
     * Reads the page from the host context on every call.
     */
    public CorePage getPage() {
        return this.host.getPage();
    }

    public Context getContext() {
        return this.host;
    }
}
