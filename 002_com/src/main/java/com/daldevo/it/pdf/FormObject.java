package com.daldevo.it.pdf;

/**
 * Holds a FormXObject's content as one object, placed by transform.
 */
public final class FormObject extends PageObject {

    private final FormXObject form;
    private Matrix transform;
    private final int alpha;
    private final float opacity;
    public int fillColor;
    public int strokeColor;
    public StrokeStyle strokeStyle;

    public FormObject(FormXObject form, Matrix transform, int alpha, float opacity) {
        this.form = form;
        this.transform = transform;
        this.alpha = alpha;
        this.opacity = opacity;
    }

    public FormXObject getForm() {
        return form;
    }

    public int getAlpha() {
        return alpha;
    }

    public float getOpacity() {
        return opacity;
    }

    public Matrix getTransform() {
        return transform;
    }

    @Override
    public void onReset() {
        // The box is the form's content bounds mapped through transform, recomputed on every
        // reset.
        bbox = transform.transformRect(form.computeBounds());
    }

    @Override
    public int getObjectType() {
        return 5;
    }
}
