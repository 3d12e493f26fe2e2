/*
 * Plain data holders: a table with version, flags, count, coordinate segments carrying weight
 * arrays, and groups of start-to-end ranges that each map to a value.
 */
package com.daldevo.it.font;

public final class FontTables {

    public static final class Range {
        public int start;
        public int end;
        public int value;
    }

    public static final class Segment {
        public int coord;
        public int[] weights;
    }

    public static final class Group {
        public Range[] ranges;
    }

    public int version;
    public int flags;
    public int count;
    public Segment[] segments;
    public Group[] groups;

    public FontTables() {
    }
}
