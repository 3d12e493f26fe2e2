/*
 * Decodes adaptively modelled binary decisions from a byte range and builds integer coefficients
 * from them. decodeBit is the core, and decodeDelta, decodeMagnitudes, decodeSignBit and
 * decodeRefinement each call it with context bytes picked per slot or plane. Those bytes live in
 * per-slot arrays of 64 bytes and per-plane arrays of 256 bytes, both created lazily, plus one
 * shared sign context, and every decodeBit call updates the byte it reads. reset or restart must
 * run before the first decode, because the constructor leaves bitCount at 0 instead of the -16
 * that primes the code register. Once error is set, decodeDelta, decodeMagnitudes and
 * decodeRefinement return without output until restart clears it.
 */
package com.daldevo.it.codec;

import java.util.Arrays;

public final class ArithmeticDecoder {
  private static final int SLOT_BYTES = 64;
  private static final int PLANE_BYTES = 256;
  public static final int SLOT_COUNT = 16;
  private final byte[] data;
  private int position;
  private final int limit;
  private int range;
  private int code;
  private int bitCount;
  private boolean atEnd;
  private boolean error;
  /**
   * Indexed by slot number, so slot must be below SLOT_COUNT. Entries stay null until reset or
   * slotBytes allocates them.
   */
  private final byte[][] slotStates = new byte[SLOT_COUNT][];
  private final byte[][] planeStates = new byte[SLOT_COUNT][];
  /**
   * One sign context shared by every slot and plane. Only index 0 is ever read, and the
   * constructor seeds it with 113.
   */
  private final byte[] signState = new byte[4];
  /**
   * Running 16-bit value for each delta position, indexed by vIdx.
   */
  private final int[] values;
  /**
   * For each vIdx, the context offset used by the next zero test: 0, 4, 8, 12 or 16.
   */
  private final int[] states;
  /**
   * Per-slot thresholds set through setParam. lowParams and highParams bound the magnitude classes
   * in decodeDelta, and extraParams picks where the magnitude contexts start in decodeMagnitudes.
   */
  public final int[] lowParams = new int[SLOT_COUNT];
  public final int[] highParams = new int[SLOT_COUNT];
  public final int[] extraParams = new int[SLOT_COUNT];

  public ArithmeticDecoder(byte[] data, int position, int end, int valueCount) {
    this.data = data;
    this.position = position;
    this.limit = end;
    // A valueCount of zero still yields one entry, so vIdx 0 stays valid.
    int capacity = Math.max(1, valueCount);
    this.values = new int[capacity];
    this.states = new int[capacity];
    this.signState[0] = 113;
    Arrays.fill(this.lowParams, 0);
    Arrays.fill(this.highParams, 1);
    Arrays.fill(this.extraParams, 5);
  }

  public int getPosition() {
    return this.position;
  }

  public boolean hasError() {
    return this.error;
  }

  /**
   * Indices 0 to 15 split v into lowParams (the low nibble) and highParams (v >> 4). Indices 16 to
   * 31 set extraParams[p - 16], larger indices are ignored, and negative ones throw. Example:
   * setParam(3, 0x52) gives lowParams[3] = 2 and highParams[3] = 5.
   */
  public void setParam(int p, int v) {
    if (p >= SLOT_COUNT) {
      p -= SLOT_COUNT;
      if (p < SLOT_COUNT) {
        this.extraParams[p] = v;
      }
    } else {
      this.lowParams[p] = v & 0xF;
      this.highParams[p] = v >> 4;
    }
  }

  /**
   * Gives each listed slot and plane a fresh zeroed context array and clears values and states at
   * index i of coeffSlots, which is not the slot number. The error flag is left as it is.
   */
  public void reset(int[] coeffSlots, int[] planes) {
    if (coeffSlots != null) {
      for (int i = 0; i < coeffSlots.length; ++i) {
        this.slotStates[coeffSlots[i]] = new byte[SLOT_BYTES];
        this.values[i] = 0;
        this.states[i] = 0;
      }
    }

    if (planes != null) {
      for (int p : planes) {
        this.planeStates[p] = new byte[PLANE_BYTES];
      }
    }

    this.code = 0;
    this.range = 0;
    // Starting at -16 makes the next decodeBit read exactly two bytes. It then leaves bitCount at
    // 0 and range at 0x10000, which is 0x8000 shifted once.
    this.bitCount = -16;
    this.atEnd = false;
  }

