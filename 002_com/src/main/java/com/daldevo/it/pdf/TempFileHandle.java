package com.daldevo.it.pdf;

import java.nio.file.Path;

/**
 * A {@link SpanFilter} backed by a file at {@link #getPath()}, released on close.
 */
public interface TempFileHandle extends SpanFilter, AutoCloseable {

    Path getPath();

    /**
     * This narrows AutoCloseable's close to throw no checked exception.
     */
    @Override
    void close();
}
