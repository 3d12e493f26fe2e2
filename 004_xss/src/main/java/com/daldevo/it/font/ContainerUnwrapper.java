/*
 * Takes the font out of a container: a PFB's segments joined into a plain Type 1 font; a Mac
 * resource fork's first 'sfnt' resource, or else its 'POST' resources (a Type 1 font cut into
 * resources, each headed by a type byte: 1 ASCII, 2 binary, 5 end) joined in ID order. Data that
 * is no container, or a fork holding no font, comes back unchanged.
 */
package com.daldevo.it.font;

import java.io.ByteArrayOutputStream;
import java.util.List;

public final class ContainerUnwrapper {
    private ContainerUnwrapper() {
    }

    public static byte[] unwrap(byte[] data) {
        if (PfbFiles.isPfb(data)) {
            return joinPfb(data);
        }
        int fork = MacResources.forkOffset(data);
        if (fork < 0) {
            return data;
        }
        List<byte[]> sfnt = MacResources.resources(data, fork, Tags.make('s', 'f', 'n', 't'));
        if (!sfnt.isEmpty()) {
            return sfnt.get(0);
        }
        ByteArrayOutputStream font = new ByteArrayOutputStream();
        for (byte[] post : MacResources.resources(data, fork, Tags.make('P', 'O', 'S', 'T'))) {
            if (post.length > 0 && post[0] == 5) {
                break;
            }
            if (post.length > 2 && (post[0] == 1 || post[0] == 2)) {
                font.write(post, 2, post.length - 2);
            }
        }
        return font.size() > 0 ? font.toByteArray() : data;
    }

    private static byte[] joinPfb(byte[] data) {
        ByteArrayOutputStream font = new ByteArrayOutputStream(data.length);
        int at = 0;
        while (at + 2 <= data.length && (data[at] & 0xFF) == 0x80 && data[at + 1] != 3) {
            if (at + 6 > data.length) {
                throw new IllegalArgumentException("PFB segment header cut short");
            }
            int length = data[at + 2] & 0xFF | (data[at + 3] & 0xFF) << 8 | (data[at + 4] & 0xFF) << 16 | (data[at + 5] & 0xFF) << 24;
            if (length < 0 || length > data.length - at - 6) {
                throw new IllegalArgumentException("PFB segment runs past the end of the file");
            }
            font.write(data, at + 6, length);
            at += 6 + length;
        }
        return font.toByteArray();
    }
}
