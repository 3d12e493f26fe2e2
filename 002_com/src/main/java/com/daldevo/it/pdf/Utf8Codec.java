/*
 * Converts between UTF-8 bytes and Java strings without throwing. decodeUtf8 runs a state machine
 * one byte at a time and replaces each malformed or truncated sequence with U+FFFD. encodeUtf8
 * writes one to four bytes per code point. The two methods share no state.
 */
package com.daldevo.it.pdf;

public final class Utf8Codec {

  /**
   * Decodes UTF-8 bytes; malformed sequences become U+FFFD and a byte that breaks a sequence is
   * read again as a lead byte.
   */
  public static String decodeUtf8(PdfName bytes) {
    StringBuilder out = new StringBuilder(bytes.length());
    int remaining = 0;
    int codePoint = 0;
    int filled = 0;
    // lo and hi bound the next continuation byte. They are narrowed only for the first
    // continuation after E0, ED, F0 or F4, which rejects overlong forms, surrogates and values
    // above U+10FFFF.
    int lo = 128;
    int hi = 191;
    for (int i = 0; i < bytes.length(); ) {
      int b = bytes.byteAt(i) & 0xFF;
      if (remaining == 0) {
        if (b <= 0x7F) {
          out.append((char) b);
        } else if (b >= 0xC2 && b <= 0xDF) {
          remaining = 1;
          codePoint = b & 0x1F;
        } else if (b >= 0xE0 && b <= 0xEF) {
          if (b == 0xE0) lo = 160;
          if (b == 0xED) hi = 159;
          remaining = 2;
          codePoint = b & 0x0F;
        } else if (b >= 0xF0 && b <= 0xF4) {
          if (b == 0xF0) lo = 144;
          if (b == 0xF4) hi = 143;
          remaining = 3;
          codePoint = b & 0x07;
        } else {
          // Stray continuation bytes and the lead bytes C0, C1 and F5 to FF each become one
          // U+FFFD.
          out.append('\uFFFD');
        }
        i++;
        continue;
      }
      // Example: in E0 80 the second byte fails because 80 is below A0, so one U+FFFD is written.
      // The 80 is then read again as a lead byte and gives a second U+FFFD.
      if (b < lo || b > hi) {
        remaining = 0;
        codePoint = 0;
        filled = 0;
        lo = 128;
        hi = 191;
        out.append('\uFFFD');
        continue;
      }
      lo = 128;
      hi = 191;
      // Example: E2 82 AC builds 0x2, then 0x82, then 0x20AC.
      codePoint = (codePoint << 6) | (b & 0x3F);
      filled++;
      i++;
      if (filled == remaining) {
        out.appendCodePoint(codePoint);
        remaining = 0;
        codePoint = 0;
        filled = 0;
      }
    }
    // A sequence cut off by the end of input yields a single U+FFFD however many bytes it had.
    if (remaining != 0) out.append('\uFFFD');
    return out.toString();
  }

  /** Encodes text as UTF-8; unpaired surrogates become U+FFFD. */
  public static PdfKey encodeUtf8(String text) {
    PdfStringBuilder out = new PdfStringBuilder(text.length());
    for (int i = 0; i < text.length(); ) {
      char c = text.charAt(i);
      int cp;
      if (Character.isHighSurrogate(c)
          && i + 1 < text.length()
          && Character.isLowSurrogate(text.charAt(i + 1))) {
        cp = Character.toCodePoint(c, text.charAt(i + 1));
        i += 2;
      } else {
        cp = Character.isSurrogate(c) ? 0xFFFD : c;
        i++;
      }
      // Example: U+20AC is written as E2 82 AC. An unpaired surrogate becomes U+FFFD and is
      // written as EF BF BD.
      if (cp < 0x80) {
        out.appendByte((byte) cp);
      } else if (cp < 0x800) {
        out.appendByte((byte) (0xC0 | (cp >> 6)));
        out.appendByte((byte) (0x80 | (cp & 0x3F)));
      } else if (cp < 0x10000) {
        out.appendByte((byte) (0xE0 | (cp >> 12)));
        out.appendByte((byte) (0x80 | ((cp >> 6) & 0x3F)));
        out.appendByte((byte) (0x80 | (cp & 0x3F)));
      } else {
        out.appendByte((byte) (0xF0 | (cp >> 18)));
        out.appendByte((byte) (0x80 | ((cp >> 12) & 0x3F)));
        out.appendByte((byte) (0x80 | ((cp >> 6) & 0x3F)));
        out.appendByte((byte) (0x80 | (cp & 0x3F)));
      }
    }
    return out.toByteString();
  }
}
