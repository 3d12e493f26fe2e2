package com.daldevo.it.pdf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * The on-disk {@link TempFileHandle}: serves positional channel reads
 * ({@link FileChannel#read(java.nio.ByteBuffer, long)} does not share the
 * channel position) until {@linkplain #close() closed}.
 */
public final class FileChannelSource implements TempFileHandle {

    /**
     * Guards swapping the channel and setting closed, so a reopen cannot install a channel after
     * close.
     */
    private final Object lock = new Object();
    private final long length;
    private final Path path;
    private volatile boolean closed;

    /**
     * The live channel: {@link #accepts} re-opens the path when the channel
     * closed underneath it mid-read (an interrupted thread closes the
     * channel); the read retries on a fresh one and the interrupt status is
     * restored.
     */
    private volatile FileChannel channel;

    private FileChannelSource(FileChannel channel, long length, Path path) {
        this.channel = channel;
        this.length = length;
        this.path = path;
    }

    /**
     * Opens the path for reading; the length is read once.
     *
     * @throws IOException when the path cannot be opened for reading
     */
    public static FileChannelSource open(Path path) throws IOException {
        // Opened before the constructor so a failure reading the size can close it again.
        var channel = FileChannel.open(path, StandardOpenOption.READ);
        try {
            return new FileChannelSource(channel, channel.size(), path);
        } catch (IOException | RuntimeException e) {
            // A close failure is attached to the original exception instead of replacing it.
            try {
                channel.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public long position() {
        return length;
    }

    @Override
    public boolean isExhausted() {
        return true;
    }

    @Override
    public boolean accepts(MutableByteSpan span2, long position) {
        int length = span2.length();
        if (length == 0) {
            return true;
        }
        // Subtraction instead of addition so position + length cannot overflow.
        if (position < 0 || position > this.length - length) {
            return false;
        }
        var chunk = new byte[length];
        // The interrupt flag is cleared before reading, since an interrupted thread closes an
        // interruptible channel on its next read; the flag is restored in finally.
        boolean interrupted = Thread.interrupted();
        try {
            int attempts = 0;
            // Caps retries at 64 so repeated closures cannot loop forever.
            while (attempts < 64) {
                var current = channel;
                try {
                    var buffer = ByteBuffer.wrap(chunk);
                    long at = position;
                    while (buffer.hasRemaining()) {
                        // Positional reads leave the channel position alone, so concurrent calls
                        // do not disturb each other.
                        int read = current.read(buffer, at);
                        // End of file before the span is full means the range is unavailable.
                        if (read < 0) {
                            return false;
                        }
                        at += read;
                    }
                    for (int index = 0; index < length; index++) {
                        span2.setByte(index, chunk[index]);
                    }
                    return true;
                } catch (ClosedChannelException reopened) {
                    interrupted |= Thread.interrupted();
                    if (closed || !reopenChannel(current)) {
                        return false;
                    }
                    attempts++;
                } catch (IOException failed) {
                    return false;
                }
            }
            return false;
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Swaps a fresh channel in for the {@code stale} one; skips the swap when
     * another thread did already, and stops after {@link #close()}.
     */
    private boolean reopenChannel(FileChannel stale) {
        synchronized (lock) {
            if (closed) {
                return false;
            }
            // Another thread already swapped in a fresh channel, so the caller just retries.
            if (channel != stale) {
                return true;
            }
            try {
                var reopened = FileChannel.open(path, StandardOpenOption.READ);
                // A size that differs from the one read at open is treated as a changed file, and
                // the reopen is refused.
                try {
                    if (reopened.size() != length) {
                        reopened.close();
                        return false;
                    }
                } catch (IOException sizeError) {
                    reopened.close();
                    throw sizeError;
                }
                channel = reopened;
                return true;
            } catch (ClosedChannelException ignored) {
                return true;
            } catch (IOException failed) {
                return false;
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Set under the lock so a concurrent reopen sees it and installs no new channel.
            closed = true;
        }
        try {
            channel.close();
        } catch (IOException ignored) {
        }
    }
}
