package com.daldevo.it.pdf;

import java.util.Objects;

/**
 * Sequential, BOM-aware reader over a {@link SpanFilter}: strips a leading byte-order mark, picks the
 * codepage (UTF-8, UTF-16 LE/BE, or a configured ANSI default), and yields decoded {@code char}s.
 * Positions are byte offsets including the BOM length.
 */
public final class SeekableStreamProxy {
    private final SpanFilter stream;
    private Codepage codePage = Codepage.DEF_ANSI;
    private int bomLength;
    private long position;

    /** Reads the BOM from {@code stream} (if any), sets the codepage, and seeks just past the BOM. */
    public SeekableStreamProxy(SpanFilter stream) {
        this.stream = Objects.requireNonNull(stream, "stream");
        seekTo(0L);
        MutableByteSpan bomBuffer = MutableByteSpan.allocate(3);
        // Shorter streams read fewer bytes; only those are packed, and the rest of bom stays 0.
        int readRes = readRaw(bomBuffer);
        int bom = 0;
        for (int i = 0; i < readRes; i++) {
            bom |= bomBuffer.byteAt(i) << (i * 8);
        }
        Codepage bomEncoding = detectBom(bom);
        if (bomEncoding != null) {
            codePage = bomEncoding;
            bomLength = (codePage == Codepage.UTF8) ? 3 : 2;
        } else {
            // With no BOM, the CharsetMap default replaces the initial DEF_ANSI.
            codePage = CharsetMap.defaultCodepage();
            bomLength = 0;
        }
        // Skips the BOM so read() never returns it, while positions still count its bytes.
        seekTo(bomLength);
    }

    /** Detects a BOM from the first bytes assembled little-endian into {@code bom}. */
    private static Codepage detectBom(int bom) {
        // UTF-8 is tested first because the UTF-16 checks look only at the low two bytes.
        if ((bom & 0xFFFFFF) == 0xBFBBEF) {
            return Codepage.UTF8;
        }
        // FF FE in file order assembles to 0xFEFF, the UTF-16 little-endian mark.
        if ((bom & 0xFFFF) == 0xFEFF) {
            return Codepage.UTF16LE;
        }
        if ((bom & 0xFFFF) == 0xFFFE) {
            return Codepage.UTF16BE;
        }
        return null;
    }

    /** Underlying stream length in bytes. */
    public long length() {
        return stream.position();
    }

    /** True once the read position has reached {@link #length()}. */
    public boolean isAtEnd() {
        return position >= length();
    }

    /** Current read position in bytes (includes any BOM). */
    public long getPosition() {
        return position;
    }

    /** The current codepage (a detected BOM, else the configured ANSI default, possibly overridden). */
    public Codepage getCodePage() {
        return codePage;
    }

    /** Overrides the codepage — ignored when a BOM was present (it wins). */
    public void setCodePage(Codepage codePage) {
        Objects.requireNonNull(codePage, "codePage");
        // A BOM fixes the codepage, and overrides are silently ignored.
        if (bomLength > 0) {
            return;
        }
        this.codePage = codePage;
    }

    private void seekTo(long pos) {
        position = MathUtils.clampLong(pos, 0L, length());
    }

    private void skip(long n) {
        // Overflow saturates to Long.MAX_VALUE before clamping to the length. A negative n moves
        // back, stopping at 0.
        position = SafeLong.ofLong(position).add(n).valueOr(Long.MAX_VALUE);
        position = MathUtils.clampLong(position, 0L, length());
    }

    private int readRaw(MutableByteSpan buffer) {
        long remaining = length() - position;
        // Clipped to the bytes remaining; the result fits an int because it is at most
        // buffer.length.
        int readLen = (int) Math.min(buffer.length(), remaining);
        if (readLen <= 0) {
            return 0;
        }
        // Position moves only after a successful read. A refused read leaves it and returns 0.
        if (!stream.accepts(buffer.prefix(readLen), position)) {
            return 0;
        }
        SafeLong newPos = SafeLong.ofLong(position).add(readLen);
        position = newPos.valueOr(position);
        return newPos.isValid() ? readLen : 0;
    }

