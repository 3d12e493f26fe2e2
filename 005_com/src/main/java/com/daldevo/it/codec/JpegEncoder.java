package com.daldevo.it.codec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Baseline JFIF encoder. The coding itself is handed to the JDK's {@code javax.imageio} JPEG
 * writer; this class sets its quality and chroma sampling.
 */
public final class JpegEncoder {

    /** Chroma sampling: full resolution, or halved in both directions (4:2:0). */
    public enum Subsampling {
        NONE,
        H2V2
    }

    private JpegEncoder() {
        throw new AssertionError("No instances");
    }

    /**
     * Encodes gray or RGB pixels.
     *
     * @param pixels      {@code width * height * components} bytes, row major
     * @param width       the image width
     * @param height      the image height
     * @param components  1 for gray, 3 for RGB
     * @param quality     1..100
     * @param subsampling the chroma sampling of RGB input
     * @return the JPEG file
     * @throws IllegalArgumentException if an argument is out of range
     */
    public static byte[] encode(byte[] pixels, int width, int height, int components, int quality,
                                Subsampling subsampling) {
        if (pixels == null || subsampling == null) {
            throw new IllegalArgumentException("pixels and subsampling are required");
        }
        if (components != 1 && components != 3) {
            throw new IllegalArgumentException("components must be 1 or 3, not " + components);
        }
        if (width < 1 || height < 1 || width > 65535 || height > 65535) {
            throw new IllegalArgumentException("JPEG sides are 1..65535, not " + width + "x" + height);
        }
        if (quality < 1 || quality > 100) {
            throw new IllegalArgumentException("quality must be 1..100, not " + quality);
        }
        if (pixels.length < (long) width * height * components) {
            throw new IllegalArgumentException("pixels hold " + pixels.length + " bytes, fewer than "
                    + width + "x" + height + "x" + components);
        }
        BufferedImage image = new BufferedImage(width, height,
                components == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
        // The raster takes each pixel's samples in band order, R, G, B.
        image.getRaster().setDataElements(0, 0, width, height, Arrays.copyOf(pixels, width * height * components));

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
            if (components == 3) {
                setLumaSampling(metadata, subsampling == Subsampling.H2V2 ? 2 : 1);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(stream);
                writer.write(null, new IIOImage(image, null, metadata), param);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
    }

    /**
     * Sets the luma component's sampling factors in the writer's SOF0; the chroma components keep
     * 1x1, so a factor of 2 gives 4:2:0 and 1 gives 4:4:4.
     */
    private static void setLumaSampling(IIOMetadata metadata, int factor) throws IIOInvalidTreeException {
        String format = "javax_imageio_jpeg_image_1.0";
        Node root = metadata.getAsTree(format);
        NodeList specs = ((Element) root).getElementsByTagName("componentSpec");
        for (int i = 0; i < specs.getLength(); i++) {
            Element spec = (Element) specs.item(i);
            String value = Integer.toString(i == 0 ? factor : 1);
            spec.setAttribute("HsamplingFactor", value);
            spec.setAttribute("VsamplingFactor", value);
        }
        metadata.setFromTree(format, root);
    }
}
