package com.daldevo.it.codec;

/** Linked segments of Huffman table storage. */
public final class TableHolder {
  public final Table root = new Table();
  public Table current;

  /**
   * One storage segment. ensureCapacity chains new segments through next.
   */
  static public final class Table {
    // The table
    public int[] values;
    // number of used entries
    public int used;
    public Table next;
    public int capacity;

  }

}
