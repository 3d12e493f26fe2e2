package xss.it.imgcodecs.icc;

import com.daldevo.it.codec.IccProfile;

import java.util.Optional;

import xss.it.imgcodecs.ImageArgumentException;

/**
 * Device-space to XYZ conversion through an ICC profile, plus the reverse
 * direction when the profile supports it.
 */
public final class ColorProfile {

  private final IccProfile profile;
  private final IccProfile.LutProfile inverse;

  private ColorProfile(IccProfile profile, IccProfile.LutProfile inverse) {
    this.profile = profile;
    this.inverse = inverse;
  }

  /**
   * Parses an ICC profile.
   *
   * @param data the profile bytes; non-null
   * @return the parsed profile, or empty when the engine cannot parse it
   * @throws ImageArgumentException if {@code data} is null
   */
  public static Optional<ColorProfile> parse(byte[] data) {
    if (data == null) {
      throw new ImageArgumentException("data is null");
    }
    // A profile the engine cannot parse yields empty rather than an exception.
    IccProfile parsed = IccProfile.parse(data);
    // The reverse table is parsed separately from the same bytes and may be null. convertsFromXyz
    // treats null as having no XYZ-to-device direction.
    return parsed == null
        ? Optional.empty()
        : Optional.of(new ColorProfile(parsed, IccProfile.LutProfile.parse(data)));
  }

  /**
   * @return the profile's channel count
   */
  public int componentCount() {
    return profile.getChannels();
  }

  /**
   * Converts one pixel to XYZ.
   *
   * @param device the device components, one per channel
   * @return the XYZ triple
   * @throws ImageArgumentException if {@code device} is null or the wrong length
   */
  public float[] toXyz(float[] device) {
    // The length must equal the channel count exactly. A 4-channel profile rejects both 3 and 5
    // values.
    if (device == null || device.length != profile.getChannels()) {
      throw new ImageArgumentException("expected " + profile.getChannels() + " components");
    }
    return profile.transform(device);
  }

  /**
   * @return the profile's perceptual black point
   */
  public double[] perceptualBlackPoint() {
    return profile.getBlackPoint();
  }

  /**
   * @return whether the profile has an XYZ-to-device table whose channel
   * count matches the profile
   */
  public boolean convertsFromXyz() {
    // A reverse table whose device channel count differs from the profile's is treated as unusable,
    // just like a missing one.
    return inverse != null && inverse.getDeviceChannels() == profile.getChannels();
  }

  /**
   * Converts one XYZ pixel to device components.
   *
   * @param xyz the XYZ triple; non-null
   * @return the device components, one per channel
   * @throws ImageArgumentException if {@code xyz} is null or not three
   *                                values long, or the profile does not
   *                                convert from XYZ
   */
  public float[] fromXyz(float[] xyz) {
    // The triple is checked before the table, so a bad xyz is reported even on a profile without a
    // reverse direction.
    if (xyz == null || xyz.length != 3) {
      throw new ImageArgumentException("expected {X, Y, Z}");
    }
    if (!convertsFromXyz()) {
      throw new ImageArgumentException(
          "the profile has no PCS-to-device table this engine reads");
    }
    // The output length follows the reverse table, which convertsFromXyz has matched to the
    // profile's channel count.
    return inverse.transform(xyz);
  }
}
