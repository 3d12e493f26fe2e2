package com.daldevo.it.codec;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

/**
 * A system library that a codec hands its work to, loaded by its soname through
 * {@code java.lang.foreign}, so the system's loader finds it wherever it is installed.
 */
final class NativeLibrary {

    private final SymbolLookup lookup;
    private final String soname;

    /**
     * @param soname        the library's soname, e.g. {@code libwebp.so.7}
     * @param debianPackage the Debian package that installs it, named in the error
     * @throws IllegalStateException if the library is not installed
     */
    NativeLibrary(String soname, String debianPackage) {
        this.soname = soname;
        try {
            lookup = SymbolLookup.libraryLookup(soname, Arena.global());
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(soname + " is not installed (Debian package " + debianPackage + ")", e);
        }
    }

    /** A handle calling the library's function {@code name}. */
    MethodHandle function(String name, FunctionDescriptor descriptor) {
        return Linker.nativeLinker().downcallHandle(address(name), descriptor);
    }

    /** The address of the library's symbol {@code name}. */
    MemorySegment address(String name) {
        return lookup.find(name).orElseThrow(() -> new IllegalStateException(soname + " has no " + name));
    }
}
