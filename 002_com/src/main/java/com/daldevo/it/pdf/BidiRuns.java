package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A UTF-16 string pre-split into directional runs.
 *
 * <p>Construction splits at run boundaries and decides the directionality:
 * the segment order is reversed when there is at least one right-to-left run
 * and right-to-left runs are at least as many as left-to-right ones.
 */
public final class BidiRuns implements Iterable<BidiRunTracker.Run> {

    private final Chars source;
    private final List<BidiRunTracker.Run> segments = new ArrayList<>();
    private BidiRunTracker.Direction direction = BidiRunTracker.Direction.LEFT;

    public BidiRuns(Chars text) {
        this.source = Objects.requireNonNull(text, "str");
        BidiRunTracker tracker = new BidiRunTracker();
        for (int i = 0; i < text.length(); i++) {
            // On true, completedRun holds the run that ended just before this character.
            if (tracker.accept(text.charAt(i))) {
                segments.add(tracker.completedRun());
            }
        }
        if (tracker.finish()) {
            segments.add(tracker.completedRun());
        }
        // Only RIGHT and LEFT runs are counted; LEFT_WEAK and NEUTRAL runs count for neither side.
        // Runs L, R, L give 1 against 2 and keep their order, while L, R is a tie and is reversed.
        long rtl =
                segments.stream()
                        .filter(s -> s.direction() == BidiRunTracker.Direction.RIGHT)
                        .count();
        long ltr =
                segments.stream()
                        .filter(s -> s.direction() == BidiRunTracker.Direction.LEFT)
                        .count();
        if (rtl > 0 && rtl >= ltr) { // Bidi mode only if RTL found.
            makeRightToLeft();
        }
    }

    public BidiRunTracker.Direction direction() {
        return direction;
    }

    /** Reverses the segment order once, marking the string right-to-left. */
    public void makeRightToLeft() {
        if (direction != BidiRunTracker.Direction.RIGHT) {
            // Reverses run order only. Each run keeps its start and length in the source, and the
            // guard makes a second call a no-op.
            Collections.reverse(segments);
            direction = BidiRunTracker.Direction.RIGHT;
        }
    }

    @Override
    public Iterator<BidiRunTracker.Run> iterator() {
        // Read-only, so callers cannot reorder segments behind the recorded direction.
        return Collections.unmodifiableList(segments).iterator();
    }

    @Override
    public String toString() {
        return "CfxBidiString[" + segments.size() + " segments, " + direction + "]";
    }
}
