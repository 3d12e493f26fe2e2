/*
 * Holds the AES state for AesCbc: the key bytes, which stay null until setAesKey runs, and the
 * 16-byte chaining vector, which is updated after every call.
 */
package com.daldevo.it.pdf;

public final class AesContext {
  byte[] key;
  final byte[] iv = new byte[16];
}
