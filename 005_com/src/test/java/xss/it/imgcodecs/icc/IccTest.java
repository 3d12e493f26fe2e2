package xss.it.imgcodecs.icc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

import org.junit.jupiter.api.Test;

import xss.it.imgcodecs.ImageArgumentException;

/** ICC profiles: the bundled sRGB one and the JDK's own, compared with java.awt.color. */
class IccTest {

    @Test
    void bundledSrgbMapsToXyz() {
        byte[] data = IccProfiles.srgb2014();
        assertEquals('a', data[36]);
        ColorProfile profile = ColorProfile.parse(data).orElseThrow();
        assertEquals(3, profile.componentCount());
        // Device white lands on the D50 white of the connection space.
        assertArrayEquals(new float[]{0.9642f, 1.0f, 0.8249f}, profile.toXyz(new float[]{1, 1, 1}), 0.002f);
        ICC_ColorSpace reference = new ICC_ColorSpace(ICC_Profile.getInstance(java.awt.color.ColorSpace.CS_sRGB));
        float[] color = {0.8f, 0.3f, 0.1f};
        assertArrayEquals(reference.toCIEXYZ(color), profile.toXyz(color), 0.01f);
        // A matrix profile has no XYZ-to-device table.
        assertFalse(profile.convertsFromXyz());
        assertThrows(ImageArgumentException.class, () -> profile.fromXyz(new float[]{0.5f, 0.5f, 0.5f}));
        assertThrows(ImageArgumentException.class, () -> profile.toXyz(new float[]{1, 1}));
    }

    @Test
    void lutProfileGoesBothWays() {
        // The JDK's PhotoYCC profile has a lutAToB table one way and a lut16 table back.
        ColorProfile profile = ColorProfile.parse(
                ICC_Profile.getInstance(java.awt.color.ColorSpace.CS_PYCC).getData()).orElseThrow();
        assertTrue(profile.convertsFromXyz());
        float[] xyz = {0.4f, 0.35f, 0.2f};
        assertArrayEquals(xyz, profile.toXyz(profile.fromXyz(xyz)), 0.01f);
    }

    @Test
    void unparsableBytesGiveNothing() {
        assertTrue(ColorProfile.parse(new byte[200]).isEmpty());
        assertThrows(ImageArgumentException.class, () -> ColorProfile.parse(null));
    }
}
