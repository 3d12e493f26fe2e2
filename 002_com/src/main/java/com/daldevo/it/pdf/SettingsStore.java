/*
 * Keeps one shared, in-memory list of keyed settings that is filled from a Backend when the shared
 * instance is first created and written back when the last holder calls release. Records are found
 * by a linear scan on the key. The setters either change the type and value of an existing record
 * or append a new one. Only records flagged persist are saved, and load flags every record it
 * reads. The stored blob is a 12-byte header followed by entries, and it passes through
 * CryptoUtil.rc4Crypt with XOR_KEY both when it is read and when it is written. Public access and
 * the shared instance are guarded by the class lock.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class SettingsStore {
  // Placeholder key; supply the real storage key.
  private static final byte[] XOR_KEY = {
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
  };
  /**
   * parseData rejects a blob whose first u16 differs from MAGIC. save always writes VERSION, so
   * saved numbers take the 8-byte form.
   */
  private static final int MAGIC = 0x5846;
  private static final int VERSION = 2;
  /**
   * save stops adding entries once the payload would grow past this many bytes (4088). The 12
   * header bytes are not counted.
   */
  private static final int MAX_SIZE = 0x0ff8;

  /**
   * load calls read for the whole stored blob and then calls close, whether or not parsing
   * succeeds. save hands the encoded bytes to write and returns write's result.
   */
  public interface Backend {
    boolean write(ByteSpan data);

    Optional<MutableByteSpan> read();

    void close();
  }

  /**
   * persist decides whether save writes the record. The setters never change it, so a new record
   * is not saved until setPersist marks it.
   */
  public static final class Record {
    public final Setting value = new Setting();
    public boolean persist;
  }

  private final Backend backend;
  private final List<Record> records = new ArrayList<>();
  /**
   * Counts getInstance calls not yet matched by release. It is only changed under the class lock.
   */
  private int refCount;
  private static SettingsStore instance;

  private SettingsStore(Backend backend) {
    this.backend = backend;
    load();
  }

  /**
   * Only the first call, or the first call after the count has dropped to zero, builds and loads a
   * store from backend. Any other call ignores its backend argument and shares the existing store.
   */
  public static synchronized SettingsStore getInstance(Backend backend) {
    if (instance == null) {
      instance = new SettingsStore(backend);
    }
    instance.refCount++;
    return instance;
  }

  /**
   * Only the call that brings the count to zero saves and clears the shared instance. Every other
   * call returns false without saving.
   */
  public boolean release() {
    synchronized (SettingsStore.class) {
      if (--refCount != 0) {
        return false;
      }
      save();
      instance = null;
      return true;
    }
  }

  /**
   * A key whose trimmed form is empty gives null, and every setter and setPersist treat null as a
   * no-op.
   */
  private static PdfKey normalizeKey(PdfKey key) {
    PdfKey trimmed = key.trim();
    return trimmed.length() == 0 ? null : trimmed;
  }

  /**
   * Keys stay unique because the setters update an existing match instead of appending. The caller
   * must hold the class lock.
   */
  private int indexOfKey(PdfKey key) {
    for (int index = 0; index < records.size(); index++) {
      if (records.get(index).value.key.equals(key)) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Matches the key as given, without normalizeKey. The setters store trimmed keys.
   */
  public Record findRecord(PdfKey key) {
    synchronized (SettingsStore.class) {
      int index = indexOfKey(key);
      return index >= 0 ? records.get(index) : null;
    }
  }

  /**
   * Changing an existing record keeps its persist flag and leaves the other value fields
   * untouched. Only type says which field is meaningful.
   */
  public void setNumber(PdfKey key, double value) {
    synchronized (SettingsStore.class) {
      PdfKey normalized = normalizeKey(key);
      if (normalized == null) {
        return;
      }
      Record record = findRecord(normalized);
      if (record != null) {
        record.value.type = Variant.ValueType.kNumber;
        record.value.numberValue = value;
        return;
      }
      // A new record starts with persist false.
      Record created = new Record();
      created.value.key = normalized;
      created.value.type = Variant.ValueType.kNumber;
      created.value.numberValue = value;
      records.add(created);
    }
  }

  public void setBoolean(PdfKey key, boolean value) {
    synchronized (SettingsStore.class) {
      PdfKey normalized = normalizeKey(key);
      if (normalized == null) {
        return;
      }
      Record record = findRecord(normalized);
      if (record != null) {
        record.value.type = Variant.ValueType.kBoolean;
        record.value.boolValue = value;
        return;
      }
      Record created = new Record();
      created.value.key = normalized;
      created.value.type = Variant.ValueType.kBoolean;
      created.value.boolValue = value;
      records.add(created);
    }
  }

  public void setString(PdfKey key, PdfKey value) {
    synchronized (SettingsStore.class) {
      PdfKey normalized = normalizeKey(key);
      if (normalized == null) {
        return;
      }
      Record record = findRecord(normalized);
      if (record != null) {
        record.value.type = Variant.ValueType.kString;
        record.value.stringValue = value;
        return;
      }
      Record created = new Record();
      created.value.key = normalized;
      created.value.type = Variant.ValueType.kString;
      created.value.stringValue = value;
      records.add(created);
    }
  }

  /**
   * Only type changes. An earlier number, boolean or string stays in the record, but writeEntry
   * writes no value for kNull.
   */
  public void setNull(PdfKey key) {
    synchronized (SettingsStore.class) {
      PdfKey normalized = normalizeKey(key);
      if (normalized == null) {
        return;
      }
      Record record = findRecord(normalized);
      if (record != null) {
        record.value.type = Variant.ValueType.kNull;
        return;
      }
      Record created = new Record();
      created.value.key = normalized;
      created.value.type = Variant.ValueType.kNull;
      records.add(created);
    }
  }

  /**
   * Returns false for a blank key or one with no record. It never creates a record, so a value
   * must be set first.
   */
  public boolean setPersist(PdfKey key, boolean value) {
    synchronized (SettingsStore.class) {
      PdfKey normalized = normalizeKey(key);
      if (normalized == null) {
        return false;
      }
      Record record = findRecord(normalized);
      if (record == null) {
        return false;
      }
      record.persist = value;
      return true;
    }
  }

  public int size() {
    synchronized (SettingsStore.class) {
      return records.size();
    }
  }

  /**
   * An out-of-range index gives null instead of throwing. size() takes the class lock again, which
   * a Java monitor allows for the thread already holding it.
   */
  public Record getRecord(int index) {
    synchronized (SettingsStore.class) {
      if (index < 0 || index >= size()) {
        return null;
      }
      return records.get(index);
    }
  }

  /**
   * Runs from the constructor. The store starts empty when there is no backend or nothing was
   * read. A failed parse keeps the records added before the failure.
   */
  private boolean load() {
    if (backend == null) {
      return false;
    }
    Optional<MutableByteSpan> data = backend.read();
    if (data.isEmpty() || data.get().isEmpty()) {
      backend.close();
      return false;
    }
    boolean loaded = parseData(data.get());
    backend.close();
    return loaded;
  }

  // Layout: magic (u16), version (u16), entry count (u32), payload size (u32), then entries.
  private boolean parseData(MutableByteSpan span) {
    if (span.length() < 4 + 8) {
      return false;
    }
    // The blob is decoded before the header is read. save applies the same call with the same key
    // to the encoded bytes.
    CryptoUtil.rc4Crypt(span, ByteSpan.of(XOR_KEY));
    int cursor = 0;
    int magic = readU16(span, cursor);
    cursor += 2;
    if (magic != MAGIC) {
      return false;
    }
    int version = readU16(span, cursor);
    cursor += 2;
    // Versions up to 2 are accepted. Version 1 stores numbers as 4-byte unsigned integers.
    if (version > 2) {
      return false;
    }
    long count = readU32(span, cursor);
    cursor += 4;
    long payloadSize = readU32(span, cursor);
    cursor += 4;
    // The payload size must equal exactly the bytes after the 12-byte header. For example, a
    // 40-byte blob needs a payloadSize of 28.
    if (payloadSize != span.length() - 4 - 8) {
      return false;
    }
    // The loop stops after count entries or when four or fewer bytes remain. A truncated field
    // breaks out early but keeps the entries already added, and true is still returned.
    for (int index = 0; index < (int) count && cursor + 4 < span.length(); index++) {
      long keyLength = readU32(span, cursor);
      cursor += 4;
      if (cursor + keyLength > span.length()) {
        break;
      }
      // Each entry is a u32 key length, the key bytes, a u16 type ordinal, and then type-specific
      // data. For example, a key length of 3 moves the cursor 4 + 3 bytes before the type is read.
      PdfKey key = PdfKey.of(span.subspan(cursor, (int) keyLength).toArray());
      cursor += (int) keyLength;
      if (cursor + 2 > span.length()) {
        break;
      }
      int typeValue = readU16(span, cursor);
      cursor += 2;
      if (typeValue == Variant.ValueType.kNumber.ordinal()) {
        double number = 0;
        int numberSize = version == 1 ? 4 : version == 2 ? 8 : 0;
        if (cursor + numberSize > span.length()) {
          break;
        }
        // Version 1 stores numbers as u32, version 2 as raw double bits.
        switch (version) {
          case 1:
            long encoded = readU32(span, cursor);
            cursor += 4;
            number = encoded;
            break;
          case 2:
            // The low word comes first: the four bytes at cursor hold the lower 32 bits of the
            // double's bit pattern.
            long bits = readU32(span, cursor)
              | (readU32(span, cursor + 4) << 32);
            cursor += 8;
            number = Double.longBitsToDouble(bits);
            break;
          default:
            break;
        }
        // Loaded records are marked persisted so the next save writes them back.
        setNumber(key, number);
        setPersist(key, true);
      } else if (typeValue == Variant.ValueType.kBoolean.ordinal()) {
        if (cursor + 2 > span.length()) {
          break;
        }
        int value = readU16(span, cursor);
        cursor += 2;
        // Any stored value other than 1 reads as false.
        setBoolean(key, value == 1);
        setPersist(key, true);
      } else if (typeValue == Variant.ValueType.kString.ordinal()) {
        if (cursor + 4 > span.length()) {
          break;
        }
        long stringLength = readU32(span, cursor);
        cursor += 4;
        if (cursor + stringLength > span.length()) {
          break;
        }
        PdfKey value = PdfKey.of(span.subspan(cursor, (int) stringLength).toArray());
        setString(key, value);
        setPersist(key, true);
        cursor += (int) stringLength;
      } else if (typeValue == Variant.ValueType.kNull.ordinal()) {
        setNull(key);
        setPersist(key, true);
      } else if (typeValue == Variant.ValueType.kObject.ordinal()) {
        // A kObject entry ends the parse with false, and entries read before it stay in the list.
        return false;
      }
    }
    return true;
  }

  /**
   * Walks the records in list order and writes each persisted one that writeEntry can encode.
   * count counts only the entries actually added. The first entry that would push the payload past
   * MAX_SIZE stops the loop, so all later records are left out.
   */
  private boolean save() {
    if (backend == null) {
      return false;
    }
    int count = 0;
    BinaryBuffer payload = new BinaryBuffer();
    for (Record record : records) {
      if (!record.persist) {
        continue;
      }
      BinaryBuffer entry = new BinaryBuffer();
      if (!writeEntry(record.value.key, record.value, entry)) {
        continue;
      }
      // For example, a 4000-byte payload plus a 100-byte entry gives 4100, which is over MAX_SIZE
      // (4088), so saving stops there.
      int total = payload.getLength() + entry.getLength();
      if (total > MAX_SIZE) {
        break;
      }
      payload.append(entry.asSpan());
      count++;
    }
    BinaryBuffer output = new BinaryBuffer();
    output.appendShort(MAGIC);
    output.appendShort(VERSION);
    // The entry count and payload length come before the payload so that parseData can check the
    // size against the blob length.
    output.appendInt(count);
    output.appendInt(payload.getLength());
    output.append(payload.asSpan());
    byte[] bytes = output.toByteArray();
    CryptoUtil.rc4Crypt(MutableByteSpan.wrap(bytes), ByteSpan.of(XOR_KEY));
    return backend.write(ByteSpan.of(bytes));
  }

  /**
   * Writes the prefix that parseData reads back: the key length as u32, the key, and then the type
   * ordinal as u16.
   */
  private static void writeHeader(PdfKey key, Variant.ValueType type, BinaryBuffer buf) {
    buf.appendInt(key.length());
    buf.appendString(key);
    buf.appendShort(type.ordinal());
  }

  /**
   * Returns false only for kObject, which save then skips. The data written for each type mirrors
   * the matching branch in parseData.
   */
  private static boolean writeEntry(PdfKey key, Setting entry, BinaryBuffer buf) {
    switch (entry.type) {
      case kNumber:
        writeHeader(key, entry.type, buf);
        buf.appendDouble(entry.numberValue);
        return true;
      case kBoolean:
        writeHeader(key, entry.type, buf);
        buf.appendShort(entry.boolValue ? 1 : 0);
        return true;
      case kString:
        writeHeader(key, entry.type, buf);
        buf.appendInt(entry.stringValue.length());
        buf.appendString(entry.stringValue);
        return true;
      case kNull:
        writeHeader(key, entry.type, buf);
        return true;
      default:
        return false;
    }
  }

  /**
   * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
   */
  private static int readU16(MutableByteSpan span, int offset) {
    return span.byteAt(offset) | (span.byteAt(offset + 1) << 8);
  }

  /**
   * Little-endian. The final mask keeps the result within 0 to 2^32-1, so the bytes 01 00 00 80
   * give 2147483649.
   */
  private static long readU32(MutableByteSpan span, int offset) {
    return (span.byteAt(offset)
      | (span.byteAt(offset + 1) << 8)
      | (span.byteAt(offset + 2) << 16)
      | ((long) span.byteAt(offset + 3) << 24)) & 0xffffffffL;
  }
}
