/*
 * Holds integer kind codes and int tables built once at class initialization from the characters
 * of string literals. toShortCodeTable concatenates each table's strings and checks the count
 * against the declared size, so a literal of the wrong length fails initialization rather than
 * leaving a partly filled table.
 */
package com.daldevo.it.font;

final class CharTables
{
  static final int DEFAULT_TABLE_SIZE = 9;

  static final int MAX_SIZE = 32;

  static final int FIRST_KIND = 1;

  static final int SECOND_KIND = 18;

  static final int THIRD_KIND = 3;

  static final int FOURTH_KIND = 11;

  static final int FIFTH_KIND = 10;

  static final int SIXTH_KIND = 4;

  static final int SEVENTH_KIND = 2;

  static final int EIGHTH_KIND = 35;

  static final int NINTH_KIND = 41;

  static final int TENTH_KIND = 36;

  static final int ELEVENTH_KIND = 37;

  static final int TWELFTH_KIND = 38;

  static final int THIRTEENTH_KIND = 39;

  static final int FOURTEENTH_KIND = 15;

  static final int FIFTEENTH_KIND = 8;

  static final int SIXTEENTH_KIND = 57;

  static final int SEVENTEENTH_KIND = 20;

  static final int EIGHTEENTH_KIND = 21;

  static final int NINETEENTH_KIND = 22;

  static final int TWENTIETH_KIND = 23;

  static final int TWENTY_FIRST_KIND = 40;

  static final int TWENTY_SECOND_KIND = 6;

  static final int TWENTY_THIRD_KIND = 5;

  static final int NONE_KIND = 0;
  /**
   * DEFAULT_KIND and ZERO_KIND share 0 with NONE_KIND, so comparisons cannot tell the three apart;
   * UNSET_KIND is -1, below every other kind here.
   */
  static final int DEFAULT_KIND = 0;
  static final int UNSET_KIND = -1;
  static final int ZERO_KIND = 0;

  private CharTables() {
  }

  /**
   * This is the only table built with shortCodes false, so its entries stay within 0 to 65535.
   */
  static final int[] DEFAULT_TABLE = toShortCodeTable(false, 107,
     new String[] { "" });

  static final int[] VOWEL_TABLE = toShortCodeTable(true, 53,
    new String[] { "" });

  static final int[] CONSONANT_TABLE = toShortCodeTable(true, 53,
    new String[] { "" });

  static final int[] MATRA_TABLE = toShortCodeTable(true, 2837,
    new String[] { "" });

  static final int[] HALANT_TABLE = toShortCodeTable(true, 61,
    new String[] { "" });

  static final int[] NUKTA_TABLE = toShortCodeTable(true, 61,
    new String[] { "" });

  static final int[] REPH_TABLE = toShortCodeTable(true, 53,
    new String[] { "" });

  static final int[] BELOW_TABLE = toShortCodeTable(true, 53,
    new String[] { "" });

  static final int[] ABOVE_TABLE = toShortCodeTable(true, 53,
    new String[] { "" });

  // Unpacks the characters of the given strings into a table of the expected size.
  private static int[] toShortCodeTable(boolean shortCodes, int size, String[] strings) {
    int[] table = new int[size];
    int index = 0;
    for (String str : strings) {
      for (int charIndex = 0; charIndex < str.length(); ++charIndex) {
        char ch = str.charAt(charIndex);
        // index is not reset per string, so later strings continue where earlier ones stopped;
        // with shortCodes the cast to short sign-extends, so a char of 0xFFFF yields -1 and 0x8000
        // yields -32768, while smaller chars keep their value.
        table[(index++)] = (shortCodes ? (int)(short)ch : ch);
      }
    }
    // Too many characters already fail in the store above with ArrayIndexOutOfBoundsException, so
    // this check catches too few.
    if (index != size) {
      throw new IllegalStateException("");
    }
    return table;
  }
}
