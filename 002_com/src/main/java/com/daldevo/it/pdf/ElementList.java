package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * A growable list of path vertices. Besides indexed access it reads the neighbours of a vertex
 * on a closed outline: {@link #peekBack} the one before (the last for index 0),
 * {@link #peekOpposite} the vertex itself and {@link #peekForward} the one after (the first for
 * the last index).
 */
public final class ElementList<T> {
    private final List<T> items = new ArrayList<>();

    public void add(T item) { items.add(item); }

    public int size() { return items.size(); }

    public T get(int index) { return items.get(index); }

    /** Drops the last element; no-op when empty. */
    public void removeLast() {
        if (!items.isEmpty()) items.remove(items.size() - 1);
    }

    public void clear() { items.clear(); }

    /** The element before {@code index}, wrapping around. */
    public T peekBack(int index) { return items.get((index + items.size() - 1) % items.size()); }

    /** The element at {@code index}. */
    public T peekOpposite(int index) { return items.get(index); }

    /** The element after {@code index}, wrapping around. */
    public T peekForward(int index) { return items.get((index + 1) % items.size()); }
}
