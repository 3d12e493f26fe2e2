package com.daldevo.it.pdf;

import java.util.Objects;
import java.util.OptionalInt;

/**
 * Read-only string view over a character span.
 */
public final class StringView {
   /** Empty string view. */
   public static final StringView EMPTY = new StringView(CharSpan.EMPTY);
   private final CharSpan span;

   private StringView(CharSpan span) {
      this.span = span;
   }

   /**
    * Creates a view for a span.
    *
    * @param span the span
    * @return the string view, or empty when the span is empty
    */
   public static StringView ofSpan(CharSpan span) {
      Objects.requireNonNull(span, "span");
      // Every empty span maps to the shared EMPTY instance.
      return span.isEmpty() ? EMPTY : new StringView(span);
   }

   /**
    * Creates a view for a character array.
    *
    * @param chars the characters
    * @return the string view
    */
   public static StringView ofChars(char[] chars) {
      return ofSpan(CharSpan.of(chars));
   }

   /**
    * Creates a view for a character range.
    *
    * @param chars the characters
    * @param offset the start offset
    * @param length the range length
    * @return the string view
    */
   public static StringView ofRange(char[] chars, int offset, int length) {
      return ofSpan(CharSpan.of(chars, offset, length));
   }

   /**
    * Creates a one-character view.
    *
    * @param ch the character
    * @return the string view
    */
   public static StringView ofChar(char ch) {
      // Skips ofSpan because a one-char span is never empty.
      return new StringView(CharSpan.of(new char[] { ch }));
   }

   /**
    * Creates a view from a string.
    *
    * @param text the text
    * @return the string view
    */
   public static StringView ofString(String text) {
      Objects.requireNonNull(text, "text");
      // Empty text returns EMPTY without allocating an array.
      return text.isEmpty() ? EMPTY : ofSpan(CharSpan.of(text.toCharArray()));
   }

   /**
    * Returns the length.
    *
    * @return the view length
    */
   public int length() {
      return span.length();
   }

   /**
    * Tests whether this view is empty.
    *
    * @return whether the view is empty
    */
   public boolean isEmpty() {
      return span.isEmpty();
   }

   /**
    * Returns the underlying span.
    *
    * @return the underlying span
    */
   public CharSpan getSpan() {
      return span;
   }

   /**
    * Tests whether an index is valid.
    *
    * @param index the index
    * @return whether the index is valid
    */
   public boolean isValidIndex(int index) {
      return index >= 0 && index < length();
   }

   /**
    * Tests whether a bound is valid.
    *
    * @param index the bound
    * @return whether the bound is valid
    */
   public boolean isValidBound(int index) {
      return index >= 0 && index <= length();
   }

   /**
    * Returns a character.
    *
    * @param index the index
    * @return the character
    */
   public char charAt(int index) {
      return span.charAt(index);
   }

   /**
    * Finds the first index of a character.
    *
    * @param ch the character
    * @return the index
    */
   public OptionalInt indexOfChar(char ch) {
      for (int i = 0; i < length(); i++) {
         if (charAt(i) == ch) {
            return OptionalInt.of(i);
         }
      }
      return OptionalInt.empty();
   }

   /**
    * Tests whether the view contains a character.
    *
    * @param ch the character
    * @return whether the character exists
    */
   public boolean containsChar(char ch) {
      return indexOfChar(ch).isPresent();
   }

   /**
    * Returns the suffix from an index.
    *
    * @param index the index
    * @return the suffix view
    */
   public StringView fromIndex(int index) {
      // fromIndex(length()) yields EMPTY, because length() is not a valid index.
      return subView(index, length() - index);
   }

   /**
    * Returns a subview.
    *
    * @param index the first index
    * @param count the length
    * @return the subview
    */
   public StringView subView(int index, int count) {
      // Any bad range yields EMPTY instead of throwing.
      if (!isValidIndex(index)) {
         return EMPTY;
      }
      // count must lie in 1..length().
      if (count == 0 || !isValidBound(count)) {
         return EMPTY;
      }
      // Long arithmetic stops index + count from wrapping. Example: length 5, subView(3, 3) ends
      // at 5 and is rejected; subView(3, 2) passes.
      if (((long) index) + count - 1 >= length()) {
         return EMPTY;
      }
      return ofSpan(span.subSpan(index, count));
   }

   /**
    * Returns a prefix view.
    *
    * @param count the prefix length
    * @return the prefix view
    */
   public StringView prefix(int count) {
      return subView(0, count);
   }

   /**
    * Returns a suffix view.
    *
    * @param count the suffix length
    * @return the suffix view
    */
   public StringView suffix(int count) {
      // Asking for more than length() makes the index negative, which gives EMPTY.
      return subView(length() - count, count);
   }

   /**
    * Tests content equality with a byte-string view.
    *
    * @param that the byte-string view
    * @return whether the contents match
    */
   public boolean contentEquals(PdfName that) {
      Objects.requireNonNull(that, "that");
      int len = length();
      if (len != that.length()) {
         return false;
      }
      for (int i = 0; i < len; i++) {
         char ch = charAt(i);
         // Units above 0x7f never match, so only ASCII text can equal a byte string.
         if (ch > 0x7f || ch != that.byteAt(i)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Tests content equality with ASCII case-folding.
    *
    * @param that the byte-string view
    * @return whether the contents match ignoring ASCII case
    */
   public boolean contentEqualsIgnoreCase(PdfName that) {
      Objects.requireNonNull(that, "that");
      int len = length();
      if (len != that.length()) {
         return false;
      }
      for (int i = 0; i < len; i++) {
         char ch = charAt(i);
         // Both sides fold through toLowerAscii; non-ASCII units still fail.
         if (ch > 0x7f || PdfName.toLowerAscii(ch) != PdfName.toLowerAscii(that.byteAt(i))) {
            return false;
         }
      }
      return true;
   }

   /**
    * Compares this view with another view.
    *
    * @param that the other view
    * @return comparison result
    */
   public int compareTo(StringView that) {
      Objects.requireNonNull(that, "that");
      return span.compareTo(that.span);
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      // Equality and hashCode both come from span, so they stay consistent.
      return other instanceof StringView view && span.equals(view.span);
   }

   @Override
   public int hashCode() {
      return span.hashCode();
   }

   @Override
   public String toString() {
      // Unlike the builder, this returns the actual text.
      return new String(span.toArray());
   }
}
