package com.daldevo.it.pdf;

import java.util.Arrays;

/**
 * A device-space path made of move, line and close commands, replayed as a {@link PathCursor}:
 * {@code rewind(int)} rewinds, and {@code next} returns 1 for a move, 2 for a line (130 for the
 * inner points of a flattened curve, so strokes join them smoothly), 79 for a close and 0 at
 * the end.
 */
public final class PathBuilder implements PathCursor {

    private static final int MOVE = 1;
    private static final int LINE = 2;
    private static final int CURVE_POINT = LINE | 0x80;
    private static final int CLOSE = 79;

    private float[] coords = new float[64];
    private int[] commands = new int[32];
    private int count;
    private int cursor;

    public void moveTo(float x, float y) {
        add(x, y, MOVE);
    }

    public void lineTo(float x, float y) {
        add(x, y, LINE);
    }

    /**
     * Appends the flattened curve. With {@code connect} its first point continues the current
     * subpath instead of starting a new one; it is dropped when it repeats the last point.
     */
    public void addCurve(CubicCurve curve, int pathId, boolean connect) {
        float[] point = new float[2];
        curve.rewind(pathId);
        int code = curve.next(point);
        if (TokenTypes.isZero(code)) {
            return;
        }
        if (!connect || !endsWithVertex()) {
            add(point[0], point[1], MOVE);
        } else if (point[0] != coords[2 * count - 2] || point[1] != coords[2 * count - 1]) {
            add(point[0], point[1], LINE);
        }
        float lastX = 0;
        float lastY = 0;
        boolean pending = false;
        while (!TokenTypes.isZero(code = curve.next(point))) {
            // Each point is held back one step, so the curve's end point keeps the plain code.
            if (pending) {
                add(lastX, lastY, CURVE_POINT);
            }
            lastX = point[0];
            lastY = point[1];
            pending = true;
        }
        if (pending) {
            add(lastX, lastY, LINE);
        }
    }

    /** Closes the current subpath; does nothing when it is empty or already closed. */
    public void close() {
        if (endsWithVertex()) {
            add(0, 0, CLOSE);
        }
    }

    @Override
    public void rewind(int pathId) {
        cursor = 0;
    }

    @Override
    public int next(float[] out) {
        if (cursor >= count) {
            return 0;
        }
        out[0] = coords[2 * cursor];
        out[1] = coords[2 * cursor + 1];
        return commands[cursor++];
    }

    private boolean endsWithVertex() {
        return count > 0 && TokenTypes.isInRange1To14(commands[count - 1]);
    }

    private void add(float x, float y, int command) {
        if (count == commands.length) {
            commands = Arrays.copyOf(commands, count * 2);
            coords = Arrays.copyOf(coords, count * 4);
        }
        coords[2 * count] = x;
        coords[2 * count + 1] = y;
        commands[count++] = command;
    }
}
