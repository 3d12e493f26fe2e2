/*
 * Wraps MessageDigest through Sha1Context and Sha2Context in start, update and finish steps, and
 * offers one-shot helpers for SHA-256, SHA-384 and SHA-512. A start must come before update or
 * finish, otherwise the context's getDigest throws. Finishing calls digest(), which also resets
 * the MessageDigest, so the same context can hash a new message without another start. copyDigest
 * checks both the destination size and the size produced.
 */
package com.daldevo.it.pdf;

import java.util.Objects;

/** Incremental and one-shot SHA-1 and SHA-256/384/512 digests over byte spans. */
public final class ShaDigests {

  public static void startSha1(Sha1Context context) {
    Objects.requireNonNull(context, "context").start();
  }

  /** Adds one span's bytes to a running SHA-1 digest. */
  public static void updateSha1(Sha1Context context, ByteSpan data) {
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(data, "data");
    context.getDigest().update(data.toArray());
  }

  public static void finishSha1(Sha1Context context, MutableByteSpan digest) {
    Objects.requireNonNull(context, "context");
    // digest() runs before copyDigest checks sizes, so a wrong-size destination still ends and
    // resets the running hash, and that data is lost.
    copyDigest(context.getDigest().digest(), digest, 20, "SHA-1");
  }

  public static void startSha256(Sha2Context context) {
    Objects.requireNonNull(context, "context").start("SHA-256");
  }

  /** Adds one span's bytes to a running SHA-2 digest. */
  public static void updateSha256(Sha2Context context, ByteSpan data) {
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(data, "data");
    context.getDigest().update(data.toArray());
  }

  public static void finishSha256(Sha2Context context, MutableByteSpan digest) {
    Objects.requireNonNull(context, "context");
    copyDigest(context.getDigest().digest(), digest, 32, "SHA-256");
  }

  /** Computes the SHA-256 digest of a span. */
  public static byte[] sha256(ByteSpan data) {
    Sha2Context context = new Sha2Context();
    startSha256(context);
    updateSha256(context, data);
    byte[] digest = new byte[32];
    finishSha256(context, MutableByteSpan.wrap(digest));
    return digest;
  }

  public static void startSha384(Sha2Context context) {
    Objects.requireNonNull(context, "context").start("SHA-384");
  }

  public static void finishSha384(Sha2Context context, MutableByteSpan digest) {
    Objects.requireNonNull(context, "context");
    copyDigest(context.getDigest().digest(), digest, 48, "SHA-384");
  }

  /** Computes the SHA-384 digest of a span. */
  public static byte[] sha384(ByteSpan data) {
    Sha2Context context = new Sha2Context();
    startSha384(context);
    // updateSha256 works for any SHA-2 context; this one was started as SHA-384.
    updateSha256(context, data);
    byte[] digest = new byte[48];
    finishSha384(context, MutableByteSpan.wrap(digest));
    return digest;
  }

  public static void startSha512(Sha2Context context) {
    Objects.requireNonNull(context, "context").start("SHA-512");
  }

  public static void finishSha512(Sha2Context context, MutableByteSpan digest) {
    Objects.requireNonNull(context, "context");
    copyDigest(context.getDigest().digest(), digest, 64, "SHA-512");
  }

  /** Computes the SHA-512 digest of a span. */
  public static byte[] sha512(ByteSpan data) {
    Sha2Context context = new Sha2Context();
    startSha512(context);
    updateSha256(context, data);
    byte[] digest = new byte[64];
    finishSha512(context, MutableByteSpan.wrap(digest));
    return digest;
  }

  private static void copyDigest(
      byte[] digest, MutableByteSpan dest, int expected, String algorithm) {
    Objects.requireNonNull(dest, "digest");
    // The caller's span must exactly match the algorithm's size, for example 20 bytes for SHA-1.
    if (dest.length() != expected) {
      throw new IllegalArgumentException(
          algorithm + " digest must be " + expected + " bytes, got " + dest.length());
    }
    // Catches a finish that does not match the start; a context started as SHA-384 and finished
    // with finishSha256 produces 48 bytes where 32 are expected.
    if (digest.length != expected) {
      throw new IllegalStateException(
          "this context was started for a different algorithm: "
              + algorithm
              + " expects "
              + expected
              + " bytes but the context produced "
              + digest.length);
    }
    dest.copyFrom(ByteSpan.of(digest));
  }
}
