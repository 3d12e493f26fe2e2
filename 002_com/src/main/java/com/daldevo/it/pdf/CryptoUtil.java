/*
 * Provides RC4 as a key schedule plus a keystream pass, and MD5 in one-shot or incremental form.
 * Everything works on ByteSpan inputs and MutableByteSpan outputs. An Rc4State carries the stream
 * position across applyRc4 calls, so encrypting data in pieces with one state matches one call
 * over the whole. The MD5 helpers wrap the platform digest in an Md5Context.
 */
package com.daldevo.it.pdf;

import java.util.Objects;

/** RC4 and MD5 over byte spans. */
public final class CryptoUtil {

  /** Runs the RC4 key schedule for the given key. */
  public static void initRc4(Rc4State state, ByteSpan key) {
    Objects.requireNonNull(state, "context");
    Objects.requireNonNull(key, "key");

    int j;
    int i;

    state.iIndex = 0;
    state.jIndex = 0;
    for (i = 0; i < 256; i++) {
      state.sBox[i] = i;
    }
    j = 0;
    for (i = 0; i < 256; i++) {
      int keyLength = key.length();
      // The key repeats over the 256 steps; a 5-byte key uses byte i % 5. An empty key adds 0 at
      // every step instead of dividing by zero. The & 255 keeps j inside the table.
      j = (j + state.sBox[i] + (keyLength != 0 ? key.byteAt(i % keyLength) : 0)) & 255;
      int tmp = state.sBox[i];
      state.sBox[i] = state.sBox[j];
      state.sBox[j] = tmp;
    }
  }

  /** Applies the keystream to a span, updating the per-byte state. */
  public static void applyRc4(Rc4State state, MutableByteSpan data) {
    Objects.requireNonNull(state, "context");
    Objects.requireNonNull(data, "data");

    for (int i = 0; i < data.length(); i++) {
      // Steps the two indices and swaps entries before each output byte, so the state must be
      // shared in order for a stream to stay in step.
      state.iIndex = (state.iIndex + 1) & 255;
      state.jIndex = (state.jIndex + state.sBox[state.iIndex]) & 255;
      int tmp = state.sBox[state.iIndex];
      state.sBox[state.iIndex] = state.sBox[state.jIndex];
      state.sBox[state.jIndex] = tmp;
      int keyByte = state.sBox[(state.sBox[state.iIndex] + state.sBox[state.jIndex]) & 255];
      // XOR works in place, so the same call both encrypts and decrypts.
      data.setByte(i, data.byteAt(i) ^ keyByte);
    }
  }

  /** Encrypts or decrypts a span in place with RC4 under the given key. */
  public static void rc4Crypt(MutableByteSpan data, ByteSpan key) {
    // A fresh state each call, so the keystream always restarts from the key.
    Rc4State state = new Rc4State();
    initRc4(state, key);
    applyRc4(state, data);
  }

  /** Creates a fresh MD5 context with no data hashed yet. */
  public static Md5Context newMd5Context() {
    return new Md5Context();
  }

  /** Computes the MD5 digest of a span in a single call. */
  public static void md5(ByteSpan data, MutableByteSpan digest) {
    Md5Context context = newMd5Context();
    updateMd5(context, data);
    finishMd5(context, digest);
  }

  /** Adds a span's bytes to a running MD5 digest. */
  public static void updateMd5(Md5Context context, ByteSpan data) {
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(data, "data");
    context.getDigest().update(data.toArray());
  }

  /** Completes the MD5 digest into a 16-byte span. */
  public static void finishMd5(Md5Context context, MutableByteSpan digest) {
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(digest, "digest");
    // The length is checked before digest() runs, so a wrong-size span throws and leaves the
    // running hash intact.
    if (digest.length() != 16) {
      throw new IllegalArgumentException("MD5 digest must be 16 bytes, got " + digest.length());
    }
    digest.copyFrom(ByteSpan.of(context.getDigest().digest()));
  }
}
