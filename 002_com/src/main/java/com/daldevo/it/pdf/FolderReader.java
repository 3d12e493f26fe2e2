/*
 * Lists a folder's immediate entries once, at open time, into an in-memory snapshot that next()
 * then hands out one by one, so later changes on disk are not seen. The path bytes are decoded as
 * UTF-8, with malformed bytes becoming U+FFFD, and each entry name is re-encoded as UTF-8 into a
 * PdfKey.
 */
package com.daldevo.it.pdf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Reads the entries of a folder by PdfKey path. */
public final class FolderReader {

    public record Entry(PdfKey name, boolean directory) {}

    private final List<Entry> entries;
    /**
     * Index of the next entry to return; only next() advances it.
     */
    private int position;

    private FolderReader(List<Entry> entries) {
        this.entries = entries;
        this.position = 0;
    }

    public static FolderReader open(PdfKey folderPath) {
        Objects.requireNonNull(folderPath, "path");

        // Decode the UTF-8 path, then list the folder.
        String folder = new String(folderPath.toBytes(), StandardCharsets.UTF_8);

        List<Entry> collected = new ArrayList<>();
        try {
            Path folderObj = Path.of(folder);
            if (!Files.isDirectory(folderObj)) {
                // A path that is not a directory yields null, the same as a listing failure, so
                // callers must null-check the result of open.
                return null;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folderObj)) {
                // Entries keep the order the directory stream yields them, which it does not
                // specify.
                for (Path file : stream) {
                    Path fileName = file.getFileName();
                    if (fileName == null) {
                        continue;     // the root has no file name
                    }
                    collected.add(new Entry(
                            PdfKey.of(fileName.toString().getBytes(StandardCharsets.UTF_8)),
                            Files.isDirectory(file)));
                }
            }
        } catch (IOException | InvalidPathException | SecurityException e) {
            return null;              // missing or unreadable folder, or denied listing
        }
        return new FolderReader(collected);
    }

    public Entry next() {
        if (position >= entries.size()) {
            // null marks the end, and every later call keeps returning null.
            return null;
        }
        return entries.get(position++);
    }

    @Override
    public String toString() {
        return "FxFolder[" + position + " of " + entries.size() + " entries]";
    }
}
