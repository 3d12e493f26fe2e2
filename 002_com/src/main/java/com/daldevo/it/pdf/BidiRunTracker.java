package com.daldevo.it.pdf;

/**
 * Splits a string into maximal runs of characters sharing a coarse bidi
 * direction: left, weak-left, right, or neutral.
 */
public final class BidiRunTracker {

    /** The grouping coarser than the character's bidi class; R and AL share one bucket. */
    public enum Direction {
        NEUTRAL,
        LEFT,
        RIGHT,
        LEFT_WEAK
    }

    /** A completed run: start index and length, in UTF-16 code units. */
    public record Run(int start, int length, Direction direction) {
    }

    /** The run still being extended. */
    private Run current = new Run(0, 0, Direction.NEUTRAL);

    /** The run most recently closed. */
    private Run completed = new Run(0, 0, Direction.NEUTRAL);

    /** Accepts the next character. Returns whether a run just completed. */
    public boolean accept(char ch) {
        Direction dir =
                switch (CharMirror.category(ch)) {
                    case L -> Direction.LEFT;
                    case AN, EN, NSM, CS, ES, ET, BN -> Direction.LEFT_WEAK;
                    case R, AL -> Direction.RIGHT;
                    default -> Direction.NEUTRAL;
                };

        // The first run starts NEUTRAL, so leading neutral characters extend it without closing
        // anything.
        boolean changed = dir != current.direction();
        if (changed) {
            startRun(dir);
        }
        // Run is a record, so extending the run means replacing it.
        current = new Run(current.start(), current.length() + 1, current.direction());
        return changed;
    }

    /** Closes the final run. Returns whether it is non-empty. */
    public boolean finish() {
        // A neutral placeholder is opened only to move the current run into completed.
        startRun(Direction.NEUTRAL);
        return completed.length() > 0;
    }

    /** The run most recently completed by {@link #accept} or {@link #finish}. */
    public Run completedRun() {
        return completed;
    }

    private void startRun(Direction direction) {
        completed = current;
        // Runs are contiguous: each starts where the previous one ended.
        current = new Run(current.start() + current.length(), 0, direction);
    }
}
