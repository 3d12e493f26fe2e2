package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.Objects;

/**
 * Growable UTF-16 text buffer.
 */
public final class WideStringBuilder {
   /**
    * Only the first size entries are content; the rest is spare capacity. 0 <= size <=
    * buffer.length holds throughout.
    */
   private char[] buffer;
   private int size;

   /**
    * Creates an empty builder.
    */
   public WideStringBuilder() {
      this(16);
   }

   /**
    * Creates an empty builder with a capacity hint.
    *
    * @param capacity the initial capacity
    */
   public WideStringBuilder(int capacity) {
      if (capacity < 0) {
         throw new IllegalArgumentException("Negative capacity: " + capacity);
      }
      this.buffer = new char[capacity];
      this.size = 0;
   }

   /**
    * Creates a builder initialized from text.
    *
    * @param text the initial text
    */
   public WideStringBuilder(Chars text) {
      Objects.requireNonNull(text, "str");
      // The array starts exactly full, so the first append grows it.
      this.buffer = text.toCharArray();
      this.size = buffer.length;
   }

   /**
    * Returns the current length.
    *
    * @return the length in UTF-16 code units
    */
   public int length() {
      return size;
   }

   /**
    * Returns a char at an index.
    *
    * @param index the index
    * @return the character
    */
   public char charAt(int index) {
      Objects.checkIndex(index, size);
      return buffer[index];
   }

   /**
    * Sets a char at an index.
    *
    * @param index the index
    * @param ch the replacement character
    */
   public void setCharAt(int index, char ch) {
      Objects.checkIndex(index, size);
      buffer[index] = ch;
   }

   /**
    * Ensures the backing array can hold the given number of code units.
    * The current length is left unchanged.
    *
    * @param newLength the length to reserve capacity for
    */
   public void setLength(int newLength) {
      if (newLength < 0) {
         throw new IllegalArgumentException("Negative length: " + newLength);
      }
      // Only ever grows the array. Values at or below the current capacity do nothing.
      ensureCapacity(newLength);
   }

   /**
    * Appends one UTF-16 code unit.
    *
    * @param ch the character
    * @return this builder
    */
   public WideStringBuilder append(char ch) {
      ensureCapacity(size + 1);
      buffer[size++] = ch;
      return this;
   }

   /**
    * Appends a string view.
    *
    * @param view the view
    * @return this builder
    */
   public WideStringBuilder appendView(StringView view) {
      Objects.requireNonNull(view, "view");
      int len = view.length();
      if (len == 0) {
         return this;
      }
      ensureCapacity(size + len);
      CharSpan span = view.getSpan();
      span.copyTo(buffer, size);
      size += len;
      return this;
   }

   /**
    * Appends an immutable string.
    *
    * @param text the string
    * @return this builder
    */
   public WideStringBuilder appendString(Chars text) {
      Objects.requireNonNull(text, "str");
      return appendView(text.view());
   }

   /**
    * Appends text.
    *
    * @param text the text
    * @return this builder
    */
   public WideStringBuilder appendText(String text) {
      Objects.requireNonNull(text, "text");
      if (text.isEmpty()) {
         return this;
      }
      ensureCapacity(size + text.length());
      text.getChars(0, text.length(), buffer, size);
      size += text.length();
      return this;
   }

   /**
    * Deletes a code-unit range.
    *
    * @param start the first inclusive UTF-16 index
    * @param count the number of UTF-16 code units to remove
    * @return the resulting length
    */
   public int delete(int start, int count) {
      int len = size;
      // Bad ranges leave the text unchanged and return the current length rather than throwing.
      // With a positive count, start == len also ends up here via the end check.
      if (count <= 0 || start < 0 || start > len) {
         return len;
      }
      // Computed as long so start + count cannot wrap past Integer.MAX_VALUE. Such a range fails
      // the next check.
      long end = (long) start + count;
      if (end > len) {
         return len;
      }
      // Shifts the tail left over the removed range. Example: size 10, delete(2, 3) moves 5 units
      // from index 5 to index 2 and leaves size 7.
      System.arraycopy(buffer, (int) end, buffer, start, (int) (len - end));
      size = len - count;
      return size;
   }

