/*
 * The fields of one feature setting as HarfBuzz takes it (an hb_feature_t): tag, value and the
 * cluster range [start, end), where an end of -1 runs to the end of the text.
 */
package com.daldevo.it.font;

/**
 * A feature setting.
 */
public final class FeatureRecord {

    public int tag;
    public int value;
    public int start;
    public int end;

    public FeatureRecord() {
    }

    public FeatureRecord(int tag, int value, int start, int end) {
        this.tag = tag;
        this.value = value;
        this.start = start;
        this.end = end;
    }
}
