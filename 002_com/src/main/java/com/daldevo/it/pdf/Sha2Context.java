/*
 * Holds one SHA-2 MessageDigest, whose variant is chosen by the name given to start. ShaDigests
 * checks the output length when finishing, which catches a context finished as the wrong variant.
 */
package com.daldevo.it.pdf;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The state of a SHA-256/384/512 digest being computed incrementally. */
public final class Sha2Context {

    private MessageDigest digest;

    /**
     * The algorithm name alone sets the output size, for example 32 bytes for SHA-256 and 64 for
     * SHA-512.
     */
    void start(String algorithm) {
        try {
            this.digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " is required by the Java platform", e);
        }
    }

    MessageDigest getDigest() {
        if (digest == null) {
            throw new IllegalStateException(
                "no SHA-2 start function has been called on this context");
        }
        return digest;
    }
}
