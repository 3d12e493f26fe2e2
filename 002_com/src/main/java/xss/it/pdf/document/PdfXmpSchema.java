package xss.it.pdf.document;

import java.util.ArrayList;
import java.util.List;

/**
 * A PDF/A extension schema: a metadata namespace and the properties a document uses from it.
 */
public final class PdfXmpSchema {
  private final String namespaceUri;
  private final String prefix;
  private final String description;
  private final List<String[]> properties;

  private PdfXmpSchema(String namespaceUri, String prefix, String description,
      List<String[]> properties) {
    this.namespaceUri = namespaceUri;
    this.prefix = prefix;
    this.description = description;
    this.properties = properties;
  }

  public static PdfXmpSchema of(String namespaceUri, String prefix, String description) {
    return new PdfXmpSchema(namespaceUri, prefix, description, List.of());
  }

  /**
   * The schema with one more property.
   *
   * @param name the property name
   * @param value the value it has in this document
   * @param valueType its value type, such as "Text"
   * @param category "internal" or "external"
   * @param description what the property means
   * @return a new schema
   */
  public PdfXmpSchema property(String name, String value, String valueType, String category,
      String description) {
    List<String[]> more = new ArrayList<>(properties);
    more.add(new String[] {name, value, valueType, category, description});
    return new PdfXmpSchema(namespaceUri, prefix, this.description, List.copyOf(more));
  }

  public String namespaceUri() {
    return namespaceUri;
  }

  public String prefix() {
    return prefix;
  }
}
