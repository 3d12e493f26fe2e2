package xss.it.imgcodecs.icc;

import com.daldevo.it.codec.IccProfile;

import java.io.IOException;
import java.io.InputStream;

import xss.it.imgcodecs.ImageCodecException;

/**
 * ICC profiles bundled as classpath resources.
 */
public final class IccProfiles {

  /** Classpath location of the bundled sRGB2014 profile. */
  private static final String SRGB2014_PATH = "/com/daldevo/it/pdf/core/fxcodec/icc/sRGB2014.icc";

  private IccProfiles() {
    throw new AssertionError("No instances");
  }

  /**
   * @return a fresh copy of the bundled sRGB2014 profile
   * @throws ImageCodecException if the resource is missing or cannot be read
   */
  public static byte[] srgb2014() {
    // The leading slash makes the path absolute within IccProfile's class loader.
    try (InputStream in = IccProfile.class.getResourceAsStream(SRGB2014_PATH)) {
      // A null stream means the resource is absent, which is reported as ImageCodecException
      // rather than returned as null.
      if (in == null) {
        throw new ImageCodecException("sRGB2014.icc is missing from jux-imgcodecs");
      }
      // A new array is read on every call, so callers may modify it freely.
      return in.readAllBytes();
    } catch (IOException e) {
      throw new ImageCodecException("sRGB2014.icc could not be read", null, -1L, e);
    }
  }
}
