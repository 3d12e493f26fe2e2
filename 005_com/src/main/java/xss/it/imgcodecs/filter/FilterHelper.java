/*
 * Validates a byte window and wraps it as an engine span, then copies an engine decode result's
 * data and consumed count into a FilterResult; the filter decoders use it on both sides of each
 * engine call.
 */
package xss.it.imgcodecs.filter;

import com.daldevo.it.codec.ByteSpan;
import com.daldevo.it.codec.DecodeResult;

import xss.it.imgcodecs.ImageArgumentException;

final class FilterHelper {
  private FilterHelper() {
    throw new AssertionError("No instances");
  }

  static ByteSpan sliceBytes(byte[] bytes, int offset, int length) {
    if (bytes == null) {
      throw new ImageArgumentException("data is null");
    }
    // Subtracting from bytes.length avoids overflowing offset + length; for example, offset 5 and
    // length 3 on a 6-byte array fail because 5 > 3.
    if (offset < 0 || length < 0 || offset > bytes.length - length) {
      throw new ImageArgumentException("range [" + offset + ", +" + length
          + ") is outside an array of " + bytes.length);
    }
    return ByteSpan.of(bytes, offset, length);
  }

  static FilterResult toFilterResult(DecodeResult result) {
    return new FilterResult(result.getData(), result.getBytesConsumed());
  }
}
