package xss.it.pdf.document;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.PdfDocument;
import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * Factur-X: the levels of an embedded Cross Industry Invoice and the PDF/A
 * extension schema that describes them.
 */
public final class FacturX {

  /** The Factur-X levels and XRechnung. */
  public enum Level {
    /**
     * MINIMUM and BASIC WL declare the XML as DATA, and the richer levels as ALTERNATIVE. Each
     * level's relationship is meant to go with its fileName.
     */
    MINIMUM("MINIMUM", "factur-x.xml", PdfAssociatedFile.Relationship.DATA),
    BASIC_WL("BASIC WL", "factur-x.xml", PdfAssociatedFile.Relationship.DATA),
    BASIC("BASIC", "factur-x.xml", PdfAssociatedFile.Relationship.ALTERNATIVE),
    EN16931("EN 16931", "factur-x.xml", PdfAssociatedFile.Relationship.ALTERNATIVE),
    EXTENDED("EXTENDED", "factur-x.xml", PdfAssociatedFile.Relationship.ALTERNATIVE),
    XRECHNUNG("XRECHNUNG", "xrechnung.xml", PdfAssociatedFile.Relationship.ALTERNATIVE);

    /**
     * This is the text written into the XMP ConformanceLevel property. It can differ from the enum
     * name, for example BASIC_WL gives "BASIC WL" and EN16931 gives "EN 16931".
     */
    private final String conformanceLevel;
    /**
     * XRECHNUNG alone uses "xrechnung.xml". This name goes into the DocumentFileName property.
     */
    private final String fileName;
    private final PdfAssociatedFile.Relationship relationship;

    Level(String conformanceLevel, String fileName, PdfAssociatedFile.Relationship relationship) {
      this.conformanceLevel = conformanceLevel;
      this.fileName = fileName;
      this.relationship = relationship;
    }

    public String conformanceLevel() { return conformanceLevel; }
    public String fileName() { return fileName; }
    public PdfAssociatedFile.Relationship relationship() { return relationship; }
  }

  /**
   * The namespace ends in '#'. Because of PREFIX "fx", only one Factur-X schema can be added to a
   * mark or options: appendSchema refuses a second with the same namespace or prefix.
   */
  public static final String NAMESPACE =
      "urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#";
  public static final String PREFIX = "fx";

  private FacturX() {
  }

  /**
   * The Factur-X PDF/A extension schema, with the file name and conformance
   * level of the given level.
   */
  public static PdfXmpSchema schema(Level level) {
    if (level == null) throw new xss.it.pdf.exceptions.PdfArgumentException("level must not be null");
    // DocumentType and Version are the same for every level. Only the file name and the
    // conformance level come from the level.
    return PdfXmpSchema.of(NAMESPACE, PREFIX, "Factur-X PDFA Extension Schema")
        .property("DocumentFileName", level.fileName(), "Text", "external",
            "name of the embedded XML invoice file")
        .property("DocumentType", "INVOICE", "Text", "external", "INVOICE")
        .property("Version", "1.0", "Text", "external", "The actual version of the Factur-X XML schema")
        .property("ConformanceLevel", level.conformanceLevel(), "Text", "external",
            "The conformance level of the embedded Factur-X data");
  }

  /**
   * Embed an invoice into the document as Factur-X.
   *
   * @param ciiXml the Cross Industry Invoice XML
   * @param level which Factur-X level this is
   * @param title the document title
   * @param author the document author
   */
  public static void embed(PdfDocument document, byte[] ciiXml, Level level,
      String title, String author) {
    throw LicenseErrors.licenseException("FacturX.embed");
  }

}
