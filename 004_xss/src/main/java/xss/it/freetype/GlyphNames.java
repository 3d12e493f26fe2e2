/*
 * Finds glyph names in a byte-encoded tree from GlyphNameData: nameOf tries each root, and
 * matchGlyphName recurses depth-first, writing the name into one shared buffer until a node's
 * value matches.
 */
package xss.it.freetype;

import com.daldevo.it.font.GlyphNameData;
import com.daldevo.it.font.GlyphUnicode;

/** Maps between glyph names and Unicode values, using the embedded name table. */
public final class GlyphNames {

  /**
   * Throws even when called through reflection, so no instance ever exists.
   */
  private GlyphNames() {
    throw new AssertionError("No instances");
  }

  /** Returns the Unicode value for the glyph name {@code glyphName}. */
  public static int unicodeOf(String glyphName) {
    // The result is GlyphUnicode.valueOf with the sign bit cleared, so it is never negative.
    return GlyphUnicode.valueOf(glyphName) & 0x7FFF_FFFF;
  }

  /** Returns the glyph name of {@code unicode}, or an empty string if none is known. */
  public static String nameOf(int unicode) {
    byte[] t = GlyphNameData.data;
    char[] buf = new char[64];
    int numEntries = t[1] & 0xFF;
    for (int i = 0; i < numEntries; i++) {
      // Big-endian root offset: root i is read from bytes 2+2i and 3+2i.
      int offset = (t[2 + i * 2] & 0xFF) * 256 + (t[3 + i * 2] & 0xFF);
      int len = matchGlyphName(t, buf, 0, offset, unicode);
      if (len >= 0) {
        return new String(buf, 0, len);
      }
    }
    return "";
  }

  /**
   * pos is where this node's text starts, so a sibling branch overwrites the characters of a
   * failed one; returns the full name length, or -1 if nothing in this subtree matches.
   */
  private static int matchGlyphName(byte[] t, char[] buf, int pos, int offset, int unicode) {
    // append this node's characters (high bit set while more characters follow)
    do {
      buf[pos] = (char) (t[offset] & 0x7F);
      pos++;
      offset++;
    } while ((t[offset - 1] & 0x80) != 0);

    int numChildren = t[offset] & 0x7F;
    if ((t[offset] & 0x80) != 0) {
      // this node carries a Unicode value; compare it
      int u = (t[offset + 1] & 0xFF) * 256 + (t[offset + 2] & 0xFF);
      if (u == unicode) {
        return pos;
      }
      offset += 3;
    } else {
      offset++;
    }
    for (int i = 0; i < numChildren; i++) {
      int childOffset = (t[offset + i * 2] & 0xFF) * 256 + (t[offset + i * 2 + 1] & 0xFF);
      int len = matchGlyphName(t, buf, pos, childOffset, unicode);
      if (len >= 0) {
        return len;
      }
    }
    return -1;
  }
}
