package com.daldevo.it.pdf;

/** A range of variable text from one place to another. */
public final class Selection {

    public Position start;
    public Position end;

    public Selection(Position start, Position end) {
        this.start = start;
        this.end = end;
    }
}
