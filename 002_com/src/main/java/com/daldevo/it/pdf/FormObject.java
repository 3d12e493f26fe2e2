package com.daldevo.it.pdf;

/**
 * Holds a FormXObject's content as one object, placed by transform.
 */
public final class FormObject extends PageObject {

    private final FormXObject page;
    private Matrix transform;
    private final int order;
    private final float weight;
    public int startIndex;
    public int endIndex;
    public StrokeStyle strokeStyle;

    public FormObject(FormXObject page, Matrix transform, int order, float weight) {
        this.page = page;
        this.transform = transform;
        this.order = order;
        this.weight = weight;
    }

    public FormXObject getPage() {
        return page;
    }

    public int getOrder() {
        return order;
    }

    public float getWeight() {
        return weight;
    }

    public Matrix getTransform() {
        return transform;
    }

    @Override
    public void onReset() {
        // The box is the page's content bounds mapped through transform, recomputed on every
        // reset.
        bbox = transform.transformRect(page.computeBounds());
    }

    @Override
    public int getObjectType() {
        return 5;
    }
}
