/*
 * Buffers flagged points, then builds a stroke outline one piece at a time into an output list and
 * replays that list point by point. Each call to next runs a state machine: an open path goes
 * start cap, forward segments, end cap, then backward segments. A closed path goes forward
 * segments, a 95 token, then backward segments. Both end with a 111 token and then 0. State 7
 * replays the output and then jumps to nextState. Because status starts at 2 on each call, the
 * first point after the start or after state 5 is returned as 1, and every later point as 2.
 */
package com.daldevo.it.pdf;

/** Buffers a flattened path, expands it into an offset outline, and replays it. */
public final class StrokePathIterator implements PathIterator {

    private final PointList path;
    private final ElementList<FlaggedPoint> output;
    /**
     * Half the line width; the default 0.5 stands for width 1.
     */
    private float halfWidth;
    private float miterLimit;
    private float joinTolerance;
    private float scale;
    private int capStyle;
    private int joinStyle;
    private int lineFlag;
    private int closedFlag;
    private int state;
    /**
     * The state to resume once state 7 has replayed the output.
     */
    private int nextState;
    /**
     * Index of the path point whose segment is built next, counting up on the forward side and
     * down on the backward side.
     */
    private int index;
    /**
     * Read position in output during replay.
     */
    private int emitIndex;

    public StrokePathIterator() {
        this.path = new PointList();
        this.output = new ElementList<>();
        this.halfWidth = 0.5F;
        this.miterLimit = 4.0F;
        this.joinTolerance = 1.01F;
        this.scale = 1.0F;
        this.capStyle = 0;
        this.joinStyle = 0;
        this.lineFlag = 1;
        this.closedFlag = 0;
        this.state = 0;
        this.index = 0;
        this.emitIndex = 0;
    }

    public void setCapStyle(int capStyle) {
        this.capStyle = capStyle;
    }

    public void setJoinStyle(int joinStyle) {
        this.joinStyle = joinStyle;
    }

    public void setWidth(float width) {
        this.halfWidth = width / 2.0F;
    }

    public void setMiterLimit(float miterLimit) {
        this.miterLimit = miterLimit;
    }

    @Override
    public void reset() {
        path.clear();
        closedFlag = 0;
        state = 0;
    }

    @Override
    public void addPoint(float x, float y, int flags) {
        state = 0;
        if (TokenTypes.isOne(flags)) {
            path.restartWith(new FlaggedPoint(x, y, flags));
        } else if (TokenTypes.isInRange1To14(flags)) {
            path.append(new FlaggedPoint(x, y, flags));
        } else {
            closedFlag = TokenTypes.getHighBit(flags);
        }
    }

    @Override
    public void rewind(int pathId) {
        if (state == 0) {
            path.closeLoop(closedFlag != 0);
            // A closed path needs at least three points, so a shorter one is stroked as open.
            if (path.size() < 3) {
                closedFlag = 0;
            }
        }
        state = 1;
        index = 0;
        emitIndex = 0;
    }

    @Override
    public int next(float[] coords) {
        int status = 2;
        while (!TokenTypes.isZero(status)) {
            switch (state) {
                case 0:
                    rewind(0);
                    // falls through
                case 1:
                    // An open path needs 2 points and a closed one 3; below that, next returns 0.
                    if (path.size() < 2 + (closedFlag != 0 ? 1 : 0)) {
                        // too few points to stroke
                        status = 0;
                    } else {
                        state = closedFlag != 0 ? 4 : 2;
                        status = 1;
                        index = 0;
                        emitIndex = 0;
                    }
                    break;
                case 2:
                    // Start cap at point 0, facing point 1.
                    StrokeGeometry.addCap(output, path.get(0), path.get(1), path.get(0).length,
                        capStyle, halfWidth, scale);
                    index = 1;
                    nextState = 4;
                    state = 7;
                    emitIndex = 0;
                    break;
                case 3:
                    // End cap at the last point, facing the one before it and using that point's
                    // length.
                    StrokeGeometry.addCap(output, path.get(path.size() - 1),
                        path.get(path.size() - 2), path.get(path.size() - 2).length, capStyle,
                        halfWidth, scale);
                    nextState = 6;
                    state = 7;
                    emitIndex = 0;
                    break;
                case 4: {
                    // A closed path also builds the segment that leads back to point 0, so it runs
                    // one index further.
                    boolean finished = closedFlag != 0
                        ? index >= path.size()
                        : index >= path.size() - 1;
                    if (finished) {
                        if (closedFlag != 0) {
                            nextState = 5;
                            state = 8;
                        } else {
                            state = 3;
                        }
                    } else {
                        // A point with flag bit 0x80 set gets join type 4 instead of the
                        // configured join style.
                        int joinType =
                            (((FlaggedPoint) path.get(index)).flags & 0x80) != 0 ? 4 : joinStyle;
                        StrokeGeometry.addStrokeSegment(output, path.peekBack(index),
                            path.peekOpposite(index), path.peekForward(index),
                            path.peekBack(index).length, path.peekOpposite(index).length, halfWidth,
                            joinType, lineFlag, miterLimit, joinTolerance, scale);
                        index++;
                        nextState = state;
                        state = 7;
                        emitIndex = 0;
                    }
                    break;
                }
                // Sets status to 1 so the first backward point comes back as 1, then falls through
                // into state 6.
                case 5:
                    state = 6;
                    status = 1;
                case 6: {
                    // An open path stops at index 1, because both caps already cover its ends; a
                    // closed path goes down to 0.
                    int limit = closedFlag != 0 ? 0 : 1;
                    if (index <= limit) {
                        state = 9;
                        nextState = 10;
                    } else {
                        index--;
                        int joinType =
                            (((FlaggedPoint) path.get(index)).flags & 0x80) != 0 ? 4 : joinStyle;
                        // Uses the same neighbours as the forward side, but with back and forward
                        // swapped and the two lengths swapped, so the outline comes back along the
                        // other side.
                        StrokeGeometry.addStrokeSegment(output, path.peekForward(index),
                            path.peekOpposite(index), path.peekBack(index),
                            path.peekOpposite(index).length, path.peekBack(index).length, halfWidth,
                            joinType, lineFlag, miterLimit, joinTolerance, scale);
                        nextState = state;
                        state = 7;
                        emitIndex = 0;
                    }
                    break;
                }
                case 7: {
                    // Once the whole output list has been returned, control moves on to the saved
                    // nextState.
                    if (emitIndex >= output.size()) {
                        state = nextState;
                    } else {
                        FlaggedPoint point = output.get(emitIndex++);
                        coords[0] = point.x;
                        coords[1] = point.y;
                        return status;
                    }
                    break;
                }
                case 8:
                    state = nextState;
                    // Separates the two sides of a closed outline.
                    return 95;
                case 9:
                    state = nextState;
                    // Marks the end of the outline; the next call returns 0.
                    return 111;
                case 10:
                    status = 0;
                    break;
                default:
                    break;
            }
        }
        return status;
    }
}
