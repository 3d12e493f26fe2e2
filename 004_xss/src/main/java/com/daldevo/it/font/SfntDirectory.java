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
        if (data.length >= 12 && MacResources.read(data, 0, 4) == Tags.make('t', 't', 'c', 'f')) {
            if (12 + 4 * face.faceIndex + 4 > data.length) {
                return null;
            }
            directory = MacResources.read(data, 12 + 4 * face.faceIndex, 4);
        }
        if (directory < 0 || directory + 12 > data.length) {
            return null;
        }
        int count = MacResources.read(data, directory + 4, 2);
        for (int i = 0; i < count; i++) {
            int entry = directory + 12 + 16 * i;
            if (entry + 16 > data.length) {
                return null;
            }
            if (MacResources.read(data, entry, 4) == tag) {
                return new TableEntry(MacResources.read(data, entry + 8, 4), MacResources.read(data, entry + 12, 4));
            }
        }
        return null;
    }
}
