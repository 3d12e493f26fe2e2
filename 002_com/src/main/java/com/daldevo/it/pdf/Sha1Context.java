/*
 * Holds a SHA-1 MessageDigest that exists only after start. getDigest throws until then, so
 * ShaDigests must call startSha1 before any update or finish.
 */
package com.daldevo.it.pdf;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The state of a SHA-1 digest being computed incrementally. */
public final class Sha1Context {

    private MessageDigest digest;

    /**
     * Calling it again replaces the digest, dropping any data hashed so far.
     */
    void start() {
        try {
            this.digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is required by the Java platform", e);
        }
    }

    MessageDigest getDigest() {
        if (digest == null) {
            throw new IllegalStateException("cryptSha1Start has not been called on this context");
        }
        return digest;
    }
}