  public void restart(int[] coeffSlots, int[] planes) {
    this.reset(coeffSlots, planes);
    this.error = false;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  /**
   * Past limit it returns 0 without advancing, so decoding beyond the end sees zero bytes.
   */
  private int readByte() {
    if (this.position < this.limit) {
      return this.data[this.position++] & 0xFF;
    }
    return 0;
  }

  /**
   * Doubles range until it reaches 0x8000, pulling a byte into code each time bitCount runs out.
   * It then subtracts the state's qe from range and compares code with range shifted by bitCount.
   * The state byte keeps a bit in bit 7 and a table index in bits 0 to 6. The result is bit 7,
   * inverted in the two branches that store probLPS.
   */
  private int decodeBit(byte[] stateBytes, int stateIdx) {
    int byte1;
    int newByte;
    while (Integer.compareUnsigned(this.range, 0x8000) < 0) {
      if (--this.bitCount < 0) {
        if (this.atEnd) {
          newByte = 0;
        } else {
          newByte = readByte();
          // Extra 0xFF bytes are skipped. A following 0x00 means the 0xFF was data. Any other byte
          // ends the stream: position steps back to the last 0xFF, and zeros are fed from then on.
          if (newByte == 255) {
            while ((byte1 = readByte()) == 255) {
              // NO-OP
            }

            if (byte1 == 0) {
              newByte = 255; // Not a marker
            } else {
              this.atEnd = true;
              this.position -= 2;
              newByte = 0;
            }
          }
        }

        this.code = (this.code << 8) | newByte;
        this.bitCount += 8;

        // bitCount can still be negative here only while priming after reset. Reaching zero means
        // both bytes are in, so range starts at 0x8000.
        if (this.bitCount < 0 && ++this.bitCount == 0) {
          this.range = 0x8000;
        }
      }

      this.range <<= 1;
    } // while

    byte1 = stateBytes[stateIdx] & 0xff;
    int arithTableIdx = byte1 & 0x7f;
    {
      int packedEntry = LookupTable.ENTRIES[arithTableIdx];
      int probLPS = packedEntry & 0xFF;
      int nextLPS = (packedEntry >> 8) & 0xFF;
      int qe = packedEntry >> 16;

      this.range -= qe;

      // The interval sits in the top bits of code, bitCount bits above the bottom, so range is
      // shifted by the same amount before the comparison.
      if (Integer.compareUnsigned(this.code,(this.range << this.bitCount)) >= 0) {
        this.code -= (this.range << this.bitCount);

        if (Integer.compareUnsigned(this.range, qe) < 0) {
          this.range = qe;
          stateBytes[stateIdx] = (byte)((byte1 & 0x80) ^ nextLPS);
        } else {
          this.range = qe;
          stateBytes[stateIdx] = (byte)((byte1 & 0x80) ^ probLPS);
          byte1 ^= 0x80;
        }
      } else if (Integer.compareUnsigned(this.range, 0x8000) < 0) {
        if(Integer.compareUnsigned(this.range, qe) < 0) {
          stateBytes[stateIdx] = (byte)((byte1 & 0x80) ^ probLPS);
          byte1 ^= 0x80;
        } else  {
          stateBytes[stateIdx] = (byte)((byte1 & 0x80) ^ nextLPS);
        }
      }
    }

    return byte1 >> 7;
  }

  /**
   * Decodes one signed difference for vIdx and adds it to the running value. A zero bit means no
   * change. Otherwise the steps are a sign bit, a magnitude class read as a run from context 20,
   * and then the lower bits. The new value, sign-extended from 16 bits and shifted left by b, is
   * written to blockBuffer[0], also when the difference is zero.
   */
  public void decodeDelta(int[] blockBuffer, int vIdx, int slot, int b) {
    int ctx, mag;

    if (this.error) {
      return;
    }

    ctx = 0;
    byte[] slotArr = this.slotBytes(slot);
    int absIdx = this.states[vIdx];
    if (this.decodeBit(slotArr, absIdx + ctx) == 0) {
      this.states[vIdx] = 0;
    } else {
      int sign = this.decodeBit(slotArr, absIdx + ctx + 1);
      ctx += 2 + sign; // 2, or 3 for decoding negative
      if (this.decodeBit(slotArr, absIdx + ctx) == 0) {
        mag = 0;
      } else {
        // Magnitude contexts are absolute indices from here on
        ctx = 20;
        // Each 1 bit doubles mag. Reaching 0x8000, after 15 doublings, sets error.
        for (mag = 1; this.decodeBit(slotArr, ctx) != 0; ++ctx) {
          mag <<= 1;
          if (mag == 0x8000) {
            this.error = true;
            return;
          }
        }
      }

      // Example with lowParams 0 and highParams 1: the lower bound is 0, so mag is never below it.
      // The upper bound is 1, so mag 0 or 1 gives state 4 or 8, and mag 2 or more gives 12 or 16.
      if (mag < (1 << this.lowParams[slot]) >> 1) {
        this.states[vIdx] = 0;
      } else if (mag > (1 << this.highParams[slot]) >> 1) {
        this.states[vIdx] = 12 + (sign * 4); // sign ? 16 : 12;
      } else {
        this.states[vIdx] = 4 + (sign * 4); // sign ? 8 : 4;
      }

      int bins = mag;
      // All lower bits are read from one context, 14 above the last class context, from the
      // highest bit down.
      ctx += 5 + 9;
      while ((bins >>= 1) != 0) {
        if (this.decodeBit(slotArr, ctx) != 0) {
          mag |= bins;
        }
      }

      // Stored magnitudes are one less than the size, so mag 0 is a difference of ±1. Example:
      // class 4 with low bits 0 then 1 gives mag 5, a difference of 6.
      mag++;
      if (sign != 0) {
        mag = -mag;
      }
      // The mask makes the sum wrap within 16 bits.
      this.values[vIdx] = (this.values[vIdx] + mag) & 0xffff;
    }

    // Output current (absolute) value
    blockBuffer[0] = ((short)this.values[vIdx]) << b;
  }

  /**
   * Decodes positions coeffMin to coeffMax of one plane. A 1 at the end-of-band context stops the
   * band, a run of zero bits skips positions, and then come the sign, magnitude class and low
   * bits. Each value, plus one, signed and shifted left by lowBit, goes to addr[zigzag[idx]], and
   * skipped positions are not written. Contexts start at 3 * (idx - 1), so coeffMin must be at
   * least 1.
   */
  public void decodeMagnitudes(int[] addr, int slot, int coeffMin, int coeffMax,
                               int lowBit, int[] zigzag) {
    int ctx, idx, mag;

    if (this.error) {
      return;
    }

    byte[] slotArr = this.planeBytes(slot);
    for (idx = coeffMin; idx <= coeffMax; idx++) {
      ctx = 3 * (idx - 1);

      if (this.decodeBit(slotArr, ctx) != 0) {
        break;
      }

      // A zero run that would pass coeffMax sets error and stops.
      while (this.decodeBit(slotArr, ctx + 1) == 0) {
        ctx += 3;
        if (++idx > coeffMax) {
          this.error = true;
          return;
        }
      }

      // The sign is read from the shared sign context, not from the plane array.
      int sign = this.decodeBit(signState,0);
      ctx += 2;
      mag = this.decodeBit(slotArr, ctx);
      if (mag != 0 && this.decodeBit(slotArr, ctx) != 0) {
        mag <<= 1;
        // Classes use contexts from 189 for positions up to extraParams[slot] and from 217 above
        // it.
        for (ctx = idx <= this.extraParams[slot] ? 189 : 217; this.decodeBit(slotArr, ctx) != 0; ++ctx) {
          mag <<= 1;
          if (mag == 0x8000) {
            this.error = true;
            return;
          }
        }
      }

      int bit = mag;
      ctx += 5 + 9;
      while ((bit >>= 1) != 0) {
        if (this.decodeBit(slotArr, ctx) != 0) {
          mag |= bit;
        }
      }

      mag++;

      // Output signed, scaled coefficient
      if (0 != sign) {
        mag = -mag;
      }
      addr[zigzag[idx]] = mag << lowBit;
    }
  }

  /**
   * Reads one decision from the shared sign context and sets bit lowBit of addr[0]. It does not
   * check error, so it always consumes a decision.
   */
  public void decodeSignBit(int[] addr, int lowBit) {
    if (0 != this.decodeBit(signState, 0)) {
      addr[0] |= (1 << lowBit);
    }
  }

  /**
   * Adds one bit of precision at lowBit across a band. Nonzero positions read a bit at ctx + 2
   * that moves them one step away from zero. Zero positions either stay zero or become ±(1 <<
   * lowBit), with the sign taken from the shared context.
   */
  public void decodeRefinement(int[] addr, int slot, int coeffMin, int coeffMax,
                               int lowBit, int[] zigzag) {
    int idx, ctx, idxLast;

    if (this.error) {
      return;
    }

    byte[] slotArr = this.planeBytes(slot);
    int posBit = 1 << lowBit;
    int negBit = -1 << lowBit;

    // idxLast is the last nonzero position already decoded, and the end-of-band bit is only read
    // past it. Position 0 is never tested, so an all-zero band gives idxLast 0.
    idxLast = coeffMax;
    while (idxLast > 0 && addr[zigzag[idxLast]] == 0) {
      --idxLast;
    }

    for (idx = coeffMin; idx <= coeffMax; idx++) {
      ctx = 3 * (idx - 1);
      if (idx > idxLast && this.decodeBit(slotArr, ctx) != 0) {
        break;
      }

      while (true) {
        int pos = zigzag[idx];
        if (addr[pos] != 0) {
          // Refine absolute value by 1 bit
          if (this.decodeBit(slotArr, ctx + 2) != 0) {
            // Example with lowBit 2: -4 becomes -8 and 4 becomes 8.
            addr[pos] += (addr[pos] < 0) ? negBit : posBit;
          }
          break;
        }
        if (this.decodeBit(slotArr, ctx + 1) != 0) {
          // Output new nonzero, signed coefficient
          addr[pos] = (0 != this.decodeBit(signState,0)) ? negBit : posBit;
          break;
        }
        ctx += 3;
        if (++idx > coeffMax) {
          this.error = true;
          return;
        }
      } // while
    } // for
  }

  /**
   * Allocates on first use, so a slot never passed to reset still decodes, starting from all-zero
   * states.
   */
  private byte[] slotBytes(int slot) {
    if (this.slotStates[slot] == null) {
      this.slotStates[slot] = new byte[SLOT_BYTES];
    }
    return this.slotStates[slot];
  }

  private byte[] planeBytes(int plane) {
    if (this.planeStates[plane] == null) {
      this.planeStates[plane] = new byte[PLANE_BYTES];
    }
    return this.planeStates[plane];
  }
}
