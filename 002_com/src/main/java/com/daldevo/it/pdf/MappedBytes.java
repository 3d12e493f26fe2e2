package com.daldevo.it.pdf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A read-only memory mapping of a file, from which bytes can be copied into
 * heap arrays.
 */
public final class MappedBytes {

  private final ByteBuffer buffer;
  private final int length;

  private MappedBytes(ByteBuffer buffer, int length) {
    this.buffer = buffer;
    this.length = length;
  }

  /**
   * Maps {@code path} read-only. The mapping stays valid after the channel
   * closes.
   *
   * @throws IllegalArgumentException when the file is larger than a single
   *     {@link ByteBuffer} can address (over {@link Integer#MAX_VALUE} bytes)
   */
  public static MappedBytes open(Path path) throws IOException {
    try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
      long size = channel.size();
      if (size == 0) {
        // An empty file is not mapped; an empty heap buffer stands in for it.
        return new MappedBytes(ByteBuffer.allocate(0), 0);
      }
      // A ByteBuffer is indexed by int, so one mapping cannot exceed Integer.MAX_VALUE bytes. The
      // int cast below relies on this check.
      if (size > Integer.MAX_VALUE) {
        throw new IllegalArgumentException(
            "file is larger than a single mapping allows (" + size + " bytes): " + path);
      }
      // A mapping outlives the channel closed by the try-with-resources above.
      MappedByteBuffer mapped = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
      return new MappedBytes(mapped, (int) size);
    }
  }

  /**
   * Copies {@code length} bytes from {@code offset} into {@code dst} at
   * {@code dstOff}. A {@link ByteBuffer#duplicate()} is positioned, so the
   * shared buffer's position is left untouched.
   */
  public void readInto(int offset, byte[] dst, int dstOff, int length) {
    ByteBuffer view = buffer.duplicate();
    // position throws IllegalArgumentException for an offset past the limit. get throws
    // BufferUnderflowException when fewer than length bytes remain, and IndexOutOfBoundsException
    // when dst cannot hold them.
    view.position(offset);
    view.get(dst, dstOff, length);
  }

  /** Copies the whole mapped file into a fresh heap array. */
  public byte[] toByteArray() {
    byte[] bytes = new byte[length];
    readInto(0, bytes, 0, length);
    return bytes;
  }

  /**
   * Reads a whole file as a byte array through a mapping, falling back to a
   * plain read when mapping fails with an {@link IOException},
   * {@link IllegalArgumentException} or {@link UnsupportedOperationException}.
   *
   * @throws UncheckedIOException when the fallback read fails as well
   */
  public static byte[] readFileBytes(Path path) {
    try {
      // A file over Integer.MAX_VALUE bytes fails here and then in the fallback too, since a Java
      // array cannot hold more bytes than that.
      return MappedBytes.open(path).toByteArray();
    } catch (IOException | IllegalArgumentException | UnsupportedOperationException mapFailed) {
      try {
        // The mapping failure is dropped; only the read failure is kept as the cause.
        return Files.readAllBytes(path);
      } catch (IOException readFailed) {
        throw new UncheckedIOException("cannot read " + path, readFailed);
      }
    }
  }
}
