/*
 * Decodes a compressed object stream once, reads its header of object-number/offset pairs, and
 * parses single objects on demand by their index in that header. open checks the dictionary first
 * and returns null for anything that is not a well-formed ObjStm. The constructor then decodes the
 * data, reads First and fills the entry list. loadObject maps an index to an offset relative to
 * First and parses the object there against a caller-supplied ObjectTable.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Accesses objects in compressed object streams (ObjStm) by index.
 */
public final class ObjectStream {

	private static final PdfKey typeKey = PdfKey.of("Type");
	private static final PdfKey countKey = PdfKey.of("N");
	private static final PdfKey firstKey = PdfKey.of("First");
	private static final PdfKey objStmTypeKey = PdfKey.of("ObjStm");

	private final int firstOffset;
	private final ReadOnlySpanStream data;
	/**
	 * Each entry is {object number, offset}; pairs with object number 0 are left out, so list
	 * indices count only the kept pairs.
	 */
	private final List<int[]> entries = new ArrayList<>();

	public static ObjectStream open(PdfStream stream) {
		if (!isObjectStream(stream))
			return null;
		return new ObjectStream(stream);
	}

	private ObjectStream(PdfStream stream) {
		var decoder = new StreamDecoder(stream);
		decoder.decode();
		data = ReadOnlySpanStream.of(decoder.output());
		firstOffset = stream.getDictionary().getInt(firstKey);
		parseEntries(stream);
	}

	private void parseEntries(PdfStream stream) {
		ObjectStreamReader reader = new ObjectStreamReader(data);
		int n = stream.getDictionary().getInt(countKey);
		// Stops after N pairs or when the reader reaches data's position, whichever comes first.
		while (n > 0 && reader.position() < data.position()) {
			int objNum = reader.readInt();
			int offset = reader.readInt();
			if (objNum != 0)
				entries.add(new int[]{objNum, offset});
			n--;
		}
	}

	/**
	 * Read a {@link PdfObject} by its index in the object stream.
	 */
	public PdfObject loadObject(ObjectTable table, int objectNumber, int index) {
		if (index < 0 || index >= entries.size())
			return null;
		int[] entry = entries.get(index);
		// Returns null when the caller's expected object number disagrees with the header entry at
		// that index.
		if (entry[0] != objectNumber)
			return null;
		PdfObject obj = readObject(table, entry[1]);
		if (obj != null)
			obj.setObjectNumber(objectNumber);
		return obj;
	}

	public int size() { return entries.size(); }

	public int getObjectNumber(int index) { return entries.get(index)[0]; }

	private PdfObject readObject(ObjectTable table, int offset) {
		// Unsigned widening keeps a negative parsed offset from lowering the position; e.g. First
		// 120 and offset 35 read at 155.
		long position = this.firstOffset + Integer.toUnsignedLong(offset);
		if (position < 0 || position >= data.position())
			return null;
		ObjectStreamReader reader = new ObjectStreamReader(data);
		reader.seek(position);
		return reader.parseObject(table);
	}

	private static boolean isObjectStream(PdfStream stream) {
		if (stream == null)
			return false;
		PdfDictionary dict = stream.getDictionary();
		if (!ActionUtil.typeEquals(dict, objStmTypeKey))
			return false;
		PdfNumber count = getNumber(dict, countKey);
		// N must be an integer in 0..25165824 (8 × 3 × 1024 × 1024).
		if (count == null || !count.isInteger() || count.getInt() < 0 || count.getInt() > 8 * 3 * 1024 * 1024)
			return false;
		PdfNumber first = getNumber(dict, firstKey);
		if (first == null || !first.isInteger())
			return false;
		return first.getInt() >= 0;
	}

	private static PdfNumber getNumber(PdfDictionary dict, PdfKey key) {
		PdfObject obj = dict.getValue(key);
		return obj != null ? obj.asNumber() : null;
	}
}
