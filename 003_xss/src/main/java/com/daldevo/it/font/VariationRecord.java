/*
 * The fields of one variation setting as HarfBuzz takes it (an hb_variation_t): axis tag and
 * value.
 */
package com.daldevo.it.font;

/**
 * A variation axis setting.
 */
public final class VariationRecord {

    public int tag;
    public float value;

    public VariationRecord() {
    }

    public VariationRecord(int tag, float value) {
        this.tag = tag;
        this.value = value;
    }
}
