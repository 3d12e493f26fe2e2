package xss.it.pdf.document;

import com.daldevo.it.pdf.PdfXChecker;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * How to check or convert a document for PDF/X-1a: the CMYK output profile of the printing
 * condition.
 */
public final class PdfXOptions {
  private final byte[] outputProfile;

  private PdfXOptions(byte[] outputProfile) {
    this.outputProfile = outputProfile;
  }

  /**
   * The bundled GRACoL 2006 coated profile.
   *
   * @return the default options
   */
  public static PdfXOptions defaults() {
    return new PdfXOptions(PdfXChecker.loadCmykProfile());
  }

  /**
   * Options with another output profile: an ICC version 2 CMYK output profile with an A2B1 tag.
   *
   * @param profile the whole ICC profile
   * @return new options
   */
  public PdfXOptions outputProfile(byte[] profile) {
    String problem = PdfXChecker.validateProfile(profile);
    if (problem != null) {
      throw new PdfArgumentException("the output profile cannot be used: " + problem);
    }
    return new PdfXOptions(profile.clone());
  }

  /** The ICC output profile's bytes. */
  public byte[] outputProfile() {
    return outputProfile.clone();
  }
}
