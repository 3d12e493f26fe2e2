package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * Immutable heap-backed string of UTF-16 code units in a {@code char[]}, with
 * conversions from and to byte strings.
 *
 * <p>A {@link StringView} is a window over such code units; {@link #view()}
 * gives one over this string.
 */
public final class Chars {

  /**
   * The shared empty string. Factories and substrings of length zero return
   * this.
   */
  public static final Chars EMPTY = new Chars(new char[0]);

  /**
   * The six ASCII whitespace characters trimmed by {@link #trim},
   * {@link #trimStart}, and {@link #trimEnd}.
   */
  private static final char[] WHITESPACE = {'\t', '\n', 0x0B, 0x0C, '\r', ' '};

  /** The backing array. Never mutated after construction. */
  private final char[] chars;

  /**
   * Lazily-computed hash. Zero means "not yet computed"; a computed hash of 0
   * is simply recomputed on demand.
   */
  private int hash;

  /**
   * Stores the array without copying. Immutability depends on no caller writing to the array
   * afterwards.
   */
  private Chars(char[] chars) {
    this.chars = chars;
  }

  /**
   * A new string owning a private copy of {@code raw}.
   *
   * @throws NullPointerException if {@code raw} is null
   */
  public static Chars of(char[] raw) {
    Objects.requireNonNull(raw, "chars");
    if (raw.length == 0) {
      return EMPTY;
    }
    // The clone keeps later writes to raw from showing in this string.
    return new Chars(raw.clone());
  }

  /**
   * A new string holding a copy of {@code view}.
   *
   * @throws NullPointerException if {@code view} is null
   */
  public static Chars fromView(StringView view) {
    Objects.requireNonNull(view, "view");
    if (view.isEmpty()) {
      return EMPTY;
    }
    return new Chars(view.getSpan().toArray());
  }

  /**
   * The concatenation {@code first + second} as a new string. Two empty inputs
   * give {@link #EMPTY}.
   *
   * @throws NullPointerException if either view is null
   */
  public static Chars concat(StringView first, StringView second) {
    Objects.requireNonNull(first, "first");
    Objects.requireNonNull(second, "second");
    int total = first.length() + second.length();
    if (total == 0) {
      return EMPTY;
    }
    char[] out = new char[total];
    first.getSpan().copyTo(out, 0);
    second.getSpan().copyTo(out, first.length());
    return new Chars(out);
  }

  /** Wraps a single code unit as a string. */
  public static Chars ofChar(char c) {
    // Always returns a new one-char string, even for NUL; EMPTY is never returned here.
    return new Chars(new char[] { c });
  }

  /**
   * A new string holding the UTF-16 code units of {@code text}.
   *
   * @throws NullPointerException if {@code text} is null
   */
  public static Chars ofString(String text) {
    Objects.requireNonNull(text, "text");
    if (text.isEmpty()) {
      return EMPTY;
    }
    return new Chars(text.toCharArray());
  }

  /** A string holding the base-10 text of a 32-bit signed integer. */
  public static Chars ofInt(int value) {
    return ofString(Integer.toString(value));
  }

  /**
   * A new string from ASCII bytes, stripping the top bit. Every byte is
   * converted — bytes from {@code 0x80} up are masked, not dropped.
   */
  public static Chars fromAscii(PdfName str) {
    Objects.requireNonNull(str, "str");
    char[] result = new char[str.length()];
    for (int i = 0; i < result.length; i++) {
      // The mask clears the top bit, so byte 0xC1 becomes 'A' (0x41).
      result[i] = (char) (str.byteAt(i) & 0x7F);
    }
    return result.length == 0 ? EMPTY : new Chars(result);
  }

  /** A new string from Latin-1 bytes — each byte becomes exactly one char. */
  public static Chars fromLatin1(PdfName str) {
    Objects.requireNonNull(str, "str");
    char[] buf = new char[str.length()];
    for (int i = 0; i < buf.length; i++) {
      buf[i] = (char) str.byteAt(i);
    }
    return buf.length == 0 ? EMPTY : new Chars(buf);
  }

  /**
   * A new string from UTF-8 bytes, decoding sequences of up to 4 bytes.
   * Continuation bytes outside a sequence and lead bytes from {@code 0xF8} up
   * are skipped; an ASCII byte ends any open sequence.
   */
  public static Chars fromUtf8(PdfName str) {
    Objects.requireNonNull(str, "str");
    if (str.isEmpty()) {
      return EMPTY;
    }
    // A builder, not a fixed char[]: a supplementary scalar takes two chars.
    WideStringBuilder builder = new WideStringBuilder(str.length());
    int windowSize = 0;
    int unicode = 0;
    for (int index = 0; index < str.length(); index++) {
      int ch = str.byteAt(index);
      if (ch < 0x80) {
        // An ASCII byte drops any unfinished sequence.
        windowSize = 0;
        appendCodePoint(builder, ch);
      } else if (ch < 0xC0 /* 1 0 x x x x x x */) {
        if (windowSize > 0) {
          windowSize--;
          // Example: E2 82 AC starts with 2, then (2 << 6) | 2 = 0x82, then (0x82 << 6) | 0x2C =
          // 0x20AC.
          unicode = (unicode << 6) | (ch & 0x3F);
          if (windowSize == 0) {
            appendCodePoint(builder, unicode);
          }
        }
      } else if (ch < 0xE0 /* 1 1 0 x x x x x, 5 bits */) {
        // A new lead byte overwrites any unfinished sequence and drops it.
        windowSize = 1;
        unicode = ch & 0x1F;
      } else if (ch < 0xF0 /* 1 1 1 0 x x x x, 4 bits */) {
        windowSize = 2;
        unicode = ch & 0x0F;
      } else if (ch < 0xF8 /* 1 1 1 1 0 x x x, 3 bits */) {
        windowSize = 3;
        unicode = ch & 0x07;
      } else {
        // Bytes 0xF8 to 0xFF start nothing and cancel any open sequence.
        windowSize = 0;
      }
    }
    return builder.toText();
  }

  /**
   * A new string from little-endian UTF-16 bytes (low byte first), one
   * {@code char} per byte pair; a trailing odd byte is ignored.
   */
  public static Chars fromUtf16Le(ByteSpan data) {
    Objects.requireNonNull(data, "data");
    if (data.isEmpty()) {
      return EMPTY;
    }
    char[] buffer = new char[data.length() / 2];
    int count = 0;
    // index + 1 < length stops before a trailing odd byte, so 5 bytes give 2 chars.
    for (int index = 0; index + 1 < data.length(); index += 2) {
      int ch = data.byteAt(index);
      ch |= data.byteAt(index + 1) << 8;
      buffer[count++] = (char) ch;
    }
    // A single input byte forms no pair, so count is 0 and EMPTY is returned.
    return count == 0 ? EMPTY : new Chars(Arrays.copyOf(buffer, count));
  }

  /** A new string from big-endian UTF-16 bytes; same pair handling as {@link #fromUtf16Le}. */
  public static Chars fromUtf16Be(ByteSpan data) {
    Objects.requireNonNull(data, "data");
    if (data.isEmpty()) {
      return EMPTY;
    }
    char[] buffer = new char[data.length() / 2];
    int count = 0;
    for (int index = 0; index + 1 < data.length(); index += 2) {
      int ch = data.byteAt(index) << 8;
      ch |= data.byteAt(index + 1);
      buffer[count++] = (char) ch;
    }
    return count == 0 ? EMPTY : new Chars(Arrays.copyOf(buffer, count));
  }

  /**
   * Appends {@code codePoint} as one code unit, or as a surrogate pair beyond
   * the BMP; values above U+10FFFF are dropped.
   */
  private static void appendCodePoint(WideStringBuilder builder, int codePoint) {
    // A four-byte sequence can decode as high as 0x1FFFFF. For example, F4 90 80 80 gives
    // 0x110000, which is silently dropped.
    if (codePoint > 0x10FFFF) {
      return;
    }
    if (codePoint < 0x10000) {
      builder.append((char) codePoint);
    } else {
      // The checks above limit codePoint to 0x10000..0x10FFFF, so highSurrogate and lowSurrogate
      // never throw here.
      builder.append(Surrogates.highSurrogate(codePoint));
      builder.append(Surrogates.lowSurrogate(codePoint));
    }
  }

  /** Wraps {@code array} as the backing of a new string without copying it. */
  static Chars wrap(char[] array) {
    // The array becomes the backing store, and the caller must not write to it afterwards.
    return array.length == 0 ? EMPTY : new Chars(array);
  }

  // --- size and element access ---------------------------------------------

  /** The number of code units. */
  public int length() {
    return chars.length;
  }

  /** True if this string holds no characters. */
  public boolean isEmpty() {
    return chars.length == 0;
  }

  /**
   * The char at {@code index}, range-checked.
   *
   * @throws IndexOutOfBoundsException if {@code index} is negative or at/past {@link #length()}
   */
  public char charAt(int index) {
    Objects.checkIndex(index, chars.length);
    return chars[index];
  }

  /**
   * Same as {@link #charAt}.
   *
   * @throws IndexOutOfBoundsException if {@code index} is negative or at/past {@link #length()}
   */
  public char charAtChecked(int index) {
    return charAt(index);
  }

  /** True iff {@code index} names a code unit of this string. */
  public boolean isValidIndex(int index) {
    return index >= 0 && index < chars.length;
  }

  /** The first code unit, or 0 for an empty string. */
  public char first() {
    // A returned 0 cannot be told apart from a real leading or trailing NUL.
    return isEmpty() ? 0 : chars[0];
  }

  /** The last code unit, or 0 for an empty string. */
  public char last() {
    return isEmpty() ? 0 : chars[chars.length - 1];
  }

  // --- views and direct access ---------------------------------------------

  /** A view over all code units of this string. */
  public StringView view() {
    return isEmpty() ? StringView.EMPTY : StringView.ofChars(chars);
  }

  /** A copy of the backing array. */
  public char[] toCharArray() {
    return chars.clone();
  }

  /** Encodes this string in the {@link Codepage#DEF_ANSI} code page. */
  public PdfKey toAnsiBytes() {
    // Size probe, then fill.
    int n = CharsetMap.narrowInto(Codepage.DEF_ANSI, view(), MutableByteSpan.EMPTY);
    if (n == 0) return PdfKey.EMPTY;
    var dst = MutableByteSpan.allocate(n);
    CharsetMap.narrowInto(Codepage.DEF_ANSI, view(), dst);
    return PdfKey.wrap(dst.toArray());
  }

  /** Encodes this string to bytes by keeping the low 8 bits of each code unit. */
  public PdfKey toLatin1Bytes() {
    byte[] result = new byte[chars.length];
    for (int i = 0; i < chars.length; i++) {
      // The high byte is lost, so a char above U+00FF keeps only its low 8 bits (U+20AC becomes
      // 0xAC).
      result[i] = (byte) (chars[i] & 0xFF);
    }
    return PdfKey.wrap(result);
  }

  /** Encodes this string with {@link NumberParser#encodeUtf8}. */
  public PdfKey toUtf8Bytes() {
    return NumberParser.encodeUtf8(view());
  }

  /** The encoded length of {@link NumberParser#encodeUtf8}. */
  public int utf8Length() {
    return NumberParser.encodeUtf8(view()).length();
  }

  /** A new string decoded from {@code bstr} in the {@link Codepage#DEF_ANSI} code page. */
  public static Chars fromAnsi(PdfName bstr) {
    Objects.requireNonNull(bstr, "bstr");
    // Size probe, then fill.
    int n = CharsetMap.copyBytesToChars(Codepage.DEF_ANSI, bstr, new char[0]);
    if (n == 0) return EMPTY;
    var dst = new char[n];
    CharsetMap.copyBytesToChars(Codepage.DEF_ANSI, bstr, dst);
    return wrap(dst);
  }

  /** {@link #fromAnsi(PdfName)} over a whole byte array. */
  public static Chars fromAnsi(byte[] bytes) {
    return fromAnsi(PdfName.of(bytes));
  }

  /**
   * Compares this string's view with {@code other}.
   *
   * @throws NullPointerException if {@code other} is null
   */
  public int compareTo(StringView other) {
    Objects.requireNonNull(other, "other");
    return view().compareTo(other);
  }

  // --- substrings and prefixes ---------------------------------------------

  /** The suffix starting at {@code firstIndex}, as a fresh string. */
  public Chars tail(int firstIndex) {
    return fromView(view().fromIndex(firstIndex));
  }

  /** A fresh string of {@code count} code units starting at {@code firstIndex}. */
  public Chars substring(int firstIndex, int count) {
    return fromView(view().subView(firstIndex, count));
  }

  /** The leading {@code count} code units as a fresh string. */
  public Chars head(int count) {
    return fromView(view().prefix(count));
  }

  /** The last {@code count} code units as a fresh string. */
  public Chars trimHead(int count) {
    return fromView(view().suffix(count));
  }

  // --- searching -----------------------------------------------------------

  /** The index of the first {@code ch} at or after {@code start}, or empty if none / bad start. */
  public OptionalInt indexOf(char ch, int start) {
    // A negative start or a start at or past the end returns empty instead of throwing.
    if (!isValidIndex(start)) {
      return OptionalInt.empty();
    }
    for (int i = start; i < chars.length; i++) {
      if (chars[i] == ch) {
        return OptionalInt.of(i);
      }
    }
    return OptionalInt.empty();
  }

  /** The index of the first {@code ch}, or empty if none. */
  public OptionalInt indexOf(char ch) {
    return indexOf(ch, 0);
  }

  /**
   * The index of the first occurrence of {@code str} at or after {@code start},
   * or empty if none / bad start / {@code str} empty or too long.
   *
   * @throws NullPointerException if {@code str} is null
   */
  public OptionalInt indexOf(StringView str, int start) {
    Objects.requireNonNull(str, "str");
    if (!isValidIndex(start)) {
      return OptionalInt.empty();
    }
    int m = str.length();
    // An empty needle is never found. Comparing m against length - start avoids overflowing start
    // + m.
    if (m == 0 || m > chars.length - start) {
      return OptionalInt.empty();
    }
    // last is the final start position where the whole needle still fits.
    for (int scan = start, last = chars.length - m; scan <= last; ++scan) {
      boolean mismatch = false;
      for (int k = 0; k < m; ++k) {
        if (chars[scan + k] != str.charAt(k)) {
          mismatch = true;
          break;
        }
      }
      if (!mismatch) {
        return OptionalInt.of(scan);
      }
    }
    return OptionalInt.empty();
  }

  /** The index of the first occurrence of {@code str}, or empty if none. */
  public OptionalInt indexOf(StringView str) {
    return indexOf(str, 0);
  }

  /** True if this string contains {@code ch}. */
  public boolean contains(char ch) {
    return indexOf(ch, 0).isPresent();
  }

  /** True if this string contains {@code str}. */
  public boolean contains(StringView str) {
    return indexOf(str, 0).isPresent();
  }

  // --- case conversion -------------------------------------------------------

  /** This string lowercased with {@link Character#toLowerCase(char)}, up to the first NUL. */
  public Chars changeCaseLower() {
    return changeCase(true);
  }

  /** This string uppercased with {@link Character#toUpperCase(char)}, up to the first NUL. */
  public Chars changeCaseUpper() {
    return changeCase(false);
  }

  private Chars changeCase(boolean lower) {
    if (isEmpty()) {
      return this;
    }
    char[] dst = null;
    for (int i = 0; i < chars.length; i++) {
      char ch = chars[i];
      // Chars from the first NUL on keep their original case, because dst is a full clone.
      if (ch == 0) {
        break;
      }
      // Character.toLowerCase(char) maps one char to one char, so the length never changes.
      char newch = lower ? Character.toLowerCase(ch) : Character.toUpperCase(ch);
      if (newch != ch) {
        if (dst == null) {
          // The array is cloned only on the first change; if nothing changes, this instance is
          // returned.
          dst = chars.clone();
        }
        dst[i] = newch;
      }
    }
    return dst == null ? this : new Chars(dst);
  }

  // --- trimming -------------------------------------------------------------

  /** This string with leading and trailing whitespace removed. */
  public Chars trim() {
    // Each step copies only when it removes something. An all-whitespace string becomes EMPTY in
    // trimEnd, and trimStart then returns it unchanged.
    return trimEnd().trimStart();
  }

  /** This string with leading whitespace removed. */
  public Chars trimStart() {
    int start = 0;
    while (start < chars.length && isWhitespace(chars[start])) {
      ++start;
    }
    return start == 0 ? this : substring(start, chars.length - start);
  }

  /** This string with trailing whitespace removed. */
  public Chars trimEnd() {
    int last = chars.length;
    while (last > 0 && isWhitespace(chars[last - 1])) {
      --last;
    }
    if (last == chars.length) {
      return this;
    }
    return last == 0 ? EMPTY : substring(0, last);
  }

  private static boolean isWhitespace(char ch) {
    // Only these six ASCII chars count, so U+00A0 and other Unicode spaces are kept.
    for (char w : WHITESPACE) {
      if (ch == w) {
        return true;
      }
    }
    return false;
  }

  // --- prefix / suffix ------------------------------------------------------

  /** True if this string starts with the bytes {@code str}. */
  public boolean startsWith(PdfName str) {
    return view().prefix(str.length()).contentEquals(str);
  }

  /** True if this string ends with the bytes {@code str}. */
  public boolean endsWith(PdfName str) {
    return view().suffix(str.length()).contentEquals(str);
  }

  // --- Object / value semantics --------------------------------------------

  /** Two strings are equal iff they hold the same code units. */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The instanceof pattern is false for null and for any other type.
    return o instanceof Chars that && Arrays.equals(chars, that.chars);
  }

  /** Content-derived hash, lazily computed and cached. */
  @Override
  public int hashCode() {
    int h = hash;
    // Unsynchronized, so concurrent callers may each compute the hash, but they all store the same
    // value. An empty string always hashes to 0.
    if (h == 0 && chars.length > 0) {
      h = Arrays.hashCode(chars);
      hash = h;
    }
    return h;
  }

  /** The code units as a Java string. */
  @Override
  public String toString() {
    return new String(chars);
  }
}
