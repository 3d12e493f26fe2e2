/*
 * Copies bytes written at absolute positions into a scratch array indexed from an origin, and
 * groups writes that follow on from each other into runs, each holding its absolute start, length
 * and array offset. reset must come first: it sizes the arrays for a position range and restarts
 * the run list. putByte and fill grow the current run when they continue right after the last
 * written offset, and otherwise open the next run slot. Runs live in slots 1 through getRunIndex,
 * because slot 0 is skipped by the pre-increment.
 */
package com.daldevo.it.pdf;

import java.util.Arrays;

/** A run-encoded destination that writes into a small scratch buffer. */
public final class RunBuffer implements RunSink {

  /**
   * One contiguous stretch of written bytes; start is absolute, offset indexes the byte array.
   */
  public static final class Run {

    public int start;
    public int count;
    public int offset;
  }

  private int origin = 0;
  private int capacity = 0;
  /**
   * Sentinel far above any array offset, so the first write after reset or clear never matches
   * lastIndex + 1 and always opens a new run.
   */
  private int lastIndex = 0x7FFFFFF0;
  private int row;
  private byte[] bytes;
  private Run[] runs;
  private int runIndex = 0;

  public void reset(int from, int end) {
    // One slot per position plus spares, because run slot 0 stays unused; for from 10 and end 13
    // this gives 5. The arrays only grow, so a smaller range reuses the larger ones.
    int needed = end - from + 2;
    if (needed > capacity) {
      bytes = new byte[needed];
      runs = new Run[needed];
      for (int index = 0; index < needed; index++) {
        runs[index] = new Run();
      }
      capacity = needed;
    }

    lastIndex = 0x7FFFFFF0;
    origin = from;
    runIndex = 0;
  }

  @Override
  public void putByte(int position, int value) {
    int offset = position - origin;
    bytes[offset] = (byte) value;

    // A write that lands right after the previous one extends the current run; any other position,
    // including a backwards jump, starts a new one.
    if (offset == lastIndex + 1) {
      runs[runIndex].count++;
    } else {
      runIndex++;
      Run run = runs[runIndex];
      run.start = offset + origin;
      run.count = 1;
      run.offset = offset;
    }

    lastIndex = offset;
  }

  @Override
  public void fill(int position, int count, int value) {
    int offset = position - origin;
    Arrays.fill(bytes, offset, offset + count, (byte) value);

    if (offset == lastIndex + 1) {
      runs[runIndex].count += count;
    } else {
      runIndex++;
      Run run = runs[runIndex];
      run.start = offset + origin;
      run.count = count;
      run.offset = offset;
    }

    // For a fill at offset 4 with count 3, the last written offset becomes 6, so a write at offset
    // 7 continues the run.
    lastIndex = offset + count - 1;
  }

  @Override
  public void setRow(int row) {
    this.row = row;
  }

  public int getRow() {
    return row;
  }

  @Override
  public void clear() {
    // Keeps the byte array and run objects and only restarts run numbering.
    lastIndex = 0x7FFFFFF0;
    runIndex = 0;
  }

  @Override
  public int getRunIndex() {
    return runIndex;
  }

  public Run getRun(int index) {
    return runs[index];
  }

  public byte[] getBytes() {
    return bytes;
  }
}
