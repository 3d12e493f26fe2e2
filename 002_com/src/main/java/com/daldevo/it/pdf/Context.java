package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.geom.PdfPoint;

/**
 * One page of a form session: the surfaces of the page's annotations (form widgets and the other
 * annotations), which of them the pointer is over, and the mouse events sent to them.
 */
public class Context {
    private static final PdfKey USER_UNIT_KEY = PdfKey.of("UserUnit");

    private final FormManager manager;
    private final CorePage page;
    private final List<AbstractSurfaceHost> widgets = new ArrayList<>();
    private final ListenerRef<AbstractSurfaceHost> hovered = new ListenerRef<>();
    private boolean active;

    public Context(FormManager manager, CorePage page) {
        this.manager = manager;
        this.page = page;
    }

    public FormManager getManager() {
        return manager;
    }

    public CorePage getPage() {
        return page;
    }

    /** This page view; it is what widgets on the same page share. */
    public Context getRootId() {
        return this;
    }

    /** The index of the page in the document, or -1. */
    public int getPageIndex() {
        PdfDictionary dict = page.getDict();
        return dict != null ? manager.getDocument().findPage(dict.getObjectNumber()) : -1;
    }

    /** The page's user unit: the size of a default user space unit in 1/72 inch. */
    public float getUserUnit() {
        PdfDictionary dict = page.getDict();
        return dict != null && dict.hasKey(USER_UNIT_KEY) ? dict.getFloat(USER_UNIT_KEY) : 1f;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Whether the page view takes events; a disabled one gives no focus. */
    public boolean isEnabled() {
        return active;
    }

    /** Builds a surface for each annotation of the page: a form widget when it shows a field. */
    public void initialize() {
        CoreDocument document = manager.getDocument();
        AcroForm form = manager.getFormState().getForm();
        AcroFormAnnotations annotations = new AcroFormAnnotations(page, document);
        for (int i = 0; i < annotations.getAnnotationCount(); i++) {
            AnnotationModel model = annotations.getAnnotation(i);
            ButtonWidget control = model.getSubtype() == AnnotationModel.Subtype.WIDGET
                ? form.getWidget(model.getDictionary()) : null;
            widgets.add(control != null ? new FieldWidget(model, this, control) : new WidgetAnnotation(model, this));
        }
    }

    /** Drops the surfaces; references to them are cleared. */
    public void dispose() {
        for (AbstractSurfaceHost widget : widgets) {
            widget.close();
        }
        widgets.clear();
        hovered.clear();
        active = false;
    }

    /** The surfaces of the page, in page order. */
    public List<AbstractSurfaceHost> getWidgets() {
        return widgets;
    }

    /** The surface of the annotation dictionary, or null. */
    public AbstractSurfaceHost getWidget(PdfDictionary dict) {
        for (AbstractSurfaceHost widget : widgets) {
            AnnotationModel model = widget.getAnnotation();
            if (model != null && model.getDictionary() == dict) {
                return widget;
            }
        }
        return null;
    }

    /** The form widget of a control, or null when it is not on this page. */
    FieldWidget widgetFor(ButtonWidget control) {
        return getWidget(control.getDictionary()) instanceof FieldWidget widget ? widget : null;
    }

    /** Whether {@code widget} is one of this page's surfaces. */
    public boolean holdsWidget(AbstractSurfaceHost widget) {
        return widget != null && widgets.contains(widget);
    }

    /** Same as {@link #holdsWidget}. */
    public boolean isWidgetValid(AbstractSurfaceHost widget) {
        return holdsWidget(widget);
    }

    /** Same as {@link #holdsWidget}. */
    public boolean contains(AbstractSurfaceHost widget) {
        return holdsWidget(widget);
    }

    /** Same as {@link #holdsWidget}. */
    public boolean isUsable(AbstractSurfaceHost widget) {
        return holdsWidget(widget);
    }

    /**
     * A surface changed: when it is on this page, its area is to be repainted. This library draws
     * on request only, so the areas need not be kept: the next render shows the change.
     */
    public void forward(AbstractSurfaceHost widget) {
        if (holdsWidget(widget)) {
            updateRects(List.of(widget.getExtent()));
        }
    }

    /** Areas of the page to repaint. The next render of the page draws them afresh. */
    public void updateRects(List<FloatRect2> rects) {
        // Rendering is done on request by the caller; there is no display to invalidate.
    }

    /** Same as {@link #updateRects}. */
    public void setRectangles(List<FloatRect2> rects) {
        updateRects(rects);
    }

    /** The value of the focused field when its widget is on this page, else empty. */
    public StringView getText() {
        return (manager.peekFocus() instanceof FieldWidget widget && holdsWidget(widget)
            ? widget.getField().getValue() : Chars.EMPTY).view();
    }

    // ── Mouse events, in page coordinates ───────────────────────────

    /** The topmost visible surface under {@code point}, or null. */
    private AbstractSurfaceHost hostAt(PointF point) {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            AbstractSurfaceHost widget = widgets.get(i);
            if (widget instanceof WidgetAnnotation annotation && annotation.isVisible()
                    && widget.getExtent().contains(point)) {
                return widget;
            }
        }
        return null;
    }

    /** Moves the pointer: leaving and entering surfaces are told. Whether it is over one. */
    public boolean mouseMove(int modifiers, PdfPoint point) {
        PointF at = new PointF(point.x(), point.y());
        AbstractSurfaceHost host = hostAt(at);
        if (!hovered.refersTo(host)) {
            if (hovered.isSet()) {
                AbstractSurfaceHost.onMouseExitOf(hovered, modifiers);
            }
            hovered.setTarget(host);
            if (host != null) {
                AbstractSurfaceHost.onMouseEnterOf(hovered, modifiers);
            }
        }
        if (host == null) {
            return false;
        }
        ListenerRef<AbstractSurfaceHost> ref = new ListenerRef<>(host);
        try {
            return AbstractSurfaceHost.onMouseMoveOf(ref, modifiers, at);
        } finally {
            ref.clear();
        }
    }

    /** A button goes down: the surface under the point gets it, or focus is released. */
    public boolean mouseDown(int modifiers, PdfPoint point) {
        PointF at = new PointF(point.x(), point.y());
        AbstractSurfaceHost host = hostAt(at);
        if (host == null) {
            manager.releaseFocus();
            return false;
        }
        ListenerRef<AbstractSurfaceHost> ref = new ListenerRef<>(host);
        try {
            return AbstractSurfaceHost.onMouseDownOf(ref, modifiers, at);
        } finally {
            ref.clear();
        }
    }

    /** A button comes up: the surface under the point gets it. */
    public boolean mouseUp(int modifiers, PdfPoint point) {
        PointF at = new PointF(point.x(), point.y());
        AbstractSurfaceHost host = hostAt(at);
        if (host == null) {
            return false;
        }
        ListenerRef<AbstractSurfaceHost> ref = new ListenerRef<>(host);
        try {
            return AbstractSurfaceHost.onMouseUpOf(ref, modifiers, at);
        } finally {
            ref.clear();
        }
    }
}
