/*
 * Looks a table up in the directory of an sfnt face's own font bytes, choosing the face's
 * directory inside a collection ('ttcf').
 */
package com.daldevo.it.font;

public final class SfntDirectory {
    private SfntDirectory() {
    }

    /** @return the table's place in the font bytes, or null when the face has no such table */
    public static TableEntry findTable(SfntFace face, int tag) {
        byte[] data = face.stream.data();
        int directory = 0;
        if (data.length >= 12 && readInt(data, 0) == Tags.make('t', 't', 'c', 'f')) {
            if (12 + 4 * face.faceIndex + 4 > data.length) {
                return null;
            }
            directory = readInt(data, 12 + 4 * face.faceIndex);
        }
        if (directory < 0 || directory + 12 > data.length) {
            return null;
        }
        int count = (data[directory + 4] & 0xFF) << 8 | data[directory + 5] & 0xFF;
        for (int i = 0; i < count; i++) {
            int entry = directory + 12 + 16 * i;
            if (entry + 16 > data.length) {
                return null;
            }
            if (readInt(data, entry) == tag) {
                return new TableEntry(readInt(data, entry + 8), readInt(data, entry + 12));
            }
        }
        return null;
    }

    static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }
}