   /**
    * Replaces every occurrence of a view with another view.
    *
    * @param oldStr the text to replace
    * @param newStr the replacement text
    * @return the number of replacements
    */
   public int replaceAll(StringView oldStr, StringView newStr) {
      Objects.requireNonNull(oldStr, "oldStr");
      Objects.requireNonNull(newStr, "newStr");
      // An empty needle would match at every index, so it counts as no match.
      if (size == 0 || oldStr.isEmpty()) {
         return 0;
      }
      int oldLen = oldStr.length();
      int count = 0;
      int from = 0;
      int found;
      // First pass only counts matches. Jumping past each match keeps them non-overlapping, so
      // "aa" occurs twice in "aaaa", not three times.
      while ((found = indexOfView(oldStr, from)) >= 0) {
         count++;
         from = found + oldLen;
      }
      if (count == 0) {
         return 0;
      }
      // Example: size 10 with 2 matches of length 3 replaced by length 1 gives 10 + 2 * (1 - 3) =
      // 6.
      int newSize = size + count * (newStr.length() - oldLen);
      // Everything matched and the replacement is empty. The old array is kept for reuse.
      if (newSize == 0) {
         size = 0;
         return count;
      }
      char[] result = new char[newSize];
      int src = 0;
      int dst = 0;
      for (int n = 0; n < count; n++) {
         // The buffer is unchanged and src advances exactly as from did, so this finds the same
         // matches in the same order and is never -1 here.
         int matchAt = indexOfView(oldStr, src);
         int gap = matchAt - src;
         System.arraycopy(buffer, src, result, dst, gap);
         dst += gap;
         CharSpan newSpan = newStr.getSpan();
         newSpan.copyTo(result, dst);
         dst += newStr.length();
         src = matchAt + oldLen;
      }
      // Copies whatever follows the last match.
      System.arraycopy(buffer, src, result, dst, size - src);
      // The new array has no spare capacity; the next append will grow it.
      buffer = result;
      size = newSize;
      return count;
   }

   /**
    * Trims trailing copies of a character.
    *
    * @param ch the character to trim
    */
   public void stripTrailing(char ch) {
      stripTrailingAny(StringView.ofChar(ch));
   }

   /**
    * Trims trailing characters contained in {@code targets}.
    *
    * @param targets the characters to trim
    */
   public void stripTrailingAny(StringView targets) {
      Objects.requireNonNull(targets, "targets");
      if (targets.isEmpty() || size == 0) {
         return;
      }
      int end = size;
      // May walk back to zero and empty the builder.
      while (end > 0 && targets.containsChar(buffer[end - 1])) {
         end--;
      }
      size = end;
   }

   /**
    * Clears the builder without releasing its backing array.
    */
   public void clear() {
      size = 0;
   }

   /**
    * Returns a read-only view of current contents.
    *
    * @return the current string view
    */
   public StringView view() {
      return size == 0 ? StringView.EMPTY : StringView.ofRange(buffer, 0, size);
   }

   /**
    * Creates an immutable string from current contents.
    *
    * @return the immutable string
    */
   public Chars toText() {
      // The copy is exactly size units long, so later edits to this builder do not reach the
      // returned text.
      return size == 0 ? Chars.EMPTY : Chars.wrap(Arrays.copyOf(buffer, size));
   }

   /**
    * Plain left-to-right search for the first match at or after from; -1 if none. When the needle
    * is longer than what remains, last < from and the loop never runs.
    */
   private int indexOfView(StringView needle, int from) {
      int len = needle.length();
      int last = size - len;
      int i = from;
      search:
      while (i <= last) {
         for (int j = 0; j < len; j++) {
            if (buffer[i + j] != needle.charAt(j)) {
               // On a mismatch, moves the start by one and restarts the comparison.
               i++;
               continue search;
            }
         }
         return i;
      }
      return -1;
   }

   private void ensureCapacity(int minCapacity) {
      if (minCapacity <= buffer.length) {
         return;
      }
      // Doubling keeps repeated appends cheap. Example: capacity 16 needing 17 grows to 32, but
      // needing 40 grows to 40.
      int grown = Math.max(minCapacity, buffer.length * 2);
      if (grown < 0) {
         grown = minCapacity;
      }
      buffer = Arrays.copyOf(buffer, grown);
   }

   @Override
   public String toString() {
      // Reports size and capacity, not the text.
      return "WideStringBuilder[" + size + " of " + buffer.length + " code units]";
   }
}
