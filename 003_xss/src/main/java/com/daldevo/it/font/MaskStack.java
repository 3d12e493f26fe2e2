/*
 * Tracks one boolean flag that starts true, a nesting depth and a growable stack of saved flags.
 * The shared OPERATIONS table maps operations onto these methods. enter and exit move the depth.
 * push saves the flag and starts a fresh group at true. pop restores the saved flag and merges it
 * with the inner one by a join code. The other operations clear the flag only at depth zero.
 */
package com.daldevo.it.font;

/**
 * Tracks a boolean state through nesting depth and saved groups.
 * Saved groups are restored by a join code that decides how the inner
 * state combines with the outer one.
 */
public final class MaskStack {

    /**
     * Never goes below zero, because exit ignores calls made at depth zero.
     */
    private int depth; // nesting depth
    private boolean current;
    /**
     * Grows by doubling when full, so the ninth push copies the eight entries into a new array of
     * 16.
     */
    private boolean[] saved = new boolean[8];
    /**
     * Count of saved entries, which is also the index of the next free slot.
     */
    private int top;

    public MaskStack() {
        reset();
    }

    /** Clear all state. */
    void reset() {
        depth = 0;
        current = true;
        top = 0;
    }

    /** Current state flag. */
    public boolean getCurrent() {
        return current;
    }

    void enter() {
        depth++;
    }

    void exit() {
        // An unbalanced exit is ignored instead of making the depth negative.
        if (depth == 0) return;
        depth--;
    }

    void push() {
        if (top == saved.length) {
            boolean[] grown = new boolean[saved.length * 2];
            System.arraycopy(saved, 0, grown, 0, top);
            saved = grown;
        }
        // The outer flag is saved and the inner group always starts at true, whatever the outer
        // value was.
        saved[top++] = current;
        current = true;
    }

    void pop(int join) {
        boolean under = current;
        // Popping with nothing saved restores false instead of failing.
        current = top == 0 ? false : saved[--top];
        // Join 0 forces true, 1 and 7 keep the inner value, 2 and 8 keep the restored outer value,
        // 5 and 6 AND them, and any other code ORs them; with outer true and inner false, join 5
        // gives false and join 3 gives true.
        switch (join) {
            case 0 -> {
                current = true;
            }
            case 1, 7 -> {
                current = under;
            }
            case 2, 8 -> {
                // The restored state is kept as is.
            }
            case 5, 6 -> {
                current = current && under;
            }
            default -> {
                current = current || under;
            }
        }
    }

    /**
     * Between enter and exit calls the flag is left alone.
     */
    void disableIfTopLevel() {
        if (depth == 0) current = false;
    }


    // --- dispatch table -------------------------------------------------------

    /** Handlers that forward table operations to a MaskStack. */
    public static final OperationTable OPERATIONS = buildOperations();

    /**
     * Every handler casts its subject to MaskStack, so the table works only with MaskStack
     * subjects; the table is sealed after registration.
     */
    private static OperationTable buildOperations() {
        OperationTable ops = OperationTable.create();
        OperationTable.register(ops, (OperationTable.PushClipGlyphOp) (o, subject, paintCode, paintId) -> ((MaskStack) subject).enter());
        OperationTable.register(ops, (OperationTable.PushClipRectangleOp) (o, subject, clipX, clipY, clipW, clipH) -> ((MaskStack) subject).enter());
        OperationTable.register(ops, (OperationTable.PopClipOp) (o, subject) -> ((MaskStack) subject).exit());
        OperationTable.register(ops, (OperationTable.PushGroupOp) (o, subject) -> ((MaskStack) subject).push());
        OperationTable.register(ops, (OperationTable.PopGroupOp) (o, subject, join) -> ((MaskStack) subject).pop(join));
        OperationTable.register(ops, (OperationTable.ColorOp) (o, subject, preserve, join) -> ((MaskStack) subject).disableIfTopLevel());
        OperationTable.register(ops, (OperationTable.ImageOp) (o, subject, source, paintId, start, count, scale, result) -> {
            MaskStack stack = (MaskStack) subject;
            stack.enter();
            stack.disableIfTopLevel();
            stack.exit();
            return true;
        });
        OperationTable.register(ops, (OperationTable.LinearGradientOp) (o, subject, k0, k1, k2, k3, k4, k5, k6) -> ((MaskStack) subject).disableIfTopLevel());
        OperationTable.register(ops, (OperationTable.RadialGradientOp) (o, subject, k0, k1, k2, k3, k4, k5, k6) -> ((MaskStack) subject).disableIfTopLevel());
        OperationTable.register(ops, (OperationTable.SweepGradientOp) (o, subject, key, x0, y0, x1, y1) -> ((MaskStack) subject).disableIfTopLevel());
        OperationTable.seal(ops);
        return ops;
    }
}
