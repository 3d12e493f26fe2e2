/*
 * Dashes a source path through a DashPathIterator sink, one stretch at a time as
 * BufferedPathFilter does; dashBuffer is that same sink, typed so addDash and setPhase can reach
 * it.
 */
package com.daldevo.it.pdf;

public final class DashFilter extends BufferedPathFilter {

    private final DashPathIterator dashBuffer;

    public DashFilter(PathCursor source) {
        this(source, new DashPathIterator());
    }

    private DashFilter(PathCursor source, DashPathIterator sink) {
        super(source, sink);
        this.dashBuffer = sink;
    }

    /**
     * The length is passed on through the sink's addDash.
     */
    public void addDash(float length) {
        dashBuffer.addDash(length);
    }

    public void setPhase(float phase) {
        dashBuffer.setPhase(phase);
    }
}
