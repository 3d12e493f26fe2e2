/*
 * Runs AES-CBC over ByteSpan data using the platform cipher, keeping the key and chaining vector
 * in an AesContext. setAesKey and setAesIv must come before encryption or decryption. Each call
 * builds a new Cipher from the context and then copies the last ciphertext block into the context
 * vector, which is what lets the next call continue the chain.
 */
package com.daldevo.it.pdf;

import java.security.GeneralSecurityException;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with no padding.
 *
 * <p>A key of 16, 24 or 32 bytes selects AES-128, AES-192 or AES-256. The source must be a
 * multiple of 16 bytes. Successive blocks chain: after a call the initialization vector is the last
 * ciphertext block, so splitting a message into several calls on block boundaries gives the same
 * bytes as encrypting it at once.
 */
public final class AesCbc {

  public static void setAesKey(AesContext context, ByteSpan key) {
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(key, "key");
    int length = key.length();
    if (length != 16 && length != 24 && length != 32) {
      throw new IllegalArgumentException("AES key must be 16, 24 or 32 bytes, got " + length);
    }
    // The key is kept as a byte array and handed to SecretKeySpec on every call.
    context.key = key.toArray();
  }

  public static void setAesIv(AesContext context, ByteSpan iv) {
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(iv, "iv");
    if (iv.length() != 16) {
      throw new IllegalArgumentException("AES IV must be 16 bytes, got " + iv.length());
    }
    for (int index = 0; index < 16; index++) {
      // The (byte) cast keeps the low 8 bits of each value from byteAt.
      context.iv[index] = (byte) iv.byteAt(index);
    }
  }

  /** Encrypts a multiple-of-16-byte span in CBC mode, chaining through the context vector. */
  public static void encryptCbc(AesContext context, MutableByteSpan dest, ByteSpan src) {
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(dest, "dest");
    Objects.requireNonNull(src, "src");
    checkBlockSize(src.length());
    // dest may be longer than src; only its first src.length() bytes are written.
    if (dest.length() < src.length()) {
      throw new IllegalArgumentException(
          "dest is shorter than src: " + dest.length() + " < " + src.length());
    }
    // Returning on empty input skips the IV update, which would otherwise read 16 bytes before the
    // start of an empty array.
    if (src.length() == 0) {
      return;
    }
    byte[] ciphertext = aesCipher(context, Cipher.ENCRYPT_MODE, src.toArray());
    dest.subspan(0, ciphertext.length).copyFrom(ByteSpan.of(ciphertext));
    // When encrypting, the chaining block is the last 16 bytes of the output; for 48 bytes that is
    // bytes 32 to 47.
    updateIv(context, ciphertext);
  }

  /** Decrypts a multiple-of-16-byte span in CBC mode, chaining through the context vector. */
  public static void decryptCbc(AesContext context, MutableByteSpan dest, ByteSpan src) {
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(dest, "dest");
    Objects.requireNonNull(src, "src");
    checkBlockSize(src.length());
    // Decryption requires dest to be exactly the size of src.
    if (dest.length() != src.length()) {
      throw new IllegalArgumentException(
          "dest and src differ in size: " + dest.length() + " != " + src.length());
    }
    if (src.length() == 0) {
      return;
    }
    // When decrypting, the next vector comes from the input ciphertext, taken before dest is
    // written.
    byte[] ciphertext = src.toArray();
    dest.copyFrom(ByteSpan.of(aesCipher(context, Cipher.DECRYPT_MODE, ciphertext)));
    updateIv(context, ciphertext);
  }

  private static byte[] aesCipher(AesContext context, int mode, byte[] data) {
    if (context.key == null) {
      throw new IllegalStateException("cryptAesSetKey has not been called on this context");
    }
    try {
      // With NoPadding, the output length always equals the input length, which the callers rely
      // on when writing dest.
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      cipher.init(
          mode, new SecretKeySpec(context.key, "AES"), new IvParameterSpec(context.iv));
      return cipher.doFinal(data);
    } catch (GeneralSecurityException e) {
      // The key size and block multiple have already been checked, so an exception here comes from
      // the platform.
      throw new IllegalStateException("AES/CBC/NoPadding failed on a validated input", e);
    }
  }

  private static void updateIv(AesContext context, byte[] ciphertext) {
    // Copies the final ciphertext block; callers make sure the input is non-empty and a multiple
    // of 16.
    System.arraycopy(ciphertext, ciphertext.length - 16, context.iv, 0, 16);
  }

  private static void checkBlockSize(int length) {
    // Tests the low four bits; 40 & 15 is 8, so 40 bytes is rejected and 48 is accepted.
    if ((length & 15) != 0) {
      throw new IllegalArgumentException("AES input must be a multiple of 16 bytes, got " + length);
    }
  }
}
