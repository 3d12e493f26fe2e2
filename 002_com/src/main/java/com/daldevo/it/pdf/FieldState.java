package com.daldevo.it.pdf;

/**
 * The mutable state of one field event: what a script sees and may change while a key stroke,
 * validation, focus or mouse event runs.
 */
public final class FieldState {
    /** The shift key is down. */
    public boolean shiftDown;
    /** The control key is down. */
    public boolean ctrlDown;
    /** The field's value; a script may replace it. */
    public Chars value = Chars.EMPTY;
    /** The text the key stroke inserts; a script may replace it. */
    public Chars change = Chars.EMPTY;
    /** The text the key stroke would replace. */
    public Chars changeEx = Chars.EMPTY;
    /** The value is being committed rather than typed. */
    public boolean willCommit;
    /** The selection the key stroke replaces. */
    public int selStart;
    public int selEnd;
    /** The event's value has been formatted. */
    public boolean formatted;
    /** The key stroke may be rejected. */
    public boolean keyRejectable;
    /** Whether the script accepted the event. */
    public boolean accepted = true;
}
