package com.daldevo.it.codec;

/** AVIF files for the decoding tests, made by the part's own AV1 encoder and HEIF writer. */
public final class AvifFiles {

    private AvifFiles() {
    }

    /**
     * An RGB picture coded losslessly (4:4:4, identity matrix), with an irot box of
     * {@code rotation} and an imir box of {@code mirror} (-1 for none).
     */
    public static byte[] lossless(byte[] rgb, int width, int height, int rotation, int mirror) {
        Av1Encoder.Source planes = AvifEncoder.convertToYuv(rgb, width, height, 3, 3, 0);
        ObuWriter.SequenceHeader sequence = new ObuWriter.SequenceHeader();
        sequence.colorDescriptionPresent = true;
        sequence.colorPrimaries = 1;
        sequence.transferCharacteristics = 13;
        sequence.matrixCoefficients = 0;
        sequence.colorRange = true;
        Av1Encoder.EncodedImage frame = Av1Encoder.encode(planes, sequence, new Av1Encoder.Options(100, 4));
        AvifWriter.Av1ConfigBox config = new AvifWriter.Av1ConfigBox(frame.profile(), frame.level(), 0, false, false,
                false, 0, 0, 0);
        return AvifWriter.write(new AvifWriter.ImageData(frame.data(), width, height, 8, config), null,
                new AvifWriter.ColorInfo(1, 13, 0, true), null, null, null, rotation, mirror);
    }
}
