package com.daldevo.it.codec;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.jbig2.JBIG2Globals;

/**
 * Decodes one page of an embedded JBIG2 segment stream, as a PDF's {@code JBIG2Decode} filter holds
 * it, with its optional global segments. The segments are decoded by
 * {@code org.apache.pdfbox:jbig2-imageio}; this class feeds it and copies the page out.
 */
public final class Jbig2PageDecoder {

    private Jbig2PageDecoder() {
        throw new AssertionError("No instances");
    }

    /**
     * Decodes the first page of {@code source} into {@code page}, one bit per pixel, most
     * significant bit first, {@code pitch} bytes a row. The bits follow PDF's sense for image data:
     * 0 is black and 1 is white. Parts of the page that the stream leaves out stay white.
     *
     * @param context    document state; global segments are cached in it by {@code globalsKey}
     * @param handler    the page's decoding state
     * @param width      the page width in pixels
     * @param height     the page height in pixels
     * @param source     the page's segments
     * @param sourceKey  a key naming {@code source} (not used: each call decodes its page anew)
     * @param globals    the global segments, or an empty span for none
     * @param globalsKey a key naming {@code globals} for the cache
     * @param page       receives the page, at least {@code pitch * height} bytes
     * @param pitch      the bytes per page row
     * @param pause      asked between the steps whether to stop; null never stops
     * @param resume     whether this call goes on with a paused decode (the decode always starts
     *                   over: the page is decoded in one step)
     * @return {@link DecodeStatus#DECODE_FINISHED} when the page is decoded,
     *         {@link DecodeStatus#DECODE_TO_BE_CONTINUED} when paused, else {@link DecodeStatus#ERROR}
     */
    public static DecodeStatus decode(Jbig2Context context, Jbig2Handler handler, int width, int height,
                                      ByteSpan source, long sourceKey, ByteSpan globals, long globalsKey,
                                      ByteChunk page, int pitch, BooleanSupplier pause, boolean resume) {
        try {
            if (!globals.isEmpty()) {
                JBIG2Globals parsed = context.globals.get(globalsKey);
                if (parsed == null) {
                    parsed = handler.reader.processGlobals(stream(globals));
                    context.globals.put(globalsKey, parsed);
                }
                handler.reader.setGlobals(parsed);
            }
            if (pause != null && pause.getAsBoolean()) {
                return DecodeStatus.DECODE_TO_BE_CONTINUED;
            }
            handler.reader.setInput(stream(source));
            Raster raster = handler.reader.readRaster(0, handler.reader.getDefaultReadParam());
            // The reader's raster holds one sample per pixel, 0 for black.
            int rows = Math.min(height, raster.getHeight());
            int columns = Math.min(width, raster.getWidth());
            int[] samples = new int[columns];
            for (int i = 0; i < pitch * height; i++) {
                page.set(i, 0xFF);
            }
            for (int y = 0; y < rows; y++) {
                raster.getSamples(0, y, columns, 1, 0, samples);
                for (int x = 0; x < columns; x++) {
                    if (samples[x] == 0) {
                        int index = y * pitch + (x >> 3);
                        page.set(index, page.get(index) & ~(0x80 >> (x & 7)));
                    }
                }
            }
            return DecodeStatus.DECODE_FINISHED;
        } catch (IOException | RuntimeException e) {
            return DecodeStatus.ERROR;
        }
    }

    private static ImageInputStream stream(ByteSpan bytes) throws IOException {
        return ImageIO.createImageInputStream(
                new ByteArrayInputStream(bytes.getData(), bytes.getOffset(), bytes.getLength()));
    }
}
