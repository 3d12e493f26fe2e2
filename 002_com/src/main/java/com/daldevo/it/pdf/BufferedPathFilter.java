/*
 * Copies a source path into a PathIterator sink one stretch at a time and hands the sink's output
 * to the caller before reading further. A stretch starts with the remembered point, added with
 * code 1. It ends at a code accepted by TokenTypes.isOne, whose point is kept for the next
 * stretch, at a zero code, or at a hasLowNibble15 code, which is added first.
 */
package com.daldevo.it.pdf;

public class BufferedPathFilter implements PathCursor {

    private PathCursor source;
    private final PathIterator sink;
    /**
     * 0 reads the first point, 1 fills the sink, 2 drains it.
     */
    private int state;
    private int code;
    private float moveX;
    private float moveY;

    protected BufferedPathFilter(PathCursor source, PathIterator sink) {
        this.source = source;
        this.sink = sink;
        this.state = 0;
    }

    @Override
    public void rewind(int pathId) {
        source.rewind(pathId);
        state = 0;
    }

    // Feeds the source one subpath at a time through the sink and hands out the sink's output.
    @Override
    public int next(float[] out) {
        while (true) {
            switch (state) {
                case 0:
                    // out doubles as the source's read buffer, so it needs at least two elements.
                    code = source.next(out);
                    moveX = out[0];
                    moveY = out[1];
                    state = 1;
                    // fall through
                case 1:
                    if (TokenTypes.isZero(code)) return 0;
                    sink.reset();
                    sink.addPoint(moveX, moveY, 1);
                    while (true) {
                        int tmp = source.next(out);
                        if (TokenTypes.isInRange1To14(tmp)) {
                            code = tmp;
                            if (TokenTypes.isOne(code)) {
                                moveX = out[0];
                                moveY = out[1];
                                break;
                            }
                            sink.addPoint(out[0], out[1], code);
                        } else if (TokenTypes.isZero(tmp)) {
                            code = 0;
                            break;
                        } else if (TokenTypes.hasLowNibble15(tmp)) {
                            sink.addPoint(out[0], out[1], tmp);
                            break;
                        }
                    }
                    sink.rewind(0);
                    state = 2;
                    // fall through
                case 2:
                    int r = sink.next(out);
                    // An empty sink goes back to state 1 rather than ending, so 0 reaches the
                    // caller only when the saved code is zero.
                    if (TokenTypes.isZero(r)) {
                        state = 1;
                        continue;
                    }
                    return r;
            }
        }
    }
}
