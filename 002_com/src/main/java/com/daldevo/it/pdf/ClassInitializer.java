package com.daldevo.it.pdf;

/**
 * Runs a class's static initializer, where public classes register their factories and hooks
 * with the internal holders.
 */
public final class ClassInitializer {
    private ClassInitializer() {
    }

    /** Initializes {@code type} if it is not yet initialized. */
    public static void initializeClass(Class<?> type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            // The class object exists, so its loader finds it.
            throw new IllegalStateException(e);
        }
    }
}
