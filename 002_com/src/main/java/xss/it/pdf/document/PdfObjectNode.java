package xss.it.pdf.document;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.daldevo.it.pdf.ObjectTable;
import com.daldevo.it.pdf.PdfDictionary;
import com.daldevo.it.pdf.PdfKey;
import com.daldevo.it.pdf.PdfObject;
import com.daldevo.it.pdf.PdfObjectNodeFactoryHolder;
import com.daldevo.it.pdf.PdfReference;
import com.daldevo.it.pdf.StreamDecoder;

/**
 * A read-only view of one PDF object: its kind, its value, and its entries or elements, which are
 * views too. A reference stays a reference until {@link #resolve()} follows it.
 */
public final class PdfObjectNode {

  static {
    // The internal layer builds nodes through the holder, which initializes this class first.
    PdfObjectNodeFactoryHolder.setFactory(PdfObjectNode::new);
  }

  private final PdfObject object;
  private final ObjectTable table;

  private PdfObjectNode(PdfObject object, ObjectTable table) {
    this.object = object;
    this.table = table;
  }

  /** The kind of this object. */
  public PdfObjectKind kind() {
    // The core's type codes run 1 boolean to 7 stream, in the enum's order; 8 is null, 9 a
    // reference.
    int type = object.getType();
    return type >= 1 && type <= 7 ? PdfObjectKind.values()[type]
        : type == 9 ? PdfObjectKind.REFERENCE : PdfObjectKind.NULL;
  }

  /** The value of a boolean, or {@code false}. */
  public boolean booleanValue() {
    return object.isBoolean() && object.getInt() != 0;
  }

  /** The value of a number, or 0. */
  public double numberValue() {
    return object.isNumber() ? object.getFloat() : 0;
  }

  /** The text of a string or the characters of a name; empty for other kinds. */
  public String text() {
    return object.isHexString() ? object.getRange().toString()
        : object.isName() ? latin1(object.getBytes()) : "";
  }

  /** The keys of a dictionary or stream dictionary, without the slash. */
  public List<String> keys() {
    PdfDictionary dict = dictionary();
    List<String> keys = new ArrayList<>();
    if (dict != null) {
      for (PdfKey key : dict.keys()) {
        keys.add(latin1(key));
      }
    }
    return keys;
  }

  /** The entry of a dictionary or stream dictionary. */
  public Optional<PdfObjectNode> get(String key) {
    PdfDictionary dict = dictionary();
    PdfObject value = dict == null || key == null ? null : dict.getValue(PdfKey.of(key));
    return value == null ? Optional.empty() : Optional.of(new PdfObjectNode(value, table));
  }

  /** The number of elements of an array, or of entries of a dictionary; 0 for other kinds. */
  public int size() {
    if (object.isArray()) {
      return object.asArray().size();
    }
    PdfDictionary dict = dictionary();
    return dict == null ? 0 : dict.size();
  }

  /** The element of an array. */
  public Optional<PdfObjectNode> get(int index) {
    if (!object.isArray() || index < 0 || index >= object.asArray().size()) {
      return Optional.empty();
    }
    PdfObject value = object.asArray().get(index);
    return value == null ? Optional.empty() : Optional.of(new PdfObjectNode(value, table));
  }

  /** The object a reference points to; this node itself for other kinds. */
  public Optional<PdfObjectNode> resolve() {
    if (!(object instanceof PdfReference reference)) {
      return Optional.of(this);
    }
    PdfObject target = table == null ? null : table.getOrLoad(reference.getTargetNumber());
    return target == null ? Optional.empty() : Optional.of(new PdfObjectNode(target, table));
  }

  /** The number of the object a reference points to, or of this object; 0 for a direct object. */
  public int objectNumber() {
    return object instanceof PdfReference reference ? reference.getTargetNumber()
        : object.getObjectNumber();
  }

  /** The decoded data of a stream; empty for other kinds. */
  public byte[] streamData() {
    if (!object.isStream()) {
      return new byte[0];
    }
    StreamDecoder decoder = new StreamDecoder(object.getStream());
    decoder.decode();
    return decoder.decodedArray().clone();
  }

  private static String latin1(PdfKey bytes) {
    return new String(bytes.toBytes(), StandardCharsets.ISO_8859_1);
  }

  private PdfDictionary dictionary() {
    return object.isDictionary() ? object.asDictionary()
        : object.isStream() ? object.getStream().getDictionary() : null;
  }
}
