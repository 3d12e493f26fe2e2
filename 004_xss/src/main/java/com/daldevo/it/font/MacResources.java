/*
 * Reads Macintosh resource forks: a raw fork (as a .dfont or a resource file holds it), or one
 * inside a MacBinary file or an AppleSingle/AppleDouble file. A fork is a header (data offset,
 * map offset, data length, map length), the resource data (each a 4-byte length and its bytes)
 * and a map listing each resource type with its references (ID, attributes, data offset).
 */
package com.daldevo.it.font;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public final class MacResources {
    private MacResources() {
    }

    public static boolean isResource(byte[] data) {
        return forkOffset(data) >= 0;
    }

    /** @return where the resource fork starts in data, or -1 when data holds none */
    static int forkOffset(byte[] data) {
        if (data.length >= 26 && (read(data, 0, 4) == 0x00051600 || read(data, 0, 4) == 0x00051607)) {
            // AppleSingle / AppleDouble: entry 2 is the resource fork
            int entries = read(data, 24, 2);
            for (int i = 0; i < entries && 26 + 12 * i + 12 <= data.length; i++) {
                int entry = 26 + 12 * i;
                if (read(data, entry, 4) == 2) {
                    int offset = read(data, entry + 4, 4);
                    return isFork(data, offset) ? offset : -1;
                }
            }
            return -1;
        }
        if (data.length >= 128 && data[0] == 0 && data[74] == 0 && data[82] == 0
                && data[1] > 0 && data[1] < 64) {
            // MacBinary: the resource fork follows the data fork, padded to 128 bytes
            int dataLength = read(data, 83, 4);
            int offset = 128 + (dataLength + 127 & ~127);
            if (dataLength >= 0 && read(data, 87, 4) > 0 && isFork(data, offset)) {
                return offset;
            }
        }
        return isFork(data, 0) ? 0 : -1;
    }

    private static boolean isFork(byte[] data, int fork) {
        if (fork < 0 || fork + 16 > data.length) {
            return false;
        }
        int dataOffset = read(data, fork, 4);
        int mapOffset = read(data, fork + 4, 4);
        int dataLength = read(data, fork + 8, 4);
        int mapLength = read(data, fork + 12, 4);
        return dataOffset >= 16 && mapOffset > 0 && dataLength >= 0 && mapLength >= 30
                && dataOffset + dataLength == mapOffset && (long) fork + mapOffset + mapLength <= data.length;
    }

    /** @return the resources of the given type, in the order of their IDs */
    static List<byte[]> resources(byte[] data, int fork, int type) {
        int dataStart = fork + read(data, fork, 4);
        int map = fork + read(data, fork + 4, 4);
        int typeList = map + read(data, map + 24, 2);
        int types = read(data, typeList, 2) + 1 & 0xFFFF;
        TreeMap<Integer, byte[]> byId = new TreeMap<>();
        for (int i = 0; i < types; i++) {
            int entry = typeList + 2 + 8 * i;
            if (read(data, entry, 4) != type) {
                continue;
            }
            int count = read(data, entry + 4, 2) + 1;
            int references = typeList + read(data, entry + 6, 2);
            for (int r = 0; r < count; r++) {
                int reference = references + 12 * r;
                int at = dataStart + (read(data, reference + 4, 4) & 0xFFFFFF);
                int length = read(data, at, 4);
                if (length < 0 || at + 4 + length > data.length) {
                    throw new IllegalArgumentException("resource data runs past the end of the fork");
                }
                byId.put((int) (short) read(data, reference, 2), Arrays.copyOfRange(data, at + 4, at + 4 + length));
            }
        }
        return new ArrayList<>(byId.values());
    }

    /** Reads a big-endian unsigned value of 2 or 4 bytes (4 bytes wrap to int). */
    static int read(byte[] data, int offset, int size) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            value = value << 8 | data[offset + i] & 0xFF;
        }
        return value;
    }
}
