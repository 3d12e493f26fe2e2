package com.daldevo.it.codec;

/// Assertion helpers. Every failed check throws [IllegalStateException]: an invariant failure is
/// a programmer error, not a recoverable condition.
///
/// Integer comparisons take `long`, which holds every Java integer width exactly.
public final class Check {

    /**
     * The class holds static helpers only.
     */
    private Check() {}

    // ---- CHECK ----

    /// `CHECK(condition)` — throws (`"CHECK failed."`) iff `condition` is false.
    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("CHECK failed.");
        }
    }

    /// `CHECK(condition)` with a diagnostic message.
    public static void checkMessage(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("CHECK failed: " + message);
        }
    }

    // ---- DCHECK ----

    /// `DCHECK(condition)` — throws (`"DCHECK failed."`) iff `condition` is false.
    public static void debugCheck(boolean condition) {
        // This is always evaluated and always throws on failure. It differs from check only in the
        // message prefix.
        if (!condition) {
            throw new IllegalStateException("DCHECK failed.");
        }
    }

    /// `DCHECK(condition)` with a diagnostic message.
    public static void debugCheckMessage(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("DCHECK failed: " + message);
        }
    }

    // ---- comparison helpers ----

    /// `CHECK_EQ(a, b)` — throws unless `a == b`.
    public static void checkEq(long a, long b) {
        // int arguments widen to long without loss, so mixed widths compare exactly. For example,
        // checkEq(3, 4) throws "CHECK_EQ failed: 3 != 4".
        if (a != b) {
            throw new IllegalStateException("CHECK_EQ failed: " + a + " != " + b);
        }
    }

    /// `CHECK_NE(a, b)` — throws unless `a != b`.
    public static void checkNe(long a, long b) {
        if (a == b) {
            throw new IllegalStateException("CHECK_NE failed: " + a + " == " + b);
        }
    }

    /// `CHECK_LT(a, b)` — throws unless `a < b`.
    public static void checkLt(long a, long b) {
        if (!(a < b)) {
            throw new IllegalStateException("CHECK_LT failed: " + a + " >= " + b);
        }
    }

    /// `CHECK_LE(a, b)` — throws unless `a <= b`.
    public static void checkLe(long a, long b) {
        if (!(a <= b)) {
            throw new IllegalStateException("CHECK_LE failed: " + a + " > " + b);
        }
    }

    /// `CHECK_GT(a, b)` — throws unless `a > b`.
    public static void checkGt(long a, long b) {
        if (!(a > b)) {
            throw new IllegalStateException("CHECK_GT failed: " + a + " <= " + b);
        }
    }

    /// `CHECK_GE(a, b)` — throws unless `a >= b`.
    public static void checkGe(long a, long b) {
        if (!(a >= b)) {
            throw new IllegalStateException("CHECK_GE failed: " + a + " < " + b);
        }
    }

    /// Exception for a path that must not be reached. Callers write `throw Check.notReached();`.
    public static IllegalStateException notReached() {
        // This returns instead of throwing so the call site can write throw, and the compiler then
        // treats the path as ending.
        return new IllegalStateException("NOTREACHED.");
    }
}
