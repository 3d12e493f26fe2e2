/*
 * Wraps the platform MD5 MessageDigest that CryptoUtil feeds with updateMd5 and finishes with
 * finishMd5.
 */
package com.daldevo.it.pdf;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The state of an MD5 digest being computed incrementally. */
public final class Md5Context {

  private final MessageDigest digest;

  Md5Context() {
    try {
      this.digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      // The Java platform is required to provide MD5, so this is not expected to happen.
      throw new IllegalStateException("MD5 is required by the Java platform", e);
    }
  }

  MessageDigest getDigest() {
    return digest;
  }
}
