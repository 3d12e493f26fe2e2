package xss.it.pdf.document;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * A source of PDF bytes read by absolute position.
 */
public interface PdfDataSource {

  /**
   * The total number of bytes in the document.
   *
   * @return the size, in bytes.
   * @throws IOException when the size cannot be read.
   */
  long size() throws IOException;

  /**
   * Reads up to len bytes starting at the absolute offset into buffer.
   */
  int read(long offset, byte[] buffer, int bufferOffset, int len)
      throws IOException;

  /** Releases the source. Default: nothing to release. */
  default void close() throws IOException {
  }

  /**
   * A data source reading from a seekable channel by absolute position.
   *
   * <p>Access to the channel is synchronized on it; closing the data source
   * closes the channel.
   *
   * @param channel the channel to read from.
   * @return the data source.
   */
  static PdfDataSource of(SeekableByteChannel channel) {
    if (channel == null) {
      throw new PdfArgumentException("channel must not be null");
    }

    return new PdfDataSource() {

      @Override
      public long size() throws IOException {
        // Position and read must happen together. Without the lock, another thread could move the
        // channel between the two calls.
        synchronized (channel) {
          return channel.size();
        }
      }

      @Override
      public int read(long offset, byte[] buffer, int bufferOffset, int len)
          throws IOException {
        synchronized (channel) {
          // A position past the end is allowed, and the following read then returns -1.
          channel.position(offset);
          // This may read fewer than len bytes, and it returns -1 at end of stream.
          // ByteBuffer.wrap throws when bufferOffset and len fall outside the buffer.
          return channel.read(ByteBuffer.wrap(buffer, bufferOffset, len));
        }
      }

      @Override
      public void close() throws IOException {
        // The channel is closed without the lock.
        channel.close();
      }
    };
  }
}