    /**
     * Decodes as much of the upcoming input as fits into {@code buffer}, advancing by the bytes
     * consumed. Returns chars produced, or 0 when nothing was decoded or the codepage isn't
     * supported.
     */
    public int read(char[] buffer) {
        Objects.requireNonNull(buffer, "buffer");
        if (buffer.length == 0) {
            return 0;
        }
        if (codePage == Codepage.UTF16LE || codePage == Codepage.UTF16BE) {
            // Two bytes per char; an odd trailing byte is consumed but not decoded.
            MutableByteSpan bytes = MutableByteSpan.allocate(buffer.length * 2);
            int byteCount = readRaw(bytes) / 2;
            for (int i = 0; i < byteCount; ++i) {
                // Assembled little-endian, then byte-swapped for big-endian: bytes 00 41 give
                // 0x4100, swapped to 0x0041.
                char c = (char) (bytes.byteAt(i * 2) | (bytes.byteAt(i * 2 + 1) << 8));
                if (codePage == Codepage.UTF16BE) {
                    c = (char) ((c >> 8) | (c << 8));
                }
                buffer[i] = c;
            }
            return byteCount;
        }
        long pos = getPosition();
        int test = (int) Math.min(buffer.length, length() - pos);
        if (test <= 0) {
            return 0;
        }
        MutableByteSpan input = MutableByteSpan.allocate(test);
        int read = readRaw(input);
        if (codePage != Codepage.UTF8) {
            return 0;
        }
        long[] res = decodeUtf8(input.prefix(read).asView(), buffer);
        int byteIdx = (int) res[0];
        int charIdx = (int) res[1];
        // Moves back over bytes read but not decoded, once the char buffer filled or when a sequence
        // was cut at the end of the read; reading 10 and consuming 7 rewinds 3.
        skip(byteIdx - read);
        return charIdx;
    }

    /** Returns {bytes consumed, chars written}. */
    private static long[] decodeUtf8(ByteSpan bytes, char[] buffer) {
        int t = 0;
        int state = 0;
        int ch = 0;
        int charCount = 0;
        int lead = 0;
        while (t < bytes.length() && charCount < buffer.length) {
            int  c = bytes.byteAt(t);
            t++;
            if (c >= 0xC0 && c < 0xFE) {
                lead = t - 1;
            }
            // An ASCII byte drops any unfinished sequence.
            if (c < 0x80) {
                state = 0;
                buffer[charCount++] = (char) c;
            } else if (c < 0xC0) {
                // A continuation byte with no pending lead byte is skipped.
                if (state < 1) {
                    continue;
                }
                // For C3 A9, the lead leaves 0x03, then (0x03 << 6) | 0x29 = 0xE9.
                ch = (ch << 6) | (c & 0x3f);
                state--;
                if (state == 0) {
                    // A code point past U+FFFF takes a surrogate pair; with room for one char only,
                    // its sequence is left for the next read.
                    if (ch > 0xFFFF) {
                        if (charCount + 1 == buffer.length) {
                            t = lead;
                            break;
                        }
                        buffer[charCount++] = Character.highSurrogate(ch);
                        ch = Character.lowSurrogate(ch);
                    }
                    buffer[charCount++] = (char) ch;
                }
            } else if (c < 0xE0) {
                state = 1;
                ch = c & 0x1f;
            } else if (c < 0xF0) {
                state = 2;
                ch = c & 0x0f;
            } else if (c < 0xF8) {
                state = 3;
                ch = c & 0x07;
            } else if (c < 0xFC) {
                state = 4;
                ch = c & 0x03;
            } else if (c < 0xFE) {
                // Lead bytes set how many continuation bytes are still expected. 0xFE and 0xFF
                // match no branch and are skipped.
                state = 5;
                ch = c & 0x01;
            }
        }
        // A sequence still unfinished is left unconsumed, so the next read decodes it whole.
        if (state > 0) {
            t = lead;
        }
        long[] results = new long[]{t, charCount};
        return results;
    }

    @Override
    public String toString() {
        return "CfxSeekableStreamProxy[" + codePage + ", pos " + position + ", bom " + bomLength + "]";
    }
}
