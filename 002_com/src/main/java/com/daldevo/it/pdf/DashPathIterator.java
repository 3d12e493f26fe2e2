/*
 * Walks a buffered, measured point list and cuts it into alternating on and off pieces from a dash
 * pattern, starting at a phase. Points come in through addPoint, and rewind finalizes the list once
 * per batch. next then returns one piece end per call, splitting a segment wherever a dash entry
 * runs out. The pattern position (dashIndex, dashUsed, dashOn) carries over from one segment
 * to the next and is reset from the phase at the start of each replay.
 */
package com.daldevo.it.pdf;

/** Splits a flattened path into dash and gap sub-paths. */
public final class DashPathIterator implements PathIterator {

    /**
     * Holds at most 32 entries; addDash ignores any past that.
     */
    private final float[] dashes = new float[32];
    /**
     * Sum of all dash entries, used to reduce the phase to one cycle.
     */
    private float period;
    private int dashCount;
    private float phase;
    private float lengthLimit;
    /**
     * How much of the current dash entry has already been used.
     */
    private float dashUsed;
    private int dashIndex;
    private boolean dashOn;
    private final PointList path;
    private int closed;
    /**
     * 0 means points were added since the last rewind, 1 ready to start, 2 walking segments, 3
     * finished.
     */
    private int state;
    private Point from;
    private Point to;
    /**
     * Length still to walk on the current segment, which runs from `from` to `to`.
     */
    private float segmentRemaining;
    private int pointIndex;

    public DashPathIterator() {
        this.path = new PointList();
        this.dashOn = true;
        this.period = 0.0F;
        this.dashCount = 0;
        this.phase = 0.0F;
        this.lengthLimit = 0.0F;
        this.dashUsed = 0.0F;
        this.closed = 0;
        this.state = 0;
        this.pointIndex = 0;
    }

    public void addDash(float length) {
        if (dashCount < 32) {
            period += length;
            dashes[dashCount++] = length;
        }
    }

    public void setPhase(float phase) {
        Check.check(period > 0.0F);
        if (phase < 0.0F) {
            float cycle = period * 2.0F;
            // Adds whole double periods to make the phase non-negative; with period 10 and phase
            // -25, the cycle is 20, ceil(1.25) is 2, and the phase becomes 15.
            phase += (float) Math.ceil(-phase / cycle) * cycle;
        }
        Check.check(phase >= 0.0F);
        this.phase = phase;
        applyPhase(phase);
    }

    private void applyPhase(float phase) {
        Check.dcheck(period > 0.0F);
        float cycle = period;
        // With an odd count, on and off swap after one pass, so the pattern repeats only after
        // two; for entries 5, 3, 2 the cycle is 20, not 10.
        if (dashCount % 2 == 1) {
            cycle *= 2.0F;
        }

        // Reduces the phase to one cycle; with entries 4 and 2 and phase 7, remaining is 1, so the
        // walk stops in entry 0 with 1 already used.
        float remaining = phase - (float) Math.floor(phase / cycle) * cycle;
        dashIndex = 0;
        dashUsed = 0.0F;
        dashOn = true;

        while (remaining > 0.0F) {
            if (remaining > dashes[dashIndex]) {
                remaining -= dashes[dashIndex];
                advanceDash();
                dashUsed = 0.0F;
            } else {
                dashUsed = remaining;
                remaining = 0.0F;
            }
        }
    }

    private void advanceDash() {
        dashIndex++;
        if (dashIndex >= dashCount) {
            dashIndex = 0;
        }
        dashOn = !dashOn;
    }

    @Override
    public void reset() {
        state = 0;
        path.clear();
        closed = 0;
    }

    @Override
    public void addPoint(float x, float y, int flags) {
        // Any new point forces next to rewind and re-finalize the list again.
        state = 0;
        if (TokenTypes.isOne(flags)) {
            path.restartWith(new Point(x, y));
        } else if (TokenTypes.isInRange1To14(flags)) {
            path.append(new Point(x, y));
        } else {
            closed = TokenTypes.getHighBit(flags);
        }
    }

    @Override
    public void rewind(int pathId) {
        // Finalizes only once per batch of added points, so repeated rewind calls do not trim
        // twice.
        if (state == 0) {
            path.closeLoop(closed != 0);
            PathTrimmer.trimTail(path, lengthLimit, closed);
        }
        state = 1;
        pointIndex = 0;
    }

    /**
     * Fills coords with the end of the next piece and returns 1 when the piece was off or was the
     * start point, 2 when it was on, and 0 when the path is done.
     */
    @Override
    public int next(float[] coords) {
        int keepGoing = 1;
        while (!TokenTypes.isZero(keepGoing)) {
            switch (state) {
                case 0:
                    rewind(0);
                    // falls through
                case 1:
                    if (path.size() < 2) {
                        keepGoing = 0;
                    } else {
                        state = 2;
                        pointIndex = 1;
                        from = path.get(0);
                        to = path.get(1);
                        segmentRemaining = from.length;
                        coords[0] = from.x;
                        coords[1] = from.y;
                        // Restarts the pattern from the phase for each replay, so replays give
                        // identical pieces.
                        if (phase >= 0.0F) {
                            applyPhase(phase);
                        }
                        return 1;
                    }
                    break;
                case 2: {
                    // With entries 4 and 2, 1 already used and 5 left on the segment, the dash
                    // ends 3 along it: 2 stays on the segment and the point lies 2 before `to`.
                    float remainingDash = dashes[dashIndex] - dashUsed;
                    int ret = dashOn ? 2 : 1;
                    if (segmentRemaining > remainingDash) {
                        segmentRemaining -= remainingDash;
                        advanceDash();
                        dashUsed = 0.0F;
                        // The split point is placed back from `to` by what remains of the segment,
                        // in proportion to its full length.
                        coords[0] = to.x - (to.x - from.x) * segmentRemaining / from.length;
                        coords[1] = to.y - (to.y - from.y) * segmentRemaining / from.length;
                    } else {
                        dashUsed += segmentRemaining;
                        coords[0] = to.x;
                        coords[1] = to.y;
                        pointIndex++;
                        from = to;
                        segmentRemaining = from.length;
                        // A closed path goes one index past the end and wraps `to` to point 0, so
                        // the closing segment is also walked.
                        if (closed != 0) {
                            if (pointIndex > path.size()) {
                                state = 3;
                            } else {
                                to = path.get(pointIndex >= path.size() ? 0 : pointIndex);
                            }
                        } else if (pointIndex >= path.size()) {
                            state = 3;
                        } else {
                            to = path.get(pointIndex);
                        }
                    }
                    return ret;
                }
                case 3:
                    keepGoing = 0;
                    break;
                default:
                    break;
            }
        }
        return 0;
    }
}
